/*
 * Shows the About screen: the base context is wrapped with the language saved in the "settings"
 * preferences before the activity attaches. Then onCreate picks the night mode from the same
 * preferences, inflates the layout with a toolbar whose up button is enabled, and fills a text
 * view from an HTML string resource.
 */
package com.talbebex.meteo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import helpers.LocaleHelper;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // Загрузка языковых настроек
        SharedPreferences prefs = base.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // An empty string is the default when no language has been saved, and it is passed to
        // LocaleHelper unchanged.
        String languageName = prefs.getString("lang1", "");
        super.attachBaseContext(LocaleHelper.setLocale(base, languageName));
    }


    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Below API 26 the resources are fetched before the override configuration is applied,
        // while newer versions go straight to the superclass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.getResources();
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sPref = getSharedPreferences("settings", MODE_PRIVATE);
        int theme = sPref.getInt("themeN", 4);
        boolean stheme = sPref.getBoolean("systemTh",true);

        // Following the system is the default. Otherwise only a stored theme of 3 forces night
        // mode, and any other value, including the default 4, forces day mode.
        if(stheme){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }else{
            if(theme==3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        setContentView(R.layout.about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

		TextView name = findViewById(R.id.txt_about);
		// The string resource's HTML markup is rendered as styled text rather than shown
		// literally.
		name.setText(Html.fromHtml(getString(R.string.about_text)));
		
    }

}
