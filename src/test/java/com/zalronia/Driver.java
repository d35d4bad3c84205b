/*
 * Gives the tests one set of helpers for running the app under Robolectric the way the system
 * would. reset puts static state back, and stopLockCheck waits out the lock check's background
 * timer. The idle helpers run the main looper so that work posted from background threads takes
 * effect. Screens are started from explicit intents and then followed through the intents they
 * start. install, setUsageAccess and prefs set up the system state the app reads, while click,
 * type and the text helpers act on views and read them. Tests call reset first and stopLockCheck
 * when they finish, so nothing carries over between tests in the shared JVM.
 */
package com.zalronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalronia.blockmanager.BlockRestarterReceiver;
import com.zalronia.blockmanager.BlockService;
import com.zalronia.blockmanager.JobService;

import io.paperdb.Paper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Drives the app under Robolectric the way the system would: through the manifest and intents. */
public class Driver {

    /**
     * Puts back the static state a fresh process starts with: the app's singletons, flags, lock
     * check and Paper's book outlive a test in this JVM.
     */
    public static void reset() {
        // Each of these classes keeps a singleton in a static field named instance, and nulling it
        // drops the one the last test built. ReflectionHelpers throws if a field with the given
        // name is missing, so renaming any of these fields breaks reset.
        for (Class<?> c : new Class<?>[] {ConfigManager.class, AdNetworkManager.class, HouseLoader.class, CrashReporter.class})
            ReflectionHelpers.setStaticField(c, "instance", null);
        // ErrorReporter's singleton field has a different name, so it is cleared on its own.
        ReflectionHelpers.setStaticField(ErrorReporter.class, "S_mInstance", null);
        // These flags are set back to false by name; a flag left set would otherwise carry into
        // the next test.
        ReflectionHelpers.setStaticField(CrashReporter.class, "reporting", false);
        ReflectionHelpers.setStaticField(CrashReporter.class, "exitRequested", false);
        ReflectionHelpers.setStaticField(ErrorReporter.class, "sending", false);
        ReflectionHelpers.setStaticField(ErrorReporter.class, "stackSent", false);
        ReflectionHelpers.setStaticField(AppUtils.class, "toastShowing", false);
        ReflectionHelpers.setStaticField(BlockRestarterReceiver.class, "jobScheduler", null);
        ReflectionHelpers.setStaticField(BlockRestarterReceiver.class, "restarterReceiver", null);
        ReflectionHelpers.setStaticField(JobService.class, "runningService", null);
        // The check is stopped before the fields below are set, so a check that is still running
        // cannot write them after they are reset.
        stopLockCheck();
        BlockService.checkPeriod = AppUtils.blockTimeout;
        // Tests poll foregroundPackage until it names the app they put in front, so a name left
        // over from the last test could let that wait pass at once.
        BlockService.foregroundPackage = "";
        MyApp.startedLock = false;
        Paper.book().delete("xadList");
        Paper.book().delete("xcurrentConfig");
    }

