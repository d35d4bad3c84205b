package com.zalronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalronia.blockmanager.BlockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

/** The PIN screen: first PIN, unlock, intruder photo, PIN recovery and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class PinScreenTest {

    /** Each test is a fresh process: the app's singletons and its toast gate start anew. */
    @Before
    public void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{ConfigManager.class, CrashReporter.class, AdNetworkManager.class, HouseLoader.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(AppUtils.class, "toastShowing", false);
        BlockService.pauseBlockCheck(RuntimeEnvironment.getApplication());
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view with the tag or, failing that, the text. */
    static void click(Activity a, String tagOrText) {
        View root = a.getWindow().getDecorView();
        View v = root.findViewWithTag(tagOrText);
        v = v != null ? v : find(root, c -> c instanceof TextView && tagOrText.contentEquals(((TextView) c).getText()));
        assertTrue(tagOrText, v != null && v.performClick());
        idle();
    }

    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) return found;
        }
        return null;
    }

    /** Types the digits on the keypad. */
    static void type(Activity pin, String digits) {
        for (char c : digits.toCharArray()) click(pin, String.valueOf(c));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the app's last custom toast. */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** The app shows one toast per 2 s; waits until the next one may show. */
    static void toastGone() throws Exception {
        Field f = AppUtils.class.getDeclaredField("toastShowing");
        f.setAccessible(true);
        assertTrue(Driver.idleUntil(() -> {
            try {
                return !f.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 4000));
    }

    /** The message of an app dialog built on customdialog. */
    static String dialogText(Dialog d) {
        return ((TextView) d.findViewById(R.id.textDialog)).getText().toString();
    }

    /** Checks the app dialog shown last says the text, confirms it and returns what it started. */
    static Intent accept(Activity a, int text) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(text), dialogText(prompt));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> cls) throws Exception {
        return Driver.start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    private Activity unlockScreen(String pin) throws Exception {
        prefs().edit().putString("entryCode", pin).commit();
        return open(StartActivity.class);
    }

    @Test
    public void firstRunSetsPinAfterMismatchAndOpensMain() throws Exception {
        Activity pin = Driver.follow(Driver.launch(), 10000);
        type(pin, "1234");
        assertEquals(pin.getString(R.string.confirmPass), text(pin, R.id.txtDefault));
        type(pin, "1243");
        assertEquals(pin.getString(R.string.passNotMatch), toast());
        assertEquals(pin.getString(R.string.setPass), text(pin, R.id.txtDefault));
        assertEquals("", text(pin, R.id.entry));
        assertNull(prefs().getString("entryCode", null));

        type(pin, "1234");
        type(pin, "1234");
        assertEquals("1234", prefs().getString("entryCode", null));
        assertTrue(Driver.follow(pin, 5000) instanceof MainActivity);
    }

    @Test
    public void wrongPinWarnsAndPhotographsIntruderThenRightPinUnlocks() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        Activity pin = unlockScreen("1234");
        // Without the camera permission: no photo.
        type(pin, "1111");
        click(pin, pin.getString(R.string.Ok));
        assertEquals(pin.getString(R.string.passwordIncorrect), toast());
        assertEquals("", text(pin, R.id.entry));
        assertNull(AppUtils.getPhotoFiles(pin));

        toastGone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        type(pin, "1111");
        click(pin, pin.getString(R.string.Ok));
        assertEquals(pin.getString(R.string.passwordIncorrect), toast());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // ShadowCamera hands the jpeg callback an empty array, which Robolectric's (legacy)
        // BitmapFactory still decodes to a blank bitmap: the app saves that.
        List<File> photos = AppUtils.getPhotoFiles(pin);
        assertEquals(1, photos.size());
        assertTrue(photos.get(0).getPath().matches(".*/data/zalronia/Picture_\\d{14}\\.jpg"));
        assertTrue(photos.get(0).length() > 0);

        type(pin, "1234");
        click(pin, pin.getString(R.string.Ok));
        assertTrue(Driver.follow(pin, 5000) instanceof MainActivity);
    }

    @Test
    public void forgottenPinIsRecoveredWithTheSecurityAnswer() throws Exception {
        Activity pin = unlockScreen("4321");
        click(pin, pin.getString(R.string.forgotPin));
        assertEquals(pin.getString(R.string.noSecurityQuestion), toast());

        String question = pin.getResources().getStringArray(R.array.questions)[1];
        prefs().edit().putString("recoverQuestion", question).putString("recoverCode", "Lima").commit();
        assertEquals(pin.getString(R.string.answerIncorrect), recover(question, "Quito"));
        assertEquals(pin.getString(R.string.yourPassword).replace("{PIN}", "4321"), recover(question, "Lima"));
    }

    /** Asks for the PIN with the answer on a new PIN screen; returns the reply shown. */
    private String recover(String question, String answer) throws Exception {
        Activity pin = open(StartActivity.class);
        click(pin, pin.getString(R.string.forgotPin));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(ask).getMessage().toString());
        ((EditText) find(ask.getWindow().getDecorView(), v -> v instanceof EditText)).setText(answer);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialogText(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptOnThirdAndEverySixthUnlockUntilReviewed() throws Exception {
        // 3rd unlock: the prompt; "No" goes on to the main screen.
        AlertDialog rate = unlockAfter(2);
        assertEquals(currentPin.getString(R.string.reviewDlgTitle), shadowOf(rate).getTitle().toString());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Driver.follow(currentPin, 5000) instanceof MainActivity);
        assertFalse(prefs().getBoolean("reviewed", false));
        // 5th: none.
        assertNull(unlockAfter(4));
        // 6th: the prompt; rating opens the store and ends the prompts.
        rate = unlockAfter(5);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(currentPin).getNextStartedActivity();
        assertEquals("market://details?id=com.zalronia", store.getDataString());
        assertTrue(prefs().getBoolean("reviewed", false));
        assertNull(unlockAfter(11));
        // From the 16th on, the prompt also offers "don't ask again".
        prefs().edit().putBoolean("reviewed", false).commit();
        rate = unlockAfter(17);
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(prefs().getBoolean("reviewed", false));
        assertTrue(Driver.follow(currentPin, 5000) instanceof MainActivity);
        assertEquals(18, prefs().getInt("revstatus", 0));
    }

    private Activity currentPin;

    /** Unlocks with the right PIN after the given number of unlocks; returns the rate prompt shown, if any. */
    private AlertDialog unlockAfter(int unlocks) throws Exception {
        prefs().edit().putInt("revstatus", unlocks).commit();
        ShadowAlertDialog.reset();
        currentPin = unlockScreen("2580");
        type(currentPin, "2580");
        click(currentPin, currentPin.getString(R.string.Ok));
        assertEquals(unlocks + 1, prefs().getInt("revstatus", 0));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null) assertTrue(Driver.follow(currentPin, 5000) instanceof MainActivity);
        return d;
    }
}
