/*
 * Holds one app's icon, label and package name; they are set once in the constructor and only read
 * through the getters.
 */
package com.zalronia;

import android.graphics.drawable.Drawable;

/**
 * Icon, label and package of one installed app, as AppUtils.getAppInfo reads them.
 */
public class AppEntry {
    private final Drawable icon;
    private final String label;
    private final String packageName;

    public AppEntry(Drawable icon, String label, String packageName) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }
}
