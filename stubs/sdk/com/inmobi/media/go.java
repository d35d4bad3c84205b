// Stand-in for the InMobi SDK: its internal logger (no network; not the vendor's code).
package com.inmobi.media;

import android.util.Log;

public final class go {

    /** Logs message under tag; level is the SDK's own log level and is kept in the text. */
    public static void a(int level, String tag, String message) {
        Log.w(tag, "[" + level + "] " + message);
    }
}
