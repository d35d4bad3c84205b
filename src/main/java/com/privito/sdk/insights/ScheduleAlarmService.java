/*
 * Runs an Insights scheduling pass when started with its execute intent, and stops itself when
 * Insights calls onExecutionFinished. Any other start is stopped at once.
 */
package com.privito.sdk.insights;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ScheduleAlarmService extends Service implements Insights.ScheduleCallback {

    private static final String ACTION_EXECUTE = "com.privito.sdk.insights.ACTION_EXECUTE";
    /**
     * Holds the latest start id; stopSelf(startId) stops the service only if no newer start has
     * arrived since then.
     */
    int startId;

    static Intent createExecuteIntent(Context context) {
        return new Intent(context, ScheduleAlarmService.class)
                .setAction(ACTION_EXECUTE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            this.startId = startId;
            Insights.getInstance().schedule(this, this);
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onExecutionFinished() {
        stopSelf(startId);
    }
}
