// Stand-in for the ads library's banner size.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // This stub always returns a height of 50, whereas the ads library computes the anchored
        // adaptive height from the device's screen and the given width.
        return new AdSize(width, 50);
    }
}
