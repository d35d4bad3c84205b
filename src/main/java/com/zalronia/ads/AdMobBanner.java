/*
 * Shows an AdMob AdView for a slot. startLoading creates the view with the slot code as the ad
 * unit ID and hands it to the activity; requestAd then sizes and loads it. A failed load asks the
 * activity to refresh its ads.
 */
package com.zalronia.ads;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdMobBanner extends BannerAdapter {

    AdView adView;

    private AdSize createAdSize() {
        Display display = listener.getWindowManager()
                .getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Gives the screen width in dp, e.g. 1080 px at density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);

        // Banner size for the screen width in dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(listener, adWidth);
    }

    @Override
    public void startLoading() {
        adView = new AdView(listener);
        adView.setAdUnitId(adSlot.getCode());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                listener.refreshAds();
            }
        });
        listener.bindAdProvider(this);

    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void requestAd() {
        final AdRequest request = new AdRequest.Builder().build();
        // The size is set before loadAd, and adView must already exist from startLoading.
        adView.setAdSize(createAdSize());
        adView.loadAd(request);
    }
}
