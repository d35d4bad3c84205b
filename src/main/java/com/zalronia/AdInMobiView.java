/*
 * Builds an InMobi banner sized 320x50 dp and pinned bottom-centre in a RelativeLayout, for the
 * activity held in ctx to add and load; the only event it handles is a failed load, which it
 * reports to ctx through noAdFound.
 */
package com.zalronia;

import android.view.View;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

/**
 * InMobi 320x50 dp banner for a numeric placement id. It is not loaded here: the activity calls
 * load() after adding it to its layout. A failed load tells the activity to try another ad.
 */
public class AdInMobiView extends AdCustomView {

	@Override
	public View doGetAdView(String adCode) {
		// adCode must parse as a long; otherwise a NumberFormatException leaves this method.
		InMobiBanner banner = new InMobiBanner(ctx, Long.parseLong(adCode));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				AppUtils.dpToPx(ctx, 320), AppUtils.dpToPx(ctx, 50));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		banner.setLayoutParams(params);
		banner.setListener(new BannerAdEventListener() {
			@Override
			public void onAdLoadFailed(InMobiBanner b, InMobiAdRequestStatus status) {
				ctx.noAdFound();
			}
		});
		return banner;
	}
}
