/*
 * Settings screen that keeps every choice in the "settings" SharedPreferences file. Four seek bars
 * build the widget background colour; each change repaints a preview and stores the raw
 * components, and releasing a bar broadcasts "CHANGE_COLORS" to MeteoWidget. Theme tiles 3 and 4
 * get a red border marker that the system-theme switch clears, the two notification switches
 * restart WidgetService, and radio groups store language and units. attachBaseContext reads
 * "lang1" before onCreate so the activity is built in the stored locale.
 */
package com.talbebex.meteo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import helpers.LocaleHelper;

public class OptionsActivity extends AppCompatActivity {

    SharedPreferences prefs;
    LinearLayout previewLayout;
    SeekBar sb_o;
    SeekBar sb_r;
    SeekBar sb_g;
    SeekBar sb_b;
    /**
     * Original background colour of each theme tile, indexed by theme number, so size 5 fits
     * indexes 3 and 4; 0 means not captured yet.
     */
    int[] defC = new int[5];

    /**
     * One listener shared by all four bars, so moving any bar recomputes the colour from all of
     * them.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
            // Also fires for setProgress calls with fromUser false, so restored values flow to the
            // preview too.
            updateWidgetColor();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Sent only when a touch ends, so the widget redraws once per drag rather than on
            // every step.
            Intent intent = new Intent(OptionsActivity.this, MeteoWidget.class);
            intent.setAction("CHANGE_COLORS");
            sendBroadcast(intent);

        }

    };



    /**
     * Stores the chosen theme, moves the red marker to its tile and turns the system-theme switch
     * off.
     */
    private void applyTheme(int themeN) {

        String resN = "theme" + themeN;
        // getIdentifier resolves the style named "theme3" or "theme4" by name and returns 0 when
        // no such style exists.
        int theR = this.getResources().getIdentifier(resN, "style", this.getPackageName());

        // сохраняем идентификатор стиля темы
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("theme", theR);

        // это для выделения красной рамкой в разделе опций
        ed.putInt("themeN", themeN);
        ed.apply();

        // убираем красную рамку у всех тем
        for (int f=3;f<5;f++) styleThemeView("theme", f, false);

        // выделяем только ту, которая только что выбрана
        if(themeN==3||themeN==4) styleThemeView("theme", themeN, true);

        Switch pack = this.findViewById(R.id.packT);
        // If the switch was on, setChecked fires its listener below, which also stores false and
        // skips the clearing loop.
        pack.setChecked(false);
        ed.putBoolean("systemTh", false);
        // Editor changes made after the first apply are kept and committed by this second apply.
        ed.apply();

    }

    /**
     * Finds the tile whose id is resN + themeN and rebuilds its background with the same fill and
     * a red stroke of 3 pixels, or no stroke. The original colour must be captured before the
     * first rebuild, because afterwards the background is a GradientDrawable and the ColorDrawable
     * cast would throw ClassCastException. The tile's layout background therefore has to start as
     * a plain colour.
     */
    private void styleThemeView(String resN, int themeN, boolean isMarker) {
        String id = resN + themeN;
        int colId = this.getResources().getIdentifier(id, "id", this.getPackageName());
        LinearLayout l = this.findViewById(colId);
        int color = 0;
        if (defC[themeN] == 0) {

            // исходный цвет фона запоминается при первом обращении
            ColorDrawable colorBackground = (ColorDrawable) l.getBackground();
            color = colorBackground.getColor();
            defC[themeN] = color;

        } else {
            color = defC[themeN];
        }
        l.setBackgroundColor(color);

        GradientDrawable sd = new GradientDrawable();
        sd.setColor(color);
        sd.setStroke(isMarker ? 3 : 0, 0xFFFF0000);
        l.setBackground(sd);
    }

    /**
     * Stops and then starts WidgetService so that its start path runs again with the changed
     * notification settings.
     */
    private void restartWidgetService() {
        Intent intentStop = new Intent(this, WidgetService.class);
        intentStop.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.stopService(intentStop);
        startService(intentStop);
    }

