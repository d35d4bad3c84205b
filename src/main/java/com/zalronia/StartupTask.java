/*
 * A Thread subclass whose run creates a UsageManager on the application context and calls setUsage
 * once; nothing runs until a caller starts it.
 */
package com.zalronia;

import android.content.Context;

/**
 * Launcher-time work off the main thread: counts today's usage (UsageManager sends the count of
 * the previous day once per day).
 */
public class StartupTask extends Thread {

    private final Context context;

    public StartupTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        new UsageManager(context).setUsage();
    }
}
