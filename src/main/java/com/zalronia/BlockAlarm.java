/*
 * Alarm receiver that runs MyApp.checkRunningApps on every broadcast; MyReciver also reads
 * blockEnabled when the device is unlocked.
 */
package com.zalronia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BlockAlarm extends BroadcastReceiver {

    public static int alarmCount;
    public static boolean blockEnabled;

    @Override
    public void onReceive(Context context, Intent intent) {

        MyApp.checkRunningApps(context);
    }

}
