/*
 * Drives the main screen under Robolectric through the shared Driver helpers. Each test starts
 * from Driver.reset, sets up installed packages, prefs, sensors or photo files, and reaches
 * MainActivity in one of two ways: through the launcher and PIN screen, or by building it
 * directly. It then clicks views and checks the stored prefs, the started intents and the dialogs.
 * mainViaLauncher is the common route: it grants the camera, stores a known PIN, waits for
 * ConfigManager to hold the server's lockable list, then types the PIN. Tests that build the
 * activity directly first give ConfigManager an edited copy of the config file so the lockable
 * list or the overlay request differs.
 */
package com.zalronia;

import static com.zalronia.Driver.accept;
import static com.zalronia.Driver.click;
import static com.zalronia.Driver.install;
import static com.zalronia.Driver.prefs;
import static com.zalronia.Driver.setUsageAccess;
import static com.zalronia.Driver.started;
import static com.zalronia.Driver.text;
import static com.zalronia.Driver.type;
import static com.zalronia.Driver.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The main screen: lockable apps, lock delay, access prompts, intruders, share, PIN change, debug. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The Robolectric application; shadowOf(app) grants permissions on it, and ConfigManager is
     * looked up through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test so each one starts from what Driver.reset restores, not from the
        // prefs, installs or dialogs of the test before.
        Driver.reset();
    }

    /** Launcher, PIN screen and unlock, once the server's config is in; returns the main screen. */
    private MainActivity mainViaLauncher() throws Exception {
        // The camera is granted first so the main screen's access prompts don't open on the camera
        // request; the first test asserts that no dialog shows at all.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Storing a PIN before launch makes the PIN screen ask to unlock rather than to set a
        // first PIN.
        prefs().edit().putString("entryCode", "1357").commit();
        // follow waits up to 10000 ms for the launcher to hand over to the next activity and
        // returns it.
        Activity pin = Driver.follow(Driver.launch(), 10000);
        // Typing the PIN before the config arrives would open a main screen built without the
        // lockable list, so this polls for up to 5000 ms and fails the test if the package never
        // shows up.
        assertTrue(Driver.idleUntil(() -> ConfigManager.getInstance(app).getConfig()
                .getLockablePackages().contains("com.android.chrome"), 5000));
        typePin(pin, "1357");
        // The correct PIN leads on to the main screen, which follow returns.
        return (MainActivity) Driver.follow(pin, 5000);
    }

    @Test
    public void installedLockableAppsAreLockedAndTheDelaySet() throws Exception {
        install("com.android.chrome", "Chrome");
        install("com.google.android.youtube", "YouTube");
        // Three packages are installed, but the list below expects two rows, so the one the config
        // doesn't name as lockable is left out.
        install("com.example.notes", "Notes");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so shake mode has a sensor to register on; the listener count
        // below shows when shake mode is on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity main = mainViaLauncher();

        ListView list = main.findViewById(R.id.lstApps);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Chrome", ((TextView) list.getChildAt(0).findViewById(R.id.txtApp)).getText());
        assertEquals("YouTube", ((TextView) list.getChildAt(1).findViewById(R.id.txtApp)).getText());
        View delay = main.findViewById(R.id.layMin);
        // The delay row stays hidden while no app is locked.
        assertEquals(View.GONE, delay.getVisibility());
        // All access is there and the server's config asks for no overlay: no prompt.
        assertNull(ShadowDialog.getLatestDialog());

        // Tapping the first row's lock icon locks only that package, shows the delay row and
        // starts it at the minDisable step.
        View toggle = list.getChildAt(0).findViewById(R.id.imgBtn);
        toggle.performClick();
        assertTrue(AppPreferences.getLockedAppList(main).contains("com.android.chrome"));
        assertFalse(AppPreferences.getLockedAppList(main).contains("com.google.android.youtube"));
        assertEquals(View.VISIBLE, delay.getVisibility());
        assertEquals(main.getString(R.string.minDisable), text(main, R.id.txtMins));

        // Shake is the lowest step, 60 minutes the highest.
        for (int i = 0; i < 2; i++) main.findViewById(R.id.btnSub).performClick();
        // Two taps down from minDisable end at -1 (shake). A single tap up from -1 returns to
        // minDisable, so the second tap down stops at -1, the lowest step.
        assertEquals(-1, AppPreferences.getMode(main));
        assertEquals(main.getString(R.string.shake), text(main, R.id.txtMins));
        // Shake mode registers exactly one sensor listener, and leaving it on the next tap up
        // removes the listener again.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        main.findViewById(R.id.btnAdd).performClick();
        assertEquals(main.getString(R.string.minDisable), text(main, R.id.txtMins));
        assertEquals(0, shadowOf(sensors).getListeners().size());
        main.findViewById(R.id.btnAdd).performClick();
        assertEquals("1 " + main.getString(R.string.minutes), text(main, R.id.txtMins));
        // One tap up from minDisable gives 1 minute, and nine more reach 60, so the steps above 1
        // minute are more than a minute apart; 60 is the stored mode.
        for (int i = 0; i < 9; i++) main.findViewById(R.id.btnAdd).performClick();
        assertEquals(60, AppPreferences.getMode(main));
        assertEquals("60 " + main.getString(R.string.minutes), text(main, R.id.txtMins));

        // Unlocking the only locked app hides the delay row again.
        toggle.performClick();
        assertFalse(AppPreferences.getLockedAppList(main).contains("com.android.chrome"));
        assertEquals(View.GONE, delay.getVisibility());
    }

    @Test
    public void appsWhoseNamesStartAlikeAreLockedAndUnlockedApart() throws Exception {
        // The config file is read as UTF-8 text so a second package can be spliced in right after
        // the first in the lockable list.
        String config = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config.json")), "UTF-8");
        // The edited config goes straight to ConfigManager, so no launcher or network wait is
        // needed before building the activity.
        ConfigManager.getInstance(app).accept(config.replace("com.android.chrome,", "com.android.chrome,com.android.chrome.beta,"));
        install("com.android.chrome.beta", "Chrome Beta");
        install("com.android.chrome", "Chrome");
        // Built directly with setup(), with no PIN screen in front of it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View list = main.findViewById(R.id.lstApps);
        // Rows are found by their label rather than by position, because the list order of the two
        // packages isn't fixed by this test.
        View beta = Driver.find(list, v -> v instanceof TextView && "Chrome Beta".contentEquals(((TextView) v).getText()));
        View chrome = Driver.find(list, v -> v instanceof TextView && "Chrome".contentEquals(((TextView) v).getText()));
        ((View) beta.getParent()).findViewById(R.id.imgBtn).performClick();
        ((View) chrome.getParent()).findViewById(R.id.imgBtn).performClick();
        // Locked packages are kept as one string in tap order, each name led by ';'. Locking the
        // longer name first and then the name it starts with checks that the two are stored as
        // separate entries.
        assertEquals(";com.android.chrome.beta;com.android.chrome", AppPreferences.getLockedAppsString(main));
        ((View) chrome.getParent()).findViewById(R.id.imgBtn).performClick();
        // Unlocking the shorter name must leave the longer one whole, so removal matches whole
        // entries, not prefixes.
        assertEquals(";com.android.chrome.beta", AppPreferences.getLockedAppsString(main));
    }

    @Test
    public void accessPromptsAskForCameraThenUsageAccessThenOverlay() throws Exception {
        // The server's config, here asking for the overlay.
        String config = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config.json")), "UTF-8");
        // Flipping Request_Overlay to 1 makes the config ask for the overlay, the last of the
        // three prompts.
        ConfigManager.getInstance(app).accept(config.replace("\"Request_Overlay\": 0", "\"Request_Overlay\": 1"));
        // With usage access ignored, the usage-access prompt has to appear after the camera
        // prompt.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // Accepting the permissions dialog leads to a runtime request whose first permission is
        // the camera.
        accept(main, R.string.permissionsText);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is handed to the activity's result callback as the system would, which moves
        // on to the usage-access prompt.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent usage = accept(main, R.string.needPermission);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.getAction());
        // The settings intent points at this app's own package entry.
        assertEquals("package:com.zalronia", usage.getDataString());

        // Back from the settings with usage access: the overlay is asked for.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming stands in for coming back from the settings screen; the access
        // check runs again on resume.
        controller.pause().resume();
        // With usage access now allowed, the screen stays open and moves on to the overlay prompt
        // instead of finishing.
        assertFalse(main.isFinishing());
        Intent overlay = accept(main, R.string.needOverlay);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.zalronia", overlay.getDataString());
    }

    @Test
    public void intrudersShareSettingsAndDebugScreen() throws Exception {
        // The app reads intruder photos from this folder under the external files dir; mkdirs must
        // create it, since Driver.reset leaves none.
        File dir = new File(app.getExternalFilesDir(null), "data/zalronia");
        assertTrue(dir.mkdirs());
        // Two empty files are enough for the intruder count, which reads only the file names.
        assertTrue(new File(dir, "Picture_20240101120000.jpg").createNewFile());
        assertTrue(new File(dir, "Picture_20240102120000.jpg").createNewFile());
        MainActivity main = mainViaLauncher();

        assertEquals(View.VISIBLE, main.findViewById(R.id.layIntruder).getVisibility());
        // The count shows as the number of photo files, "2" here.
        assertEquals("2", text(main, R.id.txtIntruder));
        click(main, main.getString(R.string.intruders));
        // started returns the last activity intent the main screen started.
        assertEquals(ImageZoomActivity.class.getName(), started(main).getComponent().getClassName());

        click(main, main.getString(R.string.share));
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share action is wrapped in a chooser whose title and inner SEND text both come from
        // string resources.
        assertEquals(main.getString(R.string.txt_compartir_titulo_ventana), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.txt_compartir), share.getStringExtra(Intent.EXTRA_TEXT));

        click(main, main.getString(R.string.settings));
        assertEquals(PreferencesFromXml.class.getName(), started(main).getComponent().getClassName());

        // A long press on the time row opens the debug screen, which Driver.start launches from
        // the recorded intent.
        main.findViewById(R.id.layTime).performLongClick();
        Activity debug = Driver.start(started(main));
        LinearLayout rows = debug.findViewById(R.id.layDebug);
        // The debug screen has exactly two key/value rows.
        assertEquals(2, rows.getChildCount());
        assertEquals("Inited Ads: ", debugKey(rows, "admob-interstitial-unlock"));
        assertEquals("Config: ", debugKey(rows, "com.android.chrome"));
    }

    /** The key of the debug row whose value shows the text. */
    private static CharSequence debugKey(View rows, String shown) {
        // Finds the value view whose text contains the given string, then reads the key from the
        // same parent row.
        View value = Driver.find(rows, v -> v.getId() == R.id.txtValue && ((TextView) v).getText().toString().contains(shown));
        return ((TextView) ((View) value.getParent()).findViewById(R.id.txtKey)).getText();
    }

    @Test
    public void pinIsChangedFromTheMainScreen() throws Exception {
        // The PIN-change entry opens StartActivity again, this time in set mode.
        MainActivity main = mainViaLauncher();
        click(main, main.getString(R.string.changePin));
        Activity pin = Driver.start(started(main));
        assertTrue(pin instanceof StartActivity);
        // txtDefault shown means the screen is asking for a new PIN rather than checking the old
        // one.
        assertEquals(View.VISIBLE, pin.findViewById(R.id.txtDefault).getVisibility());
        type(pin, "8642");
        // The second entry confirms the first, and only then is the new PIN stored.
        type(pin, "8642");
        assertEquals("8642", prefs().getString("entryCode", null));
        // After the change from the main screen, the PIN screen leads back to MainActivity.
        assertTrue(Driver.follow(pin, 5000) instanceof MainActivity);
    }
}
