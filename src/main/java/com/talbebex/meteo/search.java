/*
 * Lets the user pick the city that forecasts are shown for, by text search or by the device
 * location. Each change to the search text is URL-encoded and sent to a server endpoint. Its
 * reply, ";"-separated "name=code=coords" records, fills the result list through parseResults. The
 * location button instead builds one such record from a single GPS or fused-provider fix and the
 * device geocoder. Choosing a result or a recent row writes the city's code, name and coordinates
 * into the "settings" preferences and finishes with RESULT_OK. Recent cities live in parallel
 * arrays, stored as three "%"-joined strings; moving a slot also moves its per-slot cache keys, so
 * cached data stays with its city.
 */
package com.talbebex.meteo;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import helpers.HttpTask;
import helpers.LocaleHelper;

public class search extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Shared editor used by shiftRecents and by removeRecent's copy loop to move the per-slot
     * cache keys; removeRecent and the click handlers save the joined lists through fresh local
     * editors instead.
     */
    SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    SearchView searchView;
    ProgressBar progressBar;
    /**
     * Latest URL-encoded search text, set by onQueryTextChange just before each request and read
     * again by onLoad when a reply arrives.
     */
    String encodedQuery;
    String lang;
    /**
     * Parallel arrays replaced together by each parseResults call; index i in all three belongs to
     * row i of the result list, and the click handlers read them by that position.
     */
    String[] searchNames;
    String[] searchCodes;
    String[] searchCoords;
    /**
     * Only element 0 is used: it becomes the recent name when a current city exists but no recent
     * list has been saved yet.
     */
    String[] cityNameParts;
    String cityCode;
    String cityCoords;
    String cityName;
    LocationManager locationManager;
    LocationListener locationListener;
    boolean playServicesAvailable;
    private LocationCallback locationCallback;
    FusedLocationProviderClient fusedLocationClient;
    String domain;
    /**
     * Recent cities as three parallel arrays indexed by slot; "-" marks an empty slot, and filled
     * slots always run from index 0 up to recentCount - 1.
     */
    String[] recentNames = {"-", "-", "-", "-", "-", "-"};
    String [] recentCodes = {"-", "-", "-", "-", "-", "-"};
    String[] recentCoords = {"-", "-", "-", "-", "-", "-"};
    int recentCount = 0;
    /**
     * Scheme for the search request; onCreate switches it to "http" below Android 7.1 (N_MR1).
     */
    String scheme = "https";

    /**
     * Makes recent slot N the current city: saves its code, name and coordinates, stores N under
     * "spinner" as the selected index, and closes the screen with RESULT_OK. A slot whose code is
     * "-" returns at once, so tapping a blank row leaves the screen open and changes nothing.
     */
    private void chooseRecent(int N){
        if(recentCodes[N].equals("-")) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("city", recentCodes[N]);
        editor.putString("cityname", recentNames[N]);
        editor.putInt("spinner", N);

        if(N < recentCoords.length) editor.putString("coo", recentCoords[N]);
        editor.apply();
        // The result carries MESSAGE "1", the same extra a pick from the result list sends.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("MESSAGE", "1");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Splits a reply into records on ";" and each record on "=". For example,
     * "A=12=50.1,30.2;B=34=49.8,24.0" gives names {A, B}, codes {12, 34} and coordinates
     * {"50.1,30.2", "49.8,24.0"}. A trailing ";" adds no empty record, because String.split drops
     * trailing empty strings. Each record needs at least three "=" parts, since indexes 1 and 2
     * are read without a length check. The method always returns false.
     */
    public boolean parseResults(String result){
        String[] resultsStr = result.split(";");
        searchNames = new String[resultsStr.length];
        searchCodes = new String[resultsStr.length];
        searchCoords = new String[resultsStr.length];
        for(int i=0; i<resultsStr.length; i++){
            String[] codeName = resultsStr[i].split("=");
            searchNames[i] = codeName[0];
            searchCodes[i] = codeName[1];
            searchCoords[i] = codeName[2];
        }
        // Only the names are shown; a tapped row's position leads back into the code and
        // coordinate arrays.
        ListView listView = findViewById(R.id.resultsList);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                searchNames);
            listView.setAdapter(adapter);
        return false;
    }
    /**
     * Turns one location fix into a single result row whose code is "x" and whose coordinates are
     * "lat,lon". The name comes from the geocoder's first address. If there is no address or the
     * geocoder throws, the name is a fixed label followed by the coordinates. The progress spinner
     * is hidden on every path.
     */
    public void handleLocation(Location location){
        Context context = getBaseContext();
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> address;
        String qName = "";
        // Both are built by double-to-string concatenation, e.g. 30.5234 becomes "30.5234"; they
        // feed both the record text and the length checks below.
        String Lon = location.getLongitude() + "";
        String Lat = location.getLatitude() + "";
        // A fix with longitude outside 22 to 40 or latitude outside 43 to 53 is rejected before
        // any geocoding. For example, longitude 20.1 shows the "location not determined" toast and
        // leaves the list as it was.
        if (location.getLongitude() < 22 || location.getLongitude() > 40
                || location.getLatitude() < 43 || location.getLatitude() > 53) {
            progressBar = findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(context, R.string.locationNotDetermined, Toast.LENGTH_LONG).show();
            return;}
        try {
            // Geocoder.getFromLocation can throw IOException when its backend can't be reached;
            // the catch below then falls back to the coordinate label.
            address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (address.size() > 0) {
                String stLocality = address.get(0).getLocality();
                String stSubAdminArea = address.get(0).getSubAdminArea();
                String stAdminArea = address.get(0).getAdminArea();
                String stCountryName = address.get(0).getCountryName();

                String sCityState;
                // Parts that are null are skipped. For example, locality "A", no sub-admin area,
                // admin area "B" and country "C" give "A, B, C". If only the country is missing, a
                // trailing ", " remains.
                if (stLocality != null) {
                    sCityState = stLocality + ", ";
                } else sCityState = "";
                if (stSubAdminArea != null) {
                    sCityState += stSubAdminArea + ", ";
                }
                if (stAdminArea != null) {
                    sCityState += stAdminArea + ", ";
                }
                if (stCountryName != null) sCityState += stCountryName;
                // For the example above this yields "A, B, C=x=50.45,30.52;", a one-row list.
                qName += sCityState+"=x="+Lat+","+Lon + ";";
                parseResults(qName);
            } else {
                // Each coordinate string must be longer than four characters. For example, "30.5"
                // has four, so the toast is shown instead of a row. Because the label is followed
                // by commas, the recent rows later show only the label itself.
                if(Lon.length()>4 && Lat.length()>4) {
                    qName += "\u0442\u043e\u0447\u043a\u0430," + Lat + "," + Lon;
                    qName += "=x="+Lat+","+Lon+";";
                    parseResults(qName);
                } else Toast.makeText(getBaseContext(), R.string.locationNotDetermined, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Same fallback as the no-address case, used when geocoding throws.
            if(Lon.length()>4 && Lat.length()>4) {
                qName += "\u0442\u043e\u0447\u043a\u0430," + Lat + "," + Lon;
                qName += "=x="+Lat+","+Lon+";";
                parseResults(qName);
            }
            else Toast.makeText(getBaseContext(), R.string.locationNotDetermined, Toast.LENGTH_LONG).show();
        }
        progressBar = findViewById( R.id.progressBar1);
        progressBar.setVisibility(View.INVISIBLE);
    }
    /**
     * Deletes recent slot N by copying slots N+1 to 4 down one place, together with their cached
     * keys. It then blanks slot 4, decrements recentCount, saves the rebuilt "%"-joined lists and
     * redraws the rows. Example: recents [A, B, C]; removing slot 0 leaves [B, C, "-", ...],
     * recentCount 2 and qCity "B%C".
     */
    public void removeRecent(int N){
        // An index at or past the filled slots is ignored, so the close icon of an empty row does
        // nothing.
        if(N > recentCount-1) return;
        for(int i = N+1; i<5; i++){
            recentNames[i-1] = recentNames[i];
            recentCodes[i-1] = recentCodes[i];
            recentCoords[i-1] = recentCoords[i];
            // The cache keys move with the names, so the forecast data cached under slot i-1
            // belongs to the city now in that slot.
            prefsEditor.putString("fcst16-"+(i-1), prefs.getString("fcst16-"+i, ""));
            prefsEditor.putString("fcstAll-"+(i-1), prefs.getString("fcstAll-"+i, ""));
            prefsEditor.putString("metar-"+(i-1), prefs.getString("metar-"+i, ""));
            prefsEditor.putLong("status-"+(i-1), prefs.getLong("status-"+i, 0));
            prefsEditor.putString("metar24h-"+(i-1), prefs.getString("metar24h-"+i, ""));
            prefsEditor.apply();
        }
        recentNames[4] = "-";
        recentCodes[4] = "-";
        recentCoords[4] = "-";
        recentCount--;
        // When the last entry is removed, slot 0 has already been filled with "-" by the copy, so
        // all three joined strings become "-". onCreate reads that back as zero recents.
        String city = recentNames[0];
        String cityn = recentCodes[0];
        String cityCoo = recentCoords[0];
        for(int i=1; i<recentCount; i++){
            city += "%"+ recentNames[i];
            cityn += "%"+ recentCodes[i];
            cityCoo += "%"+ recentCoords[i];
        }
        // This local editor shadows the field of the same name; only it saves the joined lists and
        // the selected index.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("qCity", city);
        prefsEditor.putString("qCityn", cityn);
        prefsEditor.putString("qCityCoo", cityCoo);
        // The selected index follows its city down when a slot before it is removed, and is
        // clamped so it never points past the shortened list. With 3 recents and spinner 2,
        // removing one sets spinner to 1.
        int selected = prefs.getInt("spinner", 0);
        if(N < selected) prefsEditor.putInt("spinner", selected - 1);
        if(selected > recentCount - 1) prefsEditor.putInt("spinner", recentCount - 1);
        prefsEditor.apply();
        // Rows left empty by the removal show "-".
        updateRecentViews();
    }
    /**
     * Starts a one-shot location lookup. If the GPS provider is off, it shows a toast and stops.
     * If neither location permission is held, it asks for both under request code 1977, showing a
     * rationale dialog first when the system suggests one; onRequestPermissionsResult handles the
     * answer. Otherwise it shows the spinner and starts updates through the fused provider when
     * Play services are available, or through a SingleLocationListener on GPS. Both paths end in
     * handleLocation.
     */
    public void requestLocation(){

        // Stored in the field so onRequestPermissionsResult can choose the same provider path
        // after the user answers.
        playServicesAvailable = isPlayServicesAvailable(getBaseContext());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            Toast.makeText(getBaseContext(), R.string.gps_disabled, Toast.LENGTH_LONG).show();
            return;
        }
        // The permission request happens only when both permissions are missing; holding either
        // one goes straight to starting updates.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_location_rationale_title)
                        .setMessage(R.string.permission_location_rationale)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(search.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                        1977);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        1977);
            }
        } else {
            progressBar = findViewById( R.id.progressBar1);
            progressBar.setVisibility(View.VISIBLE);
            if(playServicesAvailable){
                // Fused request: a 3 s interval, batches delivered within 5 s, high accuracy,
                // waiting for an accurate first fix. locationCallback removes the updates after
                // its first non-null result, so only one fix is handled.
                LocationRequest mLocationRequest = LocationRequest.create();
                mLocationRequest.setInterval(3000);
                mLocationRequest.setFastestInterval(3000);
                mLocationRequest.setMaxWaitTime(5000);
                mLocationRequest.setWaitForAccurateLocation(true);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper());
            } else {
                // A listener from an earlier tap is removed first, so only one stays registered.
                if (locationListener != null) locationManager.removeUpdates(locationListener);
                locationListener = new SingleLocationListener(getBaseContext());
                // GPS updates are requested at least 5000 ms and 100 m apart;
                // SingleLocationListener unregisters itself on the first fix.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, locationListener);
            }
        }
    }
    /**
     * Returns true only for ConnectionResult.SUCCESS; any other status sends location requests
     * down the LocationManager path.
     */
    public boolean isPlayServicesAvailable(Context context)
    {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
    /**
     * Drops slot 0 by moving slots 1 to 4, with their cached keys, down one place. Slot 4 keeps
     * its old value until the caller writes the new entry there. Example: [A, B, C, D, E] becomes
     * [B, C, D, E, E], then the list-click handler sets recentCount to 4 and stores F at index 4,
     * giving [B, C, D, E, F].
     */
    public void shiftRecents(){
        for(int i = 1; i<5; i++){
            recentNames[i-1] = recentNames[i];
            recentCodes[i-1] = recentCodes[i];
            recentCoords[i-1] = recentCoords[i];

            prefsEditor.putString("fcst16-"+(i-1), prefs.getString("fcst16-"+i, ""));
            prefsEditor.putString("fcstAll-"+(i-1), prefs.getString("fcstAll-"+i, ""));
            prefsEditor.putString("metar-"+(i-1), prefs.getString("metar-"+i, ""));
            prefsEditor.putLong("status-"+(i-1), prefs.getLong("status-"+i, 0));
            prefsEditor.putString("metar24h-"+(i-1), prefs.getString("metar24h-"+i, ""));
            prefsEditor.apply();
        }

    }
    public void updateRecentViews(){
        TextView recent1 = findViewById(R.id.recent1);
        TextView recent2 = findViewById(R.id.recent2);
        TextView recent3 = findViewById(R.id.recent3);
        TextView recent4 = findViewById(R.id.recent4);
        TextView recent5 = findViewById(R.id.recent5);
        // Each row shows the stored name only up to its first comma, so "A, B, C" appears as "A"
        // and an empty slot as "-".
        if(recentNames.length>0) recent1.setText((recentNames[0].split(","))[0]);
        if(recentNames.length>1) recent2.setText((recentNames[1].split(","))[0]);
        if(recentNames.length>2) recent3.setText((recentNames[2].split(","))[0]);
        if(recentNames.length>3) recent4.setText((recentNames[3].split(","))[0]);
        if(recentNames.length>4) recent5.setText((recentNames[4].split(","))[0]);
    }

    /**
     * Below Android 8.0 (O), getResources() is called before the override configuration is passed
     * to the superclass; its return value is not used.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getResources();
        }

        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Runs before onCreate, so prefs is read from newBase here. The base context is wrapped with
     * the language stored under "lang1" before any resources load, and the screen's strings follow
     * that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        prefs = newBase.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String lang = prefs.getString("lang1", "");
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Requests on Android before 7.1 use plain http.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) scheme = "http";

        setContentView(R.layout.search_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // "lang", a different key from "lang1" used for the locale, is sent as the ln parameter of
        // each search request.
        if (prefs.contains("lang")) {
            lang = prefs.getString("lang", "");
        }
        if (prefs.contains("city")) {
            cityCode = prefs.getString("city", "");
            cityName = prefs.getString("cityname", "");
            cityCoords = prefs.getString("coo", "");
            cityNameParts = cityName.split(",");
        }
        // Restores recents from the "%"-joined strings. For example, qCity "A%B", qCityn "12%34"
        // and qCityCoo "50.1,30.2%49.8,24.0" fill two slots. The stored value "-" means an empty
        // list.
        if(prefs.contains("qCity")) {
            String city = prefs.getString("qCity", "");
            String cityn = prefs.getString("qCityn", "");
            String qCityCoo = prefs.getString("qCityCoo", "");
            String[] qCities = city.split("%");
            String[] qCitiesn = cityn.split("%");
            String[] qCitiesCoo = qCityCoo.split("%");

            recentCount = qCities.length;
            if(city.equals("-")) recentCount = 0;
            for(int i = 0; i<recentCount; i++){
                recentNames[i] = qCities[i];
                recentCodes[i] = qCitiesn[i];
                // The coordinate list may be shorter than the names; slots without coordinates
                // keep "-".
                if(i<qCitiesCoo.length) recentCoords[i] = qCitiesCoo[i];
            }
        } else if (prefs.contains("city") && !prefs.contains("qCity")){
            recentNames[0] = cityNameParts[0];
            recentCodes[0] = cityCode;
            recentCoords[0] = cityCoords;
            recentCount = 1;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(this);
        // The search view opens expanded, so typing can start without tapping the icon first.
        searchView.setIconified(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);

        ListView list = findViewById(R.id.resultsList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a result appends it as the newest recent entry, saves it as the current
                // city with its index as "spinner", writes the joined lists and finishes with
                // RESULT_OK.
                String itemValue    = (String) parent.getItemAtPosition(position);
                String itemCode     = searchCodes[position];
                String itemCoords   = searchCoords[position];

                // With five recents filled, the oldest is dropped first, so the new entry always
                // lands at index 4 or lower.
                if(recentCount > 4) {shiftRecents(); recentCount = 4;}

                recentNames[recentCount] = itemValue;
                recentCodes[recentCount] = itemCode;
                recentCoords[recentCount] = itemCoords;
                recentCount++;

                String city = recentNames[0];
                String cityn = recentCodes[0];
                String cityCoo = recentCoords[0];
                for(int i=1; i<recentCount; i++) {
                    city += "%"+ recentNames[i];
                    cityn += "%"+ recentCodes[i];
                    cityCoo += "%"+ recentCoords[i];
                }
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("city", itemCode);
                prefsEditor.putString("cityname", itemValue);
                prefsEditor.putString("coo", itemCoords);
                // The newest entry is always the last filled slot, so its index is recentCount -
                // 1; with three recents before the tap, spinner becomes 3.
                prefsEditor.putInt("spinner", recentCount-1);
                prefsEditor.putString("qCity", city);
                prefsEditor.putString("qCityn", cityn);
                prefsEditor.putString("qCityCoo", cityCoo);
                prefsEditor.apply();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("MESSAGE", "1");
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        // Returning true from onSuggestionSelect consumes the event. A suggestion click reads
        // column 1 of the suggestion cursor as the name, shows it in the first recent row, and
        // saves it with the code and coordinates found at the same position in the search arrays.
        // It does not finish the screen or change the recent list.
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return true;
            }
            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                cursor.moveToPosition(position);
                String clicked = cursor.getString(1);
                TextView recent1 = findViewById(R.id.recent1);
                recent1.setText(clicked);
                String itemCode = searchCodes[position];
                String itemCoords = searchCoords[position];
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("city", itemCode);
                prefsEditor.putString("cityname", clicked);
                prefsEditor.putString("coo", itemCoords);
                prefsEditor.apply();
                return true;
            }
        });

        // Rows are drawn once from the restored arrays; the listeners below map rows 1 to 5 to
        // slots 0 to 4.
        updateRecentViews();
        TextView recent1 = findViewById(R.id.recent1);
        TextView recent2 = findViewById(R.id.recent2);
        TextView recent3 = findViewById(R.id.recent3);
        TextView recent4 = findViewById(R.id.recent4);
        TextView recent5 = findViewById(R.id.recent5);
        recent1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseRecent(0);
            }
        });
        recent2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseRecent(1);
            }
        });
        recent3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseRecent(2);
            }
        });
        recent4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseRecent(3);
            }
        });
        recent5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseRecent(4);
            }
        });

        // Close icons 1 to 5 remove slots 0 to 4; removeRecent ignores slots past the filled ones.
        ImageView closeImage = findViewById(R.id.close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRecent(0);
            }
        });
        ImageView closeImage2 = findViewById(R.id.close2);
        closeImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRecent(1);
            }
        });
        ImageView closeImage3 = findViewById(R.id.close3);
        closeImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRecent(2);
            }
        });
        ImageView closeImage4 = findViewById(R.id.close4);
        closeImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRecent(3);
            }
        });
        ImageView closeImage5 = findViewById(R.id.close5);
        closeImage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRecent(4);
            }
        });

        ImageView location = findViewById(R.id.location);
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocation();
            }
        });
        // Callback for the fused provider, built here because requestLocation and
        // onRequestPermissionsResult both pass this one instance, and removeLocationUpdates needs
        // the same instance.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result hides the spinner and shows the failure toast; no location is
                // handled.
                if (locationResult == null) {

                    progressBar = findViewById( R.id.progressBar1);
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(), R.string.locationNotDetermined, Toast.LENGTH_LONG).show();
                    return;
                }
                // The batch's most recent fix is used. Updates are removed before handling, so
                // later deliveries don't add more rows.
                Location location = locationResult.getLastLocation();
                fusedLocationClient.removeLocationUpdates(locationCallback);

                handleLocation(location);

            }
        };
    }
    /**
     * Shows the spinner and sends the current encoded text to the search endpoint. The task's
     * onPostExecute receives the reply text, hides the spinner and passes usable replies to
     * parseResults.
     */
    public void onLoad(View view) {
        progressBar = findViewById( R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);
        // Snapshot of the text this request was sent for; comparing it with encodedQuery on reply
        // tells whether newer text has been typed since.
        final String query = encodedQuery;
        new HttpTask(this) {
            @Override
            public String doInBackground(String line) {return "";}
            @Override
            public void onPostExecute(String results){
                progressBar.setVisibility(View.INVISIBLE);
                // "err", an empty response or a reply to an older text leaves the current result
                // list unchanged.
                if(results.equals("err") || !query.equals(encodedQuery)) return;
                if(results.length()<1){
                    return;
                }
                parseResults(results);
            }
        }.execute(scheme+"://"+domain+"/Android/test.php?andr=1&x="+encodedQuery+"&ln="+lang);
    }
    /**
     * Returns false in every case, so the SearchView goes on with its own handling of the change.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        // Every text change starts a new lookup against the configured domain, which defaults to
        // "talbebex.com". If encoding fails, no request is made.
        domain = prefs.getString("domain", "talbebex.com");
        try {
            // Encoding as UTF-8, e.g. "a&b" becomes "a%26b", keeps the text from breaking the
            // query string.
            encodedQuery = URLEncoder.encode(s, "UTF-8");
            onLoad(null);
        } catch (Exception e){return false;}
        return false;
    }
    /**
     * Submitting adds nothing, because results already arrive on each text change; returning false
     * leaves the submit to the SearchView.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
    /**
     * Handles the answer to the 1977 request made in requestLocation. Updates start only if the
     * first result is granted and both fine and coarse permissions are now held; a refusal shows
     * the permission-denied toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1977: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Same two paths as requestLocation, chosen by the Play services result
                        // stored there.
                        if (playServicesAvailable) {
                            progressBar = findViewById( R.id.progressBar1);
                            progressBar.setVisibility(View.VISIBLE);
                            LocationRequest mLocationRequest = LocationRequest.create();
                            // This path polls every 13 s instead of 3 s; the callback still stops
                            // after its first result.
                            mLocationRequest.setInterval(13000);
                            mLocationRequest.setFastestInterval(13000);
                            mLocationRequest.setMaxWaitTime(5000);
                            mLocationRequest.setWaitForAccurateLocation(true);
                            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                            fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper());
                        } else {
                            progressBar = findViewById( R.id.progressBar1);
                            progressBar.setVisibility(View.VISIBLE);
                            // A listener left from an earlier request is removed before the new
                            // one registers.
                            if (locationListener != null) locationManager.removeUpdates(locationListener);
                            locationListener = new SingleLocationListener(getBaseContext());
                            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, locationListener);
                        }
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.permission_denied, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
    /** Leaving the screen before a fix stops the location updates it asked for. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationListener != null) locationManager.removeUpdates(locationListener);
        if (fusedLocationClient != null) fusedLocationClient.removeLocationUpdates(locationCallback);
    }
 /**
  * GPS listener for one fix: the first location goes to handleLocation, and then the activity's
  * current listener is removed, so later fixes are not processed. The provider status callbacks do
  * nothing.
  */
 public class SingleLocationListener implements LocationListener {
     Context context;
     public SingleLocationListener(Context mContext) {
     context = mContext;
     }
     @Override
     public void onLocationChanged(Location location) {
         handleLocation(location);
         locationManager.removeUpdates(locationListener);
     }
     @Override
     public void onStatusChanged(String provider, int status, Bundle extras) {}
     @Override
     public void onProviderEnabled(String provider) {}
     @Override
     public void onProviderDisabled(String provider) {}
 }
}
