/*
 * Builds a debug screen listing the ad manager's ready slots and the current config, each
 * serialized to JSON with Gson. Each pair is inflated as a key/value row into the debug layout. A
 * toast then shows the crash reporter's SIM country.
 */
package com.zalronia;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalronia.model.ConfigInfo;

import java.util.HashMap;
import java.util.Map;

public class DebugActivity extends Activity {


	AdNetworkManager adManager;
	ConfigManager configManager;
	Map<String, String> debugItems;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_debug);
		CrashReporter crashReport = CrashReporter.getInstance(this);
		
		configManager = ConfigManager.getInstance(this);
		ConfigInfo configInfo = configManager.getConfig();
		
		adManager = AdNetworkManager.getInstance(this);
		adManager.getReadySlots();
		
		Gson json = new Gson();
		// HashMap order is unspecified, so the two rows may appear in either order.
		debugItems = new HashMap<String,String>();
		debugItems.put("Inited Ads: ",json.toJson( adManager.getReadySlots()));
		debugItems.put("Config: ",json.toJson( configInfo));
		
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.layDebug);
		LayoutInflater inflater = getLayoutInflater();
		TextView txtKey;
		TextView txtValue;
		
		for(Map.Entry<String, String> e : debugItems.entrySet() ){
			// Inflated with a null parent, so the row is not attached here; addView below attaches
			// it to the debug layout.
			View vi = inflater.inflate(R.layout.item_debug, null);
			
			txtKey = (TextView) vi.findViewById(R.id.txtKey);
			txtValue = (TextView) vi.findViewById(R.id.txtValue);
			
			txtKey.setText(e.getKey());
			txtValue.setText(e.getValue());
			
			layout.addView(vi);
		}
		
		
		
		Toast.makeText(this, crashReport.simCountry, Toast.LENGTH_SHORT).show();
	}
}
