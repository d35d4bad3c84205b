/*
 * Handles screen on, off and user-present broadcasts while BlockService has it registered, and
 * passes the screen state to AppUtils.startStopServiceIfNeeded. When apps are locked and the mode
 * is a timeout, it revokes access once the minutes since the last unlock exceed the mode value.
 */
package com.zalronia.blockmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalronia.AppPreferences;
import com.zalronia.AppUtils;
import com.zalronia.CrashReporter;

public class MyScreenReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            boolean hasLockedApps = AppPreferences.hasLockedApps(context);
            // Any action other than screen on or user present, in practice screen off, counts as
            // off.
            boolean screenOn = false;
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) ||
                    intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                screenOn = true;
            }

            int mode = AppPreferences.getMode(context);
            AppUtils.startStopServiceIfNeeded(context, hasLockedApps, screenOn);
            // The mode value is compared as minutes, and -1 skips this block. Example: a last
            // unlock 3.5 minutes ago with mode 3 gives 3.5 > 3, so access is revoked; with mode 5
            // nothing changes.
            if (hasLockedApps && mode > -1) {
                float diffInMin;
                long timeLastUnlock = AppPreferences.getTimeLastUnlock(context);
                diffInMin = ((float) (System.currentTimeMillis() - timeLastUnlock) / (1000 * 60));
                if (diffInMin > mode) {
                    AppPreferences.setAllowRunningWhats(context, false, screenOn);
                    // Only when a locked app or this app is in front is the user sent home and the
                    // login_finisher broadcast sent. That broadcast reaches only receivers holding
                    // the named permission.
                    if ((AppPreferences.getLockedAppList(context).contains(BlockService.foregroundPackage) || BlockService.foregroundPackage.equals(AppUtils.ownPackage))) {
                        AppUtils.goHome(context, true);
                        Intent intentHandler = new Intent("com.zalronia.login_finisher");
                        context.sendBroadcast(intentHandler, "com.zalronia.permission.LOGIN_FINISHER");
                    }
                }
            }

            if (screenOn) {
                AppUtils.setAlarm(context, false);
            }

        } catch (Exception ex) {
            CrashReporter.getInstance(context).report(ex, AppUtils.appTag + ".MyScreenReciver");
        }
    }
}
