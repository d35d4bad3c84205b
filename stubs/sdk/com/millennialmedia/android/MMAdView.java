// Stand-in for the Millennial Media SDK: a banner is a coloured placeholder labelled with its apid (no network; not the vendor's code).
package com.millennialmedia.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A FrameLayout, not a TextView: the SDK's setWidth/setHeight (ad size in dp) would clash with TextView's. */
public class MMAdView extends FrameLayout implements MMAd {

    private final TextView label;
    private MMRequest request;
    private RequestListener listener;

    public MMAdView(Context context) {
        super(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(0xFF00838F);
    }

    public void setApid(String apid) {
        label.setText(apid);
    }

    public void setMMRequest(MMRequest request) {
        this.request = request;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /** Ad width in dp. */
    public void setWidth(int width) {
        setMinimumWidth(Math.round(width * getResources().getDisplayMetrics().density));
    }

    /** Ad height in dp. */
    public void setHeight(int height) {
        setMinimumHeight(Math.round(height * getResources().getDisplayMetrics().density));
    }

    /** Reports the request completed to the listener on the main thread, as the SDK does. */
    public void getAd() {
        // The request always completes. The SDK can call requestFailed instead.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.requestCompleted(this);
        });
    }
}
