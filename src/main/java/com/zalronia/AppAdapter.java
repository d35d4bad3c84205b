/*
 * List adapter that shows each app's icon, label and lock state, and lets the user toggle the lock
 * with a row button. Toggling updates the AppInfo, saves the package in MyPreferences and asks
 * MainActivity to refresh its lock state.
 */
package com.zalronia;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppAdapter extends ArrayAdapter<AppInfo> {
	private final MainActivity context;
	protected final List<AppInfo> apps;

	public AppAdapter(MainActivity context, List<AppInfo> apps) {
		super(context, R.layout.app_item, apps);
		this.context = context;
		this.apps = apps;
	}
 
	static class ViewHolder {
		public TextView txtApp;
		public ImageView imgLock;
		public ImageView imgBtn;
		public ImageView imgApp;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Rows are inflated only when no recycled view is passed in; the holder and click listener
		// are created once per row and reused after that.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.app_item, null);
			// configure view holder
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.txtApp = (TextView) rowView.findViewById(R.id.txtApp);
			viewHolder.imgLock = (ImageView) rowView.findViewById(R.id.imgLock);
			viewHolder.imgBtn = (ImageView) rowView.findViewById(R.id.imgBtn);
			viewHolder.imgApp = (ImageView) rowView.findViewById(R.id.imgApp);
			viewHolder.imgBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reads the item from txtApp's tag, which getView resets on every bind, so a
					// recycled row toggles the app it currently shows rather than the one it was
					// created for.
					AppInfo appit = (AppInfo)viewHolder.txtApp.getTag();
					appit.setLocked(!appit.isLocked());
					if(appit.isLocked()){
						MyPreferences.addLockedApp(AppAdapter.this.context,appit.getPackageName());
					}else{
						MyPreferences.removeLockedApp(AppAdapter.this.context,appit.getPackageName());
					}
					viewHolder.imgBtn.setImageResource(appit.isLocked()?R.drawable.btn_on:R.drawable.btn_off);
					viewHolder.imgLock.setImageResource(appit.isLocked()?R.drawable.locked:R.drawable.unlocked);
					context.refreshLockState();
				}
			});
			rowView.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		AppInfo appit = apps.get(position);
		// Must be set on every bind so the row's click listener finds the current item.
		holder.txtApp.setTag(appit);
		holder.txtApp.setText(appit.getLabel());
		holder.imgApp.setImageDrawable(appit.getIcon());
		holder.imgLock.setImageResource(appit.isLocked()?R.drawable.locked:R.drawable.unlocked);
		holder.imgBtn.setImageResource(appit.isLocked()?R.drawable.btn_on:R.drawable.btn_off);
		return rowView;
	}

}
