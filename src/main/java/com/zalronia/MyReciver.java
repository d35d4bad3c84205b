/*
 * Handles system broadcasts. After boot or an app update it arms the alarm again and starts or
 * stops the service according to the screen state. When the user unlocks the device it may revoke
 * goWhats access, refreshes the service and, while blocking and the lock are both on, sends the
 * user home.
 */
package com.zalronia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class MyReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean locked = MyPreferences.isLockEnabled(context);
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
				Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())){
			AppUtils.setAlarm(context, false);
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		   AppUtils.startStopServiceIfNeeded(context, locked, powerManager.isScreenOn());
		}
    			if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
				int timeout = MyPreferences.getLockMinutes(context);
				// Unlock again once the idle time exceeds the timeout
		    	if(locked && timeout>-1){
			    	// For example, a last unlock 12.5 minutes ago with a 10-minute timeout gives
			    	// 12.5 > 10, so access is revoked; a timeout of -1 never revokes.
			    	long idleTime = System.currentTimeMillis() - MyPreferences.getTimeOfLastUnlock(context);
			    	float timeIdle = idleTime/60000f;
			    	if (timeIdle>timeout) MyPreferences.setAllowWhats(context, false);
		    	}
		    	AppUtils.startStopServiceIfNeeded(context, locked, true);
				if(BlockAlarm.blockEnabled){
					if(locked)AppUtils.goHome(context, true);
				}
		}
	}
}