    /**
     * Stops the lock check's timer and the shake listener, which would go on past the test. A
     * cancelled timer, also one the app cancelled itself, still finishes the check it is running,
     * and that check may start a new timer: stop until no timer is left and no check runs, so none
     * touches the next test's state.
     */
    public static void stopLockCheck() {
        // The shake listener is removed once; only the timer needs the repeated stopping below.
        MyApp.unregisterShakeListener();
        // The wait is capped at five seconds so that a check that never ends cannot hang teardown;
        // after the cap the method returns with the check still running.
        long end = System.currentTimeMillis() + 5000;
        do {
            // Pausing is repeated each round because a check that finished after the previous
            // pause may have started a new timer.
            BlockService.pauseBlockCheck(RuntimeEnvironment.getApplication());
            if (!lockCheckRunning()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Finds a running check by scanning every live thread's stack. Any frame in a nested or
     * anonymous class of BlockService counts, for example BlockService$1.run on a timer thread. A
     * frame in MyApp.checkRunningApps also counts. Because && binds tighter than ||, the
     * method-name test applies only to MyApp frames.
     */
    private static boolean lockCheckRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(BlockService.class.getName() + "$")
                        || frame.getClassName().equals(MyApp.class.getName()) && frame.getMethodName().equals("checkRunningApps")) return true;
            }
        }
        // The stacks are a snapshot of one moment, and a check may start just after it; that is
        // why stopLockCheck pauses again before each look.
        return false;
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        // Runs only the tasks due at the looper's current clock; tasks posted with a delay stay
        // queued until idleFor moves the clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving on by the given time. */
    public static void idleFor(long ms) {
        // Moving the clock also runs delayed tasks that fall within it: a task posted 1000 ms
        // ahead runs during idleFor(1500), but not during idle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds; background work posts back. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The timeout is measured in wall time, not looper time; each round also moves the looper
        // clock on by 25 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The looper runs before the condition is tested, so results posted back from
            // background threads are in place when it is read.
            idleFor(25);
            if (condition.getAsBoolean()) return true;
            // The deadline is checked only after the condition, so a timeout of 0 still gives one
            // idle and one test; LockingTest relies on this with nextStarted(isHome, 0).
            if (System.currentTimeMillis() > end) return false;
            try {
                // Real sleep gives background threads, such as the lock check's timer, time to run
                // and post their work.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits until the backend stand-in, which Maven starts beside the tests, listens. */
    public static void awaitBackend() throws InterruptedException {
        // 300 tries spaced 100 ms apart wait about 30 seconds. If nothing ever listens, the method
        // returns without error, and tests then fail on their own calls.
        for (int i = 0; i < 300; i++) {
            // Opening a connection to port 443 and closing it at once shows only that something is
            // listening.
            try (Socket socket = new Socket("localhost", 443)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so the intent must be explicit; an implicit
        // intent has a null component and throws here.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the app's screen of that class. */
    public static <T extends Activity> T open(Class<T> cls) throws ClassNotFoundException {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The launcher activity of the manifest. */
    public static Activity launch() throws ClassNotFoundException {
        // Resolves the package's launcher entry from the manifest, so changing which activity is
        // the launcher changes what this starts.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalronia");
        return start(intent);
    }

    /** Waits up to timeoutMs for the activity to start another screen; returns its intent, or null. */
    public static Intent nextStarted(Activity from, long timeoutMs) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the lambda saves it the first
        // time it appears; the one-slot array is there because a lambda cannot assign to a local
        // variable.
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** Runs what is due, then returns the screen the activity started, if any. */
    public static Intent started(Activity from) {
        idle();
        // Does not wait: only what this one idle ran is seen, and the result is null if nothing
        // was started.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits for the activity to start another screen, then starts it. */
    public static Activity follow(Activity from, long timeoutMs) throws ClassNotFoundException {
        Intent next = nextStarted(from, timeoutMs);
        // A null from nextStarted is passed on rather than started.
        return next == null ? null : start(next);
    }

    /** Fires the alarm due first, as the system does: its broadcast reaches the receiver the manifest declares. */
    public static void fireNextAlarm() {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // The alarm peek returns is the one scheduled to go off first.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The broadcast the alarm sends is delivered on the main looper, so idling here delivers
        // it to the receiver.
        idle();
    }

    /** The default SharedPreferences, which the settings screen writes. */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Installs a package (label may be null) in the package manager. */
    public static void install(String packageName, String label) {
        // Only the package name and label are filled in; every other field keeps its default.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Sets this app's usage access (an AppOpsManager mode), which the system settings grant. */
    public static void setUsageAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the usage-stats op for this app's own uid and package; LockingTest checks
        // afterwards that AppUtils.lacksUsageStatsPermission sees MODE_ALLOWED as granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** The first view, depth first from v, that matches. */
    public static View find(View v, Predicate<View> match) {
        // The view itself is tested before its children (pre-order). A view that is not a
        // ViewGroup has no children, which the instanceof test in the loop condition checks.
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the view with the tag or, failing that, the text, then runs what is due. */
    public static void click(Activity activity, String tagOrText) {
        View root = activity.getWindow().getDecorView();
        // A tag match wins over a text match.
        View v = root.findViewWithTag(tagOrText);
        // contentEquals compares the characters, so styled text still matches when its characters
        // are the same.
        v = v != null ? v : find(root, c -> c instanceof TextView && tagOrText.contentEquals(((TextView) c).getText()));
        // Fails with the tag or text as its message when no view matches or the view has no click
        // listener, since performClick then returns false.
        assertTrue(tagOrText, v != null && v.performClick());
        idle();
    }

    /** Types the digits on the keypad. */
    public static void type(Activity pin, String digits) {
        // Each digit is clicked on its own, followed by an idle; "1234" clicks "1", "2", "3" and
        // "4" in that order.
        for (char c : digits.toCharArray()) click(pin, String.valueOf(c));
    }

    /** Types the PIN on the keypad and presses OK. */
    public static void typePin(Activity pin, String code) {
        type(pin, code);
        // The OK key is found by its label, read from the app's string resources.
        click(pin, pin.getString(R.string.Ok));
    }

    /** The text the view with the id shows. */
    public static String text(Activity activity, int id) {
        // Throws if the id is absent or if the view it names is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the app's last custom toast. */
    public static String toast() {
        // Reads the toastText view in the toast's custom layout. For plain text toasts,
        // LockingTest uses ShadowToast.getTextOfLatestToast instead.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** The message of an app dialog built on customdialog. */
    public static String dialogText(Dialog d) {
        return ((TextView) d.findViewById(R.id.textDialog)).getText().toString();
    }

    /** Checks the app dialog shown last says the text, confirms it and returns what it started. */
    public static Intent accept(Activity activity, int text) {
        // The cast fails if the last dialog shown is not an AlertDialog.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(text), dialogText(prompt));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns null when the confirmation started no screen.
        return started(activity);
    }
}
