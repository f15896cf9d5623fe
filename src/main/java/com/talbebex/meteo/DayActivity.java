/*
 * Shows the hourly forecast of one day. onCreate reads the stored forecast text for the selected
 * spinner entry and the day index from the launching intent. refreshList then calls loadDayItems,
 * which scans the "<br>"-separated records, converts units and appends one ForecastItem per
 * matching record to items before handing them to an HourForecastAdapter. The layout and whether
 * ads load depend on the application's package name, and the locale is applied from preferences
 * when the base context is attached.
 */
package com.talbebex.meteo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.hannesdorfmann.swipeback.Position;
import com.hannesdorfmann.swipeback.SwipeBack;

import java.util.ArrayList;

import helpers.LocaleHelper;

public class DayActivity extends AppCompatActivity 
{
	private SharedPreferences prefs;
	private String forecast;
	private String cityName;
	private String dayTitle;

	private AdView adView;
	
	/**
	 * Raw list shared between loadDayItems, which appends to it, and the adapter built in
	 * refreshList.
	 */
	private final ArrayList items = new ArrayList();
	
	/**
	 * Overwritten in onCreate from the "dayn" extra and compared with the first field of each
	 * record.
	 */
	public String dayIndex = "1";
	
	
	/**
	 * Each record is comma-separated: field 0 is the day index, 1 the time, 2 the integer
	 * temperature, 3 the icon suffix, 4 precipitation, 5 its type, 6 wind, 7 direction, 9 and 10
	 * pressure values, 11 gusts and 12 humidity. Fields 10 to 12 are optional.
	 */
	private void loadDayItems() {

		 // распределение времени, погоды и направление ветра
		boolean mm = prefs.getBoolean("pres_mm", true);
		boolean ms = prefs.getBoolean("wind_ms", true);
		// Multipliers applied to pressure and wind, which stay 1 when the stored units are the
		// defaults.
		float numP = 1f;
		float numW = 1f;
		String sms = " м/с"; //по умолчанию
		if (!mm) numP= 1.333f;
		// 3.6 turns metres per second into kilometres per hour, so a wind of 4 becomes
		// (int)(4*3.6) = 14.
		if (!ms) numW= 3.6f;
		if (ms) {
			sms = " м/с";
		} else {
			String sms1 = getResources().getString(getResources().getIdentifier("opt_app_units_wind_km", "string", getPackageName()));
			sms = " " + sms1;
		}
		String[] forecastItem, fcstOneDay;
		fcstOneDay= forecast.split("<br>");

		String time = "";
		int drawableIcon = 0;
		int iday = 0;
		String txtTemp;
		String txtPrecipitations;
		int precipIcon = 0;
		String txtHumid = "";
		int direction = 0;
		String pres="";
		String gusts = "";
		for (int i=0; i < fcstOneDay.length; i++) {
			forecastItem= fcstOneDay[i].split(",");
			if (forecastItem[0].equalsIgnoreCase(dayIndex)) {
				
				time = forecastItem[1];
				// The first matching record's field 1 is split on ";" into the day title and the
				// time, so "Mon;12:00" gives dayTitle "Mon" and time "12:00".
				if (iday==0) {
					String[] timeday = time.split(";");
					time = timeday[1];
					dayTitle = timeday[0];
				}

				drawableIcon = getResources().getIdentifier("ic_" + forecastItem[3], "drawable", getPackageName());

				txtTemp = forecastItem[2];
				// Positive temperatures get a plus sign, so "5" becomes "+5°", while "0" and "-3"
				// keep their text.
				if (Integer.parseInt(txtTemp)>0) txtTemp = "+" + forecastItem[2];
				txtTemp = txtTemp + "°";

				txtPrecipitations = "";
				// The precipitation text stays empty unless field 4 parses above zero.
				if ( Float.parseFloat(forecastItem[4])> 0 ) {
					if (mm) txtPrecipitations = forecastItem[4] + "\n" +"мм";
					else txtPrecipitations = forecastItem[4] + "\n" + "мм";
				}

				// второстепенная иконка осадков
				precipIcon=R.drawable.precip_none;
				// Any type code other than s, r or f leaves the no-precipitation icon.
				if (forecastItem[5].equalsIgnoreCase("s")) precipIcon=R.drawable.precip_snow;  //снег
				if (forecastItem[5].equalsIgnoreCase("r")) precipIcon=R.drawable.precip_rain;  //дождь
				if (forecastItem[5].equalsIgnoreCase("f")) precipIcon=R.drawable.precip_heavy;  //обложной дождь

				// Humidity, gusts and the second pressure value are read only when the record is
				// long enough.
				if (forecastItem.length > 12) {
					txtHumid = forecastItem[12] + "%"; //влажность
				}
				gusts = "";
				if (forecastItem.length > 11) {
					if (!forecastItem[11].equals("0")) gusts = forecastItem[11];
				}

				direction = Integer.parseInt(forecastItem[7]);

				pres = "-";
				if (forecastItem.length > 10) {
					if (!forecastItem[10].equals("")) pres = forecastItem[10];
				}
				// Pressure in field 9 is scaled in place. With a factor of 1.333, 750 becomes
				// (int)999.75 = 999, and a non-integer becomes "-".
				try {
					int t = Integer.parseInt(forecastItem[9]);
					forecastItem[9] =  "" + (int) (t*numP);
				}  catch (NumberFormatException e) {
					forecastItem[9] = "-";
				}

				String sw = "-";
				try {
					int w = Integer.parseInt(forecastItem[6]);
					sw =  (int) ( w*numW) + sms;
				}  catch (NumberFormatException e) { }

				// Gusts of "0" or a missing field leave an empty string, which fails to parse and
				// so keeps sp empty.
				String sp = "";
				try {
					int p = Integer.parseInt(gusts);
					sp =  (int) ( p*numW) + sms;
				}  catch (NumberFormatException e) { }

				items.add(new ForecastItem(time, txtPrecipitations, forecastItem[9],
						 drawableIcon, txtTemp, precipIcon, sw, direction, pres, sp, txtHumid));
				iday+=1;
			}
		}
	}

