/*
 * Renders the app list as rows with a name, icon, lock indicator and toggle button, and turns a
 * tap on the toggle into a change of that app's lock state. Each row's current AppInfo rides as
 * the tag of its name view, so a listener created once for a recycled row always acts on whichever
 * app is bound to it now. A toggle updates the AppInfo, the stored locked list and the row's
 * images, then asks the activity to refresh its lock state.
 */
package com.zalronia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends ArrayAdapter<AppInfo> {
    protected final List<AppInfo> apps;
    private final MainActivity activity;

    public AppListAdapter(MainActivity activity, List<AppInfo> apps) {
        super(activity, R.layout.app_item, apps);
        this.activity = activity;
        this.apps = apps;
    }

    /**
     * Cached child views of one row, stored as the row's tag so findViewById runs only when a row
     * is first inflated.
     */
    static class ViewHolder {
        public TextView nameView;
        public ImageView lockIcon;
        public ImageView buttonIcon;
        public ImageView appIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.activity.getLayoutInflater().inflate(R.layout.app_item, null);
            ViewHolder holder = new ViewHolder(); {
                holder.nameView = (TextView) convertView.findViewById(R.id.txtApp);
                holder.lockIcon = (ImageView) convertView.findViewById(R.id.imgLock);
                holder.buttonIcon = (ImageView) convertView.findViewById(R.id.imgBtn);
                holder.appIcon = (ImageView) convertView.findViewById(R.id.imgApp);

                // The listener is attached once per inflated row, not on each bind. It reads the
                // app from the name view's tag at click time rather than capturing a position.
                holder.buttonIcon.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the activity reports missing permissions, the tap does nothing: the
                        // flag, preferences and images all stay as they were.
                        if (activity.checkAllPermissions()) {
                            AppInfo app = (AppInfo) holder.nameView.getTag();
                            app.setLocked(!app.isLocked());

                            // Storage follows the new in-memory flag. After the flip, true adds
                            // the package to the locked list and false removes it.
                            if (app.isLocked()) {
                                AppPreferences.addLockedApp(activity, app.getPackageName());
                            } else {
                                AppPreferences.removeLockedApp(activity, app.getPackageName());
                            }
                            holder.buttonIcon.setImageResource(app.isLocked() ? R.drawable.btn_on : R.drawable.btn_off);
                            holder.lockIcon.setImageResource(app.isLocked() ? R.drawable.locked : R.drawable.unlocked);

                            activity.refreshLockState();
                        }
                    }
                });
            }
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        AppInfo app = apps.get(position);

        // The tag must be set on every bind, including for recycled rows, or the click listener
        // would toggle the app that was shown previously.
        holder.nameView.setTag(app);
        holder.nameView.setText(app.getLabel());
        holder.appIcon.setImageDrawable(app.getIcon());
        holder.lockIcon.setImageResource(app.isLocked() ? R.drawable.locked : R.drawable.unlocked);
        holder.buttonIcon.setImageResource(app.isLocked() ? R.drawable.btn_on : R.drawable.btn_off);

        return convertView;
    }
}
