/*
 * Builds a top-aligned 320x50 banner from the ad library for the ad unit code it is given and
 * starts loading ads into it, with this object as its listener. Of all the listener callbacks,
 * only the in-app banner ones act: success is logged, while "no ad" and failure both go to AqNoAd,
 * which calls ctx.noAdFound() on the UI thread. The other overloads are empty bodies.
 */
package com.zalronia;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.adiquity.android.AdIquityAdListener;
import com.adiquity.android.AdIquityAdView;
import com.adiquity.android.AdiquityInAppAdView;
import com.adiquity.android.AdiquityInterstitialAdView;
import com.adiquity.android.AdiquityLevelChangerAppAdView;
import com.adiquity.android.AdiquityPostAppAdView;
import com.adiquity.android.AdiquityPreAppAdView;

public class AdAqView extends AdCustomView implements AdIquityAdListener { 
	@Override
	public View doGetAdView(String code) {		
		AdiquityInAppAdView mAdViewUp = new AdiquityInAppAdView(ctx);
		
		int px = (int) TypedValue.applyDimension(
	            TypedValue.COMPLEX_UNIT_DIP,
	            50,
	            ctx.getResources().getDisplayMetrics()
	        );
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mAdViewUp.setLayoutParams(lp);
		// The code string is passed straight to init as the ad unit identifier; the fixed size
		// constant requests a 320x50 unit.
		mAdViewUp.init(code, ctx,
				AdiquityInAppAdView.ADIQUITY_AD_UNIT_320_50);
		// Registering this object routes the banner's results to the AdiquityInAppAdView overloads
		// below, so listener setup must come before startAds.
		mAdViewUp.setAdListener(AdAqView.this);
		mAdViewUp.startAds();
		
		return mAdViewUp;
	}
	
	// Reports on the UI thread that no banner could be served
	private void AqNoAd() {
		try {
			
			// A null ctx means no callback is posted and no error is reported.
			if(ctx != null) {
			ctx.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ctx.noAdFound();
				}
			});
			}
		} catch (Exception ex) {
			// Any exception thrown while posting is caught and sent to the server, tagged with the
			// app tag plus ".AqNoAd".
			ErrorReporter er = ErrorReporter.getInstance(ctx);
			er.sendToServer(ex, AppUtils.appTag + ".AqNoAd");
		}
	}

	/**
	 * Every overload for the other ad view types does nothing; only the in-app banner created in
	 * doGetAdView gets handled.
	 */
	@Override
	public void adRequestCompleted(AdIquityAdView adView) {
		
	}

	@Override
	public void adRequestCompleted(AdiquityInterstitialAdView adView) {
		
	}

	@Override
	public void adRequestCompleted(AdiquityInAppAdView adView) {
		Log.d("LOADED AD", "AQ");
	}

	@Override
	public void adRequestCompleted(AdiquityPreAppAdView adView) {
		
	}

	@Override
	public void adRequestCompleted(AdiquityPostAppAdView adView) {
		
	}

	@Override
	public void adRequestCompleted(AdiquityLevelChangerAppAdView adView) {
		
	}

	@Override
	public void adRequestCompletedNoAd(AdIquityAdView adView) {
		
	}

	@Override
	public void adRequestCompletedNoAd(AdiquityInterstitialAdView adView) {
		
	}

	@Override
	public void adRequestCompletedNoAd(AdiquityInAppAdView adView) {
		// An empty result and a failed request (adRequestFailed below) are treated the same way,
		// both reporting that no ad was found.
		AqNoAd();
	}

	@Override
	public void adRequestCompletedNoAd(AdiquityPreAppAdView adView) {
		
	}

	@Override
	public void adRequestCompletedNoAd(AdiquityPostAppAdView adView) {
		
	}

	@Override
	public void adRequestCompletedNoAd(AdiquityLevelChangerAppAdView adView) {
		
	}

	@Override
	public void adRequestFailed(AdIquityAdView adView) {
		
	}

	@Override
	public void adRequestFailed(AdiquityInterstitialAdView adView) {
		
	}

	@Override
	public void adRequestFailed(AdiquityInAppAdView adView) {
		AqNoAd();
	}

	@Override
	public void adRequestFailed(AdiquityPreAppAdView adView) {
		
	}

	@Override
	public void adRequestFailed(AdiquityPostAppAdView adView) {
		
	}

	@Override
	public void adRequestFailed(AdiquityLevelChangerAppAdView adView) {
		
	}

	/**
	 * Interstitial-closed callbacks are ignored for every view type, including the in-app banner.
	 */
	@Override
	public void onInterstitialClosed(AdIquityAdView adView) {
		
	}

	@Override
	public void onInterstitialClosed(AdiquityInterstitialAdView adView) {
		
	}

	@Override
	public void onInterstitialClosed(AdiquityInAppAdView adView) {
		
	}

	@Override
	public void onInterstitialClosed(AdiquityPreAppAdView adView) {
		
	}

	@Override
	public void onInterstitialClosed(AdiquityPostAppAdView adView) {
		
	}

	@Override
	public void onInterstitialClosed(AdiquityLevelChangerAppAdView adView) {
		
	}

}