    private void updateWidgetColor() {

        int color;
        int r = sb_r.getProgress();
        int g = sb_g.getProgress();
        int b = sb_b.getProgress();
        int o = sb_o.getProgress();

        // Packs the bars into an ARGB int, opacity in the top byte: the defaults r=g=b=50 and o=85
        // give 0x55323232. Each progress must stay within 0..255 or it carries into the next
        // channel.
        color = r * 256 * 256 + g * 256 + b + o * 256 * 256 * 256;

        previewLayout.setBackgroundColor(color);

        SharedPreferences.Editor ed = prefs.edit();
        // The four components are stored separately rather than as the packed colour, so onCreate
        // can restore each bar.
        ed.putInt("widgetR", r);
        ed.putInt("widgetG", g);
        ed.putInt("widgetB", b);
        ed.putInt("widgetO", o);
        ed.apply();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so prefs is read through newBase because the activity's own
        // context is not attached yet.
        prefs = newBase.getSharedPreferences("settings", MODE_PRIVATE);
        String l = prefs.getString("lang1", "");
        super.attachBaseContext(LocaleHelper.setLocale(newBase, l));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getResources();
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        prefs = this.getSharedPreferences("settings", MODE_PRIVATE);

        // Read here before the views exist and used only by the language radio group further down.
        String l = prefs.getString("langUser", prefs.getString("lang", ""));

        setContentView(R.layout.activity_options);

        Toolbar tlbr = this.findViewById(R.id.toolbar4);
        setSupportActionBar(tlbr);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        previewLayout = findViewById(R.id.colorLayout);
        sb_o = this.findViewById(R.id.sb_o);
        sb_r = this.findViewById(R.id.sb_r);
        sb_g = this.findViewById(R.id.sb_g);
        sb_b = this.findViewById(R.id.sb_b);

        sb_o.setOnSeekBarChangeListener(seekBarChangeListener);
        sb_r.setOnSeekBarChangeListener(seekBarChangeListener);
        sb_g.setOnSeekBarChangeListener(seekBarChangeListener);
        sb_b.setOnSeekBarChangeListener(seekBarChangeListener);

        // First-run defaults, which give the 0x55323232 preview.
        int r = prefs.getInt("widgetR", 50);
        int g = prefs.getInt("widgetG", 50);
        int b = prefs.getInt("widgetB", 50);
        int o = prefs.getInt("widgetO", 85);
        int themeN = prefs.getInt("themeN", 0);

        sb_r.setProgress(r);
        sb_g.setProgress(g);
        sb_b.setProgress(b);
        sb_o.setProgress(o);

        // Called explicitly because setProgress with a value a bar already holds does not fire the
        // listener; on first run it also writes the defaults to prefs.
        updateWidgetColor();

        // themeN defaults to 0, so no tile is marked until a theme has been picked.
        if(themeN==3||themeN==4) styleThemeView("theme", themeN, true);

        LinearLayout t_cl = this.findViewById(R.id.theme3);
        t_cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTheme(3);
            }
        });

        LinearLayout t_cd = this.findViewById(R.id.theme4);
        t_cd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTheme(4);
            }
        });

        Switch start = this.findViewById(R.id.startup);
        // Startup switch defaults to on.
        boolean startup = prefs.getBoolean("startupd", true);
        start.setChecked(startup);

        start.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("startupd", isChecked);
                ed.apply();
            }
        });

        Switch pack = this.findViewById(R.id.packT);
        // The system theme defaults to on; when it is on, the loop below removes the marker just
        // drawn, so the system theme takes precedence on screen.
        boolean pd = prefs.getBoolean("systemTh", true);
        pack.setChecked(pd);

        // убираем красную рамку у всех тем
        if(pd) for (int f=3;f<5;f++) styleThemeView("theme", f, false);

        // Turning the switch off only stores the flag; no tile is marked again until a theme is
        // clicked.
        pack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("systemTh", isChecked);
                ed.apply();


                if(isChecked) {
                    // убираем красную рамку у всех тем, если включено
                    for (int f=3;f<5;f++) styleThemeView("theme", f, false);
                }
            }
        });

        Switch notifF = this.findViewById(R.id.notifF);
        // Forecast notifications default to off; each toggle restarts the service.
        boolean notifi = prefs.getBoolean("notifFcst", false);
        notifF.setChecked(notifi);

        notifF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("notifFcst", isChecked);
                ed.apply();

                restartWidgetService();
            }
        });

        Switch notifCW = this.findViewById(R.id.notifCW);
        boolean notifiCW = prefs.getBoolean("notif\u0421urrW", true);
        notifCW.setChecked(notifiCW);

        notifCW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("notif\u0421urrW", isChecked);
                ed.apply();

                restartWidgetService();
            }
        });

        int setLang;
        RadioGroup rgl = this.findViewById(R.id.radio_group_setLang);
        // l is the saved user choice "langUser", else the "lang" MainActivity saved. Only "ua"
        // selects Ukrainian. Any other value, including the empty default, checks the Russian
        // button.
        switch (l) {
            case "ua":
                setLang = R.id.radioUac;
                break;
            default:
                setLang = R.id.rularuc;
                break;
        }
        // The initial check happens before the listener is attached, so it writes nothing to
        // prefs.
        rgl.check(setLang);

        rgl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup r_group, int r_id) {
                String lang;
                String lang1;
                // "langUser" keeps the radio value ("ua" or "ru") for this screen, while "lang1"
                // keeps the locale code ("uk" or "ru") that attachBaseContext applies, so a change
                // shows only when an activity next attaches its context.
                switch (r_id) {
                    case R.id.radioUac:
                        lang = "ua";
                        lang1 = "uk";
                        break;
                    case R.id.rularuc:
                        lang = "ru";
                        lang1 = "ru";
                        break;
                    // Reached when no known button is checked, for example after the group is
                    // cleared; both keys are then stored empty.
                    default:
                        lang = "";
                        lang1 = "";
                }
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("langUser", lang);
                ed.putString("lang1", lang1);
                ed.apply();

            }
        });

        // единицы измерения
        boolean wind = prefs.getBoolean("wind_ms",true);
        RadioGroup wgr = this.findViewById(R.id.wind_unit);
        // Wind speed in m/s is the default; "wind_ms" false selects km/h.
        wgr.check(!wind ? R.id.km_h:R.id.m_s);
        wgr.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean w=true;
                // Any id other than km_h stores true.
                switch (checkedId) {
                    case R.id.km_h:
                        w=false;
                        break;
                }
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("wind_ms", w);
                ed.apply();
            }
        });

        boolean pres = prefs.getBoolean("pres_mm",true);
        RadioGroup prer = this.findViewById(R.id.pres_unit);
        // Pressure in mm is the default; only the mb button stores false.
        prer.check(pres ? R.id.mm:R.id.mb);
        prer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean w=true;
                switch (checkedId) {
                    case R.id.mb:
                        w=false;
                        break;
                }
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("pres_mm", w);
                ed.apply();

            }
        });


    }

}
