package com.zalronia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class TimeAlarm extends BroadcastReceiver implements ResultCallback<String>{
	HouseLoader houseLoader;
	boolean longIdle = false;

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		boolean locked = MyPreferences.isLockEnabled(arg0);
		int timeout = MyPreferences.getLockMinutes(arg0);
		int interval;
		try{
			interval = MyPreferences.getCurrentAlarmInterval(arg0);
			if(locked){
		    	PowerManager powerManager = (PowerManager) arg0.getSystemService(Context.POWER_SERVICE);
		    	AppUtils.startStopServiceIfNeeded(arg0, locked, powerManager.isScreenOn());
			    	long idleTime = System.currentTimeMillis() - MyPreferences.getTimeOfLastUnlock(arg0);
			    	float timeIdle = idleTime/60000f;
			    	if(!powerManager.isScreenOn() && timeIdle>timeout && timeout>-1){
			    		MyPreferences.setAllowWhats(arg0, false);
			    	}
			}
			// Check only every 120 alarms, or on each alarm with a two hour interval
			int count = MyPreferences.getAlarmCycle(arg0);
			MyPreferences.setAlarmCycle(arg0, ++count);
			if(count >= 120 || interval == 7200000){
				MyPreferences.setAlarmCycle(arg0, 0);
		    	long timeUnlocked = System.currentTimeMillis() - MyPreferences.getLastNotif(arg0);
		    	long timeUnchecked = System.currentTimeMillis() - MyPreferences.getUpdateChecked(arg0);
		    	float timeUnlockedMinute = timeUnlocked/60000f;
		    	float timeUncheckedMinute = timeUnchecked/60000f;
		    	float maxIdle = MyPreferences.getIntervalNotif(arg0);
			if(timeUnlockedMinute>maxIdle || timeUncheckedMinute>(60*24)){
				houseLoader = new HouseLoader(
						arg0);
				if(MyPreferences.getLastNotif(arg0) == 0){
					MyPreferences.setLastNotif(arg0, System.currentTimeMillis());
					MyPreferences.setUpdateChecked(arg0, System.currentTimeMillis());
				}
				if(timeUncheckedMinute>(60*24)){
					longIdle = true;
					houseLoader.loadHouseAd(this, HouseLoader.TYPE_UPDATE);
					MyPreferences.setUpdateChecked(arg0, System.currentTimeMillis());
				}else if(timeUnlockedMinute>maxIdle){
					longIdle = false;
					houseLoader.loadHouseAd(this, HouseLoader.TYPE_NOTIF);
					MyPreferences.setLastNotif(arg0, System.currentTimeMillis());
				}
				
			} 
			}
		}catch (Exception e) {
		} 
		
	}
	@Override
	public void accept(String result){
		houseLoader.sendNotification(result, longIdle);
	}

}
