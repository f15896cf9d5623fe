/*
 * Builds one of several weather screens, chosen by the page number passed to newInstance. Page 0
 * is a day-by-day forecast list with a collapsible bar chart and a banner ad. Page 1 is a
 * multi-row forecast chart, page 2 a table of current readings with 24-hour charts, and page 3 a
 * sea temperature list. Page 4 is a map with switchable KML layers, and page 5 a forecast map that
 * steps through time. Almost all data is read from delimited strings in the "settings"
 * SharedPreferences, split on "<br>", ",", ";" or "*", while the maps load KML over the network
 * through HttpTask subclasses. The chart views write the fragment's chartHeight in their
 * constructors, which the following addView call then reads. On page 5, forecastIndex and
 * pendingLoads keep the step buttons and the asynchronous layer loads in step.
 */
package com.talbebex.meteo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.kml.KmlLayer;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import helpers.HttpTask;

public class MainActivityFragment extends Fragment {
    /**
     * Static, so every instance shares one value. Each onCreateView reloads it from the "lang"
     * preference, and the last page built wins.
     */
    static String language;
    /**
     * Chooses which branch of onCreateView builds the view. Values 0 to 5 have a branch, and 2 and
     * 3 also get their swipe-refresh handlers.
     */
    int pageNumber;

    ListView forecastList;
    /**
     * Filled by parseForecast and shown through forecastAdapter. parseForecast only appends, so
     * the list grows on every call unless something clears it.
     */
    private final ArrayList forecastItems = new ArrayList<>();
    DayForecastAdapter forecastAdapter;

    View forecastChartView;
    View barChartView;

    ListView seaTempList;
    /**
     * Filled from the "seatemp" preference on page 3 and handed to the SimpleTextAdapter built
     * there.
     */
    private final ArrayList seaTempItems = new ArrayList<>();

    /**
     * Holds forecast rows separated by "<br>", with comma-separated columns. setupForecastList and
     * the ForecastChartView constructor fill it. PrecipChartView and ForecastChartView only draw
     * while it is non-empty.
     */
    String forecastRaw="";
    /**
     * The current readings as one "*"-separated string, read by fillMetarTable. metar24Raw holds
     * the 24-hour series as "<br>"-separated rows, and MetarRowChartView draws nothing while it is
     * empty.
     */
    String metarRaw ="";
    String metar24Raw ="";
    String cityName;

    /**
     * Stays null until the first build. Page 0 reads a non-null value as a sign that the view is
     * being rebuilt.
     */
    View rootView=null;
    private KmlLayer layerOne;
    /**
     * Set by loadWindLayer's background step and installed into windLayer only in its
     * onPostExecute.
     */
    private KmlLayer pendingWindLayer;

    private GoogleMap forecastMap;
    private GoogleMap weatherMap;

    /**
     * The number of forecast-map tile loads still running. changeStep refuses to move while it is
     * above zero, and each load subtracts one when it finishes or fails.
     */
    private int pendingLoads;
    /**
     * layerOneReady tells the overlay-two load whether a base layer is on the map yet.
     * layerTwoReady tells the base load whether it should re-add overlay two.
     */
    boolean layerOneReady;
    boolean layerTwoReady;
    /**
     * The forecast step, kept within 3..38 by changeStep. It names the KML files, as in "5-t.kml",
     * and selects row forecastIndex - 3 of the cached marker and label data.
     */
    int forecastIndex;
    /**
     * These mode and overlay flags live in the fragment rather than in the view, so when page 5 is
     * rebuilt they restore the radio button and checkbox states.
     */
    private boolean tempMode;
    private boolean windMode;
    private boolean layerTwoOn;
    private boolean layerThreeOn;
    private KmlLayer layerTwo;
    /**
     * The overlay-two layer replaced by the newest load. It is kept so the next base-layer install
     * can remove it from the map.
     */
    private KmlLayer previousLayerTwo;
    private KmlLayer layerThree;

    private SharedPreferences prefs;
    /**
     * One entry per pressure marker currently on the forecast map. updateMarkers removes them all
     * before placing the new set.
     */
    private Marker[] markers;
    /**
     * Cached response bodies. changeStep redraws markers and the temperature label from them for
     * the new step without fetching again.
     */
    private String temperatureLabelData;
    private String pressureMarkerData;
    private String colorStripData;

    private static final String ARG_PAGE_NUMBER = "arg_page_number";

    MapView mapViewMain;
    private AdView adView;

    int randomColor;
    Bitmap placeholderBitmap=null;

    private KmlLayer cloudLayer;
    private KmlLayer alertLayer;
    /**
     * These flags record which weather-map layers are shown. They decide whether toggleLayer adds
     * or removes a layer and which layers reloadLayers reloads.
     */
    private boolean cloudLayerOn;
    private boolean alertLayerOn;
    private boolean windLayerOn;
    /**
     * Host used in every URL built here, read from the "domain" preference.
     */
    String domain;

    SwipeRefreshLayout mainRefresh;
    SwipeRefreshLayout detailRefresh;
    SwipeRefreshLayout listRefresh;
    SwipeRefreshLayout seaRefresh;
    boolean refreshRequested = false;
    boolean seaRefreshRequested = false;

    /**
     * Horizontal margin in dp for the page-0 bar chart. Multiplied by density it gives pixels, so
     * at density 2.75 the chart is 82 px narrower than the display.
     */
    int marginDp = 30;
    /**
     * Every request URL starts with this. onCreate switches it to "http" on older API levels.
     */
    String scheme = "https";
    /**
     * Captured in onCreateView before any chart view is built, because the chart constructors read
     * displayWidth, displayHeight and density.
     */
    int displayWidth;
    int displayHeight;
    /**
     * Written by each chart view's constructor. The addView call that follows, and the page-0
     * collapse toggle, read it back.
     */
    int chartHeight;
    float density;
    /**
     * Resolved from theme attributes in onCreate. The weather-map layer buttons use accentColor
     * when a layer is on and textColor when it is off.
     */
    int accentColor;
    int textColor;
    private KmlLayer windLayer;
    ProgressBar progressBar;
    Bitmap[] icons;

    /**
     * The page number goes through the argument bundle, so onCreate can read it back when the fragment
     * is recreated.
     */
    static MainActivityFragment newInstance(int pageNumber) {
        MainActivityFragment fragment = new MainActivityFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUMBER, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to come from newInstance. Without an arguments bundle,
        // getArguments returns null and this line throws.
        pageNumber = getArguments().getInt(ARG_PAGE_NUMBER);
        // Below API 25 (N_MR1), all URLs built by this fragment use plain http.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            scheme="http";
        }

        Random random = new Random();
        int red = random.nextInt(256);
        int green = random.nextInt(256);
        int blue = random.nextInt(256);

        int alpha = 40;
        // An alpha of 40 out of 255 makes a mostly transparent colour, and a new random one is
        // picked on every onCreate.
        randomColor = Color.argb(alpha, red, green, blue);

        icons = new Bitmap[16];

        refreshRequested =false;

        TypedValue typedValue = new TypedValue();
        Context context = getActivity();
        Objects.requireNonNull(context);
        Resources.Theme theme = context.getTheme();
        // With resolveRefs set to true, typedValue.data holds the final colour value. The same
        // TypedValue is reused for the second attribute.
        theme.resolveAttribute(R.attr.colorAccentLight, typedValue, true);
        accentColor = typedValue.data;

        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        textColor = typedValue.data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "settings" file holds both the user's options and every cached data string this
        // class parses.
        prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        domain=prefs.getString("domain","weather.example");
        MainActivityFragment.language=prefs.getString("lang","");

        // The raw display size in pixels. The chart views size themselves from these fields, so
        // they must be set before any chart is constructed.
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x;
        displayHeight = size.y;
        density = getResources().getDisplayMetrics().density;

        // Page 0 can be rebuilt while rootView still holds the previous view. Its list is cleared
        // first, and checkUpdate is only triggered for the first build.
        if (pageNumber == 0){
            boolean newInit = false;
            if (rootView != null) {
                try {
                    ((DayForecastAdapter)forecastList.getAdapter()).clear();
                    ((DayForecastAdapter)forecastList.getAdapter()).notifyDataSetChanged();
                } catch (NullPointerException e) {
                }
            } else{
                newInit = true;
            }

            // The layout depends on the application's package name. The same check at the ad block
            // decides whether a banner is shown.
            rootView = inflater.inflate(getActivity().getApplication().getPackageName().equals("com.talbebex.meteo") ? R.layout.new_main_fragment: R.layout.new_main_fragment2, null);

            forecastList = rootView.findViewById(R.id.forecast_list);
            setupForecastList();

            // cityIndex comes from MainActivity and selects the per-city keys "status-N" and
            // "fcstAll-N".
            int idx = ((MainActivity) getActivity()).cityIndex;
            long status = prefs.getLong("status-"+idx,0);
            // The status is stored in seconds, so it is multiplied by 1000 to get the milliseconds
            // Date expects. A value of 0 means no update was stored, and "n/a" is shown instead.
            Date updateTime =new Date(status* 1000L);
            try {
                // Formats as day.month.year, then hour:minute on a 24-hour clock. Locale.UK keeps
                // the digits and separators fixed whatever the device language is.
                String f = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.UK).format(updateTime);
                if (status != 0) {
                    ((TextView) rootView.findViewById(R.id.upd)).setText(f);
                } else {
                    ((TextView) rootView.findViewById(R.id.upd)).setText("n/a");
                }
            } catch (Exception e) {
            }
            if (newInit)((MainActivity) getActivity()).checkUpdate(); //request a data update only when the view is first created

            if (getActivity().getApplication().getPackageName().equals("com.talbebex.meteo")) {
                rootView.findViewById(R.id.adView1).setVisibility(View.VISIBLE);
                // The work starts on a new thread. loadAds posts the view work back to the UI
                // thread, because views may only be touched there.
                new Thread(() -> {
                    loadAds();
                }).start();
            }

            // The chart block runs only when the summary for this city is cached. PrecipChartView
            // picks its rows by the "spinner" preference rather than by cityIndex.
            String fc = prefs.getString("fcstAll-"+idx, "");
            mgMainVisible = prefs.getBoolean("mgMain",true);

