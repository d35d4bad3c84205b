/*
 * Service that keeps a screen on/off receiver registered while it runs, plus a shake listener when
 * the lock timeout is -1. Its static methods start and stop a shared timer that calls
 * MyApp.checkRunningApps; onDestroy stops that timer and unregisters both listeners.
 */
package com.zalronia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ReciverService extends Service {
	
    BroadcastReceiver screenReceiver = new MyScreenReciver();
    private static Timer blockTimer;
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {  
	    super.onDestroy();
	    // Any failure here, such as unregistering a receiver that was never registered, is ignored
	    // so that shutdown still completes.
	    try{
	    if(blockTimer!=null){
		    blockTimer.cancel();
		    blockTimer = null;
	    }
		MyApp.unregisterShakeListener();
		if(screenReceiver!=null){
			unregisterReceiver(screenReceiver);
		}
  	}catch (Exception ex) {
	}   
	}
	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) {  
		
	    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
		try {
			// Unregistering first keeps repeated start commands from registering the same receiver
			// twice; the error raised when it is not yet registered is ignored.
			unregisterReceiver(screenReceiver);
		} catch (Exception e) {
		}
		registerReceiver(screenReceiver, filter);
		if(MyPreferences.getLockMinutes(this)==-1)MyApp.registerShakeListener(this);
	    return super.onStartCommand(intent, flags, startId);  
	} 	
	public static void startBlockCheck(final Context context){
		// The timer is static, so all callers share one block check. The first run is immediate,
		// and the period 60*10 is 600 ms.
		blockTimer = new Timer();
		blockTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				MyApp.checkRunningApps(context);
				
			}
		}, 0, 60*10);
	}
	public static void stopBlockCheck(){
		if(blockTimer!=null){
			Log.d("AlarmTest", "pauseBlockCheck");
			blockTimer.cancel();
			blockTimer = null;
		}
	}
	/**
	 * The check counts as running while blockTimer is set, that is, after a start and before a
	 * stop or onDestroy.
	 */
	public static boolean isBlockCheckRunning(Context context){
		return blockTimer==null ? false : true;
	}
}
