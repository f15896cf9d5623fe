/*
 * Started service that keeps MeteoWidget updated through broadcasts. The first start registers a
 * receiver that forwards connectivity, widget-update and screen-on events to MeteoWidget, sends an
 * immediate "updNow", goes foreground with a notification when enabled, and sets a half-hourly
 * alarm. The static running flag turns repeat starts into no-ops until onDestroy or onTaskRemoved
 * clears it. The receiver is kept in a static field so those two methods unregister the one that
 * was registered.
 */
package com.talbebex.meteo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Date;

public class WidgetService extends Service {

    /**
     * Shared by all instances in the process; it stops receivers and alarms from being set up
     * twice.
     */
    public static boolean running = false;
    private static BroadcastReceiver screenReceiver;

    @Override
    public IBinder onBind(Intent arg0) {
        // The service only supports being started; binding to it throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The flag is read on every start but used only on a start while running is false.
        SharedPreferences s = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean cw = s.getBoolean("notif\u0421urrW", true);

        super.onStartCommand(intent, flags, startId);

        // A repeat start returns before any setup, so a changed notification flag takes effect
        // only after the service has stopped and started again.
        if (running) {
            return START_STICKY;
        }

        running = true;

        registerReceivers();

        Intent intentUpdate = new Intent(getApplicationContext(), MeteoWidget.class);

        Bundle extras = new Bundle();
        // Carries the same "net" extra that the receiver adds to its forwarded broadcasts.
        extras.putString("net", "1");
        intentUpdate.setAction("updNow");
        intentUpdate.putExtras(extras);
        sendBroadcast(intentUpdate);

        if(cw) startForegroundNotification(intent, flags, startId);

        scheduleUpdates();

        return START_STICKY;
    }

    private void registerReceivers() {

        // Connectivity changes are forwarded as "wifi", widget updates and screen-on as "upd",
        // both with net "1"; any other action is dropped without sending anything.
        screenReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                String act = "";
                // Explicit component, so the forwarded broadcast goes only to MeteoWidget.
                Intent sendWidget = new Intent(context, MeteoWidget.class);
                Bundle extra = new Bundle();

                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    extra.putString("net", "1");
                    act = "wifi";

                } else if ((action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) ||
                        (action.equals(Intent.ACTION_SCREEN_ON))){
                    extra.putString("net", "1");
                    act = "upd";

                } else {
                    return;
                }

                sendWidget.setAction(act);
                sendWidget.putExtras(extra);
                context.sendBroadcast(sendWidget);
            }
        };

        IntentFilter filter = new IntentFilter();

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        // From Android 13 the registration takes an export flag; a not-exported receiver still
        // gets system broadcasts such as these.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(screenReceiver, filter);
        }



    }

    /**
     * Posts the foreground notification with id 300 on channel "channel_id_cw", which tapping
     * opens MainActivity in a fresh task.
     */
    public int startForegroundNotification(Intent intent, int flags, int startId) {

        int piFlags;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from Android 8.0, which needs one before the notification can be shown;
        // recreating an existing channel is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("channel_id_cw", "MP notifications", NotificationManager.IMPORTANCE_LOW);
            chan.setDescription("погода");
            nm.createNotificationChannel(chan);
        }

        // здесь устанавливаем intent для notf
        Intent intentWithOpenings = new Intent(this, MainActivity.class);

        intentWithOpenings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentWithOpenings.setAction(Intent.ACTION_MAIN);
        // FLAG_IMMUTABLE exists only from Android 6.0, so older versions use FLAG_UPDATE_CURRENT
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pIntentWithOpenings = PendingIntent.getActivity(this, 0, intentWithOpenings, piFlags);

        Notification notification = new NotificationCompat.Builder(this,"channel_id_cw")
                .setContentTitle("Метеопост")
                .setContentIntent(pIntentWithOpenings)
                .setContentText("погода")
                .setSmallIcon(R.drawable.logoc)
                .build();

        try {
            // Any exception from startForeground is caught and ignored, and the service then keeps
            // running without a foreground notification.
            startForeground(300, notification);
        } catch (Exception e) { }

        return START_STICKY;

    }

    /**
     * The first alarm fires at the current time, then every half hour, waking
     * the device.
     */
    public void scheduleUpdates() {

        Date d = new Date();

        PendingIntent pi;
        Intent intentUpdate = new Intent(this, MeteoWidget.class);
        int piFlags = 0;

        intentUpdate.putExtra("net", "1");
        intentUpdate.setAction("upd");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Request code 13, component and action match cancelUpdates, so cancel finds this alarm;
        // extras do not count when PendingIntents are matched.
        pi = PendingIntent.getBroadcast(this, 13, intentUpdate, piFlags);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, d.getTime(), AlarmManager.INTERVAL_HALF_HOUR, pi);

    }

    public void cancelUpdates() {
        Intent intentUpdate = new Intent(this, MeteoWidget.class);
        intentUpdate.setAction("upd");
        PendingIntent pi;
        int piFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Must match scheduleUpdates on request code, component and action, or the alarm stays
        // scheduled.
        pi = PendingIntent.getBroadcast(this, 13, intentUpdate, piFlags);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pi);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        try {
            // Any exception, for example when the receiver is not registered, is caught; the alarm
            // is not cancelled on this path.
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        // Clearing the flag lets the next start redo the full setup.
        running = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        try {
            // Unregisters the receiver and cancels the alarm when the app's task is removed;
            // nulling the field makes a second call skip both steps.
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
                cancelUpdates();
                screenReceiver = null;
            }
        } catch (Exception e) {
        }
        // The service is not stopped here; only the flag is cleared so that a later start sets
        // everything up again.
        running = false;
    }


}
