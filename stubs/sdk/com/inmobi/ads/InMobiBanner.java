// Stand-in for the InMobi SDK: a banner is a coloured placeholder labelled with its placement id (no network; not the vendor's code).
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends TextView {

    public enum AnimationType { ANIMATION_OFF }

    private BannerAdEventListener listener;
    private AnimationType animationType;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF6A1B9A);
        setText(String.valueOf(placementId));
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** Reports the load to the listener on the main thread, as the SDK does. */
    public void load() {
        // The load always succeeds. The SDK can call onAdLoadFailed instead.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoadSucceeded(this);
        });
    }

    public void destroy() {
        listener = null;
    }
}
