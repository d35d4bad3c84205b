/*
 * Installs itself as the process's default uncaught-exception handler and sends error reports,
 * with device and build details, to a remote endpoint through ActionTask. uncaughtException sorts
 * crashes: those from ad worker threads, or with known markers in a background thread's stack, are
 * reported under a tag and swallowed. All other crashes get a full report, a pause, and then the
 * previous handler. report is the single sending path for crashes and caught exceptions alike, and
 * a static flag lets one report through per ten-second window.
 */
package com.zalronia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Context context;
    /**
     * Set before a crash is handed to the previous handler, so a later crash in this process exits
     * directly instead of delegating again.
     */
    private static boolean exitRequested = false;
    private SimpleDateFormat dateFormat;
    public String simCountry = "";
    public String deviceId = "";
    public String appVersion = "";
    /**
     * Shared across threads, this flag is true while a report's ten-second quiet window runs, and
     * report drops every new call during that time.
     */
    private static volatile boolean reporting = false;
    private static CrashReporter instance;
    private static boolean saveLocally = false;
    private Throwable crashCause;
    private Thread crashThread;
    private Thread.UncaughtExceptionHandler defaultHandler;
    String locale = "";
    String model = "";
    String androidVersion = "";
    private String packageName = "";
    private String filePath;
    private String board = "";
    private String brand = "";
    private String device = "";
    private String display = "";
    private String fingerprint = "";
    private String host = "";
    private String buildId = "";
    private String buildModel = "";
    private String product = "";
    private String tags = "";
    private long buildTime;
    private String buildType = "";
    private String user = "";

    /**
     * Block size and count are widened to long before multiplying. For example, 4096-byte blocks
     * times 1,000,000 blocks gives 4,096,000,000, which is past the int maximum.
     */
    private long availableStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        return bytesAvailable;
    }

    private long totalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesTotal = (long)stat.getBlockSize() * (long)stat.getBlockCount();
        return bytesTotal;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        crashThread = thread;
        crashCause = ex;

        // The markers are looked for off the main thread only: a crash there that is not passed on
        // leaves the app frozen.
        String stack = thread == Looper.getMainLooper().getThread() ? "" : Log.getStackTraceString(ex);

        // The thread-name check runs on every thread, including the main one. The stack markers
        // below, by contrast, can only match off the main thread.
        if (thread.getName().startsWith("AdWorker")) {
            Log.w("ADMOB", "AdWorker thread thrown an exception.", ex);
            report(ex, AppUtils.appTag + ".AdWorker");
            return;
        }
        if (stack.contains("MMWebView")) {
            report(ex, AppUtils.appTag + ".MMWebView");
            return;
        }
        if (stack.contains("android.webkit.WebView")) {
            report(ex, AppUtils.appTag + ".WebView");
            return;
        }
        if (stack.contains("null result when primitive expected")) {
            report(ex, AppUtils.appTag + ".NullWhenPrimitive");
            return;
        }
        if (stack.contains("stopLoadContent")) {
            report(ex, AppUtils.appTag + ".stopLoadContent");
            return;
        }

        // The four-second sleep gives the report task time to send before the process goes down.
        // An interrupt skips delegation and exits instead.
        if (ex != null) {
            try {
                report(ex, null);
                Thread.sleep(4000);
            } catch (InterruptedException ile) {
                exitRequested = true;
            }
        }

        // Exit code 0 ends the process without passing the crash on; otherwise the previous
        // handler receives the saved thread and throwable.
        if (exitRequested) {
            System.exit(0);
        } else {
            exitRequested = true;
            defaultHandler.uncaughtException(crashThread, crashCause);
        }
    }

    public void collectDeviceInfo(Context context, boolean force) {
        try {
            // Values are kept once set. Collection reruns only when forced or when the id or
            // country is still empty, so the first call fills every field.
            if (force || deviceId.isEmpty() || simCountry.isEmpty()) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // A missing id becomes "no-id-" plus the current millis, so it varies per
                // collection but is never empty.
                deviceId = deviceId == null || deviceId.isEmpty() ? "no-id-" + System.currentTimeMillis() : deviceId;

                PackageInfo myApp;
                myApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                appVersion = myApp.versionName;
                packageName = myApp.packageName;

                model = Build.MODEL;
                androidVersion = Build.VERSION.RELEASE;
                board = Build.BOARD;
                brand = Build.BRAND;
                device = Build.DEVICE;
                display = Build.DISPLAY;
                fingerprint = Build.FINGERPRINT;
                host = Build.HOST;
                buildId = Build.ID;
                buildModel = Build.MODEL;
                product = Build.PRODUCT;
                tags = Build.TAGS;
                buildTime = Build.TIME;
                buildType = Build.TYPE;
                user = Build.USER;

                locale = Locale.getDefault().toString();

                TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                // "xx" stands in for the country whenever there is no telephony service or the SIM
                // reports an empty code.
                if (tel != null)
                    simCountry = tel.getSimCountryIso().isEmpty() ? "xx" : tel.getSimCountryIso();
                else simCountry = "xx";
            }
        } catch (Exception e) {
            // A failure here is itself reported, through the same rate-limited path.
            report(e, AppUtils.appTag + ".RecoltInformations");
        }
    }

    /**
     * Writes only the plain stack trace, not the device description, to a file under the logs
     * folder of the app's external files directory.
     */
    private void writeLogFile(final Throwable ex, String desc) {
        final String trace = Log.getStackTraceString(ex);

        final File logFile = new File(this.context.getExternalFilesDir("") + "/logs", buildLogFileName(desc));
        if (!logFile.exists()) logFile.mkdirs();

        try {
            AppUtils.writeFile(logFile, trace, false);
        } catch (Exception e) {
            //Ignored, we tried to log locally.
        }
    }

    /**
     * Forces a fresh collection so the report reflects current values. It then lists each field as
     * one "name : value" line, ending with internal storage totals in bytes.
     */
    private String describeDevice() {
        collectDeviceInfo(this.context, true);

        String result = "";

        result = "Version : " + appVersion; result += "\n";
        result += "Package : " + packageName; result += "\n";
        result += "FilePath : " + filePath; result += "\n";
        result += "Phone Model :" + model; result += "\n";
        result += "Android Version : " + androidVersion; result += "\n";
        result += "Board : " + board; result += "\n";
        result += "Brand : " + brand; result += "\n";
        result += "Device : " + device; result += "\n";
        result += "Display : " + display; result += "\n";
        result += "Finger Print : " + fingerprint; result += "\n";
        result += "Host : " + host; result += "\n";
        result += "ID : " + buildId; result += "\n";
        result += "Model : " + buildModel; result += "\n";
        result += "Product : " + product; result += "\n";
        result += "Tags : " + tags; result += "\n";
        result += "Time : " + buildTime; result += "\n";
        result += "Type : " + buildType; result += "\n";
        result += "User : " + user; result += "\n";
        result += "Total Internal memory : " + totalStorage(); result += "\n";
        result += "Available Internal memory : " + availableStorage(); result += "\n";

        return result;
    }

    /**
     * The report runs as a timestamp header, then the device description, then the full stack
     * trace of ex. Last comes each nested cause's trace, in order from ex's direct cause down to
     * the root.
     */
    private String buildErrorReport(Throwable ex) {
        String report = "";

        report  = "Error Report collected on : " + new Date().toString();
        report += "\n";
        report += "\n";
        report += "Informations :";
        report += "\n";
        report += "==============";
        report += "\n";
        report += "\n";
        report += describeDevice();
        report += "\n\n";
        report += "Stack : \n";
        report += "======= \n";

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        String stacktrace = result.toString();
        report += stacktrace;

        report += "\n";
        report += "Cause : \n";
        report += "======= \n";

        for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
            // Only this cause's trace is appended, not what the buffer held before.
            ((StringWriter) result).getBuffer().setLength(0);
            cause.printStackTrace(printWriter);
            report += result.toString();
        }
        printWriter.close();
        report += "****  End of current Report ***";

        return report;
    }

    private String buildLogFileName(String desc) {
        if (model == null) {
            collectDeviceInfo(this.context, true);
        }

        // The name has the form desc-appTag-country-locale-HHmmss, on the 24-hour clock.
        String fileName = "{desc}-" +
                        AppUtils.appTag + "-" +
                        simCountry + "-" +
                        locale + "-" +
                        dateFormat.format(new Date());

        // With country "us", locale "en_US" and a time of 14:32:05, the name is desc, the app tag,
        // "us", "en_US" and "143205" joined by hyphens.
        return fileName.replace("{desc}", desc);
    }

    /**
     * The flag is tested and set under the class lock so two threads cannot both start a report. A
     * call that finds it set returns without sending anything.
     */
    public void report(final Throwable ex, final String desc) {
        synchronized (CrashReporter.class) {
            if (reporting) return;

            reporting = true;
        }

        if (saveLocally) writeLogFile(ex, desc);

        Map<String, String> data = new HashMap<String, String>();

        data.put("app"    , AppUtils.appTag);
        data.put("id"     , deviceId);
        data.put("android", androidVersion);
        data.put("version", appVersion);
        data.put("model"  , model);
        data.put("ex"     , ex.toString());

        // A tagged report carries the method tag and the bare stack trace. An untagged one, as for
        // fatal crashes, carries the full report with device details instead.
        if (desc != null ) {
            data.put("method", desc );
            data.put("stack" , Log.getStackTraceString(ex));
        } else {
            data.put("stack"  , buildErrorReport(ex));
        }
        new ActionTask(data, null).execute("https://reports.example/error.php");

        //Prevent multiple ignorable reports
        Thread reset = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                    reporting = false;
                } catch (Exception e) {
                    //Unimportant
                }
            }
        });
        // Clearing happens ten seconds later on its own thread, so report returns without waiting.
        reset.start();
    }

    /**
     * Saves the handler that was installed before, then replaces it with this one. Because
     * getInstance builds only one instance, the saved handler is never this object.
     */
    private CrashReporter(Context context) {
        this.context = context;
        this.dateFormat = new SimpleDateFormat("HHmmss");

        if (defaultHandler == null) defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * The first call builds the instance from the application context; later calls ignore their
     * argument.
     */
    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter(context.getApplicationContext());
        }
        return instance;
    }
}
