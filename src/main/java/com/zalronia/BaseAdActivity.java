/*
 * Base activity that forwards lifecycle events to whatever banner view the ad provider currently
 * exposes. It checks the view's concrete class to call the matching pause, resume or destroy
 * method. Binding the provider is left to subclasses; when none is bound, each lifecycle hook
 * returns right after calling the superclass.
 */
package com.zalronia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiBanner;
import com.mobfox.sdk.banner.Banner;
import com.mopub.mobileads.MoPubView;
import com.zalronia.ads.AdLoader;
import com.zalronia.ads.BannerAdapter;

public abstract class BaseAdActivity extends Activity {
    protected BannerAdapter adProvider;
    protected AdLoader adRefresher;
    protected RelativeLayout adLayout;
    protected CrashReporter crashReporter;

    public abstract void bindAdProvider(BannerAdapter provider);

    /**
     * Returns false if no refresher is held; otherwise it disables the refresher and returns true.
     */
    public boolean refreshAds() {
        if (adRefresher == null) {
            return false;
        }
        adRefresher.disable();
        return true;
    }

    public void logEvent(String event) {

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onDestroy() {
        super.onDestroy();
        // The refresher is dropped first, so refreshAds returns false after destruction even when
        // no provider is bound.
        adRefresher = null;

        if (adProvider == null) {
            return;
        }

        // Only the three banner types checked here get a destroy call. Any other view class is
        // simply removed along with the layout's children below.
        View adView = adProvider.getView();
        if( adView instanceof AdView) ((AdView)adView).destroy();
        if( adView instanceof MoPubView) ((MoPubView)adView).destroy();
        if( adView instanceof InMobiBanner) ((InMobiBanner)adView).destroy();


        if (adLayout != null) {
            for (int i = 0; i < adLayout.getChildCount(); i++) {
                adLayout.getChildAt(i);
            }
            adLayout.removeAllViews();
        }
}

    protected void onPause() {
        super.onPause();
        if (adProvider == null) {
            return;
        }

        View ad = adProvider.getView();
        // Only the two banner types checked here have a pause hook called; any other view is left
        // as is.
        if (ad instanceof AdView) {
            ((AdView) ad).pause();
        }
        if (ad instanceof com.mobfox.sdk.banner.Banner) {
            ((Banner) ad).onPause();
        }
    }

    protected void onResume() {
        super.onResume();
        // A failure in an ad SDK's resume is reported under the app tag plus ".onResume" and is
        // not rethrown, so the activity still resumes.
        try {
            if (adProvider == null) {
                return;
            }

            View ad = adProvider.getView();
            if (ad instanceof AdView) {
                ((AdView) ad).resume();
            }
            if (ad instanceof com.mobfox.sdk.banner.Banner) {
                ((Banner) ad).onResume();
            }
        } catch (Exception e) {
            crashReporter.report(e, AppUtils.appTag + ".onResume");
        }
    }
}
