/*
 * Tests the app's locking from start to finish under Robolectric. Every test begins from
 * Driver.reset, with WhatsApp installed and locked, a PIN stored and usage access allowed. It then
 * puts apps in front through usage events and watches for what the locker does in return: the PIN
 * screen, the home screen, or a stopped service. The lock check runs on a BlockService timer
 * thread, so front hands its events to that thread, and nextStarted polls the main looper until
 * results post back. Services, jobs, alarms and broadcasts are driven by hand as the system would
 * drive them, and tearDown stops the check so it cannot reach into the next test.
 */
package com.zalronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import com.zalronia.blockmanager.BlockService;
import com.zalronia.blockmanager.JobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

/** The locker at work: the block check, the PIN screen it opens, relocking and hidden notifications. */
@RunWith(RobolectricTestRunner.class)
public class LockingTest {

    static final String WHATSAPP = "com.whatsapp";
    static final String PIN = "1234";
    static Context ctx;
    /**
     * Static, so it survives from test to test and event times keep rising across the whole run.
     */
    private static long lastEvent;

    /** A fresh install with WhatsApp locked, a PIN set, usage access granted and the built-in config. */
    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new application, but static fields persist, which is why
        // reset follows.
        ctx = RuntimeEnvironment.getApplication();
        Driver.reset();
        // Fetched a moment ago, so the built-in config stays in use.
        AppPreferences.setTimeConfig(ctx, System.currentTimeMillis());

