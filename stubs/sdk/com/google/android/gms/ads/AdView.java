// Stand-in for the Google Mobile Ads SDK: a banner is a coloured placeholder labelled with its ad unit id (no network; not the vendor's code).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF1565C0);
    }

    public void setAdUnitId(String adUnitId) {
        setText(adUnitId);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.width * density));
        setMinimumHeight(Math.round(size.height * density));
    }

    /** Reports the load to the listener on the main thread, as the SDK does. */
    public void loadAd(AdRequest request) {
        // The request is ignored and the load always succeeds. The SDK can report onAdFailedToLoad
        // instead.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void destroy() {
        adListener = null;
    }

    /** Nothing runs in the background, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }
}
