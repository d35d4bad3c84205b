/*
 * Reacts to the restarter broadcast by checking whether any apps are locked and whether the screen
 * is interactive. It passes both to AppUtils.startStopServiceIfNeeded, then resets the alarm
 * through AppUtils.setAlarm. On devices below the configured JobSch_From level, any instance other
 * than the static copy in restarterReceiver registers that copy at runtime for the same action.
 * scheduleRestartJob is the other path: it queues an immediate, persisted job that runs
 * JobService. Both static fields are shared by all instances, which is why the runtime copy can be
 * told apart by identity.
 */
package com.zalronia.blockmanager;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;

import com.zalronia.AppPreferences;
import com.zalronia.AppUtils;
import com.zalronia.ConfigManager;
import com.zalronia.CrashReporter;

/**
 * Receives the "com.zalronia.restarter" broadcast that BlockService and JobService send when
 * they stop, and starts or stops the block service to match the current state.
 */
public class BlockRestarterReceiver extends BroadcastReceiver {

    /**
     * Shared by all instances, it is created on the first registerRestarter call and reused
     * afterwards, so at most one runtime copy exists.
     */
    private static BlockRestarterReceiver restarterReceiver;
    /**
     * Fetched lazily from the first context passed in and reused for every later call.
     */
    private static JobScheduler jobScheduler;

    /**
     * Job id 1 is fixed, so scheduling again replaces a pending job with that id instead of adding
     * one. A deadline of 0 lets it run at once, and setPersisted keeps it across reboots, which
     * needs the RECEIVE_BOOT_COMPLETED permission.
     */
    public static void scheduleRestartJob(Context context) {
        if (jobScheduler == null) {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        ComponentName componentName = new ComponentName(context, JobService.class);
        JobInfo jobInfo = new JobInfo.Builder(1, componentName)
                .setOverrideDeadline(0)
                .setPersisted(true).build();

        jobScheduler.schedule(jobInfo);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Obtains the reporter instance only for its side effect; the returned object is not kept.
        CrashReporter.getInstance(context);
        // Below the configured JobScheduler API level, the manifest's receiver keeps one copy of
        // this receiver registered for the restarter action instead of relying on a job. That
        // copy does not register itself again.
        if (this != restarterReceiver && android.os.Build.VERSION.SDK_INT < ConfigManager.getInstance(context).getConfig().getJobSch_From()) {
            registerRestarter(context);
        }

        boolean hasLockedApps = AppPreferences.hasLockedApps(context);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // If the power service is unavailable, the screen is treated as on, so the decision leans
        // towards keeping the service.
        boolean isScreenOn = true;
        if (powerManager != null) {
            // Up to KITKAT_WATCH the older isScreenOn is used; later levels use isInteractive.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                isScreenOn = powerManager.isScreenOn();
            } else {
                isScreenOn = powerManager.isInteractive();
            }
        }

        AppUtils.startStopServiceIfNeeded(context, hasLockedApps, isScreenOn);
        // Runs on every broadcast, whichever way the start/stop decision above went.
        AppUtils.setAlarm(context, false);
    }


    /**
     * First unregisters any earlier registration of the shared copy, ignoring the error if it was
     * never registered. It then registers the copy one second later, on a Handler bound to the
     * calling thread's looper. If the given context refuses, the application context is tried, and
     * a second failure is dropped.
     */
    private void registerRestarter(final Context context) {
        if (restarterReceiver == null) {
            restarterReceiver = new BlockRestarterReceiver();
        } else {
            try {
                context.unregisterReceiver(restarterReceiver);
            } catch (Exception is) {

            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.zalronia.restarter");
                try {
                    context.registerReceiver(restarterReceiver, intentFilter);
                } catch (Exception ie) {
                    try {
                        context.getApplicationContext().registerReceiver(restarterReceiver, intentFilter);
                    } catch (Exception e) {

                    }
                }
            }
        }, 1000);
    }
}
