/*
 * Periodic alarm receiver. While the lock is enabled, it refreshes the service and revokes goWhats
 * access once the screen is off and the idle time is past the timeout. It also counts alarms, and
 * on every 120th one, or on every alarm at the two-hour interval, it decides whether an update
 * check or a house notification is due and asks HouseLoader for it; accept() receives the result
 * and sends the notification.
 */
package com.zalronia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class TimeAlarm extends BroadcastReceiver implements ResultCallback<String>{
	HouseLoader houseLoader;
	/**
	 * Set before loadHouseAd, so accept() knows whether the result came from the daily update
	 * check (true) or from the notification interval (false).
	 */
	boolean longIdle = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean locked = MyPreferences.isLockEnabled(context);
		int timeout = MyPreferences.getLockMinutes(context);
		int interval;
		try{
			interval = MyPreferences.getCurrentAlarmInterval(context);
			if(locked){
		    	PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		    	AppUtils.startStopServiceIfNeeded(context, locked, powerManager.isScreenOn());
			    	long idleTime = System.currentTimeMillis() - MyPreferences.getTimeOfLastUnlock(context);
			    	float timeIdle = idleTime/60000f;
			    	// A timeout of -1 turns this revocation off.
			    	if(!powerManager.isScreenOn() && timeIdle>timeout && timeout>-1){
			    		MyPreferences.setAllowWhats(context, false);
			    	}
			}
			// Check only every 120 alarms, or on each alarm with a two hour interval
			int count = MyPreferences.getAlarmCycle(context);
			MyPreferences.setAlarmCycle(context, ++count);
			if(count >= 120 || interval == 7200000){
				MyPreferences.setAlarmCycle(context, 0);
		    	long timeUnlocked = System.currentTimeMillis() - MyPreferences.getLastNotif(context);
		    	long timeUnchecked = System.currentTimeMillis() - MyPreferences.getUpdateChecked(context);
		    	float timeUnlockedMinute = timeUnlocked/60000f;
		    	float timeUncheckedMinute = timeUnchecked/60000f;
		    	float maxIdle = MyPreferences.getIntervalNotif(context);
			// Due when the minutes since the last notification exceed getIntervalNotif, or when
			// more than 1440 minutes (one day) have passed since the last update check. The update
			// check takes priority.
			if(timeUnlockedMinute>maxIdle || timeUncheckedMinute>(60*24)){
				houseLoader = new HouseLoader(
						context);
				// On the first run both time stamps start from now.
				if(MyPreferences.getLastNotif(context) == 0){
					MyPreferences.setLastNotif(context, System.currentTimeMillis());
					MyPreferences.setUpdateChecked(context, System.currentTimeMillis());
				}
				if(timeUncheckedMinute>(60*24)){
					longIdle = true;
					houseLoader.loadHouseAd(this, HouseLoader.TYPE_UPDATE);
					MyPreferences.setUpdateChecked(context, System.currentTimeMillis());
				}else if(timeUnlockedMinute>maxIdle){
					longIdle = false;
					houseLoader.loadHouseAd(this, HouseLoader.TYPE_NOTIF);
					MyPreferences.setLastNotif(context, System.currentTimeMillis());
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
