/*
 * Hosts the main weather screen. It restores a saved city or opens search, then fetches forecast,
 * METAR, status and sea-temperature text through HttpTask, and stores each reply in the "settings"
 * SharedPreferences, most of them under keys that end in the city index. After data is saved, the
 * ViewPager pages are rebuilt with notifyDataSetChanged. Request URLs are built from scheme and
 * domain, plus cityParam and langCode for city requests. Flags such as autoUpdate, needsSearch and
 * spinnerTouched carry state between callbacks. checkUpdate limits automatic checks to one per
 * half hour per city and chains checkStatus and fetchMetar.
 */
package com.talbebex.meteo;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import helpers.HttpTask;
import helpers.LocaleHelper;

public class MainActivity extends AppCompatActivity {
    ViewPager viewPager;
    PagerAdapter pagerAdapter;
    /**
     * Full reply of the type=16 request. It is accepted only when splitting on "<br>" gives at
     * least 16 parts. On startup it is read from "fcst16-" plus the city index, or from "fcst16"
     * when that is empty.
     */
    String forecast16;
    String metarText;
    /**
     * Set by the two parallel requests in fetchForecast. Whichever reply arrives second sees both
     * flags true and refreshes the pager.
     */
    boolean forecastLoaded;
    boolean forecastAllLoaded;
    /**
     * cityParam is the value placed after city= in requests: the stored city code, or
     * "&lat=…&lon=…" when the code is "x" and coordinates are stored.
     */
    String cityName,cityParam;
    /**
     * cityRaw, cityTitles, cityCodes and cityCoords are parallel arrays indexed by spinner
     * position, filled from "%"-separated prefs in loadCities.
     */
    String[] cityRaw;
    String[] cityTitles, cityCodes, cityCoords;
    /**
     * langCode is sent as ln= and is either "ua" or empty. langPref is the locale tag, "uk" or
     * "ru", saved as lang1 for attachBaseContext.
     */
    String langPref, langCode;
    SharedPreferences prefs;
    private boolean widgetEnabled = false; //виджет включен / выключен
    /**
     * Value 0 is the request code that onActivityResult handles as a city change.
     */
    int searchRequest = 0;//активити search вызывается при выборе города для поиска в списке
    ProgressBar progressBar;
    Spinner citySpinner;
    /**
     * True while no city has been chosen. onResume skips checkUpdate while it is set, and
     * initPager clears it.
     */
    boolean needsSearch = true;
    /**
     * False only between a manual fetchMetar and the next fetchForecast. While false, METAR
     * replies show a toast and fetchMetar24h refreshes the pager.
     */
    boolean autoUpdate = true;
    boolean pendingFlag = true;
    boolean domainChecked = false;
    /**
     * seaTempLoaded becomes true after an accepted reply in the branch that refreshes the pager.
     * It becomes false after a failed reply when the sea view is present.
     */
    boolean seaTempLoaded = false;
    /**
     * Holds the argument of the latest fetchSeaTemp call, which its reply handler reads.
     */
    boolean seaTempManual = false;
    boolean citiesLoading = false;
    /**
     * Set by a real touch on the spinner and cleared after each selection callback, so selections
     * caused by setAdapter or setSelection are ignored.
     */
    boolean spinnerTouched = false;
    boolean firstRun = true;
    // домен сайта, и протокол
    String domain = "weather-portal.example";
    /**
     * Spinner position of the current city. It is appended to per-city pref keys such as
     * "fcst16-", "fcstAll-", "metar-", "status-" and "updtime".
     */
    int cityIndex = 0;
    /**
     * Replaced in onCreate: https from N_MR1 on, http below it.
     */
    String scheme = "https";
    //находим ссылку на каждую вкладку и добавляем фрагменты
    private void initPager(){
        PagerTabStrip pagerTabStrip = findViewById(R.id.pager_title_strip);
        pagerTabStrip.setTabIndicatorColor(Color.YELLOW );
        ((ViewPager.LayoutParams) pagerTabStrip.getLayoutParams()).isDecor = true;

        viewPager = findViewById(R.id.pager);
        pagerAdapter = new ForecastPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Once the pager exists, onResume may run checkUpdate again.
        needsSearch=false;
    }

