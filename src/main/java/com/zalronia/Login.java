/*
 * Lock screen that either checks a four-digit PIN or, when no PIN is stored or a change is
 * requested, has the user enter a new one and confirm it. Digits come from keypad buttons or the
 * field itself, and one of three TextWatchers handles them; the watchers swap themselves as the
 * flow moves on. A correct PIN may first show a periodic review prompt, and then proceed() grants
 * access or opens the main screen and finishes. A wrong PIN clears the field and takes a
 * front-camera picture through a hidden SurfaceView. A banner from AdLoader goes at the top or
 * bottom, sometimes after a delay, using timers and main-thread handlers.
 */
package com.zalronia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AdActivity {

	String entryCode;
	EditText entryField;
	TextView title;
	TextView promptText;
	private long lastKeyTime;
	
	String recoverQuestion, recoverCode;
	SharedPreferences prefs;
	int pendingCount = 0;
	/**
	 * changingPin selects the set-and-confirm watchers instead of the PIN check; goWhats and
	 * goSettings come from the launch extras and decide where proceed() and back lead.
	 */
	boolean changingPin, goWhats;
	boolean goSettings;
	
	
	/**
	 * Count of accepted entries, saved as revstatus; checkReviewDue() uses it to decide when the
	 * review dialog appears.
	 */
	int reviewCount;
	boolean reviewed;
	
	RelativeLayout adLayout;
	android.view.View bannerAd; CrashReporter crashReporter;
	private Timer adTimer = new Timer();
	private Timer retryTimer = new Timer();
	Camera camera;
	private Camera.Parameters cameraParameters;
	int cameraId;
	double randomValue;
	private boolean previewRunning = false;
    /**
     * adState holds AdLoader.getPos() and stays -1 until an ad view exists. 0 puts the banner at
     * the top, positive values delay a bottom banner, and showAd() only acts below 3.
     */
    int adState = -1; final int startMode = 1;
    
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Set only by the CHANGEPIN action, so that proceed() finishes without opening MainActivity
     * after a PIN change.
     */
    private boolean fromChangePin = false;
    private TextWatcher enterWatcher;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// Consent settings passed to InMobiSdk.init before loadAd() can produce an InMobi banner.
		JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("gdpr_consent_available", true);
            consentObject.put("gdpr", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        InMobiSdk.init(Login.this, AppUtils.inmobiAppId, consentObject);
		crashReporter = CrashReporter.getInstance(this);

		randomValue = Math.random() * 10;
		setContentView(R.layout.login);
		MobileAds.initialize(this, AppUtils.admobAppId);
		
		AppUtils.setAlarm(this, false);
		// Watcher for check mode. It caps input at four digits by rewriting the field, which runs
		// onTextChanged once more with exactly four characters, and the cap stops there.
		enterWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s.length() == 1)lastKeyTime = System.currentTimeMillis();
				if(s.length()>4){
					String strPass = entryField.getText().toString();
					strPass = strPass.substring(0, 4);
					entryField.setText(strPass);
				}
				} 

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};
		Bundle extras = getIntent().getExtras();
		changingPin = false;
		// An explicit CHANGEPIN action takes priority over extras; otherwise the extras choose the
		// destination and may also ask for a PIN change.
		if("com.zalronia.CHANGEPIN".equals(getIntent().getAction())){
			changingPin = true;
			fromChangePin = true;
		}else if(extras!=null) {
			goSettings = extras.getBoolean("goSettings", false);
			goWhats = extras.getBoolean("goWhats", false);
			changingPin = extras.getBoolean("changePass", false);
		}
		
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		// The push-buffer type lets the camera preview draw into this surface on older platform
		// versions.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		loadAd();
		reviewCount = prefs.getInt("revstatus", 0);
		reviewed = prefs.getBoolean("reviewed", false);

		entryCode = prefs.getString("entryCode", "0");
		// No PIN stored yet, so a new one has to be set
		if(entryCode.equals("0")){
			changingPin = true;
		}
		recoverQuestion = prefs.getString("recoverQuestion", null);
		recoverCode = prefs.getString("recoverCode", "");
		
		title = (TextView) findViewById(R.id.txtTitle);
		entryField = (EditText) findViewById(R.id.entry);
		promptText = (TextView) findViewById(R.id.txtDefault);
		// Only digits can be typed; the PIN is compared as a string, so leading zeros count.
		entryField.setKeyListener(new DigitsKeyListener());
		if(changingPin==false)promptText.setVisibility(View.INVISIBLE);
		// Exactly one watcher is attached at start; in set mode setPinWatcher and
		// confirmPinWatcher later replace each other.
		if(changingPin==false){
			entryField.addTextChangedListener(enterWatcher);
		}else{
			entryField.addTextChangedListener(setPinWatcher);
		}
		
		// StartupTask runs only when the launching intent has no extras.
		if(extras==null){
			 new StartupTask(this).start();
		}
		
		AppUtils.startStopServiceIfNeeded(this, MyPreferences.isLockEnabled(this),true);
		
		}
	/**
	 * Puts the loaded banner into adLayout; an InMobi banner also needs an explicit load() call.
	 * Nothing happens when there is no real ad view or when adState is 3 or more.
	 */
	protected void showAd(){
		if(adState<3 && bannerAd!=null && !(bannerAd instanceof NoAdView) && adLayout!=null){
			adLayout.removeAllViews();
			adLayout.addView(bannerAd);
			if(bannerAd instanceof InMobiBanner){
				((InMobiBanner)bannerAd).load();
			}
			}
	}
	/**
	 * Gets a banner from AdLoader, picks the top or bottom container according to adState, sets
	 * its height, and asks loadAdHandler to call showAd() 200 ms later. For a positive adState the
	 * bottom container stays hidden until showAdHandler shows it: after 500 ms for adState 1, and
	 * after 1800 ms for any other positive value.
	 */
	protected void loadAd() {
		try{
			aLoader = new AdLoader(this);
			bannerAd = aLoader.getAdView();
			if(bannerAd!=null){
				adState = aLoader.getPos();
				adLayout = (RelativeLayout) findViewById(R.id.layAdmob_bottom);
				if(adState>0){
					// The bottom banner is shown only after a delay
					adLayout.setVisibility(View.GONE);
					int delay = adState==1 ? 500 : 1800;
					adTimer.schedule(new TimerTask(){
						
						@Override
						public void run() {
							showAdHandler.obtainMessage(1).sendToTarget();
						}
					}, delay);
				}else if(adState==0){
					adLayout = (RelativeLayout) findViewById(R.id.layAdmob_top);
				}
				// Height in pixels for 54 dp when adState is -2 and 50 dp otherwise, scaled by the
				// screen density.
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
						adState==-2 ? 54 : 50, getResources().getDisplayMetrics());
			    android.view.ViewGroup.LayoutParams layoutParams = adLayout.getLayoutParams();
			    layoutParams.height = height;
				
				if(loadAdHandler!=null)loadAdHandler.sendEmptyMessageDelayed(0,200);

			}
		    
		}catch (Exception ex) {
			crashReporter.report(ex,AppUtils.appTag+".LoadAd");
		}
		
	}
	/**
	 * The TimerTask runs on the timer thread, so the visibility change is posted here, to the main
	 * thread that created this handler.
	 */
	private Handler showAdHandler = new Handler() {
	    @Override 
	    public void handleMessage(Message msg) {
	    	adLayout.setVisibility(View.VISIBLE);
	    }
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling both timers keeps pending tasks from touching the views of a destroyed
		// activity.
		adTimer.cancel();
		retryTimer.cancel();
		System.gc();
	}
	@Override
	protected void onUserLeaveHint() {
		// Leaving through Home finishes the lock screen instead of leaving it open in the
		// background.
		finish();
	}
	@Override
	public void onBackPressed() {
		// When opened from settings, back still goes through proceed(); for goWhats the user is
		// sent home instead.
		if(goSettings){
			proceed();
		}else if(goWhats){
			AppUtils.goHome(this, false);
		}
		finish();
		
	}
	private void markReviewed(){
		SharedPreferences.Editor editor2 = prefs.edit();
		editor2.putBoolean("reviewed", true);
		editor2.commit();
	}
	 /**
	  * Keypad button handler: each button's tag holds its digit, and digits are added until there
	  * are four. setText fires the active watcher, which in set mode moves the flow on at four
	  * digits.
	  */
	 public void handleInput(View v) {
	       String val = v.getTag().toString();
	       String str = entryField.getText().toString();
	       if(str.length()<4)entryField.setText(str + val);
	   }
	 public void backSpace(View v) {
	       String str = entryField.getText().toString();
	       if(str.length()>0)entryField.setText(str.substring(0, str.length() -1));
	   }
	 /**
	  * In set mode there is nothing to submit, because the watchers act on four digits by
	  * themselves.
	  */
	 public void handleNext(View v) {
		 if (changingPin==false) checkEntry();
	 } 
	 /**
	  * Compares the typed text with the stored PIN. On a mismatch it clears the field and
	  * photographs whoever is at the device.
	  */
	 public void checkEntry(){
		 String strPass = entryField.getText().toString();	
			if (entryCode.equals(strPass)) {
				onEntryAccepted();
			} else {
				AppUtils.showToast(this,null, R.string.passwordIncorrect,Toast.LENGTH_LONG);
				entryField.setText("");
				takePhoto();
			}
	 }	
	@SuppressLint("NewApi")
	private void openCamera(){
		try{
			if(camera==null){
				cameraId = AppUtils.getFrontCameraId(this);
			if(cameraId>-1) camera = Camera.open(cameraId);
			}
		}catch (Exception e) {
			crashReporter.report(e,AppUtils.appTag+".getCamera");
		}
		
	}
	@Override
	protected void onPause() {
		// The camera is an exclusive device, so it is released whenever the activity pauses;
		// takePhoto() opens it again when needed.
		super.onPause();
		try{
		if(camera != null){
			previewRunning = false;
			camera.stopPreview();
			camera.release();
			camera = null;
			cameraId = -1;
		}
		}catch (Exception e) {
			crashReporter.report(e,AppUtils.appTag+".onPause");
		}
	}
	// Takes a picture after a wrong PIN was entered
	private void takePhoto(){
		try{
		openCamera();
		// With no front camera, or a failed open, the wrong PIN only shows the toast.
		if(camera==null || cameraId < 0)return;
		// A preview still running from an earlier attempt is stopped and restarted with fresh
		// parameters before the next picture.
		if(previewRunning){
			camera.stopPreview();
			previewRunning = false;
		}
		
		
		// android.hardware.Camera only takes pictures while a preview is running, so the hidden
		// surface gets one first.
		if(!previewRunning){
			cameraParameters = camera.getParameters();
			camera.setPreviewDisplay(surfaceHolder);
			camera.setParameters(cameraParameters);
			camera.startPreview();
			previewRunning = true;
		}
		System.gc();
		// The JPEG callback goes to PhotoHandler; no shutter or raw callbacks are used.
		camera.takePicture(null, null, new PhotoHandler(getApplicationContext()));
		}catch (Exception e) {
			crashReporter.report(e,AppUtils.appTag+".takePhoto");
		}
	}
	
	/**
	 * Adds one to the saved entry count, then reports whether a review prompt is due: at the 3rd
	 * entry and every 6th (6, 12, 18, ...), unless the user has already rated or declined.
	 */
	private boolean checkReviewDue(){
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		reviewed = prefs.getBoolean("reviewed", false);
		reviewCount = prefs.getInt("revstatus", 0);
		reviewCount++;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("revstatus", reviewCount);
		editor.commit();
		
		return (reviewCount == 3 || reviewCount % 6 == 0) && !reviewed;
	}
	/**
	 * Every successful unlock or PIN change ends up here.
	 */
	private void onEntryAccepted(){
		if(checkReviewDue()){
			showReviewDialog();
		}else{
			proceed();
		}
	}
	/**
	 * Rate: marks the app as reviewed and opens the store page for its package. It does not call
	 * proceed(), so the lock screen stays open.
	 */
	private DialogInterface.OnClickListener reviewRateListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			markReviewed();
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				intent.setData(Uri.parse("market://details?id=" + AppUtils.ownPackage));
				startActivityForResult(intent, 1);
			} catch (Exception e) {
				crashReporter.report(e, AppUtils.appTag+".noMarket");
			}
		}
	}; 
	/**
	 * Later: the count keeps growing, so the prompt comes back at the next multiple of 6.
	 */
	private DialogInterface.OnClickListener reviewLaterListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			
			dialog.dismiss();
			proceed();   
				
		}
	};
	/**
	 * Never: marks the app as reviewed, so checkReviewDue() returns false from then on.
	 */
	private DialogInterface.OnClickListener reviewNeverListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			
			dialog.dismiss();
			markReviewed();
			proceed();
			
		}
	};
	
	/**
	 * For goWhats it grants access and records the unlock time, which MyReciver and TimeAlarm
	 * compare against the lock timeout. Otherwise it opens the main screen, unless this was a PIN
	 * change.
	 */
	private void proceed(){
		if(goWhats){
			MyPreferences.setAllowWhats(this, true);
			MyPreferences.setTimeLastUnlock(this, System.currentTimeMillis());
		}else if(!fromChangePin){
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}
	private void showReviewDialog(){
		// Up to the 15th entry the dialog offers rate and later; from the 18th entry on it also
		// offers a never button.
		Dialog aboutDialog = reviewCount>15 ? 
				AppUtils.createNeutralDialog(this, 
					R.string.reviewDlgTitle, null, 
					R.string.reviewDlgText,R.drawable.icon, reviewRateListener, 
					reviewLaterListener, reviewNeverListener, R.string.notRemember) :
					AppUtils.createOkDialog(this, 
						R.string.reviewDlgTitle, null, 
						R.string.reviewDlgText,R.drawable.icon, reviewRateListener, 
						reviewLaterListener);
		// The isFinishing() check keeps a dialog from being attached to an activity that is
		// closing.
		if(!isFinishing())aboutDialog.show();
	}
	/**
	 * Recovery: asks the stored security question. If the answer matches the stored answer, it
	 * shows the PIN by putting it in place of {PIN} in the yourPassword text.
	 */
	public void showDialog(View v) {
		if(recoverQuestion!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setTitle(R.string.app_name)
				.setMessage(recoverQuestion)
				.setIcon(R.drawable.icon);
			final EditText answerField = new EditText(this);
			
			builder.setView(answerField);
			builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                 dialog.dismiss();
	                String answer = answerField.getText().toString();
	                String message;
	                if(answer.equals(recoverCode) && recoverCode!=""){
	                	message = getResources().getString(R.string.yourPassword).replace("{PIN}", entryCode);
	                }else{
	                	message = getResources().getString(R.string.answerIncorrect);
	                }
	                Dialog aboutDialog = AppUtils.createOkDialog(Login.this, 
	        				R.string.app_name, message, 0, R.drawable.icon, AppUtils.dismissListener(), null);
	            	if(!isFinishing())aboutDialog.show();

	            }
	          });
	        builder.setNegativeButton(R.string.cancel, AppUtils.dismissListener());
	        if(!isFinishing())builder.show();
		}else{
			AppUtils.showToast(this, null, R.string.noSecurityQuestion,Toast.LENGTH_LONG);
		}
		
	}
	/**
	 * First step of setting a PIN: at four digits it keeps them, clears the field and hands over
	 * to confirmPinWatcher. The field is cleared before the swap, so this watcher also sees the
	 * empty text, and it ignores any length other than four.
	 */
	private TextWatcher setPinWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			if(s.length()==4){
				newEntryCode = s.toString();
				promptText.setText(getString(R.string.confirmPass));
				entryField.setText("");
				entryField.removeTextChangedListener(setPinWatcher);
				entryField.addTextChangedListener(confirmPinWatcher);
				}
		} 

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Second step: a matching entry is saved as entryCode and handled like a successful unlock. A
	 * mismatch throws away both entries and starts again at setPinWatcher.
	 */
	private TextWatcher confirmPinWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(s.length()==4){
				if(newEntryCode.equals(s.toString())){
					AppUtils.showToast(Login.this, null, R.string.passwordChanged,Toast.LENGTH_LONG);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("entryCode", newEntryCode);
					editor.commit();
					onEntryAccepted();
				}else{
					AppUtils.showToast(Login.this, null, R.string.passNotMatch,Toast.LENGTH_LONG);
					entryField.setText("");
					promptText.setText(getString(R.string.setPass));
					entryField.removeTextChangedListener(confirmPinWatcher);
					entryField.addTextChangedListener(setPinWatcher);
				}
				}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * The first of the two PIN entries, kept between the set and confirm steps.
	 */
	String newEntryCode;
	@Override
	public void noAdFound(){
		try{
			super.noAdFound();
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					adLayout.removeAllViews();
					// Asks the loader for a replacement view; if it returns null, the container
					// stays empty.
					bannerAd = aLoader.getAdView();
					if(bannerAd!=null)bannerAd.getClass().getName();
					if(bannerAd!=null)adLayout.addView(bannerAd);
					}});
		}catch (Exception e) {
			CrashReporter.getInstance(this).report(e,AppUtils.appTag+".noAdFound");
		}
	}
	
	Handler loadAdHandler;
	{
		// Created in an instance initializer, so it exists before onCreate calls loadAd().
		loadAdHandler = new Handler() {
		    @Override 
		    public void handleMessage(Message msg) {
		    	try{
		    		showAd();
		    	}catch (Exception e) {
		    		crashReporter.report(e,AppUtils.appTag+".ShowAd");
		    	}
		    }
		};
	}
}
