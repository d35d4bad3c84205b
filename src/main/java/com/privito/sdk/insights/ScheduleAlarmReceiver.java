/*
 * Turns the SDK's own collect broadcast and several system broadcasts into a start of
 * ScheduleAlarmService. createIntent builds the explicit intent carrying the collect action, and
 * onReceive checks the action before starting the service.
 */
package com.privito.sdk.insights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleAlarmReceiver extends BroadcastReceiver {

    static Intent createIntent(Context context) {
        return new Intent(context, ScheduleAlarmReceiver.class)
                .setAction("com.privito.sdk.COLLECT");
    }

    /**
     * True for the collect action and for boot, power connected, date, time and time zone changes;
     * a null action matches none of them and gives false.
     */
    private static boolean isCollectAction(String action) {
        return "com.privito.sdk.COLLECT".equals(action) ||
                Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                Intent.ACTION_POWER_CONNECTED.equals(action) ||
                Intent.ACTION_DATE_CHANGED.equals(action) ||
                Intent.ACTION_TIME_CHANGED.equals(action) ||
                Intent.ACTION_TIMEZONE_CHANGED.equals(action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null && isCollectAction(intent.getAction())) {
            context.startService(ScheduleAlarmService.createExecuteIntent(context));
        }
    }
}
