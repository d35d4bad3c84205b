/*
 * Holds one ad placement parsed by Gson from the JSON ad list, each field bound to the capitalised
 * key in its SerializedName. AdLoader reads it to draw and prioritise slots, and the banner
 * adapters read its network and code.
 */
package com.zalronia.model;

import com.google.gson.annotations.SerializedName;

public class AdSlot {
    /**
     * Used by AdLoader as the draw threshold on a 0 to 100 scale; a value above 100 also puts the
     * slot in the priority queue.
     */
    @SerializedName("Percentage")
    private int percentage;

    @SerializedName("Slot_Id")
    private String slot_id;

    @SerializedName("Network")
    private String network;

    /**
     * Passed to each network SDK as the ad unit ID.
     */
    @SerializedName("Code")
    private String code;

    @SerializedName("InitCode")
    private String initCode;


    @SerializedName("GDPR")
    private int gdpr;

    @SerializedName("GDPR_String")
    private String gdpr_String;

    @SerializedName("Position")
    private int position;


    /**
     * A value of 1 makes AdLoader report the slot id after loading.
     */
    @SerializedName("Log")
    private int log;

    /**
     * Cleared to 0 when AdLoader takes the slot from its priority queue.
     */
    @SerializedName("Delay")
    private int delay;

    public AdSlot(int percentage, String slot_id, String network, String code, String initCode, int gdpr, String gdpr_String, int position, int log, int delay) {
        this.percentage = percentage;
        this.slot_id = slot_id;
        this.network = network;
        this.code = code;
        this.initCode = initCode;
        this.gdpr = gdpr;
        this.gdpr_String = gdpr_String;
        this.position = position;
        this.log = log;
        this.delay = delay;
    }

    public String getCode() {
        return code;
    }

    public int getDelay() {
        return delay;
    }


    public int getGdpr() {
        return gdpr;
    }

    public String getGdpr_String() {
        return gdpr_String;
    }

    public String getInitCode() {
        return initCode;
    }

    public int getLog() {
        return log;
    }

    public String getNetwork() {
        return network;
    }

    public int getPercentage() {
        return percentage;
    }

    public int getPosition() {
        return position;
    }

    public String getSlot_id() {
        return slot_id;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }
}
