// Stand-in for the InMobi SDK: initialisation only records the account id and consent (no network; not the vendor's code).
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class InMobiSdk {

    static String accountId;
    static JSONObject consent;

    public static void init(Context context, String account, JSONObject consentObject) {
        accountId = account;
        consent = consentObject;
    }
}
