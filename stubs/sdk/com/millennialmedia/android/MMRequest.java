// Stand-in for the Millennial Media SDK: an ad request (no network; not the vendor's code).
package com.millennialmedia.android;

public class MMRequest {
}
