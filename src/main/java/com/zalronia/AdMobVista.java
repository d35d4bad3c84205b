/*
 * Ad view whose builder always returns null, so it produces no view.
 */
package com.zalronia;

import android.view.View;

public class AdMobVista extends AdCustomView {

	@Override
	public View doGetAdView(String adCode) {
		return null;
	}

}
