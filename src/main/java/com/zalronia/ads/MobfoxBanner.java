/*
 * Wraps a 320 by 50 Mobfox Banner that starts loading inside startLoading. It is bound to the
 * activity only once onBannerLoaded fires, and an error or no fill makes the activity refresh its
 * ads.
 */
package com.zalronia.ads;

import android.view.View;

import com.mobfox.sdk.banner.Banner;
import com.mobfox.sdk.networking.MobfoxRequestParams;

public class MobfoxBanner extends BannerAdapter implements
        Banner.Listener {

    Banner banner;

    @Override
    public void startLoading() {

        banner = new Banner(listener.getApplicationContext(), 320, 50,
                adSlot.getCode(), this);

        // set additional parameters
        MobfoxRequestParams params = new MobfoxRequestParams();
        // Both consent parameters are sent as "1" with every load.
        params.setParam("gdpr", "1");
        params.setParam("gdpr_consent", "1");

        banner.addParams(params);
        banner.load();
    }

    @Override
    public View getView() {
        return banner;
    }

    /**
     * Left empty because startLoading already called load.
     */
    @Override
    public void requestAd() {

    }

    @Override
    public void onBannerLoaded(Banner banner) {
        listener.bindAdProvider(this);
    }

    @Override
    public void onBannerError(Banner banner, Exception exception) {
        listener.refreshAds();
    }

    @Override
    public void onNoFill(Banner banner) {
        listener.refreshAds();
    }

    @Override
    public void onBannerClicked(Banner banner) {

    }

    @Override
    public void onBannerClosed(Banner banner) {

    }

    @Override
    public void onBannerFinished() {

    }
}
