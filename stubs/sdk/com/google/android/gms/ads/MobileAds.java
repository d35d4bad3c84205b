// Stand-in for the Google Mobile Ads SDK: initialisation only records the app id (no network; not the vendor's code).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    static String appId;

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }
}
