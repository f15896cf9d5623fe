/*
 * Robolectric tests for the two map tabs of MainActivity, each opened through
 * ForecastTabsTest.openTab after a city is saved. Tab 4 is checked for its city marker, camera
 * zoom and layer buttons, which add or remove entries in the map's layers list and recolour
 * themselves. Tab 5 is checked for a forecast map whose KML base layer, markers, label and strip
 * load together, and whose step buttons change the label. Both tests work on the GoogleMap
 * obtained through getMapAsync, and they cut connectivity through the ConnectivityManager shadow
 * to see what the buttons do offline.
 */
package com.talbebex.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.maps.android.data.kml.KmlLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTabsTest extends AppTest {

    /**
     * The map arrives through a callback, so it is captured in a one-element array, since a lambda
     * can only write into an effectively final variable. The test then waits until the callback
     * has filled it.
     */
    static GoogleMap map(MainActivity main, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(id)).getMapAsync(m -> map[0] = m);
        waitFor("map", () -> map[0] != null);
        return map[0];
    }

    /**
     * Reads a view's plain background colour; the cast throws ClassCastException if the background
     * is not a ColorDrawable.
     */
    static int color(MainActivity main, int id) {
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void tabFourShowsCityAndTogglesLayers() {
        saveCities(0, "UKBB");
        MainActivity main = ForecastTabsTest.openTab(4);
        GoogleMap map = map(main, R.id.mapView1);
        assertEquals(1, map.markers.size());
        assertEquals("Киев", map.markers.get(0).getTitle());
        assertEquals(" Киевская обл.,  Украина", map.markers.get(0).getSnippet());
        assertEquals(5f, map.getCameraPosition().zoom, 0);
        assertEquals(1, map.layers.size());
        // The one layer present at start is the one the alert button removes, so it is kept to
        // show later that a reload does not bring this object back.
        Object alerts = map.layers.get(0);

        main.findViewById(R.id.butalert).performClick();
        assertTrue(map.layers.isEmpty());
        // Taken after the alert button turned its layer off, this is a button's colour in the off
        // state; turning clouds on must give a different colour.
        int off = color(main, R.id.butalert);
        main.findViewById(R.id.butclouds).performClick();
        assertEquals(1, map.layers.size());
        assertNotEquals(off, color(main, R.id.butclouds));
        main.findViewById(R.id.butwind).performClick();
        // Unlike clouds, the wind layer is awaited rather than asserted at once. The two active
        // buttons must then share one colour.
        waitFor("wind layer", () -> map.layers.size() == 2);
        assertEquals(color(main, R.id.butclouds), color(main, R.id.butwind));

        Object clouds = map.layers.get(0);
        main.findViewById(R.id.butreload).performClick();
        // The reload counts as done only when two layers are present again and neither is the
        // earlier clouds object, so the layers were replaced, not kept.
        waitFor("reloaded layers", () -> map.layers.size() == 2 && !map.layers.contains(clouds));
        assertTrue(!map.layers.contains(alerts));
    }

    @Test
    public void offlineLayerButtonsDoNothing() {
        saveCities(0, "UKBB");
        MainActivity main = ForecastTabsTest.openTab(4);
        GoogleMap map = map(main, R.id.mapView1);
        int layers = map.layers.size();
        // A null active network makes the app see no connection, so the two clicks must leave the
        // layer count where it was.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.butclouds).performClick();
        main.findViewById(R.id.butalert).performClick();
        assertEquals(layers, map.layers.size());
    }

    @Test
    public void tabFiveLoadsForecastMapAndSteps() {
        saveCities(0, "UKOO");
        MainActivity main = ForecastTabsTest.openTab(5);
        GoogleMap map = map(main, R.id.mapView2);
        TextView label = main.findViewById(R.id.labelTemp);
        // All four parts are awaited in one condition: one base layer, 3 markers, a non-empty
        // label and 6 children in spitemp_frame are the counts expected for UKOO.
        waitFor("base layer, markers, label and strip", () -> map.layers.size() == 1 && map.markers.size() == 3
                && label.getText().length() > 0 && ((LinearLayout) main.findViewById(R.id.spitemp_frame)).getChildCount() == 6);
        String first = label.getText().toString();
        assertTrue(((KmlLayer) map.layers.get(0)).isLayerOnMap());

        // At the first step b1 leaves the label unchanged, while b2 moves on and changes it.
        main.findViewById(R.id.b1).performClick();
        assertEquals(first, label.getText().toString());
        main.findViewById(R.id.b2).performClick();
        String second = label.getText().toString();
        assertNotEquals(first, second);
        // A second b2 click leaves the label as the first one set it, while the map still has to
        // settle on one non-null base layer.
        main.findViewById(R.id.b2).performClick();
        assertEquals(second, label.getText().toString());
        waitFor("step 4 base layer", () -> map.layers.size() == 1 && map.layers.get(0) != null);
        idle();

        // checkBox1 adds an overlay as a second layer. Switching the base to temperature keeps two
        // layers, and unticking drops back to one at once.
        main.findViewById(R.id.checkBox1).performClick();
        waitFor("overlay", () -> map.layers.size() == 2);
        main.findViewById(R.id.radioTemp).performClick();
        waitFor("temperature base", () -> map.layers.size() == 2);
        main.findViewById(R.id.checkBox1).performClick();
        assertEquals(1, map.layers.size());
        main.findViewById(R.id.b1).performClick();
        assertEquals(first, label.getText().toString());

        // Pending requests are finished before going offline; the saved NetworkInfo is what
        // restores the connection afterwards.
        finishRequests();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.b2).performClick();
        String offline = label.getText().toString();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.findViewById(R.id.b2).performClick();
        // Once the app is back online, the next step must show a label different from the one
        // shown while offline.
        assertNotEquals("a step after an offline one", offline, label.getText().toString());
    }
}
