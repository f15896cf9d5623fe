/*
 * Shared base for the Robolectric tests: prefs() opens the settings file that the app and the
 * tests share, saveCities seeds it with cities and their cached replies, and waitFor polls a
 * condition while running the main looper. After every test, finishRequests waits until no thread
 * is inside HttpTask or a DomainCheckThread, then idles once more so their posted results land
 * before the next test starts.
 */
package com.talbebex.meteo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import weatherserver.WeatherServer;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Lets the main looper run while the server stand-in's replies arrive. */
public abstract class AppTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Saves cities as the search screen does, with each city's cached replies from the server stand-in. */
    static void saveCities(int selected, String... codes) {
        SharedPreferences.Editor editor = prefs().edit();
        // Slot i of names and coords belongs to codes[i]; a code missing from WeatherServer.CITIES
        // leaves both slots null.
        String[] names = new String[codes.length], coords = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            Map<String, String> query = new HashMap<>();
            query.put("city", codes[i]);
            for (String[] city : WeatherServer.CITIES) if (city[1].equals(codes[i])) { names[i] = city[0]; coords[i] = city[2] + "," + city[3]; }
            LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
            editor.putString("fcst16-" + i, WeatherServer.reply("/Android/mgr1.php", query, now));
            // Keys accumulate in this one map, so the metar reply below is also requested with
            // type=all, and type=2 then overwrites it for the 24-hour series.
            query.put("type", "all");
            editor.putString("fcstAll-" + i, WeatherServer.reply("/Android/mgr1.php", query, now));
            editor.putString("metar-" + i, WeatherServer.reply("/Android/metars.php", query, now));
            query.put("type", "2");
            editor.putString("metar24h-" + i, WeatherServer.reply("/Android/metars.php", query, now));
        }
        editor.putString("qCity", String.join("%", names)).putString("qCityn", String.join("%", codes)).putString("qCityCoo", String.join("%", coords));
        // The value of selected must be a valid index into codes, or the array read throws; only
        // that city receives an update time.
        editor.putString("cityname", names[selected]).putString("city", codes[selected]).putString("coo", coords[selected]).putInt("spinner", selected);
        editor.putString("domain", "weather-portal.example").putLong("updtime" + selected, System.currentTimeMillis()).apply();
    }

    /** Lets the requests a test started answer within that test, so no reply reaches the next one. */
    @After
    public void finishRequests() {
        // A thread counts as busy while any frame of its stack has a class name that starts with
        // helpers.HttpTask, which also covers its lambdas and nested classes, or ends with
        // DomainCheckThread.
        waitFor("background requests", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith("helpers.HttpTask")
                        || frame.getClassName().endsWith("DomainCheckThread"))));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Gives up with a failed assertion after 20 seconds; each pass idles the looper so that
        // posted callbacks run, then sleeps 10 ms to let background threads progress.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
