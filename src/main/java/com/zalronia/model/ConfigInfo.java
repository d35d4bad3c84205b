/*
 * Holds the app's remote configuration as read by Gson, each field bound to the JSON key in its
 * SerializedName. AdConfigFetcher reads Ad_Minutes through ConfigManager to decide how long the
 * cached ad list stays in use. The constructor fills every serialized field except packagesList,
 * which only JSON supplies. The lockable package list is set separately through setLockableApps.
 */
package com.zalronia.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigInfo {
    /**
     * Kept as a single string; getLockablePackages returns the separate list field, not this
     * value.
     */
    @SerializedName("PackagesList")
    private String packagesList;

    @SerializedName("App_Code")
    private String app_Code;

    @SerializedName("Api_Version")
    private int api_version;

    @SerializedName("Block_Millis")
    private int block_millis;

    @SerializedName("Auto_Millis")
    private int auto_millis;

    @SerializedName("Space_Millis")
    private int space_millis;

    @SerializedName("CheckServ_Sec")
    private int checkServ_Sec;

    @SerializedName("Config_Minutes")
    private int config_Minutes;

    /**
     * Minutes that the cached ad list is reused; zero or below makes AdConfigFetcher always use
     * the cache.
     */
    @SerializedName("Ad_Minutes")
    private int ad_Minutes;


    @SerializedName("House_Minutes")
    private int house_Minutes;

    @SerializedName("JobSch_From")
    private int jobSch_From;

    @SerializedName("Foreground_From")
    private int foreground_From;

    @SerializedName("Restart_Interval")
    private int restart_Interval;

    @SerializedName("Request_Overlay")
    private int request_overlay;

    @SerializedName("Inter_First")
    private int inter_first;

    /**
     * Has no SerializedName, so Gson can only match it by the key lockableApps.
     */
    private List<String> lockableApps;

    /**
     * Parameter order follows the field order, without packagesList and lockableApps.
     */
    public ConfigInfo(String app_Code, int api_version, int block_millis, int auto_millis, int space_millis, int checkServ_Sec, int config_Minutes, int ad_Minutes, int house_Minutes, int jobSch_From, int foreground_From, int restart_Interval, int request_overlay, int inter_first) {
        this.app_Code = app_Code;
        this.api_version = api_version;
        this.block_millis = block_millis;
        this.auto_millis = auto_millis;
        this.space_millis = space_millis;
        this.checkServ_Sec = checkServ_Sec;
        this.config_Minutes = config_Minutes;
        this.ad_Minutes = ad_Minutes;
        this.house_Minutes = house_Minutes;
        this.jobSch_From = jobSch_From;
        this.foreground_From = foreground_From;
        this.restart_Interval = restart_Interval;
        this.request_overlay = request_overlay;
        this.inter_first = inter_first;
    }

    public int getAd_Minutes() {
        return ad_Minutes;
    }

    public int getApi_version() {
        return api_version;
    }

    public String getApp_Code() {
        return app_Code;
    }

    public int getAuto_millis() {
        return auto_millis;
    }

    public int getBlock_millis() {
        return block_millis;
    }

    public int getCheckServ_Sec() {
        return checkServ_Sec;
    }

    public int getConfig_Minutes() {
        return config_Minutes;
    }

    public int getForeground_From() {
        return foreground_From;
    }

    public int getHouse_Minutes() {
        return house_Minutes;
    }

    public int getInter_first() {
        return inter_first;
    }

    public int getJobSch_From() {
        return jobSch_From;
    }

    /**
     * Returns null if neither the JSON nor setLockableApps supplied a list.
     */
    public List<String> getLockablePackages() {
        return lockableApps;
    }

    public String getPackagesList() {
        return packagesList;
    }

    public int getRequest_overlay() {
        return request_overlay;
    }

    public int getRestart_Interval() {
        return restart_Interval;
    }

    public int getSpace_millis() {
        return space_millis;
    }

    public void setLockableApps(List<String> lockableApps) {
        this.lockableApps = lockableApps;
    }
}
