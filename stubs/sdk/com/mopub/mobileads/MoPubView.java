// Stand-in for the MoPub SDK: a banner is a coloured placeholder labelled with its ad unit id (no network; not the vendor's code).
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class MoPubView extends TextView {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener listener;
    private boolean autorefresh = true;

    public MoPubView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF2E7D32);
    }

    public void setAdUnitId(String adUnitId) {
        setText(adUnitId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /** The stand-in never refreshes by itself; the flag is only kept. */
    public void setAutorefreshEnabled(boolean enabled) {
        autorefresh = enabled;
    }

    /** Reports the load to the listener on the main thread, as the SDK does. */
    public void loadAd() {
        // The load always succeeds. The SDK can call onBannerFailed instead.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onBannerLoaded(this);
        });
    }

    public void destroy() {
        listener = null;
    }
}
