// Stand-in for the Google Mobile Ads SDK: banner size in dp (no network; not the vendor's code).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A 50 dp high banner as wide as asked. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The height is fixed at 50 here. The SDK works out the adaptive height from the device.
        return new AdSize(width, 50);
    }
}
