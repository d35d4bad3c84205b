/*
 * Listens to posted notifications and works only when notification cancelling is enabled and some
 * apps are locked. It removes notifications of locked apps and replaces high-priority ones with a
 * contentless alert of its own under id 12312. When this listener then receives that alert, it
 * cancels it too, after 500 ms from Android O on. The notification manager and application context
 * set in onCreate are the only shared state.
 */
package com.zalronia;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.zalronia.blockmanager.BlockService;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationService extends NotificationListenerService {
	NotificationManager notificationManager;
	Context appContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		notificationManager = 		
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);		
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		try {
	
			// Both preference checks return before the locked list is read.
			if (!AppPreferences.isNotificationCancel(this)) {				 
				return;
			}
			
			if (!AppPreferences.hasLockedApps(this)) {
				return;			}
			
			List<String> lockedApps = AppPreferences.getLockedAppList(this);
	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	
				Notification notification = sbn.getNotification();
				
				String packageName = sbn.getPackageName();
				
				final String key = sbn.getKey();
				
				// An own notification with id 12312 is the alert from showLockNotification. From
				// Android O on its removal waits 500 ms; earlier versions remove it at once.
				if (packageName.equals(AppUtils.ownPackage) && sbn.getId() == 12312) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					
						Handler handler = new Handler(Looper.getMainLooper());									
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								cancelNotification(key);
							}
						}, 500);
					} else {
						cancelNotification(key);
					}
				}
							
				// Notifications of locked apps are always removed. A replacement alert follows
				// only for PRIORITY_HIGH or above, and only when the app is not BlockService's
				// current foreground package.
				if (lockedApps.contains(packageName)) {
					
					cancelNotification(key);					
														
					//notify only if priority set, and not when foreground app is on top
					if (notification.priority >= Notification.PRIORITY_HIGH && !packageName.equals(BlockService.foregroundPackage)) {
	
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							Handler handler = new Handler(Looper.getMainLooper());									
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
								   showLockNotification();
								}
							}, 100);
						} else {
							showLockNotification();
						}
					}				
				}
			}
	
		} catch (Exception e) {
			// log crash. this is important.
			if (appContext != null ) {
				CrashReporter.getInstance(appContext).report(e, AppUtils.appTag + ".onNotificationPosted");
			}
		}
	}
	
	/**
	 * From Android O on, the channel_01 channel is created first, without sound, because the
	 * builder posts to it; creating it again with the same id is accepted. The notification
	 * carries only the app name, a transparent icon and a full-screen intent, under the id 12312
	 * that onNotificationPosted removes.
	 */
	private void showLockNotification() {
		NotificationChannel channel = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		// The id of the channel.
		String id = "channel_01";
		// The user-visible name of the channel.
		String name = getString(R.string.app_name);
		int importance = NotificationManager.IMPORTANCE_HIGH;
		channel = new NotificationChannel(id, name, importance);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		channel.setSound(null, null);		 
		notificationManager.createNotificationChannel(channel);
		}
		
		Intent intent = new Intent();		 		
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_01");
		
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.transparent);
		builder.setPriority(Notification.PRIORITY_MAX);
		builder.setContentTitle(appContext.getString(R.string.app_name));
		builder.setContentText("");
		builder.setFullScreenIntent(pendingIntent, true);
		
		notificationManager.notify(12312, builder.build());	
		
	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

}
