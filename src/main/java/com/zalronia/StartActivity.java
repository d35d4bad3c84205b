/*
 * Runs the PIN screen: it either checks a four-digit code against the stored entryCode or walks
 * the user through setting and confirming a new one, then moves on through an optional review
 * prompt and interstitial ad. The mode is chosen in onCreate from the intent action, its extras
 * and whether a code is stored. The matching TextWatcher is attached to entryField, and the set
 * and confirm watchers swap each other in and out. A wrong code clears the field and, when camera
 * permission is held, takes a front-camera picture handled by PhotoHandler. Ad slots are fetched
 * asynchronously; once loaded, an interstitial is prepared and a banner is placed in adLayout,
 * either at once or after the slot's delay.
 */
package com.zalronia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zalronia.ads.AdConfigFetcher;
import com.zalronia.ads.AdLoader;
import com.zalronia.ads.AdMobBanner;
import com.zalronia.ads.BannerAdapter;
import com.zalronia.model.AdSlot;

import java.util.List;
import java.util.Timer;

public class StartActivity extends BaseAdActivity {
		
	EditText entryField;
	TextView hintView;
	TextView titleView;
	/**
	 * Stored code; the value "0" means none is set, which forces set mode.
	 */
	String entryCode;
	String newPin;
	String recoverQuestion;
	String recoverCode;
	SharedPreferences preferences;	
	/**
	 * True while a new code is being set and confirmed rather than checked.
	 */
	boolean settingPassword;
	boolean goWhatsApp;
	boolean goToSettings;
	Camera camera;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private Camera.Parameters cameraParameters;	
	/**
	 * Front camera id, or -1 while no camera is open.
	 */
	int cameraId;
	boolean reviewed;
	int reviewCount;
	ConfigManager appConfig;
	private long lastTypeTime;
	private InterstitialAd interstitialAd;
	// Two timers are created with each instance and never used
	{
		new Timer();
		new Timer();
	}
	private AdSlot currentAdSlot;
	private boolean previewing = false;
	/**
	 * Set only by the CHANGEPIN action; it makes exitWithAd finish without an ad or the main
	 * screen.
	 */
	private boolean changePinMode = false;
	private AdNetworkManager adManager;
	
	/**
	 * Makes the banner area visible once the delay scheduled in bindAdProvider ends; pending
	 * messages are removed in onDestroy.
	 */
	private Handler showAdHandler = new Handler(){
		public void handleMessage(Message msg) {
			adLayout.setVisibility(View.VISIBLE);
		}		
	};
	
