// Stand-in for the Google Maps client's UI settings.
package com.google.android.gms.maps;

public class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {
    }
}
