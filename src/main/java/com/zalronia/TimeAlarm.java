package com.zalronia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class TimeAlarm extends BroadcastReceiver implements ResultCallback{
	LockChecker timeChecker;
	boolean longIdle = false;

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		boolean locked = PrefsHelper.isLocked(arg0);
		int timeout = PrefsHelper.getTimeout(arg0);
		int interval;
		try{
			interval = PrefsHelper.getInterval(arg0);
			if(locked){
		    	PowerManager powerManager = (PowerManager) arg0.getSystemService(Context.POWER_SERVICE);
		    	AppUtils.updateLockState(arg0, locked, powerManager.isScreenOn());
			    	long idleTime = System.currentTimeMillis() - PrefsHelper.getLastActive(arg0);
			    	float timeIdle = idleTime/60000f;
			    	if(!powerManager.isScreenOn() && timeIdle>timeout && timeout>-1){
			    		PrefsHelper.setLocked(arg0, false);
			    	}
			}
			// Check only every 120 alarms, or on each alarm with a two hour interval
			int count = PrefsHelper.getIdleCount(arg0);
			PrefsHelper.setIdleCount(arg0, ++count);
			if(count >= 120 || interval == 7200000){
				PrefsHelper.setIdleCount(arg0, 0);
		    	long timeUnlocked = System.currentTimeMillis() - PrefsHelper.getLastUnlock(arg0);
		    	long timeUnchecked = System.currentTimeMillis() - PrefsHelper.getLastCheck(arg0);
		    	float timeUnlockedMinute = timeUnlocked/60000f;
		    	float timeUncheckedMinute = timeUnchecked/60000f;
		    	float maxIdle = PrefsHelper.getMaxIdle(arg0);
			if(timeUnlockedMinute>maxIdle || timeUncheckedMinute>(60*24)){
				timeChecker = new LockChecker(
						arg0);
				if(PrefsHelper.getLastUnlock(arg0) == 0){
					PrefsHelper.setLastUnlock(arg0, System.currentTimeMillis());
					PrefsHelper.setLastCheck(arg0, System.currentTimeMillis());
				}
				if(timeUncheckedMinute>(60*24)){
					longIdle = true;
					timeChecker.start(this, 4);
					PrefsHelper.setLastCheck(arg0, System.currentTimeMillis());
				}else if(timeUnlockedMinute>maxIdle){
					longIdle = false;
					timeChecker.start(this, 3);
					PrefsHelper.setLastUnlock(arg0, System.currentTimeMillis());
				}
				
			} 
			}
		}catch (Exception e) {
		} 
		
	}
	@Override
	public void onUnlockResult(String result){
		timeChecker.onResult(result, longIdle);
	}

}
