// Stand-in for the Millennial Media SDK: the view id the SDK's ad view uses by default (no network; not the vendor's code).
package com.millennialmedia.android;

public final class MMSDK {

    private static final int DEFAULT_AD_ID = 0x4D4D0001;

    public static int getDefaultAdId() {
        return DEFAULT_AD_ID;
    }
}
