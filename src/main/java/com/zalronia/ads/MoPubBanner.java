/*
 * Wraps a MoPubView sized full width by 50 dp. startLoading builds the view and binds it to the
 * activity at once, requestAd fetches an ad, and a failed banner makes the activity refresh its
 * ads.
 */
package com.zalronia.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.zalronia.AppUtils;

public class MoPubBanner extends BannerAdapter implements MoPubView.BannerAdListener {

    MoPubView banner;

    @Override
    public void startLoading() {
        banner = new MoPubView(listener);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(listener, 50));
        banner.setLayoutParams(layoutParams);
        banner.setAdUnitId(adSlot.getCode());

        banner.setBannerAdListener(this);
        // With auto refresh off, a new ad arrives only through requestAd.
        banner.setAutorefreshEnabled(false);

        listener.bindAdProvider(this);
    }

    @Override
    public View getView() {
        return banner;
    }

    @Override
    public void requestAd() {
        banner.loadAd();
    }

    /**
     * Load, click, expand and collapse events need no action here.
     */
    @Override
    public void onBannerLoaded(MoPubView moPubView) {

    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        listener.refreshAds();
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {

    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {

    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {

    }
}
