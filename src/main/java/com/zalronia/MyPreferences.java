/*
 * Static accessors that read and write the app's persisted settings: most live in one
 * SharedPreferences file named by KEY and opened with MODE_MULTI_PROCESS, while three flags live
 * in the default preferences file. Each setter opens an editor and calls commit, which writes
 * synchronously; the boolean result is ignored, so the value is stored by the time the call
 * returns. Locked apps are kept as a single string in which each entry is prefixed by ';'.
 * addLockedApp, removeLockedApp, getLockedAppsList and isLockEnabled all parse that string the
 * same way. setAllowWhats can also restart BlockService's block check, depending on the new flag
 * and BlockService.checkPeriod.
 */
package com.zalronia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public class MyPreferences {
    /**
     * Name of the preferences file that every accessor in this class opens, except the three mode
     * getters that use the default preferences file.
     */
    private static String KEY = "WhatsLock";
    /**
     * Key for the lock-minutes int; it has the same text as KEY, but here it is used as a key
     * inside that file, not as a file name.
     */
    private static String KEY_MINUTES = "WhatsLock";

    private static String KEY_ALLOW_WHATS = "AllowRunningWhats";
    private static String KEY_DOWNLOADED = "Downloaded";
    private static String KEY_TIME_LAST_UNLOCK = "TimeLastUnlock";
    private static String KEY_AD_PREF = "AdPref";
    private static String KEY_TIME_AD = "TimeAd";
    private static String KEY_HOUSE_TIME = "HouseTime";
    private static String KEY_HOUSE_STR = "HouseStr";
    private static String KEY_DIALOG_TIME = "DialogTime";
    private static String KEY_LAST_NOTIF = "LastNotif";
    private static String KEY_CANT_NOTIF = "CantNotif";
    private static String KEY_INTERVAL_NOTIF = "IntervalNotif";
    private static String KEY_UPDATE_CHECKED = "UpdateChecked";
    private static String KEY_LAST_WALL = "LastWall";
    private static String KEY_ALARM_INTERVAL = "AlarmInterval";
    private static String KEY_ALARM_CYCLE = "AlarmCycle";
    private static String KEY_TASKS_ENABLED = "TasksEnabled";

    /**
     * The stored value looks like ";a;b": each entry is preceded by ';', and the empty string
     * means no app is locked.
     */
    private static String KEY_LOCKEDAPPS = "LockedApps";
    private static String KEY_USAGES = "Usages";
    private static String KEY_DATE_SENT = "DateSent";

    /**
     * Returns the raw entry string, or "" when nothing has been stored yet.
     */
    public static String getLockedApps(Context ctx){
        return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getString(KEY_LOCKEDAPPS, "");
    }
    /**
     * Example: starting from "", adding a gives ";a" and then adding b gives ";a;b". The check
     * appends ';' to the list so that the last entry is also matched with a delimiter on both
     * sides.
     */
    public static void addLockedApp(Context ctx, String app){
        String lapps = getLockedApps(ctx);
        // An app that is already an entry leaves the list unchanged, but the list is still
        // committed.
        if (!(lapps + ";").contains(";" + app + ";")) lapps += ";" + app;
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putString(KEY_LOCKEDAPPS, lapps);
        localEditor.commit();
    }
    /**
     * Trace: removing a from ";a;b" turns ";a;b;" into ";b;", and the trailing ';' is then
     * stripped to give ";b". Removing the only entry of ";a" leaves "". replace removes every
     * occurrence of the entry, not just the first.
     */
    public static void removeLockedApp(Context ctx, String app){
        String lapps = getLockedApps(ctx);
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        // The whole entry ";" + app is removed, not a longer name that starts with it. An app that
        // is not in the list leaves it unchanged.
        localEditor.putString(KEY_LOCKEDAPPS, (lapps + ";").replace(";" + app + ";", ";").replaceAll(";$", ""));
        localEditor.commit();
    }
    /**
     * Splitting ";a;b" yields ["", "a", "b"], with a leading empty string from the first ';', and
     * splitting "" yields [""]. Arrays.asList returns a fixed-size list, so calling add or remove
     * on the result throws.
     */
    public static List<String> getLockedAppsList(Context ctx){
            return Arrays.asList(getLockedApps(ctx).split(";"));
    }

    /**
     * These three flags come from the default preferences file rather than the KEY file, and they
     * read false when never set.
     */
    public static boolean getUninstallMode(Context ctx){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return preferences.getBoolean("uninstallMode", false);
    }
    public static boolean getGPlayMode(Context ctx){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return preferences.getBoolean("gplayMode", false);
    }
    public static boolean getSettingsMode(Context ctx){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return preferences.getBoolean("settingsMode", false);
    }
    /**
     * Returns 0 when no cycle has been stored. The setter below writes the same key.
     */
    public static int getAlarmCycle(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getInt(KEY_ALARM_CYCLE, 0);
    }
    public static void setAlarmCycle(Context context, int interval){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putInt(KEY_ALARM_CYCLE, interval);
        localEditor.commit();
    }
    /**
     * Returns 0 when no interval has been saved; it is a separate key from the alarm cycle.
     */
    public static int getCurrentAlarmInterval(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getInt(KEY_ALARM_INTERVAL, 0);
    }
    public static void setCurrentAlarmInterval(Context context, int interval){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putInt(KEY_ALARM_INTERVAL, interval);
        localEditor.commit();
    }
    /**
     * Long value that reads 0 until setLastWall has stored one.
     */
    public static long getLastWall(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_LAST_WALL, 0);
    }
    public static void setLastWall(Context context, long value){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putLong(KEY_LAST_WALL, value);
        localEditor.commit();
    }
    /**
     * Reads 0 until setLastNotif has stored a value.
     */
    public static long getLastNotif(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_LAST_NOTIF, 0);
    }
    public static void setLastNotif(Context context, long value){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putLong(KEY_LAST_NOTIF, value);
        localEditor.commit();
    }
    /**
     * Reads 0 until setUpdateChecked has stored a value.
     */
    public static long getUpdateChecked(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_UPDATE_CHECKED, 0);
    }
    public static void setUpdateChecked(Context context, long value){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putLong(KEY_UPDATE_CHECKED, value);
        localEditor.commit();
    }
    /**
     * Int counter that defaults to 0 when absent.
     */
    public static int getCantNotif(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getInt(KEY_CANT_NOTIF,0);
    }
    public static void setCantNotif(Context context, int cant){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putInt(KEY_CANT_NOTIF, cant);
        localEditor.commit();
    }
    /**
     * Defaults to 480 when no interval has been saved, unlike the other ints in this class, which
     * default to 0.
     */
    public static int getIntervalNotif(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getInt(KEY_INTERVAL_NOTIF,480);
    }
    public static void setIntervalNotif(Context context, int interval){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putInt(KEY_INTERVAL_NOTIF, interval);
        localEditor.commit();
    }
    /**
     * Falls back to AdLoader.AD_DEFAULT when no ad preference has been stored.
     */
    public static String getAdPref(Context ctx){
        return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getString(KEY_AD_PREF,AdLoader.AD_DEFAULT);
    }
    public static void setAdPref(Context ctx, String ad){
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putString(KEY_AD_PREF, ad);
        localEditor.commit();
    }
    /**
     * Defaults to the one-character string "|" rather than to an empty string.
     */
    public static String getHouseStr(Context ctx){
        return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getString(KEY_HOUSE_STR,"|");
    }
    public static void setHouseStr(Context ctx, String str){
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putString(KEY_HOUSE_STR, str);
        localEditor.commit();
    }
    /**
     * The house, dialog and ad times below each read 0L until their setter has stored a value.
     */
    public static long getHouseTime(Context ctx){
        return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_HOUSE_TIME,0L);
    }
    public static void setHouseTime(Context ctx, long t){
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putLong(KEY_HOUSE_TIME, t);
        localEditor.commit();
    }
    public static long getDialogTime(Context ctx){
        return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_DIALOG_TIME,0L);
    }
    public static void setDialogTime(Context ctx, long t){
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putLong(KEY_DIALOG_TIME, t);
        localEditor.commit();
    }
    public static long getAdTime(Context ctx){
        return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_TIME_AD,0L);
    }
    public static void setAdTime(Context ctx, long t){
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putLong(KEY_TIME_AD, t);
        localEditor.commit();
    }

    /**
     * Reads false until setAllowWhats has stored true.
     */
    public static boolean getAllowWhats(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getBoolean(KEY_ALLOW_WHATS, false);
    }
    /**
     * MyScreenReciver subtracts this from System.currentTimeMillis and divides by 60000, so a
     * stored 0 makes the elapsed time very large.
     */
    public static long getTimeOfLastUnlock(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getLong(KEY_TIME_LAST_UNLOCK, 0);
    }
    /**
     * True once the entry string is longer than one character: "" (no apps) and ";" (an added
     * empty name) give false, while ";a" gives true.
     */
    public static boolean isLockEnabled(Context c){
        return getLockedApps(c).length()> 1;
    }
    /**
     * Reads the int stored under KEY_MINUTES, or 0 if it is unset. MyScreenReciver skips its
     * timeout check when this value is negative.
     */
    public static int getLockMinutes(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getInt(KEY_MINUTES, 0);
    }
    /**
     * Commits the flag first, then reads the lock minutes to choose a block-check period.
     */
    public static void setAllowWhats(Context context, boolean allow){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putBoolean(KEY_ALLOW_WHATS, allow);
        localEditor.commit();
        int lockMinutes = getLockMinutes(context);

        // Example: lock minutes of 0 give 2500, and any other value, such as 15, gives 30000.
        int period = (lockMinutes==0) ? 2500:30000;
        // A checkPeriod of 600 marks the other setting of the block check. Allowing only restarts
        // the check when checkPeriod is 600, and disallowing only restarts it to 600 when
        // checkPeriod is anything else, so a call that matches the current period starts nothing.
        if (allow&&com.zalronia.blockmanager.BlockService.checkPeriod==600)
            com.zalronia.blockmanager.BlockService.startBlockCheck(context,period);
        if (!allow&&com.zalronia.blockmanager.BlockService.checkPeriod!=600)
            com.zalronia.blockmanager.BlockService.startBlockCheck(context, 600);
    }
    /**
     * Boolean flags in the KEY file read false until they are set.
     */
    public static boolean getDownloaded(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getBoolean(KEY_DOWNLOADED, false);
    }
    public static void setDownloaded(Context context, boolean value){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putBoolean(KEY_DOWNLOADED, value);
        localEditor.commit();
    }
    public static boolean getTasksEnabled(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getBoolean(KEY_TASKS_ENABLED, false);
    }
    public static void setTasksEnabled(Context context, boolean value){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putBoolean(KEY_TASKS_ENABLED, value);
        localEditor.commit();
    }
    /**
     * Should hold a System.currentTimeMillis value, because MyScreenReciver compares it with that
     * clock in minutes.
     */
    public static void setTimeLastUnlock(Context context, long value){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putLong(KEY_TIME_LAST_UNLOCK, value);
        localEditor.commit();
    }
    /**
     * MyScreenReciver treats a negative value as disabling the timeout and 0 as revoking the
     * allowance after any elapsed time.
     */
    public static void setLockMinutes(Context context, int mins){
        SharedPreferences.Editor localEditor = context.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putInt(KEY_MINUTES, mins);
        localEditor.commit();
    }
    /**
     * Usage counter managed by UsageManager; it reads 0 until it is first set.
     */
    public static int getUsages(Context ctx){
        return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getInt(KEY_USAGES,0);
    }
    /**
     * Defaults to "", so UsageManager's first comparison with a formatted date treats the day as
     * new.
     */
    public static String getDateSent(Context ctx){
        return ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).getString(KEY_DATE_SENT,"");
    }
    public static void setUsages(Context ctx, int u){
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putInt(KEY_USAGES, u);
        localEditor.commit();
    }
    public static void setDateSent(Context ctx, String d){
        SharedPreferences.Editor localEditor = ctx.getSharedPreferences(KEY, Context.MODE_MULTI_PROCESS).edit();
        localEditor.putString(KEY_DATE_SENT, d);
        localEditor.commit();
    }
}
