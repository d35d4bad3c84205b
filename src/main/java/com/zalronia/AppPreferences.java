/*
 * Static accessors that persist app state as key/value pairs, mostly in a private
 * SharedPreferences file named by prefsFileName, while gplayMode, notificationCancel, settingsMode
 * and uninstallMode are read from the default shared preferences. Every getter fetches the
 * SharedPreferences on each call and returns a fixed default when the key is absent. Every setter
 * writes its key through apply(), which updates the in-memory copy at once, so a following getter
 * sees the value while the disk write finishes later. Locked apps live in one ';'-separated string
 * that addLockedApp, removeLockedApp, getLockedAppList and hasLockedApps all parse the same way,
 * and setAllowRunningWhats can also restart BlockService's check at a new period.
 */
package com.zalronia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalronia.blockmanager.BlockService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppPreferences {

    /**
     * Name of the private preferences file; the key fields below name entries inside it, and since
     * keys and file names are separate namespaces, mode can reuse this same string.
     */
    private static String prefsFileName = "WhatsLock";

    private static String mode = "WhatsLock";
    private static String allowRunningWhats = "AllowRunningWhats";
    private static String downloaded = "Downloaded";
    private static String timeLastUnlock = "TimeLastUnlock";
    private static String timeAd = "TimeAd";
    private static String stopSrvTime = "StopSrvTime";
    private static String houseTime = "HouseTime";
    private static String houseStr = "HouseStr";
    private static String dialogTime = "DialogTime";
    private static String lastNotif = "LastNotif";
    private static String cantNotif = "CantNotif";
    private static String intervalNotif = "IntervalNotif";
    private static String updateChecked = "UpdateChecked";
    private static String alarmInterval = "AlarmInterval";
    private static String tasksEnabled = "TasksEnabled";
    private static String lockedApps = "LockedApps";
    private static String usages = "Usages";
    private static String timeConfig = "TimeConfig";

    /**
     * Each package is stored as ';' + app, so the stored string has the form ";a;b". A name already
     * stored as a whole entry is not added again.
     */
    public static void addLockedApp(Context context, String app) {
        String apps = getLockedAppsString(context);
        // Appending ';' to apps makes the last entry end in ';' too, so only whole names match:
        // with ";a.b;c.d", adding "c" tests ";a.b;c.d;" for ";c;", finds none and stores
        // ";a.b;c.d;c", while adding "c.d" finds it and stores the string unchanged.
        if (!(apps + ";").contains(";" + app + ";")) apps += ";" + app;
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(lockedApps, apps);
        e.apply();
    }

    /**
     * Removes the whole entry ';' + app, leaving longer names that start with it. The value is
     * written back even when nothing matched.
     */
    public static void removeLockedApp(Context context, String app) {
        String apps = getLockedAppsString(context);
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        // Worked through for ";a;b": removing "b" turns ";a;b;" into ";a;" and the trailing-';'
        // regex trims it to ";a"; removing "a" gives ";b;" then ";b". On an empty list the added
        // ';' is trimmed again, so "" is stored. String.replace takes app literally, so dots in
        // package names are not regex wildcards; only the final pattern is a regex.
        e.putString(lockedApps, (apps + ";").replace(";" + app + ";", ";").replaceAll(";$", ""));
        e.apply();
    }

    public static int getCantNotif(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getInt(cantNotif, 0);
    }

    public static void setHouseTime(Context context, long mills) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(houseTime, mills);
        e.apply();
    }

    public static int getAlarmInterval(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getInt(alarmInterval, 0);
    }

    public static void setStopSrvTime(Context context, long mills) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(stopSrvTime, mills);
        e.apply();
    }

    public static boolean isDownloaded(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getBoolean(downloaded, false);
    }

    /**
     * Read from the default shared preferences rather than prefsFileName, as are
     * isNotificationCancel, isSettingsMode and isUninstallMode, so no setter in this class writes
     * these four keys.
     */
    public static boolean isGplayMode(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("gplayMode", false);
    }

    public static String getHouseStr(Context context) {
        // Returns "|" when the key is absent, which includes after setHouseStr stored null, since
        // putString with null removes the key.
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getString(houseStr, "|");
    }

    public static long getHouseTime(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getLong(houseTime, 0);
    }

    public static int getIntervalNotif(Context context) {
        // Unlike the other numeric getters, this one falls back to 480 rather than 0 when nothing
        // was stored.
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getInt(intervalNotif, 480);
    }

    public static long getLastNotif(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getLong(lastNotif, 0);
    }

    public static int getMode(Context context) {
        // Defaults to 0; setAllowRunningWhats takes 0 to mean ConfigManager's auto period and any
        // other value to mean its space period.
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getInt(mode, 0);
    }

    public static String getLockedAppsString(Context context) {
        // Returns "" until something is stored; addLockedApp and removeLockedApp keep the ";a;b"
        // form that getLockedAppList and hasLockedApps parse.
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getString(lockedApps, "");
    }

    public static List<String> getLockedAppList(Context context) {
        String apps = getLockedAppsString(context);
        // Every entry starts with ';', so the split's empty elements are dropped: "" is never a
        // locked package.
        List<String> list = new ArrayList<String>(Arrays.asList(apps.split(";")));
        list.removeAll(Collections.singleton(""));
        return list;
    }

    public static boolean isNotificationCancel(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("notificationCancel", false);
    }

    public static boolean isSettingsMode(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("settingsMode", false);
    }

    public static long getStopSrvTime(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getLong(stopSrvTime, 0);
    }

    public static boolean isTasksEnabled(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getBoolean(tasksEnabled, false);
    }

    public static long getTimeLastUnlock(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getLong(timeLastUnlock, 0);
    }

    public static boolean isUninstallMode(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("uninstallMode", false);
    }

    public static long getUpdateChecked(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getLong(updateChecked, 0);
    }

    public static int getUsages(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getInt(usages, 0);
    }

    public static boolean hasLockedApps(Context context) {
        String apps = getLockedAppsString(context);
        // A stored entry takes at least two characters, ';' plus a name, so a length over 1 means
        // at least one entry: "" and ";" give false, ";x" gives true.
        return apps.length() > 1;
    }

    public static void setIntervalNotif(Context context, int interval) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(intervalNotif, interval);
        e.apply();
    }

    public static void setLastNotif(Context context, long mills) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(lastNotif, mills);
        e.apply();
    }

    public static void setTimeLastUnlock(Context context, long mills) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(timeLastUnlock, mills);
        e.apply();
    }

    public static void setUpdateChecked(Context context, long mills) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(updateChecked, mills);
        e.apply();
    }

    public static long getTimeConfig(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getLong(timeConfig, 0);
    }

    public static long getDialogTime(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getLong(dialogTime, 0);
    }

    public static void setAlarmInterval(Context context, int interval) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(alarmInterval, interval);
        e.apply();
    }

    public static void setHouseStr(Context context, String houseStr) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(AppPreferences.houseStr, houseStr);
        e.apply();
    }

    public static void setMode(Context context, int mode) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(AppPreferences.mode, mode);
        e.apply();
    }

    public static void setCantNotif(Context context, int cnt) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(cantNotif, cnt);
        e.apply();
    }

    public static void setTimeConfig(Context context, long mills) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(timeConfig, mills);
        e.apply();
    }

    public static void setDialogTime(Context context, long mills) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(dialogTime, mills);
        e.apply();
    }

    public static long getTimeAd(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getLong(timeAd, 0);
    }

    public static void setTimeAd(Context context, long mills) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(timeAd, mills);
        e.apply();
    }

    public static boolean isAllowRunningWhats(Context context) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getBoolean(allowRunningWhats, false);
    }

    public static void setTasksEnabled(Context context, boolean enable) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(tasksEnabled, enable);
        e.apply();
    }

    public static void setAllowRunningWhats(Context context, boolean allow, boolean restartService) {
        // The flag is written whether or not restartService is set; only the period update below
        // depends on it.
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(allowRunningWhats, allow);
        e.apply();

        //update check interval if there are locked apps
        ConfigManager configManager = ConfigManager.getInstance(context);
        // Without locked apps, or when the caller asks for no restart, only the flag changes and
        // the check keeps its current period.
        if (AppPreferences.hasLockedApps(context) && restartService) {
            int spcMillis;
            // This picks the period used while running is allowed: auto for mode 0, space for any
            // other mode.
            if (getMode(context) == 0)
                spcMillis = configManager.getAutoMillis();
            else spcMillis = configManager.getSpaceMillis();
            // Switches only away from the block period, and only when the target differs: with
            // block 1000, mode 0 and auto 5000, a check at 1000 restarts at 5000, while a check
            // already at 5000 or at any other non-block period is left as is.
            if (allow && BlockService.checkPeriod == configManager.getBlockMillis() && configManager.getBlockMillis() != spcMillis)
                BlockService.startBlockCheck(context, spcMillis);
            // Disallowing returns to the block period from any other period and does nothing when
            // the check already runs at it, so no restart happens without a change.
            if (!allow && BlockService.checkPeriod != configManager.getBlockMillis())
                BlockService.startBlockCheck(context, configManager.getBlockMillis());
        }
    }

    public static void setDownloaded(Context context, boolean down) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(downloaded, down);
        e.apply();
    }

}
