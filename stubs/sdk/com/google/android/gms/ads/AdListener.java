// Stand-in for the Google Mobile Ads SDK: ad event callbacks (no network; not the vendor's code).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