        // Installed with no label; being in the package manager is all the locker needs.
        Driver.install(WHATSAPP, null);
        AppPreferences.addLockedApp(ctx, WHATSAPP);
        // The PIN goes under entryCode in the default preferences, where the settings screen keeps
        // it.
        Driver.prefs().edit().putString("entryCode", PIN).commit();
        Driver.setUsageAccess(AppOpsManager.MODE_ALLOWED);
    }

    @After
    public void tearDown() {
        Driver.stopLockCheck();
    }

    @Test
    public void lockedAppInFrontOpensPinScreenAndRightPinLetsItRun() throws Exception {
        // Confirms that the mode set in setUp is what the app reads as granted.
        assertFalse(AppUtils.lacksUsageStatsPermission(ctx));
        Driver.open(MainActivity.class);
        // SDK 35 >= JobSch_From 26: the locker starts through the job.
        JobInfo job = jobs().getPendingJob(1);
        // The job has id 1, and JobService runs it.
        assertEquals(JobService.class.getName(), job.getService().getClassName());
        // Nothing watches the front app until the job has started BlockService.
        runJob();

        front(WHATSAPP);
        // Other screens started along the way, such as the main screen's, are skipped until a PIN
        // screen with goWhats appears.
        Intent lock = nextStarted(LockingTest::isPin, 5000);
        assertNotNull(lock);
        StartActivity pin = Driver.start(lock);
        Driver.typePin(pin, PIN);
        assertTrue(pin.isFinishing());
        // A right PIN records both the allowance and the time of the unlock.
        assertTrue(AppPreferences.isAllowRunningWhats(ctx));
        assertTrue(System.currentTimeMillis() - AppPreferences.getTimeLastUnlock(ctx) < 5000);
        // Mode 0 ("now"): the check moves to the auto period.
        assertEquals(ConfigManager.getInstance(ctx).getAutoMillis(), BlockService.checkPeriod);
    }

    @Test
    public void tickingAnAppWithNothingInFrontOpensNoPinScreenUntilALockedAppComes() throws Exception {
        // The test starts with nothing locked, so that ticking the list is what locks WhatsApp.
        AppPreferences.removeLockedApp(ctx, WHATSAPP);
        MainActivity main = Driver.open(MainActivity.class);
        ListView list = main.findViewById(R.id.lstApps);
        list.getChildAt(0).findViewById(R.id.imgBtn).performClick();
        // Locked apps are stored as one string with each package after a ';', so a single app
        // gives ";com.whatsapp".
        assertEquals(";" + WHATSAPP, AppPreferences.getLockedAppsString(ctx));
        runJob();
        // With no locked app in front, no PIN screen comes within 1.5 s.
        assertNull(nextStarted(LockingTest::isPin, 1500));

        front(WHATSAPP);
        assertNotNull(nextStarted(LockingTest::isPin, 5000));
    }

    @Test
    public void defaultConfigRelaxesCheckAfterUnlockAndAlarmsEveryMinute() throws Exception {
        // Unlike mode 0 in the first test, this mode makes an unlock set checkPeriod to lockDelay.
        AppPreferences.setMode(ctx, 5);
        StartActivity pin = Driver.start(pinIntent());
        // Read right after the PIN screen starts, before any PIN has been typed.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
                (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals("com.zalronia.blockmanager.TimeAlarm",
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm repeats every 60000 ms, or one minute.
        assertEquals(60000, alarm.interval);
        Driver.typePin(pin, PIN);
        assertEquals(AppUtils.lockDelay, BlockService.checkPeriod);
    }

    @Test
    public void screenEventRelocksOnceDelayPassedAndClosesPinScreen() throws Exception {
        AppPreferences.setMode(ctx, 1);
        // Started twice, the locker still hears each screen event once.
        startBlockService().onStartCommand(new Intent(ctx, BlockService.class), 0, 2);
        // Only one ACTION_SCREEN_OFF receiver is registered even after the second start with
        // startId 2.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
        AppPreferences.setAllowRunningWhats(ctx, true, false);
        // The PIN screen is in front and the check has seen it.
        front(ctx.getPackageName());
        StartActivity pin = Driver.start(pinIntent());
        // Waits until the check's timer has read the event and recorded the app's own package as
        // being in front.
        assertTrue(Driver.idleUntil(() -> ctx.getPackageName().equals(BlockService.foregroundPackage), 5000));

        // Thirty seconds since the unlock is still inside the delay: screen off stops the timer
        // but leaves the allowance and the PIN screen in place.
        AppPreferences.setTimeLastUnlock(ctx, System.currentTimeMillis() - 30000);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(BlockService.isTimerRunning(ctx));
        assertTrue(AppPreferences.isAllowRunningWhats(ctx));
        assertFalse(pin.isFinishing());

        // At 61 s the delay has passed: user present restarts the timer, takes the allowance back,
        // sends the user home and closes the PIN screen.
        AppPreferences.setTimeLastUnlock(ctx, System.currentTimeMillis() - 61000);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(BlockService.isTimerRunning(ctx));
        assertFalse(AppPreferences.isAllowRunningWhats(ctx));
        // A timeout of 0 still runs one idle and one test.
        assertNotNull(nextStarted(LockingTest::isHome, 0));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void checkTakesAllowanceBackWithNoLockedAppInFrontExceptInShakeMode() throws Exception {
        // Mode -1 is the shake mode the test is named for; in it, the check must leave the
        // allowance alone.
        AppPreferences.setMode(ctx, -1);
        AppPreferences.setAllowRunningWhats(ctx, true, false);
        // The unlock was two minutes ago, well past any delay, so only the mode keeps the
        // allowance.
        AppPreferences.setTimeLastUnlock(ctx, System.currentTimeMillis() - 120000);
        front("com.android.chrome");
        watch();
        assertTrue(Driver.idleUntil(() -> "com.android.chrome".equals(BlockService.foregroundPackage), 5000));
        // The condition is never true, so this just lets the check run for one more second.
        Driver.idleUntil(() -> false, 1000);
        assertTrue(AppPreferences.isAllowRunningWhats(ctx));

        AppPreferences.setMode(ctx, 1);
        // The mode is changed while the check keeps running, and a later round takes the allowance
        // back.
        assertTrue(Driver.idleUntil(() -> !AppPreferences.isAllowRunningWhats(ctx), 5000));
    }

    @Test
    public void shakeOfThreeStrongPullsWithinHalfSecondRelocks() throws Exception {
        SensorManager sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager has no accelerometer until one is added; shake looks the
        // sensor up, so it must be added before the first event is sent.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AppPreferences.setMode(ctx, -1);
        startBlockService();
        AppPreferences.setAllowRunningWhats(ctx, true, false);

        shake(sensors);
        long first = System.currentTimeMillis();
        // Waits more than 550 ms of real time after the first pull, past the half-second window.
        Driver.idleUntil(() -> System.currentTimeMillis() - first > 550, 2000);
        // A pull after 500 ms clears the count without counting; the next two count one and two.
        shake(sensors);
        shake(sensors);
        shake(sensors);
        // The count stands at two, one short of three, so nothing has been relocked yet.
        assertTrue(AppPreferences.isAllowRunningWhats(ctx));
        assertNull(nextStarted(LockingTest::isHome, 0));

        // The third pull counted inside the window relocks: the allowance is taken back, the user
        // is sent home and a toast shows the app name.
        shake(sensors);
        assertFalse(AppPreferences.isAllowRunningWhats(ctx));
        assertNotNull(nextStarted(LockingTest::isHome, 0));
        assertEquals(ctx.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsStoreAndInstallerLockOnlyInTheirModes() throws Exception {
        front("com.android.settings");
        watch();
        // Waits until the check has seen Settings in front; with the default preferences, no PIN
        // screen follows.
        assertTrue(Driver.idleUntil(() -> "com.android.settings".equals(BlockService.foregroundPackage), 5000));
        assertNull(nextStarted(LockingTest::isPin, 1000));

        // All three modes are switched on while Settings is still in front, so the running check
        // now locks it.
        Driver.prefs().edit().putBoolean("settingsMode", true).putBoolean("gplayMode", true)
                .putBoolean("uninstallMode", true).commit();
        Intent lock = nextStarted(LockingTest::isPin, 5000);
        // Each round checks that the last lock came, puts the next app in front, starts the PIN
        // screen for the last lock and waits for the next one: the store first, then the
        // installer.
        for (String next : new String[]{"com.android.vending", "com.android.packageinstaller"}) {
            assertNotNull(lock);
            front(next);
            // The PIN screen coming up allows the next launch.
            Driver.start(lock);
            lock = nextStarted(LockingTest::isPin, 5000);
        }
        assertNotNull(lock);
    }

    @Test
    public void notificationsOfLockedAppsHiddenWhileHidingIsOn() throws Exception {
        // setupService creates the listener service, and tests then pass notifications to it by
        // hand.
        NotificationService service = Robolectric.setupService(NotificationService.class);
        Notification note = new Notification.Builder(ctx, "chat").setSmallIcon(R.drawable.icon)
                .setPriority(Notification.PRIORITY_HIGH).build();
        // Both packages get the same high-priority notification; only the package differs.
        shadowOf(service).addActiveNotification(WHATSAPP, 1, note);
        shadowOf(service).addActiveNotification("com.android.chrome", 2, note);
        postAll(service);
        // With hiding off, both notifications stay.
        assertEquals(2, service.getActiveNotifications().length);

        Driver.prefs().edit().putBoolean("notificationCancel", true).commit();
        postAll(service);
        // Moves the looper on 100 ms so that posted and delayed work from the hiding path runs.
        Driver.idleFor(100);
        StatusBarNotification[] left = service.getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals("com.android.chrome", left[0].getPackageName());
        Notification shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(12312);
        assertEquals(ctx.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void restartBroadcastStartsOrStopsLockerToMatchState() throws Exception {
        // Built from an explicit intent, then created and started with startId 1.
        ServiceController<BlockService> service = Robolectric.buildService(BlockService.class,
                new Intent(ctx, BlockService.class)).create().startCommand(0, 1);
        // Its foreground notification opens the app.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        // Takes the first screen started, whatever it is.
        assertEquals(FirstActivity.class.getName(), nextStarted(i -> true, 1000).getComponent().getClassName());

        // Jobs are cancelled first, so the pending job asserted below must have been scheduled
        // again after the destroy.
        jobs().cancelAll();
        service.destroy();
        // 1.5 s of looper time lets the restart that follows the destroy run.
        Driver.idleFor(1500);
        assertNotNull(jobs().getPendingJob(1));
        assertTrue(BlockService.isTimerRunning(ctx));

        // With no locked app left, removing the task stops the service, and no timer remains.
        AppPreferences.removeLockedApp(ctx, WHATSAPP);
        startBlockService().onTaskRemoved(new Intent());
        Driver.idleFor(1500);
        assertEquals(BlockService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        assertFalse(BlockService.isTimerRunning(ctx));
    }

    @Test
    public void belowTheJobLevelRestartBroadcastsKeepOneRestarterRegistered() throws Exception {
        // The path is relative, so it resolves against the working directory and the tests must
        // run from the module's root.
        String config = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config.json")), "UTF-8");
        // Raising JobSch_From above SDK 35 takes the path without jobs. replace needs this exact
        // text, a single space included; if the file's spacing differs, nothing is replaced.
        ConfigManager.getInstance(ctx).accept(config.replace("\"JobSch_From\": 26", "\"JobSch_From\": 99"));
        Intent restart = new Intent("com.zalronia.restarter");
        // The manifest's receivers are counted first, so the assert below counts only the ones
        // registered while the app runs.
        int manifest = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(restart).size();
        // Three broadcasts leave one extra receiver: the restarter is registered once, not once
        // per broadcast.
        for (int i = 0; i < 3; i++) {
            broadcast(restart.getAction());
            Driver.idleFor(1000);
        }
        assertEquals(manifest + 1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(restart).size());
        assertEquals(BlockService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void timeAlarmRecyclesServiceThenKeepsItChecked() {
        AppUtils.setAlarm(ctx, false);
        // Restart_Interval (720 min) has passed since the last stop: the service is stopped.
        Driver.fireNextAlarm();
        assertEquals(BlockService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        assertTrue(System.currentTimeMillis() - AppPreferences.getStopSrvTime(ctx) < 5000);

        // The jobs are cancelled, and a second alarm inside the restart interval then stops
        // nothing; instead it brings back the job and the timer.
        jobs().cancelAll();
        Driver.fireNextAlarm();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertNotNull(jobs().getPendingJob(1));
        assertTrue(BlockService.isTimerRunning(ctx));
    }

    private static void postAll(NotificationService service) {
        // The array is taken before the loop, so notifications cancelled during it do not change
        // what is visited.
        for (StatusBarNotification sbn : service.getActiveNotifications()) service.onNotificationPosted(sbn);
    }

    /** One stroke of the phone along x: a strong pull, then back. */
    private static void shake(SensorManager sensors) {
        Sensor acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // One pull of +20 along x and one of -20 back, each sent to every registered listener.
        for (float x : new float[]{20, -20}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(acc).setValues(new float[]{x, 0, 0}).build());
        }
    }

    static JobScheduler jobs() {
        return (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Runs the scheduled job as the system would, then starts the service it asks for. */
    static BlockService runJob() {
        JobService job = Robolectric.setupService(JobService.class);
        // The job goes on while the locker runs.
        assertTrue(job.onStartJob(new JobParameters(null, null, 1, new PersistableBundle(), new Bundle(), null, 0,
                true, false, false, null, null, null)));
        // Starting the job must have asked for BlockService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BlockService.class.getName(), started.getComponent().getClassName());
        // The service is built from the intent the job sent, so it runs with exactly what was
        // asked for.
        return Robolectric.buildService(BlockService.class, started).create().startCommand(0, 1).get();
    }

    static BlockService startBlockService() {
        return Robolectric.buildService(BlockService.class, new Intent(ctx, BlockService.class))
                .create().startCommand(0, 1).get();
    }

    /** The locker running with the screen on. */
    static void watch() {
        startBlockService();
        // User present tells the locker the screen is on and unlocked.
        broadcast(Intent.ACTION_USER_PRESENT);
    }

    static void broadcast(String action) {
        // sendBroadcast queues delivery on the main looper, and the idle then delivers it.
        ctx.sendBroadcast(new Intent(action));
        Driver.idle();
    }

    /**
     * The app the usage events show in front, each event later than the one before. While the lock
     * check runs, the event is added on its timer thread, so adding never races the check's reading.
     */
    static void front(String pkg) throws InterruptedException {
        // Takes the current time, or one past the last event, whichever is later; two calls in the
        // same millisecond 1000 give 1000 and 1001.
        lastEvent = Math.max(System.currentTimeMillis(), lastEvent + 1);
        long at = lastEvent;
        Runnable add = () -> shadowOf((UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, at, UsageEvents.Event.ACTIVITY_RESUMED);
        // Reads BlockService's private static timer. If it is null, no check is running, so the
        // event is added at once.
        Timer check = ReflectionHelpers.getStaticField(BlockService.class, "timer");
        if (check == null) {
            add.run();
            return;
        }
        CountDownLatch added = new CountDownLatch(1);
        // java.util.Timer runs its tasks one at a time on a single thread, so this task waits
        // until the check in progress has finished.
        check.schedule(new TimerTask() {
            @Override
            public void run() {
                add.run();
                added.countDown();
            }
        }, 0);
        // If the timer has been cancelled, schedule throws IllegalStateException before this
        // point, so await never waits on a task that will not run.
        added.await();
    }

    static Intent pinIntent() {
        // isPin matches on this same extra.
        return new Intent(ctx, StartActivity.class).putExtra("goWhats", true);
    }

    static boolean isPin(Intent i) {
        return i.getComponent() != null && i.getComponent().getClassName().equals(StartActivity.class.getName())
                && i.getBooleanExtra("goWhats", false);
    }

    static boolean isHome(Intent i) {
        return i.hasCategory(Intent.CATEGORY_HOME);
    }

    /** The next started activity that matches, waiting up to ms; others are passed over. */
    static Intent nextStarted(Predicate<Intent> match, long ms) {
        Intent[] hit = new Intent[1];
        Driver.idleUntil(() -> {
            Intent i;
            // Started activities that do not match are consumed and dropped. Once one matches,
            // draining stops, so later intents stay queued for later calls.
            while (hit[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (match.test(i)) hit[0] = i;
            }
            return hit[0] != null;
        }, ms);
        return hit[0];
    }
}