    //установить обновление виджетов каждые полчаса
    private void scheduleWidgetAlarm() {
        Intent intent =new Intent(this,WidgetService.class);
        // Uses FLAG_IMMUTABLE from M on and FLAG_UPDATE_CURRENT below. Because the request code is
        // a fixed 0, repeated calls match the same PendingIntent, so setRepeating replaces the
        // earlier alarm instead of adding another.
        PendingIntent pending=PendingIntent.getService(this,0,intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager= (AlarmManager) getSystemService(ALARM_SERVICE);
        long currentTime= new Date().getTime();
        // AlarmManager.RTC is wall-clock time that does not wake the device. It fires at
        // once, then every 30 minutes.
        manager.setRepeating(AlarmManager.RTC,currentTime, AlarmManager.INTERVAL_HALF_HOUR,pending);
    }
    //запустить обновление информации для виджета
    private void startWidgetUpdates() {
        Intent intent = new Intent(this, WidgetService.class);
        // Lets the intent reach the package even while it is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Any exception from startService is dropped, so the half-hourly alarm below is still
        // scheduled.
        try {startService(intent);} catch(Exception ignored) {}
        scheduleWidgetAlarm();
    }
    //проверяем доступность нужного домена
    public void checkDomain(final boolean refresh){
        // The Handler binds to the calling thread's Looper, so when this is called from onCreate
        // the probe's callback runs on the main thread.
        Handler handler = new Handler();
        Thread background = new DomainCheckThread(this,handler,refresh);
        background.start();
    }

    //Загрузка списка городов, поиск выбранной позиции
    public void loadCities() {
        citiesLoading = true;
        // qCity, qCityn and qCityCoo hold "%"-separated lists. Each qCity entry starts with its
        // title, which ends at the first comma.
        String savedTitles = prefs.getString("qCity","");
        String savedCodes = prefs.getString("qCityn","");
        String savedCoords = prefs.getString("qCityCoo","");
        int spinnerPos = prefs.getInt("spinner",0);
        cityRaw = savedTitles.split("%");
        cityCodes = savedCodes.split("%");
        cityCoords = savedCoords.split("%");
        // Clamps a saved position that is past the end. For example, spinner 5 with qCity
        // "A,x%B,y" has two entries, so the position becomes 1. An empty qCity splits into one
        // empty entry, giving position 0.
        if (spinnerPos>cityRaw.length-1)spinnerPos = cityRaw.length-1;
        cityTitles=new String[cityRaw.length];
        for (int i=0;i<cityRaw.length;i++) {
            cityTitles[i] = cityRaw[i].split(",")[0];
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this,  android.R.layout.simple_spinner_item, cityTitles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner = findViewById(R.id.citySpinner);
        citySpinner.setAdapter(adapter);
        // If this selection fires onItemSelected, spinnerTouched is still false, so no reload
        // starts.
        citySpinner.setSelection(spinnerPos);
        cityIndex = spinnerPos;
        // Writes the clamped position back so "city" and "cityname" match the spinner. This relies
        // on qCityn having at least as many entries as qCity.
        SharedPreferences.Editor editor=prefs.edit();
        editor.putInt("spinner", cityIndex);
        editor.putString("city", cityCodes[spinnerPos]);
        editor.putString("cityname", cityRaw[spinnerPos]);
        editor.apply();
        citySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the event to the spinner, so it still opens its list.
                spinnerTouched = true;
                return false;
            }
        });
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                if (spinnerTouched){
                getSupportActionBar().setSubtitle("");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("city", cityCodes[position]);
                editor.putString("cityname", cityRaw[position]);
                // qCityCoo may be shorter than the city list; in that case "coo" keeps its
                // previous value.
                if (cityCoords.length>position)
                    editor.putString("coo", cityCoords[position]);
                editor.putInt("spinner", position);
                cityIndex = position;
                cityParam = cityCodes[position];
                editor.apply();
                // apply updates the in-memory prefs at once, so this reads back the value just
                // written.
                String coo = prefs.getString("coo","");
                // For example, "coo" "50.45,30.52" with city code "x" makes cityParam
                // "&lat=50.45&lon=30.52", giving a query like "city=&lat=50.45&lon=30.52". A "coo"
                // of 4 characters or fewer leaves the code unchanged.
                if (coo.length()>4)  {
                    String lat =coo.split(",")[0];
                    String lon =coo.split(",")[1];
                    if (cityParam.equals("x")) cityParam = "&lat="+lat+"&lon="+lon;
                }
                // getItemPosition returns POSITION_NONE, so this rebuilds every page for the new
                // city before checkUpdate requests fresh data.
                Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
                checkUpdate();
                }
                spinnerTouched = false;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public void fetchMetar24h(){
        new HttpTask(this) {
            @Override
            public String doInBackground(final String url) {
                return "";
            }

            @Override
            public void onPostExecute(String text) {
                // A failed 24-hour METAR request is dropped without a message.
                if (text.equals("err")) return;
                try {
                    //save metar for current city
                    int spinnerPos = prefs.getInt("spinner",0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("metar24h-"+spinnerPos, text);
                    editor.apply();

                    // The pager is rebuilt only while autoUpdate is false, that is, after a
                    // menu-triggered METAR fetch.
                    if (viewPager != null && !autoUpdate) {
                        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
                    }
                } catch (Exception ignored) {}
            }
        }.execute(scheme+"://"+domain+"/Android/metars.php?type=2&city="+cityParam);
    }

    //загрузить METAR для текущего города
    public void fetchMetar(final boolean fetchreq) {
        // fetchreq false marks a manual request. Its reply then shows metar_updated and lets
        // fetchMetar24h refresh the pager.
        if (!fetchreq) autoUpdate = false;//отобразить сообщение после загрузки
        progressBar.setVisibility(View.VISIBLE);
        new HttpTask(this) {
            @Override
            public String doInBackground(final String url) {
                return "";
            }

            @Override
            public void onPostExecute(String text) {
                progressBar.setVisibility(View.INVISIBLE);
                // On "err" the swipe view's spinner, if present, is stopped and nothing is stored.
                if (text.equals("err")) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.loadingError), Toast.LENGTH_LONG);
                    toast.show();
                    if (findViewById(R.id.swipe)!= null)
                    ((SwipeRefreshLayout)findViewById(R.id.swipe)).setRefreshing(false);
                    return;
                }
                metarText = text;
                SharedPreferences.Editor editor = prefs.edit();
                // Stored as "metar-" plus cityIndex, using that field's value when the reply
                // arrives.
                editor.putString("metar-"+cityIndex, text);
                editor.apply();
                if (!autoUpdate) {                        
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.metar_updated), Toast.LENGTH_LONG);
                    toast.show();
                }
                // The 24-hour METAR request starts only after this reply is accepted.
                fetchMetar24h();
            }
        }.execute(scheme+"://"+domain+"/Android/metars.php?type=1&city="+cityParam+"&ln="+langCode);

    }

    //Показать температуру воды
    public void fetchSeaTemp(final boolean manual) {
        // Kept in a field, so a second call made before this reply arrives changes how this reply
        // is handled.
        seaTempManual = manual;
        new HttpTask(this) {
            @Override
            public String doInBackground(final String url) {
                return "";
            }

            @Override
            public void onPostExecute(String text) {
                // On failure the refresh spinner is stopped only when the swipe_sea view exists.
                if (text.equals("err")) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.loadingError), Toast.LENGTH_LONG);
                    toast.show();
                    if (findViewById(R.id.swipe_sea) != null) {
                        ((SwipeRefreshLayout) findViewById(R.id.swipe_sea_refresh)).setRefreshing(false);
                        seaTempLoaded = false;
                    }
                    return;
                }
                //Сохранить полученные данные
                SharedPreferences.Editor editor = prefs.edit();
                // Stored under the single key "seatemp", shared by all cities.
                editor.putString("seatemp", text);
                editor.apply();
                //Не надо показывать сообщение если автограбер
                if (!seaTempManual) {
                    // This branch runs when manual is false, as from the statemp menu item. The
                    // call with true after the first search only stores the text.
                    seaTempLoaded = true;
                    //обновляем фрагмент
                    if (viewPager != null) {
                        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
                    }
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.seaTempUpdated), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }.execute(scheme+"://"+domain+"/Android/water-an.txt");
    }

    //проверим статус обновлений
    public void checkStatus(final boolean startup){
        progressBar.setVisibility(View.VISIBLE);
        new HttpTask(this) {
            @Override
            public String doInBackground(final String url) {
                return "";
            }

            @Override
            public void onPostExecute(String text) {
                progressBar.setVisibility(View.INVISIBLE);
                // Replies shorter than 5 characters count as errors, as do "err" and an empty
                // string.
                if (text.equals("err") || text.length()<5) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.loadingError), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                // Replies longer than 20 characters are shown, centred, as a message instead of
                // being parsed.
                if (text.equals("err") || text.length()>20) {
                    Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    return;
                }
                // A reply of 5 to 20 characters that is not a base-10 number ends in the empty
                // catch, with no message.
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Compares the server value with the last one stored for this city. For
                    // example, stored 1000 and reply "1500" give 500 > 0, so the forecast is
                    // fetched and 1500 is saved. A reply of "1000" gives 0 and leads to the
                    // no-update branch.
                    long lastupdate =  prefs.getLong("status-"+cityIndex, 0);
                    long nTime =  Long.parseLong(text, 10);
                    long dd = nTime-lastupdate;
                    // With startup true the newer value is still saved but no forecast is fetched,
                    // because the city-change path in onActivityResult calls fetchForecast itself.
                    if ((dd>0)) {
                        //обновить прогноз
                        if (!startup)fetchForecast(null);
                        //сохранить время последнего обновления текущего города
                        editor.putLong("status-"+cityIndex, nTime);
                        editor.apply();
                        return;

                    }else{
                        // When there is nothing newer, startup calls stay silent.
                        if (!startup){
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_new_updates), Toast.LENGTH_LONG);
                        toast.show();
                        }
                    }
                } catch (NumberFormatException e) {

                }
            }

        }.execute(scheme+"://"+domain+"/Android/status1.php");
    }
    /**
     * Starts two requests at once for the same city, type=16 and type=all, and the pager refresh
     * waits for both. A null startUp enables that refresh; any non-null value only stores the
     * data.
     */
    public void fetchForecast(final Boolean startUp) {
        progressBar.setVisibility(View.VISIBLE);
        // Both flags are cleared, so each reply refreshes the pager only after the other has set
        // its flag again.
        forecastLoaded = false;
        forecastAllLoaded = false;

        // cityName and cityParam are rebuilt from prefs, with the same "x"-to-coordinates rule the
        // spinner listener uses.
        if (prefs.contains("cityname")) {
            cityName = prefs.getString("cityname", "");
            cityParam = prefs.getString("city","");
            String coo = prefs.getString("coo","");
            if (coo.length()>4)  {
                String lat =coo.split(",")[0];
                String lon =coo.split(",")[1];
                if (cityParam.equals("x")) cityParam = "&lat="+lat+"&lon="+lon;
            }
        }
        new HttpTask(this) {
            @Override
            public String doInBackground(final String url) {
                return "";
            }

            @Override
            public void onPostExecute(String text){
                progressBar.setVisibility(View.INVISIBLE);
                //if error OK let's not update anything
                String[] forecastLines = text.split("<br>");
                // A reply with fewer than 16 "<br>"-separated parts is treated like "err", and
                // nothing is stored.
                if (text.equals("err") || forecastLines.length<16) {
                    Toast toast;
                    toast = Toast.makeText(getApplicationContext(), getString(R.string.loadingError), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                //we set whole forecast, and save it into the prefs
                forecast16 = text;
                // Saved per city so that onCreate can show it before any network reply.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("fcst16-"+cityIndex, forecast16);
                editor.apply();
                //find our view pager and update his content
                if (viewPager  == null) initPager();
                // Just before this toast the pager is created if it is missing, as after the first
                // search, when onCreate did not build it.
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.weatherLoaded), Toast.LENGTH_LONG);
                toast.show();
                forecastLoaded = true;
                try {
                // Only a null startUp refreshes the pager, and only once the type=all reply has
                // also arrived.
                if (startUp == null) {

                        if (viewPager != null && forecastAllLoaded) {
                            Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
                        }

                }
                } catch (Exception ignored){}

            }
        }.execute(scheme+"://"+domain+"/Android/mgr1.php?type=16&city="+cityParam+"&ln="+langCode);
        // This request shows no error message. On "err" forecastAllLoaded stays false, so neither
        // reply refreshes the pager.
        new HttpTask(this) {
            @Override
            public String doInBackground(final String url) {
                return "";
            }

            @Override
            public void onPostExecute(String text){
                //if error OK let's not update anything
                if (text.equals("err")) {
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("fcstAll-"+cityIndex, text);
                editor.apply();
                forecastAllLoaded = true;
                // Whichever reply arrives first creates the pager.
                if (viewPager  == null) initPager();

                    try {
                    if (startUp == null) {
                        if (viewPager != null && forecastLoaded) {
                            Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
                        }
                    }
                } catch (Exception ignored){}
            }
        }.execute(scheme+"://"+domain+"/Android/mgr1.php?type=all&city="+cityParam+"&ln="+langCode);

        // Runs as soon as both requests are queued, not after their replies, so a METAR reply
        // arriving later no longer refreshes the pager.
        autoUpdate = true;

    }
    //проверка на необходимость обновления прогноза
    public void checkUpdate(){
        prefs = getSharedPreferences( "settings", Context.MODE_PRIVATE );
        // When "startupd" is false, every automatic update check ends here, whichever path called
        // this method.
        if (!prefs.getBoolean("startupd", true)) return;
        //check if there is a saved city
        if (prefs.contains("cityname")&&(!prefs.getString("qCity","").equals("-"))) {
            SharedPreferences.Editor editor=prefs.edit();
            long lastupd =  prefs.getLong("updtime"+cityIndex, 0);
            final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // For example, a last check at 10:00 and now 10:20 give 1,200,000 ms, which is not
            // above INTERVAL_HALF_HOUR (1,800,000 ms), so nothing runs. At 10:31 both requests
            // start.
            long updtime = timestamp.getTime()-lastupd;
            // The wait is 30 minutes per city. The time is stored before the requests, so a
            // failed check also waits 30 minutes.
            if (updtime>AlarmManager.INTERVAL_HALF_HOUR){
                editor.putLong("updtime"+cityIndex, timestamp.getTime());
                editor.apply();
                // checkStatus(false) fetches the forecast only when the server reports something
                // newer. fetchMetar(true) is the automatic fetch, which shows no toast.
                checkStatus(false);
                fetchMetar(true);
            }


        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // до Android 8 ресурсы запрашиваются заранее
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
            getResources();
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }
        @Override
        protected void attachBaseContext(Context newBase){
            // Runs before onCreate, so the locale comes from the lang1 saved by an earlier launch.
            // When none is saved, "uk" is used for a Ukrainian display language and "ru"
            // otherwise.
            prefs = newBase.getSharedPreferences("settings",Context.MODE_PRIVATE);
            String localeLang = prefs.getString("lang1","");
            if (localeLang.isEmpty()) {
                // The langCode set here is overwritten in onCreate.
                langCode = Locale.getDefault().getDisplayLanguage();
                if (langCode.equalsIgnoreCase("українська")){
                    localeLang = "uk";
                } else {
                    localeLang = "ru";
                }

            }
            super.attachBaseContext(LocaleHelper.setLocale(newBase, localeLang));
        }

    //получаем результаты от других активити
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        //данные от search при смене города
        if (requestCode==0 && resultCode == RESULT_OK){
            // Request code 0 comes from the search menu items. The city list is reloaded,
            // checkStatus(true) only saves the server time, and fetchForecast and fetchMetar
            // reload the data directly.
            loadCities();
            checkStatus(true);
            fetchForecast(null);
            fetchMetar(true);

        }
        //данные от search при первом запуске
        if (requestCode == 1 && resultCode == RESULT_OK){
            // Request code 1 is the first-run search. needsSearch stays true until a forecast
            // reply creates the pager, so onResume runs no checks in the meantime.
            needsSearch = true;
            loadCities();
            // Here checkStatus(false) fetches the forecast when the server time is positive,
            // because no "status-" value exists yet for this city.
            checkStatus(false);
            startWidgetUpdates();
            fetchSeaTemp(true);
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //для версий < 5 подключаем поддержку векторных ресурсов
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
         // проверка версии
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            scheme = "https";
        } else {
            scheme = "http";
        }
        // тема
         prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
         // When systemTh is false, themeN 3 selects night mode and any other value selects day
         // mode. systemTh defaults to true, which follows the system.
         int themeNZ = prefs.getInt("themeN",4);
         boolean systemTheme = prefs.getBoolean("systemTh",true);
         // The last probed domain is used at once, while checkDomain(false) probes again without
         // starting an update check afterwards.
         domain = prefs.getString("domain", "weather-portal.example");
        checkDomain(false);
         if (systemTheme) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM); else {
             if (themeNZ == 3)
                 AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
             else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
         }
         //интерфейс
        setContentView(R.layout.activity_main);
         //панель
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.ic_launcher);
        //прогресс
        progressBar = findViewById(R.id.progressBar);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        domainChecked = false;

        //определяем язык из настроек или системный
        langCode = Locale.getDefault().getDisplayLanguage();
        if (langCode.equalsIgnoreCase("українська")){
            langCode = "ua";
            langPref = "uk";
        }else{
            langCode = "";
            langPref = "ru";
        }
        // A langUser value of "ua" or "ru" overrides the system choice. Any other value, including
        // a one-letter one, keeps the system choice.
        String langU = prefs.getString("langUser", "");
        if (langU.length()>1) { if (langU.equalsIgnoreCase("ua")) {langCode="ua"; langPref = "uk";} }
        if (langU.length()>1) { if (langU.equalsIgnoreCase("ru")) {langCode=""; langPref = "ru";} }

        SharedPreferences.Editor editor = prefs.edit();
        // attachBaseContext reads this lang1 on the next launch, so a language change takes effect
        // when the activity is recreated.
        editor.putString("lang", langCode);
        editor.putString("lang1", langPref);
        editor.apply();

        Objects.requireNonNull(getSupportActionBar()).setSubtitle("");
        //если был сохранен предыдущий город
        if (prefs.contains("cityname")&&(!prefs.getString("qCity","").equals("-"))) {
            //загрузить последние сохраненные данные
            startWidgetUpdates();
            // The cached forecast is read first from the per-city key, then from the older
            // "fcst16" key.
            cityName = prefs.getString("cityname", "");
            cityIndex = prefs.getInt("spinner",0);
            forecast16 = prefs.getString("fcst16-"+cityIndex,"");
            if (forecast16.isEmpty())forecast16 = prefs.getString("fcst16","");
            cityParam = prefs.getString("city","");
            widgetEnabled = prefs.getBoolean("widget_enable",false);
            String coo = prefs.getString("coo","");
            if (coo.length()>4)  {
                String lat =coo.split(",")[0];
                String lon =coo.split(",")[1];
                if (cityParam.equals("x")) cityParam = "&lat="+lat+"&lon="+lon;
            }
            // skipResumeUpdate keeps the first onResume from calling checkUpdate. Since
            // checkDomain was called with refresh false, a restored launch starts no update check
            // of its own.
            needsSearch = false;
            skipResumeUpdate = true;
            initPager();
            loadCities();
        }
        else {
            needsSearch = true;
            // Without a saved city, search opens with request code 1, which onActivityResult
            // handles as the first run.
            Intent intent = new Intent(MainActivity.this, search.class);
            startActivityForResult(intent, 1);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Repeats the language choice made in onCreate. langPref changes only when langUser is
        // set; otherwise it keeps its onCreate value.
        langCode = Locale.getDefault().getDisplayLanguage();
        if (langCode.equalsIgnoreCase("українська")){
            langCode = "ua";
        }else{
            langCode = "";
        }
        String langU = prefs.getString("langUser", "");
        if (langU.length()>1) { if (langU.equalsIgnoreCase("ua")) {langCode="ua"; langPref = "uk";} }
        if (langU.length()>1) { if (langU.equalsIgnoreCase("ru")) {langCode=""; langPref = "ru";} }
        SharedPreferences.Editor editor2 = prefs.edit();
        editor2.putString("lang1", langPref);
        editor2.apply();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The statemp item calls fetchSeaTemp(false), which refreshes the pager and shows
        // seaTempUpdated.
        if (id == R.id.statemp){
            fetchSeaTemp(false);
            return true;
        }
        if(id==R.id.action_status){
            checkStatus(false);
            return true;
        }
        if (id==R.id.action_metar){
           // fetchMetar(false) is the manual path, which shows metar_updated.
           fetchMetar(false);
           return true;
        }
        if (id==R.id.action_control){
            Intent intent = new Intent(this, OptionsActivity.class);
            startActivity(intent);
            return true;
        }
        // Both search items use searchRequest, which is 0, so their result takes the city-change
        // branch.
        if (id == R.id.action_search){
            Intent intent = new Intent(this,search.class);
            startActivityForResult(intent,searchRequest);
            return true;
        }
        if (id == R.id.search_cities){
            Intent intent = new Intent(this,search.class);
            startActivityForResult(intent,searchRequest);
            return true;
        }
        if (id == R.id.action_about){
            Intent intent = new Intent(this,AboutActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

//пропустить проверку обновления в onResume сразу после onCreate
private boolean skipResumeUpdate;

    @Override
    protected void onResume() {
        // Runs checkUpdate each time the screen returns once a city exists, except on the first
        // resume after a restoring onCreate. The flag is then cleared.
        if (!needsSearch && !skipResumeUpdate) checkUpdate();
        skipResumeUpdate=false;
        super.onResume();
    }

    /**
     * Six fixed pages whose fragments come from MainActivityFragment.newInstance(position).
     */
    private class ForecastPagerAdapter extends FragmentStatePagerAdapter {
        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = "";
            // Positions outside 0 to 5 get an empty title.
            if (position == 0) {
                pageTitle =getString(R.string.fact);
            } else if (position == 1) {
            pageTitle = getString(R.string.menuForecast);
            } else if (position == 2) {
                pageTitle = getString(R.string.longTermForecast);
            } else if (position == 3) {
                pageTitle = getString(R.string.pastFew12hours);
            } else if (position == 4) {
                pageTitle = getString(R.string.city_info);
            }
            else if (position == 5) {
                pageTitle = getString(R.string.sea_temp);
            }
            return pageTitle;
        }
        public ForecastPagerAdapter(FragmentManager fm){
            // Only the visible page is resumed; the other pages are held at the started state.
            super(fm,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return MainActivityFragment.newInstance(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 6;
        }
    }

}
