/*
 * Runs the app's backend jobs against the server that Driver.awaitBackend waits for, whose request
 * logs are written under target/backend/log. Assertions check app state (Paper book, preferences,
 * views, notifications, started intents) and lines in those logs. setUp resets the app and sets a
 * fresh ANDROID_ID, so each test's log lines carry its own id. Driver.idleUntil polls a condition
 * up to a timeout, so asynchronous posts and callbacks are awaited rather than assumed. The
 * helpers at the end seed or fetch slots, read banner text and decode started intents.
 */
package com.zalronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalronia.ads.AdConfigFetcher;
import com.zalronia.model.AdSlot;
import com.zalronia.model.ConfigInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.paperdb.Paper;

/** The jobs that talk to the backend stand-in: config, ad slots, interstitials, actions, crash reports, house ads. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    private Application app;
    /** This test's device id, so its lines in the backend logs can be told apart. */
    private String id;

    @Before
    public void setUp() throws Exception {
        // Waits first so no job starts before the server is up.
        Driver.awaitBackend();
        app = RuntimeEnvironment.getApplication();
        Driver.reset();
        // nanoTime keeps the id unique across tests, since the log files are shared and never
        // cleared here.
        id = "t" + System.nanoTime();
        // The app sends this value as id in its requests, which is what the log assertions match.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void remoteConfigIsFetchedMergedAndKept() throws Exception {
        Driver.launch();
        // A positive config time shows that a reply was accepted and stored.
        assertTrue(Driver.idleUntil(() -> AppPreferences.getTimeConfig(app) > 0, 10000));
        ConfigInfo kept = Paper.book().read("xcurrentConfig");
        // 60 is the minutes value the server answers; the lines after it compare the cached
        // package list with the one in use.
        assertEquals(60, kept.getConfig_Minutes());
        List<String> apps = ConfigManager.getInstance(app).getConfig().getLockablePackages();
        assertEquals(kept.getLockablePackages(), apps);
        // The built-in entry is kept, and the list ends with the three server packages in this
        // order.
        assertTrue(apps.contains(AppUtils.googlePlusPackage));
        assertEquals(Arrays.asList("com.android.chrome", "com.android.vending", "com.google.android.youtube"),
                apps.subList(apps.size() - 3, apps.size()));
    }

    @Test
    public void configRefreshRules() {
        ConfigManager cm = ConfigManager.getInstance(app);
        // First run, before any reply: the built-in config (checks every 60 s, relaxed period = lockDelay).
        ConfigInfo builtIn = cm.getConfig();
        assertEquals(60, builtIn.getCheckServ_Sec());
        assertEquals(AppUtils.lockDelay, cm.getSpaceMillis());
        // Waits out the fetch that the first getConfig started, so the checks below begin idle.
        assertTrue(Driver.idleUntil(() -> AppPreferences.getTimeConfig(app) > 0 && !cm.fetching, 10000));
        // Config_Minutes 60: fresh at 59 minutes, stale at 61.
        AppPreferences.setTimeConfig(app, System.currentTimeMillis() - 59 * 60000);
        cm.getConfig();
        assertFalse(cm.fetching);
        AppPreferences.setTimeConfig(app, System.currentTimeMillis() - 61 * 60000);
        cm.getConfig();
        // A stale read starts a fetch at once, and the fetching flag shows it before the looper
        // runs.
        assertTrue(cm.fetching);
        assertTrue(Driver.idleUntil(() -> !cm.fetching, 10000));
        // A reply without packages, or none at all, keeps the current config.
        cm.accept("{\"Config_Minutes\": 5}");
        cm.accept(null);
        // Still 60, because the reply carrying 5 had no packages.
        assertEquals(60, cm.getConfig().getConfig_Minutes());
        assertFalse(cm.fetching);
    }

    @Test
    public void adSlotsAreFetchedAndABannerIsPlacedOnThePinScreen() throws Exception {
        // Follows the splash hand-off, which fetches the slots, readies them and places a banner.
        Activity pin = Driver.follow(Driver.launch(), 10000);
        assertTrue(pin instanceof StartActivity);
        List<AdSlot> slots = Paper.book().read("xadList");
        // 9 is the number of slots the server sends; the ready list must hold as many.
        assertEquals(9, slots.size());
        assertEquals(slots.size(), AdNetworkManager.getInstance(app).getReadySlots().size());
        List<String> codes = new ArrayList<>();
        for (AdSlot s : slots) codes.add(s.getCode());
        // The banner shows its slot's code as text, so finding that code among the fetched ones
        // proves a server slot was placed.
        assertTrue(codes.contains(bannerText(pin, R.id.layAd_login)));
    }

    @Test
    public void fallbackSlotAndSlotLogging() throws Exception {
        // No weighted slot can win: the list's mediation slot is the fallback, else the built-in MobFox one.
        seedSlots(slot(-1, "f1", "admob", "never-wins", 1, 0), slot(-1, "f2", "mediation", "mediation-fallback", 1, 1));
        assertEquals("mediation-fallback", bannerText(Driver.open(StartActivity.class), R.id.layAd_login));
        // No list at all (the cache is fresh but was never written): the splash still goes on.
        Paper.book().delete("xadList");
        Activity pin = Driver.follow(Driver.launch(), 10000);
        assertTrue(pin instanceof StartActivity);
        // With no list there is no mediation slot, so the built-in code is shown.
        assertEquals(AppUtils.AD_CODE, bannerText(pin, R.id.layAd_login));
        // A slot that wins and has Log 1 is reported to adlog.php.
        seedSlots(slot(100, id, "admob", "logged-banner", 1, 1));
        assertEquals("logged-banner", bannerText(Driver.open(StartActivity.class), R.id.layAd_login));
        assertTrue(Driver.idleUntil(() -> logHas("adlog", "slot=" + id), 10000));
    }

    @Test
    public void interstitialAfterUnlock() throws Exception {
        // Fetches the server's slots and waits until a position-2 interstitial is among them.
        readySlotsFromServer();
        // A stored PIN makes the screen ask to unlock rather than to set one.
        Driver.prefs().edit().putString("entryCode", "1234").commit();
        StartActivity pin = Driver.open(StartActivity.class);
        Driver.typePin(pin, "1234");
        // true: the unlock was followed by the interstitial, and MainActivity is told so through
        // its extra.
        assertTrue(nextIsMain(pin, true));
        // The main screen's interstitial (position 1) is not the one shown after unlocking.
        seedSlots(slot(0, "i1", "interstitial", "main-only", 1, 0));
        pin = Driver.open(StartActivity.class);
        Driver.typePin(pin, "1234");
        // Only a position-1 interstitial is seeded, so main is started with no interstitial shown.
        assertTrue(nextIsMain(pin, false));
    }

    @Test
    public void interFirstDecidesTheInterstitialAfterSettingThePin() throws Exception {
        readySlotsFromServer();
        Driver.prefs().edit().putBoolean("reviewed", true).commit();
        // First run, the server's Inter_First 0: no interstitial right after the new PIN.
        StartActivity pin = Driver.open(StartActivity.class);
        // The new PIN, then its confirmation.
        Driver.type(pin, "1234");
        Driver.type(pin, "1234");
        assertTrue(nextIsMain(pin, false));
        // A config with Inter_First 1: the changed PIN is followed by the interstitial.
        ConfigManager.getInstance(app).accept("{\"PackagesList\": \"com.whatsapp\", \"Inter_First\": 1}");
        // Both extras open the PIN screen from settings to change the PIN.
        pin = Driver.start(new Intent(app, StartActivity.class).putExtra("goSettings", true).putExtra("changePass", true));
        Driver.type(pin, "5678");
        Driver.type(pin, "5678");
        assertTrue(nextIsMain(pin, true));
    }

    @Test
    public void interstitialOnLeavingTheMainScreen() throws Exception {
        readySlotsFromServer();
        MainActivity main = Driver.open(MainActivity.class);
        main.onBackPressed();
        // The interstitial is showing: the screen closes only when it is closed.
        assertFalse(main.isFinishing());
        // Waits up to 5 s for the interstitial to close and the screen to finish.
        assertTrue(Driver.idleUntil(main::isFinishing, 5000));
        // Opened after the unlock interstitial: no second one.
        main = Driver.start(new Intent(app, MainActivity.class).putExtra("intersitial", true));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstRunPingMarksTheAppDownloaded() throws Exception {
        Driver.open(MainActivity.class);
        // The first open sends act=1, and the reply sets the downloaded flag.
        assertTrue(Driver.idleUntil(() -> AppPreferences.isDownloaded(app), 10000));
        assertTrue(logHas("action", "act=1", "id=" + id));
    }

    @Test
    public void usageReportFromTheOldPinScreen() throws Exception {
        // One locked app and 7 counted usages; the report sends the locked list as ;-prefixed
        // text, which URL encoding turns into %3B.
        AppPreferences.addLockedApp(app, "com.whatsapp");
        MyPreferences.setUsages(app, 7);
        // Built with the MAIN/LAUNCHER intent so Login starts as it would from the launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Login.class);
        Robolectric.buildActivity(Login.class, launcher).setup();
        assertTrue(Driver.idleUntil(() -> logHas("action", "act=4", "id=" + id, "locked=%3Bcom.whatsapp", "usages=7"), 10000));
        // After a send, the counter goes back to 0 and the sent date is stored.
        assertTrue(Driver.idleUntil(() -> MyPreferences.getUsages(app) == 0 && !MyPreferences.getDateSent(app).isEmpty(), 5000));
        // The same day only counts.
        new UsageManager(app).setUsage();
        // 0 plus this call's one count gives 1, and nothing more is sent.
        assertEquals(1, MyPreferences.getUsages(app));
    }

    @Test
    public void crashReportReachesTheServer() throws Exception {
        CrashReporter.getInstance(app).report(new IllegalStateException("boom-" + id), AppUtils.appTag + ".test");
        // method=WL.test follows from appTag being WL plus the ".test" passed above.
        assertTrue(Driver.idleUntil(() -> logHas("error", "boom-" + id, "method=WL.test"), 10000));
        // The older reporter sends its reports over https too.
        ErrorReporter.getInstance(app).sendToServer(new IllegalStateException("old-" + id), AppUtils.appTag + ".old");
        assertTrue(Driver.idleUntil(() -> logHas("error", "old-" + id, "method=WL.old"), 10000));
    }

    @Test
    public void mainThreadCrashWithAnAdMarkerIsStillPassedOn() {
        // The default handler is saved and restored so the recording handler does not leak into
        // other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            // Created after the recording handler is installed, so that handler is the one it
            // passes crashes on to.
            ErrorReporter.getInstance(app);
            // The newer reporter hands crashes on to the older one, which hands them to the system's.
            Throwable crash = new IllegalStateException("at android.webkit.WebView.loadUrl");
            CrashReporter.getInstance(app).uncaughtException(Looper.getMainLooper().getThread(), crash);
            assertEquals(Arrays.asList(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void houseAdDialogThenBannerOnTheMainScreen() throws Exception {
        // First open fetches the house ads (a banner reply also carries the dialog ads).
        Driver.open(MainActivity.class);
        // Waits until the stored house string holds the dialog ad's title.
        assertTrue(Driver.idleUntil(() -> MyPreferences.getHouseStr(app).contains("Private file vault"), 10000));
        // Next open: the dialog ad, its Yes opens the store page and sends act 2.
        MainActivity main = Driver.open(MainActivity.class);
        AlertDialog dialog = null;
        // Picks, among all shown dialogs, the one with the house-ad title view; if none has it,
        // dialog stays null and the next line fails.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.txtProTitle) != null) dialog = (AlertDialog) d;
        assertTrue(dialog.isShowing());
        assertEquals("Private file vault", ((TextView) dialog.findViewById(R.id.txtProTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertMarket(main, "com.ghostfilesplus");
        assertTrue(Driver.idleUntil(() -> logHas("action", "act=2", "id=" + id, "pkg=com.ghostfilesplus"), 10000));
        // The dialog waits its minutes: the open after it shows the banner.
        main = Driver.open(MainActivity.class);
        assertEquals("Hide your private files", ((TextView) main.findViewById(R.id.txtAd)).getText().toString());
        ImageView img = main.findViewById(R.id.imgAd);
        // The 96-px image the backend serves, in place of the placeholder.
        assertTrue(Driver.idleUntil(() -> img.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 96, 10000));
        img.performClick();
        assertMarket(main, "com.ghostfilesplus");
        // Two act=2 lines now: one from the dialog's Yes, one from the banner tap.
        assertTrue(Driver.idleUntil(() -> logCount("action", "act=2", "id=" + id, "pkg=com.ghostfilesplus") == 2, 10000));
    }

    @Test
    public void houseNotificationsFromTheAlarmAndTheirTap() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // First alarm: the update check (type 4); its ad is our own package, shown although installed.
        AppUtils.setAlarm(app, true);
        // Runs the alarm that setAlarm just scheduled.
        Driver.fireNextAlarm();
        assertTrue(Driver.idleUntil(() -> shadowOf(nm).getNotification(HouseLoader.NOTIF_ID) != null, 10000));
        assertEquals("Update available", shadowOf(shadowOf(nm).getNotification(HouseLoader.NOTIF_ID)).getContentTitle());
        // A later alarm past the notification interval: a house-ad notification (type 3).
        nm.cancelAll();
        AppPreferences.setHouseTime(app, 0);
        // Clearing the house time and backdating the last notification by 481 minutes lets the
        // next alarm post a house-ad notification.
        AppPreferences.setLastNotif(app, System.currentTimeMillis() - 481 * 60000);
        AppUtils.setAlarm(app, true);
        Driver.fireNextAlarm();
        assertTrue(Driver.idleUntil(() -> shadowOf(nm).getNotification(HouseLoader.NOTIF_ID) != null, 10000));
        Notification n = shadowOf(nm).getNotification(HouseLoader.NOTIF_ID);
        assertEquals("Hide your private files", shadowOf(n).getContentTitle());
        // The notification count starts again at 1 with this one.
        assertEquals(1, MyPreferences.getCantNotif(app));
        // Its tap opens TraceNotif, which sends act 3 and opens the store page.
        Activity trace = Driver.start(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(trace instanceof TraceNotif);
        assertMarket(trace, "com.ghostfilesplus");
        assertTrue(Driver.idleUntil(() -> logHas("action", "act=3", "id=" + id, "pkg=com.ghostfilesplus"), 10000));
    }

    @Test
    public void houseAdSelectionRules() {
        HouseLoader loader = HouseLoader.getInstance(app);
        // Two records joined by "--", each with fields id|lang|img|tit|des|type|pkg|ret|rate, both
        // of type 3 and rate 60; only the first names a required package.
        String ads = "4|xx||Protect|Lock it|3|com.facebooklock|com.facebook.katana|60"
                + "--5|xx||Hide|Keep|3|com.ghostfilesplus||60";
        // An ad needs its required package installed and its own package not installed.
        assertEquals("com.ghostfilesplus", loader.selectTypeAd(ads).getPackage());
        Driver.install("com.ghostfilesplus", null);
        // Installing the second's own package rules it out, and the first still lacks its required
        // one.
        assertNull(loader.selectTypeAd(ads));
        Driver.install("com.facebook.katana", null);
        // With its required package installed, the first now qualifies.
        assertEquals("com.facebooklock", loader.selectTypeAd(ads).getPackage());
        // After 10 notifications within four days only update notifications are posted; after four days the count starts again.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        MyPreferences.setCantNotif(app, 10);
        MyPreferences.setLastNotif(app, System.currentTimeMillis());
        // false: a house ad, held back by the cap of 10.
        loader.sendNotification(ads, false);
        assertNull(shadowOf(nm).getNotification(HouseLoader.NOTIF_ID));
        // true: an update notification, posted despite the cap.
        loader.sendNotification(ads, true);
        assertNotNull(shadowOf(nm).getNotification(HouseLoader.NOTIF_ID));
        nm.cancelAll();
        // Five days back, past the four-day window: the ad is posted and the count restarts at 1.
        MyPreferences.setLastNotif(app, System.currentTimeMillis() - 5 * 24 * 3600000L);
        loader.sendNotification(ads, false);
        assertNotNull(shadowOf(nm).getNotification(HouseLoader.NOTIF_ID));
        assertEquals(1, MyPreferences.getCantNotif(app));
    }

    // --- helpers ---

    private static boolean logHas(String name, String... parts) {
        return logCount(name, parts) > 0;
    }

    /** The lines of target/backend/log/<name>.log that hold all the parts. */
    private static int logCount(String name, String... parts) {
        int count = 0;
        try {
            // A path relative to the directory the tests run in.
            Path log = Path.of("target/backend/log", name + ".log");
            for (String line : Files.exists(log) ? Files.readAllLines(log, StandardCharsets.UTF_8) : List.<String>of()) {
                boolean all = true;
                // A line counts only if it contains every part, in any order; with no parts, every
                // line counts.
                for (String p : parts) all &= line.contains(p);
                if (all) count++;
            }
        } catch (Exception e) {
            // Read again on the next try.
        }
        return count;
    }

    private static AdSlot slot(int percentage, String slotId, String network, String code, int position, int log) {
        // The arguments fill AdSlot's percentage, id, network, code, position and log; the other
        // fields are empty or 0.
        return new AdSlot(percentage, slotId, network, code, "", 0, "", position, log, 0);
    }

    /** The cached slot list the screens read while it is fresh. */
    private void seedSlots(AdSlot... slots) {
        Paper.book().write("xadList", new ArrayList<>(Arrays.asList(slots)));
        // Stamping the current time makes the list count as fresh, so screens use it instead of
        // fetching.
        AppPreferences.setTimeAd(app, System.currentTimeMillis());
    }

    /** The slots from the server, readied as the splash screen does. */
    private void readySlotsFromServer() {
        AdNetworkManager manager = AdNetworkManager.getInstance(app);
        // Wired as the splash screen does it: the fetched list goes straight into loadSlots, and
        // the ready callback is ignored.
        new AdConfigFetcher(app, slots -> manager.loadSlots(slots, ready -> { })).fetch();
        assertTrue(Driver.idleUntil(() -> manager.getSecondarySlot() != null, 10000));
    }

    /** The label of the banner placed in the ad layout, once it shows. */
    private static String bannerText(Activity activity, int layoutId) {
        ViewGroup lay = activity.findViewById(layoutId);
        // Waits for exactly one child and a visible layout; a banner that never shows fails within
        // 5 s.
        assertTrue(Driver.idleUntil(() -> lay.getChildCount() == 1 && lay.getVisibility() == View.VISIBLE, 5000));
        // The child is taken to be a TextView showing its slot's code.
        return ((TextView) lay.getChildAt(0)).getText().toString();
    }

    /** Whether the PIN screen goes on to the main screen, telling it whether an interstitial was shown. */
    private static boolean nextIsMain(Activity pin, boolean afterInterstitial) {
        Intent next = Driver.nextStarted(pin, 5000);
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())
                && next.getBooleanExtra("intersitial", !afterInterstitial) == afterInterstitial;
    }

    private static void assertMarket(Activity from, String pkg) {
        // The next intent started from the activity within 2 s; if none comes, the next line
        // throws.
        Intent market = Driver.nextStarted(from, 2000);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + pkg, market.getDataString());
    }
}
