// Stand-in for the MobFox SDK: a banner is a coloured placeholder labelled with its inventory hash (no network; not the vendor's code).
package com.mobfox.sdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.mobfox.sdk.networking.MobfoxRequestParams;

public class Banner extends TextView {

    public interface Listener {
        void onBannerLoaded(Banner banner);

        void onBannerError(Banner banner, Exception exception);

        void onNoFill(Banner banner);

        void onBannerClicked(Banner banner);

        void onBannerClosed(Banner banner);

        void onBannerFinished();
    }

    private final Listener listener;
    private MobfoxRequestParams params;

    /** width and height are in dp. */
    public Banner(Context context, int width, int height, String inventoryHash, Listener listener) {
        super(context);
        this.listener = listener;
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(width * density));
        setMinimumHeight(Math.round(height * density));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFFE65100);
        setText(inventoryHash);
    }

    public void addParams(MobfoxRequestParams params) {
        this.params = params;
    }

    /** Reports the load to the listener on the main thread, as the SDK does. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The load always succeeds and the added params are never used. The SDK can call
            // onNoFill or onBannerError instead.
            if (listener != null) listener.onBannerLoaded(this);
        });
    }

    /** Nothing runs in the background, so there is nothing to pause or resume. */
    public void onPause() {
    }

    public void onResume() {
    }
}
