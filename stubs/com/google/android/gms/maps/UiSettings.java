// Stand-in for the Google Maps client's UI settings.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean gesturesEnabled;

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
