/*
 * Contract for one ad network adapter: loading, interrupting and showing an ad, invalidating it,
 * following the host activity's lifecycle, clearing, and rendering a native ad view with a
 * visibility checker and impression options.
 */
package com.privito.sdk.mediation;

import com.privito.sdk.banner.NativeAdView;

public interface MediationAdapter {
    
    void interruptLoadAd();
    
    void loadAd();
    
    void showAd();
    
    void invalidateAd();
    
    void onActivityResumed();
    
    void onActivityPaused();
    
    void clear();
    
    void onActivityDestroyed();
    
    void renderAdView(NativeAdView nativeAdView, final VisibilityChecker visibilityChecker, ImpressionOptions impressionOptions);
}
