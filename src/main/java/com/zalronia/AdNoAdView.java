/*
 * Returns a NoAdView built on the stored activity, whatever ad code is given.
 */
package com.zalronia;

import android.view.View;

public class AdNoAdView extends AdCustomView {

	@Override
	public View doGetAdView(String s) {
		return new NoAdView(ctx);
	}

}
