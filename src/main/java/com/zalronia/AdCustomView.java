/*
 * Base for ad-network views: getAdView stores the activity in ctx before doGetAdView builds the
 * view, because subclasses read ctx.
 */
package com.zalronia;

import android.view.View;

public abstract class AdCustomView {
	
	AdActivity ctx;
	
	public View getAdView(AdActivity _ctx,String adCode){
		ctx = _ctx;
		return doGetAdView(adCode);
	}

	public abstract View doGetAdView(String adCode);
	
}
