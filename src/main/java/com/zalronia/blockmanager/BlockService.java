/*
 * Keeps the lock checks running as a started service. onStartCommand moves it to the foreground
 * where the config allows, registers MyScreenReciver for screen on, off and user-present
 * broadcasts, and adds the shake listener when the mode is -1. A static Timer, shared by
 * startBlockCheck and pauseBlockCheck, calls MyApp.checkRunningApps every checkPeriod
 * milliseconds. When the service is destroyed or its task is removed, it sends the restarter
 * broadcast 1.5 seconds later so BlockRestarterReceiver can decide whether to start it again.
 * isForeground and foregroundPackage are static and are also used by TimeAlarm and
 * MyScreenReciver.
 */
package com.zalronia.blockmanager;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zalronia.AppPreferences;
import com.zalronia.AppUtils;
import com.zalronia.ConfigManager;
import com.zalronia.CrashReporter;
import com.zalronia.MyApp;
import com.zalronia.R;

import java.util.Timer;
import java.util.TimerTask;

public class BlockService extends Service {

    /**
     * Cleared in onCreate, onDestroy and by TimeAlarm; restartForeground acts only while it is
     * false.
     */
    public static boolean isForeground = false;
    /**
     * Period of the running timer in milliseconds, as passed to Timer.schedule; it starts at
     * AppUtils.blockTimeout.
     */
    public static int checkPeriod = AppUtils.blockTimeout;
    /**
     * Read by MyScreenReciver to decide whether the app in front must be sent home.
     */
    public static String foregroundPackage = "";
    private static Timer timer;
    BroadcastReceiver screenReceiver = new MyScreenReciver();

    /**
     * Cancels and drops the shared timer, so isTimerRunning returns false and the next
     * startBlockCheck builds a new one; with no timer it does nothing.
     */
    public static void pauseBlockCheck(Context context) {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            CrashReporter.getInstance(context).report(e, AppUtils.appTag + ".BlockService.pauseBlockCheck");
        }
    }

    public void restartForeground() {
        // Skipped below the configured Foreground_From level. The notification id 1337 is fixed,
        // so repeated calls reuse the same notification, and failures are reported instead of
        // thrown.
        if (!isForeground && android.os.Build.VERSION.SDK_INT >= ConfigManager.getInstance(this).getConfig().getForeground_From()) {
            try {
                ServiceNotificationBuilder serviceNotificationBuilder = new ServiceNotificationBuilder();
                Notification notification = serviceNotificationBuilder.createNotification(BlockService.this, "ChatLock+", "", R.drawable.icon_notif_new);
                startForeground(1337, notification);
            } catch (Exception ex) {
                CrashReporter.getInstance(this).report(ex, AppUtils.appTag + ".BlockService.restartForeground");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isForeground = false;

        // From O on, a service started through startForegroundService must call startForeground
        // soon, so it is attempted already in onCreate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            restartForeground();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isForeground = false;

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted on the main looper so it runs after this instance is gone; 1500 ms later
            // BlockRestarterReceiver decides whether a new one starts.
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent restartService = new Intent("com.zalronia.restarter");
                    sendBroadcast(restartService);
                }
            }, 1500);

            MyApp.unregisterShakeListener();
            if (screenReceiver != null) {
                // If unregistering throws, for example when onStartCommand never registered the
                // receiver, setAlarm below is skipped and the error is reported.
                unregisterReceiver(screenReceiver);
            }

            AppUtils.setAlarm(this, false);
        } catch (Exception ex) {
            CrashReporter.getInstance(this).report(ex, AppUtils.appTag + ".BlockService.onDestroy");
        }

    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent means the system recreated the service after killing it, because
        // onStartCommand returns START_STICKY. The service then asks ServiceStarter to start it
        // again, which uses startForegroundService on O and later.
        if (intent == null) {
            ServiceStarter serviceStarter = new ServiceStarter();
            serviceStarter.startBlockService(this);
        }
        restartForeground();
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);

        // A repeated start registers the receiver once, not once more each time.
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        registerReceiver(screenReceiver, screenStateFilter);

        // Mode -1 selects the shake listener; MyScreenReciver skips its timeout checks for that
        // mode.
        if (AppPreferences.getMode(this) == -1) {
            MyApp.registerShakeListener(this);
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Sends the same delayed restarter broadcast as onDestroy, here for when the app's task is
        // removed.
        super.onTaskRemoved(rootIntent);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent restartService = new Intent("com.zalronia.restarter");
                sendBroadcast(restartService);
            }
        }, 1500);

    }

    /**
     * Returns early when a timer already runs at the same period, and cancels the old timer first
     * when the period differs. Example: while running at 500, a call with 500 does nothing. A call
     * with 1000 cancels the 500 timer and starts one that fires at once, then every 1000 ms. With
     * no timer, a new one starts whatever the period.
     */
    public static void startBlockCheck(final Context context, int customPeriod) {

        if (customPeriod == checkPeriod && isTimerRunning(context)) {
            return;
        }

        if (customPeriod != checkPeriod) {
            pauseBlockCheck(context);
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not on the main thread.
                MyApp.checkRunningApps(context);
            }

        }, 0, customPeriod);

        checkPeriod = customPeriod;
    }


    /**
     * Reflects only whether the field holds a timer object.
     */
    public static boolean isTimerRunning(Context context) {
        if (timer != null) {
            return true;
        }

        return false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
