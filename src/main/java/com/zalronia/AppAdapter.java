package com.zalronia;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppAdapter extends ArrayAdapter<AppIt> {
	private final MainActivity context;
	protected final List<AppIt> apps;

	public AppAdapter(MainActivity context, List<AppIt> apps) {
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
					AppIt appit = (AppIt)viewHolder.txtApp.getTag();
					appit.setLocked(!appit.getLocked());
					if(appit.getLocked()){
						MyPreferences.addLockedApp(AppAdapter.this.context,appit.getPkgName());
					}else{
						MyPreferences.removeLockedApp(AppAdapter.this.context,appit.getPkgName());
					}
					viewHolder.imgBtn.setImageResource(appit.getLocked()?R.drawable.btn_on:R.drawable.btn_off);
					viewHolder.imgLock.setImageResource(appit.getLocked()?R.drawable.locked:R.drawable.unlocked);
					context.setButton();
				}
			});
			rowView.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		AppIt appit = apps.get(position);
		holder.txtApp.setTag(appit);
		holder.txtApp.setText(appit.getAppName());
		holder.imgApp.setImageDrawable(appit.getIcon());
		holder.imgLock.setImageResource(appit.getLocked()?R.drawable.locked:R.drawable.unlocked);
		holder.imgBtn.setImageResource(appit.getLocked()?R.drawable.btn_on:R.drawable.btn_off);
		return rowView;
	}

}
