// Stand-in for the Millennial Media SDK: the ad a RequestListener hears about (no network; not the vendor's code).
package com.millennialmedia.android;

public interface MMAd {
}
