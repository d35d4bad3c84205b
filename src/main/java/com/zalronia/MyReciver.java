package com.zalronia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class MyReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context arg0, Intent arg1) {
		boolean locked = PrefsHelper.isLocked(arg0);
		if(arg1.getAction()== Intent.ACTION_BOOT_COMPLETED ||
				arg1.getAction()== Intent.ACTION_MY_PACKAGE_REPLACED){
			AppUtils.setLockAlarm(arg0, false);
			PowerManager powerManager = (PowerManager) arg0.getSystemService(Context.POWER_SERVICE);
		   AppUtils.updateLockState(arg0, locked, powerManager.isScreenOn());
		}
    			if(arg1.getAction() == Intent.ACTION_USER_PRESENT ){
				int timeout = PrefsHelper.getTimeout(arg0);
				// Unlock again once the idle time exceeds the timeout
		    	if(locked && timeout>-1){
			    	long idleTime = System.currentTimeMillis() - PrefsHelper.getLastActive(arg0);
			    	float timeIdle = idleTime/60000f;
			    	if (timeIdle>timeout) PrefsHelper.setLocked(arg0, false);
		    	}
		    	AppUtils.updateLockState(arg0, locked, true);
				if(BlockAlarm.blockEnabled){
					if(locked)AppUtils.setBlocked(arg0, true);
				}
		}
	}
}
