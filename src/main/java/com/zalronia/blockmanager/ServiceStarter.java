/*
 * Starts BlockService with one Intent held in a static field. From O onward it uses
 * startForegroundService, after which the service must call startForeground.
 */
package com.zalronia.blockmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class ServiceStarter {
    private static Intent serviceIntent;

    private void ensureServiceIntent(Context context) {
        if (serviceIntent == null) {
            serviceIntent = new Intent(context, BlockService.class);
        }
    }

    public void startBlockService(Context context) {
        // A null context is ignored, with no start attempted.
        if (context == null) {
            return;
        }
        ensureServiceIntent(context);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
