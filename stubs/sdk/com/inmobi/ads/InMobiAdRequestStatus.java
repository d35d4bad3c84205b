// Stand-in for the InMobi SDK: why an ad request failed; the stand-in never fails one (no network; not the vendor's code).
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    private final String message;

    InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