	// for header date Setup
	View createHeaderView(String headerName) {
		// The header name is not used, and the inflated layout has no parent.
		View headerView = getLayoutInflater().inflate(R.layout.header_of_listview, null);
		return headerView;
	}

	public void refreshList() {

		loadDayItems();
		
		TextView textViewLocation = findViewById(R.id.text_locationP);
		textViewLocation.setText(dayTitle);
		
		// setup header listview
		String myDate = "header 1";
		
		View headerview = createHeaderView(myDate);
		ListView mListView = findViewById(R.id.lv_dayforecast);   
		mListView.addHeaderView(headerview);
	
		// An adapter that is already attached is emptied before a new one replaces it.
		HourForecastAdapter listViewAdapter = (HourForecastAdapter) mListView.getAdapter();
		if (listViewAdapter != null) {
			listViewAdapter.clear();
			listViewAdapter.notifyDataSetChanged();
		}
		
		listViewAdapter = new HourForecastAdapter(this, items);
		mListView.setAdapter(listViewAdapter);

	}

	@Override
	protected void attachBaseContext(Context modifiedBaseContext) {
		// Загрузка языковых настроек
		SharedPreferences prefs = modifiedBaseContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		String languageName = prefs.getString("lang1", "");
		super.attachBaseContext(LocaleHelper.setLocale(modifiedBaseContext, languageName));
	}

	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			this.getResources();
		}
		super.applyOverrideConfiguration(overrideConfiguration);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide animations after finishing, replacing the default transition.
        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
    }
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SwipeBack mSwipeBackLayout;

		prefs = this.getSharedPreferences("settings", MODE_PRIVATE);

		// Both branches attach a left-edge swipe-back layout, and only the content layout differs
		// by package name.
		if (this.getApplication().getPackageName().equals("com.talbebex.meteo")) {
			mSwipeBackLayout = SwipeBack.attach(this, Position.LEFT);
			mSwipeBackLayout.setContentView(R.layout.day)
					.setSwipeBackView(R.layout.swipe_back);
		} else {
			mSwipeBackLayout = SwipeBack.attach(this, Position.LEFT);
			mSwipeBackLayout.setContentView(R.layout.dayag)
					.setSwipeBackView(R.layout.swipe_back);
		}
		
		Toolbar toolbar = findViewById(R.id.toolbar);
    	setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		
		//включаем назад
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent i = getIntent();
		// This is null if the extra is missing, in which case no record matches.
		dayIndex = i.getStringExtra("dayn");

		// Nothing is loaded unless a "fcst16" or "fcst16-0" key exists.
		if (prefs.contains("fcst16") || prefs.contains("fcst16-0")) {
			int spinnerId = prefs.getInt("spinner", 0);
			// The forecast stored for the selected spinner position is preferred, falling back to
			// the plain "fcstAll" key when it is empty or missing.
			forecast = prefs.getString("fcstAll-" + spinnerId, "");
			if (forecast.isEmpty()) {
				 forecast = prefs.getString("fcstAll", "");
			}
			cityName = prefs.getString("cityname", "");
			refreshList();

			// Only the part of the city name before the first comma becomes the toolbar title.
			String[] part = cityName.split(",");
			actionBar.setTitle(part[0]);
		}

		if (this.getApplication().getPackageName().equals("com.talbebex.meteo")) {
			//показываем рекламу
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
			// Initialization completion is ignored, and the ad request is made right after.
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});
			adView = findViewById(R.id.adView);
			AdRequest adRequestA = new AdRequest.Builder().build();
			adView.loadAd(adRequestA);
		}
		
	}

}
