/*
 * Fetches, stores and picks promotional entries, and shows them as banners, dialogs or
 * notifications. loadHouseAd posts device and app details to HOUSE_URL through ActionTask, and the
 * response comes back through run(String), which saves it and its fetch time in MyPreferences.
 * getHouseAd starts a refresh when the saved copy is older than HOUSE_MINS minutes, but still
 * parses the copy already saved, and falls back to a built-in default entry. selectTypeAd splits
 * the saved text into entries, keeps those that qualify grouped by type, and makes a weighted
 * random pick; sendNotification uses the same pick and limits notifications with counters kept in
 * preferences.
 */
package com.zalronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HouseLoader implements MyRunnable {

    private Context ctx;
    /**
     * Minutes a saved response stays fresh before getHouseAd asks for a new one.
     */
    private static int HOUSE_MINS = 30;
    /**
     * Cap on the stored notification interval: setNextNotif adds nothing once the value is at or
     * above 1920.
     */
    private static final int MAX_NOTIF_INT = 60*32;
    /**
     * Value (360) the stored interval is reset to when sendNotification clears the notification
     * counter.
     */
    private static final int DEF_NOTIF_INT = 60*6;
    /**
     * Four days in milliseconds (345,600,000); the 4l literal makes the product a long, like the
     * timestamps it is compared with.
     */
    private static final long P4DAYS = 4l*24*3600*1000;
    public static String HOUSE_URL = "http://www.houseads.example/newad2.php";
    public static String DEFAULT_HOUSE_PKG = "com.ghostfilesplus";

    /**
     * Provides the country, device id and version fields filled in by RecoltInformations, and
     * receives the exceptions that are caught here.
     */
    ErrorReporter er;

    /**
     * A fixed id, so each new notification replaces the previous one instead of stacking.
     */
    public static final int NOTIF_ID = 1238;
    public static final int UPDATE_CHECK_INTERVAL = 360*4;

    /**
     * Type codes are sent as the request's "type" parameter and read back from each entry;
     * selectTypeAd stores the weight of type t in totals slot t-1, so these four codes map to
     * slots 0 through 3.
     */
    public static final int TYPE_BANNER = 1;
    public static final int TYPE_DIALOG = 2;
    public static final int TYPE_NOTIF = 3;
    public static final int TYPE_UPDATE = 4;

    /**
     * Singleton for the process, created lazily from the application context.
     */
    private static HouseLoader instance;

    /** One loader per process; a null context returns the existing one (possibly null). */
    public static synchronized HouseLoader getInstance(Context context) {
        if (instance == null && context != null) instance = new HouseLoader(context.getApplicationContext());
        return instance;
    }

    public HouseLoader(Context _ctx)
    {
        ctx = _ctx;
        er = ErrorReporter.getInstance(ctx);
    }

    /**
     * The callback receives the raw response string; passing this loader routes the response to
     * run, which stores it.
     */
    public void loadHouseAd(ResultCallback<String> myrun, int type) {
        er.RecoltInformations(ctx, false);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        String s = er.tCountry;
        // An empty country code is sent as "xx".
        if (s.equals(""))
            s = "xx";
        nvps.add(new BasicNameValuePair("type", ""+type));
        nvps.add(new BasicNameValuePair("ctry", s));
        nvps.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
        nvps.add(new BasicNameValuePair("id", er.androidId));
        nvps.add(new BasicNameValuePair("app", AppUtils.appTag));
        nvps.add(new BasicNameValuePair("v",er.VersionName));
        // The request goes out only when er has a device id; otherwise nothing is fetched and the
        // callback never runs.
        if (er.androidId != null)
            new ActionTask(nvps, myrun).execute(HOUSE_URL);
    }

    /**
     * The refresh it may start is asynchronous, so a new response only affects later calls.
     * Example: a copy saved 45 minutes ago gives timeDiff 45.0 > 30, so a reload starts, but this
     * call still uses the old copy.
     */
    public MyAd getHouseAd() {
        MyAd ad = null;
        try {
            final float timeDiff = (System.currentTimeMillis() - MyPreferences.getHouseTime(ctx)) / 60000.0f;
            if (timeDiff > HOUSE_MINS) {
                loadHouseAd(this, TYPE_BANNER);
            }
            final String houseStr = MyPreferences.getHouseStr(ctx);
            // Entries are '|'-separated fields, so text with no '|' cannot hold one and the
            // default is used instead.
            if (!houseStr.equals("") && houseStr.contains("|"))
                ad = selectTypeAd(houseStr);
            else {
                ad = getDefaultAd();
            }
        } catch (Exception e) {
            // Any failure is reported under this method's tag and still yields the default entry.
            er.sendToServer(e, AppUtils.appTag+".getHouseAd");
            ad = getDefaultAd();
        }

        return ad;
    }

    /**
     * Builds one entry in the nine-field, pipe-separated form that MyAd.setInfo parses, with a
     * local drawable id in the image slot, an empty type field and a weight of 100.
     */
    private MyAd getDefaultAd() {
        int id = 0, img=R.drawable.house_protect;
        String tit = ctx.getString(R.string.protect);
        String lang = "xx", ret = "", type = "",
                pkg = DEFAULT_HOUSE_PKG,
                des= "";
        int rate=100;
        String houseStr = id+"|"+lang+"|"+img+"|"+tit+"|"+des+"|"+type+"|"+pkg+"|"+ret+"|"+rate;
        MyAd mAd = new MyAd();
        mAd.setInfo(houseStr);
        return mAd;
    }

    /**
     * Entries are separated by "--". An entry is kept when its required package is installed or
     * blank and its own package is not installed; TYPE_UPDATE entries are kept either way. Then
     * the order is: a dialog, but only if enough minutes have passed since the last one; otherwise
     * a banner, then a notification, then an update. Returns null for null input or when no entry
     * qualifies.
     */
    public MyAd selectTypeAd(String houseStr) {
        if (houseStr != null) {
            final String[] lines = houseStr.split("--");
            HashMap<Integer,ArrayList<MyAd>> adMap = new HashMap<Integer, ArrayList<MyAd>> ();
            // [0]=type1, [1]=type2 ...
            int[] totals = new int[4];
            for (String line : lines) {
                MyAd aTmp = new MyAd();
                // setInfo returns false for entries it cannot parse, and those are skipped.
                if (aTmp.setInfo(line)) {
                    // check if ad is installed
                    // check if ad is required
                    boolean hasReq = ( (AppUtils.getAppInfo(ctx, aTmp.getReqPkg()) != null ) || (aTmp.getReqPkg().equals("")) );
                    boolean installed = ( (AppUtils.getAppInfo(ctx, aTmp.getPackage()) != null) );
                    int type = aTmp.getType();
                    // Example: a banner whose package is already installed is dropped, while an
                    // update entry with the same package is kept.
                    if ((hasReq && !installed) || (type == TYPE_UPDATE)) {
                        if (adMap.containsKey(type) == false)
                            adMap.put(type, new ArrayList<MyAd>());
                        adMap.get(type).add(aTmp);
                        // Each kept entry's percent adds to its type's total, which selectAd uses
                        // as the range of its roll.
                        totals[type-1] += aTmp.getPercent();
                    }
                }
            }
            if (adMap.size() > 0) {
                // SELECT an AD FOR DISPLAY
                // if has dialog, select this one
                // CHECK IF SOME TIME HAS PASSED
                MyAd mAd;
                if (adMap.containsKey(TYPE_DIALOG)) {
                    final ArrayList<MyAd> dialogAds = adMap.get(TYPE_DIALOG);
                    mAd = dialogAds.get(0);
                    // The first dialog entry's percent also serves as the wait in minutes since
                    // the last dialog. With 120, a dialog is chosen only after two hours; before
                    // that, selection falls through to banners.
                    int time = mAd.getPercent();
                    final float timeDiff = (System.currentTimeMillis() - MyPreferences.getDialogTime(ctx)) / 60000.0f;
                    if (timeDiff > time) {
                        mAd = selectAd(dialogAds, totals[1]);
                        return mAd;
                    }
                }
                if (adMap.containsKey(TYPE_BANNER)) {
                    mAd = selectAd(adMap.get(TYPE_BANNER), totals[0]);
                    return mAd;
                }
                // is notification
                if (adMap.containsKey(TYPE_NOTIF)) {
                    mAd = selectAd(adMap.get(TYPE_NOTIF), totals[2]);
                    return mAd;
                }
                // update
                if (adMap.containsKey(TYPE_UPDATE)) {
                    mAd = selectAd(adMap.get(TYPE_UPDATE), totals[3]);
                    return mAd;
                }
            }
        }
        return null;
    }

    /**
     * Non-update notifications stop once the counter reaches 10. After four days have passed since
     * the last one, the counter and interval are reset. Update notifications ignore the limit,
     * leave the counter alone and record the update-check time. Example: counter 10, last sent 5
     * days ago: reset to 0, then sent, and 1 is stored.
     */
    public void sendNotification(String houseStr, boolean isUpdate) {
        int cantNotif = MyPreferences.getCantNotif(ctx);
        long lastNotif = MyPreferences.getLastNotif(ctx);

        if (cantNotif >= 10 && (System.currentTimeMillis() - lastNotif) > P4DAYS) {
            cantNotif = 0;
            MyPreferences.setCantNotif(ctx,0);
            MyPreferences.setIntervalNotif(ctx,DEF_NOTIF_INT);
        }

        if (cantNotif < 10 || isUpdate) {
            MyAd mAd = selectTypeAd(houseStr);
            if (mAd != null) {
                createNotification(mAd);
                cantNotif++;
                if (! isUpdate) {
                    MyPreferences.setCantNotif(ctx, cantNotif);
                    MyPreferences.setLastNotif(ctx, System.currentTimeMillis());
                    // The chosen entry's percent is added to the stored interval, so notifications
                    // space out over time.
                    setNextNotif(mAd.getPercent());
                }
                else
                    MyPreferences.setUpdateChecked(ctx,System.currentTimeMillis());
            }
        }
    }

    /**
     * Tapping the notification opens TraceNotif with the entry's package as an extra. CLEAR_TOP
     * and SINGLE_TOP reuse a running instance. Request code 0 with FLAG_UPDATE_CURRENT keeps one
     * pending intent and replaces its extras with the newest package.
     */
    public void createNotification(MyAd mAd) {
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(ctx, TraceNotif.class);
        intent.putExtra("pkg", mAd.getPackage());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int icon = getIconFromPkg(mAd.getPackage());
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notif = new Notification(icon, mAd.getText(), System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        notif.setLatestEventInfo(ctx, mAd.getTitle(), mAd.getDes(), contentIntent);
        mNotificationManager.notify(NOTIF_ID, notif);
    }

    /**
     * Example: interval 360 with space 60 becomes 420. Because the cap is checked before adding,
     * 1900 plus 60 becomes 1960, and later calls leave it there.
     */
    private void setNextNotif(int space) {
        int interval = MyPreferences.getIntervalNotif(ctx);
        if (interval < MAX_NOTIF_INT) {
            interval+=space;
            MyPreferences.setIntervalNotif(ctx, interval);
        }
    }
    
    /**
     * Weighted pick over a running sum. total must be positive for nextInt. With weights 30 and 70
     * (total 100), rolls 0..29 return the first and 30..99 the second.
     */
    private MyAd selectAd(ArrayList<MyAd> ads, int total) {
        final int dice = new Random().nextInt(total);
        int curr = 0;
        for (MyAd ad : ads) {
            curr += ad.getPercent();
            if (dice < curr) {
                return ad;
            }
        }
        // This is reached only if the roll is not below the sum of the listed weights, which
        // cannot happen when total equals that sum.
        return null;
    }

    /**
     * Responses without '|' (empty or error text) are ignored. The old copy and its time stay, so
     * the next getHouseAd call asks again.
     */
    @Override
    public void run(String houseStr) {
        if (houseStr != null && houseStr.contains("|")) {
            MyPreferences.setHouseTime(ctx,System.currentTimeMillis());
            MyPreferences.setHouseStr(ctx,houseStr);
        }
    }

    /**
     * Buttons are added only for non-null listeners. The image loads asynchronously into the
     * dialog's view. The dialog is returned without being shown.
     */
    public static Dialog getAdDialog(Activity context, ImageLoader loader, String title, String des, String imgurl, DialogInterface.OnClickListener okBtn, DialogInterface.OnClickListener cancelBtn) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.fbprodialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        if (okBtn != null)
            builder.setPositiveButton(R.string.yes, okBtn);
        if (cancelBtn != null)
            builder.setNegativeButton(R.string.no, cancelBtn);
        final TextView txtTitle = (TextView) view.findViewById(R.id.txtProTitle);
        final TextView txtDes = (TextView) view.findViewById(R.id.txtProDes);
        final ImageView img = (ImageView) view.findViewById(R.id.imgPro);
        // set data on the dialog
        txtTitle.setText(title);
        txtDes.setText(des);
        loader.DisplayImage(imgurl, img, true);
        builder.setView(view);
        return builder.create();
    }

    /**
     * Maps a package name to a bundled notification icon; any name not listed gets ic_00.
     */
    private int getIconFromPkg(String pkg) {
        if (pkg.equals("com.zalronia")) {
            return R.drawable.ic_01;
        }
        else if (pkg.equals("com.facebooklock")) {
            return R.drawable.ic_02;
        }
        else if (pkg.equals("com.ghostfilesplus")) {
            return R.drawable.ic_03;
        }
        else if (pkg.equals("com.linelock")) {
            return R.drawable.ic_04;
        }
        else if (pkg.equals("com.facebookphotossave")) {
            return R.drawable.ic_05;
        }
        else if (pkg.equals("com.facebookphotospro")) {
            return R.drawable.ic_06;
        }
        else if (pkg.equals("com.kakaolock")) {
            return R.drawable.ic_07;
        }
        else if (pkg.equals("com.viberlock")) {
            return R.drawable.ic_08;
        }
        else if (pkg.equals("com.zalronia")) {
            return R.drawable.ic_09;
        }
        else if (pkg.equals("com.ghostfilespro")) {
            return R.drawable.ic_10;
        }
        else if (pkg.equals("com.smslockplus")) {
            return R.drawable.ic_11;
        }
        else
            return R.drawable.ic_00;
    }

}
