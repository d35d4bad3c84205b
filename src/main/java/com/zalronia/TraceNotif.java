/*
 * Shows no UI: onCreate reports the click, tries to open the store page for the package in the
 * "pkg" extra, and finishes within the same call.
 */
package com.zalronia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened by the house-ad notification: records the click (action 3) and opens the ad's package
 * in the market, then closes.
 */
public class TraceNotif extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pkg = getIntent().getStringExtra("pkg");
        // Without the extra nothing is sent or opened, and the activity just closes.
        if (pkg != null) {
            AppUtils.sendAction(this, 3, pkg, null);
            try {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri.parse("market://details?id=" + pkg));
                // The store page opens in a new task, apart from this activity, which finishes
                // straight after.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } catch (ActivityNotFoundException e) {
                // No market app: nothing to open.
            }
        }
        finish();
    }
}
