/*
 * Runs MainActivity end to end against WeatherServer: a first start with no saved cities, later
 * starts that reuse the cache, refusal of replies that are not data, city switching through the
 * spinner, each menu action, and the switch to a mirror host. Results are awaited with waitFor on
 * preferences or on the latest toast text, because each request finishes on a background thread.
 */
package com.talbebex.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.view.MotionEvent;
import android.widget.SearchView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void firstStartSearchesPicksCityAndShowsForecast() {
        // With no saved cities, start-up opens the search screen for a result with request code 1
        // and picks a server domain in the background.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(search.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);
        waitFor("server choice", () -> prefs().contains("domain"));
        assertEquals("weather-portal.example", prefs().getString("domain", ""));

        // Typing a partial name yields exactly one result, and clicking it finishes the search
        // screen with RESULT_OK.
        search screen = Robolectric.buildActivity(search.class, request.intent).setup().get();
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery("Одес", false);
        ListView results = screen.findViewById(R.id.resultsList);
        waitFor("search results", () -> results.getAdapter() != null && results.getCount() == 1);
        shadowOf(results).performItemClick(0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Handing the result back makes MainActivity load the chosen city; the list appears once
        // 16 day rows have arrived, in a pager of six pages.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        waitFor("forecast list", () -> main.findViewById(R.id.forecast_list) != null
                && ((ListView) main.findViewById(R.id.forecast_list)).getCount() == 16);
        assertEquals("Прогноз", main.pagerAdapter.getPageTitle(0));
        assertEquals(6, main.pagerAdapter.getCount());
        assertTrue(prefs().getString("fcstAll-0", "").split("<br>").length >= 16);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void laterStartShowsCacheAndChecksOnlyAfterHalfAnHour() {
        // saveCities stamps updtime0 with the current time, so start-up shows the cache and opens
        // no other screen.
        saveCities(0, "UKBB");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // This passes when no activity was started, or when the recorded intent names no
        // component.
        assertNull(next == null ? null : next.getComponent());
        assertEquals(16, ((ListView) main.findViewById(R.id.forecast_list)).getCount());
        long recent = prefs().getLong("updtime0", 0);
        // A resume within half an hour of the last update leaves updtime0 unchanged.
        controller.pause().resume();
        assertEquals(recent, prefs().getLong("updtime0", 0));

        // 1_800_001 ms is 30 minutes plus 1 ms, just past the limit; with startupd false, the
        // resume still leaves the time as it was set.
        prefs().edit().putBoolean("startupd", false).putLong("updtime0", recent - 1_800_001).apply();
        controller.pause().resume();
        assertEquals(recent - 1_800_001, prefs().getLong("updtime0", 0));

        // With startupd true, the same stale time triggers a refresh that stores a newer update
        // time and later a status time.
        prefs().edit().putBoolean("startupd", true).apply();
        controller.pause().resume();
        assertTrue(prefs().getLong("updtime0", 0) >= recent);
        waitFor("status check", () -> prefs().getLong("status-0", 0) > 0);
    }

    @Test
    public void statusAndForecastRepliesThatAreNotDataAreRefused() {
        saveCities(0, "UKBB");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("server choice", () -> !main.prefs.getString("domain", "").isEmpty());
        String cached = prefs().getString("fcst16-0", "");

        // Pointing domain at other server paths feeds each call a reply that is not the data it
        // expects.
        main.domain = "weather-portal.example/Android/test.php?x=";
        main.checkStatus(false);
        waitFor("short status", () -> "Ошибка загрузки".equals(toast()));

        main.domain = "weather-portal.example/Android/water-an.txt?";
        main.checkStatus(false);
        // The sea text reply is shown as a toast, and no status time is stored from it.
        waitFor("server message", () -> toast().startsWith("Температура воды на"));
        assertEquals(0, prefs().getLong("status-0", 0));

        // The reset stops an earlier toast with the same text from satisfying the next wait.
        ShadowToast.reset();
        main.fetchForecast(null);
        waitFor("too few rows", () -> "Ошибка загрузки".equals(toast()));
        // The refused forecast leaves the cached fcst16-0 untouched.
        assertEquals(cached, prefs().getString("fcst16-0", ""));

        ShadowToast.reset();
        main.domain = "weather-portal.example/missing";
        main.fetchMetar(false);
        waitFor("failed download", () -> "Ошибка загрузки".equals(toast()));
    }

    @Test
    public void spinnerSwitchesCityOnlyWhenTouched() {
        saveCities(0, "UKBB", "UKOO");
        String firstCity = prefs().getString("fcst16-0", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner spinner = main.findViewById(R.id.citySpinner);
        assertEquals(2, spinner.getCount());
        assertEquals("Киев", spinner.getSelectedItem());
        // A selection made without a touch is ignored, so the saved index stays 0.
        spinner.setSelection(1);
        idle();
        assertEquals(0, prefs().getInt("spinner", -1));

        // Going back to 0 first makes the later choice of 1 a change again, because Spinner
        // reports only changed selections.
        spinner.setSelection(0);
        idle();
        // A touch-down marks the next selection as the user's; that selection then saves the new
        // index and code, stamps updtime1 and checks status for city 1 only, leaving city 0's
        // cache and status as they were.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(1);
        idle();
        assertEquals(1, prefs().getInt("spinner", -1));
        assertEquals("UKOO", prefs().getString("city", ""));
        assertEquals(1, main.cityIndex);
        assertTrue(prefs().getLong("updtime1", 0) > 0);
        assertEquals(firstCity, prefs().getString("fcst16-0", ""));
        waitFor("second city's status", () -> prefs().getLong("status-1", 0) > 0);
        assertEquals(0, prefs().getLong("status-0", 0));
    }

    @Test
    public void menuItemsDoTheirJobs() {
        saveCities(0, "UKBB");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A status time far in the future makes the status check report no updates; setting it to
        // 0 then makes the check reload and store a new time.
        prefs().edit().putLong("status-0", Long.MAX_VALUE / 2).apply();
        shadowOf(main).clickMenuItem(R.id.action_status);
        waitFor("no updates", () -> "Новых обновлений нет".equals(toast()));

        prefs().edit().putLong("status-0", 0).apply();
        shadowOf(main).clickMenuItem(R.id.action_status);
        waitFor("reload", () -> "Прогноз загружен".equals(toast()));
        assertTrue(prefs().getLong("status-0", 0) > 0);

        shadowOf(main).clickMenuItem(R.id.action_metar);
        waitFor("metar", () -> "Фактическая погода обновлена".equals(toast()));
        shadowOf(main).clickMenuItem(R.id.statemp);
        waitFor("sea", () -> "Температура воды обновлена".equals(toast()));
        assertTrue(prefs().getString("seatemp", "").startsWith("Температура воды на"));

        shadowOf(main).clickMenuItem(R.id.action_control);
        assertEquals(OptionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        // The menu search uses request code 0 rather than the first start's 1; before returning,
        // the test writes a second city into the saved lists the way the search screen does.
        assertEquals(0, search.requestCode);
        prefs().edit().putString("qCity", prefs().getString("qCity", "") + "%Одесса, Одесская обл., Украина")
                .putString("qCityn", "UKBB%UKOO").putString("qCityCoo", "50.45,30.52%46.48,30.73").putInt("spinner", 1)
                .putString("city", "UKOO").apply();
        // The returned result rebuilds the spinner with both cities and loads sixteen day rows for
        // city 1.
        shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, new Intent());
        assertEquals(2, ((Spinner) main.findViewById(R.id.citySpinner)).getCount());
        waitFor("new city's forecast", () -> prefs().getString("fcst16-1", "").split("<br>").length == 16);
    }

    @Test
    public void mirrorIsChosenAndUsedWhenHostDoesNotAnswer() throws Exception {
        // probe is reached through the system class loader by reflection rather than by a direct
        // call, so it acts on the class object held by that loader.
        Method probe = ClassLoader.getSystemClassLoader().loadClass("weatherserver.WeatherServer").getMethod("probe", boolean.class);
        saveCities(0, "UKBB");
        // probe(false) stops the main host from answering, so start-up settles on the mirror and
        // later requests use it; the finally block turns the host back on for the tests that
        // follow.
        probe.invoke(null, false);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("mirror", () -> "weather-mirror.example/a".equals(prefs().getString("domain", "")));
            assertEquals("weather-mirror.example/a", main.domain);
            shadowOf(main).clickMenuItem(R.id.action_metar);
            waitFor("metar from the mirror", () -> "Фактическая погода обновлена".equals(toast()));
        } finally {
            probe.invoke(null, true);
        }
    }
}
