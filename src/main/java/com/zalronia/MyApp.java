/*
 * Initialises Paper storage at process start and holds the background lock check and the shake
 * detector. checkRunningApps compares the time since the last unlock with the chosen delay and
 * scans the running packages. It then extends the current unlock, launches the lock screen, or
 * revokes the unlock. The shake listener, kept in static fields, revokes the unlock and goes home
 * in shake mode. The public startedLock flag stops repeated checks from launching the lock screen
 * again while it stays true.
 */
package com.zalronia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.widget.Toast;

import io.paperdb.Paper;

import java.util.HashMap;
import java.util.List;

public class MyApp extends Application {
	
	private static SensorManager senSensorManager;
    private static Sensor senAccelerometer;
    private static ShakeDetector shakeListener;
    public static boolean startedLock;
    
	@Override
	public void onCreate()
    {
		super.onCreate();
		// Each process start overwrites the xinitedNetworks entry with an empty map.
		Paper.init(this);
		HashMap<String, String> initedNetworks = new HashMap<String, String>();
		Paper.book().write("xinitedNetworks", initedNetworks);

    }
	
	/**
	 * Delay check example: with mode 5 and an unlock 3 minutes ago, 3 > 5 fails and nothing
	 * happens. Mode 0 locks as soon as any time has passed. Shake mode (-1) always passes this
	 * test and is kept out only of the revoke step below.
	 */
	public static void checkRunningApps(Context context) {
		if (AppPreferences.hasLockedApps(context)) {
			
			boolean settingsEnabled = AppPreferences.isSettingsMode(context);
			boolean uninstallEnabled = AppPreferences.isUninstallMode(context);
			boolean gplayEnabled = AppPreferences.isGplayMode(context);
			// minutes since unlock;
			float minsSince = (System.currentTimeMillis() - AppPreferences.getTimeLastUnlock(context)) / 60000.0f;
			int mode = AppPreferences.getMode(context); 
			boolean shouldActivateLock = minsSince > mode;
			List<String> runningApps = AppUtils.getActivePackages(context);
	
			if (shouldActivateLock) {
			
				int SDK_VERSION = Build.VERSION.SDK_INT;
				boolean SDK_TWENTY = false;
	
				boolean whatsRunning = false;
				boolean isAppLocked = false;
	
				boolean lockOnTop;
		
				ConfigManager config = ConfigManager.getInstance(context);
				if (SDK_VERSION > Build.VERSION_CODES.KITKAT_WATCH) {
					SDK_TWENTY = true;
				}
		
				if (runningApps != null && !runningApps.equals("")) {
					// show home screen if home or chooser
					boolean settingsRunning = false;
					boolean ignoreApp = false;
				
					lockOnTop = runningApps.contains(AppUtils.ownPackage);
				
					// ignoreApp, settingsRunning and isAppLocked stay true once any package
					// matches. whatsRunning therefore means that some running package is locked,
					// or is a guarded installer, store or settings app.
					for (String packageName : runningApps) {
						if (packageName.contains("chooser") || packageName.contains("cooliris") ||
					           (packageName.equals("android") && !SDK_TWENTY) ||
					           packageName.contains("gallery") || 
					           packageName.contains("video") || packageName.contains("player") || 
					           packageName.contains("media") || packageName.contains("camera") ||
					           (packageName.contains("contact") && !packageName.equals("com.android.providers.contacts")) ||
					           packageName.contains("documentsui") ||	
					           packageName.equals("com.google.android.apps.maps") ||
					           packageName.contains("com.google.android.gm") ||
					           packageName.equals("com.google.android.gms") ) {
							ignoreApp = true;
						}
					
						// installer, store and settings count as locked when enabled in the preferences
						if ((packageName.contains("com.android.packageinstaller") && uninstallEnabled) ||
							 (packageName.contains("com.google.android.packageinstaller") && uninstallEnabled) ||
							 (packageName.contains("com.android.vending") && gplayEnabled) ||
							 (packageName.contains("com.google.android.finsky") && gplayEnabled) ||
							 (packageName.contains("com.android.settings") && settingsEnabled)) {
							settingsRunning = true;
						}
					
						isAppLocked = isAppLocked || AppPreferences.getLockedAppList(context).contains(packageName); 
	
						// bail and relaunch only if whats app launched and locked
						whatsRunning = whatsRunning || (isAppLocked || settingsRunning);
					}
				
					boolean allowRunning = AppPreferences.isAllowRunningWhats(context);
	
				
					// While such an app runs: if it is unlocked, the unlock time is refreshed so
					// the delay counts from now. If not, the lock screen starts, unless this app
					// is already listed or a launch was already made.
					if (whatsRunning) {
					
					if (allowRunning) {
						// reset allowrunning time
						AppPreferences.setTimeLastUnlock(context, System.currentTimeMillis());						
					} else { 							
						if (!lockOnTop && !startedLock) {
							Intent intent = new Intent(context, StartActivity.class);						
							intent.putExtra("goWhats", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
							context.startActivity(intent);
							startedLock = true;																
						}
					}
				} else {
					// With no locked app running, the unlock is revoked only outside shake mode
					// and when neither this app nor an ignored package is listed. Passing through
					// a chooser, camera or gallery therefore keeps the unlock.
					if (!lockOnTop && !ignoreApp && allowRunning) {
						if (mode >= 0 ) {
							AppPreferences.setAllowRunningWhats(context, false, true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing when no listener or sensor manager has been set; errors are printed and
	 * swallowed.
	 */
	public static void unregisterShakeListener() {
		try {
		if (senSensorManager != null && shakeListener != null) {
			senSensorManager.unregisterListener(shakeListener);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void registerShakeListener(Context context) {
	    // The application context is used because the listener lives in static fields beyond any
	    // single activity.
	    final Context appContext = context.getApplicationContext();
	    // A listener registered before stops listening; the new one below replaces it.
	    unregisterShakeListener();
	    // Register a listener for Shake notifications 
	    senSensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
	    senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

	    // Acts only in shake mode with an unlock in force. It goes home when a locked or own app
	    // is in front, and always from Android Q on. It then revokes the unlock and shows a toast
	    // with the app name.
	    shakeListener = new ShakeDetector(new ShakeDetector.ShakeListener() {

			@Override
			public void onShake() {

				boolean runningApp = AppPreferences.isAllowRunningWhats(appContext);

				// only lock if in shake mode and the app is currently allowed to run
				if ((AppPreferences.getMode(appContext) == -1) && runningApp) {
					
					if (AppUtils.isLockedOrOwnAppInForeground(appContext) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						AppUtils.goHome(appContext, true);
					}

					AppPreferences.setAllowRunningWhats(appContext, false, true);
					try {
						Toast toast = Toast.makeText(appContext, R.string.app_name, Toast.LENGTH_SHORT);
						AppUtils.patchToast(toast);
						toast.show();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});

	    // Accelerometer events are delivered at SENSOR_DELAY_UI rate to the detector.
	    senSensorManager.registerListener(shakeListener, senAccelerometer, SensorManager.SENSOR_DELAY_UI);

	}
}
