// Stand-in for the MoPub SDK: why a banner failed; the stand-in never fails, so no code is defined (no network; not the vendor's code).
package com.mopub.mobileads;

public enum MoPubErrorCode {
}
