/*
 * Checks DayActivity's hourly list against the cached fcstAll-0 records, opening the activity
 * either from MainActivity's day list or directly with a dayn extra. The second test writes its
 * own records to pin down units, signs, risk colours and gust text.
 */
package com.talbebex.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DayActivityTest extends AppTest {

    static DayActivity open(String day) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DayActivity.class).putExtra("dayn", day);
        return Robolectric.buildActivity(DayActivity.class, intent).setup().get();
    }

    static View row(DayActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_dayforecast);
        // Adapter positions count list headers, so the header count is added; a null convertView
        // makes each call inflate a fresh row.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedDayListsItsHours() {
        saveCities(0, "UKBB");
        MainActivity main = ForecastTabsTest.openTab(0);
        shadowOf((ListView) main.findViewById(R.id.forecast_list)).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DayActivity day = Robolectric.buildActivity(DayActivity.class, intent).setup().get();
        ListView list = day.findViewById(R.id.lv_dayforecast);
        assertEquals(8, list.getCount() - list.getHeaderViewsCount());
        String[] first = prefs().getString("fcstAll-0", "").split("<br>")[8].split(",");
        assertEquals(first[1].split(";")[0], ((TextView) day.findViewById(R.id.text_locationP)).getText().toString());
        assertEquals("Киев", day.getSupportActionBar().getTitle());
        View row = row(day, 0);
        assertEquals("00:00", text(row, R.id.timed));
        assertTrue(text(row, R.id.temperature).endsWith("°"));
        assertTrue(text(row, R.id.visibility).endsWith(" м/с"));
        assertEquals(first[12] + "%", text(row, R.id.logo));
    }

    @Test
    public void hourRowsFollowUnitsSignsRiskAndGusts() {
        saveCities(0, "UKBB");
        // Every record has day field 3; with both unit switches off, m/s are shown × 3.6 and mmHg
        // × 1.333, truncated.
        prefs().edit().putBoolean("wind_ms", false).putBoolean("pres_mm", false).putString("fcstAll-0",
                "3,Пятница 19;00:00,5,0,0,-,3,90,0,750,-,0,80<br>3,03:00,0,4,1.5,r,0,180,0,750,0,0,70"
                        + "<br>3,06:00,-2,4,0,s,10,270,0,751,1,15,60<br>3,09:00,3,ts,2,f,4,0,0,x,3,0").apply();
        DayActivity day = open("3");
        assertEquals("Пятница 19", ((TextView) day.findViewById(R.id.text_locationP)).getText().toString());
        View calm = row(day, 1), risky = row(day, 2), storm = row(day, 3);
        // Positive temperatures get a '+' and zero or negative ones get none; wind field 3 gives 3
        // × 3.6 = 10.8, shown as 10 км/ч.
        assertEquals("+5°", text(row(day, 0), R.id.temperature));
        assertEquals("0°", text(calm, R.id.temperature));
        assertEquals("-2°", text(risky, R.id.temperature));
        assertEquals("10 км/ч", text(row(day, 0), R.id.visibility));
        // A gust of 0 leaves the field blank and 15 gives 54; pressure 751 gives 1001.08, shown as
        // 1001, while 'x' shows '-'.
        assertEquals("", text(row(day, 0), R.id.cloudy));
        assertEquals("54 км/ч", text(risky, R.id.cloudy));
        assertEquals("1001", text(risky, R.id.pre));
        assertEquals("-", text(storm, R.id.pre));
        assertEquals("1.5\nмм", text(calm, R.id.rain));
        // Risk field '-' stays black, 0 is green, 1 reads 1/5 in orange and 3 reads 3/5 in red.
        assertEquals(Color.BLACK, ((TextView) row(day, 0).findViewById(R.id.humidity_tv)).getCurrentTextColor());
        assertEquals("0", text(calm, R.id.humidity_tv));
        assertEquals(0xFF00AA00, ((TextView) calm.findViewById(R.id.humidity_tv)).getCurrentTextColor());
        assertEquals("1/5", text(risky, R.id.humidity_tv));
        assertEquals(0xFFFF8000, ((TextView) risky.findViewById(R.id.humidity_tv)).getCurrentTextColor());
        assertEquals("3/5", text(storm, R.id.humidity_tv));
        assertEquals(Color.RED, ((TextView) storm.findViewById(R.id.humidity_tv)).getCurrentTextColor());
        assertEquals("60%", text(storm, R.id.logo));
        // Field 7, a direction of 180, becomes the arrow's rotation in degrees.
        assertEquals(180f, calm.findViewById(R.id.wind_ih).getRotation(), 0);
    }
}
