/*
 * Callbacks from an adapter to the SDK over an ad's life: load start with its timeout, load
 * success or failure, show, close, click and video completion; some overloads also carry lists of
 * tracking URLs.
 */
package com.privito.sdk.mediation;

import java.util.List;

public interface MediationListener {
    
    void onStartLoad(NetworkTimeout timeout);
    
    void onBannerLoaded();
    
    void onBannerShow();
    
    void onBannerShow(List<String> impressionUrls);
    
    void onBannerClose();
    
    void onBannerClicked();
    
    void onBannerClicked(List<String> clickUrls, List<String> impressionUrls);
    
    void onFailedToLoad(AdapterStatus error);
    
    void onVideoComplete();
}
