/*
 * Holds one installed app's label, icon, package name and lock flag for display, and is built only
 * through fromPackage from the entry AppUtils returns for a package name.
 */
package com.zalronia;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class AppInfo {
    private String label;
    private Drawable icon;
    private String packageName;
    private boolean locked;

   /**
    * The lock flag starts as whether the package appears in the stored locked-app list at
    * construction time. Later setLocked calls change only this object, not the stored list.
    */
   private AppInfo(Context context, AppEntry app) {
        this.label = app.getLabel();
        this.icon = app.getIcon();
        this.packageName = app.getPackageName();
        this.locked = AppPreferences.getLockedAppList(context).contains(this.packageName);
    }

    public static AppInfo fromPackage(Context context, String packageName) {
        AppEntry info = AppUtils.getAppInfo(context, packageName);
        // An unknown package gives null, so callers must check the result before using it.
        if (info != null) return new AppInfo(context, info);
        return null;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getLabel() {
        return label;
    }
}
