package com.zalronia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class MyReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context arg0, Intent arg1) {
		boolean locked = MyPreferences.isLockEnabled(arg0);
		if(Intent.ACTION_BOOT_COMPLETED.equals(arg1.getAction()) ||
				Intent.ACTION_MY_PACKAGE_REPLACED.equals(arg1.getAction())){
			AppUtils.setAlarm(arg0, false);
			PowerManager powerManager = (PowerManager) arg0.getSystemService(Context.POWER_SERVICE);
		   AppUtils.startStopServiceIfNeeded(arg0, locked, powerManager.isScreenOn());
		}
    			if(Intent.ACTION_USER_PRESENT.equals(arg1.getAction())){
				int timeout = MyPreferences.getLockMinutes(arg0);
				// Unlock again once the idle time exceeds the timeout
		    	if(locked && timeout>-1){
			    	long idleTime = System.currentTimeMillis() - MyPreferences.getTimeOfLastUnlock(arg0);
			    	float timeIdle = idleTime/60000f;
			    	if (timeIdle>timeout) MyPreferences.setAllowWhats(arg0, false);
		    	}
		    	AppUtils.startStopServiceIfNeeded(arg0, locked, true);
				if(BlockAlarm.blockEnabled){
					if(locked)AppUtils.goHome(arg0, true);
				}
		}
	}
}
