/*
 * Reacts to screen broadcasts: it revokes the allowance once the unlock window has passed and
 * sends the user home when BlockAlarm.blockEnabled is set. It then lets AppUtils start or stop the
 * service based on the lock state and on whether the screen turned on.
 */
package com.zalronia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyScreenReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean lockEnabled = MyPreferences.isLockEnabled(context);
        boolean screenOn = intent.getAction().equals("android.intent.action.SCREEN_ON");
        int cMin = MyPreferences.getLockMinutes(context);
        // A negative lock-minutes value skips the timeout. Example: with cMin 5 and the last
        // unlock 6 minutes ago, mins is 6.0 > 5, so the allowance is revoked; with cMin 0, any
        // elapsed time revokes it.
        if (lockEnabled&&cMin>-1) {
            long currentTimeMillis = System.currentTimeMillis();
            long timeOfLastUnlock = MyPreferences.getTimeOfLastUnlock(context);
            float mins = (currentTimeMillis - timeOfLastUnlock) / 60000f;

            if (mins > cMin)
                MyPreferences.setAllowWhats(context, false);
        }
        if (BlockAlarm.blockEnabled)
            try{
                AppUtils.goHome(context,true);
            }catch (Exception ex){
                ErrorReporter er = ErrorReporter.getInstance(context);
                er.sendToServer(ex, AppUtils.appTag+".MyScreenReciver");
            }
        AppUtils.startStopServiceIfNeeded(context,lockEnabled,screenOn);
    }
}
