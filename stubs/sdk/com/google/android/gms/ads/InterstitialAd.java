// Stand-in for the Google Mobile Ads SDK: an interstitial that is ready after loadAd and reports closed when shown (no network; not the vendor's code).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // isLoaded is true at once, before onAdLoaded runs. In the SDK, isLoaded stays false until
        // the load has finished.
        loaded = true;
        mainHandler.post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Uses up the loaded ad; the listener hears it closed on the main thread. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        mainHandler.post(() -> {
            if (adListener != null) adListener.onAdClosed();
        });
    }
}
