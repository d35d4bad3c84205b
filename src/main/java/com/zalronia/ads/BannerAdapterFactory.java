/*
 * Maps a network name to a new BannerAdapter; "mediation" and "admob" both give AdMobBanner, and
 * any other unlisted name gives null. A null name throws. The last result is also kept in
 * currentAdapter.
 */
package com.zalronia.ads;

public class BannerAdapterFactory {

    private static BannerAdapter currentAdapter;

    static BannerAdapter createAdapter(String name) {
        if (name.equals("mobfox")) {
            currentAdapter = new MobfoxBanner();
        } else if (name.equals("mopub")) {
            currentAdapter = new MoPubBanner();
        } else if (name.equals("mediation") || name.equals("admob")) {
            currentAdapter = new AdMobBanner();
        } else if (name.equals("noad")) {
            currentAdapter = new NoAdBanner();
        } else if (name.equals("inmobi")) {
            currentAdapter = new InMobiBannerAdapter();
        } else
            currentAdapter = null;
        return currentAdapter;
    }

}