	/**
	 * count is the number of characters just inserted. Keypad presses replace the whole text, so
	 * count equals the new length: the first digit gives 1 and stamps lastTypeTime. If a paste
	 * inserts "123456", count is 6 and the text is cut to "1234". That setText re-enters this
	 * watcher with count 4, so no further cut happens. Checking the code is left to handleNext.
	 */
	private TextWatcher pinEntryWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(count == 1){
				lastTypeTime = System.currentTimeMillis();
			}
			if (count > 4) {
				String newText = entryField.getText().toString().substring(0, 4);
				entryField.setText(newText);
			}
			if (currentAdSlot != null) {
				currentAdSlot.getPosition();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Because handleInput replaces the whole text, count reaches 4 exactly when the fourth digit
	 * is entered. For example, going from "123" to "1234" replaces 3 characters with 4, so count
	 * is 4.
	 */
	private TextWatcher setPinWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (count == 4) {
				newPin = s.toString();
				hintView.setText(getString(R.string.confirmPass));
				// The field is cleared while this watcher is still attached, which fires it again
				// with count 0 and has no effect. Only after that is it swapped for the confirm
				// watcher.
				entryField.getText().clear();
				entryField.removeTextChangedListener(setPinWatcher);
				entryField.addTextChangedListener(confirmPinWatcher);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Compares the second entry with newPin. A match stores the code and moves on; a mismatch
	 * sends the user back to the first step.
	 */
	private TextWatcher confirmPinWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (count == 4) {
				if (newPin.equals(s.toString())) {
					AppUtils.showToast(StartActivity.this, null, R.string.passwordChanged, Toast.LENGTH_LONG);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("entryCode", newPin);
					// commit writes synchronously, so the new code is saved before proceedAfterPin
					// can leave the screen.
					editor.commit();
					proceedAfterPin();					
				} else {
					AppUtils.showToast(StartActivity.this, null, R.string.passNotMatch, Toast.LENGTH_LONG);
					entryField.getText().clear();
					hintView.setText(getString(R.string.setPass));
					entryField.removeTextChangedListener(confirmPinWatcher);
					entryField.addTextChangedListener(setPinWatcher);
				}
			}
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Chooses how to leave after a correct or newly set code. With goWhatsApp it records the
	 * unlock and finishes. In change-PIN mode it only finishes. Otherwise it goes through
	 * showInterstitial, which always ends by opening MainActivity.
	 */
	private void exitWithAd(){
		if(goWhatsApp){
			AppPreferences.setAllowRunningWhats(this, true, true);
			AppPreferences.setTimeLastUnlock(this, System.currentTimeMillis());
			finish();
		}else if(!changePinMode){
			showInterstitial();
		}else{
			finish();
		}
	}
	
	/**
	 * Marks the review as done so the prompt is never shown again, then opens the store page
	 * through a market URI. If no app handles that scheme, the failure is reported.
	 */
	private DialogInterface.OnClickListener rateListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			markReviewed();
			try{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse("market://details?id="+AppUtils.ownPackage));
				startActivityForResult(i,1);
			}catch(Exception e){
				crashReporter.report(e, AppUtils.appTag+".noMarket");
			}

			
		}
	};

	/**
	 * Continues without marking the review as done, so the prompt comes back at a later qualifying
	 * count.
	 */
	private DialogInterface.OnClickListener laterListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			exitWithAd();
		}
	};

	/**
	 * Offered only in the dialog used after more than 15 successful entries; it stops all future
	 * prompts.
	 */
	private DialogInterface.OnClickListener notRememberListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			markReviewed();
			exitWithAd();
		}
	};

	@Override
	public void onBackPressed() {
		// From settings, leaving goes through exitWithAd, which may start MainActivity; with
		// goWhatsApp the user is sent home. The screen finishes in every case.
		if (goToSettings) {
			exitWithAd();
		} else {
			if (goWhatsApp) {
				AppUtils.goHome(this, false);
			}
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		crashReporter = CrashReporter.getInstance(this);
		appConfig = ConfigManager.getInstance(this);
		setContentView(R.layout.activity_start);
		Math.random();
		adLayout = (RelativeLayout) findViewById(R.id.layAd_login);
		adManager = AdNetworkManager.getInstance(this);
		// Starts the chain: fetched slots go to loadAdSlotsCallback, then adManager.loadSlots,
		// then adReadyCallback, which calls loadAd.
		AdConfigFetcher fetcher = new AdConfigFetcher(this,loadAdSlotsCallback);
		fetcher.fetch();
		AppUtils.setAlarm(this, false);
		Bundle extras = getIntent().getExtras();
		settingPassword = false;
		// The CHANGEPIN action forces set mode and ignores any extras.
		if ("com.zalronia.CHANGEPIN".equals(getIntent().getAction())) {			
			settingPassword = true;
			changePinMode = true;
		} else {
			if (extras != null) {
				goToSettings = extras.getBoolean("goSettings", false);
				goWhatsApp = extras.getBoolean("goWhats", false);
				settingPassword = extras.getBoolean("changePass", false);
			}
		}
		
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		// Push buffers are needed for a camera preview surface on older Android versions; newer
		// versions ignore this type.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		reviewCount = preferences.getInt("revstatus", 0);
		reviewed = preferences.getBoolean("reviewed", false);
		entryCode = preferences.getString("entryCode", "0");
		// Every stored code is four characters long, so "0" can only be the default, meaning no
		// code has been set yet.
		if(entryCode.equals("0")){
			settingPassword = true;
		}
		recoverQuestion = preferences.getString("recoverQuestion", null);
		recoverCode = preferences.getString("recoverCode", "");
		titleView = (TextView) findViewById(R.id.txtTitle);
		entryField = (EditText) findViewById(R.id.entry);
		hintView = (TextView) findViewById(R.id.txtDefault);
		// Restricts keyboard input to digits; keypad buttons go through handleInput.
		entryField.setKeyListener(new DigitsKeyListener());
		if (!settingPassword) {
			hintView.setVisibility(View.INVISIBLE);
		}
		if (!settingPassword) {
			entryField.addTextChangedListener(pinEntryWatcher);
		} else {
			entryField.addTextChangedListener(setPinWatcher);
		}
		// Service start or stop is decided only when unlocking, based on whether any apps are
		// locked.
		if(!settingPassword){
			AppUtils.startStopServiceIfNeeded(this, AppPreferences.hasLockedApps(this), true);
		}
		registerFinishReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Drops pending delayed messages so neither handler touches views after destruction.
			showAdHandler.removeCallbacksAndMessages(null);
			adLoadHandler.removeCallbacksAndMessages(null);
			if(finishReceiver!=null)
			unregisterReceiver(finishReceiver);
			if (camera != null) {
				camera.release();
			}
		} catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag+".StartActivityOnDestroy");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApp.startedLock = false;
		try{
			// The camera is released whenever the screen pauses, and cameraId is reset to -1 so
			// openCamera opens it again next time.
			if (camera != null) {
				previewing = false;
				camera.stopPreview();
				camera.release();
				camera = null;
				cameraId = -1;
			}
		}catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag+".onPause");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApp.startedLock = false;		
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// When the user leaves with Home in goWhatsApp mode, the lock screen finishes instead of
		// staying in the back stack.
		if (goWhatsApp) {
			finish();
		}
	}	

	/**
	 * Keypad delete button: removes the last character and does nothing on an empty field. The
	 * setText call fires the active watcher with count equal to the new length.
	 */
	public void backSpace(View view) {
		try {
			String currentValue;
			currentValue = entryField.getText().toString();

			if (currentValue.length() > 0) {
				String newValue = currentValue.substring(0,
						currentValue.length() - 1);
				entryField.setText(newValue);
			}
		} catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag+".backSpace");
		}
	}

	/**
	 * Keypad digit button: the button's tag holds the digit, which is appended while fewer than
	 * four are entered. For example, "12" plus tag "3" becomes "123"; a fifth press is ignored.
	 */
	public void handleInput(View view) {
		try{
			String keyPressed;
			keyPressed = view.getTag().toString();
			String currentValue;
			currentValue = entryField.getText().toString();
			if (currentValue.length() < 4) {
				String newValue = currentValue + keyPressed;
				entryField.setText(newValue);
			}
		}catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag+".handleInput");
		}								
	}

	/**
	 * In set mode the watchers move on by themselves at four digits, so the next button does
	 * nothing there.
	 */
	public void handleNext(View view) {
		if (!settingPassword) {
			checkPin();
		}
	}
	
	/**
	 * Recovery flow: asks the stored question and compares the answer exactly with recoverCode. An
	 * empty stored answer never matches. On a match, the {PIN} placeholder in the message is
	 * replaced with entryCode.
	 */
	public void showDialog(View view) {
		if (recoverQuestion != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.app_name);
			alert.setMessage(recoverQuestion);
			alert.setIcon(R.drawable.icon);
			final EditText answerField = new EditText(this);
			alert.setView(answerField);

			alert.setPositiveButton(getString(R.string.Ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							String message = "";
							if (answerField.getText().toString()
									.equals(recoverCode) && !recoverCode.isEmpty()) {
								message = getResources().getString(
										R.string.yourPassword).replace("{PIN}",
										entryCode);
							} else {
								message = getResources().getString(
										R.string.answerIncorrect);
							}
							Dialog alert = AppUtils.createOkDialog(StartActivity.this,
									R.string.app_name, message, 0,
									R.drawable.icon, AppUtils.dismissListener(), null);
							if (!isFinishing())
								alert.show();
						}
					});

			alert.setNegativeButton(getResources().getString(R.string.cancel),
					AppUtils.dismissListener());
			if(!isFinishing())
				alert.show();
		} else {

			AppUtils.showToast(this,null, R.string.noSecurityQuestion, Toast.LENGTH_LONG);
		}
	}

	@SuppressLint("NewApi")
	private void openCamera() {
		try {
			if (camera == null) {
				// A negative id means no front camera was found, and camera then stays null.
				cameraId = AppUtils.getFrontCameraId(this);
				if (cameraId > -1) {
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(cameraId, info);
					camera = Camera.open(cameraId);
					// Where the camera reports that it allows this, the shutter sound is turned
					// off.
					if(info.canDisableShutterSound){
						camera.enableShutterSound(false);
					}
				}
			}
		} catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag+".getCamera");
		}
	}

	private void markReviewed() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("reviewed", true);
		editor.commit();
	}

	private void takePhoto() {
		try {
			// Runs the capture on the UI thread after the current event. If the decor view has no
			// handler yet, the resulting exception is caught and reported.
			getWindow().getDecorView().getHandler().post(takePhotoTask);
		} catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag+".takePhoto");
		}
	}

	/**
	 * Opens the front camera if needed, restarts the preview on surfaceHolder and takes one
	 * picture, which PhotoHandler receives using the application context. The old Camera API needs
	 * an active preview before takePicture.
	 */
	private Runnable takePhotoTask = new Runnable() {

		@Override
		public void run() {
			try {
				openCamera();
				if (camera == null || cameraId < 0) {
					return;
				}
				if (previewing) {
					camera.stopPreview();
					previewing = false;
				}
				cameraParameters = camera.getParameters();						
				camera.setPreviewDisplay(surfaceHolder);
				camera.setParameters(cameraParameters);						
				camera.startPreview();
				previewing = true;
				Camera.PictureCallback picTaker = new PhotoHandler(getApplicationContext());
				camera.takePicture(null, null, picTaker);						
			} catch (Exception e) {
				crashReporter.report(e, AppUtils.appTag+".photoTaker");
			}
		}
	};

	private void proceedAfterPin() {
		// shouldAskReview increments the success counter on every call, so it must run exactly
		// once per successful entry.
		if (shouldAskReview()) {
			showReviewDialog();
		} else {
			exitWithAd();
		}
	}	
	
	private void loadInterstitial(){
		try{
			// The interstitial uses the secondary slot's code as its ad unit. With no slot,
			// interstitialAd stays null and showInterstitial opens the main screen directly.
			AdSlot slotConf = AdNetworkManager.getInstance(this).getSecondarySlot();
			if (slotConf != null) {
				interstitialAd = new InterstitialAd(this);
				interstitialAd.setAdUnitId(slotConf.getCode());

				AdRequest adRequest = new AdRequest.Builder().build();
				interstitialAd.loadAd(adRequest);
			}
		}catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag+".StartLoadIntersitial");
		}
	}

	private void showInterstitial(){
		boolean interLogin = appConfig.getConfig().getInter_first()==1;
		// The ad is shown only when it has loaded, and in set mode only if the inter_first config
		// value is 1. MainActivity then opens with true once the ad is closed, or with false if it
		// fails.
		if(interstitialAd!=null && interstitialAd.isLoaded() && (!settingPassword || interLogin)){
			interstitialAd.setAdListener(new AdListener(){
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					openMainActivity(true);
				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					openMainActivity(false);
				}
			});
			interstitialAd.show();
		}else{
			openMainActivity(false);
		}
	}
	
	/**
	 * Finishes the screen when the login_finisher broadcast arrives.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				finish();
			} catch (Exception e) {
			}
		}
	};
	
	private void registerFinishReceiver() {
		try {
			// Unregistering first stops a double registration; the exception thrown when nothing
			// is registered is ignored. The permission argument limits delivery to senders that
			// hold it.
			unregisterReceiver(finishReceiver);
		} catch (Exception e) {
		}
		IntentFilter fltr = new IntentFilter();
		fltr.addAction("com.zalronia.login_finisher");
		registerReceiver(finishReceiver, fltr, "com.zalronia.permission.LOGIN_FINISHER", null);
	}
	
	/**
	 * Counts successful entries in revstatus and asks for a review on the 3rd and on every 6th,
	 * unless already reviewed. For example, counts 3, 6 and 12 give true, while 4, 5 and 9 give
	 * false. The counter keeps growing even after a review.
	 */
	private boolean shouldAskReview(){
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		reviewed = preferences.getBoolean("reviewed", false);
		reviewCount = preferences.getInt("revstatus", 0);
		reviewCount++;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("revstatus", reviewCount);
		editor.commit();
		return (reviewCount == 3 || reviewCount % 6 == 0) && !reviewed;
	}
	
	private void showReviewDialog(){
		Dialog alert;
		// From the 16th success onward the dialog gains the "not remember" button. At count 18
		// that version appears; at 3, 6 or 12 the plain two-button dialog is used.
		if(reviewCount > 15){
			alert = AppUtils.createNeutralDialog(this, R.string.reviewDlgTitle, null, R.string.reviewDlgText, R.drawable.icon, rateListener, laterListener, notRememberListener, R.string.notRemember);
		}else{
			alert = AppUtils.createOkDialog(this, R.string.reviewDlgTitle, null, R.string.reviewDlgText, R.drawable.icon, rateListener, laterListener);
		}			
		if(!isFinishing())
			alert.show();
	}
	
	private ResultCallback<List<AdSlot>> loadAdSlotsCallback = new ResultCallback<List<AdSlot>>() {		
		@Override
		public void accept(List<AdSlot> adSlots) {
			adManager.loadSlots(adSlots,adReadyCallback);			
		}
	};
	
	private ResultCallback<List<AdSlot>> adReadyCallback = new ResultCallback<List<AdSlot>>() {		
		@Override
		public void accept(List<AdSlot> adSlots) {
			loadAd();
		}
	};
	
	protected void loadAd(){
		try {						
			loadInterstitial();
			// adRefresher is kept so refreshAds can reload the banner later.
			adRefresher = new AdLoader(this);			
			adRefresher.loadAdView();								
		} catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag+".StartLoadAd");
		}		
	}
	
	Handler adLoadHandler = new Handler(){
		public void handleMessage(Message msg) {
			try {
				placeAdView();
			} catch (Exception e) {
				crashReporter.report(e, AppUtils.appTag+".ShowAd");
			}
		}
	};
	
	/**
	 * Replaces whatever is in adLayout with the provider's view and only then requests an ad. A
	 * null view or layout leaves things unchanged.
	 */
	protected void placeAdView(){
		View adView = adProvider.getView();
		if(adView!=null){
			if(adLayout != null){
				adLayout.removeAllViews();
				adLayout.addView(adView);
				adProvider.requestAd();
			}
		}
	}
	
	public void checkPin() {
		String input = entryField.getText().toString();
		// Exact string comparison; on a mismatch the field is emptied so the next attempt starts
		// from scratch.
		if (entryCode.equals(input)) {
			proceedAfterPin();
		} else {
			AppUtils.showToast(this, null, R.string.passwordIncorrect, Toast.LENGTH_LONG);
			entryField.setText("");
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)
			{takePhoto();}
		}
	}

	private void openMainActivity(boolean inter){
		Intent passIntent = new Intent(this,MainActivity.class);
		// The extra key is spelled as the receiver expects; it tells MainActivity whether an
		// interstitial was just closed. finish removes the lock screen from the back stack.
		passIntent.putExtra("intersitial", inter);
		startActivity(passIntent);
		finish();
	}
	
	@Override
	public boolean refreshAds() {
		if(!super.refreshAds()){
			return false;
		}
		try {
			// runOnUiThread keeps the view changes on the main thread whichever thread calls
			// refreshAds.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adLayout.removeAllViews();
					adRefresher.loadAdView();
				}
			});
		} catch (Exception e) {
			CrashReporter.getInstance(this).report(e, AppUtils.appTag+".noAdFound");
		}	
		return true;
	}

	@Override
	public void bindAdProvider(BannerAdapter aProv) {
		if(aProv != null){
			try{
				adProvider = aProv;
				currentAdSlot = adProvider.getSlot();
				int pos = currentAdSlot.getPosition();
				int time = currentAdSlot.getDelay();
				String message = adProvider.getClass().getName()+": "+pos;
				// A positive position hides the banner area and reveals it after the slot's delay.
				// A negative position with a delay postpones placing the view instead. Any other
				// case places it at once. For example, position 1 with delay 3000 places the view
				// now and shows it after 3 s; position -1 with delay 2000 places it after 2 s with
				// the area still visible.
				if(pos > 0 && showAdHandler!=null){
					adLayout.setVisibility(View.GONE);
					showAdHandler.sendEmptyMessageDelayed(0, time);
				}					
				// AdMob banners set their own height, so the container is switched to wrap its
				// content.
				if(aProv instanceof AdMobBanner){
					ViewGroup.LayoutParams layParm = adLayout.getLayoutParams();
					layParm.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					adLayout.setLayoutParams(layParm);		
				}
				if(pos < 0 && time > 0 && adLoadHandler!=null){
					adLoadHandler.sendEmptyMessageDelayed(0, time);
				}else{
					placeAdView();
				}
			}catch (Exception e) {
				crashReporter.report(e, AppUtils.appTag+".loadedAdCallback");
			}
		}			
	}
}
