// Stand-in for the Google Mobile Ads SDK: an ad request, built by AdRequest.Builder (no network; not the vendor's code).
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
