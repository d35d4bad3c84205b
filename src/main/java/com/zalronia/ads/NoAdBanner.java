/*
 * Adapter for "noad" that loads nothing and has no view, so nothing is shown.
 */
package com.zalronia.ads;

import android.view.View;

public class NoAdBanner extends BannerAdapter {

    @Override
    public void startLoading() {

    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public void requestAd() {

    }
}
