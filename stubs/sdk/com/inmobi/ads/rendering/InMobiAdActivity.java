// Stand-in for the InMobi SDK: the full-screen ad activity the SDK's close listeners act on (no network; not the vendor's code).
package com.inmobi.ads.rendering;

import android.app.Activity;

public class InMobiAdActivity extends Activity {

    /** What draws the ad; the stand-in shows none, so no renderer is ever set. */
    interface AdRenderer {
        void b();
    }

    AdRenderer adRenderer;

    public static String getLogTag() {
        return InMobiAdActivity.class.getSimpleName();
    }

    public void handleClose(InMobiAdActivity activity) {
        activity.finish();
    }
}
