/*
 * Runs the main screen of an app locker. It builds the list of lockable apps from the configured
 * package names and shows the lock delay, the intruder photo count, and banner and house ads. It
 * also takes the user through the camera, usage-access and overlay permissions in a chain:
 * checkPermissions asks for the camera, onRequestPermissionsResult then runs checkAllPermissions,
 * and that asks for usage access and then overlay drawing. Most methods that open another screen
 * set launchingExternal; onPause finishes the activity unless it is set, and onResume clears it.
 * Lock delay changes are stored through AppPreferences, where MyApp.checkRunningApps reads them.
 */
package com.zalronia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zalronia.ads.AdLoader;
import com.zalronia.ads.AdMobBanner;
import com.zalronia.ads.BannerAdapter;
import com.zalronia.model.AdSlot;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends BaseAdActivity {
	// lock delay options in minutes: -1 means shake, 0 means immediately
	int[] lockTimes = { -1, 0, 1, 2, 3, 5, 10, 15, 30, 60 };

	/**
	 * Built once in onCreate from the configured package names. Its getLocked result decides
	 * whether the delay controls show and whether the lock service runs.
	 */
	AppItemsList apps;
	ConfigManager config;
	HouseLoader houseLoader;

	TextView minsText;

	ListView appList;
	ImageView iconImage;
	ImageView adImage;
	TextView intruderText;
	LinearLayout intruderLayout;
	LinearLayout minLayout;

	TextView adText;
	
	ImageLoader imageLoader;

	MyAd houseAd;

	/**
	 * Set from hasRequiredAccess in onResume and from checkAllPermissions after the permission
	 * prompts; it gates starting the lock service.
	 */
	boolean permissionsGranted;

	Dialog permissionDialog;
	Dialog overlayDialog;
	/**
	 * Passed to requestPermissions for the camera and matched again in onRequestPermissionsResult.
	 */
	static int cameraRequestCode = 2;

	/**
	 * Set to this activity just before showGallery starts the image viewer.
	 */
	static Activity currentActivity;

	ImageButton addButton;
	ImageButton subButton;

	/**
	 * True while this activity itself opens another screen, so onPause does not finish it;
	 * onResume and the camera permission result set it back to false.
	 */
	boolean launchingExternal;

	/**
	 * Read from the intersitial extra in onCreate. When true, showHouseAd skips its dialog and
	 * onBackPressed does not show the interstitial.
	 */
	boolean showInterstitialOnStart = false;

	private InterstitialAd interstitialAd;

	/**
	 * Set once the overlay settings screen has been opened, so onResume does not ask for overlay
	 * again in this activity instance.
	 */
	private boolean overlayRequested;

	/**
	 * Besides refreshing the label and icon, this revokes the current unlock and moves the last
	 * unlock time one hour back. For delays under 60 minutes, the next MyApp.checkRunningApps
	 * therefore finds the lock already due. When changeIcon is false, which callers pass when no
	 * app is locked, only the default icon is set and the label keeps its old text.
	 */
	private void updateLockTimeDisplay(boolean changeIcon) {
		int currentLockTime = AppPreferences.getMode(this);
		AppPreferences.setAllowRunningWhats(this, false, true);
		AppPreferences.setTimeLastUnlock(this, System.currentTimeMillis() - 3600000);
		
		if (changeIcon) {

			String displayText = "";
			if (currentLockTime == -1) {
				displayText = getString(R.string.shake);
				iconImage.setImageResource(R.drawable.ic_shake);
			} else if (currentLockTime == 0) {
				displayText = getString(R.string.minDisable);
				iconImage.setImageResource(R.drawable.ic_now);

			} else {
				displayText = currentLockTime + " " + getString(R.string.minutes);
				iconImage.setImageResource(R.drawable.ic_time);
			}

			minsText.setText(displayText);
		} else {
			iconImage.setImageResource(R.drawable.ramiro);
		}
	}

	private void openPreferences() {
		launchingExternal = true;
		Intent i = new Intent();
		i.setClass(this, PreferencesFromXml.class);
		startActivity(i);
	}

	/**
	 * Either enabled tasks mode or granted usage stats access is enough; only when both are
	 * missing is false returned.
	 */
	private boolean hasRequiredAccess() {
		
		if (AppPreferences.isTasksEnabled(this) || !AppUtils.lacksUsageStatsPermission(this)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Builds an interstitial only when the ad network manager returns a primary slot, using that
	 * slot's code as the unit id. Failures are reported rather than thrown; interstitialAd then
	 * stays null and onBackPressed simply finishes.
	 */
	private void loadInterstitial() {
		try {
			AdSlot slot = AdNetworkManager.getInstance(this).getPrimarySlot();
			if (slot != null) {
				interstitialAd= new InterstitialAd(this);
				interstitialAd.setAdUnitId(slot.getCode());
				
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitialAd.loadAd(adRequest);
			}
		} catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag + ".MainLoadIntersitial");
		}
		
	}

	/**
	 * Reveals the banner layout when the delayed message sent by bindAdProvider arrives; onDestroy
	 * drops any pending message.
	 */
	private Handler adVisibilityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adLayout.setVisibility(View.VISIBLE);
		};
	};

	/**
	 * Only the camera result picks the path. Without it, a dialog is shown whose button requests
	 * the camera. With it, checkAllPermissions goes on to usage access and overlay.
	 */
	private void checkPermissions() {
		String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };
		int check = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		int check1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		int check2 = ContextCompat.checkSelfPermission(this, 	permissions[2]);

		if (check != PackageManager.PERMISSION_GRANTED) {

			permissionDialog = AppUtils.createOkDialog(this, R.string.permissionsTitle, null, R.string.permissionsText, R.drawable.icon, cameraDialogClickListener, null);
			if (!isFinishing()) {
				permissionDialog.show();
			}
		} else {
			permissionsGranted = checkAllPermissions();
		}

	}

	/**
	 * Returns true with no dialog when the remote config's request_overlay is not 1 or overlay is
	 * already granted. Otherwise it shows the overlay dialog and returns false.
	 */
	private boolean checkOverlayPermission() {
		if (config.getConfig().getRequest_overlay() == 1 && !hasOverlayPermission()) {

			overlayDialog = AppUtils.createOkDialog(this, R.string.app_name, null, R.string.needOverlay, R.drawable.icon, overlayClickListener, null);
			if (!isFinishing()) {
				overlayDialog.show();
			}
			
			return false;
		}
		return true;
	}
	
	/**
	 * Opens the usage access settings, adding a package URI from Android Q on so the screen
	 * targets this app. launchingExternal is set before startActivity so the resulting onPause
	 * does not finish the activity.
	 */
	private DialogInterface.OnClickListener usageAccessClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.dismiss();

			try {
				Intent intent = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			    intent = new Intent( Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:" + getPackageName()) );
				} else {
					intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				}
				launchingExternal = true;
				
				startActivity(intent);
				
			} catch (Exception e) {
				crashReporter.report(e, AppUtils.appTag + ".okStatsPerm." + Build.VERSION.SDK_INT);
			}
		}
	};

	/**
	 * Marks overlayRequested before opening the overlay settings, so coming back through onResume
	 * does not show the dialog again.
	 */
	private DialogInterface.OnClickListener overlayClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.dismiss();
			
			try {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				launchingExternal = true;
				overlayRequested = true;
				startActivity(intent);
			
			} catch (Exception e) {
				crashReporter.report(e, AppUtils.appTag + ".okOverlayPerms");
			}
		}
	};

	/**
	 * Counts 84 dp of screen height per app (dimAd plus dimList) but sizes the list at 42 dp per
	 * row. Example: an 800 dp screen gives 800 / 84 = 9 apps. With 12 apps and density 2.0, the
	 * list is fixed at 42 * 9 * 2 = 756 px and scrolls; with 9 or fewer apps it wraps its content.
	 */
	private void adjustListHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		float dpHeight = (float) displayMetrics.heightPixels / getResources().getDisplayMetrics().density;

		float density = getResources().getDisplayMetrics().density;
		int dimAd = 42;
		int dimList = 42;
		
		int numAppsPotential = (int) dpHeight / (dimAd + dimList);

		int listHeight;

		// limit the list height when not all apps fit on screen
		if (apps.size() > numAppsPotential) {
			listHeight = (int) ((dimList * (numAppsPotential)) * density);
		} else {
			listHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		LinearLayout.LayoutParams layPrms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight);
		appList.setLayoutParams(layPrms);
	}
	
	// finishing listener that is created but never used
	{
		new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		};
	}
	
	/**
	 * Records the download as reported once sendAction answers, so onCreate does not send action 1
	 * again on later launches.
	 */
	private ResultCallback<String> downloadReportCallback = new ResultCallback<String>() {
		@Override
		public void accept(String response) {
			AppPreferences.setDownloaded(MainActivity.this, true);
		}
	};

	/**
	 * Acts only while the permission dialog is still showing. launchingExternal stays true until
	 * onRequestPermissionsResult clears it, so the system prompt's pause does not finish the
	 * activity.
	 */
	android.content.DialogInterface.OnClickListener cameraDialogClickListener = new android.content.DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (permissionDialog != null && permissionDialog.isShowing()) {
				launchingExternal = true;
				ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
			}
			
		}
	};
	
	/**
	 * Sends the user to the store page of the current house ad.
	 */
	private DialogInterface.OnClickListener marketClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int nada) {
			dialog.dismiss();			
			openMarket(houseAd.getPackageName());
		}
	}; 
	
	/**
	 * Order matters here. The app list must exist before the adapter and adjustListHeight use it,
	 * and the views showHouseAd needs are looked up before it runs. minsText and the buttons are
	 * bound afterwards, still before onResume calls updateLockTimeDisplay.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		crashReporter = CrashReporter.getInstance(this);

		crashReporter.collectDeviceInfo(this, false);

		config = ConfigManager.getInstance(this);
		List<String> lockableApps = config.getConfig().getLockablePackages();
		apps = new AppItemsList();

		// When no lockable packages are configured, the default apps are applied and the list is
		// read again.
		if (lockableApps == null) {

			config.applyDefaultApps();
			lockableApps = config.getConfig().getLockablePackages();

		}

		for (String pkgName : lockableApps) {
			AppInfo foundApp = AppInfo.fromPackage(this, pkgName);
			apps.addItem(foundApp);
		}
		launchingExternal = false;

		adLayout = (RelativeLayout) findViewById(R.id.layAd_main);
		
		AppUtils.setAlarm(this, false);
		
		imageLoader = new ImageLoader(this, 1);

		iconImage = (ImageView) findViewById(R.id.imgIcon);

		adImage = (ImageView) findViewById(R.id.imgAd);
		intruderText = (TextView) findViewById(R.id.txtIntruder);
		intruderLayout = (LinearLayout) findViewById(R.id.layIntruder);

		appList = (ListView) findViewById(R.id.lstApps);
		AppListAdapter appAdapter = new AppListAdapter(this, apps);
		appList.setAdapter(appAdapter);

		adText = (TextView) findViewById(R.id.txtAd);
		minLayout = (LinearLayout) findViewById(R.id.layMin);
		
		LinearLayout timeLayout = (LinearLayout) findViewById(R.id.layTime);

		// A long press on the time area opens a debug screen; returning false leaves the event
		// unconsumed.
		timeLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				launchingExternal = true;
				Intent i = new Intent(MainActivity.this, DebugActivity.class);
				startActivity(i);
				return false;
			}

		});

		// The intersitial extra is passed to showHouseAd as skipTable and also stops onBackPressed
		// from showing the interstitial.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			showInterstitialOnStart = extras.getBoolean("intersitial");
		}

		loadAd();
		
		houseLoader = HouseLoader.getInstance(getApplicationContext());
		houseAd = houseLoader.getHouseAd();

		if (houseAd != null) {
			showHouseAd(showInterstitialOnStart);
		}
		minsText = (TextView) findViewById(R.id.txtMins);

		addButton = (ImageButton) findViewById(R.id.btnAdd);
		subButton = (ImageButton) findViewById(R.id.btnSub);

		AppUtils.updateForegroundState(this);
		
		// Action 1 is sent only until downloadReportCallback has stored the downloaded flag.
		if (!AppPreferences.isDownloaded(this)) {		
			AppUtils.sendAction(this, 1, null, downloadReportCallback);
		}
		
		adjustListHeight();

		checkPermissions();

	}

	/**
	 * Type 0 shows a bundled drawable whose resource id is stored as text in iconId, and type 1
	 * loads iconId as an image; both show the title and open the store on tap. Type 2 or higher
	 * shows a dialog instead, unless skipTable is true, and stores when the dialog was shown. Any
	 * failure, such as a non-numeric iconId for type 0, is reported.
	 */
	private void showHouseAd(boolean skipTable) {
		try {
			if (houseAd.getType() < 2) {
				adText.setText(houseAd.getTitle());
				if (houseAd.getType() == 0) {
					adImage.setImageResource(Integer.parseInt(houseAd.getIconId()));
					adImage.setVisibility(ViewGroup.VISIBLE);
				} else {
					imageLoader.DisplayImage(houseAd.getIconId(), adImage, true);
				}
				setAdClickListener(houseAd.getPackageName());
			} else {
				if (!skipTable) {
					adImage.setVisibility(View.GONE);
					AppPreferences.setDialogTime(this, System.currentTimeMillis());
					if (!isFinishing()) {
						AppUtils.createProDialog(this, imageLoader, houseAd.getTitle(), houseAd.getDes(), houseAd.getIconId(), marketClickListener,
								AppUtils.dismissListener()).show();
					}
				}
			}
		} catch (Exception e) {

			crashReporter.report(e, AppUtils.appTag + ".MainShowHouseAd");

		}
	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key opens preferences directly, and returning false keeps an options menu from
		// being displayed.
		super.onCreateOptionsMenu(menu);
		openPreferences();
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clear any queued load ad actions
		adVisibilityHandler.removeCallbacksAndMessages(null);
		adDelayHandler.removeCallbacksAndMessages(null);		
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!launchingExternal) {
			finish();
		}
	}

	/**
	 * After the camera prompt, the next permission steps run whatever the answer was, and
	 * launchingExternal is cleared.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == cameraRequestCode) {
			int grantResult = -1;

			if (grantResults.length > 0) {
				grantResult = grantResults[0];
			}

			permissionsGranted = checkAllPermissions();
			launchingExternal = false;

		}
	}

	/**
	 * Shows the usage access dialog and returns false when hasRequiredAccess fails; otherwise the
	 * result comes from checkOverlayPermission. Both dialogs are stored in the overlayDialog
	 * field.
	 */
	public boolean checkAllPermissions() {
		if (!hasRequiredAccess()) {
			overlayDialog = AppUtils.createOkDialog(this, R.string.app_name, null, R.string.needPermission, R.drawable.icon, usageAccessClickListener, null);
			
			if (!isFinishing()) {
				overlayDialog.show();
			}
			return false;
		}
		return checkOverlayPermission();
	}

	/**
	 * Refreshes the views, re-reads access, then starts or stops the lock service, which runs only
	 * with at least one locked app and access granted. The overlay prompt appears here only when
	 * access is granted and the overlay screen has not been opened from this instance.
	 * launchingExternal is cleared even if a step threw.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			refreshUi();
	
			permissionsGranted = hasRequiredAccess();
	
			AppUtils.startStopServiceIfNeeded(this, apps.getLocked() && permissionsGranted, permissionsGranted);
	
			if (permissionsGranted && !hasOverlayPermission() && !overlayRequested	) {
				checkOverlayPermission();
			}
		} catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag + ".OnResume");
		}

		launchingExternal = false;
	}

	public void showGallery(View view) {
		launchingExternal = true;

		Intent i = new Intent(MainActivity.this, ImageZoomActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		MainActivity.currentActivity = MainActivity.this;
		startActivity(i);

	}

	public void showPrefs(View view) {
		openPreferences();

	}

	/**
	 * Finds the stored delay in the ascending lockTimes and steps one place down, stopping at
	 * index 0 (shake). Example: 5 minutes sits at index 5, so the new delay is 3. Reaching -1
	 * switches to shake mode by setting the alarm and registering the shake listener.
	 */
	public void subLockTime(View button) {
		int currentTime = AppPreferences.getMode(this);
		int currentPos = Arrays.binarySearch(lockTimes, currentTime);

		if (currentPos > 0) {
			currentPos--;
		}

		int newTime = lockTimes[currentPos];
		AppPreferences.setMode(this, newTime);

		if (newTime == -1) {
			AppUtils.setAlarm(this, true);
			MyApp.registerShakeListener(this);
		}

		updateLockTimeDisplay(true);
	}

	/**
	 * Steps one place up, stopping at 60. Going from -1 (index 0) to 0 is the only move that
	 * leaves shake mode, so that case unregisters the shake listener.
	 */
	public void addLockTime(View button) {
		int currentTime = AppPreferences.getMode(this);
		int currentPos = Arrays.binarySearch(lockTimes, currentTime);

		if (currentPos < lockTimes.length-1) {
			currentPos = currentPos + 1;
		}

		int newTime = lockTimes[currentPos];
		AppPreferences.setMode(this, newTime);

		if (newTime == 0) {
			AppUtils.setAlarm(this, true);
			MyApp.unregisterShakeListener();
		}
		updateLockTimeDisplay(true);
	}

	/**
	 * Errors from either the interstitial load or the banner load are reported, not thrown.
	 */
	protected void loadAd() {
		try {
       
			loadInterstitial();
			adRefresher = new AdLoader(this);
			adRefresher.loadAdView();
		} catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag + ".MainLoadAd");
		}
	}

	/**
	 * Opens the start screen with extras asking for settings and a password change.
	 * launchingExternal is not set here, so onPause finishes this activity.
	 */
	public void changePass(View view) {

		Intent i = new Intent(this, StartActivity.class);
		i.putExtra("goSettings", true);
		i.putExtra("changePass", true);
		startActivity(i);

	}

	/**
	 * launchingExternal is set only after the chooser has started. An IllegalStateException is
	 * reported; other exceptions are not caught here.
	 */
	public void compartir(View view) {

		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_compartir_saludo));
			share.putExtra(
							Intent.EXTRA_TEXT,
							getResources().getString(R.string.txt_compartir));
			startActivity(Intent.createChooser(share, getResources().getString(R.string.txt_compartir_titulo_ventana)));
			launchingExternal = true;
		} catch (IllegalStateException e) {
			crashReporter.report(e, AppUtils.appTag + ".compartir");

		}

	}

	/**
	 * Shows the delay controls only when some app is locked and starts or stops the lock service
	 * to match, using permissionsGranted from the last check.
	 */
	public void refreshLockState() {
		minLayout.setVisibility(apps.getLocked() ? View.VISIBLE : View.GONE);

		updateLockTimeDisplay(apps.getLocked());
		AppUtils.setAlarm(this, false);

		AppUtils.startStopServiceIfNeeded(this, apps.getLocked() && permissionsGranted, permissionsGranted);
	}

	/**
	 * The intruder badge shows the number of stored photo files and is hidden when the list is
	 * null or empty.
	 */
	public void refreshUi() {

		minLayout.setVisibility(apps.getLocked() ? View.VISIBLE : View.GONE);
		List files = AppUtils.getPhotoFiles(this);
		if (files != null && files.size() > 0) {
			intruderLayout.setVisibility(View.VISIBLE);
			intruderText.setText("" + files.size());
		} else {
			intruderLayout.setVisibility(View.GONE);
		}

		updateLockTimeDisplay(apps.getLocked());
	}

	/**
	 * Attaches only when both the provider view and the layout exist; old content is removed first
	 * so a refresh does not stack banners.
	 */
	protected void attachAdView() {
		View adView = adProvider.getView();
		if (adView != null && adLayout != null) {
			adLayout.removeAllViews();
			adLayout.addView(adView);
			adProvider.requestAd();
		}

	}

	/**
	 * The slot's position and delay choose the timing. A positive position hides the layout and
	 * reveals it after delay ms while attaching at once. A negative position with a positive delay
	 * attaches after delay ms through adDelayHandler. Any other case attaches at once. Example:
	 * position 1 with delay 3000 attaches now and becomes visible 3 seconds later. AdMob banners
	 * also get a wrap-content height.
	 */
	@Override
	public void bindAdProvider(BannerAdapter adProvider) {
		if (adProvider != null) {
			try {
				this.adProvider = adProvider;
				AdSlot slot = adProvider.getSlot();
				int position = slot.getPosition();
				int delay = slot.getDelay();
			
				String providerName = adProvider.getClass().getName();
				String logLine = "" + providerName + ": " + position;

				if (position > 0 && adVisibilityHandler != null) {
					adLayout.setVisibility(View.GONE);
					adVisibilityHandler.sendEmptyMessageDelayed(0, delay);
				}

				if (adProvider instanceof AdMobBanner) {
					ViewGroup.LayoutParams afParams = adLayout.getLayoutParams();
					afParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					adLayout.setLayoutParams(afParams);
				}

				// a negative position with a delay postpones attaching the ad; otherwise attach it now
				if (position < 0 && delay > 0 && adDelayHandler != null) {
					adDelayHandler.sendEmptyMessageDelayed(0, delay);
				} else {
					attachAdView();
				}

			} catch (Exception e) {
				crashReporter.report(e, AppUtils.appTag + ".loadedAdCallback");
			}
		}
	}

	/**
	 * Attaches the banner when the delayed message from bindAdProvider arrives.
	 */
	Handler adDelayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				attachAdView();
			} catch (Exception e) {
				crashReporter.report(e, AppUtils.appTag + ".ShowAd");
			}
		};
	};

	/**
	 * Reports action 2 with the package, then opens its store page as a new task.
	 */
	private void openMarket(String appPackage) {
	
		try {
					launchingExternal = true;
					AppUtils.sendAction(this, 2, appPackage, null);
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse("market://details?id=" + appPackage));
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
	
			} catch (Exception e) {
				crashReporter.report(e, AppUtils.appTag + ".startMarket");
			}
	}

	/**
	 * With a loaded interstitial and no start-up flag, back shows the ad and finishes once it
	 * closes or fails. Otherwise back finishes at once.
	 */
	@Override
	public void onBackPressed() {

		if (interstitialAd != null && interstitialAd.isLoaded() && !showInterstitialOnStart) {
			
			interstitialAd.setAdListener(new AdListener() {
				
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					finish();
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					finish();
				}
				
			});

			interstitialAd.show();

		} else {
			finish();
		}


	}
	
	/**
	 * Before Android M, overlay drawing needs no runtime grant, so true is returned.
	 */
	public boolean hasOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {			
			return Settings.canDrawOverlays(this);
		}
		
		return true;
	}

	/**
	 * Does nothing when the base class declines. Otherwise it clears and reloads the banner
	 * through runOnUiThread, so this may be called from any thread.
	 */
	@Override
	public boolean refreshAds() {
		if (!super.refreshAds()) {
			return false;
		}

		try {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adLayout.removeAllViews();
					adRefresher.loadAdView();
				}
			});
		} catch (Exception e) {
			CrashReporter.getInstance(this).report(e, AppUtils.appTag + ".noAdFound");
		}

		return true;
	}
	
	/**
	 * Package names shorter than two characters are ignored on tap.
	 */
	private void setAdClickListener(final String appPackage ) {
		
		adImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					if (appPackage != null && appPackage.length() > 1) {
	
						openMarket(appPackage);
					}
				} catch (Exception e) {
					crashReporter.report(e, AppUtils.appTag + ".adClicked");
				}
			}
		});
		
	}
}
