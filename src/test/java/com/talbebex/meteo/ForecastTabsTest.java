/*
 * Drives the four data tabs of MainActivity through the pager: the 16-day list and bar chart, the
 * hourly chart, the METAR table with its 24-hour charts, and the sea temperature list. Each test
 * either uses the seeded replies as they are or overwrites one cache key with hand-written records
 * to check units, signs and missing values. Reloads are started through the swipe-refresh listener
 * and confirmed by the toast text each reload shows.
 */
package com.talbebex.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ForecastTabsTest extends AppTest {

    static MainActivity openTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Jumping without smooth scrolling and then idling lets the pager build the page before
        // the test looks up its views.
        main.viewPager.setCurrentItem(tab, false);
        idle();
        return main;
    }

    static Bitmap draw(View view) {
        // Sizes come from the layout params because nothing is laid out here; MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2) fall back to 1 pixel through Math.max, and drawing runs the view's
        // onDraw even where no pixel is checked.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getLayoutParams().width), Math.max(1, view.getLayoutParams().height), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void pull(MainActivity main, int id) throws Exception {
        // Reads SwipeRefreshLayout's private mListener field by reflection and calls onRefresh
        // directly, which is the call a pull gesture makes; this fails if no listener was set.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(id))).onRefresh();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(MainActivity main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    @Test
    public void tabZeroListsDaysDrawsBarChartAndOpensDay() throws Exception {
        saveCities(0, "UKBB");
        MainActivity main = openTab(0);
        ListView list = main.findViewById(R.id.forecast_list);
        // Without a saved status-0 time the update label reads n/a; the next test saves one and
        // expects a different text.
        assertEquals(16, list.getCount());
        assertEquals("n/a", text(main, R.id.upd));
        for (int i = 0; i < 16; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String day = text(row, R.id.day_item_timed);
            // Rows ending in the Saturday or Sunday abbreviation must be red and all other rows
            // must not be; the alpha check makes sure no row text is transparent.
            boolean weekend = day.endsWith(" сб") || day.endsWith(" вс");
            assertEquals(day, weekend, ((TextView) row.findViewById(R.id.day_item_timed)).getCurrentTextColor() == Color.RED);
            assertNotEquals(day, 0, Color.alpha(((TextView) row.findViewById(R.id.day_item_timed)).getCurrentTextColor()));
        }
        LinearLayout chart = main.findViewById(R.id.mg_main_container);
        assertEquals(1, chart.getChildCount());
        draw(chart.getChildAt(0));
        // The chart's type buttons save mgMain_type and switch the unit label, and each redraw
        // runs the chart for the new type.
        main.findViewById(R.id.main_mg_wind).performClick();
        assertEquals("win", prefs().getString("mgMain_type", ""));
        assertEquals("м/с", text(main, R.id.main_mg_unit));
        draw(chart.getChildAt(0));
        main.findViewById(R.id.main_mg_pre).performClick();
        assertEquals("мм", text(main, R.id.main_mg_unit));
        // The bottom bar toggles the chart: the first click collapses its parent to height 0 and
        // stores mgMain false, and the second click restores a positive height.
        main.findViewById(R.id.mg_main_bottom).performClick();
        assertEquals(0, main.findViewById(R.id.mg_main_parent).getLayoutParams().height);
        assertTrue(!prefs().getBoolean("mgMain", true));
        main.findViewById(R.id.mg_main_bottom).performClick();
        assertTrue(main.findViewById(R.id.mg_main_parent).getLayoutParams().height > 0);
        // The ad view's child is attached asynchronously, so the test polls for it.
        waitFor("banner stand-in", () -> ((ViewGroup) main.findViewById(R.id.adView1)).getChildAt(0) instanceof AdView);

        pull(main, R.id.swiperefresh1);
        waitFor("reloaded forecast", () -> "Прогноз загружен".equals(ShadowToast.getTextOfLatestToast()));

        // List position 1 reaches DayActivity as the string extra dayn, here "1".
        shadowOf(list).performItemClick(1);
        Intent day = shadowOf(main).getNextStartedActivity();
        assertEquals(DayActivity.class.getName(), day.getComponent().getClassName());
        assertEquals("1", day.getStringExtra("dayn"));
    }

    @Test
    public void tabZeroShowsUnitsSignsAndUpdateTime() {
        saveCities(0, "UKBB");
        // Hand-written rows with wind_ms off: wind field 4 gives 4 × 3.6 = 14.4, shown as 14, and
        // field 9 gives 7 × 3.6 = 25.2, shown as 25; zeros in rain or field 9 leave the text
        // blank, and status-0 makes the update label show a time.
        prefs().edit().putBoolean("wind_ms", false).putLong("status-0", 1797444000L).putString("mgMain_type", "win")
                .putString("fcst16-0", "16.12 ср,5,0,0,4,3,0,0,0,0<br>17.12 чт,0,-3,1.5,5,40,1,0,0,7").apply();
        MainActivity main = openTab(0);
        ListView list = main.findViewById(R.id.forecast_list);
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("+5°", text(first, R.id.day_item_tempe));
        assertEquals("0°", text(first, R.id.day_item_logo));
        assertEquals("14 км/ч", text(first, R.id.day_item_boltxt));
        assertEquals("", text(first, R.id.day_item_visibility));
        assertEquals("", text(first, R.id.day_item_rain));
        assertEquals("0°", text(second, R.id.day_item_tempe));
        assertEquals("-3°", text(second, R.id.day_item_logo));
        assertEquals("25 км/ч", text(second, R.id.day_item_visibility));
        assertEquals("1.5 \nмм", text(second, R.id.day_item_rain));
        assertNotEquals("n/a", text(main, R.id.upd));
        assertEquals("км/ч", text(main, R.id.main_mg_unit));
    }

    @Test
    public void tabOneDrawsForecastChart() {
        saveCities(0, "UKOO");
        prefs().edit().putBoolean("wind_ms", false).apply();
        MainActivity main = openTab(1);
        LinearLayout frame = main.findViewById(R.id.forecast_chart_frame);
        assertEquals(1, frame.getChildCount());
        assertTrue(frame.getChildAt(0).getLayoutParams().height > 0);
        Bitmap chart = draw(frame.getChildAt(0));
        int[] pixels = new int[chart.getWidth() * chart.getHeight()];
        chart.getPixels(pixels, 0, chart.getWidth(), 0, 0, chart.getWidth(), chart.getHeight());
        // In km/h mode the chart draws wind bars in rgb(0, 170, 0), so a single pixel of that
        // colour shows that they were drawn.
        assertTrue("green wind bars in km/h", Arrays.stream(pixels).anyMatch(pixel -> pixel == Color.rgb(0, 170, 0)));
    }

    @Test
    public void tabTwoFillsMetarTableAndCharts() throws Exception {
        saveCities(0, "UKBB");
        MainActivity main = openTab(2);
        // METAR fields split on '*': index 1 is the distance in km, 4 the temperature, 9 the
        // pressure in mmHg, 11 the wind in m/s cut to an int, and 16 holds 'lat,lon'.
        String[] metar = prefs().getString("metar-0", "").split("\\*");
        assertTrue(text(main, R.id.metar_row1).contains("Киев (" + metar[1] + "км)"));
        assertEquals(metar[4] + "°", text(main, R.id.metar_row_21));
        assertEquals(metar[9] + " мм.рт.ст.", text(main, R.id.metar_row_71));
        assertEquals((int) Float.parseFloat(metar[11]) + " м/с", text(main, R.id.metar_row_91));
        assertEquals(metar[16].split(",")[0], text(main, R.id.lat));
        assertTrue(((ImageView) main.findViewById(R.id.metar_icon)).getDrawable() != null);
        for (int id : new int[]{R.id.metar_t24h, R.id.metar_h24h, R.id.metar_p24h, R.id.metar_w24h}) {
            LinearLayout frame = main.findViewById(id);
            assertEquals(1, frame.getChildCount());
            draw(frame.getChildAt(0));
        }
        pull(main, R.id.swiperefresh2);
        waitFor("metar reload", () -> "Фактическая погода обновлена".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tabTwoUnitsShortRecordAndMissingReadings() {
        saveCities(0, "LUKK");
        String[] metar = prefs().getString("metar-0", "").split("\\*");
        String[] series = prefs().getString("metar24h-0", "").split("<br>");
        String[] humidity = series[2].split(",");
        humidity[11] = "?";
        series[2] = String.join(",", humidity);
        prefs().edit().putBoolean("pres_mm", false).putBoolean("wind_ms", false).putString("metar24h-0", String.join("<br>", series)).apply();
        MainActivity main = openTab(2);
        Bitmap chart = draw(((LinearLayout) main.findViewById(R.id.metar_h24h)).getChildAt(0));
        int[] top = new int[chart.getWidth() * 10];
        chart.getPixels(top, 0, chart.getWidth(), 0, 0, chart.getWidth(), 10);
        // No pixel of rgb(0, 128, 255) in the top 10 rows means that no line was drawn from the
        // missing reading.
        assertTrue("no line from a missing reading", Arrays.stream(top).noneMatch(pixel -> pixel == Color.rgb(0, 128, 255)));
        // With the units off, pressure is mmHg × 1.333 truncated, so 760 would give 1013.08, shown
        // as 1013, and wind is m/s × 3.6 truncated.
        assertEquals((int) (Integer.parseInt(metar[9]) * 1.333f) + " мБар", text(main, R.id.metar_row_71));
        assertEquals((int) (Float.parseFloat(metar[11]) * 3.6f) + " км/ч", text(main, R.id.metar_row_91));
        assertEquals("Давление, мБар", text(main, R.id.metar_row_10));
        // With these settings the 24-hour pressure chart is hidden, while the wind chart is still
        // built.
        assertEquals(View.GONE, main.findViewById(R.id.metar_p24h).getVisibility());
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.metar_w24h)).getChildCount());

        // A record of only four fields is too short to fill the table, so the unavailable message
        // is shown instead.
        prefs().edit().putString("metar-0", "UKBB*0*Киев*12:00").apply();
        MainActivity shortRecord = openTab(2);
        assertEquals("Данные недоступны", text(shortRecord, R.id.metar_row13));
    }

    @Test
    public void tabThreeListsSeaTemperaturesAndReloads() throws Exception {
        saveCities(0, "UKOO");
        // Text before the first ';' is the heading and each later part is name,value,time; entries
        // with an empty or '?' value are left out, which leaves two rows, and values get a degree
        // sign.
        prefs().edit().putString("seatemp", "Вода;Одесса,9,12:00;Скадовск,,12:00;Измаил,?,12:00;Ялта,12,12:00").apply();
        MainActivity main = openTab(3);
        ListView list = main.findViewById(R.id.seatemp_list);
        assertEquals(2, list.getCount());
        assertEquals("Вода", text(main, R.id.seatxt2));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ялта", text(row, R.id.lable));
        assertEquals("12°", text(row, R.id.value));

        // A reload replaces the hand-written list with a fetched one whose heading starts with the
        // sea temperature title and which has at least four entries.
        pull(main, R.id.swiperefresh4);
        waitFor("sea reload", () -> "Температура воды обновлена".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("new list", () -> text(main, R.id.seatxt2).startsWith("Температура воды на"));
        assertTrue(((ListView) main.findViewById(R.id.seatemp_list)).getCount() >= 4);
    }
}
