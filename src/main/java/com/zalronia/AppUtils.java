/*
 * Helper routines for an app-lock service: they work out which package is in the foreground, keep
 * the block service and its periodic checks started or stopped, schedule a repeating alarm, report
 * actions to a server, and build dialogs and toasts. Foreground detection depends on API level and
 * on a tasks-enabled flag that updateForegroundState stores. getActivePackages reads that flag to
 * choose between running processes, recent usage events and the top task. Several lookups cache
 * their result in static fields (SMS and gallery packages) or in BlockService.foregroundPackage,
 * which later calls reuse as a fallback. startStopServiceIfNeeded combines the service and
 * block-check helpers into one entry point.
 */
package com.zalronia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalronia.blockmanager.BlockRestarterReceiver;
import com.zalronia.blockmanager.BlockService;
import com.zalronia.blockmanager.JobService;
import com.zalronia.blockmanager.ServiceStarter;
import com.zalronia.blockmanager.TimeAlarm;
import com.zalronia.model.AdSlot;
import com.zalronia.model.ConfigInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AppUtils
{
	
    static String configUrl =  "https://www.service.example/config/service/getconfig/";
	private static String baseUrl =  "https://www.service.example/config/service/";
    /**
     * Picks one of two ad endpoints, depending on whether the device runs Lollipop or later; the
     * choice is fixed once, when the class loads.
     */
    public static String adsUrl= baseUrl + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)?"getads27":"getads19");
    
    static String newAdUrl= "https://www.service.example/newad3b.php";
    public static String adLogUrl= "https://www.service.example/adlog.php";
    
	public static String appTag ="WL";
    static String AD_CODE = "YOUR_MOBFOX_PUBLISHER_ID"; static String inmobiAppId = ""; static String admobAppId = "";

	
	/**
	 * These three timing values are shorter on Android Q and later, for example 30000 becomes
	 * 20000 for lockDelay.
	 */
	public static final int blockTimeout = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)?600:400;
	static final int lockDelay = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)?30000:20000;
	static final int pollDelay = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)?2000:1500;
	public static String ownPackage = "com.zalronia";
	static String smsPackage = null;
	static String galleryPackage = null;
	static String googlePlusPackage = "com.google.android.apps.plus";

	/**
	 * Debounce flag for showToast; it is set when a toast is shown and cleared by a background
	 * thread two seconds later.
	 */
	private static boolean toastShowing;

	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context context, String serviceName)
	{
		boolean bRunning = false;
		try
		{
  			// getRunningServices is asked for up to Integer.MAX_VALUE entries, so no running
  			// service is cut off before the class-name match. Any exception is reported and the
  			// result stays false.
  			ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo>  services = am.getRunningServices(Integer.MAX_VALUE);

			if (services!=null){
				Iterator<ActivityManager.RunningServiceInfo> it = services.iterator();

				if (it!=null){
					while (it.hasNext())
					{
						if (serviceName.equals(it.next().service.getClassName()))
						{
							bRunning = true;
							break;
						}
					}
				}
  			}

		}
		catch (Exception e)
		{
			CrashReporter.getInstance(context).report(e, appTag + ".isServiceRunning");
		}

		return bRunning;
	}
	
	private static void stopBlockService(Context context)
	{
		// The job is finished first only when the SDK is at or above the configured job-scheduler
		// threshold and at least Lollipop, the same condition under which startBlockRestarter
		// schedules it.
		if (Build.VERSION.SDK_INT >= ConfigManager.getInstance(context).getConfig().getJobSch_From() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			JobService.finishJob(context);
		}


		Intent service = new Intent(context, BlockService.class);

		context.stopService(service);
		// The foreground flag is cleared and the stop time recorded after stopService, so the
		// stored time reflects a completed stop request.
		BlockService.isForeground=false;
		
		AppPreferences.setStopSrvTime(context, System.currentTimeMillis());		
	}
	


	private static List<String> getRunningPackages(Context context)
	{
			ActivityManager am =  (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

			Set<String> running = new HashSet<>();


			// Only processes with foreground importance count, and all packages sharing such a
			// process are added. The set drops duplicates when several processes list the same
			// package.
			for (ActivityManager.RunningAppProcessInfo ti : am.getRunningAppProcesses()){
				if (ti.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
					running.addAll(Arrays.asList(ti.pkgList));
				}
			}

		return new ArrayList<>(running);
 	}

	private static String getTopActivityPackage(Context context)
	{
		String currentPackage=null;
		@SuppressWarnings("deprecation")
		ActivityManager am =  (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// The first running task is taken as the current one. Its top activity's package, or null
		// when there are no tasks or no top activity, is also cached in
		// BlockService.foregroundPackage.
		List<ActivityManager.RunningTaskInfo> tasks=null;
		if (am!=null) tasks = am.getRunningTasks(Integer.MAX_VALUE);
			if (tasks != null && tasks.size() > 0)
			{
				ComponentName componentInfo = tasks.get(0).topActivity;
				if (componentInfo != null)
					currentPackage = componentInfo.getPackageName();
				else
					currentPackage = null;
			}
			else
			{
				currentPackage = null;
			}

		BlockService.foregroundPackage = currentPackage;
		return currentPackage;
	}



	@SuppressLint("NewApi")
	static int getFrontCameraId(Context context){
		int cameraId = -1;
		// Search for the front facing camera
		PackageManager pm = context.getPackageManager();

		// Returns the index of the first camera facing front, or -1 when there is no camera
		// feature or no front-facing camera.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {

			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						cameraId = i;
					break;
				}
			}
		}

		return cameraId;
	}

	static String getGalleryPackage(Context context){
		// The result is cached. If the query returns a list, the cache becomes "" or the first
		// non-Google+ handler, so it is not queried again. If the query returns null, the cache
		// stays null and the next call retries.
		if (galleryPackage == null){
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
			List<ResolveInfo> lstApp = context.getPackageManager().queryIntentActivities ( i, PackageManager.MATCH_DEFAULT_ONLY);
			if (lstApp!=null){
				galleryPackage ="";
				for (ResolveInfo ri:lstApp) {
					if (!ri.activityInfo.packageName.equals(googlePlusPackage)){
						galleryPackage = ri.activityInfo.packageName;
						break;
					}
				}
			}
		}
		return galleryPackage;
	}

	static List<File> getPhotoFiles(Context context) {
		try {
			// Photos live under the app's external files directory. Only names ending in .jpg, in
			// any letter case, are kept.
			File folder = new File(context.getExternalFilesDir(null) + "/data/zalronia");
			if (folder.exists()) {
				File[] files = folder.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".jpg");
					}
				});

				if (files != null && files.length > 0) {
					// Sorting by path and reversing the array-backed list gives descending name
					// order. The method returns null when the folder is missing, has no matches,
					// or an exception is reported.
					Arrays.sort(files);
					List list = Arrays.asList(files);
					Collections.reverse(list);
					return list;
				}
			}
		} catch (Exception e){
			CrashReporter.getInstance(context).report(e, appTag + ".getPhotos");
		}

		return null;
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String getRecentUsagePackage(Context context)
	{
		// Look at usage events from the last few seconds
		UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

		// The query window runs from six seconds ago to five seconds ahead. The last
		// MOVE_TO_FOREGROUND event in it wins, so the most recent switch is reported.
		UsageEvents usageEvents = mUsageStatsManager.queryEvents(System.currentTimeMillis() - 6000, System.currentTimeMillis() + 5000);

	String currentPackage="";

		UsageEvents.Event event = new UsageEvents.Event();

		while(usageEvents.hasNextEvent())
		{
			usageEvents.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
			{
				currentPackage =  event.getPackageName();
			}
		}
			// When the window holds no foreground event, the previously cached
			// BlockService.foregroundPackage is returned instead. Otherwise the new package
			// refreshes that cache.
			if (!currentPackage.isEmpty())
			{
				BlockService.foregroundPackage = currentPackage;
			}
			else
			{
				currentPackage =BlockService.foregroundPackage;
			}



		return currentPackage;

	}


	
	static String getSmsPackage(Context context)
	{
		try
		{
			// Cached after the first call. Both "no handler" and an exception store "", so a
			// failed lookup is not retried.
			if (smsPackage==null)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setType("vnd.android-dir/mms-sms");
				List<ResolveInfo> lstApp = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
				if (lstApp != null && lstApp.size() > 0)
				{
					smsPackage = lstApp.get(0).activityInfo.packageName;
				}
				else
				{
					smsPackage = "";
				}
			}
		}
		catch (Exception e)
		{
			smsPackage = "";
		}
		return smsPackage;
	}


	public static boolean isLockedOrOwnAppInForeground(Context context){
		List<String> active = getActivePackages(context);
		boolean isLocked = false;
		// The result is true if any active package is in the locked list or if this app's own
		// package is active. Both conditions are folded into the if/else below.
		for (String app :active) {
			if (AppPreferences.getLockedAppList(context).contains(app)) {
				isLocked = true;
				break;
			}
		}
		if (!isLocked && !active.contains(ownPackage))
			isLocked = false;
		else
			isLocked = true;
		return isLocked;
	}
	
	// Returns true when the usage stats operation is not allowed for this app
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	  static boolean  lacksUsageStatsPermission(Context context) {
	    // Starts as true, so a failed lookup of this app's own package info is treated as lacking
	    // the permission.
	    boolean notAllowed =true;
	             
	    try
	    {
	      PackageManager packageManager = context.getPackageManager();
	      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
	      AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
	      int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
	      notAllowed = mode != AppOpsManager.MODE_ALLOWED ;
	     
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	         
	    }
	    return notAllowed;
	 }


	 static void updateForegroundState(Context context)
	 {
		 boolean hasMultiTasks;
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
			 @SuppressWarnings("deprecation")
			 ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			 // Before Q, the flag records whether the process list has more than one entry; from Q
			 // on it is always false. getActivePackages reads this stored flag to choose process
			 // listing over usage events.
			 hasMultiTasks = activityManager != null && activityManager.getRunningAppProcesses().size() > 1;
		 } else {
			 hasMultiTasks = false;
		 }
		  AppPreferences.setTasksEnabled(context, hasMultiTasks);
	 }

	public static void setAlarm(Context context, boolean isUpdate) {
		ConfigInfo config = ConfigManager.getInstance(context).getConfig();

	    int interval;
         // With locked apps, the interval is the service-check period, for example 30 s becomes
         // 30000 ms. Without them it is the housekeeping period, for example 15 min becomes 900000
         // ms.
         if (AppPreferences.hasLockedApps(context))
         	interval = config.getCheckServ_Sec() * 1000;
         else
         	interval = config.getHouse_Minutes() * 60 * 1000;

		Intent intent = new Intent(context, TimeAlarm.class);

		// FLAG_NO_CREATE returns null when no matching alarm intent exists, which marks that the
		// alarm must be created.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_NO_CREATE);
        boolean create = (pending == null);
        
		// The alarm is rescheduled when it is missing, when its interval changed, or when isUpdate
		// forces it. FLAG_CANCEL_CURRENT replaces the old intent, and the first run fires six
		// seconds from now.
		if ((create || (interval != AppPreferences.getAlarmInterval(context)) || isUpdate)) {
			AppPreferences.setAlarmInterval(context, interval);

			pending = PendingIntent.getBroadcast(context, 0,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
   			final AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			m.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+6000,interval, pending);

    		Log.d(AppUtils.appTag,"Utils.setAlarm TimeAlarm enabled interval: " + interval);
 		}
	}

	
	
	private static void startStopBlockCheck(Context context, boolean checkBlock)
	{
		    Log.d(AppUtils.appTag,"startStopBlockCheck - Start: " + checkBlock);

		boolean blockerRunning =  BlockService.isTimerRunning(context);
		
		 	Log.d(AppUtils.appTag,"blockerRunning : " + blockerRunning);
 		
		// Starts the check only when it is not already running and pauses it only when it is, so
		// repeated calls never stack timers.
		if (checkBlock && !blockerRunning)
        {
			BlockService.startBlockCheck(context, BlockService.checkPeriod);
		}
		else if (!checkBlock && blockerRunning)
		{
			BlockService.pauseBlockCheck(context);
		}
	}


	public static void goHome(Context context, boolean setFinish)
	{
		// Clearing the cached foreground package keeps later checks from treating the app that was
		// just left as still in front.
		BlockService.foregroundPackage = "";
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_HOME);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP |  Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(mainIntent);
	}

	static DialogInterface.OnClickListener dismissListener(){
		return new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
	}

	  
	  static Dialog createProDialog(final Activity actx, ImageLoader imageLoader, String title, String description, String url, DialogInterface.OnClickListener positiveClicked, DialogInterface.OnClickListener negativeClicked)
	  {
			LayoutInflater inflater = LayoutInflater.from(actx);
	        View customView = inflater.inflate(R.layout.fbprodialog, null);
	        AlertDialog.Builder builder = new AlertDialog.Builder(actx);
	        
	   
	        
	        // The dialog can be cancelled. Yes and No buttons appear only for non-null listeners,
	        // and the image at url is handed to the loader for imgPro.
	        builder.setCancelable(true);
	        if (positiveClicked!=null)  builder.setPositiveButton(R.string.yes, positiveClicked);
	        if (negativeClicked!=null) builder.setNegativeButton(R.string.no, negativeClicked);
	 
	        TextView txtTitle =(TextView)customView.findViewById(R.id.txtProTitle);
	        TextView txtdesc =(TextView)customView.findViewById(R.id.txtProDes);
	        ImageView img =(ImageView)customView.findViewById(R.id.imgPro);
	        
	        txtTitle.setText(title);
	        txtdesc.setText(description);
	         
	        imageLoader.DisplayImage(url, img, true);
 	        builder.setView(customView);
	       
	        return builder.create();
	  }
	  
	  
	  private static void startBlockRestarter(Context context)
      {
        	 // Mirrors stopBlockService's condition: on supported levels a restart job is
        	 // scheduled, otherwise the service is started directly. Both paths use the
        	 // application context.
        	 if (Build.VERSION.SDK_INT >=    ConfigManager.getInstance(context).getConfig().getJobSch_From() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			 {
                 BlockRestarterReceiver.scheduleRestartJob(context.getApplicationContext());
			 }
        	 else
        	 {		                      
                (new ServiceStarter()).startBlockService(context.getApplicationContext());
        	 }
        
 	  }
	  
	static Dialog createNeutralDialog(final Activity actx, int titleId, String message, int messageId, int iconId, DialogInterface.OnClickListener positiveClicked, DialogInterface.OnClickListener negativeClicked, DialogInterface.OnClickListener neutralClicked, int buttonTextId)
	  {
			LayoutInflater inflater = LayoutInflater.from(actx);
	        View customView = inflater.inflate(R.layout.customdialog, null);
	        AlertDialog.Builder builder = new AlertDialog.Builder(actx);
	        builder.setTitle(titleId);
             
            builder.setIcon(iconId);
	        // The Yes button is always added. When message is null, the text comes from the
	        // messageId resource instead.
	        builder.setPositiveButton(R.string.yes, positiveClicked);
	        if (neutralClicked!=null) builder.setNeutralButton(buttonTextId, neutralClicked);
	        if (negativeClicked!=null) builder.setNegativeButton(R.string.no, negativeClicked);
	 
	        TextView txtMessage =(TextView)customView.findViewById(R.id.textDialog);
	        if (message == null)
	        {
	           txtMessage.setText(actx.getString(messageId));
	        }
	        else
	        {
	            txtMessage.setText(message);        	
	        }
	      
	        builder.setView(customView);
	       
	        return builder.create();
	  }
	  
	  static Dialog createOkDialog(final Activity actx, int titleId, String message, int messageId, int iconId, DialogInterface.OnClickListener positiveClicked, DialogInterface.OnClickListener negativeClicked)
	  {
			LayoutInflater inflater = LayoutInflater.from(actx);
		    View customView = inflater.inflate(R.layout.customdialog, null);
		    AlertDialog.Builder builder = new AlertDialog.Builder(actx);
		    // Not cancellable, so the dialog closes only through a button listener that dismisses
		    // it.
		    builder.setCancelable(false);
		    builder.setTitle(titleId);
             
            builder.setIcon(iconId);
	        if (positiveClicked!=null) builder.setPositiveButton(R.string.Ok, positiveClicked);
	        if (negativeClicked!=null) builder.setNegativeButton(R.string.no, negativeClicked);
	 
	        TextView txtMessage =(TextView)customView.findViewById(R.id.textDialog);
	        if (message == null)
	        {
	           txtMessage.setText(actx.getString(messageId));
	        }
	        else
	        {
	            txtMessage.setText(message);        	
	        }
	      
	        builder.setView(customView);
	       
	        return builder.create();
	  }


	  static void showToast(Activity actx, String text, int resId, int duration)
	  {
             try {
            	 // A call made while the flag is set shows nothing. The text falls back to resId
            	 // when it is null or empty, and the toast is skipped if the activity is
            	 // finishing.
            	 if (!toastShowing){
            		 toastShowing = true;
	            	  LayoutInflater inflater = actx.getLayoutInflater();
	            	  View layout = inflater.inflate(R.layout.custom_toast,
	            	                                 (ViewGroup)actx.findViewById(R.id.toast_layout_root));
	             
					 TextView txtMessage = (TextView) layout.findViewById(R.id.toastText);
	            	  if (text==null ||text.equals(""))
	            		  txtMessage.setText(resId);
	            	  else
	            		  txtMessage.setText(text);

	                       Toast toast = new Toast(actx);
						toast.setDuration(duration);
	                       toast.setView(layout);
						  // The toast's internal handler is wrapped before show so that a
						  // window-token failure does not crash the app.
						  patchToast(toast);
					if (!actx.isFinishing())	toast.show();
            	 }
            	  
            	  
            } catch(Exception ex) {
                ex.printStackTrace();
            }finally{
				// Runs on every call, shown or skipped, and starts a thread that clears the flag
				// after two seconds.
				new Thread( new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
							toastShowing = false;
						} catch (Exception e) {

						}
					}
				}).start();
			}
	  }
	
	  static  void createNoMediaFile(File destDir)
	  {
	      try
	      {
	          // An empty-named .nomedia file, here holding the app tag, tells the Android media
	          // scanner to skip the folder. Failures are ignored.
	          writeFile(new File(destDir, ".nomedia"),appTag,false);
	      }
	      catch (Exception e)
	      {
	      	
	      }
	  }
	  
	  static void writeFile(File file, String text, boolean append) throws IOException
	  {
	      // The text is written in the platform default charset; append chooses between extending
	      // and overwriting the file. Closing the writer flushes it before the stream is closed.
	      FileOutputStream os = new FileOutputStream(file, append);
 	      OutputStreamWriter writer = new OutputStreamWriter(os);
	      try {
	          writer.append(text);
	      } finally {
	          writer.close();
	          os.close();
	      }
	  }
	  

	  

	  public static void startStopServiceIfNeeded(Context context, boolean hasAppLock, boolean checkBlock){
		  boolean serviceRunning = AppUtils.isServiceRunning(context, BlockService.class.getName());
			Log.d(AppUtils.appTag, "startStopServiceIfNeed ServiceRunning: " + serviceRunning);

		  // With an app lock, a missing service is restarted and the block check is set to
		  // checkBlock. Without one, the service is stopped and the check forced off.
		  if (hasAppLock)
          {

			  if (!serviceRunning)
			  {
				  startBlockRestarter(context);
			  }

			  startStopBlockCheck(context, checkBlock);

		  }
		  else
		  {

				stopBlockService(context);
				startStopBlockCheck(context, false);
		  }
	  }
	  
	 static void sendAction(Context context, int action, String pkg, ResultCallback callback)
	  {
          CrashReporter cr = CrashReporter.getInstance(context);
          // Device details are collected first, because the parameters and signature below read
          // them from the reporter.
          cr.collectDeviceInfo(context, true);
		  
		  HashMap<String, String> params = new HashMap();
		  params.put("act", action + "");
		  params.put("app", appTag);
          params.put("id", cr.deviceId);
          params.put("ctry", cr.simCountry);
          params.put("loc", cr.locale);
          params.put("android", cr.androidVersion);
          params.put("version", cr.appVersion);
          params.put("model", cr.model);

			// The package is sent only for action codes 2 and above. Action 4 also sends the
			// locked-app list and the usage count.
			if (action >= 2 && pkg != null){
		  		params.put("pkg", pkg);

			}

		  if (action == 4){
			  params.put("locked", AppPreferences.getLockedAppsString(context));
			  params.put("usages", AppPreferences.getUsages(context)+"");

		  }

		  // The signature hashes the pipe-joined tag and device fields, in this exact order. It
		  // covers neither the action nor the package.
		  String s = appTag + "|" + cr.deviceId + "|" + cr.simCountry + "|"  + cr.locale  + "|" + cr.androidVersion+"|" +  cr.appVersion + "|" + cr.model;
 		  params.put("sign", md5(s));		
		
           new ActionTask(params, callback).execute("https://www.service.example/action.php");
	  
	  }
	  
	  private static  String md5(String s) {
	        try {
	            // Create MD5 Hash
	            MessageDigest digest = java.security.MessageDigest
	                    .getInstance("MD5");
	            digest.update(s.getBytes());
	            // Each digest byte is masked to 0..255 so toHexString never sees a sign-extended
	            // negative value. The method returns "" if MD5 is unavailable.
	            byte messageDigest[] = digest.digest();

	            // Create Hex String
	            StringBuffer hexString = new StringBuffer();
	            for (int i = 0; i < messageDigest.length; i++)
	                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
 	            return hexString.toString();

	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        }
	        return "";
	    }

	  
	  static AppEntry getAppInfo(Context context, String packageName)
	  {
		  PackageManager pm = context.getPackageManager();
		  PackageInfo nfo;
		  Drawable appImg;
		  String label;
		  try {
			  // Returns null when the package is not installed. The label falls back to "" when
			  // there is no application info.
			  nfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			  
			    ApplicationInfo ai = nfo.applicationInfo;
 
		        label = (ai != null) ? pm.getApplicationLabel(ai).toString() : "";

		        // Load  app icon
		        appImg = pm.getApplicationIcon(ai);
		        return new AppEntry(appImg, label, packageName);
  		     }
	         catch (PackageManager.NameNotFoundException e)
	         {
	            return null;
	         }
   	  }

       static List<String> getActivePackages(Context context){
          int sdkVersion= Build.VERSION.SDK_INT;
 
		  List<String> active = new ArrayList<>();
		  String display;
		  // On Lollipop and later, the stored tasks flag chooses the running-process list or the
		  // last usage event; older releases use the top task. The single-entry paths can add null
		  // or "", which the caller receives unchanged.
		  if (sdkVersion > Build.VERSION_CODES.KITKAT_WATCH) {
			  if (AppPreferences.isTasksEnabled(context)) {
					   active = getRunningPackages(context);
					   display = " getActivePackages";
				} else {
					   active.add(getRecentUsagePackage(context));
					   display = " getRecentActivity";
 				}
		  } else{
			  active.add(getTopActivityPackage(context));
			  display = " getActivePackagesCompat";
 		  }
	      Log.v(appTag, "CURRENT Package ::" + active.toString() + " v: " + sdkVersion+ display);
	      return active;
       }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}. This implementation calculates
     * the closest inSampleSize that is a power of 2 and will result in the final decoded bitmap
     * having a width and height equal to or larger than the requested width and height.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
       // For landscape or square images the requested sizes are swapped before comparing. Example:
       // a 4000x3000 image with request 800x600 compares against 600 and 800; the loop halves 1500
       // and 2000 until 375 < 600 and returns 4, giving 1000x750.
       if (options.outHeight <= options.outWidth){
           int temp = reqHeight;
           reqHeight = reqWidth;
           reqWidth = temp;
       }

        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqWidth || width > reqHeight) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqWidth
                    && (halfWidth / inSampleSize) >= reqHeight) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

	public static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Scales by screen density and rounds, for example 16 dp at density 2.75 gives 44 px.
		int px = Math.round(dp * (displayMetrics.density));
		return px;
	}

	/**
	 * Returns the first slot whose network equals the given name, or null for a null list or no
	 * match.
	 */
	public static AdSlot findAdSlot(List<AdSlot> list, String network){
    	AdSlot result = null;
    	if (list != null){
			for (AdSlot a : list ){
				if (a.getNetwork().equals(network)){
					result = a;
  					break;
				}
			}
		}
		return result;

	}

	public static <T> T fromJson(String json, Type classOfT){
   		// Taking a Type, not a Class, lets callers decode generic types such as lists. A new Gson
   		// is built on each call.
   		return  new Gson().fromJson(json, classOfT);

	}

	public static void patchToast(Toast t) {
		try {
			// Reflection reaches the toast's private mTN object and replaces its mHandler with a
			// wrapper. If either field is missing or inaccessible, the error is printed and the
			// toast is left unchanged.
			Field tnField = Toast.class.getDeclaredField("mTN");
			tnField.setAccessible(true);
			Object tn = tnField.get(t);
			Field handlerField = tn.getClass().getDeclaredField("mHandler");
			handlerField.setAccessible(true);
			Object originalHandler = handlerField.get(tn);
			handlerField.set(tn, new ToastHandlerWrapper((Handler) originalHandler));
		} catch (NoSuchFieldException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		}
	}

	private static class ToastHandlerWrapper extends Handler {
		private Handler wrappedHandler;

		public ToastHandlerWrapper(Handler wrappedHandler) {
			this.wrappedHandler = wrappedHandler;
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// Messages are delegated to the original handler, and a BadTokenException, raised
				// when the toast's window token is no longer valid, is dropped instead of
				// crashing.
				wrappedHandler.handleMessage(msg);
			} catch (WindowManager.BadTokenException e) {
			}
		}
	}
}
