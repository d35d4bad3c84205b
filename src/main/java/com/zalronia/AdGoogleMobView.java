/*
 * Builds a standard-size banner with the Google Mobile Ads SDK, uses the ad code as ad unit id,
 * and starts loading a default request before returning the view.
 */
package com.zalronia;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdGoogleMobView extends AdCustomView {

	@Override
	public View doGetAdView(String adCode) {
		AdView adView = new AdView(ctx);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(adCode);
		adView.loadAd(new AdRequest.Builder().build());
		return adView;
	}

}
