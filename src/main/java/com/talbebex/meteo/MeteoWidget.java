/*
 * Provides a home-screen weather widget in five layouts. Each broadcast works out which single
 * layout is placed and builds the RemoteViews for it. Forecast text rows split on "<br>" and
 * observation fields split on "*" come from the "settings" preferences or from HTTP requests.
 * fetchStatus may call fetchForecast16 or fetchForecastAll; either path ends in fetchMetars, which
 * parses, redraws and posts a notification. The parse methods fill instance fields that the render
 * methods then read. The static text caches and lastUpdateTime carry over between broadcasts, and
 * context, prefs, views and appWidgetManager must be set before any render or showStatus call.
 */
package com.talbebex.meteo;


import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.widget.RemoteViews;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import helpers.HttpTask;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MeteoWidget extends AppWidgetProvider {

    /**
     * Rebuilt from layoutId at each entry point. Every render method writes into it and then
     * pushes it with updateAppWidget to the chosen component.
     */
    RemoteViews views;
    /**
     * Starts as widget_layout_noregmob and is switched to widget_layout1..4 when the placed
     * provider's class name contains "MeteoWidget1".."MeteoWidget4".
     */
    private int layoutId;
    private AppWidgetManager appWidgetManager;
    private SharedPreferences prefs;
    /**
     * dayLabels, windLabels, highTemps, lowTemps, windSpeeds, weatherDescs, iconIds, weatherIcons
     * and precipitations hold one slot for each of the first three forecast rows. parseForecast16
     * allocates them fresh on every call.
     */
    String[] dayLabels;
    String[] windLabels;
    String[] highTemps;
    String[] lowTemps;
    String[] windSpeeds;
    /**
     * hourLabels, iconNames, hourlyTemps and hourlyWindSpeeds hold nine hourly entries from
     * parseForecastAll. The chart code trims hourLabels entries to two characters in place.
     */
    String[] hourLabels;
    String[] weatherDescs;
    String[] iconNames;
    int[] iconIds;
    int[] weatherIcons;
    int[] hourlyTemps;
    /**
     * ARGB packed as alpha*2^24 + red*2^16 + green*2^8 + blue. Each channel must stay within
     * 0..255 or it spills into the next channel. Alpha above 127 wraps to a negative int, which
     * still carries the right bit pattern.
     */
    private int widgetColor;
    /**
     * Current-observation strings that parseMetar overwrites. They read "-" or "" until a
     * successful parse.
     */
    String temperature = "-";
    String windDescription = "-";
    String windValue = "-";
    String humidity = "-";
    String pressure = "-";
    String conditionText = "";
    String extraInfo = "";
    long timestamp;
    /**
     * Raw three-day and hourly feed text. Being static, they outlive a single broadcast within the
     * process. They are loaded from the preferences "fcst16wg" and "fcstAllwg" and replaced by
     * successful fetches.
     */
    private static String fcst16Text;
    private static String fcstAllText;
    String precipitations[];
    /**
     * "1" for the base provider and "2".."5" for MeteoWidget1..4. It is sent as the wt query
     * value. "4" selects the hourly feed, and "5" suppresses the Status text in showStatus.
     */
    private String widgetType="1";
    /**
     * Milliseconds of the last successful observation fetch. It gates automatic refreshes to one
     * per 20 minutes, and onEnabled resets it to 0.
     */
    private static long lastUpdateTime;
    private Bundle extras;
    /**
     * Receives the "net" extra of the last broadcast that carried extras.
     */
    public static String netType;
    int sdkVersion = Build.VERSION.SDK_INT;
    ComponentName componentName;
    static int[] appWidgetIds;
    /**
     * Resource id of the current-conditions icon, where 0 means none. parseMetar only sets it on a
     * matching code and never clears it, so an unmatched code leaves any earlier value on this
     * instance.
     */
    int weatherIconRes = 0;
    private static String metarText;
    private static String cityName;
    String visibility = "";
    /**
     * Either the stored city value or, when that value is "x" and coordinates are stored, the
     * fragment "&lat=..&lon=..". It is appended directly after "city=" in request URLs.
     */
    private String cityId;
    String language = "";
    private static boolean widgetEnabled;
    int[] hourlyWindSpeeds;
    /**
     * Range of the nine hourly temperatures and their largest wind speed. They are set by
     * parseForecastAll and used to scale the chart.
     */
    int maxTemp;
    int minTemp;
    int maxWindSpeed;
    String domain;
    Context context;
    private String widgetClassName = "";

    /**
     * Switched to "http" below API level 25 (N_MR1) at the start of onUpdate and onReceive.
     */
    String scheme  = "https";

// СОЗДАЕМ БИТМАП С ПРОИЗВОЛЬНЫМ ТЕКСТОМ

    private Bitmap makeTextBitmap(String text) {

        // Renders text at 100 px in the bundled font R.font.anyway into a bitmap sized to the
        // text's measured bounds. The text is centred horizontally with its baseline on the bottom
        // edge. showNotification uses the result as a bitmap small icon.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(100);
        paint.setTypeface(ResourcesCompat.getFont(context,R.font.anyway));
        paint.setTextAlign(Paint.Align.CENTER);
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        int width = r.width();
        int height = r.height();

        Bitmap bitmap = null;
        try {
            // createBitmap throws when width or height is 0, which happens when the bounds are
            // empty, for example for a space. Returning null makes the caller fall back to the
            // default small icon.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e){
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, width / 2, height, paint);
        return bitmap;
    }




    public void updateWidget() {
        // Both parse steps must succeed before anything is drawn. The chart variant therefore also
        // needs at least three rows of three-day text. Each variant method pushes its own views
        // and returns, so the code after the dispatch renders only the base three-day layout.
        if(!parseForecast16()){return;}
        if(!parseMetar()){return;}
        if(widgetClassName.contains("MeteoWidget1")){
            updateWidget1();return;}
        if (widgetClassName.contains("MeteoWidget2")){
            updateWidget2();return;}
        if (widgetClassName.contains("MeteoWidget3")){
            updateChartWidget();return;}
        if (widgetClassName.contains("MeteoWidget4")){
            updateDayWidget();return;}

        // Rows 0..2 of the three-day forecast fill the three day columns.
        views.setTextViewText(R.id.city, cityName);
        views.setTextViewText(R.id.w_day1, dayLabels[0]);
        views.setTextViewText(R.id.w_day2, dayLabels[1]);
        views.setTextViewText(R.id.w_day3, dayLabels[2]);
        // Only on exactly API 17 is a 24-hour "kk:mm" pattern set on currentTime, through the
        // reflective RemoteViews setter setFormat24Hour.
        if(sdkVersion==Build.VERSION_CODES.JELLY_BEAN_MR1)views.setCharSequence(R.id.currentTime, "setFormat24Hour", "kk:mm");


        // Shown as "low..high", for example "-1°..+4°" for row values -1 and 4.
        views.setTextViewText(R.id.temp1, lowTemps[0] + ".." + highTemps[0]);
        views.setTextViewText(R.id.temp2, lowTemps[1] + ".." + highTemps[1]);
        views.setTextViewText(R.id.temp3, lowTemps[2] + ".." + highTemps[2]);
        views.setTextViewText(R.id.mps1, windSpeeds[0]);
        views.setTextViewText(R.id.mps2, windSpeeds[1]);
        views.setTextViewText(R.id.mps3, windSpeeds[2]);
        // iconIds holds the sky icon chosen from column 5, and weatherIcons holds the
        // precipitation icon, or the empty mipmap when there is none.
        views.setImageViewResource(R.id.wd1, iconIds[0]);
        views.setImageViewResource(R.id.wd2, iconIds[1]);
        views.setImageViewResource(R.id.wd3, iconIds[2]);
        views.setImageViewResource(R.id.pr1, weatherIcons[0]);
        views.setImageViewResource(R.id.pr2, weatherIcons[1]);
        views.setImageViewResource(R.id.pr3, weatherIcons[2]);
        // From Lollipop on, the resource id goes straight to the view. Below Lollipop, loadBitmap
        // rasterises the drawable, including vector drawables, and a 196x196 scaled bitmap is sent
        // instead.
        if(weatherIconRes!=0 && sdkVersion>=Build.VERSION_CODES.LOLLIPOP)views.setImageViewResource(R.id.widgetImg, weatherIconRes);
        if(sdkVersion<Build.VERSION_CODES.LOLLIPOP && weatherIconRes!=0){
            Bitmap weatherIcon = loadBitmap(context, weatherIconRes);
            weatherIcon = Bitmap.createScaledBitmap(weatherIcon, 196, 196, true);
            views.setImageViewBitmap(R.id.widgetImg, weatherIcon);
        }

        views.setTextViewText(R.id.temp, temperature);
        views.setTextViewText(R.id.realTemp, windDescription);
        views.setTextViewText(R.id.textView_hum, humidity);
        views.setTextViewText(R.id.pressure, pressure);
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int wiR = prefs.getInt("widgetR", 50);
        int wiG = prefs.getInt("widgetG", 50);
        int wiB = prefs.getInt("widgetB", 50);
        int wiO = prefs.getInt("widgetO", 85);
        // With the defaults R=G=B=50 and O=85, this gives 85*16777216 + 50*65536 + 50*256 + 50 =
        // 0x55323232.
        widgetColor = wiO*16777216+wiR*65536+wiG*256+wiB;

        // A ComponentName update replaces the views of every placed instance of that provider
        // class.
        ComponentName compName = new ComponentName(context, MeteoWidget.class);
        // Button clicks come back as broadcasts to this class with these actions, which onReceive
        // handles.
        views.setOnClickPendingIntent(R.id.Refresh, createPendingIntent(context, "myOnClickTag"));

        views.setOnClickPendingIntent(R.id.Frame, createPendingIntent(context, "OnClickWg"));
        views.setInt(R.id.Frame, "setBackgroundColor", widgetColor);

        appWidgetManager.updateAppWidget(compName, views);
    }



    /**
     * Current conditions only, plus conditionText in textView2, pushed to the MeteoWidget1
     * component. The three-day arrays are parsed by updateWidget but not shown.
     */
    public void updateWidget1() {

        views.setTextViewText(R.id.city, cityName);
        if(sdkVersion==Build.VERSION_CODES.JELLY_BEAN_MR1)views.setCharSequence(R.id.currentTime, "setFormat24Hour", "kk:mm");

        if(weatherIconRes!=0 && sdkVersion>=Build.VERSION_CODES.LOLLIPOP)views.setImageViewResource(R.id.widgetImg, weatherIconRes);
        if(sdkVersion<Build.VERSION_CODES.LOLLIPOP && weatherIconRes!=0){
            Bitmap weatherIcon = loadBitmap(context, weatherIconRes);
            weatherIcon = Bitmap.createScaledBitmap(weatherIcon, 196, 196, true);
            views.setImageViewBitmap(R.id.widgetImg, weatherIcon);
        }


        views.setTextViewText(R.id.temp, temperature);
        views.setTextViewText(R.id.realTemp, windDescription);
        views.setTextViewText(R.id.textView_hum, humidity);
        views.setTextViewText(R.id.pressure, pressure);
        views.setTextViewText(R.id.textView2, conditionText);
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int wiR = prefs.getInt("widgetR", 50);
        int wiG = prefs.getInt("widgetG", 50);
        int wiB = prefs.getInt("widgetB", 50);
        int wiO = prefs.getInt("widgetO", 85);
        widgetColor = wiO*16777216+wiR*65536+wiG*256+wiB;

        ComponentName compName = new ComponentName(context, MeteoWidget1.class);
        views.setOnClickPendingIntent(R.id.Refresh, createPendingIntent(context, "myOnClickTag"));

        views.setOnClickPendingIntent(R.id.Frame, createPendingIntent(context, "OnClickWg"));
        views.setInt(R.id.Frame, "setBackgroundColor", widgetColor);

        appWidgetManager.updateAppWidget(compName, views);
    }


    public void updateWidget2() {



        views.setTextViewText(R.id.city, cityName);
        if(sdkVersion==Build.VERSION_CODES.JELLY_BEAN_MR1)views.setCharSequence(R.id.currentTime, "setFormat24Hour", "kk:mm");

        if(weatherIconRes!=0 && sdkVersion>=Build.VERSION_CODES.LOLLIPOP)views.setImageViewResource(R.id.widgetImg, weatherIconRes);
        if(sdkVersion<Build.VERSION_CODES.LOLLIPOP && weatherIconRes!=0){
            Bitmap weatherIcon = loadBitmap(context, weatherIconRes);
            weatherIcon = Bitmap.createScaledBitmap(weatherIcon, 196, 196, true);
            views.setImageViewBitmap(R.id.widgetImg, weatherIcon);
        }

        views.setTextViewText(R.id.temp, temperature);
        // This layout shows windValue, the speed with its unit, instead of windDescription, which
        // also carries field 10 of the observation.
        views.setTextViewText(R.id.realTemp, windValue);
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int wiR = prefs.getInt("widgetR", 50);
        int wiG = prefs.getInt("widgetG", 50);
        int wiB = prefs.getInt("widgetB", 50);
        int wiO = prefs.getInt("widgetO", 85);
        widgetColor = wiO*16777216+wiR*65536+wiG*256+wiB;

        ComponentName compName = new ComponentName(context, MeteoWidget2.class);
        views.setOnClickPendingIntent(R.id.Refresh, createPendingIntent(context, "myOnClickTag"));

        views.setOnClickPendingIntent(R.id.Frame, createPendingIntent(context, "OnClickWg"));
        views.setInt(R.id.Frame, "setBackgroundColor", widgetColor);

        appWidgetManager.updateAppWidget(compName, views);
    }


    /**
     * Draws the hourly chart. Temperature points joined by a line sit in the upper half of a
     * bitmap twice the chart height, with a weather icon above each point. Wind bars with values
     * and two-character hour labels fill the lower half.
     */
    public void updateChartWidget() {



        // The title combines the city with the observed condition text, for example "City :
        // condition".
        views.setTextViewText(R.id.city, cityName+" : "+conditionText);
        if(sdkVersion==Build.VERSION_CODES.JELLY_BEAN_MR1)views.setCharSequence(R.id.currentTime, "setFormat24Hour", "kk:mm");

        if(weatherIconRes!=0 && sdkVersion>=Build.VERSION_CODES.LOLLIPOP)views.setImageViewResource(R.id.widgetImg, weatherIconRes);
        if(sdkVersion<Build.VERSION_CODES.LOLLIPOP && weatherIconRes!=0){
            Bitmap weatherIcon = loadBitmap(context, weatherIconRes);
            weatherIcon = Bitmap.createScaledBitmap(weatherIcon, 196, 196, true);
            views.setImageViewBitmap(R.id.widgetImg, weatherIcon);
        }

        views.setTextViewText(R.id.temp, temperature);
        views.setTextViewText(R.id.realTemp, windDescription);
        views.setTextViewText(R.id.textView_hum, humidity);
        views.setTextViewText(R.id.pressure, pressure);
        views.setTextViewText(R.id.textView2, conditionText);
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int wiR = prefs.getInt("widgetR", 50);
        int wiG = prefs.getInt("widgetG", 50);
        int wiB = prefs.getInt("widgetB", 50);
        int wiO = prefs.getInt("widgetO", 85);
        widgetColor = wiO*16777216+wiR*65536+wiG*256+wiB;

        ComponentName compName = new ComponentName(context, MeteoWidget3.class);
        views.setOnClickPendingIntent(R.id.Refresh, createPendingIntent(context, "myOnClickTag"));

        views.setOnClickPendingIntent(R.id.Frame, createPendingIntent(context, "OnClickWg"));
        views.setInt(R.id.Frame, "setBackgroundColor", widgetColor);

        // Sizes follow density. At density 2, textSize is 24 px.
        float density = context.getResources().getDisplayMetrics().density;
        int textSize = (int) (12 * density);
        // DST_OVER draws the text behind pixels already on the canvas, so labels do not cover the
        // line, points or bars drawn earlier.
        Paint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        // The same red paint draws the line, the points and the icon bitmaps.
        Paint txPaint = new Paint();
        txPaint.setColor(Color.RED);
        txPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        txPaint.setStrokeWidth(4);
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
        paint.setXfermode(xfermode);
        Paint lnPaint = new Paint();
        lnPaint.setColor(Color.WHITE);
        lnPaint.setStyle(Paint.Style.STROKE);
        Paint bgPaint = new Paint();
        // A translucent green fill for the wind bars.
        bgPaint.setColor(0x9900AA00);
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The hourly text is re-parsed only when it is non-empty. Otherwise the hourly arrays from
        // an earlier parse on this instance are used, if any exist.
        if(fcstAllText.length()>0)parseForecastAll();
        // Returns before drawing the chart or pushing when the hourly arrays are missing or
        // shorter than five entries.
        if(hourlyTemps==null || hourLabels==null || hourlyWindSpeeds==null)return ;
        if(hourlyTemps.length<5)return;
        if(hourLabels.length<5)return;
        if(hourlyWindSpeeds.length<5)return;
        // At density 2 the chart area is 560x140 px, and the bitmap is 560x280 px.
        int chartWidth = (int) (280 * density);
        int chartHeight = (int) (70 * density);
        // At density 2 this is 46 px. It is the square icon size and, plus 10, the headroom kept
        // above the highest temperature.
        int stepXwd = chartWidth/12;
        // The points span x = textSize to chartWidth - textSize. At density 2 with nine points,
        // (560-48)/8 gives 64 px between hours.
        float stepX = (chartWidth-textSize-textSize)/(float)(hourlyTemps.length-1);
        // Maps the temperature range onto the upper half, leaving stepXwd+10 px above for icons.
        // For min -2, max 6 and density 2: (140-56)/8 = 10.5 px per degree. A flat range counts
        // as one degree.
        float stepY = (float) (chartHeight-(stepXwd+10))/((float)Math.max(maxTemp-minTemp, 1));
        // The unit label is "м/с", or the localised km/h string when wind_ms is off.
        boolean widget_ms = prefs.getBoolean("wind_ms", true);
        String Mps = widget_ms ? "м/с" : context.getResources().getString(context.getResources().getIdentifier("opt_app_units_wind_km", "string", context.getPackageName()));
        Bitmap weatherIcon;
        Bitmap bitmap = Bitmap.createBitmap(chartWidth, 2*chartHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // At density 2 this is 15 px, so each wind bar is 30 px wide.
        int barHalfWidth = chartWidth/36;
        // The unit label sits just above the wind-value row at the left of the bar area.
        canvas.drawText(Mps,textSize+barHalfWidth,2*chartHeight-textSize*2-15, paint);

        float lastX = 0;
        float lastY = 0;
        int indent;
        int offsetY;
        float currentX;
        float currentY;
        float WindLevel;


        for (int i = 0; i < hourlyTemps.length; i++) {

            // At density 2, point 3 lies at x = 3*64 + 24 = 216.
            currentX = (float) (i * stepX + (float) textSize);
            // minTemp maps to y = chartHeight, and maxTemp maps to stepXwd+10. With min -2, stepY
            // 10.5 and t = 6, y = 140 - 8*10.5 = 56.
            currentY = (float) (chartHeight - (hourlyTemps[i] - minTemp) * stepY);
            // integer scale: whole pixels per wind unit; a calm feed (all speeds 0) counts as 1
            WindLevel = (chartHeight-textSize*2)/Math.max(maxWindSpeed, 1) * hourlyWindSpeeds[i];

            // Shifts the temperature label and icon further left on later points: -10 for points
            // 0..3, -15 at 4, -20 for 5..7 and -30 at 8.
            indent = -10;if(i>4)indent = -20;if(i==4)indent = -15;if(i==8)indent = -30;

            canvas.drawCircle(currentX, currentY, 5, txPaint);//БОЛЬШАЯ ТОЧКА В МАРШРУТЕ
            // Starting the line at the first point itself makes the first segment zero length.
            if(i==0){
                lastX = currentX;
                lastY = currentY;
            }
            canvas.drawLine(lastX,lastY,currentX,currentY,txPaint);//ШАГ

            // A local shadowing the temperature field. Positive values get "+", while zero and
            // negatives are shown as they are.
            String temperature = String.valueOf(hourlyTemps[i]);
            if(hourlyTemps[i]>0)temperature = "+"+temperature;
            // Each label needs at least two characters or substring throws. The array is changed
            // in place, so a later draw from the same arrays sees the trimmed value.
            hourLabels[i] = hourLabels[i].substring(0,2);
            canvas.drawText(hourLabels[i],currentX-(textSize/2),2*chartHeight,paint);//ЧАСИ
            // At density 2 with maxWindSpeed 8, the scale is (140-48)/8 = 11 px per unit in
            // integer division. A speed of 5 then draws a bar from y 201 to 256.
            canvas.drawRect(currentX-barHalfWidth,2*chartHeight-WindLevel-textSize,currentX+barHalfWidth,2*chartHeight-textSize,bgPaint);
            //ФОН СКОРОСТИ ВЕТРА
            int indent2 = 5;
            // Two-digit speeds shift left by barHalfWidth instead of 5 px, keeping them roughly
            // centred on the bar.
            if(hourlyWindSpeeds[i]>9)indent2 = barHalfWidth;
            canvas.drawText(""+hourlyWindSpeeds[i],currentX-indent2,2*chartHeight-textSize-2,paint);//СКОРОСТЬ ВЕТРА
            canvas.drawText(temperature,currentX+indent,currentY+textSize+textSize/2,paint);//ТЕМПЕРАТУРА
            // Looks up the drawable named "ic_<code>" set by parseForecastAll. getIdentifier
            // returns 0 when no drawable has that name.
            int resID = context.getResources().getIdentifier(iconNames[i], "drawable", context.getPackageName());


            weatherIcon = loadBitmap(context, resID);
            int iconWidth;
            int iconHeight;
            // Rain, snow and "f" icons are drawn narrower and taller: at density 2 they are 31x37
            // px, centred on the point and 20 px above it. Other icons are stepXwd squares drawn
            // 10 px above the point at the label indent.
            if(iconNames[i].equals("ic_r") || iconNames[i].equals("ic_s") || iconNames[i].equals("ic_f")){
                iconWidth = chartWidth/18;
                iconHeight = (int) (iconWidth*1.2);
                indent = -iconWidth/2;
                offsetY = 20;
            } else {
                iconHeight = stepXwd;
                iconWidth = iconHeight;
                offsetY = 10;
            }
            weatherIcon = Bitmap.createScaledBitmap(weatherIcon, iconWidth, iconHeight, true);
            // The icon's top edge is placed iconWidth + offsetY above the point.
            canvas.drawBitmap(weatherIcon, currentX+indent, currentY-iconWidth-offsetY, txPaint);


            // Remembers this point as the start of the next segment.
            lastX = currentX;
            lastY = currentY;
        }

        // The whole chart travels inside the RemoteViews as one bitmap, together with the texts
        // set above.
        views.setImageViewBitmap(R.id.myImageView, bitmap);
        appWidgetManager.updateAppWidget(compName, views);

    }




    /**
     * Shows one day from the three-day forecast. The row is chosen from the current hour and from
     * the day of the server status time stored by fetchStatus, alongside current temperature and
     * wind.
     */
    public void updateDayWidget() {

        int dayRef;
        views.setTextViewText(R.id.temp, temperature);
        views.setTextViewText(R.id.realTemp, windValue);
        // hrNow is the local hour 0..23, and day1 is today's day of the month.
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("HH", Locale.UK);
        DateFormat dateFormat2= new SimpleDateFormat("dd", Locale.UK);
        String hour = dateFormat.format(date);
        String day1 = dateFormat2.format(date);
        int hrNow = Integer.parseInt(hour);

        // statusWgt holds seconds, so it is multiplied by 1000. day0 is its day of the month, and
        // 0 means the default "01".
        long currentTime = prefs.getLong("statusWgt", 0);
        date = new Date(currentTime*1000);
        String day0 = "";
        try {SimpleDateFormat spf=new SimpleDateFormat("dd", Locale.UK);day0 = spf.format(date);}catch(Exception e){}
        // the evening switch to the next day applies only while the forecast status is from today
        if(day0.equals(day1)){if(hrNow>17)dayRef=1;else dayRef=0;}
        else dayRef=1;

        // With a status from today, 19:00 gives hrNow 19 > 17, so row 1 is used, while 10:00 gives
        // row 0. Any other day gives row 1. Only the day number is compared, so the same day
        // number in another month counts as today.
        String temp1,temp0,precip;
        temp1 = highTemps[dayRef];
        temp0 = lowTemps[dayRef];
        precip = precipitations[dayRef];
        views.setTextViewText(R.id.temp_high, temp1);
        views.setTextViewText(R.id.tmp, temp0);
        views.setTextViewText(R.id.weather_rain_value, precip);

        // The precipitation icon is preferred. When the row has none, the sky icon is shown
        // instead.
        if(weatherIcons[dayRef] != R.mipmap.empty)views.setImageViewResource(R.id.day_icon, weatherIcons[dayRef]);
        else views.setImageViewResource(R.id.day_icon, iconIds[dayRef]);

        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int wiR = prefs.getInt("widgetR", 50);
        int wiG = prefs.getInt("widgetG", 50);
        int wiB = prefs.getInt("widgetB", 50);
        int wiO = prefs.getInt("widgetO", 85);
        widgetColor = wiO*16777216+wiR*65536+wiG*256+wiB;

        // Only the Frame click is bound for this variant.
        ComponentName compName = new ComponentName(context, MeteoWidget4.class);
        views.setOnClickPendingIntent(R.id.Frame, createPendingIntent(context, "OnClickWg"));
        views.setInt(R.id.Frame, "setBackgroundColor", widgetColor);

        appWidgetManager.updateAppWidget(compName, views);
    }

    /**
     * Turns a drawable resource into a Bitmap. A BitmapDrawable yields its own bitmap, and a
     * vector drawable is drawn into a new ARGB bitmap at its intrinsic size. Any other drawable
     * type throws IllegalArgumentException.
     */
    public  Bitmap loadBitmap(Context context, int resId) {
        Drawable drawable = AppCompatResources.getDrawable(context, resId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawableCompat || drawable instanceof VectorDrawable) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }





    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {


        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N_MR1)scheme = "http";
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        domain = prefs.getString("domain", "forecast.example");
        // The current-weather notification preference. It defaults to on.
        boolean notifUcw = prefs.getBoolean("notif\u0421urrW", true);
        layoutId = R.layout.widget_layout_noregmob;
        componentName = new ComponentName(context, MeteoWidget.class);
        ComponentName compName1 = new ComponentName(context, MeteoWidget1.class);
        ComponentName compName2 = new ComponentName(context, MeteoWidget2.class);
        ComponentName compName3 = new ComponentName(context, MeteoWidget3.class);
        ComponentName compName4 = new ComponentName(context, MeteoWidget4.class);
        AppWidgetManager appManager = AppWidgetManager.getInstance(context);
        // Instance ids for each of the five provider classes, used to tell which variants are
        // placed.
        int[] idsWD3 = appManager.getAppWidgetIds(compName3);
        int[] idsWD1 = appManager.getAppWidgetIds(compName1);
        int[] idsWD4 = appManager.getAppWidgetIds(compName4);
        int[] idsWD2 = appManager.getAppWidgetIds(compName2);

        int[] idsWD0 = appManager.getAppWidgetIds(componentName);
        // Nothing is done when no variant is placed and the current-weather notification is off.
        if(idsWD3.length==0 && idsWD1.length==0 && idsWD4.length==0&& idsWD2.length==0 && idsWD0.length==0 && !notifUcw) {
            return;
        }
        // The class name comes from the first placed provider, checked in the order base, 1, 2, 3,
        // 4. Only that one variant is fetched for and redrawn on this call.
        if (appManager.getAppWidgetIds(componentName).length > 0) {
            int id = appManager.getAppWidgetIds(componentName)[0];
            AppWidgetProviderInfo appProviderInfo = appManager.getAppWidgetInfo(id);
            widgetClassName = appProviderInfo.provider.getClassName();
        }else
            if (appManager.getAppWidgetIds(compName1).length > 0) {
                int id = appManager.getAppWidgetIds(compName1)[0];
                AppWidgetProviderInfo appProviderInfo = appManager.getAppWidgetInfo(id);
                widgetClassName = appProviderInfo.provider.getClassName();
            }
            else
                if (appManager.getAppWidgetIds(compName2).length > 0) {
                    int id = appManager.getAppWidgetIds(compName2)[0];
                    AppWidgetProviderInfo appProviderInfo = appManager.getAppWidgetInfo(id);
                    widgetClassName = appProviderInfo.provider.getClassName();
                }
                else
                    if (appManager.getAppWidgetIds(compName3).length > 0) {
                        int id = appManager.getAppWidgetIds(compName3)[0];
                        AppWidgetProviderInfo appProviderInfo = appManager.getAppWidgetInfo(id);
                        widgetClassName = appProviderInfo.provider.getClassName();
                    }
                    else
                        if (appManager.getAppWidgetIds(compName4).length > 0) {
                            int id = appManager.getAppWidgetIds(compName4)[0];
                            AppWidgetProviderInfo appProviderInfo = appManager.getAppWidgetInfo(id);
                            widgetClassName = appProviderInfo.provider.getClassName();
                        }


        // Class name to layout and type: MeteoWidget1 gives layout1 and "2", MeteoWidget2 gives
        // layout2 and "3", MeteoWidget3 gives layout3 and "4", and MeteoWidget4 gives layout4 and
        // "5". With none of these, the base layout and "1" stay.
        if (widgetClassName.contains("MeteoWidget1")){componentName=compName1;layoutId=R.layout.widget_layout1;widgetType="2";}
        if (widgetClassName.contains("MeteoWidget2")){componentName=compName2;layoutId=R.layout.widget_layout2;widgetType="3";}
        if (widgetClassName.contains("MeteoWidget3")){componentName=compName3;layoutId=R.layout.widget_layout3;widgetType="4";}
        if (widgetClassName.contains("MeteoWidget4")){componentName=compName4;layoutId=R.layout.widget_layout4;widgetType="5";}

        // These fields must be set before any render method or showStatus runs.
        this.appWidgetManager = appWidgetManager;
        MeteoWidget.appWidgetIds = appWidgetIds;
        this.context = context;


        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Loads the cached feed text into the static fields. An empty string means nothing is
        // cached yet.
        fcst16Text = prefs.getString("fcst16wg", "");
        fcstAllText = prefs.getString("fcstAllwg", "");
        if (prefs.contains("city")) {
            metarText = prefs.getString("metarWG", "");
            cityId = prefs.getString("city", "");
            language = prefs.getString("lang", "");
            timestamp = prefs.getLong("timestamp", 0);
            cityName = prefs.getString("cityname", "");
            // Keeps only the part before the first comma, so "Town, Region" becomes "Town".
            String[] cityNameParts = cityName.split(",");
            cityName = cityNameParts[0];
            widgetEnabled = prefs.getBoolean("widget_enable",false);
            String coo = prefs.getString("coo", "");
            // Coordinates are stored as "lat,lon". For "50.4,30.5" with city "x", cityId becomes
            // "&lat=50.4&lon=30.5".
            if(coo.length()>4){
                String gLat = coo.split(",")[0];
                String gLon = coo.split(",")[1];
                if(cityId.equals("x"))cityId="&lat="+gLat+"&lon="+gLon;
            }

        }

        views = new RemoteViews(context.getPackageName(), layoutId);
        views.setOnClickPendingIntent(R.id.Refresh, createPendingIntent(context, "myOnClickTag"));

        views.setOnClickPendingIntent(R.id.Frame, createPendingIntent(context, "OnClickWg"));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Blocks the calling thread for two seconds before the connectivity check. An interrupted
        // sleep is ignored.
        try{TimeUnit.SECONDS.sleep(2);} catch (Exception e){};
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Counts as offline when there is no active network.
        boolean isConnected = activeNetwork != null ? activeNetwork.isConnected() : false;
        long currentTime = new Timestamp(System.currentTimeMillis()).getTime();


        // When online and more than 20 minutes (1,200,000 ms) have passed since the last
        // observation fetch, the status chain runs and ends in a redraw. In a fresh process
        // lastUpdateTime is 0, so the first online update always fetches.
        if((currentTime-lastUpdateTime>20*60*1000) && isConnected){
            fetchStatus();
        }
        else if((fcst16Text.length()>0 && !widgetType.equals("4")) || (fcstAllText.length()>0 && widgetType.equals("4"))){
            updateWidget();
            showStatus("");
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N_MR1)scheme = "http";
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        domain = prefs.getString("domain", "forecast.example");
        boolean notifUcw = prefs.getBoolean("notif\u0421urrW", true);
        componentName = new ComponentName(context, MeteoWidget.class);
        ComponentName compName1 = new ComponentName(context, MeteoWidget1.class);
        ComponentName compName2 = new ComponentName(context, MeteoWidget2.class);
        ComponentName compName3 = new ComponentName(context, MeteoWidget3.class);
        ComponentName compName4 = new ComponentName(context, MeteoWidget4.class);
        layoutId = R.layout.widget_layout_noregmob;
        AppWidgetManager appManager = AppWidgetManager.getInstance(context);
        // The early exit still calls super, so the standard widget broadcasts keep their default
        // dispatch.
        if(appManager.getAppWidgetIds(compName3).length==0 && appManager.getAppWidgetIds(compName4).length==0
                && appManager.getAppWidgetIds(compName1).length==0 && appManager.getAppWidgetIds(compName2).length==0
                && appManager.getAppWidgetIds(componentName).length==0 && !notifUcw) {
            super.onReceive(context, intent);
            return;
        }
        // Uses the same variant selection as onUpdate. It runs on every broadcast, because
        // instance fields start fresh on each one.
        if (appManager.getAppWidgetIds(componentName).length > 0) {
            int id = appManager.getAppWidgetIds(componentName)[0];
            AppWidgetProviderInfo appProviderInfo = appManager.getAppWidgetInfo(id);
            widgetClassName = appProviderInfo.provider.getClassName();
        } else if (appManager.getAppWidgetIds(compName1).length > 0) {
            int id = appManager.getAppWidgetIds(compName1)[0];
            AppWidgetProviderInfo appProviderInfo = appManager.getAppWidgetInfo(id);
            widgetClassName = appProviderInfo.provider.getClassName();
        } else if (appManager.getAppWidgetIds(compName2).length > 0) {
            int id = appManager.getAppWidgetIds(compName2)[0];
            AppWidgetProviderInfo appProviderInfo = appManager.getAppWidgetInfo(id);
            widgetClassName = appProviderInfo.provider.getClassName();
        } else if (appManager.getAppWidgetIds(compName3).length > 0) {
            int id = appManager.getAppWidgetIds(compName3)[0];
            AppWidgetProviderInfo appProviderInfo = appManager.getAppWidgetInfo(id);
            widgetClassName = appProviderInfo.provider.getClassName();
        } else if (appManager.getAppWidgetIds(compName4).length > 0) {
            int id = appManager.getAppWidgetIds(compName4)[0];
            AppWidgetProviderInfo appProviderInfo = appManager.getAppWidgetInfo(id);
            widgetClassName = appProviderInfo.provider.getClassName();
        }

        if (widgetClassName.contains("MeteoWidget1")){componentName=compName1;layoutId=R.layout.widget_layout1;widgetType="2";}
        if (widgetClassName.contains("MeteoWidget2")){componentName=compName2;layoutId=R.layout.widget_layout2;widgetType="3";}
        if (widgetClassName.contains("MeteoWidget3")){componentName=compName3;layoutId=R.layout.widget_layout3;widgetType="4";}
        if (widgetClassName.contains("MeteoWidget4")){componentName=compName4;layoutId=R.layout.widget_layout4;widgetType="5";}

        Bundle extras = intent.getExtras();
        this.extras = extras;
        // Only broadcasts carrying the extra net="1" reach this refresh path. netType is assigned
        // inside the condition as a side effect.
        if (extras != null && "1".equals(netType = extras.getString("net"))) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null ? activeNetwork.isConnected() : false;
            fcst16Text = prefs.getString("fcst16wg", "");
            fcstAllText = prefs.getString("fcstAllwg", "");
            if (isConnected) {
                cityId = prefs.getString("city", "");
                cityName = prefs.getString("cityname", "").split(",")[0];
                language = prefs.getString("lang", "");
                String coo = prefs.getString("coo", "");
                if(coo.length()>4){
                    String gLat = coo.split(",")[0];
                    String gLon = coo.split(",")[1];
                    if(cityId.equals("x"))cityId="&lat="+gLat+"&lon="+gLon;
                }
                views = new RemoteViews(context.getPackageName(), layoutId);
                appWidgetManager = AppWidgetManager.getInstance(context);
                this.context = context;
                timestamp = prefs.getLong("timestamp", 0);
                long currentTime = new Timestamp(System.currentTimeMillis()).getTime();
                // The 20-minute gate applies here too, unless the action is "updNow". The "wifi"
                // action first shows a busy marker in the Status view.
                if ((currentTime-lastUpdateTime>20*60*1000) || "updNow".equals(intent.getAction())) {
                    if ("wifi".equals(intent.getAction())) showStatus("\u23f3");
                    fetchStatus();
                }
            }
        }

        // The Refresh button skips both the status check and the 20-minute gate. It fetches the
        // feed directly without a forecast notification, and the fetch then continues through
        // fetchMetars to a redraw.
        if ("myOnClickTag".equals(intent.getAction())) {
            prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            cityId = prefs.getString("city", "");
            cityName = prefs.getString("cityname", "").split(",")[0];
            language = prefs.getString("lang", "");
            views = new RemoteViews(context.getPackageName(), layoutId);
            appWidgetManager = AppWidgetManager.getInstance(context);
            this.context = context;
            showStatus("\u23f3");
            String coo = prefs.getString("coo", "");
            if(coo.length()>4){
                String gLat = coo.split(",")[0];
                String gLon = coo.split(",")[1];
                if(cityId.equals("x"))cityId="&lat="+gLat+"&lon="+gLon;
            }
            if (widgetType.equals("4")) fetchForecastAll(false);
            else fetchForecast16(false);
        }

        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Redraws from the static texts only. If the process was restarted and they were never
        // loaded, the parse steps fail and nothing changes.
        if ("CHANGE_COLORS".equals(intent.getAction())) {
            views = new RemoteViews(context.getPackageName(), layoutId);
            appWidgetManager = AppWidgetManager.getInstance(context);
            this.context = context;
            updateWidget();
        }

        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if ("OnClickWg".equals(intent.getAction())) {
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
        }

        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled after the custom handling above.
        super.onReceive(context, intent);
    }


    /**
     * Every action uses request code 0. Intents that differ only in action still resolve to
     * separate PendingIntents, because the action takes part in intent matching. getClass() makes
     * each variant target itself.
     */
    protected PendingIntent createPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // Immutable from API 23 (M) on. Below it, FLAG_UPDATE_CURRENT is used.
        int softIntent = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 0, intent, softIntent);
    }

    /**
     * Requests the three-day feed from mgr1.php with type=16, the city fragment, the language and
     * the widget type.
     */
    public void fetchForecast16(boolean show) {

        new HttpTask() { @Override public void onPostExecute(String result) {
            // A result of "err", or fewer than 16 "<br>" parts, leaves the cache untouched and
            // stops the chain before any redraw.
            if (result.equals("err"))return;
            if (result.split("<br>").length<16)return;
            fcst16Text = result; long currentTime = new Timestamp(System.currentTimeMillis()).getTime(); SharedPreferences.Editor prefs = MeteoWidget.this.prefs.edit();
            prefs.putString("fcst16wg", fcst16Text); prefs.putLong("timestamp", currentTime); prefs.apply();
            // The observation fetch follows every accepted forecast, and its callback performs the
            // redraw.
            MeteoWidget.this.fetchMetars();
            // With show set, the new rows are parsed and the three-day forecast notification is
            // posted, with timeb true.
            if(show){ MeteoWidget.this.parseForecast16();
                MeteoWidget.this.showNotification("","","","","",true);
            }
        }}.execute(scheme+"://"+domain+"/Android/mgr1.php?type=16&wg=1&city=" + cityId+"&ln="+language+"&wt="+widgetType);

    }

    /**
     * Requests the hourly feed with type=all and applies the same acceptance rule of "err" or
     * fewer than 16 parts. It is stored under "fcstAllwg".
     */
    public void fetchForecastAll(boolean show) {

        new HttpTask() { @Override public void onPostExecute(String result) {
            if (result.equals("err"))return;
            if (result.split("<br>").length<16)return;
            fcstAllText = result; long currentTime = new Timestamp(System.currentTimeMillis()).getTime(); SharedPreferences.Editor prefs = MeteoWidget.this.prefs.edit();
            prefs.putString("fcstAllwg", fcstAllText); prefs.putLong("timestamp", currentTime); prefs.apply();
            MeteoWidget.this.fetchMetars();
            // With show set, only the hourly arrays are refreshed. The chart is drawn later by
            // updateWidget from fetchMetars.
            if(show){ MeteoWidget.this.parseForecastAll();}
        }}.execute(scheme+"://"+domain+"/Android/mgr1.php?type=all&wg=1&city=" + cityId+"&ln="+language+"&wt="+widgetType);

    }

    /**
     * Requests the observation line for the city. Any result except "err" is cached, even a short
     * one, which parseMetar then rejects with fewer than 16 fields.
     */
    public void fetchMetars() {

        new HttpTask() { @Override public void onPostExecute(String result) {
            if (result.equals("err"))return;
            metarText = result;
            SharedPreferences.Editor prefs = MeteoWidget.this.prefs.edit();
            prefs.putString("metarWG", result); prefs.apply();
            // Redraws the widget, clears the status, then posts the current-weather notification
            // using the fields the redraw has just parsed.
            MeteoWidget.this.updateWidget();
            MeteoWidget.this.showStatus("");
            MeteoWidget.this.showNotification(MeteoWidget.this.temperature,MeteoWidget.this.temperature+", "+MeteoWidget.this.windDescription,
                    MeteoWidget.this.humidity+",  "+MeteoWidget.this.pressure+" мм.рт.ст.,  "+MeteoWidget.this.visibility, MeteoWidget.this.conditionText,
                    MeteoWidget.this.extraInfo,false);
            // Only this success path advances the 20-minute refresh gate.
            lastUpdateTime = new Timestamp(System.currentTimeMillis()).getTime();
        }}.execute(scheme+"://"+domain+"/Android/metars.php?city=" + cityId+"&ln="+language);

    }

    /**
     * Asks status.php for a decimal timestamp and compares it with the stored ones, so forecasts
     * are downloaded only when the server reports newer data.
     */
    public void fetchStatus() {

        new HttpTask() { @Override public void onPostExecute(String result) {
                        if (result.equals("err"))return;
                // "err" or fewer than five characters ends the chain with no fetch at all.
                if (result.length()<5)return;

                try{
                SharedPreferences.Editor prefs = MeteoWidget.this.prefs.edit();
                long statTimeWgt = MeteoWidget.this.prefs.getLong("statusWgt", 0);
                long statTimeWgtAll = MeteoWidget.this.prefs.getLong("statusWgtAll", 0);
                // Stored 100 and server 105 give a difference of 5 > 0, so statusWgt becomes 105
                // and the three-day feed is fetched. Equal or older values fetch only the
                // observation.
                long statTimeNew = Long.parseLong(result, 10);
                long epochDiff = statTimeNew - statTimeWgt;
                if(epochDiff > 0){
                    prefs.putLong("statusWgt", statTimeNew);
                    prefs.apply();
                    MeteoWidget.this.fetchForecast16(true);
                }
                else fetchMetars();
                    // Runs whether or not the three-day branch was taken. For the chart type, a
                    // status newer than statusWgtAll also fetches the hourly feed.
                    long epochDiff2 = statTimeNew - statTimeWgtAll;
                    if(epochDiff2 > 0 && MeteoWidget.this.widgetType.equals("4")){
                        prefs.putLong("statusWgtAll", statTimeNew);
                        prefs.apply();
                        MeteoWidget.this.fetchForecastAll(true);
                    }
                }catch (NumberFormatException e){
                    fetchMetars();return;
                };

        }}.execute(scheme+"://"+domain+"/Android/status.php");

    }

    /**
     * Sets or clears the status text, re-applies the background colour and pushes the views to
     * componentName. Type "5" skips the Status text.
     */
    public void showStatus(String text) {
        if (!widgetType.equals("5")) views.setTextViewText(R.id.Status, text);
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int wiR = prefs.getInt("widgetR", 50);
        int wiG = prefs.getInt("widgetG", 50);
        int wiB = prefs.getInt("widgetB", 50);
        int wiO = prefs.getInt("widgetO", 85);
        widgetColor = wiO*16777216+wiR*65536+wiG*256+wiB;
        views.setInt(R.id.Frame, "setBackgroundColor", widgetColor);
        appWidgetManager.updateAppWidget(componentName, views);
    }

    @Override
    public void onDisabled(Context context) {
        widgetEnabled = false;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor sp = prefs.edit();
        sp.putBoolean("widget_enable", false);
        sp.apply();
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is placed.
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor sp = prefs.edit();
        sp.putLong("timestamp", 0);
        sp.putBoolean("widget_enable", true);
        sp.apply();
        // Resetting the gate lets the next online update fetch immediately.
        lastUpdateTime = 0;
        widgetEnabled = true;
    }

    /**
     * Each row is comma separated. It uses column 0 "a b" as the day, 1 as max, 2 as min, 3 as
     * precipitation, 4 and 9 as wind and gust, 5 for the sky icon, 6 for rain (1 or 2), 7 for snow
     * and 8 for thunder.
     */
    public boolean parseForecast16() {

        boolean widget_ms = prefs.getBoolean("wind_ms", true);
        float windMultip = 1f;
        // 3.6 converts m/s to km/h, so 5 m/s becomes 18.
        if(!widget_ms)windMultip = 3.6f;

        String Mps = widget_ms ? "м/с" : context.getResources().getString(context.getResources().getIdentifier("opt_app_units_wind_km", "string", context.getPackageName()));
        iconIds = new int[3];
        highTemps = new String[3];
        lowTemps = new String[3];
        dayLabels = new String[3];
        weatherIcons = new int[3];
        windSpeeds = new String[3];
        windLabels = new String[3];
        weatherDescs = new String[3];
        precipitations = new String[3];
        String[] dayParts;

        // The text is null until onUpdate or onReceive loads the cache.
        if(fcst16Text==null)return false;
        String[] rows = fcst16Text.split("<br>");
        // An empty cache splits into one part and fails here. The arrays have already been
        // replaced, so callers must not read them after false.
        if (rows.length < 3)return false;
        // keeps the previous day's icon when no cloud range matches
        int resID = 0;



        for(int i = 0; i < 3; i++){
            weatherDescs[i]=context.getString(R.string.fp_as);
            String[] cols=rows[i].split(",");
            // Columns 1, 2, 3, 5, 6, 7 and 8 must parse. A NumberFormatException from them
            // propagates to the caller.
            int mpsInt = Integer.parseInt(cols[5]);
            int precipRes = R.mipmap.empty;
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP){

                if(mpsInt <= 5) resID = R.mipmap.mps1;
                else if(mpsInt <= 30) resID = R.mipmap.mps3;
                else if(mpsInt <= 80) resID = R.mipmap.mps4;
                else if(mpsInt <= 100) resID = R.mipmap.storm;
                else if(mpsInt == 110) resID = R.mipmap.hurricane;

                // Later checks win. Rain overrides snow, and rain value 2 overrides both. Thunder
                // replaces the sky icon and description but keeps the precipitation icon.
                if(Integer.parseInt(cols[7]) == 1){weatherDescs[i]=""+context.getString(R.string.fp_cw); precipRes = R.drawable.precip_snow;}
                if(Integer.parseInt(cols[6]) == 1){weatherDescs[i]=""+context.getString(R.string.fp_cs); precipRes = R.drawable.precip_rain;}
                if(Integer.parseInt(cols[6]) == 2){weatherDescs[i]=""+context.getString(R.string.cp_m); precipRes = R.drawable.precip_heavy;}


                // Sky ranges on column 5 are ≤5 mps1, ≤30 mps3, ≤80 mps4, ≤100 storm and exactly
                // 110 hurricane, so 45 gives mps4.
                if(Integer.parseInt(cols[8]) == 1){weatherDescs[i]=context.getString(R.string.cp_t); resID = R.mipmap.storm2;}

            }
            else {

                // Before Lollipop, the old drawables are used, with no heavy-rain case and no 110
                // case.
                if(mpsInt <= 5) resID = R.drawable.old_sky_clear;
                else if(mpsInt <= 30) resID = R.drawable.old_sky_partly;
                else if(mpsInt <= 80) resID = R.drawable.old_sky_cloudy;
                else if(mpsInt <= 100) resID = R.drawable.old_sky_overcast;
                if(Integer.parseInt(cols[7]) == 1){weatherDescs[i]=""+context.getString(R.string.fp_cw); precipRes = R.drawable.old_precip_snow;}
                if(Integer.parseInt(cols[6]) == 1){weatherDescs[i]=""+context.getString(R.string.fp_cs); precipRes = R.drawable.old_precip_rain;}

                if(Integer.parseInt(cols[8]) == 1){weatherDescs[i]=context.getString(R.string.cp_t); resID = R.drawable.old_sky_thunder;}

            }



            String precip = "-";
            String tempMax = cols[1]; String tempMin = cols[2];
            // "3" becomes "+3°", "-1" becomes "-1°" and "0" becomes "0°".
            if (Integer.parseInt(tempMax)>0)tempMax = "+"+cols[1];
            if (Integer.parseInt(cols[2])>0)tempMin = "+"+cols[2];
            tempMax=tempMax+"°";
            tempMin=tempMin+"°";
            if(Float.parseFloat(cols[3])>0)precip = cols[3];
            String wind = "-";
            try{
                // The gust is used when positive, otherwise column 4. A gust of 12 with km/h gives
                // (int)43.2, shown as "43" followed by the unit. A parse failure leaves "-".
                String gust = Integer.parseInt(cols[9])>0 ? cols[9] : cols[4];
                wind = (int) (Integer.parseInt(gust)*windMultip)+" "+Mps;
            }catch (NumberFormatException e){}
            // Column 0 needs a space, so that "a b" becomes two lines "a" and "b".
            dayParts = cols[0].split(" ");
            String txtDay = dayParts[0]+"\n"+dayParts[1];
            windSpeeds[i] = wind;
            iconIds[i] = resID;
            weatherIcons[i] = precipRes;
            highTemps[i] = tempMax;
            lowTemps[i] = tempMin;
            dayLabels[i] = txtDay;
            windLabels[i] = wind;
            // The raw column 3 is followed by a newline and the mm label.
            precipitations[i] = cols[3]+"\nмм";
        }
        return true;
    }

    /**
     * Parses the first nine hourly rows. It uses column 1 as the hour, 2 as the temperature, 3 as
     * the sky code, 5 as the precipitation type and 6 as the wind speed.
     */
    public void parseForecastAll() {

        boolean widget_ms = prefs.getBoolean("wind_ms", true);
        float windMultip = 1f;
        if(!widget_ms)windMultip = 3.6f;

        // At least nine rows are required, otherwise indexing throws.
        String[] rows = fcstAllText.split("<br>");
        String[] cols;
        int hours = 9;
        hourLabels=new String[hours];
        hourlyTemps=new int[hours];
        iconNames=new String[hours];
        hourlyWindSpeeds=new int[hours];
        // The sentinels ensure the first row sets both the minimum and the maximum.
        minTemp=100;
        maxTemp=-100;
        maxWindSpeed=0;

        for(int i = 0; i < hours; i++) {
            cols=rows[i].split(",");
            // Precipitation type s, r or f overrides the sky icon name, and the code "ts"
            // overrides everything. Code 3 with "r" gives "ic_r", while "ts" with "r" gives
            // "ic_ts".
            iconNames[i] = "ic_"+cols[3];
            if(cols[5].equalsIgnoreCase("s"))iconNames[i] = "ic_s";
            if(cols[5].equalsIgnoreCase("r"))iconNames[i] = "ic_r";
            if(cols[5].equalsIgnoreCase("f"))iconNames[i] = "ic_f";
            if(cols[3].equalsIgnoreCase("ts"))iconNames[i] = "ic_ts";
            hourLabels[i]=cols[1];
            // Labels longer than five characters are split on ";" and the second token is kept.
            if(cols[1].length()>5){String[] tokens = cols[1].split(";");

                hourLabels[i]=tokens[1];}
            hourlyTemps[i]=Integer.parseInt(cols[2]);
            // An unparseable wind counts as 1.
            try{hourlyWindSpeeds[i]=(int)(Integer.parseInt(cols[6])*windMultip);}catch(NumberFormatException e){hourlyWindSpeeds[i]=1;};
            if(hourlyTemps[i]>maxTemp)maxTemp=hourlyTemps[i];
            if(hourlyTemps[i]<minTemp)minTemp=hourlyTemps[i];
            if(hourlyWindSpeeds[i]>maxWindSpeed)maxWindSpeed=hourlyWindSpeeds[i];
        }


    }



    /**
     * Splits the observation on "*" and uses fields 3, 4, 7, 9, 10, 11, 12, 13 and 15. It sets the
     * display strings and the condition icon.
     */
    public boolean parseMetar() {

        boolean pres_mm = prefs.getBoolean("pres_mm", true);
        boolean wind_ms = prefs.getBoolean("wind_ms", true);
        float presMuptp = 1f;
        float windMuptp = 1f;
        // 1.333 turns mmHg into hPa, so 760 becomes (int)1013.08 = 1013.
        if(!pres_mm)presMuptp = 1.333f;
        if(!wind_ms)windMuptp = 3.6f;
        String Mps = wind_ms ? "м/с" : context.getResources().getString(context.getResources().getIdentifier("opt_app_units_wind_km", "string", context.getPackageName()));

        if(metarText==null)return false;
        String[] metarValues = metarText.split("\\*");
        // A line with fewer than 16 fields returns false and leaves every field unchanged.
        if(metarValues.length<16)return false;
        // "+" becomes "_1" and "-" becomes "_0", and only the part before the first "." picks the
        // icon. "RA.BR" gives "RA", while "-RA" gives "_0RA" and matches nothing.
        String WeatherCode = metarValues[15].replace("+","_1");
        WeatherCode = WeatherCode.replace("-","_0");
        String[] weatherLabels =  WeatherCode.split("\\.");

        // 2.6 gives "+3°", -0.4 gives "0°" and 0.3 gives "+0°". A non-numeric field 4 throws.
        float tx = Float.parseFloat(metarValues[4]);
        if(tx>0)temperature="+"; else temperature="";
        temperature=temperature+Math.round(tx)+"°";
        try{metarValues[9]=""+(int)(Integer.parseInt(metarValues[9])*presMuptp);}catch(NumberFormatException e){metarValues[9]="-";}
        String wind;
        try{
            // The speed is rounded before unit conversion, so 4.6 m/s becomes 5 and then 18 km/h.
            float mps = Float.parseFloat(metarValues[11]);
            mps=Math.round(mps);
            mps=mps*windMuptp;
            wind = (int)(mps) +" "+Mps;
        }catch(NumberFormatException e){windDescription="-"; wind = "";}
        // Field 10 always follows the speed, and windValue keeps the speed alone.
        windDescription=wind+", "+metarValues[10];
        windValue=wind;


        humidity=metarValues[7]+"%";
        visibility = "видим. " + metarValues[13];
        pressure=""+metarValues[9];
        extraInfo = metarValues[3];
        conditionText=metarValues[12];
        // Short "none" replies in Russian and Ukrainian are expanded to full phrases.
        if(conditionText.equals("нет"))conditionText="явлений нет";
        if(conditionText.equals("немає"))conditionText="явищ немає";
        // The checks test the same token, so at most one of them applies.
        if (Objects.equals(weatherLabels[0], "RA")) weatherIconRes=R.mipmap.rain2;
        if (Objects.equals(weatherLabels[0], "SN")) weatherIconRes=R.mipmap.rain1;
        if (Objects.equals(weatherLabels[0], "FG")) weatherIconRes=R.mipmap.hurricane;
        if (Objects.equals(weatherLabels[0], "TS")) weatherIconRes=R.mipmap.storm2;
        if (Objects.equals(weatherLabels[0], "DZ")) weatherIconRes=R.mipmap.mist_;
        if (Objects.equals(weatherLabels[0], "HZ")) weatherIconRes=R.mipmap.haze2;
        if (Objects.equals(weatherLabels[0], "FR")) weatherIconRes=R.mipmap.ice;

        // Numeric tokens select day sky icons, and the "n" forms select night icons.
        if (Objects.equals(weatherLabels[0], "0"))weatherIconRes=R.mipmap.mps1;
        if (Objects.equals(weatherLabels[0], "3"))weatherIconRes=R.mipmap.mps3;
        if (Objects.equals(weatherLabels[0], "4"))weatherIconRes=R.mipmap.mps4;

        if (Objects.equals(weatherLabels[0], "0n"))weatherIconRes=R.mipmap.clear_n;
        if (Objects.equals(weatherLabels[0], "3n"))weatherIconRes=R.mipmap.clear_cloud_n;
        if (Objects.equals(weatherLabels[0], "4n"))weatherIconRes=R.mipmap.clear_cloud2_n;
        if (Objects.equals(weatherLabels[0], "9") || Objects.equals(weatherLabels[0], "6"))weatherIconRes=R.mipmap.storm;
        return true;
    }

    /**
     * Builds and posts either the current-weather notification (timeb false) or the three-day
     * forecast one (timeb true). temp supplies the text drawn as the small icon.
     */
    public void showNotification(String temp, String temperature, String humidity, String conditionText, String extraInfo, boolean timeb) {
        NotificationCompat.Builder builder;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean notifUcw = prefs.getBoolean("notif\u0421urrW", true);
        boolean notifyForecast = prefs.getBoolean("notifFcst", false);
        String channelId;
        Bitmap largeIcon = null;
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        int softIntent = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, softIntent);

        // When there is a condition icon, it is scaled to 128x128 and used as the large icon.
        if(weatherIconRes > 0)
            largeIcon = Bitmap.createScaledBitmap(loadBitmap(context, weatherIconRes), 128, 128, true);
        String temperature2=temperature;
        String humidity2=humidity;
        String conditionText2=conditionText;

        // Forecast mode replaces the three lines with day summaries such as "day: -1°..+4°, 5 м/с,
        // description". The arrays from parseForecast16 must be filled.
        if(notifyForecast && timeb) {
            temperature2=dayLabels[0]+": "+lowTemps[0]+".."+highTemps[0]+", "+windLabels[0]+", "+weatherDescs[0];
            humidity2=dayLabels[1]+": "+lowTemps[1]+".."+highTemps[1]+", "+windLabels[1]+", "+weatherDescs[1];
            conditionText2=dayLabels[2]+": "+lowTemps[2]+".."+highTemps[2]+", "+windLabels[2]+", "+weatherDescs[2];
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // current-weather notifications are silent
        if(notifUcw && !timeb)soundUri = null;
        // Channels are "channel_id_cw" for current weather, "channel_id_fc" for the forecast, and
        // "0" otherwise.
        if(!timeb && notifUcw)channelId="channel_id_cw";
        else channelId="0";
        if(timeb && notifyForecast)channelId="channel_id_fc";
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not replace its importance, so repeating
        // this call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(channelId, "MP notifications", NotificationManager.IMPORTANCE_LOW);
            chan.setDescription("погода");
            mNotifyMgr.createNotificationChannel(chan);
        }

            builder = new NotificationCompat.Builder(context, channelId);
            builder.setContentTitle(temperature2)
                    .setContentIntent(pendingIntent)
                    .setContentText(humidity2)
                    .setLargeIcon(largeIcon)
                    .setSound(soundUri)
                    .setSubText(conditionText2);

        // The last character of temp is dropped, so "+5°" draws "+5". A text of one character or
        // less, or the preference switched off, uses the default icon.
        int lenText=temp.length()-1;
        if(!notifUcw || temp.isEmpty() || temp.length()<=1){builder.setSmallIcon(R.mipmap.notiicon);}
        else {
            Bitmap nText = makeTextBitmap(temp.substring(0,lenText));
            try{
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && nText!=null)builder.setSmallIcon(IconCompat.createWithBitmap(nText));
                else builder.setSmallIcon(R.mipmap.notiicon);
            }catch (Exception e) {
                builder.setSmallIcon(R.mipmap.notiicon);
            }
        }

        // Id 300 holds current weather and id 301 the forecast, so each new post replaces the
        // earlier one of its kind. When no condition matches, the notification is built but not
        // posted.
        if(notifUcw || notifyForecast) {
            Notification notification = builder.build();
            if (!timeb && notifUcw) {
                mNotifyMgr.notify(300, notification);
            }
            if (timeb && notifyForecast) {
                mNotifyMgr.notify(301, notification);
            }
        }

    }


}
