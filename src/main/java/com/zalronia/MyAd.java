/*
 * Holds one house ad parsed from a single record. setInfo fills the fields and the getters expose
 * them; two getter pairs return the same field (package, and title as ticker text). Fields start
 * as empty strings and 0, so an ad whose setInfo failed reads as blank.
 */
package com.zalronia;

/**
 * One house ad, read from a record of "|"-separated fields in the order
 * id|lang|img|tit|des|type|pkg|ret|rate.
 */
public class MyAd {
    /** A drawable id as text for type 0, an image URL otherwise. */
    private String img = "";
    private String tit = "";
    private String des = "";
    private int type;
    private String pkg = "";
    /** Package that must be installed for the ad to show; "" for none. */
    private String ret = "";
    /** Weight of the ad; for dialog ads the wait in minutes. */
    private int rate;

    public MyAd() {
    }

    /**
     * Returns false when the line has fewer than 9 fields. Numbers that do not parse become 0.
     */
    public boolean setInfo(String line) {
        // -1 keeps trailing empty fields, e.g. an empty rate.
        String[] f = line.split("\\|", -1);
        // e.g. "1|en|img|T|D|3|pkg|req" has 8 fields and is rejected with every field left as it
        // was; "1|en|img|T|D|3|pkg||" has 9 and gives an empty ret and rate 0.
        if (f.length < 9)
            return false;
        // f[0] (id) and f[1] (lang) are not used by the app.
        img = f[2];
        tit = f[3];
        des = f[4];
        type = toInt(f[5]);
        pkg = f[6];
        ret = f[7];
        rate = toInt(f[8]);
        return true;
    }

    private static int toInt(String s) {
        try {
            // Trimmed first, so " 60 " gives 60; an empty or non-numeric field gives 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getType() {
        return type;
    }

    public int getPercent() {
        return rate;
    }

    public String getPackage() {
        return pkg;
    }

    public String getPackageName() {
        return pkg;
    }

    public String getReqPkg() {
        return ret;
    }

    public String getTitle() {
        return tit;
    }

    public String getDes() {
        return des;
    }

    /** Notification ticker text. */
    public String getText() {
        return tit;
    }

    public String getIconId() {
        return img;
    }
}
