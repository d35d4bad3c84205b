// Stand-in for the Millennial Media SDK: why a request failed; the stand-in never fails one (no network; not the vendor's code).
package com.millennialmedia.android;

public class MMException extends Exception {
}
