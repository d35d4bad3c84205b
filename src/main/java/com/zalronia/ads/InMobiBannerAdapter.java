/*
 * Adapts an InMobi banner to the BannerAdapter flow. startLoading builds and sizes the banner from
 * the slot's code, attaches bannerListener and binds the adapter to listener; requestAd then loads
 * it. A failed load asks listener to refresh its ads. getView returns null until startLoading has
 * run.
 */
package com.zalronia.ads;

import android.view.View;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.zalronia.AppUtils;

public class InMobiBannerAdapter extends BannerAdapter {
    /**
     * Fixed 320x50 dp banner, placed bottom-centre in a RelativeLayout parent.
     */
    private void configureLayout() {
        // Converted with listener as the context, so the pixel size follows that screen's density.
        int w = AppUtils.dpToPx(listener, 320);
        int h = AppUtils.dpToPx(listener, 50);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        banner.setLayoutParams(params);
    }

    InMobiBanner banner = null;

    @Override
    protected void startLoading() {

        // The slot code must be a numeric placement id. If it is not, parseLong throws out of
        // load(), and AdLoader catches that and falls back.
        long placementId = Long.parseLong(adSlot.getCode());
        banner = new InMobiBanner(listener, placementId);

        configureLayout();

        banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);

        banner.setListener(bannerListener);

        // Bound last, once the banner exists and has its event listener, so the adapter handed
        // over already has a view.
        listener.bindAdProvider(this);
    }

    /**
     * This field initializer runs at construction, before load(), so bannerListener is already non-null
     * when startLoading sets it.
     */
    BannerAdEventListener bannerListener = new BannerAdEventListener() {
        @Override
        public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
            super.onAdLoadFailed(banner, status);
            String message = status.getMessage();

            // No retry here: listener decides what to show next.
            listener.refreshAds();
        }
    };

    @Override
    public View getView() {
        return banner;
    }

    @Override
    public void requestAd() {
        // Guards against requestAd being called before startLoading has created the banner.
        if (banner != null)
            banner.load();
    }

}
