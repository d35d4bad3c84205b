/*
 * Runs as a JobScheduler job that starts BlockService and, while the job lasts, keeps a runtime
 * BlockRestarterReceiver registered for the restarter action. The running instance and its
 * parameters are held in static fields so that finishJob can unregister that receiver and end the
 * job. When the system stops the job, onStopJob sends the restarter broadcast, and the receiver is
 * unregistered one second later.
 */
package com.zalronia.blockmanager;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public class JobService extends android.app.job.JobService {

    /**
     * Set in onStartJob; finishJob acts only when both this and runningParams are set.
     */
    private static JobService runningService;
    private static BlockRestarterReceiver restarterReceiver;
    private static JobParameters runningParams;


    /**
     * Follows the same pattern as BlockRestarterReceiver.registerRestarter, but on this service's
     * own context. It unregisters any earlier copy, registers again after one second, and falls
     * back to the application context.
     */
    private void registerRestarter() {
        if (restarterReceiver == null) {
            restarterReceiver = new BlockRestarterReceiver();
        } else {
            try {
                unregisterReceiver(restarterReceiver);
            } catch (Exception is) {

            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.zalronia.restarter");
                try {
                    registerReceiver(restarterReceiver, intentFilter);
                } catch (Exception ie) {
                    try {
                        getApplicationContext().registerReceiver(restarterReceiver, intentFilter);
                    } catch (Exception e) {

                    }
                }
            }
        }, 1000);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        ServiceStarter serviceStarter = new ServiceStarter();
        serviceStarter.startBlockService(this);
        registerRestarter();
        runningService = this;
        runningParams = params;

        // The job goes on until finishJob or onStopJob ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Intent restartService = new Intent("com.zalronia.restarter");
        // Sent while the receiver is still registered; the one-second delay below lets the
        // broadcast arrive before unregistering.
        sendBroadcast(restartService);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                unregisterReceiver(restarterReceiver);
            }
        }, 1000);

        // Returning false tells the system not to reschedule this job.
        return false;
    }

    /**
     * Does nothing unless a job has started. The locker was stopped on purpose (nothing locked, or
     * recycled until the next alarm), so jobFinished gets false: the system does not start it again.
     */
    public static void finishJob(Context context) {
        if (runningService != null && runningParams != null) {
            try {
                runningService.unregisterReceiver(restarterReceiver);
            } catch (Exception ex) {
            }
            runningService.jobFinished(runningParams, false);
        }
    }
}
