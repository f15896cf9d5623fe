/*
 * Robolectric tests for the search screen that picks cities. The screen stores its choice in
 * preferences: qCityn holds the codes joined by %, alongside city and spinner, and each slot has a
 * cache under keys such as fcst16-N. The tests seed cities with saveCities, open the screen with
 * open(), and drive its SearchView, result list, recent slots with their close buttons, and
 * location button. They then read the preferences, toasts and the LocationManager shadow. Adding
 * or removing a city shifts the cache keys along with the list, which the tests check by comparing
 * a cached value before and after.
 */
package com.talbebex.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    /**
     * setup() runs create, start and resume, so the returned screen's views are ready for clicks.
     */
    static search open() {
        return Robolectric.buildActivity(search.class).setup().get();
    }

    static ListView results(search screen) {
        return screen.findViewById(R.id.resultsList);
    }

    @Test
    public void pickingSixthCityDropsOldestWithItsCache() {
        saveCities(4, "UKBB", "UKOO", "UKLL", "UKHH", "UKDD");
        // The second city's cached forecast; once the oldest city is dropped, it must appear one
        // slot lower, under fcst16-0.
        String second = prefs().getString("fcst16-1", "");
        search screen = open();
        assertEquals("Киев", ((TextView) screen.findViewById(R.id.recent1)).getText().toString());
        assertEquals("Днепр", ((TextView) screen.findViewById(R.id.recent5)).getText().toString());
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery("минск", false);
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery("", false);
        // The first query is replaced by an empty one before any reply is processed. After the
        // requests finish, the list must still be empty, so a reply to the stale query is not
        // shown.
        finishRequests();
        assertEquals("an older query's reply", 0, results(screen).getCount());
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery("минск", false);
        waitFor("results", () -> results(screen).getCount() == 1);
        shadowOf(results(screen)).performItemClick(0);
        // Six cities exceed the five slots: the oldest, UKBB, is dropped, the new code UMMS goes
        // last, and spinner points at it as index 4.
        assertEquals("UKOO%UKLL%UKHH%UKDD%UMMS", prefs().getString("qCityn", ""));
        assertEquals("UMMS", prefs().getString("city", ""));
        assertEquals(4, prefs().getInt("spinner", 0));
        assertEquals(second, prefs().getString("fcst16-0", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void recentsArePickedAndRemovedWithTheirCache() {
        saveCities(2, "UKBB", "UKOO", "UKLL", "UKHH");
        String third = prefs().getString("fcst16-2", "");
        search screen = open();
        // Closing slot 2 removes UKOO; the remaining codes close up and slot 2's cache moves to
        // slot 1.
        screen.findViewById(R.id.close2).performClick();
        assertEquals("UKBB%UKLL%UKHH", prefs().getString("qCityn", ""));
        assertEquals(third, prefs().getString("fcst16-1", ""));
        assertEquals(1, prefs().getInt("spinner", 0));
        assertEquals("Львов", ((TextView) screen.findViewById(R.id.recent2)).getText().toString());
        // Only three cities are left, so the fourth slot shows "-", and clicking it must not close
        // the screen.
        assertEquals("-", ((TextView) screen.findViewById(R.id.recent4)).getText().toString());
        screen.findViewById(R.id.recent4).performClick();
        assertTrue(!screen.isFinishing());
        // Picking a filled recent slot selects that city and finishes the screen.
        screen.findViewById(R.id.recent2).performClick();
        assertEquals("UKLL", prefs().getString("city", ""));
        assertEquals(1, prefs().getInt("spinner", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void locationButtonFindsPlaceOrSaysWhy() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        search screen = open();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen.findViewById(R.id.location).performClick();
        // With GPS off, the button ends with a toast before any permission check is asserted.
        assertEquals("GPS выключен", ShadowToast.getTextOfLatestToast());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.findViewById(R.id.location).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Both requested permissions are reported denied, which must give the no-permission toast.
        screen.onRequestPermissionsResult(1977, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Нет разрешения на местоположение", ShadowToast.getTextOfLatestToast());

        // With both permissions granted on the application, the click goes on to ask for location
        // updates. The second click must not register a second listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.findViewById(R.id.location).performClick();
        screen.findViewById(R.id.location).performClick();
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        // After the looper runs, the simulated fix is turned into one result row of the form
        // "точка,lat,lon".
        shadowOf(manager).simulateLocation(location(50.4512, 30.5234));
        idle();
        assertEquals(1, results(screen).getCount());
        assertEquals("точка,50.4512,30.5234", results(screen).getItemAtPosition(0));

        shadowOf(results(screen)).performItemClick(0);
        // A picked location is stored with city "x" and its coordinates in coo, instead of a
        // station code.
        assertEquals("x", prefs().getString("city", ""));
        assertEquals("50.4512,30.5234", prefs().getString("coo", ""));

        // The reset ensures the toast checked below can only come from the second screen.
        ShadowToast.reset();
        ActivityController<search> other = Robolectric.buildActivity(search.class).setup();
        other.get().findViewById(R.id.location).performClick();
        // This fix yields no result, so the screen reports by toast that the location was not
        // determined.
        shadowOf(manager).simulateLocation(location(60.1, 30.5));
        idle();
        assertEquals("Местоположение не определено", ShadowToast.getTextOfLatestToast());
        other.get().findViewById(R.id.location).performClick();
        // The click leaves a listener registered; destroying the screen must unregister it,
        // bringing the count to 0.
        other.destroy();
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
    }

    /**
     * Builds a GPS fix stamped with the current time, so callers only need to give coordinates.
     */
    static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
