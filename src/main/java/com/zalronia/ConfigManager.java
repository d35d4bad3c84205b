/*
 * Keeps one process-wide ConfigInfo, loaded from the Paper store under a fixed key or built from
 * defaults, and refreshes it from a remote endpoint when it grows stale. getConfig drives
 * everything: it loads or resets the config, then calls refreshIfStale, which starts an ActionTask
 * with device details and this object as the callback. accept parses the reply, merges lockable
 * packages, stamps the fetch time and saves. The fetching flag is set before the task and cleared
 * only in accept's finally, which stops getConfig from starting a second fetch while one is
 * pending.
 */
package com.zalronia;

import android.content.Context;
import android.os.Build;

import com.zalronia.model.ConfigInfo;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigManager implements ResultCallback<String> {
    boolean fetching = false;
    private Context context;
    CrashReporter deviceInfo;
    private ConfigInfo config;
    private static ConfigManager instance;

    private ConfigManager(Context context) {
        this.context = context;
        deviceInfo = CrashReporter.getInstance(context);
        config = null;
    }

    /**
     * Server packages arrive as one comma-separated string and are appended after the defaults, so
     * a package in both lists appears twice. For example, "com.a,com.b" gives the defaults
     * followed by com.a and com.b.
     */
    private void mergeLockableApps(String packages) {
        List<String> old = defaultLockableApps();
        List<String> news = Arrays.asList(packages.split(","));
        old.addAll(news);
        config.setLockableApps(old);
    }

    /**
     * Minutes since the stored refresh time decide whether to fetch. With a config interval of 60
     * and a last refresh 90 minutes ago, 90 > 60 triggers a fetch. Past more than 720 minutes a
     * fetch happens anyway, and a nonpositive interval leaves only that limit.
     */
    private void refreshIfStale() {
        long sinceLastRefresh = System.currentTimeMillis() - AppPreferences.getTimeConfig(context);

        float minutes = sinceLastRefresh / 60000f;
        int checkMinutes = config.getConfig_Minutes();

        if ((config != null && checkMinutes > 0 && minutes > checkMinutes)
           || (minutes > 12 * 60)
           )  {
            fetching = true;
            // Device details are collected only if missing, since force is false, before they are
            // sent with the request.
            deviceInfo.collectDeviceInfo(context, false);

            Map<String, String> data = new HashMap<String, String>();
            data.put("country", deviceInfo.simCountry );
            data.put("appver",  deviceInfo.appVersion);
            data.put("id",      deviceInfo.deviceId  );
            data.put("api",     Build.VERSION.SDK_INT + "");
            data.put("app",     AppUtils.appTag);
            data.put("pkg",     AppUtils.ownPackage);

            // The request URL is the config URL with the device API level appended.
            new ActionTask(data, this).execute(AppUtils.configUrl + Build.VERSION.SDK_INT);
        }
    }

    private List<String> defaultLockableApps() {
        List<String> packages = new ArrayList<String>();

        // The list holds the gallery app, the SMS app, and the photos package only when the
        // gallery is not already that package, so it is not listed twice.
        packages.add(AppUtils.getGalleryPackage(context));
        packages.add(AppUtils.getSmsPackage(context));
        packages.add(AppUtils.googlePlusPackage);
        if (!AppUtils.getGalleryPackage(context).equals("com.google.android.apps.photos"))
            packages.add("com.google.android.apps.photos");

        return packages;
    }

    /**
     * Each timing getter returns the config value when a config exists and the value is positive;
     * otherwise it returns the AppUtils constant.
     */
    public int getBlockMillis() {
        if (config != null && config.getBlock_millis() > 0)
            return config.getBlock_millis();
        return AppUtils.blockTimeout;
    }

    public int getSpaceMillis() {
        if (config != null && config.getSpace_millis() > 0)
            return config.getSpace_millis();
        return AppUtils.lockDelay;
    }

    /**
     * Replaces the config's lockable list with the base defaults plus a fixed list of messaging,
     * social and mail packages. The config must already be set.
     */
    public void applyDefaultApps() {
        List<String> packages = defaultLockableApps();

        packages.add("com.google.android.gm");
        packages.add("com.google.android.talk");
        packages.add("com.bbm");
        packages.add("com.facebook.katana");
        packages.add("com.facebook.orca");
        packages.add("jp.naver.line.android");
        packages.add("com.viber.voip");
        packages.add("com.tencent.mm"); //Wechat
        packages.add("com.whatsapp");
        packages.add("org.telegram.messenger");
        packages.add("com.snapchat.android");
        packages.add("com.twitter.android");
        packages.add("com.instagram.android");
        packages.add("com.yahoo.mobile.client.android.im"); //Yahoo Messenger
        packages.add("com.sgiggle.production"); //Tango
        packages.add("com.kakao.talk");
        packages.add("kik.android");

        packages.add("com.sec.chaton");
        packages.add("com.myyearbook.m");
        packages.add("com.tinder");
        packages.add("com.badoo.mobile");
        packages.add("com.skype.raider");
        packages.add("com.outlook.Z7");
        packages.add("com.mail.mobile.android.mail");
        packages.add("com.yahoo.mobile.client.android.mail");

        config.setLockableApps(packages);
    }

    public ConfigInfo getConfig() {
        try {
            // A saved config is read only once; after that the in-memory one is reused. With
            // nothing saved, defaults are built and written back.
            if (config == null) {
                config = Paper.book().read("xcurrentConfig");
                if (config == null) {
                    resetConfig(true);
                }
            }
            if (!fetching) refreshIfStale();
        } catch (Exception e) {
            // Any failure while loading or checking staleness falls back to defaults that are not
            // saved.
            resetConfig(false);
        }

        return config;
    }

    public int getAutoMillis() {
        if (config != null && config.getAuto_millis() > 0)
            return config.getAuto_millis();
        return AppUtils.pollDelay;
    }

    private ConfigManager() {
        resetConfig(false);
    }

    private void resetConfig(boolean persist) {
        // Builds fresh defaults, with the lockable list filled in right away by applyDefaultApps.
        config = new ConfigInfo(AppUtils.appTag, Build.VERSION.SDK_INT, AppUtils.blockTimeout, AppUtils.pollDelay, AppUtils.lockDelay, 60, 30, 15, 30,Build.VERSION_CODES.O, Build.VERSION_CODES.O, 12 * 60, 0, 0);
        applyDefaultApps();

        if (persist) Paper.book().write("xcurrentConfig", config);
    }

    @Override
    public void accept(String res) {
        ConfigInfo rawcfg = null;

        try {
            if (!res.isEmpty()) rawcfg = AppUtils.fromJson(res, ConfigInfo.class);
            // An empty reply, a failed parse, or a config with no packages keeps the current
            // config, and defaults are built only when none exists yet.
            if (rawcfg == null || rawcfg.getPackagesList().isEmpty()) {
                if (config == null) resetConfig(true);
            } else {
                config = rawcfg;
                mergeLockableApps(config.getPackagesList());

                // The fetch time is stamped only on a usable reply, so after a bad reply the next
                // getConfig can try again.
                AppPreferences.setTimeConfig(context, System.currentTimeMillis());
                Paper.book().write("xcurrentConfig", config);
            }
        } catch(Exception e) {
            if (config == null) resetConfig(false);
        } finally {
            fetching = false;
        }
    }

    /**
     * The instance is keyed to the application context so no activity is retained. A null context
     * replaces the held instance with one built without a context.
     */
    public static synchronized ConfigManager getInstance(Context context) {
        if (context == null) {
            instance = new ConfigManager();
        } else if (instance == null) {
            instance = new ConfigManager(context.getApplicationContext());
        }
        return instance;
    }
}
