/*
 * Tests the PIN screen, StartActivity, under Robolectric, with the prefs as the state that all the
 * steps share. Those prefs are entryCode, recoverQuestion, recoverCode, and the rate-prompt values
 * revstatus and reviewed. The tests cover setting a first PIN with confirmation, a wrong PIN that
 * shows a toast and takes a front-camera photo, PIN recovery through the security question, and
 * the unlock counts that show the rate prompt. unlockAfter presets revstatus, opens a fresh PIN
 * screen with a known PIN, unlocks, and checks that the counter went up by one. It keeps the
 * screen in currentPin so the test can follow it to the main screen.
 */
package com.zalronia;

import static com.zalronia.Driver.click;
import static com.zalronia.Driver.dialogText;
import static com.zalronia.Driver.find;
import static com.zalronia.Driver.idle;
import static com.zalronia.Driver.open;
import static com.zalronia.Driver.prefs;
import static com.zalronia.Driver.text;
import static com.zalronia.Driver.toast;
import static com.zalronia.Driver.type;
import static com.zalronia.Driver.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** The PIN screen: first PIN, unlock, intruder photo, PIN recovery and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class PinScreenTest {

    @Before
    public void setUp() {
        // Runs before every test so each one starts from Driver.reset's state, with no PIN and no
        // counters left from earlier tests.
        Driver.reset();
    }

    /** The app shows one toast per 2 s; waits until the next one may show. */
    private static void toastGone() {
        // Reads AppUtils' static toastShowing flag by reflection and polls for up to 4000 ms until
        // it clears. Otherwise the next toast the test waits for would be held back.
        assertTrue(Driver.idleUntil(() -> !ReflectionHelpers.<Boolean>getStaticField(AppUtils.class, "toastShowing"), 4000));
    }

    private Activity unlockScreen(String pin) throws Exception {
        // Storing the PIN before opening puts the screen in unlock mode.
        prefs().edit().putString("entryCode", pin).commit();
        return open(StartActivity.class);
    }

    @Test
    public void firstRunSetsPinAfterMismatchAndOpensMain() throws Exception {
        // No PIN is stored here, so the launcher leads to the PIN screen in set mode.
        Activity pin = Driver.follow(Driver.launch(), 10000);
        type(pin, "1234");
        // The first full entry switches the prompt to the confirm step.
        assertEquals(pin.getString(R.string.confirmPass), text(pin, R.id.txtDefault));
        type(pin, "1243");
        assertEquals(pin.getString(R.string.passNotMatch), toast());
        // A mismatch goes back to the set step with an empty entry field, and nothing is stored.
        assertEquals(pin.getString(R.string.setPass), text(pin, R.id.txtDefault));
        assertEquals("", text(pin, R.id.entry));
        assertNull(prefs().getString("entryCode", null));

        type(pin, "1234");
        type(pin, "1234");
        // Two matching entries store the PIN and move on to the main screen.
        assertEquals("1234", prefs().getString("entryCode", null));
        assertTrue(Driver.follow(pin, 5000) instanceof MainActivity);
    }

    @Test
    public void wrongPinWarnsAndPhotographsIntruderThenRightPinUnlocks() throws Exception {
        // The front-camera feature is declared, and two cameras are added: id 0 with the default
        // facing and id 1 facing front. The photo below must come from id 1, so the front camera
        // is chosen by its facing, not by its index.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        prefs().edit().putString("entryCode", "1234").commit();
        ActivityController<StartActivity> screen = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity pin = screen.get();
        // Without the camera permission: no photo.
        typePin(pin, "1111");
        assertEquals(pin.getString(R.string.passwordIncorrect), toast());
        assertEquals("", text(pin, R.id.entry));
        // With no camera permission no photo is taken, and getPhotoFiles returns null rather than
        // an empty list.
        assertNull(AppUtils.getPhotoFiles(pin));

        // Waits out the first toast so the second passwordIncorrect toast can show.
        toastGone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        typePin(pin, "1111");
        assertEquals(pin.getString(R.string.passwordIncorrect), toast());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // ShadowCamera hands the jpeg callback an empty array, which Robolectric's (legacy)
        // BitmapFactory still decodes to a blank bitmap: the app saves that.
        List<File> photos = AppUtils.getPhotoFiles(pin);
        assertEquals(1, photos.size());
        // Saved photos are named Picture_ followed by 14 digits, in the intruder folder.
        assertTrue(photos.get(0).getPath().matches(".*/data/zalronia/Picture_\\d{14}\\.jpg"));
        assertTrue(photos.get(0).length() > 0);
        // Leaving the screen gives the camera back.
        Camera camera = pin.camera;
        screen.pause();
        assertTrue(shadowOf(camera).isReleased());
        // Resumed so the same screen can take the correct PIN next.
        screen.resume();

        typePin(pin, "1234");
        assertTrue(Driver.follow(pin, 5000) instanceof MainActivity);
    }

    @Test
    public void forgottenPinIsRecoveredWithTheSecurityAnswer() throws Exception {
        Activity pin = unlockScreen("4321");
        click(pin, pin.getString(R.string.forgotPin));
        // With no security question stored, the forgot-PIN link only shows a toast.
        assertEquals(pin.getString(R.string.noSecurityQuestion), toast());

        // Any entry of the questions array will do; the dialog must show exactly the stored
        // question.
        String question = pin.getResources().getStringArray(R.array.questions)[1];
        prefs().edit().putString("recoverQuestion", question).putString("recoverCode", "Lima").commit();
        assertEquals(pin.getString(R.string.answerIncorrect), recover(question, "Quito"));
        // The yourPassword text holds a {PIN} placeholder, which the reply fills with the stored
        // PIN.
        assertEquals(pin.getString(R.string.yourPassword).replace("{PIN}", "4321"), recover(question, "Lima"));
    }

    /** Asks for the PIN with the answer on a new PIN screen; returns the reply shown. */
    private String recover(String question, String answer) throws Exception {
        // A fresh PIN screen for each try keeps the dialogs of an earlier try out of the way.
        Activity pin = open(StartActivity.class);
        click(pin, pin.getString(R.string.forgotPin));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(ask).getMessage().toString());
        ((EditText) find(ask.getWindow().getDecorView(), v -> v instanceof EditText)).setText(answer);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The reply is read from the latest dialog after the answer is checked.
        return dialogText(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptOnThirdAndEverySixthUnlockUntilReviewed() throws Exception {
        // 3rd unlock: the prompt; "No" goes on to the main screen.
        AlertDialog rate = unlockAfter(2);
        // With revstatus preset to 2 the unlock is the third, and it shows the rate prompt.
        assertEquals(currentPin.getString(R.string.reviewDlgTitle), shadowOf(rate).getTitle().toString());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Driver.follow(currentPin, 5000) instanceof MainActivity);
        // "No" doesn't mark the app as reviewed, so the prompt can come back later.
        assertFalse(prefs().getBoolean("reviewed", false));
        // 5th: none.
        assertNull(unlockAfter(4));
        // 6th: the prompt; rating opens the store and ends the prompts.
        rate = unlockAfter(5);
        // Rating on the 6th unlock opens the store listing and sets reviewed.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(currentPin).getNextStartedActivity();
        assertEquals("market://details?id=com.zalronia", store.getDataString());
        // After reviewed is set, the 12th unlock shows no prompt.
        assertTrue(prefs().getBoolean("reviewed", false));
        assertNull(unlockAfter(11));
        // From the 16th on, the prompt also offers "don't ask again".
        prefs().edit().putBoolean("reviewed", false).commit();
        // Reviewed is cleared again so the 18th unlock shows the prompt with its third, neutral
        // button.
        rate = unlockAfter(17);
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(prefs().getBoolean("reviewed", false));
        assertTrue(Driver.follow(currentPin, 5000) instanceof MainActivity);
        // The counter still went up once for the unlock that showed the prompt, from 17 to 18.
        assertEquals(18, prefs().getInt("revstatus", 0));
    }

    /**
     * The PIN screen from the latest unlockAfter call, kept so tests can press prompt buttons and
     * follow it.
     */
    private Activity currentPin;

    /** Unlocks with the right PIN after the given number of unlocks; returns the rate prompt shown, if any. */
    private AlertDialog unlockAfter(int unlocks) throws Exception {
        // Presets the unlock count, so the coming unlock is number unlocks + 1.
        prefs().edit().putInt("revstatus", unlocks).commit();
        // Clearing the dialog record means a null result below truly means no prompt this time.
        ShadowAlertDialog.reset();
        currentPin = unlockScreen("2580");
        typePin(currentPin, "2580");
        // Every correct unlock raises revstatus by one, whether or not a prompt shows.
        assertEquals(unlocks + 1, prefs().getInt("revstatus", 0));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Without a prompt the screen must go on to the main screen by itself.
        if (d == null) assertTrue(Driver.follow(currentPin, 5000) instanceof MainActivity);
        return d;
    }
}