            if (!fc.isEmpty()) {

                LinearLayout mgMainParent = rootView.findViewById(R.id.mg_main_parent);
                LinearLayout mgMainContainer = rootView.findViewById(R.id.mg_main_container);
                LinearLayout mgMainBottom = rootView.findViewById(R.id.mg_main_bottom);
                ImageButton mgWin = rootView.findViewById(R.id.main_mg_wind);
                ImageButton mgPre = rootView.findViewById(R.id.main_mg_pre);
                TextView mgUnit = rootView.findViewById(R.id.main_mg_unit);

                // Stored as "win" or "pre". Any other value highlights neither button, yet still
                // builds a chart that PrecipChartView draws as precipitation, since only "win" is
                // treated specially.
                String type = prefs.getString("mgMain_type","pre");
                if (type.equals("win")) {
                    mgWin.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    mgWin.invalidate();
                    mgPre.getBackground().clearColorFilter();
                    mgPre.invalidate();
                    // The wind unit is "м/с" while wind_ms is true. Otherwise it is the string
                    // resource looked up by name, which keeps the label in line with the 3.6
                    // factor used in parseSummary.
                    mgUnit.setText(prefs.getBoolean("wind_ms", true) ? "м/с" : getResources().getString(getResources().getIdentifier("opt_app_units_wind_km", "string", getActivity().getPackageName())));
                } else if (type.equals("pre")) {
                    mgPre.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    mgPre.invalidate();
                    mgWin.getBackground().clearColorFilter();
                    mgWin.invalidate();
                    mgUnit.setText("мм");
                }

                mgWin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (barChartView != null) {
                            barChartView = null;
                        }
                        LinearLayout mgMainContainer = rootView.findViewById(R.id.mg_main_container);
                        // The constructor sets chartHeight before addView reads it two lines
                        // below. removeAllViews keeps exactly one chart in the container.
                        barChartView = new PrecipChartView(mgMainContainer.getContext(), "win");
                        mgMainContainer.removeAllViews();
                        mgMainContainer.addView(barChartView, displayWidth - (int) (marginDp * density), chartHeight);

                        mgWin.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                        mgWin.invalidate();
                        mgPre.getBackground().clearColorFilter();
                        mgPre.invalidate();
                        // Saved so the next build of page 0 starts with the same chart type.
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("mgMain_type", "win");
                        e.apply();

                        String unit = prefs.getBoolean("wind_ms", true) ? "м/с" : getResources().getString(getResources().getIdentifier("opt_app_units_wind_km", "string", getActivity().getPackageName()));
                        mgUnit.setText(unit);
                    }
                });

                mgPre.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mgPre.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                        mgPre.invalidate();
                        mgWin.getBackground().clearColorFilter();
                        mgWin.invalidate();
                        if (barChartView != null) {
                            barChartView = null;
                        }
                        LinearLayout mgMainContainer = rootView.findViewById(R.id.mg_main_container);
                        barChartView = new PrecipChartView(mgMainContainer.getContext(), "pre");
                        mgMainContainer.removeAllViews();
                        mgMainContainer.addView(barChartView, displayWidth - (int) (marginDp * density), chartHeight);
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("mgMain_type", "pre");
                        e.apply();
                        mgUnit.setText("мм");
                    }
                });

                // The chart is collapsed by giving its parent a height of 0 rather than hiding it,
                // so the toggle below can restore it by setting a height again.
                if (!mgMainVisible){
                    ViewGroup.LayoutParams layoutParams = mgMainParent.getLayoutParams();
                    layoutParams.height = 0;
                    mgMainParent.setLayoutParams(layoutParams);
                }

                if (barChartView != null) {
                    barChartView = null;
                }
                barChartView = new PrecipChartView(mgMainContainer.getContext(), type);
                mgMainContainer.addView(barChartView, displayWidth - (int) (marginDp * density), chartHeight);
                mgMainBottom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinearLayout mgMainParent = rootView.findViewById(R.id.mg_main_parent);
                        ViewGroup.LayoutParams layoutParams=mgMainParent.getLayoutParams();
                        if (mgMainVisible){
                            mgMainVisible = false;
                            layoutParams.height = 0;
                        } else{
                            mgMainVisible = true;
                            // Restores the height most recently written by a chart constructor,
                            // which is the height of the chart already in the container.
                            layoutParams.height = chartHeight;
                        }
                        mgMainParent.setLayoutParams(layoutParams);
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("mgMain",mgMainVisible);
                        e.apply();
                    }
                });

            }
        }

        if (pageNumber == 1) {
            rootView = inflater.inflate(R.layout.page_fragment_forecast, null);
            LinearLayout chartFrame = rootView.findViewById(R.id.forecast_chart_frame);
            if (forecastChartView != null) {
                forecastChartView = null;
            }
            // The constructor sets chartHeight, which addView on the next line uses as the frame
            // height.
            forecastChartView = new ForecastChartView(chartFrame.getContext());
            chartFrame.addView(forecastChartView, displayWidth, chartHeight);
        }

        if (pageNumber == 2) {
            // Stays 0 when no forecast is cached, and then "metar24h-0" is the key read below.
            int idx=0;
            rootView = inflater.inflate(R.layout.page_fragment_other, null);

            if (prefs.contains("fcst16")|| prefs.contains("fcst16-0")) {
                idx = prefs.getInt("spinner", 0);
                metarRaw = prefs.getString("metar-"+idx,"");
                if(metarRaw.isEmpty())metarRaw = prefs.getString("metar","");
            }
            // Returning null gives this page no view when no readings are cached. The same happens
            // below when the 24-hour data is missing or has fewer than 7 rows.
            if (metarRaw.isEmpty()) return null;
            fillMetarTable();

            metar24Raw = prefs.getString("metar24h-"+idx, "");
            if(metar24Raw.isEmpty())return null;

            // Row 0 holds the time labels, rows 1 to 3 the three line series, rows 4 and 5 the two
            // parts of the "w" row, and row 6 the codes used for the icons in the "t" row.
            String[] metars = metar24Raw.split("<br>");
            if (metars.length <7) return null;
            // Built in the "values;extra" form that MetarRowChartView splits for rowType "w". Row
            // 5 becomes the bar values and row 4 the arrow angles.
            String dailyR = metars[5] + ";" + metars[4];
            String weather24 = metars[6];
            String pr24 = metars[3];
            String hu24 = metars[2];
            String t24 = metars[1];
            String d24 = metars[0];

            LinearLayout frame = rootView.findViewById(R.id.metar_t24h);
            // Java evaluates arguments left to right, so the constructor has already updated
            // chartHeight when it is passed as this frame's height.
            frame.addView(new MetarRowChartView(frame.getContext(), t24,d24,weather24, Color.RED,1, "t"), displayWidth, chartHeight);
            frame = rootView.findViewById(R.id.metar_h24h);
            frame.addView(new MetarRowChartView(frame.getContext(), hu24,d24,weather24, Color.argb(255, 0, 128, 255),1, "h"), displayWidth, chartHeight);
            frame = rootView.findViewById(R.id.metar_p24h);
            TextView metarP = rootView.findViewById(R.id.metar_row_10);
            // A pressure series starting with "?" hides both the chart frame and its title row.
            if (!pr24.startsWith("?")) {
                frame.addView(new MetarRowChartView(frame.getContext(), pr24, d24, weather24, Color.argb(255, 0, 170, 0), 1, "p"), displayWidth, chartHeight);
            } else{
                frame.setVisibility(View.GONE);
                metarP.setVisibility(View.GONE);
            }
            frame = rootView.findViewById(R.id.metar_w24h);
            // lineMode 2 makes this row draw bars from zero instead of a line.
            frame.addView(new MetarRowChartView(frame.getContext(), dailyR, d24, weather24, Color.argb(255, 0, 170, 0), 2, "w"), displayWidth, chartHeight);
        }

        if (pageNumber == 3) {
            rootView = inflater.inflate(R.layout.page_fragment_sea, null);
            // Clears the adapter left from the previous build of this page, if there was one.
            SimpleTextAdapter adapter = seaTempList != null ? (SimpleTextAdapter) seaTempList.getAdapter() : null;
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
            if (prefs.contains("seatemp")) {
                // The format is a header text followed by "name,value" entries, all separated by
                // ";". For example, "Head;A,18;B,?" shows "Head" and one item, A with "18°".
                // Entries with value "?" or an empty value are skipped.
                String[] data = prefs.getString("seatemp", "").split(";");
                for (int i = 1; i < data.length; i++) {
                    String name = data[i].split(",")[0];
                    String t = data[i].split(",")[1];
                    if(!t.equals("?") && !t.equals(""))seaTempItems.add(new LabelValue(name,t+"°"));
                }
                // The header view is found by its resource name, "seatxt2".
                int resourceId = rootView.getResources().getIdentifier("seatxt2", "id", getActivity().getPackageName());
                ((TextView) rootView.findViewById(resourceId)).setText(data[0]);
            }
            seaTempList = rootView.findViewById(R.id.seatemp_list);
            SimpleTextAdapter adapter1 = (SimpleTextAdapter) seaTempList.getAdapter();
            if (adapter1 != null) {
                adapter1.clear();
                adapter1.notifyDataSetChanged();
            }
            SimpleTextAdapter adapter2 = new SimpleTextAdapter(getActivity().getBaseContext(), seaTempItems);
            seaTempList.setAdapter(adapter2);
        }

        if (pageNumber == 4) {
            // Gets the MapView from the XML layout and creates it
            rootView = inflater.inflate(R.layout.map_fragment, container, false);
            mapViewMain = rootView.findViewById(R.id.mapView1);
            // MapView must receive the lifecycle calls itself. It is created and resumed right
            // after inflation.
            mapViewMain.onCreate(savedInstanceState);
            mapViewMain.onResume();

            try {
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Camera, marker and layers are set once the map object arrives asynchronously, and
            // weatherMap is only assigned at that point.
            mapViewMain.getMapAsync(googleMap -> {
                weatherMap = googleMap;
                googleMap.getUiSettings().setAllGesturesEnabled(true);
                LatLng loc_ = new LatLng(49.0275, 31.482778);
                CameraPosition cameraPos = new CameraPosition.Builder().target(loc_).zoom(5).bearing(0).tilt(0).build();
                weatherMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                // "coo" holds "lat,lon" and "cityname" holds "a,b,c". The marker gets the first
                // name part as its title and "b, c" as its snippet. A "coo" of 4 characters or
                // fewer is skipped.
                if (prefs.contains("coo")) {
                    String coo = prefs.getString("coo", "");
                    String name = prefs.getString("cityname", "");
                    if (coo.length() > 4) {
                        String lat = coo.split(",")[0];
                        String lon = coo.split(",")[1];
                        String[] cit = name.split(",");
                        LatLng ll = new LatLng(Float.parseFloat(lat), Float.parseFloat(lon));
                        weatherMap.addMarker(new MarkerOptions().position(ll).title(cit[0]).snippet(cit[1]+", "+cit[2]));
                    }
                }
                try {
                    if (isNetworkAvailable()) {
                        // The alert layer is loaded from the bundled raw resource at start-up when
                        // online, and the flags are set so toggleLayer later sees it as on. The
                        // button was already given accentColor at setup.
                        alertLayer = new KmlLayer(weatherMap, R.raw.w_alerts, getActivity().getApplicationContext());
                        alertLayer.addLayerToMap();
                        windLayerOn = false;
                        cloudLayerOn = false;
                        alertLayerOn = true;
                    }
                }
                catch (Exception e){
                }
            });
            // The buttons map to layers as follows: alerts to 2, clouds to 1 and wind to 3, all
            // through toggleLayer.
            Button b1 = rootView.findViewById(R.id.butalert);
            b1.setBackgroundColor(accentColor);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleLayer(2);
                }
            });
            Button b2 = rootView.findViewById(R.id.butclouds);
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleLayer(1);
                }
            });
            Button b3 = rootView.findViewById(R.id.butwind);
            b3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleLayer(3);
                }
            });
            ImageView b4 = rootView.findViewById(R.id.butreload);
            b4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadLayers();
                }
            });

        }
        if (pageNumber == 5) {
            // The forecast map always starts at step 3, the lowest one changeStep allows.
            forecastIndex = 3;
            // A placeholder array, so updateMarkers always has an array to clear before its first
            // real set.
            markers = new Marker[10];
            rootView = null;
            rootView = inflater.inflate(R.layout.map_fragment2, container, false);
            // The progress bar belongs to the activity, so every page-5 load shows and hides the
            // same bar.
            progressBar = getActivity().findViewById(R.id.progressBar1);
            // Gets the MapView from the XML layout and creates it
            mapViewMain = rootView.findViewById(R.id.mapView2);
            mapViewMain.onCreate(Bundle.EMPTY);
            mapViewMain.onResume();

            try {
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            RadioButton temp = rootView.findViewById(R.id.radioTemp);
            RadioButton wind = rootView.findViewById(R.id.radioWind);
            // On the first build tempMode is false, so the wind radio button starts checked and
            // the wind base layer is loaded.
            if (tempMode) temp.setChecked(true);
            else wind.setChecked(true);
            CheckBox c1 = rootView.findViewById(R.id.checkBox1);
            CheckBox c2 = rootView.findViewById(R.id.checkBox2);
            c1.setChecked(layerTwoOn);
            c2.setChecked(layerThreeOn);
            // The new map starts with no overlays. Clearing the references makes a later checkbox
            // change load an overlay rather than remove one.
            layerTwo=null;
            layerThree=null;

            mapViewMain.getMapAsync(googleMap -> {
                forecastMap = googleMap;
                googleMap.getUiSettings().setAllGesturesEnabled(true);
                LatLng loc_ = new LatLng(53.717214, 28.303442);
                CameraPosition cameraPos = new CameraPosition.Builder().target(loc_).zoom(4).bearing(0).tilt(0).build();
                forecastMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                if (prefs.contains("coo")) {
                    String coo = prefs.getString("coo", "");
                    String name = prefs.getString("cityname", "");
                    if (coo.length() > 4) {
                        String lat = coo.split(",")[0];
                        String lon = coo.split(",")[1];
                        String[] cit = name.split(",");
                        LatLng ll = new LatLng(Float.parseFloat(lat), Float.parseFloat(lon));
                        forecastMap.addMarker(new MarkerOptions().position(ll).title(cit[0]).snippet(cit[1]+", "+cit[2]));
                    }
                }
                try {
                    if (isNetworkAvailable()) {
                        // back is 1 here, so layers 5 and 6 are always loaded and never toggled
                        // off.
                        if (temp.isChecked()) {
                            loadKmlLayer(4, 1);
                        } else {
                            loadKmlLayer(3, 1);
                        }
                        if (c1.isChecked()) {
                            loadKmlLayer(5, 1);
                        }
                        if (c2.isChecked()) {
                            loadKmlLayer(6, 1);
                        }
                        // Both requests use the current step. Their results are kept in
                        // pressureMarkerData and temperatureLabelData so changeStep can reuse them.
                        fetchData(scheme + "://" + domain + "/Android/hilo.php", 1);
                        fetchData(scheme + "://" + domain + "/Android/list.php", 2);
                    }
                }
                catch (Exception e){
                }
            });

            ImageView b1 = rootView.findViewById(R.id.b1);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // b1 steps backward and b2 steps forward.
                    changeStep(false);
                }
            });
            ImageView b2 = rootView.findViewById(R.id.b2);
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeStep(true);
                }
            });

            ((RadioGroup) rootView.findViewById(R.id.RadioGroup1)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, final int checkedId) {
                    // Changing the base type reloads the base layer for the current step, and the
                    // colour strip with it.
                    switch (checkedId) {
                        case R.id.radioTemp:
                            loadKmlLayer(4,0);
                            break;
                        case R.id.radioWind:
                            loadKmlLayer(3,0);
                            break;
                        default:
                            break;
                    }
                }

            });

            c1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isChecked is not used. loadKmlLayer decides between removing and loading by
                    // whether the overlay currently exists.
                    loadKmlLayer(5, 0);
                }
            });
            c2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    loadKmlLayer(6, 0);
                }
            });

        }


        if (pageNumber ==0) {
            mainRefresh = rootView.findViewById(R.id.swiperefresh1);
            mainRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((MainActivity) getActivity()).fetchForecast(false);
                    // The spinner is dismissed at once. The fetch itself runs in MainActivity.
                    mainRefresh.setRefreshing(false);
                }
            });
        }
        if (pageNumber ==2) {
            detailRefresh = rootView.findViewById(R.id.swiperefresh2);
            detailRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((MainActivity) getActivity()).fetchMetar(false);
                    detailRefresh.setRefreshing(false);
                }
            });
        }
        if (pageNumber ==30) {
            listRefresh = rootView.findViewById(R.id.swiperefresh3);
            listRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshRequested = true;
                }
            });
        }
        if (pageNumber ==3) {
            seaRefresh = rootView.findViewById(R.id.swiperefresh4);
            seaRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    seaRefreshRequested = true;
                    ((MainActivity) getActivity()).fetchSeaTemp(false);
                    seaRefresh.setRefreshing(false);
                }
            });
        }

        // For a page number without a branch, rootView keeps its previous value, which is null on
        // the first build.
        return rootView;
    }


    /**
     * Returns the smallest whole text size at which the text is at least targetWidth wide. It
     * starts at 1 and steps by 1, so a target of zero or less returns 1.
     */
    private int measureTextSize(String text, float targetWidth) {
        Paint paint = new Paint();
        int textSize = 0;
        do {
            textSize++;
            paint.setTextSize(textSize);
        } while (paint.measureText(text) < targetWidth);
        return textSize;
    }

    /**
     * Mirrors the "mgMain" preference and is flipped by the collapse toggle on page 0.
     */
    boolean mgMainVisible = true;

    /**
     * Prefers the "fcst16-<spinner>" entry and falls back to "fcst16". When both are empty it
     * returns before an adapter or click handler is set.
     */
    void setupForecastList(){
        if (prefs.contains("fcst16")|| prefs.contains("fcst16-0")) {
            int idx = prefs.getInt("spinner", 0);
            forecastRaw = prefs.getString("fcst16-"+idx,"");
            if(forecastRaw.isEmpty())forecastRaw = prefs.getString("fcst16","");
            cityName = prefs.getString("cityname","");
        }
        if(forecastRaw.isEmpty())return;

        parseForecast();

        forecastAdapter = new DayForecastAdapter(getContext(), forecastItems);
        forecastList.setAdapter(forecastAdapter);
        forecastList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    Intent in = new Intent(getActivity(), DayActivity.class);
                    // DayActivity receives the tapped row position as a string extra under "dayn".
                    in.putExtra("dayn", "" + position);
                    getActivity().startActivity(in);
                }
            }
        );

    }

    /**
     * The banner width is the window width minus 10 px, in dp. API 30+ uses the current window
     * bounds. Any failure falls back to AdSize.BANNER.
     */
    public AdSize getAdSize() {
        AdSize adSize;
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // For example, with widthPixels 1080 and density 2.75, the width is 1070 px, and 1070
            // / 2.75 = 389.09 is truncated to a 389 dp banner.
            int displayWidth = displayMetrics.widthPixels - 10;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                displayWidth = requireActivity().getWindowManager().getCurrentWindowMetrics().getBounds().width() - 10;
            }

            float density = displayMetrics.density;
            int adWidth = (int) (displayWidth / density);

            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireActivity().getBaseContext(), adWidth);
        } catch (Exception e) {
            adSize = AdSize.BANNER;
        }
        return adSize;
    }

    /**
     * An empty callback. initialize requires a listener, and nothing here waits on it.
     */
    private static void onAdsInitialized(InitializationStatus status) {
    }

    private void loadAds() {
        // Runs on the worker thread started in onCreateView, so the initialize call stays off the
        // UI thread.
        MobileAds.initialize(rootView.getContext(),
                MainActivityFragment::onAdsInitialized);
        try {
            // requireActivity throws IllegalStateException once the fragment is detached. Catching
            // it lets the worker thread end without crashing.
            requireActivity().runOnUiThread(this::showBannerAd);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Must run on the UI thread. Clearing the container first keeps at most one AdView in it
     * across repeated calls.
     */
    public void showBannerAd() {
        LinearLayout adContainerView = rootView.findViewById(R.id.adView1);
        // Creates an AdView and sets the ad unit ID on it.
        adView = new AdView(rootView.getContext());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(getAdSize());
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    /**
     * Routes the result by type. Type 1 updates the pressure markers, type 2 the temperature label
     * and type 3 the colour strip. Each path caches the body so changeStep can reuse it.
     */
    public void fetchData(final String url, int type) {
        new HttpTask(getActivity()) {
            @Override
            public String doInBackground(String p) {
                return "";
            }

            @Override
            public void onPostExecute(String result) {
                // "err" marks a failed request, and every view stays unchanged.
                if (result.equals("err")) return;
                try {
                    // Bodies of 100 characters or fewer for types 1 and 2, or 30 or fewer for type
                    // 3, are ignored. A parse error on any path is swallowed by the catch.
                    if (type == 1 && result.length() > 100) {
                        updateMarkers(result);
                        pressureMarkerData = result;
                    }
                    if (type == 2 && result.length() > 100) { //labels
                        temperatureLabelData = result;
                        showTemperatureLabel();
                    }
                    if (type == 3 && result.length() > 30) {
                        colorStripData = result;
                        showColorStrip();
                    }
                } catch (Exception e){
                }
            }
        }.execute(url);
    }

    private boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself as connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
    }

    /**
     * Takes row forecastIndex - 3 of the "<br>"-separated response. Each ";" entry there is
     * "kind,lat,lon,value". For example, at step 3 the entry "L,50.1,30.5,995" becomes a marker
     * titled with mb_low plus ": 995мБар" and the ic_pointlight icon. Every other kind gets
     * mb_high and ic_point.
     */
    private void updateMarkers(String response) {
        String[] tabs = response.split("<br>");
        String[] columns = tabs[forecastIndex - 3].split(";");
        for (int i = 0; i < markers.length; i++) {
            Marker marker = markers[i];
            if (marker != null) {
                marker.remove();
            }
        }
        // The array is resized to the number of entries, so the next call removes exactly the
        // markers placed here.
        markers = new Marker[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String[] sep = columns[i].split(",");
            String info;
            if (sep[0].equals("L")) {
                info = getResources().getString(R.string.mb_low) + ": " + sep[3] + "мБар";
            } else {
                info = getResources().getString(R.string.mb_high) + ": " + sep[3] + "мБар";
            }
            LatLng ll = new LatLng(Float.parseFloat(sep[1]), Float.parseFloat(sep[2]));
            if (sep[0].equals("L")) {
                markers[i] = forecastMap.addMarker(new MarkerOptions().position(ll).title(info).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pointlight)));
            } else {
                markers[i] = forecastMap.addMarker(new MarkerOptions().position(ll).title(info).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_point)));
            }
        }
    }

    /**
     * Each layer that is on is switched off and then on again, which reloads it. For wind, the
     * second toggle starts an asynchronous load, so windLayerOn stays false until that load
     * completes.
     */
    private void reloadLayers() {
        if(cloudLayerOn){
            toggleLayer(1);
            toggleLayer(1);
        }
        if(alertLayerOn){
            toggleLayer(2);
            toggleLayer(2);
        }
        if(windLayerOn){
            toggleLayer(3);
            toggleLayer(3);
        }
    }

    private void toggleLayer(int layer) {
        // While offline, nothing changes, not even the button colours.
        if(!isNetworkAvailable())return;
        if (layer == 1) {
            Button b1 = rootView.findViewById(R.id.butclouds);
            try {
                if (cloudLayerOn) {
                    cloudLayer.removeLayerFromMap();
                    cloudLayerOn = false;
                    b1.setBackgroundColor(textColor);
                } else {
                    // The cloud and alert layers come from bundled raw resources. Only the wind
                    // layer is fetched from the server.
                    cloudLayer = new KmlLayer(weatherMap, R.raw.w_clouds, getActivity().getApplicationContext());
                    cloudLayer.addLayerToMap();
                    cloudLayerOn = true;
                    b1.setBackgroundColor(accentColor);
                }
            } catch (Exception e) {
            }
        }
        if (layer == 2) {
            Button b1 = rootView.findViewById(R.id.butalert);
            try {
                if (alertLayerOn) {
                    alertLayer.removeLayerFromMap();
                    alertLayerOn = false;
                    b1.setBackgroundColor(textColor);
                } else {
                    alertLayer = new KmlLayer(weatherMap, R.raw.w_alerts, getActivity().getApplicationContext());
                    alertLayer.addLayerToMap();
                    alertLayerOn = true;
                    b1.setBackgroundColor(accentColor);
                }
            } catch (Exception e) {
            }
        }
        if (layer == 3) {
            Button b1 = rootView.findViewById(R.id.butwind);
            try {
                if (windLayerOn) {
                    windLayer.removeLayerFromMap();
                    windLayerOn = false;
                    b1.setBackgroundColor(textColor);
                } else {
                    // The wind layer loads asynchronously. The flag and the button colour are set
                    // in loadWindLayer's onPostExecute.
                    loadWindLayer();
                }
            }
            catch (Exception e){
            }
        }
    }

    /**
     * layer 3 or 4 loads the base layer, as wind ("-g") or temperature ("-t"). Layers 5 and 6 are
     * the overlays "-o" and "-p". back 0 lets an existing overlay be removed, while back 1 always
     * reloads it.
     */
    private void loadKmlLayer(int layer, int back) {
        if(!isNetworkAvailable())return;
        // Hidden again in the tile task's onPostExecute, or directly in the overlay removal
        // branches below.
        progressBar.setVisibility(View.VISIBLE);
        if (layer == 3) {
            try {
                layerOneReady = false;
                // At step 5 this loads "/load/fcstMap/5-g.kml", and the same file name is passed
                // to kmllev.php to get the colour strip.
                loadTileLayer(scheme + "://" + domain + "/load/fcstMap/" + forecastIndex + "-g.kml", 1,back);
                fetchData(scheme + "://" + domain + "/Android/kmllev.php?kml=" + forecastIndex + "-g.kml", 3);
                windMode = true;
                tempMode = false;
            }
            catch (Exception e){
            }
        }
        if (layer == 4) {
            try {
                layerOneReady = false;
                loadTileLayer(scheme + "://" + domain + "/load/fcstMap/" + forecastIndex + "-t.kml", 1,back);
                fetchData(scheme + "://" + domain + "/Android/kmllev.php?kml=" + forecastIndex + "-t.kml", 3);
                tempMode = true;
                windMode = false;
            }
            catch (Exception e){
            }
        }
        if (layer == 5) {
            try {
                // With back 0 and the overlay present, this is a switch-off. In every other case
                // the overlay is loaded for the current step.
                if (layerTwo != null && back == 0) {
                    layerTwo.removeLayerFromMap();
                    layerTwo = null;
                    layerTwoOn = false;
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    layerTwoReady = false;
                    loadTileLayer(scheme + "://" + domain + "/load/fcstMap/" + forecastIndex + "-o.kml", 2, back);
                    layerTwoOn = true;
                }
            }
            catch (Exception e){
            }
        }
        if (layer == 6) {
            try {
                if (layerThree != null && back == 0) {
                    layerThree.removeLayerFromMap();
                    layerThree = null;
                    layerThreeOn = false;
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    // Overlay three has no ready flag. It is added as soon as it arrives, whether
                    // or not a base layer is on the map.
                    loadTileLayer(scheme + "://" + domain + "/load/fcstMap/" + forecastIndex + "-p.kml", 3, back);
                    layerThreeOn = true;
                }
            }
            catch (Exception e){
            }
        }
    }
    /**
     * Moves the forecast map one forecast step. forecastIndex stays within 3..38: forward stops at
     * 38, and backward at 3 returns without loading. While any tile load from the previous step is
     * pending (pendingLoads > 0), the call does nothing, so steps cannot pile up.
     */
    void changeStep(boolean forward) {
        if (tempMode) {
            tempMode = true;
            windMode = false;
        }
        if (pendingLoads > 0) return;
        previousLayerTwo = null;
        // One pending load is counted for the base layer, and one more for each overlay that is
        // switched on below, but only when online, since offline no load starts. Each load
        // decrements the count when it finishes or fails.
        boolean online = isNetworkAvailable();
        // For example, online with temperature mode and overlay two on, the count is 1 here and
        // rises to 2 below. After both loads finish it returns to 0 and the next step is allowed.
        pendingLoads = online && (tempMode || windMode) ? 1 : 0;
        if (forward) {
            // At 38 the index does not change, but the loads below still run and reload step 38.
            if (forecastIndex < 38) forecastIndex++;
        } else {
            // Backing up from the lowest step clears the count, since no load is started.
            if (forecastIndex <= 3) {
                pendingLoads = 0;
                return;
            }
            forecastIndex--;
        }
        // loadKmlLayer sets one of tempMode and windMode and clears the other, so after any base
        // load at most one of these calls runs.
        if (tempMode) loadKmlLayer(4,1);
        if (windMode) loadKmlLayer(3,1);
        if (layerTwoOn) {
            loadKmlLayer(5,1);
            if (online) pendingLoads++;
        }
        if (layerThreeOn) {
            loadKmlLayer(6,1);
            if (online) pendingLoads++;
        }
        // Redraws the pressure markers from the cached response using the row for the new index.
        if (pressureMarkerData != null && pressureMarkerData.length() > 100) {
            updateMarkers(pressureMarkerData);
        }
        if (temperatureLabelData != null) {
            showTemperatureLabel();
        }
    }

    public void loadTileLayer(String url, int layer, int back) {
        // Layer loads report back through this subclass: doInBackground returns "err" when the stream or parse
        // fails, and onPostExecute checks for that before touching any map layer.
        new HttpTask(getActivity(),false) {
            // Holds the parsed layer from doInBackground until onPostExecute installs it.
            KmlLayer tempLayer;

            @Override
            public String doInBackground(String p) {
                try {
                    InputStream stream = new URL(url).openStream();
                    tempLayer = new KmlLayer(forecastMap, stream,getActivity().getApplicationContext() );

                } catch (Exception ex) {
                    // A failed load still decrements the count. Otherwise changeStep would stay
                    // blocked for good.
                    pendingLoads--;
                    return "err";
                }
                return "";
            }

            @Override
            public void onPostExecute(String result) {
                // Hidden on both success and failure.
                progressBar.setVisibility(View.INVISIBLE);
                if (result.equals("err")) {
                    return;
                }
                try {
                    if (layer == 1) {
                        // The old base layer is removed before the new one is added, so only one
                        // base layer is ever on the forecast map.
                        if (layerOne != null) {
                            layerOne.removeLayerFromMap();
                            layerOne = null;
                        }
                        layerOne = tempLayer;
                        layerOne.addLayerToMap();
                        layerOneReady = true;
                        // If overlay two was reloaded in this round and arrived before the base
                        // layer, it is added now, after the new base, and the overlay it replaced
                        // is removed.
                        if (layerTwo != null && back==1 && layerTwoReady) {
                            if(previousLayerTwo!=null)previousLayerTwo.removeLayerFromMap();
                            layerTwo.addLayerToMap();
                        }
                        pendingLoads--;
                    }
                    if (layer == 2) {
                        // If the base layer is not ready yet, the overlay is only stored. The
                        // base-layer branch adds it once the base arrives.
                        if (layerOneReady) {
                            if(layerTwo!=null)layerTwo.removeLayerFromMap();
                            tempLayer.addLayerToMap();
                        }
                        // The replaced overlay is remembered so a later base-layer install can
                        // remove it from the map.
                        previousLayerTwo = layerTwo;
                        layerTwo = tempLayer;
                        pendingLoads--;
                        layerTwoReady = true;
                    }
                    if (layer == 3) {
                        if(layerThree!=null)layerThree.removeLayerFromMap();
                        layerThree = tempLayer;
                        layerThree.addLayerToMap();
                        pendingLoads--;
                    }
                } catch (Exception e){
                }
                // Dropping the reference makes sure a later onPostExecute call cannot install the same layer
                // twice.
                tempLayer = null;
            }
        }.execute(url);
    }
    /**
     * Fetches the wind layer from ts.php for the weather map. Only a successful load sets
     * windLayerOn and lights the button.
     */
    public void loadWindLayer() {
        progressBar = getActivity().findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);
        new HttpTask(getActivity(),false) {
            @Override
            public String doInBackground(String p) {
                try {
                    InputStream stream = new URL(p).openStream();
                    pendingWindLayer = new KmlLayer(weatherMap, stream, requireActivity().getApplicationContext());
                } catch (Exception ex) {
                    // On failure the previous wind reference is dropped and the flag is left
                    // unchanged.
                    windLayer = null;
                    return "err";
                }
                return "";
            }

            @Override
            public void onPostExecute(String result) {
                progressBar.setVisibility(View.INVISIBLE);
                if (result.equals("err")) {
                    return;
                }
                try {
                    windLayer = pendingWindLayer;
                    windLayer.addLayerToMap();
                    windLayerOn = true;
                    Button b1 = rootView.findViewById(R.id.butwind);
                    b1.setBackgroundColor(accentColor);
                } catch (Exception e){
                }
            }
        }.execute(scheme + "://" + domain+"/Android/ts.php?an=1");
    }

    /**
     * Each ";" item is "hexcolour,text". Cells are equal width with a 5 px left margin. For
     * example, a 1080 px display and 10 items give (1080 - 50) / 10 = 103 px per cell.
     */
    void showColorStrip() {
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        String[] items = colorStripData.split(";");
        int itemW = (width - 5 * items.length) / items.length;
        LinearLayout frame = rootView.findViewById(R.id.spitemp_frame);
        frame.setOrientation(LinearLayout.HORIZONTAL);
        frame.removeAllViews();
        for (String item : items) {
            String[] tab = item.split(",");
            LinearLayout.LayoutParams lltrparam = new LinearLayout.LayoutParams(itemW, ViewGroup.LayoutParams.WRAP_CONTENT);
            lltrparam.setMargins(5, 0, 0, 0);

            TextView txt = new TextView(getContext());

            txt.setText(tab[1]);
            String col = tab[0];
            // The colour comes without "#", so it is prefixed here before parsing.
            txt.setBackgroundColor(Color.parseColor("#" + col));
            txt.setTextColor(Color.parseColor("#ffffff"));
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);

            txt.setLayoutParams(lltrparam);
            txt.setPadding(3, 3, 3, 3);
            txt.setGravity(Gravity.CENTER_HORIZONTAL);
            frame.addView(txt);
        }
    }

    /**
     * The label data holds 5 comma-separated fields per step, and the first field of each group is
     * shown. For example, forecastIndex 4 gives index 5 * (4 - 3) = 5.
     */
    void showTemperatureLabel() {
        String[] fields = temperatureLabelData.split(",");
        int idx = 5 * (forecastIndex - 3);
        String text = fields[idx];
        TextView tv = rootView.findViewById(R.id.labelTemp);
        tv.setText(text);
    }

    /**
     * Splits metarRaw on "*". Fields 3 to 14 fill the value cells, fields 1 and 2 go into the
     * first title, field 15 picks the icon, and the optional field 16 gives "lat,lon".
     */
    void fillMetarTable() {
        boolean mmHg = prefs.getBoolean("pres_mm", true);
        boolean wind = prefs.getBoolean("wind_ms", true);
        String press = " мБар";
        // The pressure unit follows pres_mm. When it is off, rateP below scales the raw figures
        // before this " мБар" suffix is added.
        if (mmHg) press = " мм.рт.ст.";
        String windS = wind ? " м/с" : " " + (getResources().getString(rootView.getResources().getIdentifier("opt_app_units_wind_km", "string", getActivity().getPackageName())));
        String windTxt = getResources().getString(rootView.getResources().getIdentifier("metar_wskm", "string", getActivity().getPackageName()));

        // When wind is not in m/s, or pressure not in mm, the titles are swapped for the strings
        // named metar_wskm and metar_pmb.
        if (!wind) ((TextView) rootView.findViewById(R.id.metar_w24_title)).setText(windTxt);
        windTxt = getResources().getString(rootView.getResources().getIdentifier("metar_pmb", "string", getActivity().getPackageName()));
        if (!mmHg) ((TextView) rootView.findViewById(R.id.metar_row_10)).setText(windTxt);

        // labels[i - 3] is the suffix for metars[i]. Entries 5 and 6 give the pressure unit to
        // fields 8 and 9, and entry 8 gives the wind unit to field 11. These are the same fields
        // scaled below.
        String[] labels = new String[]{"", "°", "°", "°", "%", press, press, "", windS, "", "", "", "", "", ""};
        String[] metars = metarRaw.split("\\*");
        // With fewer than 16 fields, only the "metar_not" message is written into metar_row13 and
        // nothing else is filled.
        if (metars.length<16) {
            int resourceId = rootView.getResources().getIdentifier("metar_row13", "id", getActivity().getPackageName());
            String id = getResources().getString(rootView.getResources().getIdentifier("metar_not", "string", getActivity().getPackageName()));
            ((TextView) rootView.findViewById(resourceId)).setText(id);
            return;
        }
        float rateP = 1.0F;
        float rateW = 1.0F;
        if (!mmHg) rateP = 1.333F;
        if (!wind) rateW = 3.6F;

        try {
            // For example, "760" with pres_mm off becomes 760 * 1.333 = 1013.08, shown as 1013. A
            // value that is not a number shows "n/a".
            metars[8] = "" + (int) (Integer.parseInt(metars[8]) * rateP);
        } catch (NumberFormatException e) {
            metars[8] = "n/a";
        }
        try {
            metars[9] = "" + (int) (Integer.parseInt(metars[9]) * rateP);
        } catch (NumberFormatException e) {
            metars[9] = "n/a";
        }
        try {
            // The wind speed is read as a float. For example, "5.5" with km units becomes 5.5 *
            // 3.6 = 19.8, cut to 19.
            metars[11] = "" + (int) (Float.parseFloat(metars[11]) * rateW);
        } catch (NumberFormatException e) {
            metars[11] = "n/a";
        }
        // The ids are built from counters. For example, i = 3 writes metar_row_11 and title
        // metar_row1 from string metar_1, and i = 4 writes metar_row_21, metar_row2 and metar_2.
        // The last pass, i = 14, uses metar_row_121 and metar_row12.
        int skip = 1;
        int row = 11;
        for (int i = 3; i < 15; i++) {
            String id2 = "metar_row_" + row;
            String id = "metar_row" + skip;
            String id3 = "metar_" + skip;
            int resourceId = rootView.getResources().getIdentifier(id2, "id", getActivity().getPackageName());
            ((TextView) rootView.findViewById(resourceId)).setText(metars[i] + labels[i - 3]);
            resourceId = rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName());
            id3 = getResources().getString(rootView.getResources().getIdentifier(id3, "string", getActivity().getPackageName()));
            // Only the first title gets field 2 and, in parentheses, field 1 with the "км" unit.
            if (skip == 1) id3 += " " + metars[2] + " (" + metars[1] + "км)";
            ((TextView) rootView.findViewById(resourceId)).setText(id3);
            row = row + 10;
            skip++;
        }
        // "+" and "-" are rewritten to "_1" and "_0" before the split on ".". For example, "RA.X"
        // keeps "RA" and selects ic_r.
        metars[15] = metars[15].replace("+", "_1");
        metars[15] = metars[15].replace("-", "_0");
        String weathers[] = metars[15].split("\\.");

        int bitmapResId = 0;

        // The codes are compared one by one, and "9" and "6" both map to ic_5. A code matching
        // none of them leaves the layout's icon unchanged.
        if (Objects.equals(weathers[0], "RA")) bitmapResId = R.drawable.ic_r;
        if (Objects.equals(weathers[0], "SN")) bitmapResId = R.drawable.ic_s;
        if (Objects.equals(weathers[0], "FG")) bitmapResId = R.drawable.ic_f;
        if (Objects.equals(weathers[0], "TS")) bitmapResId = R.drawable.ic_ts;
        if (Objects.equals(weathers[0], "DZ")) bitmapResId = R.drawable.ic_dz;
        if (Objects.equals(weathers[0], "HZ")) bitmapResId = R.drawable.ic_hz;
        if (Objects.equals(weathers[0], "FR")) bitmapResId = R.drawable.ic_fr;
        if (Objects.equals(weathers[0], "0")) bitmapResId = R.drawable.ic_0;
        if (Objects.equals(weathers[0], "3")) bitmapResId = R.drawable.ic_3;
        if (Objects.equals(weathers[0], "4")) bitmapResId = R.drawable.ic_4;
        if (Objects.equals(weathers[0], "0n")) bitmapResId = R.drawable.ic_0_n;
        if (Objects.equals(weathers[0], "3n")) bitmapResId = R.drawable.ic_3_n;
        if (Objects.equals(weathers[0], "4n")) bitmapResId = R.drawable.ic_4_n;
        if (Objects.equals(weathers[0], "9")) bitmapResId = R.drawable.ic_5;
        if (Objects.equals(weathers[0], "6")) bitmapResId = R.drawable.ic_5;


        if (bitmapResId > 0) ((ImageView) rootView.findViewById(R.id.metar_icon)).setImageResource(bitmapResId);

        // The 17th field is optional. When present, it is split as "lat,lon" into two text views.
        if (metars.length>16) {
            String coord[] = metars[16].split(",");
            TextView tv = rootView.findViewById(R.id.lat);
            tv.setText(coord[0]);
            TextView tv2 = rootView.findViewById(R.id.lon);
            tv2.setText(coord[1]);
        }
    }

    /**
     * Reads forecastRaw, one row per "<br>" with comma columns. Column 0 holds the date, 1 and 2
     * the temperatures, 3 the precipitation, 4 the speed, 5 the icon code, 6 to 8 flags and 9 an
     * optional second speed. Each row becomes one DayForecast appended to forecastItems.
     */
    private void parseForecast(){
        boolean wind = prefs.getBoolean("wind_ms", true);

        String windS = wind ? " м/с" : " " + (getResources().getString(getResources().getIdentifier("opt_app_units_wind_km", "string", getActivity().getPackageName())));

        float rateW = 1.0F;
        if (!wind) rateW = 3.6F;

        String[] rows = forecastRaw.split("<br>");
        String date,temp1,temp2,precip,wind1;
        int icon=0;
        for (int i = 0; i < rows.length; i++) {
            String[] cols = rows[i].split(",");
            // For example, cc = 45 selects ic_4, and a "1" in column 8 overrides it with ic_ts. A
            // cc above 100 other than 110 matches nothing, so the row keeps the previous row's
            // icon, or 0 on the first row.
            int cc = Integer.parseInt(cols[5]);
            if (cc<=5) icon=R.drawable.ic_0;
            else if (cc<=30) icon=R.drawable.ic_3;
            else if (cc<=80) icon=R.drawable.ic_4;
            else if (cc<=100) icon=R.drawable.ic_5;
            else if (cc==110) icon=R.drawable.ic_f;
            if(Integer.parseInt(cols[8])==1)icon=R.drawable.ic_ts;

            temp1 = cols[1];
            temp2 = cols[2];
            // Positive values get a "+" sign. For example, "5" shows "+5°", while "0" and "-3"
            // show "0°" and "-3°".
            if(Integer.parseInt(cols[1])>0) temp1="+"+cols[1];
            if(Integer.parseInt(cols[2])>0) temp2="+"+cols[2];
            temp1+="°";
            temp2+="°";

            precip = "";
            float pr = Float.parseFloat(cols[3]);
            // Only a positive amount is shown, with the unit on a second line. Zero leaves the
            // cell empty.
            if (pr > 0) {
                precip = cols[3] + " \nмм";
            }

            // A "1" in column 7 selects ic_wd_n. Column 6 then overrides it with ic_w for "1" or
            // ic_wd_var for "2".
            int windPic = R.drawable.ic_wd_o;
            if (Integer.parseInt(cols[7])==1) windPic = R.drawable.ic_wd_n;
            if (Integer.parseInt(cols[6])==1) windPic = R.drawable.ic_w;
            if (Integer.parseInt(cols[6])==2) windPic = R.drawable.ic_wd_var;
            String windSp2 = "";
            if(cols.length>9 && !cols[9].equals("0")) windSp2 = cols[9];

            // Keeps the first two space-separated tokens of column 0.
            date = cols[0].split(" ")[0]+" "+cols[0].split(" ")[1];

            wind1 = "-";
            try {
                // For example, "4" with km units gives (int)(4 * 3.6) = 14 followed by the unit. A
                // value that is not a number leaves "-".
                wind1 = "" + (int) (Integer.parseInt(cols[4]) * rateW) + windS; //speed, number
            }
            catch (NumberFormatException ignored) {
            }
            try {
                // When column 9 is missing or "0", windSp2 is empty, parsing throws and the cell
                // stays empty.
                windSp2 = "" + (int) (Integer.parseInt(windSp2) * rateW) + windS; //speed, number
            }
            catch (NumberFormatException ignored) {
                windSp2 = "";
            }
            forecastItems.add(new DayForecast(date,temp1,temp2,icon,precip,windPic,wind1,windSp2));
        }
    }

    /**
     * Draws one 24-hour row on page 2, as a line (lineMode 1) or as bars (lineMode 2). Depending
     * on rowType it adds weather icons ("t") or direction arrows ("w").
     */
    class MetarRowChartView extends View {

        Paint linePaint;
        Paint bluePaint;
        Paint gridPaint;
        Paint fillPaint;
        Paint greenPaint;
        Paint labelPaint;
        Paint smallLabelPaint;
        String[] extraValues;
        int lineMode = 1;
        int[] values;
        String[] labels;
        String timeValues;
        int minValue;
        int maxValue;
        int chartWidth;
        int chartHeight;
        int screenHeight;
        int gridGap;
        int leftMargin;
        int rightMargin;
        int iconWidth;
        int iconHeight;
        int rowIconWidth;
        int rowIconHeight;
        int rowHeight;
        int baseline;
        Context context;
        String rowType="";

        /**
         * A BitmapDrawable returns its own bitmap. A vector drawable is rendered into a new
         * ARGB_8888 bitmap at its intrinsic size. Any other drawable type throws.
         */
        public Bitmap drawableToBitmap(Context context, int drawableId) {
            Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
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

        /**
         * values and labels are comma lists. timeV holds per-point icon codes, type is the
         * lineMode, and rowType picks the unit conversion and the extra row drawn above.
         */
        public MetarRowChartView(Context context, String values, String labels, String timeV, int color, int type, String rowType) {
            super(context);
            this.context=context;
            boolean mmHg = prefs.getBoolean("pres_mm", true);
            if (rowType.equals("w")) {
                // For "w" the input is "values;extra". The part after ";" becomes extraValues, the
                // rotation angles for the arrows.
                String data2 = values.split(";")[1];
                values = values.split(";")[0];
                extraValues = data2.split(",");
            }
            lineMode = type;
            timeValues = timeV;
            this.rowType = rowType;
            // Values are parsed only when a forecast is cached and metar24Raw is non-empty, and
            // this.values is read further down in this constructor.
            if (prefs.contains("fcst16") || prefs.contains("fcst16-0")){
                if(!metar24Raw.isEmpty()) {
                    parseValues(values, labels);
                }
            }
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(R.attr.colorGridLine, typedValue, true);
            int gridLine = typedValue.data;

            theme.resolveAttribute(android.R.attr.textColor, typedValue, true);
            int textColor = typedValue.data;

            Display display = MainActivityFragment.this.getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            chartWidth = size.x;
            screenHeight = size.y;
            // In portrait the plot is a quarter of the display height, and in landscape it is 60
            // percent.
            if (screenHeight > chartWidth) chartHeight = MainActivityFragment.this.displayHeight / 4;
            else chartHeight = (int) (MainActivityFragment.this.displayHeight * 0.6);
            gridGap = MainActivityFragment.this.displayHeight / 8;
            leftMargin = 60;
            rightMargin = 50;

            // Both icon sizes grow with density and are capped at 64 px below.
            iconWidth = (int) (27 * MainActivityFragment.this.density / 1.7);
            iconHeight = (int) (MainActivityFragment.this.density * 32 / 1.7);
            // For example, a 1080 px width with 24 values gives (1080 - 110) / 23 = 42 in integer
            // division, and 42 / 1.5 = 28 px.
            rowIconWidth = (int) ((chartWidth - leftMargin - 50) / (this.values.length - 1) / 1.5);
            rowIconHeight = rowIconWidth;

            if (iconWidth > 64) iconWidth = 64;
            if (iconHeight > 64) iconHeight = 64;
            if (rowIconWidth > 64) rowIconWidth = 64;
            if (rowIconHeight > 64) rowIconHeight = 64;
            // With more than 20 points the icon row is made four times taller, leaving room for
            // the two staggered icon lines.
            if (this.values.length > 20) rowIconHeight = rowIconHeight*4;
            int top = rowIconHeight + chartHeight;
            baseline = top + 10;
            // Sets the height that the addView call in onCreateView uses for this frame, which is
            // 70 px below the baseline.
            MainActivityFragment.this.chartHeight = top + 80;

            // The label size is the one at which the precipType string fills two thirds of the
            // width, capped at 28.
            int textSize = measureTextSize(getResources().getString(R.string.precipType),(MainActivityFragment.this.displayWidth - leftMargin) * 2 / 3);
            if (textSize >= 28) textSize = 28;
            float density = getResources().getDisplayMetrics().density;
            // The left margin is rebuilt from the text size. The earlier 60 only affected the icon
            // width and the text measuring above. The wider margin for mbar leaves room for the
            // four-digit axis labels.
            leftMargin = textSize * 2;
            if (!mmHg) leftMargin = textSize * 3;

            linePaint = new Paint();
            linePaint.setColor(color);
            linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            linePaint.setStrokeWidth(3 * density);
            bluePaint = new Paint();
            bluePaint.setColor(Color.argb(255, 0, 128, 255));
            bluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            bluePaint.setStrokeWidth(3 * density);
            gridPaint = new Paint();
            gridPaint.setColor(gridLine);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(density);
            fillPaint = new Paint();
            fillPaint.setColor(Color.argb(255, 74, 165, 255));
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            greenPaint = new Paint();
            greenPaint.setColor(Color.argb(255, 0, 170, 0));
            greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            labelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            labelPaint.setColor(textColor);
            labelPaint.setTextSize(textSize);

            smallLabelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            smallLabelPaint.setColor(textColor);
            smallLabelPaint.setTextSize(17);
        }

        /**
         * Missing entries ("?" or empty) become 9999 and do not count towards minValue or
         * maxValue.
         */
        private void parseValues(String values, String labels) {

            String[] temp = values.split(",");
            this.labels = labels.split(",");
            this.values = new int[temp.length];
            maxValue = -100;
            minValue = 2000;
            float rateP = 1.0F;
            float rateW = 1.0F;

            boolean mmHg = prefs.getBoolean("pres_mm", true);
            boolean wind = prefs.getBoolean("wind_ms", true);
            // Each factor applies only to its own row type, so at most one of the two differs from
            // 1 for any row.
            if (!mmHg && rowType.equals("p")) rateP = 1.333F;
            if (!wind && rowType.equals("w")) rateW = 3.6F;

            for (int i = 0; i < temp.length; i++) {
                if (!temp[i].equals("?") && !temp[i].isEmpty()) {
                    this.values[i] = (int)(Float.parseFloat(temp[i]) * rateP * rateW);
                    if (this.values[i] > maxValue) {
                        maxValue = this.values[i];
                    }
                    if (this.values[i] < minValue) {
                        minValue = this.values[i];
                    }
                } else {
                    // missing readings are marked with 9999
                    this.values[i] = 9999;
                }
            }
            // A flat series is widened to give a non-zero range. For example, all values of 12
            // give a range of 11 to 13.
            if (maxValue == minValue) {
                maxValue = maxValue + 1;
                minValue = minValue - 1;
            }
        }



        public Bitmap loadScaledIcon(String resName,int w,int h){
            int resourceId = getResources().getIdentifier(resName, "drawable", context.getPackageName());
            if (resourceId != 0) {
                Bitmap bmp = drawableToBitmap(context, resourceId);
                return Bitmap.createScaledBitmap(bmp, w, h, true);
            }
            return null;
        }

        /**
         * Picks a grid step from the value range, draws the grid with value labels, puts time
         * labels under every second point, and then draws the points with their icons, arrows,
         * lines or bars.
         */
        private void drawRow(Canvas canvas) {
            Bitmap bitmapA = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_sn), iconWidth, iconHeight, true);
            Bitmap bitmapB = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dr), iconWidth, iconHeight, true);
            if (labels.length > 20) rowHeight = (int) (iconHeight * 0.7);
            else rowHeight = iconHeight;
            Bitmap bitmapArrow = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.wd_n), rowHeight, rowHeight, true);
            Bitmap bitmapArrow2 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.wd_o), rowHeight, rowHeight, true);

            String[] con = timeValues.split(",");

            // Bars always rise from zero, so the bar row ignores the parsed minimum.
            if (lineMode == 2) minValue = 0;
            float chartH = maxValue - minValue;
            int step = 1;
            // The step grows with the range. For example, a range of 20 gives step 2, and 35 gives
            // step 5.
            if (maxValue - minValue > 15) step = 2;
            if (maxValue - minValue > 23) step = 3;
            if (maxValue - minValue > 28) step = 4;
            if (maxValue - minValue > 33) step = 5;
            if (maxValue - minValue > 40) step = 6;
            int steps = (maxValue - minValue) / step;
            // The plot height is rounded up to a whole number of steps. For example, a range of 21
            // with step 2 gives 10 full steps, 10 < 10.5, so chartH becomes 22.
            if (steps < (float)(maxValue - minValue) / step) chartH = (steps + 1) * step;
            float scaleX = (float) (chartWidth - leftMargin - rightMargin) / (values.length - 1);
            float scaleY = chartHeight / chartH;

            int i;


            // Grid lines run from the baseline upward, one per step, and each is labelled minValue
            // plus its offset.
            for (float y = 0; y <= chartH; y += step) {
                float offsetY = baseline - y * scaleY;
                canvas.drawLine(leftMargin, offsetY, chartWidth - rightMargin, offsetY, gridPaint);
                canvas.drawText(String.valueOf(minValue + (int)y), 4, offsetY, labelPaint);
            }

            // only every second time label is drawn
            boolean drawLabel = true;
            int k=0;
            for (i = 0; i < labels.length; i++) {
                float xs = i * scaleX;
                float offsetX = leftMargin + xs;


                String hour = labels[i].split(":")[0];
                String minute = labels[i].split(":")[1];

                if (drawLabel){
                    if(labels[i].length()!=5) labels[i] = "0"+labels[i];
                    // Drawn labels alternate between two heights, 30 and 50 px below the baseline,
                    // so neighbours do not overlap.
                    if (k/2.0 == (int)(k/2.0)) {
                        canvas.drawText(hour, offsetX - 10, baseline + 30, labelPaint);
                    } else{
                        canvas.drawText(hour, offsetX - 10, baseline + 50, labelPaint);
                    }
                    canvas.drawLine(offsetX, rowIconHeight + 10, offsetX, baseline, gridPaint);
                    k++;
                    drawLabel = false;
                } else{
                    drawLabel = true;
                }
            }
            float x0 = 0;
            float y0 = 0;
            Bitmap w = null;

            for (i = 0; i < values.length; i++) {
                float xs = i * scaleX;

                float offsetX = leftMargin + xs;
                float offsetY = baseline - (values[i] - minValue) * scaleY;

                // 9999 marks a missing reading, so it gets no dot, no line to or from it and no bar.
                if (lineMode == 1 && values[i] != 9999) canvas.drawCircle(offsetX, offsetY, 5, linePaint);

                // Odd points drop their icon 20 px higher than even ones. Once points are more
                // than 27 px apart this staggering is turned off.
                int off = -20;
                if (i / 2.0 == i / 2) off = 0;

                if (scaleX > 27) off = 0;

                if(labels.length>20) off+=rowHeight;

                // In the "t" row, codes "0" to "5" use fixed icons and sizes. Any other non-empty
                // code looks up "ic_" plus the code and is skipped when no such drawable exists.
                if (rowType.equals("t")) {
                    if (con[i].equals("0")) {
                        w = loadScaledIcon("ic_r", (int)(rowIconWidth * 0.7),(int)(rowIconHeight*1.2*0.7));
                        canvas.drawBitmap(w, offsetX - (int)((rowIconWidth*0.7) /2.0), off, linePaint);
                    } else if (con[i].equals("1")) {
                        w = loadScaledIcon("ic_s", (int)(rowIconWidth * 0.7),(int)(rowIconHeight*0.7));
                        canvas.drawBitmap(w, offsetX - (int)((rowIconWidth*0.7) /2.0), off, linePaint);
                    } else if (con[i].equals("4")) {
                        canvas.drawBitmap(bitmapA, offsetX - 13, off, linePaint);
                    } else if (con[i].equals("3")) {
                        canvas.drawBitmap(bitmapB, offsetX - 13, off, linePaint);
                    }else if (con[i].equals("2")) {
                        w = loadScaledIcon("ic_dz", (int)(rowIconWidth * 0.5),(int)(rowIconHeight*1.2*0.7));
                        canvas.drawBitmap(w, offsetX - (int)((rowIconWidth*0.5) /2.0), off, linePaint);
                    }else if (con[i].equals("5")) {
                        w = loadScaledIcon("ic_ts", rowIconWidth, rowIconHeight);
                        canvas.drawBitmap(w, offsetX - rowIconWidth / 2, off, linePaint);
                    } else if (!con[i].isEmpty()){
                        w = loadScaledIcon("ic_"+con[i], rowIconWidth, rowIconHeight);
                        if (w!=null)canvas.drawBitmap(w, offsetX - rowIconWidth / 2, off, linePaint);
                    }
                }
                // Arrows are rotated by extraValues[i] degrees. A positive value uses wd_n and
                // zero or less uses wd_o. At least 6 extra values are needed.
                if (rowType.equals("w") && extraValues.length > 5) {
                    Matrix grMat = new Matrix();
                    grMat.setRotate(Integer.parseInt(extraValues[i]), bitmapArrow.getWidth() / 2, bitmapArrow.getHeight() / 2);
                    grMat.postTranslate(offsetX - iconWidth / 2, off);
                    if (values[i] > 0)
                        canvas.drawBitmap(bitmapArrow, grMat, linePaint);
                    else canvas.drawBitmap(bitmapArrow2, grMat, linePaint);
                }
                if (i == 0) {
                    x0 = offsetX;
                    y0 = offsetY;
                }

                // A segment is drawn only when both its ends are present, so a missing point
                // breaks the line on both sides.
                if (lineMode == 1 && values[i] != 9999 && (i == 0 || values[i - 1] != 9999)) canvas.drawLine(x0, y0, offsetX, offsetY, linePaint);
                else if (lineMode == 2) {
                    if (values[i] != 9999) {
                        // Bar height comes from chartHeight and maxValue rather than from the
                        // grid's scaleY. Each bar is 70 percent of the point spacing wide.
                        float offY = chartHeight / maxValue * values[i];
                        int deltaX = (int)(((float)(scaleX/2) * 0.7));
                        canvas.drawRect(offsetX-deltaX, baseline - offY, offsetX + deltaX, baseline, fillPaint);
                    }
                }

                // The previous point moves on even for a missing value, so the next segment starts
                // from where a missing point would be.
                x0 = offsetX;
                y0 = offsetY;

            }
        }


        @Override
        protected void onDraw(Canvas canvas) {
            // Draws nothing until 24-hour data is loaded, since the parsed arrays only exist after
            // that.
            if (!metar24Raw.isEmpty()) {
                drawRow(canvas);
            }
        }
    }

    /**
     * The collapsible 16-column chart on page 0. It draws a temperature line, bars for
     * precipitation or wind speed, and icons or direction arrows above each column.
     */
    class PrecipChartView extends View {
        Paint redPaint;
        Paint bluePaint;
        Paint gridPaint;
        Paint axisPaint;
        Paint barFillPaint;
        Paint labelPaint;
        Paint valuePaint;
        int[] values;
        String[] labels;
        String[] subLabels;
        int minValue;
        int maxValue;
        int[] barValues;
        int maxBar;
        float scale;
        float maxPrecip;
        float[] precipValues;
        int chartWidth;
        int plotHeight;
        int gridGap;
        float strokeUnit;
        int textPad;
        int leftMargin;
        int rightMargin;
        int textSize;
        int baseline;
        Context context;
        String type;
        Paint pinkPaint;
        String[] iconNames;
        int[] windDirections;
        int screenHeight;

        public Bitmap drawableToBitmap(Context context, int drawableId) {
            Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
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

        /**
         * type "win" swaps icons for arrows and precipitation bars for wind-speed bars. Every
         * other type draws precipitation.
         */
        public PrecipChartView(Context context, String type) {
            super(context);
            this.context=context;
            this.type = type;
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(R.attr.colorGridLine, typedValue, true);
            final int gridLine = typedValue.data;

            theme.resolveAttribute(android.R.attr.textColor, typedValue, true);
            final int textColor = typedValue.data;

            Display display = MainActivityFragment.this.getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // For example, a 1080 px display at density 2.75 gives 1080 - 82 = 998 px.
            chartWidth = size.x - (int) (marginDp * MainActivityFragment.this.density);
            screenHeight = size.y;
            if (screenHeight > chartWidth) {
                plotHeight = MainActivityFragment.this.displayHeight / 5;
                gridGap = MainActivityFragment.this.displayHeight / 8;
            }
            else {
                plotHeight = (int) (MainActivityFragment.this.displayHeight * 0.3);
                gridGap = plotHeight/2;
            }
            leftMargin = 50;
            rightMargin = 10;

            textSize = 12;
            // The text size is 12 scaled by density, unless the precipType string would already
            // fill three quarters of the width at a smaller size.
            int maxTextSize = measureTextSize(getResources().getString(R.string.precipType), (MainActivityFragment.this.displayWidth - leftMargin) * 3.0F / 4.0F);
            if (textSize > maxTextSize) textSize = maxTextSize;
            float density = MainActivityFragment.this.density;
            textSize = (int) (textSize * density);
            // The baseline sits 70 px below the plot height, and the fragment's chartHeight is set
            // 50 px below that for the addView that follows.
            baseline = plotHeight+70;
            MainActivityFragment.this.chartHeight = baseline+50;

            int valueSize = textSize - 3;
            textPad = (int) (10 * density);
            strokeUnit = density;
            rightMargin = rightMargin + textSize;

            redPaint = new Paint();
            redPaint.setColor(Color.RED);
            redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            redPaint.setStrokeWidth(3 * density);
            bluePaint = new Paint();
            bluePaint.setColor(Color.BLUE);
            bluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            bluePaint.setStrokeWidth(3 * density);
            pinkPaint = new Paint();
            pinkPaint.setColor(Color.argb(255, 255, 128, 128));
            pinkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            pinkPaint.setStrokeWidth(3 * density);

            gridPaint = new Paint();
            gridPaint.setColor(gridLine);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(density);
            axisPaint = new Paint();
            axisPaint.setColor(textColor);
            axisPaint.setStyle(Paint.Style.STROKE);
            axisPaint.setStrokeWidth(4);
            barFillPaint = new Paint();
            barFillPaint.setColor(Color.argb(255, 74, 165, 255));
            barFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            labelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            labelPaint.setColor(textColor);
            labelPaint.setTextSize(textPad);
            valuePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            valuePaint.setColor(textColor);
            valuePaint.setTextSize(valueSize);

            // For "win" the wind speeds are copied into precipValues and the maximum into
            // maxPrecip. The bar code in drawChart then draws them unchanged, in green.
            if (prefs.contains("fcstAll") || prefs.contains("fcstAll-0")) {
                parseSummary();
                if (type.equals("win")){
                    barFillPaint.setColor(Color.argb(255, 0, 170, 0));
                    maxPrecip = maxBar;
                    for(int k=0;k<barValues.length;k++) {
                        precipValues[k]=barValues[k];
                    }
                }
            }
        }

        /**
         * Needs exactly 16 rows in the "fcstAll-<spinner>" entry, falling back to "fcstAll".
         * Column 1 holds the label, 2 the temperature, 3 the icon code, 4 the precipitation, 5 an
         * icon override, 6 the speed, 7 the direction and 11 an optional second speed.
         */
        private void parseSummary() {
            int idx = prefs.getInt("spinner", 0);
            float rateW = 1.0F;
            boolean wind = prefs.getBoolean("wind_ms", true);
            if (!wind) rateW = 3.6F;

            String fc = prefs.getString("fcstAll-"+idx, "");
            if(fc.isEmpty()) fc = prefs.getString("fcstAll","");
            String[] rows = fc.split("<br>");

            labels = new String[16];
            subLabels = new String[16];
            values = new int[16];
            iconNames = new String[16];
            barValues = new int[16];
            windDirections = new int[16];
            precipValues = new float[16];
            minValue = 100;
            maxValue = -100;
            maxBar = 0;
            maxPrecip = 0;
            for (int i = 0; i < 16; i++) {
                String[] cols = rows[i].split(",");
                // The icon is "ic_" plus column 3. An "s", "r" or "f" in column 5 overrides it,
                // and "ts" in column 3 overrides both.
                iconNames[i] = "ic_"+cols[3];
                if(cols[5].equalsIgnoreCase("s"))iconNames[i] = "ic_s";
                if(cols[5].equalsIgnoreCase("r"))iconNames[i] = "ic_r";
                if(cols[5].equalsIgnoreCase("f"))iconNames[i] = "ic_f";
                if(cols[3].equalsIgnoreCase("ts"))iconNames[i] = "ic_ts";
                labels[i] = cols[1]; //day month or time
                // A label longer than 5 characters is "text;time". The time becomes the label and
                // the third space-separated word of the text becomes the sub-label.
                if (cols[1].length()>5) {
                    String[] temp = cols[1].split(";");
                    labels[i] = temp[1];
                    subLabels[i] = temp[0].split(" ")[2];
                }
                values[i] = Integer.parseInt(cols[2]); //temperature
                barValues[i] = Integer.parseInt(cols[6]); //wind speed
                precipValues[i] = Float.parseFloat(cols[4]); //rainfall
                windDirections[i] = Integer.parseInt(cols[7]); //wind direction
                // A non-zero column 11 replaces the speed. The value is then scaled by 3.6 for km
                // units.
                if(cols.length >11 && !cols[11].equals("0")) barValues[i] = Integer.parseInt(cols[11]);
                barValues[i] = (int) (barValues[i] * rateW);

                if (values[i] > maxValue) {
                    maxValue = values[i];
                }
                if (values[i] < minValue) {
                    minValue = values[i];
                }
                if (barValues[i] > maxBar) {
                    maxBar = barValues[i];
                }
                if (precipValues[i] > maxPrecip) {
                    maxPrecip = precipValues[i];
                }
            }
        }

        /**
         * Picks a grid step from the temperature range and rounds the limits outward to whole
         * steps. It then draws grid lines, day breaks, icons or arrows, bars with their values,
         * and finally the temperature line with its time labels.
         */
        private void drawChart(Canvas canvas) {
            scale = 1;
            if (maxValue - minValue > 12) scale = 2;
            if (maxValue - minValue > 23) scale = 3;
            if (maxValue - minValue > 28) scale = 4;
            if (maxValue - minValue > 33) scale = 5;
            // scale is a float, so the division is exact. For example, a maximum of 13 with scale
            // 2 gives 6.5, not whole, so the maximum becomes 6 * 2 + 2 = 14. A minimum of -3 gives
            // -1.5, truncated to -1, so it becomes -1 * 2 - 2 = -4.
            if (maxValue / scale != (int) (maxValue / scale))
                maxValue = (int)((((int) (maxValue / scale))) * scale + scale);
            if (minValue / scale != (int) (minValue / scale))
                minValue = (int)((((int) (minValue / scale))) * scale - scale);
            float scaleX = (float) (chartWidth - leftMargin - rightMargin) / (values.length - 1);
            float scaleY = (float) plotHeight / (maxValue - minValue);

            int i;
            for (float y = 0; y <= maxValue - minValue; y += scale) {
                float offsetY = baseline - y * scaleY;
                canvas.drawLine(leftMargin, offsetY, chartWidth-rightMargin, offsetY, gridPaint);
                canvas.drawText(String.valueOf(minValue + (int)y), (float) (leftMargin - textSize * 1.5), offsetY, labelPaint);
            }
            // When the range crosses zero, a thicker line marks zero, drawn |minValue| steps of
            // scaleY above the baseline.
            if (maxValue * minValue < 0) {
                float offsetY = baseline - Math.abs(minValue) * scaleY;
                canvas.drawLine(leftMargin, offsetY, chartWidth-rightMargin, offsetY, axisPaint);
            }
            int hour0 = 0;

            for (i = 0; i < labels.length; i++) {
                float offsetX = leftMargin+i * scaleX;
                // The first two characters of the label are read as the hour. For example, hours
                // 18, 21 and 00 mark a new day at 00, because 0 <= 21; that column gets a
                // ten-times-thicker line and its sub-label. At the first column only an hour of 00
                // does this.
                int hour = Integer.parseInt(labels[i].substring(0, 2));
                // a new day starts when the hour does not grow
                if (hour <= hour0 && i != labels.length - 1) {
                    gridPaint.setStrokeWidth(strokeUnit * 10);
                    canvas.drawText(subLabels[i], offsetX+textPad, baseline-plotHeight+textPad, labelPaint);
                } else gridPaint.setStrokeWidth(strokeUnit);
                canvas.drawLine(offsetX, baseline, offsetX, baseline-plotHeight, gridPaint);
                int resIdx = getResources().getIdentifier(iconNames[i], "drawable", this.context.getPackageName());
                Bitmap bitmap1 = drawableToBitmap(this.context, resIdx);
                int iw = (int) (MainActivityFragment.this.density * 32 / 1.7);
                if (iw > 64) iw = 64;
                Bitmap bitmapArrow = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.wd_n), iw, iw, true);
                Bitmap bitmapArrow2 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.wd_o), iw, iw, true);
                int iconW = chartWidth / 20;
                int iconH;
                int shift;
                int vShift;
                // The icons r, s and f are narrower (a width/25 share), 1.2 times taller and
                // centred. Other icons are square at a width/20 share and shifted 10 px left.
                if (!iconNames[i].equals("ic_r") && !iconNames[i].equals("ic_s") && !iconNames[i].equals("ic_f")) {
                    iconH = iconW;
                    shift = -10;
                    vShift = 10;
                } else {
                    iconW = chartWidth / 25;
                    iconH = (int) (iconW * 1.2);
                    shift = -iconW / 2;
                    vShift = 20;
                }

                // Each arrow is rotated by the direction in degrees. A positive direction uses
                // wd_n and zero or less uses wd_o.
                if (type.equals("win")){
                    Matrix grMat = new Matrix();
                    grMat.setRotate(windDirections[i],bitmapArrow.getWidth()/2, bitmapArrow.getHeight() / 2);
                    grMat.postTranslate(offsetX+shift, baseline-plotHeight-50);
                    if (windDirections[i]>0) canvas.drawBitmap(bitmapArrow,grMat,redPaint);
                    else canvas.drawBitmap(bitmapArrow2,grMat,redPaint);
                } else {
                    Bitmap w = Bitmap.createScaledBitmap(bitmap1, iconW, iconH, true);
                    canvas.drawBitmap(w, offsetX + shift, baseline - plotHeight - iconW - vShift, redPaint);
                }
                // The tallest bar reaches half the plot height. Values above 0.6 are printed
                // rounded, and smaller ones as the raw float.
                float scaleY1 = plotHeight / 2 / maxPrecip;
                float offY = scaleY1 * precipValues[i];
                int deltaX = (int) scaleX / 4;
                if (offY > 0) {
                    canvas.drawRect(offsetX-deltaX, baseline - offY, offsetX+deltaX, baseline, barFillPaint);
                    if(precipValues[i]>0.6) canvas.drawText(Math.round(precipValues[i]) + "", offsetX - 10, baseline - 15 - offY, valuePaint);
                    else canvas.drawText(precipValues[i] + "", offsetX-10, baseline-15-offY, valuePaint);
                }
                hour0 = hour;
            }

            float x0 = 0;
            float y0 = 0;

            for (i = 0; i < values.length; i++) {
                float offsetX = i*scaleX + leftMargin;
                float offsetY = baseline - (values[i] - minValue) * scaleY;
                if (i == 0) {
                    x0 = offsetX;
                    y0 = offsetY;
                }
                canvas.drawCircle(offsetX, offsetY, 5, redPaint);
                canvas.drawLine(x0, y0, offsetX, offsetY, redPaint);
                // scale is reused here as the vertical label offset, 22 for even columns and 42
                // for odd ones. drawChart resets it to 1 at its start, so the next draw is
                // unaffected.
                scale=42;
                if (i / 2.0 == i / 2) scale=22;
                int off = -5;
                if (i > 0) off = -20;
                canvas.drawText(labels[i], offsetX-textPad/2+off, baseline+scale, labelPaint);
                x0 = offsetX;
                y0 = offsetY;
            }


        }


        @Override
        protected void onDraw(Canvas canvas) {
            // Depends on forecastRaw, which setupForecastList fills from the "fcst16" entries, not
            // on the summary data this view parses.
            if (!forecastRaw.isEmpty()) {
                drawChart(canvas);
            }
        }
    }

    /**
     * The page-1 chart. It stacks five rows on one canvas, each sharing the same columns:
     * temperature and dew point lines, precipitation bars, wind and gust bars, two pressure lines,
     * and an optional area row.
     */
    class ForecastChartView extends View {
        int[] precipAmounts;
        int[] pressures2;
        int[] windSpeeds;
        int[] gustSpeeds;
        float[] precipMm;
        int[] iconIds;
        int[] iconIds2;
        String[] timeLabels;
        String[] dateLabels;
        int tempMax;
        int tempMin;
        int pressureMax;
        int pressureMin;
        int windMax;
        int extraMax;
        float maxPrecip;
        int dewPointMax;
        int dewPointMin;
        int pressure2Max;
        int pressure2Min;
        float stepFactor;
        int[] temperatures;
        int[] dewPoints;
        int[] pressures;
        int viewWidth;
        int viewHeight;
        int plotHeight;
        int gridGap;
        int leftMargin;
        int padding;
        int textSize;
        int lineTop;
        int lineTop2;
        int lineTop3;
        int lineTop4;
        int lineBottom;
        Paint redPaint;
        Paint bluePaint;
        Paint pinkPaint;
        Paint azurePaint;
        Paint gridPaint;
        Paint axisPaint;
        Paint precipBarPaint;
        Paint areaPaint;
        Paint greenPaint;
        Paint yellowPaint;
        Paint valuePaint;
        Paint labelPaint;
        Paint darkLabelPaint;

        public Bitmap drawableToBitmap(Context context, int drawableId) {
            Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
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

        /**
         * Reads forecastRaw from the "fcst16" entries itself and parses it into the arrays. The
         * fragment's chartHeight is then set from the row layout.
         */
        public ForecastChartView(Context context) {
            super(context);

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(R.attr.colorGridLine, typedValue, true);
            final int gridLine = typedValue.data;

            theme.resolveAttribute(android.R.attr.textColor, typedValue, true);
            final int textColor = typedValue.data;

            Display display = MainActivityFragment.this.getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            viewWidth = size.x;
            viewHeight = size.y;
            // In portrait the temperature and pressure plots are a quarter of the display height,
            // and in landscape 60 percent.
            if (viewHeight > viewWidth) {
                plotHeight = MainActivityFragment.this.displayHeight / 4;
                gridGap = MainActivityFragment.this.displayHeight / 8;
            }
            else {
                plotHeight = (int) (MainActivityFragment.this.displayHeight * 0.6);
                gridGap = plotHeight/2;
            }
            leftMargin = 50;
            padding = 30;

            textSize = 12;
            int maxTextSize = measureTextSize(getResources().getString(R.string.precipType), (MainActivityFragment.this.displayWidth - leftMargin) * 3.0F / 4.0F);
            if (textSize > maxTextSize) textSize = maxTextSize;
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            textSize = (int) (textSize * density);
            // Leaves room for the axis labels, drawn 1.5 text sizes left of the margin.
            leftMargin = (int) (textSize * 2.5);

            // baselines of the temperature, precipitation, wind, pressure and bottom rows
            lineTop = (int) (MainActivityFragment.this.density * 100 / 1.7) + plotHeight;
            // For example, with density 2.75, displayHeight 2000 in portrait and textSize 33:
            // plotHeight 500 and gridGap 250 give lineTop 161 + 500 = 661, lineTop2 1031, lineTop3
            // 1381, lineTop4 2013 and lineBottom 2343.
            lineTop2 = lineTop + gridGap + 120;
            lineTop3 = lineTop2 + gridGap + 100;
            lineTop4 = lineTop3 + plotHeight + textSize * 4;
            lineBottom = lineTop4 + gridGap + 80;

            int textPad = textSize - 3;
            this.padding = this.padding + textSize;

            redPaint = new Paint();
            redPaint.setColor(Color.RED);
            redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            redPaint.setStrokeWidth(3 * density);

            bluePaint = new Paint();
            bluePaint.setColor(Color.argb(255, 0, 128, 255));
            bluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            bluePaint.setStrokeWidth(3 * density);
            pinkPaint = new Paint();
            pinkPaint.setColor(Color.argb(255, 255, 128, 128));
            pinkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            pinkPaint.setStrokeWidth(3 * density);
            azurePaint = new Paint();
            azurePaint.setColor(Color.argb(255, 0, 128, 255));
            azurePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            azurePaint.setStrokeWidth(3 * density);


            gridPaint = new Paint();
            gridPaint.setColor(gridLine);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(density);
            axisPaint = new Paint();
            axisPaint.setColor(textColor);
            axisPaint.setStyle(Paint.Style.STROKE);
            axisPaint.setStrokeWidth(4);
            precipBarPaint = new Paint();
            precipBarPaint.setColor(Color.argb(255, 74, 165, 255));
            precipBarPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            areaPaint = new Paint();
            areaPaint.setColor(Color.argb(153, 74, 165, 255));
            areaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            greenPaint = new Paint();
            greenPaint.setColor(Color.argb(255, 0, 170, 0));
            greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            yellowPaint = new Paint();
            yellowPaint.setColor(Color.argb(255, 255, 170, 0));
            yellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);


            valuePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            valuePaint.setColor(textColor);
            valuePaint.setTextSize(textSize);
            labelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            labelPaint.setColor(textColor);
            labelPaint.setTextSize(textPad);
            darkLabelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            darkLabelPaint.setColor(Color.parseColor("#000000"));
            darkLabelPaint.setTextSize(textPad);

            if (prefs.contains("fcst16") || prefs.contains("fcst16-0")) {
                int idx = prefs.getInt("spinner", 0);
                forecastRaw = prefs.getString("fcst16-"+idx,"");
                if(forecastRaw.isEmpty()) forecastRaw = prefs.getString("fcst16","");
                cityName = prefs.getString("cityname","");
                if (!forecastRaw.isEmpty()){
                    parseForecast();
                }
            }

            // The bottom row is shown only when some row has a column 12. In the example above
            // that makes 2343 + 60 = 2403, or 2013 + 40 = 2053 without it.
            MainActivityFragment.this.chartHeight = (extraMax >-1) ? lineBottom+60 : lineTop4+40;
        }

        /**
         * Parses every row of forecastRaw into per-column arrays and their limits. It then picks
         * the temperature grid step and rounds the limits to it.
         */
        private void parseForecast(){
            boolean mmHg = prefs.getBoolean("pres_mm", true);
            boolean wind = prefs.getBoolean("wind_ms", true);

            float rateP = 1.0F;
            float rateW = 1.0F;

            if (!mmHg) rateP = 1.333F;
            if (!wind) rateW = 3.6F;

            String[] rows = forecastRaw.split("<br>");
            temperatures = new int[rows.length];
            dewPoints = new int[rows.length];
            pressures = new int[rows.length];
            pressures2 = new int[rows.length];
            windSpeeds = new int[rows.length];
            precipAmounts = new int[rows.length];
            gustSpeeds = new int[rows.length];
            iconIds = new int[rows.length];
            iconIds2 = new int[rows.length];
            precipMm = new float[rows.length];
            timeLabels = new String[rows.length];
            dateLabels = new String[rows.length];

            int step = viewWidth / rows.length;
            tempMax = -100;
            tempMin = 100;
            dewPointMax = -100;
            dewPointMin = 100;
            maxPrecip = 0;
            windMax = 0;
            pressureMax = -100;
            pressureMin = 2000;
            pressure2Max = -100;
            pressure2Min = 2000;
            // Starts at -2 so that, when no row has a column 12, extraMax stays below -1 and the
            // bottom row is left out. Rows without the column store -1.
            extraMax = -2;

            int icon=0;
            for (int i=0;i< rows.length;i++) {
                String[] cols = rows[i].split(",");
                // The thresholds are the same as in the fragment's parseForecast. A cc above 100
                // other than 110 keeps the previous row's icon.
                int cc = Integer.parseInt(cols[5]);
                if (cc<=5) icon=R.drawable.ic_0;
                else if (cc<=30) icon=R.drawable.ic_3;
                else if (cc<=80) icon=R.drawable.ic_4;
                else if (cc<=100) icon=R.drawable.ic_5;
                else if (cc==110) icon=R.drawable.ic_f;
                if(Integer.parseInt(cols[8])==1)icon=R.drawable.ic_ts;
                this.iconIds[i] = icon;

                temperatures[i] = Integer.parseInt(cols[1]);
                dewPoints[i] = Integer.parseInt(cols[2]);

                timeLabels[i] = cols[0].split(" ")[0];
                dateLabels[i] = cols[0].split(" ")[1];

                if (temperatures[i] > tempMax) tempMax = temperatures[i];
                if (temperatures[i] < tempMin) tempMin = temperatures[i];
                if (dewPoints[i] > dewPointMax) dewPointMax = dewPoints[i];
                if (dewPoints[i] < dewPointMin) dewPointMin = dewPoints[i];

                // The two pressure columns exist only in rows with more than 11 columns. Rows
                // without them keep 0 in both arrays.
                if (cols.length > 11) {
                    try {
                        cols[11] = "" + (int)(Integer.parseInt(cols[11]) * rateP);
                    } catch (NumberFormatException e) {
                        // A non-numeric pressure becomes "1", so the parse below cannot fail.
                        cols[11] = "1";
                    }
                    try {
                        cols[10] = "" + (int)(Integer.parseInt(cols[10]) * rateP);
                    } catch (NumberFormatException e) {
                        cols[10] = "1";
                    }
                    pressures[i] = Integer.parseInt(cols[11]);
                    pressures2[i] = Integer.parseInt(cols[10]);
                    if (pressures[i] > pressureMax) pressureMax = pressures[i];
                    if (pressures[i] < pressureMin) pressureMin = pressures[i];
                    if (pressures2[i] > pressure2Max) pressure2Max = pressures2[i];
                    if (pressures2[i] < pressure2Min) pressure2Min = pressures2[i];
                }

                String precip = "";
                float pr = Float.parseFloat(cols[3]);
                if (pr > 0) {
                    precip = cols[3];
                }
                if (Float.parseFloat(cols[3]) > maxPrecip)
                    maxPrecip = Float.parseFloat(cols[3]);
                precipMm[i] = Float.parseFloat(cols[3]);

                // The wind icon follows the same order as in the list: column 7 first, then column
                // 6 overriding it.
                int pic = R.drawable.ic_wd_o;
                if (Integer.parseInt(cols[7])==1) pic = R.drawable.ic_wd_n;
                if (Integer.parseInt(cols[6])==1) pic = R.drawable.ic_w;
                if (Integer.parseInt(cols[6])==2) pic = R.drawable.ic_wd_var;
                this.iconIds2[i] = pic;
                try {
                    cols[4]= "" + (int)(Integer.parseInt(cols[4])*rateW) ;//speed, number
                }
                catch(NumberFormatException e) {
                    cols[4]= "1";
                }
                windSpeeds[i] = Integer.parseInt(cols[4]);
                if (Integer.parseInt(cols[4]) > windMax) windMax = Integer.parseInt(cols[4]);

                // The gust column is optional. A present gust can raise windMax above the highest
                // mean speed, so both bar sets share one scale.
                if (cols.length > 9) {
                    try {
                        cols[9] = "" + (int)(Integer.parseInt(cols[9]) * rateW);
                    } catch (NumberFormatException e) {
                        cols[9] = "1";
                    }
                    gustSpeeds[i] = Integer.parseInt(cols[9]);
                    if (gustSpeeds[i] > windMax)
                        windMax = gustSpeeds[i];
                } else gustSpeeds[i] = 0;

                if (cols.length > 12) {
                    precipAmounts[i] = Integer.parseInt(cols[12]);
                    if (precipAmounts[i] > extraMax)
                        extraMax = precipAmounts[i];
                } else precipAmounts[i] = -1;
            }

            // For example, tempMax 17 and dewPointMin -2 give a range of 19, so the step is 2. 17
            // / 2 = 8.5 rounds the maximum up to 18, and -2 / 2 = -1 is whole, so the minimum
            // stays -2.
            stepFactor=1;
            if(tempMax - dewPointMin >15)stepFactor =2;
            if(tempMax - dewPointMin >23)stepFactor =3;
            if(tempMax - dewPointMin >28)stepFactor =4;
            if(tempMax - dewPointMin >33)stepFactor =5;
            if (tempMax / stepFactor != (int) (tempMax / stepFactor))
                tempMax = (int)((((int) (tempMax / stepFactor))) * stepFactor + stepFactor);
            if (dewPointMin / stepFactor != (int) (dewPointMin / stepFactor))
                dewPointMin = (int)((((int) (dewPointMin / stepFactor))) * stepFactor - stepFactor);
        }

        /**
         * Draws the grids, then the per-column icons and labels, the optional area, bars and
         * lines, and last the row titles.
         */
        private void drawForecastChart(Canvas canvas) {

            float scaleX = (float) (viewWidth - leftMargin - padding) / (temperatures.length - 1);
            float scaleY = (float) plotHeight / (tempMax - dewPointMin);
            float chartM = (tempMax - dewPointMin);
            float scalerX = (float) (viewWidth - padding);
            // For example, pressureMax 760 and pressure2Min 741 give a range of 19, so the step is
            // 2.
            float scale = pressureMax - pressure2Min > 14 ? 2 : 1;
            if(pressureMax - pressure2Min >23)scale=3;
            if(pressureMax - pressure2Min >28)scale=4;
            if(pressureMax - pressure2Min >33)scale=5;
            if (pressureMax / scale != (int) (pressureMax / scale))
                pressureMax = (int)((((int) (pressureMax / scale))) * scale + scale);
            if (pressure2Min / scale != (int) (pressure2Min / scale))
                pressure2Min = (int)((((int) (pressure2Min / scale))) * scale - 0);
            float scaleY2 = (float) plotHeight / (pressureMax - pressure2Min);
            float chartP = pressureMax - pressure2Min;

            for (int i = 0; i <= chartM; i += stepFactor) {
                float offsetY = lineTop - scaleY * i;
                canvas.drawLine(leftMargin, offsetY, scalerX, offsetY, gridPaint);
                canvas.drawText(String.valueOf(dewPointMin+i), (float) (leftMargin -textSize*1.5), offsetY, valuePaint);
            }
            // A thicker line marks zero when the temperature axis crosses it.
            if (tempMax * dewPointMin < 0) {
                float offsetY = lineTop - Math.abs(dewPointMin) * scaleY;
                canvas.drawLine(leftMargin, offsetY, scalerX, offsetY, axisPaint);
            }
            for (int i = 0; i <= chartP; i += scale) {
                float offsetY = lineTop4 - scaleY2 * i;
                canvas.drawLine(leftMargin, offsetY, scalerX, offsetY, gridPaint);
                canvas.drawText(String.valueOf(pressure2Min+i), 1, offsetY, valuePaint);
            }

            // The icon width is a fifteenth of the plot width, whatever the number of columns.
            int colW = (viewWidth - leftMargin - padding)/15;

            for (int i = 0; i < timeLabels.length; i++) {
                float offsetX = leftMargin + i * scaleX;
                // Each column's grid line runs from 40 px above the bottom of the view to the top
                // of the temperature plot.
                canvas.drawLine(offsetX, MainActivityFragment.this.chartHeight-40, offsetX, lineTop-plotHeight, gridPaint);
                Bitmap bitmap = Bitmap.createScaledBitmap(drawableToBitmap(getContext(), iconIds[i]), colW, colW, true);
                Bitmap bitmap2 = drawableToBitmap(getContext(), iconIds2[i]);
                int h = (int) (colW/1.7);
                Bitmap bitmap3 = Bitmap.createScaledBitmap(bitmap2,(int)(h*0.83),h,true);
                canvas.drawBitmap(bitmap, offsetX - colW/2, 40, redPaint);
                canvas.drawBitmap(bitmap3, offsetX - h/2, colW+40, redPaint);
                canvas.drawText(timeLabels[i], offsetX - 10, lineTop+textSize, valuePaint);
                canvas.drawText(dateLabels[i], offsetX - 10, lineTop+textSize*2, labelPaint);
                canvas.drawText(timeLabels[i], offsetX - 10, lineTop3+textSize*2, valuePaint);
                canvas.drawText(dateLabels[i], offsetX - 10, lineTop3+textSize*3, labelPaint);
            }
            if (extraMax>-1) {
                float precipM = 0;
                Path path = new Path();
                float offsetX=0;
                float offsetY;
                for (int i = 0; i < this.temperatures.length; i++) {
                    offsetX= i*scaleX+leftMargin;
                    // The area height scales so that the largest amount reaches gridGap. When
                    // extraMax is 0, every point sits on lineBottom.
                    if(extraMax>0) precipM = (float) gridGap/extraMax*precipAmounts[i];
                    offsetY = lineBottom - precipM;
                    if(i==0)path.moveTo(offsetX,offsetY);
                    path.lineTo(offsetX,offsetY);
                }
                // The path is closed along lineBottom back to the left margin, so the area fills
                // down to the row's baseline.
                path.lineTo(offsetX,lineBottom);
                path.lineTo(leftMargin,lineBottom);
                path.close();
                path.setFillType(Path.FillType.EVEN_ODD);
                canvas.drawPath(path, areaPaint);
            }

            float x0 = 0;
            float y0 = 0;
            float y0_2 = 0;
            float y0_3 = 0;
            float y0_4 = 0;
            for (int i = 0; i < this.temperatures.length; i++) {
                float offsetX = i * scaleX + leftMargin;
                float offsetY = lineTop - (temperatures[i] - dewPointMin) * scaleY;
                float offsetY2 = lineTop - (dewPoints[i] - dewPointMin) * scaleY;
                float offsetY3 = lineTop4 - (pressures[i] - pressure2Min) * scaleY2;
                float offsetY4 = lineTop4 - (pressures2[i] - pressure2Min) * scaleY2;
                canvas.drawCircle(offsetX, offsetY, 5, redPaint);
                canvas.drawCircle(offsetX, offsetY2, 5, bluePaint);
                canvas.drawCircle(offsetX, offsetY3, 5, pinkPaint);
                canvas.drawCircle(offsetX, offsetY4, 5, azurePaint);
                // Precipitation bars scale so that the largest amount reaches gridGap above
                // lineTop2.
                float precipF = gridGap/maxPrecip*precipMm[i];
                int deltaX = (int)scaleX/3;
                if (precipMm[i] > 0.6){
                    canvas.drawText("" + Math.round(precipMm[i]), offsetX - 10, lineTop2-15 - precipF, labelPaint);
                } else {
                    canvas.drawText("" + precipMm[i], offsetX - 10, lineTop2 - 15 - precipF, labelPaint);
                }

                if(extraMax>-1) {
                    float precipM = extraMax > 0 ? (float) gridGap / extraMax * precipAmounts[i] : 0;
                    canvas.drawText("" + precipAmounts[i], offsetX - 10, lineBottom - 15 - precipM, labelPaint);
                }
                canvas.drawRect(offsetX-deltaX, lineTop2 - precipF, offsetX+deltaX, lineTop2, precipBarPaint);

                // Wind and gust bars share windMax, so the tallest of either reaches gridGap. The
                // gust bar is drawn first and the mean-speed bar over it.
                float windH = (float) gridGap/windMax*windSpeeds[i];
                float gustH = (float) gridGap/windMax*gustSpeeds[i];
                if (gustSpeeds[i]>0) {
                    int off;
                    // Two-digit values shift 10 px left instead of 5, keeping the number roughly
                    // centred on the column.
                    if (gustSpeeds[i]>9) off = 10;
                    else off = 5;
                    canvas.drawRect(offsetX - deltaX, lineTop3 - gustH, offsetX + deltaX, lineTop3, yellowPaint);
                    canvas.drawText("" + gustSpeeds[i], offsetX -off, lineTop3 - 15 - gustH, labelPaint);
                }
                int off;
                if(windSpeeds[i]>9){
                    off = 10;
                } else {
                    off = 5;
                }
                canvas.drawRect(offsetX-deltaX, lineTop3 - windH, offsetX+deltaX, lineTop3, greenPaint);
                // When a gust bar sits behind it, the speed is written in black.
                if(gustSpeeds[i]>0) canvas.drawText("" + windSpeeds[i], offsetX-off, lineTop3-15-windH, darkLabelPaint);
                else canvas.drawText("" + windSpeeds[i], offsetX-off, lineTop3-15-windH, labelPaint);

                if (i == 0) {
                    x0 = offsetX;
                    y0 = offsetY;
                    y0_2 = offsetY2;
                    y0_3 = offsetY3;
                    y0_4 = offsetY4;

                }
                // Each series connects to the previous column's point. The first column's previous
                // point is itself, so it draws no visible segment.
                canvas.drawLine(x0,y0, offsetX, offsetY, redPaint);
                canvas.drawLine(x0,y0_3, offsetX, offsetY3, pinkPaint);
                canvas.drawLine(x0,y0_2, offsetX, offsetY2, bluePaint);
                canvas.drawLine(x0,y0_4, offsetX, offsetY4, azurePaint);
                x0 = offsetX;
                y0 = offsetY;
                y0_2 = offsetY2;
                y0_3 = offsetY3;
                y0_4 = offsetY4;


            }
            // The row titles follow the same unit preferences that were applied in parseForecast.
            boolean mmHg = prefs.getBoolean("pres_mm", true);
            boolean wind = prefs.getBoolean("wind_ms", true);
            canvas.drawText(getResources().getString(R.string.precipType), leftMargin, 25, valuePaint);
            canvas.drawText(getResources().getString(R.string.temp), leftMargin, lineTop2+textSize, valuePaint);

            if (wind) canvas.drawText(getResources().getString(R.string.windM), leftMargin, lineTop3+textSize, valuePaint);
            else canvas.drawText(getResources().getString(R.string.windKM), leftMargin, lineTop3+textSize, valuePaint);
            if (mmHg) canvas.drawText(getResources().getString(R.string.met_pr_mm), leftMargin, lineTop4+textSize, valuePaint);
            else canvas.drawText(getResources().getString(R.string.met_pr_mb), leftMargin, lineTop4+textSize, valuePaint);
            if(extraMax>-1) canvas.drawText(getResources().getString(R.string.snow), leftMargin, lineBottom+textSize, valuePaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws nothing when no forecast was found in the constructor, because the arrays are
            // only created by parseForecast.
            if (!forecastRaw.isEmpty()) {
                drawForecastChart(canvas);
            }
        }
    }
}
