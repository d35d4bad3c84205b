/*
 * Catches uncaught exceptions from any thread, gathers device and app details, and posts a report
 * to a fixed URL through ActionTask. It can also write the stack trace to a file under the app's
 * external files directory. The constructor installs the instance as the default handler and keeps
 * the handler it replaced, and getInstance hands out one shared instance. uncaughtException picks
 * a tag from the thread name or the stack text and calls sendToServer, which builds name-value
 * pairs; when no tag is given, it adds the full report from getReportString and
 * CreateInformationString. A static sending flag blocks further sends for ten seconds after each
 * one.
 */
package com.zalronia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {  
	String Model;
	String Product;
	String PhoneModel;
	String Tags;
	String Type;
	String User;
	String VersionName;
	String PackageName;
	String FilePath;
	String AndroidVersion;
	String Board;
	String Brand;
	String Device;
	String Display;
	String FingerPrint;
	String Host;
	String ID;
	long Time;
	String tCountry;
	String Manufacturer;
	String url;
	String sLocale;
	String androidId;
	/**
	 * The default handler from before this one; the first untagged crash is passed on to it.
	 */
	private Thread.UncaughtExceptionHandler PreviousHandler;

	private static ErrorReporter S_mInstance;

	private Context CurContext;

	Thread mT;
	Throwable mE;

	/**
	 * Shared by every instance; true from the start of a send until the background thread clears
	 * it ten seconds later, so reports arriving meanwhile are dropped.
	 */
	private static boolean sending = false;
	/**
	 * Set once the first untagged crash has been handed to PreviousHandler, or when the
	 * four-second wait is interrupted; after that, an untagged crash exits the process instead.
	 */
	private static boolean stackSent = false;

	/**
	 * When true, sendToServer also saves the stack trace to a file through writeLocal.
	 */
	static boolean writeLocal = false;

	SimpleDateFormat sdf;

	public ErrorReporter (Context ctx){
		CurContext = ctx;
		// HH is the 24-hour hour, so 13:05:09 formats as 130509 and 01:05:09 as 010509.
		sdf = new  SimpleDateFormat("HHmmss");
		url = "https://www.reports.example/error.php";
		// On a new instance this field is still null, so the current default is captured here.
		if (PreviousHandler == null) {
			PreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		// Replaces the process-wide default, so every thread without its own handler reaches
		// uncaughtException.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	  /**
	   * Free bytes on the data partition, as available blocks times block size; for example, 1000
	   * blocks of 4096 bytes gives 4096000. The product is taken in long.
	   */
	  public long getAvailableInternalMemorySize() {
	        File path = Environment.getDataDirectory(); 
	        StatFs stat = new StatFs(path.getPath()); 
	        long blockSize = stat.getBlockSize();
	        long availableBlocks = stat.getAvailableBlocks();
	        return availableBlocks * blockSize;
	  }

	    /**
	     * Same product, using the total block count instead of the available blocks.
	     */
	    public long getTotalInternalMemorySize() {
	        File path = Environment.getDataDirectory(); 
	        StatFs stat = new StatFs(path.getPath()); 
	        long blockSize = stat.getBlockSize();
	        long totalBlocks = stat.getBlockCount();
	        return totalBlocks * blockSize;
	  }
 
	/**
	 * Fills the fields from the settings provider, the package manager, Build and the telephony
	 * service. Without force it runs only while androidId is null, so later calls reuse the cached
	 * values. On an exception, fields set before the failure keep their new values, and the error
	 * is sent as a tagged report.
	 */
	public void RecoltInformations(Context pContext,boolean force)
	{
		try
		{
			if (force || (androidId == null))
			{
				androidId = android.provider.Settings.Secure.getString(pContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);			
				PackageManager pm = pContext.getPackageManager();
				PackageInfo pi;
				// Version
				pi = pm.getPackageInfo(pContext.getPackageName(), 0);
				VersionName = pi.versionName;
				// Package
				PackageName = pi.packageName;
				// Device model
				PhoneModel = android.os.Build.MODEL;
				// Android version
				AndroidVersion = android.os.Build.VERSION.RELEASE; 
				Board = android.os.Build.BOARD;
				Brand = android.os.Build.BRAND;
				Device = android.os.Build.DEVICE;
				Display = android.os.Build.DISPLAY;
				FingerPrint = android.os.Build.FINGERPRINT;
				Host = android.os.Build.HOST;
				ID = android.os.Build.ID;
				Model = android.os.Build.MODEL;
				Product = android.os.Build.PRODUCT;
				Tags = android.os.Build.TAGS;
				Time = android.os.Build.TIME;
				Type = android.os.Build.TYPE;
				User = android.os.Build.USER;
				Locale def = Locale.getDefault();

				sLocale = def.toString();

				TelephonyManager tel = (TelephonyManager)pContext.getSystemService(Context.TELEPHONY_SERVICE);

				// The SIM country code goes into file names in getFileName; without a telephony
				// service the code "xx" is used.
				if (tel != null) {
					tCountry = tel.getSimCountryIso();
				} else {
					tCountry = "xx";
				}

			}
		}
		catch(Exception e)
		{
			this.sendToServer(e,AppUtils.appTag + ".RecoltInformations");
		}
	}

	/**
	 * Get a String with all the crash/error report data
	 * @return
	 */
	public String CreateInformationString()
	{
		// Forces a fresh collection first. Each line reads "label : value\n", and string
		// concatenation turns a null field into the text null.
		RecoltInformations(CurContext,true);
		String ReturnVal = "";
		ReturnVal += ("Version : " + VersionName);   
		ReturnVal += ("\n");
		ReturnVal +=( "Package : " + PackageName );
		ReturnVal += ("\n");
		ReturnVal += ("FilePath : " + FilePath );
		ReturnVal +=("\n");
		ReturnVal +=("Phone Model :" + PhoneModel );
		ReturnVal +=("\n");
		ReturnVal +=("Android Version : " + AndroidVersion                  );
		ReturnVal +=("\n");
		ReturnVal +=("Board : " + Board );
		ReturnVal +=("\n");
		ReturnVal +=("Brand : " + Brand );
		ReturnVal +=("\n");
		ReturnVal +=("Device : " + Device );
		ReturnVal +=("\n");
		ReturnVal +=("Display : " + Display );
		ReturnVal +=("\n");
		ReturnVal +=("Finger Print : " + FingerPrint );
		ReturnVal +=("\n");
		ReturnVal +=("Host : " + Host                        );
		ReturnVal +=("\n");
		ReturnVal +=("ID : " + ID                       );
		ReturnVal +=("\n");
		ReturnVal +=("Model : " + Model                      );
		ReturnVal +=("\n");
		ReturnVal +=("Product : " + Product );
		ReturnVal +=("\n");
		ReturnVal +=("Tags : " + Tags );
		ReturnVal +=("\n");
		ReturnVal +=("Time : " + Time );
		ReturnVal +=("\n");
		ReturnVal +=("Type : " + Type                   );
		ReturnVal +=("\n");
		ReturnVal +=("User : " + User );
		ReturnVal +=("\n");               
		ReturnVal +=("Total Internal memory : " + getTotalInternalMemorySize());
		ReturnVal +=("\n");   
		ReturnVal +=("Available Internal memory : " + getAvailableInternalMemorySize());      
		ReturnVal +=("\n");   
		return ReturnVal;
	}

	/**
	 * Report layout: the date, the information block, the stack trace of e, then each cause under
	 * a Cause heading. e must not be null, since printStackTrace is called on it.
	 */
	public String getReportString(Throwable e)
	{
		String Report = "";
		Date CurDate = new Date();
		Report  = "Error Report collected on : " + CurDate.toString();
		Report += "\n";
		Report += "\n";
		Report += "Informations :";
		Report += "\n";
		Report += "==============";
		Report += "\n";
		Report += "\n";
		Report += CreateInformationString();
		Report += "\n\n";
		Report += "Stack : \n";
		Report += "======= \n";

		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		Report += stacktrace;
		Report += "\n";
		Report += "Cause : \n";
		Report += "======= \n";

		// Walk the chain of causes
		Throwable cause = e.getCause();
		// Each pass clears the shared StringWriter, prints one cause and appends it; for a chain e
		// -> A -> B, the trace of A is appended, then that of B.
		while(cause != null) {
			// Only this cause's trace is appended, not what the buffer held before.
			((StringWriter) result).getBuffer().setLength(0);
			cause.printStackTrace(printWriter);
			Report += result.toString();
			cause = cause.getCause();
		}
		printWriter.close();
		Report += "****  End of current Report ***";
		return Report;
	}

	/**
	 * Return file name (based on device parameter)
	 * @param fdes
	 * @return
	 */
private String getFileName(String fdes) {
	// A null PhoneModel means nothing has been collected yet, so the country and locale are
	// gathered before they go into the name.
	if (PhoneModel == null) {
		this.RecoltInformations(CurContext, true);
	}
	// Example: fdes "X.WebView", app tag "tag", country "us" and locale "en_US" at 13:05:09 give
	// "X.WebView-tag-us-en_US-130509".
	String ret = "{desc}-" + AppUtils.appTag + "-" + tCountry + "-" + sLocale +"-" + sdf.format(new Date());

	ret = ret.replace("{desc}", fdes);
	return ret;
}

	/**
	 * Entry point for the application is the app is crashing
	 */
	public void uncaughtException(Thread t, Throwable e) {
		// Kept so the later call to PreviousHandler gets the same thread and throwable.
		mT = t;
		mE = e;
		// The markers below are looked for off the main thread only: a crash there that is not
		// passed on leaves the app frozen.
		String stackTrace = t == Looper.getMainLooper().getThread() ? "" : Log.getStackTraceString(e);
		
		// The checks run in order and the first match wins, so a trace containing both MMWebView
		// and android.webkit.WebView is tagged MMWebView. On the main thread stackTrace is empty,
		// so only the thread-name check can match there. Tagged cases are reported and the method
		// returns without exiting or passing the crash on.
		if (t.getName().startsWith("AdWorker")){
			Log.w("ADMOB", "AdWorker thread thrown an exception.", e);
			this.sendToServer(e, AppUtils.appTag + ".AdWorker");
		} else if (stackTrace.contains("MMWebView")) {
			this.sendToServer(e,AppUtils.appTag + ".MMWebView");
		} else if (stackTrace.contains("android.webkit.WebView")) {
			this.sendToServer(e,AppUtils.appTag + ".WebView");
		} else if (stackTrace.contains("null result when primitive expected")) {
			this.sendToServer(e,AppUtils.appTag + ".NullWhenPrimitive");			
		} else if(stackTrace.contains("stopLoadContent")) {
			this.sendToServer(e,AppUtils.appTag + ".stopLoadContent");
		} else {
			// Untagged case: the full report is sent, then the thread sleeps four seconds before
			// exiting or passing the crash on. A null e skips both the send and the wait.
			if (e != null) {
			sendToServer (e,null);

			try {
				Thread.sleep(4000);
			} catch (InterruptedException e1) {
				stackSent=true;
			}	
			}
			// If stackSent is already true, for example after an interrupted wait or an earlier
			// hand-off, the process exits with status 0.
			if (stackSent) {
				System.exit(0);
			} else {
				 stackSent=true;
				 PreviousHandler.uncaughtException(mT, mE);
			}
		}
	}

	public void writeLocal (Throwable e, String fdes) {
		File errFile = new File (CurContext.getExternalFilesDir("") + "/logs", getFileName(fdes));

		File logDir = errFile.getParentFile();
		if (!logDir.exists()) {
			logDir.mkdirs();
		}

		try {
			AppUtils.writeFile(errFile, Log.getStackTraceString(e), false);
		} catch (Exception buf) { 

		}
	}

	/**
	 * Writes one line "HHmmss<TAB>message\r\n", for example "130509\tstarted\r\n", to log.txt,
	 * passing true to writeFile where writeLocal passes false. Any write error is ignored.
	 */
	public void writeToLog (String log) {
		File logFile = CurContext.getExternalFilesDir("");
		// No external storage, no log.
		if (logFile == null) {
			return;
		}
		if (!logFile.exists()) {
			logFile.mkdirs();
		}

		logFile = new File (logFile, "log.txt");

		try {
			AppUtils.writeFile(logFile, sdf.format(new Date()) + "\t" + log + "\r\n", true);
		} catch (Exception buf) { 

		}

		}
		/**
		 * Sending the report
		 * @param e
		 * @param fdes
		 */
		public void sendToServer(Throwable e, String fdes) {
			// Within the ten-second window any later call returns at once, even for a different
			// exception.
			if (sending) {
				return;
			}
			sending = true;
			if (writeLocal) {
				writeLocal(e, fdes);
			}

			// These values are read before getReportString refreshes them below, so they hold the
			// last collection, or null if none has run.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("app", AppUtils.appTag));
			nvps.add(new BasicNameValuePair("id", this.androidId));
			nvps.add(new BasicNameValuePair("android", this.AndroidVersion));
			nvps.add(new BasicNameValuePair("version", this.VersionName));
			nvps.add(new BasicNameValuePair("model", this.PhoneModel));
			nvps.add(new BasicNameValuePair("ex", e.toString()));
			// A tagged report carries the tag as method plus the raw stack trace; an untagged one
			// carries the full report as stack.
			if (fdes != null) {
				nvps.add(new BasicNameValuePair("method", fdes));
				nvps.add(new BasicNameValuePair("stack", Log.getStackTraceString(e)));
			} else
			nvps.add(new BasicNameValuePair("stack", getReportString(e)));

			// The pairs and the URL are passed to ActionTask; this method does not wait for a
			// result.
			ActionTask d = new ActionTask (nvps, null);
			d.execute("https://www.reports.example/error.php");

			// Clears sending after ten seconds on a separate thread; if that sleep is interrupted,
			// the flag stays true and later sends return early.
			Thread background = new Thread(new Runnable() 
										   {
				public void run() 
				{
					try {
						// Thread will sleep for 10 seconds				
						Thread.sleep(10*1000);                 
						sending = false;

					} catch (Exception e) {
					}
				}
			});
			// start thread in background
			background.start();
		}

	/**
	 * Creates the instance on the first call with that context; later calls return it and ignore
	 * their context.
	 */
	public static ErrorReporter getInstance (Context ctx) {
		if (S_mInstance == null) {
			S_mInstance = new ErrorReporter(ctx);
		}
		return S_mInstance;
	}

}
