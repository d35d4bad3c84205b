/*
 * Acts as a launch screen. On create it collects device info, loads the config and starts fetching
 * ad slots. The fetcher's callback hands the slots to the ad manager, whose own callback closes
 * this activity and opens StartActivity. Control therefore chains fetch, load and start through
 * two callback fields.
 */
package com.zalronia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalronia.ads.AdConfigFetcher;
import com.zalronia.model.AdSlot;

import java.util.List;

public class FirstActivity extends Activity{

	CrashReporter tracker;
	AdNetworkManager adManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		tracker = CrashReporter.getInstance(this);
		
		tracker.collectDeviceInfo(this, false);
		
		ConfigManager configManager = ConfigManager.getInstance(this);
		configManager.getConfig();
		
		adManager = AdNetworkManager.getInstance(this);
		
		/**
		 * Start down loading slots
		 */
		AdConfigFetcher adConfigFetcher = new AdConfigFetcher(this, adLoadCallback);
		adConfigFetcher.fetch();
	}
	
	/**
	 * AdConfigFetcher callback
	 * hands the fetched slots to the ad manager
	 */
	private ResultCallback<List<AdSlot>> adLoadCallback = 
		new ResultCallback<List<AdSlot>>(){
			@Override
			public void accept(List<AdSlot> slots) {
				// startCallback is a field declared after this one, but it is read only when this
				// callback runs, after construction, so it is already set.
				adManager.loadSlots(slots, startCallback);
			}
		};
	
	/**
	 * AdManager callback
	 * start the next activity
	 */
	private ResultCallback<List<AdSlot>> startCallback = 
		new ResultCallback<List<AdSlot>>(){
			@Override
			public void accept(List<AdSlot> slots) {
				// Finishing before starting StartActivity keeps this screen off the back stack, so
				// Back does not return to it.
				finish();
				Intent intent = new Intent(FirstActivity.this, StartActivity.class);
				startActivity(intent);
			}
		};
		
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
}
