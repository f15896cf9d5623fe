package com.talbebex.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void firstStartSearchesPicksCityAndShowsForecast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(search.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);
        waitFor("server choice", () -> prefs().contains("domain"));
        assertEquals("weather-portal.example", prefs().getString("domain", ""));

        search screen = Robolectric.buildActivity(search.class, request.intent).setup().get();
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery("Одес", false);
        ListView results = screen.findViewById(R.id.resultsList);
        waitFor("search results", () -> results.getAdapter() != null && results.getCount() == 1);
        shadowOf(results).performItemClick(0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        waitFor("forecast list", () -> main.findViewById(R.id.forecast_list) != null
                && ((ListView) main.findViewById(R.id.forecast_list)).getCount() == 16);
        assertEquals("Прогноз", main.pagerAdapter.getPageTitle(0));
        assertEquals(6, main.pagerAdapter.getCount());
        assertTrue(prefs().getString("fcstAll-0", "").split("<br>").length >= 16);
    }
}
