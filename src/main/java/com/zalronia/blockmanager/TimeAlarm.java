/*
 * Runs on each alarm broadcast and makes two independent checks. The first applies once
 * Restart_Interval minutes have passed since the last recorded stop and the SDK is at or above
 * JobSch_From: it stops BlockService and records the time. Otherwise it re-evaluates whether the
 * service should run from the locked-app and screen state. The second applies once House_Minutes
 * have passed: it asks HouseLoader for at most one fetch, an update check at most daily, or else a
 * notification fetch once the stored interval has passed. accept receives the resulting string.
 */
package com.zalronia.blockmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.zalronia.AppPreferences;
import com.zalronia.AppUtils;
import com.zalronia.ConfigManager;
import com.zalronia.CrashReporter;
import com.zalronia.HouseLoader;
import com.zalronia.ResultCallback;
import com.zalronia.model.ConfigInfo;

public class TimeAlarm extends BroadcastReceiver implements ResultCallback<String> {
    /**
     * Set just before loadHouseAd and read later in accept, so the value belongs to this receiver
     * instance.
     */
    boolean isUpdateCheck = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        CrashReporter crashReporter = CrashReporter.getInstance(context);
        ConfigInfo configInfo = ConfigManager.getInstance(context).getConfig();
        // Elapsed minutes are rounded down, and a zero or negative House_Minutes turns the check
        // off. Example: 61 elapsed minutes with House_Minutes 60 gives 61 > 60, so it fires; 60.9
        // minutes truncates to 60 and does not.
        boolean isAdsTime = ((System.currentTimeMillis() - AppPreferences.getHouseTime(context)) / (1000 * 60)) > configInfo.getHouse_Minutes() && configInfo.getHouse_Minutes() > 0;
        boolean isRestartTime = ((System.currentTimeMillis() - AppPreferences.getStopSrvTime(context)) / (1000 * 60)) > configInfo.getRestart_Interval() && configInfo.getRestart_Interval() > 0;
        try {
            // Stopping the service runs its onDestroy, whose delayed restarter broadcast lets
            // BlockRestarterReceiver decide whether to start it again. Storing the time first
            // keeps the next alarm from stopping it again right away.
            if (isRestartTime && android.os.Build.VERSION.SDK_INT >= ConfigManager.getInstance(context).getConfig().getJobSch_From()) {
                AppPreferences.setStopSrvTime(context, System.currentTimeMillis());
                Intent blockerService = new Intent(context, BlockService.class);
                context.stopService(blockerService);
                BlockService.isForeground = false;
            } else {
                boolean hasLockedApps = AppPreferences.hasLockedApps(context);
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = true;
                if (powerManager != null) {
                    if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                        isScreenOn = powerManager.isScreenOn();
                    } else {
                        isScreenOn = powerManager.isInteractive();
                    }
                }

                AppUtils.startStopServiceIfNeeded(context, hasLockedApps, isScreenOn);
            }

            if (isAdsTime) {
                AppPreferences.setHouseTime(context, System.currentTimeMillis());
                float diffInNotifTime = ((float) (System.currentTimeMillis() - AppPreferences.getLastNotif(context)) / (1000 * 60));
                float diffInUpdateTime = (float) (System.currentTimeMillis() - AppPreferences.getUpdateChecked(context)) / (1000 * 60);
                float intervalNotif = AppPreferences.getIntervalNotif(context);
                // 1440 minutes is one day. Either condition opens this block, but only one fetch
                // is made, and the update check takes precedence.
                if (diffInNotifTime > intervalNotif || diffInUpdateTime > 1440.0F) {
                    HouseLoader houseAdManager = HouseLoader.getInstance(context.getApplicationContext());
                    // A stored 0 means no notification time was recorded yet; the differences
                    // above were already computed from the old values.
                    if (AppPreferences.getLastNotif(context) == 0) {
                        AppPreferences.setLastNotif(context, System.currentTimeMillis());
                        AppPreferences.setUpdateChecked(context, System.currentTimeMillis());
                    }

                    if (diffInUpdateTime > 1440.0F) {
                        // Kept on the instance so accept can tell sendNotification which kind of fetch
                        // returned.
                        isUpdateCheck = true;
                        houseAdManager.loadHouseAd(this, HouseLoader.TYPE_UPDATE);
                        AppPreferences.setUpdateChecked(context, System.currentTimeMillis());
                    } else if (diffInNotifTime > intervalNotif) {
                        isUpdateCheck = false;
                        houseAdManager.loadHouseAd(this, HouseLoader.TYPE_NOTIF);
                        AppPreferences.setLastNotif(context, System.currentTimeMillis());
                    }
                }
            }


        } catch (Exception ex) {
            crashReporter.report(ex, AppUtils.appTag + ".alarmOnReceive");
        }
    }

    @Override
    public void accept(String result) {
        // If getInstance returns null, the fetched result is dropped.
        HouseLoader houseAdManager = HouseLoader.getInstance(null);
        if (houseAdManager != null) {
            houseAdManager.sendNotification(result, isUpdateCheck);
        }
    }
}
