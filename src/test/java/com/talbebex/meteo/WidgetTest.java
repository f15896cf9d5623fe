/*
 * Robolectric tests for the home-screen widgets, their notifications and WidgetService, run with a
 * HostAppWidgetManager shadow. place() installs and binds a widget through the AppWidgetManager
 * shadow, then sends the enable and update broadcasts a launcher would. Further actions reach a
 * provider through broadcast(), and text() reads what the widget's view shows. The checks read
 * that view, preferences the widgets fill such as metarWG and timestamp, the notification and
 * alarm shadows, and the list of sent broadcasts. The static flag WidgetService.running is reset
 * before each test.
 */
package com.talbebex.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public class WidgetTest extends AppTest {
    Application app;
    AppWidgetManager widgets;
    /**
     * Holds the last widget id handed out. JUnit creates a new instance for each test, so ids
     * start at 1 in every test.
     */
    int placed;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
        // running is static, so without this reset a value left by an earlier test would carry
        // over.
        WidgetService.running = false;
    }

    /**
     * Sends an explicit intent to the provider class, adding net only when one is given, then
     * idles. Checks made right after a call therefore see the receiver's immediate work, while
     * slower work is still awaited with waitFor.
     */
    void broadcast(Class<? extends AppWidgetProvider> provider, String action, String net) {
        Intent intent = new Intent(app, provider).setAction(action);
        if (net != null) intent.putExtra("net", net);
        app.sendBroadcast(intent);
        idle();
    }

    /** Places a widget as a launcher does: binds it to its provider, which is enabled, then updated. */
    int place(Class<? extends AppWidgetProvider> provider, int layout) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        info.initialLayout = layout;
        shadowOf(widgets).addInstalledProvider(info);
        int id = ++placed;
        shadowOf(widgets).bindAppWidgetId(id, info.provider);
        broadcast(provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED, null);
        // The update lists only the new id in EXTRA_APPWIDGET_IDS, so the provider is asked to
        // draw just this widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        idle();
        return id;
    }

    String text(int widget, int id) {
        View view = shadowOf(widgets).getViewFor(widget);
        // Returns an empty string before the first draw, so waitFor conditions such as endsWith
        // can run from the start without a null check.
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void eachVariantIsDrawnFromTheServer() {
        saveCities(0, "UKBB");
        int day = place(MeteoWidget4.class, R.layout.widget_layout4);
        // The day widget counts as drawn once its temperature ends with a degree sign. Values
        // vary, so only their suffixes are checked.
        waitFor("day widget", () -> text(day, R.id.temp).endsWith("°"));
        assertTrue(text(day, R.id.temp_high).endsWith("°"));
        assertTrue(text(day, R.id.weather_rain_value).endsWith("мм"));

        int chart = place(MeteoWidget3.class, R.layout.widget_layout3);
        // The chart is ready when its image view holds a BitmapDrawable; getViewFor is checked for
        // null first because the widget may not be drawn yet.
        waitFor("chart widget", () -> shadowOf(widgets).getViewFor(chart) != null && ((ImageView) shadowOf(widgets).getViewFor(chart).findViewById(R.id.myImageView)).getDrawable() instanceof BitmapDrawable);
        assertTrue(text(chart, R.id.city).startsWith("Киев : "));

        int compact = place(MeteoWidget2.class, R.layout.widget_layout2);
        waitFor("compact widget", () -> text(compact, R.id.city).equals("Киев"));
        // While wind_ms is still untouched, the compact widget's realTemp must end in м/с.
        assertTrue(text(compact, R.id.realTemp).endsWith("м/с"));

        int current = place(MeteoWidget1.class, R.layout.widget_layout1);
        waitFor("current widget", () -> text(current, R.id.city).equals("Киев"));
        assertTrue(text(current, R.id.textView_hum).endsWith("%"));

        // Both unit flags are turned off before the three-day widget is placed, so it shows wind
        // in km/h and converted pressure.
        prefs().edit().putBoolean("pres_mm", false).putBoolean("wind_ms", false).apply();
        int threeDay = place(MeteoWidget.class, R.layout.widget_layout_noregmob);
        waitFor("three-day widget", () -> text(threeDay, R.id.w_day3).contains("\n"));
        String[] metar = prefs().getString("metarWG", "").split("\\*");
        // metarWG holds asterisk-separated fields. The pressure shown is field 9 times 1.333,
        // truncated to int; for example, 760 gives 1013.
        assertEquals(String.valueOf((int) (Integer.parseInt(metar[9]) * 1.333f)), text(threeDay, R.id.pressure));
        assertTrue(text(threeDay, R.id.mps1).endsWith(" км/ч"));
        // temp1 shows a range, so it contains ".." between two values.
        assertTrue(text(threeDay, R.id.temp1).contains(".."));
    }

    @Test
    public void chartWidgetDrawsCalmHoursFromCacheOffline() {
        saveCities(0, "UKBB");
        StringBuilder calm = new StringBuilder();
        // Rows are separated by <br> and columns by commas. Column 6 is set to 0 in every row with
        // at least seven columns, and each row is re-terminated with <br>.
        for (String row : prefs().getString("fcstAll-0", "").split("<br>")) {
            String[] columns = row.split(",");
            if (columns.length > 6) columns[6] = "0";
            calm.append(String.join(",", columns)).append("<br>");
        }
        // The zeroed forecast, along with copies of slot 0's fcst16 and metar values, is stored
        // under the widget's own wg keys.
        prefs().edit().putString("fcstAllwg", calm.toString()).putString("fcst16wg", prefs().getString("fcst16-0", ""))
                .putString("metarWG", prefs().getString("metar-0", "")).apply();
        // With the network gone, the image must be present as soon as place() returns, with no
        // waitFor, so it is drawn from the cached keys.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int chart = place(MeteoWidget3.class, R.layout.widget_layout3);
        assertTrue(((ImageView) shadowOf(widgets).getViewFor(chart).findViewById(R.id.myImageView)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void buttonsColoursGateAndNotifications() {
        saveCities(0, "UKOO");
        prefs().edit().putBoolean("notifFcst", true).apply();
        int widget = place(MeteoWidget.class, R.layout.widget_layout_noregmob);
        waitFor("first draw", () -> text(widget, R.id.city).equals("Одесса"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids 300 and 301 are awaited together: 300's title comes from the current
        // metar, and 301's title shows a range.
        waitFor("notifications", () -> shadowOf(notifications).getNotification(300) != null && shadowOf(notifications).getNotification(301) != null);
        Notification current = shadowOf(notifications).getNotification(300);
        float degrees = Float.parseFloat(prefs().getString("metarWG", "").split("\\*")[4]);
        // The title starts with metarWG field 4 rounded, with a plus sign only above zero. For
        // example, 12.6 gives "+13°, ", -3.4 gives "-3°, " and 0 gives "0°, ".
        assertTrue(current.extras.getString(Notification.EXTRA_TITLE).startsWith((degrees > 0 ? "+" : "") + Math.round(degrees) + "°, "));
        assertTrue(current.extras.getString(Notification.EXTRA_TEXT).contains("%"));
        assertNotNull(current.getSmallIcon().getBitmap());
        assertTrue(shadowOf(notifications).getNotification(301).extras.getString(Notification.EXTRA_TITLE).contains(".."));

        long timestamp = prefs().getLong("timestamp", 0);
        broadcast(MeteoWidget.class, "wifi", "1");
        assertEquals("", text(widget, R.id.Status));
        prefs().edit().remove("metarWG").apply();
        // updNow restores the removed metarWG, yet timestamp stays the same; only the click
        // refresh below moves it forward.
        broadcast(MeteoWidget.class, "updNow", "1");
        waitFor("forced metar", () -> prefs().contains("metarWG"));
        assertEquals(timestamp, prefs().getLong("timestamp", 0));

        broadcast(MeteoWidget.class, "myOnClickTag", null);
        assertEquals("\u23f3", text(widget, R.id.Status));
        waitFor("refresh", () -> text(widget, R.id.Status).isEmpty());
        assertTrue(prefs().getLong("timestamp", 0) > timestamp);

        // Opacity 255, red 0, green 0 and blue 255 give the frame colour 0xFF0000FF.
        prefs().edit().putInt("widgetO", 255).putInt("widgetR", 0).putInt("widgetG", 0).putInt("widgetB", 255).apply();
        broadcast(MeteoWidget.class, "CHANGE_COLORS", null);
        assertEquals(0xFF0000FF, ((ColorDrawable) shadowOf(widgets).getViewFor(widget).findViewById(R.id.Frame).getBackground()).getColor());

        prefs().edit().putString("domain", "weather-portal.example/Android/status.php?").apply();
        broadcast(MeteoWidget.class, "updNow", "1");
        // After domain is changed, the next forced fetch stores a metarWG with no "*" separator at
        // all.
        waitFor("unparsable metar", () -> !prefs().getString("metarWG", "").contains("*"));
        prefs().edit().putInt("widgetB", 0).apply();
        broadcast(MeteoWidget.class, "CHANGE_COLORS", null);
        // With that metarWG, blue 0 plus CHANGE_COLORS leaves the frame at 0xFF0000FF, so the new
        // colour is not applied.
        assertEquals(0xFF0000FF, ((ColorDrawable) shadowOf(widgets).getViewFor(widget).findViewById(R.id.Frame).getBackground()).getColor());

        broadcast(MeteoWidget.class, "OnClickWg", null);
        // The OnClickWg action opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nothingHappensWithoutWidgetOrNotification() {
        saveCities(0, "UKBB");
        prefs().edit().putBoolean("notif\u0421urrW", false).apply();
        // No widget is placed and the current-weather switch is off, so neither broadcast may
        // store metarWG or fcst16wg.
        broadcast(MeteoWidget.class, "updNow", "1");
        broadcast(MeteoWidget.class, "myOnClickTag", null);
        assertFalse(prefs().contains("metarWG"));
        assertFalse(prefs().contains("fcst16wg"));
    }

    @Test
    public void serviceRegistersPostsSchedulesAndCleansUp() {
        ServiceController<WidgetService> controller = Robolectric.buildService(WidgetService.class).create().startCommand(0, 1);
        WidgetService service = controller.get();
        assertTrue(WidgetService.running);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Starting the service schedules one repeating alarm every 30 * 60 * 1000 = 1,800,000 ms
        // and sends an updNow broadcast.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(30 * 60 * 1000, alarms.getScheduledAlarms().get(0).interval);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "updNow".equals(i.getAction())));
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // A second start command must not register the service's receivers again.
        controller.startCommand(0, 2);
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());

        // A connectivity change and a screen-on broadcast must be relayed as wifi with net "1" and
        // as upd.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "wifi".equals(i.getAction()) && "1".equals(i.getStringExtra("net"))));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "upd".equals(i.getAction())));

        // Removing the task stops the service: the flag clears, one receiver is unregistered and
        // the alarm is cancelled.
        service.onTaskRemoved(new Intent());
        assertFalse(WidgetService.running);
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void serviceWithoutCurrentWeatherSwitchPostsNothingAndMainActivityStartsIt() {
        prefs().edit().putBoolean("notif\u0421urrW", false).apply();
        WidgetService service = Robolectric.buildService(WidgetService.class).create().startCommand(0, 1).get();
        // With the current-weather switch off, the service runs without a foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
        service.onDestroy();
        assertFalse(WidgetService.running);

        saveCities(0, "UKBB");
        // Opening MainActivity with a saved city starts WidgetService and schedules a half-hour
        // alarm, the same 1,800,000 ms interval checked above.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .anyMatch(a -> a.interval == AlarmManager.INTERVAL_HALF_HOUR));
    }
}
