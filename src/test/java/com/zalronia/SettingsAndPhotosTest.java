/*
 * Tests the settings screen, PreferencesFromXml, and the intruder photo viewer, ImageZoomActivity,
 * under Robolectric. tap finds a preference in the root adapter by key or title and clicks its
 * list row, so the same click handling as a real tap runs. The settings tests check which options
 * need a security answer, the notification-access round trip and the PIN change. The photo helpers
 * write real JPEGs with ImageIO into the intruder folder and set each file's modified time from
 * its name. shown maps the image bounds through the view matrix so that rotation and zoom can be
 * measured. The viewer test then checks the order, the rotation, the zoom, the swiping and
 * deletion until the viewer closes.
 */
package com.zalronia;

import static com.zalronia.Driver.accept;
import static com.zalronia.Driver.click;
import static com.zalronia.Driver.dialogText;
import static com.zalronia.Driver.idle;
import static com.zalronia.Driver.idleFor;
import static com.zalronia.Driver.open;
import static com.zalronia.Driver.prefs;
import static com.zalronia.Driver.text;
import static com.zalronia.Driver.toast;
import static com.zalronia.Driver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;

import com.zalronia.imagemanager.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/** The settings screen and the intruder photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndPhotosTest {

    @Before
    public void setUp() {
        // Runs before every test so each one starts from Driver.reset's state.
        Driver.reset();
    }

    private static PreferencesFromXml settings() throws Exception {
        // Idling after open lets the work the screen posts on opening finish, such as enabling
        // photo viewing, before the test reads it.
        PreferencesFromXml s = open(PreferencesFromXml.class);
        idle();
        return s;
    }

    /** Taps the preference with the key or title, as in the settings list. */
    private static void tap(PreferenceActivity s, String keyOrTitle) {
        PreferenceScreen screen = s.getPreferenceScreen();
        // Adapter positions match list rows, so performItemClick at index i runs the same handler
        // a tap on that row would.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Preference p = (Preference) screen.getRootAdapter().getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.contentEquals(p.getTitle())) {
                s.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails with the missing key or title when no preference matches.
        throw new AssertionError(keyOrTitle);
    }

    @Test
    public void protectedModesNeedTheSecurityAnswer() throws Exception {
        PreferencesFromXml s = settings();
        EditTextPreference answer = (EditTextPreference) s.findPreference("recoverCode");
        // The answer field stays disabled until a question is chosen.
        assertFalse(answer.isEnabled());
        // Without a security question, each protected mode shows the rememberPIN dialog and stays
        // off.
        for (String mode : new String[]{"uninstallMode", "settingsMode", "gplayMode"}) {
            tap(s, mode);
            assertEquals(mode, s.getString(R.string.rememberPIN), dialogText(ShadowDialog.getLatestDialog()));
            assertFalse(mode, prefs().getBoolean(mode, false));
            // Cleared so the next mode's check can't pass on the previous dialog.
            ShadowDialog.reset();
        }

        String question = s.getResources().getStringArray(R.array.questions)[0];
        ((ListPreference) s.findPreference("recoverQuestion")).setValue(question);
        // Choosing a question enables the answer field, makes the question its dialog title and
        // shows a toast asking for the answer.
        assertTrue(answer.isEnabled());
        assertEquals(question, answer.getDialogTitle());
        assertEquals(s.getString(R.string.compleateAnswer), toast());
        // A question alone isn't enough: with no answer the mode still refuses.
        tap(s, "uninstallMode");
        assertEquals(s.getString(R.string.rememberPIN), dialogText(ShadowDialog.getLatestDialog()));
        assertFalse(AppPreferences.isUninstallMode(s));

        ShadowDialog.reset();
        // Once an answer is set, all three modes turn on with no dialog.
        answer.setText("Rex");
        tap(s, "uninstallMode");
        tap(s, "settingsMode");
        tap(s, "gplayMode");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppPreferences.isUninstallMode(s) && AppPreferences.isSettingsMode(s) && AppPreferences.isGplayMode(s));
    }

    @Test
    public void notificationHidingAsksForNotificationAccess() throws Exception {
        PreferencesFromXml s = settings();
        CheckBoxPreference hide = (CheckBoxPreference) s.findPreference("notificationCancel");
        tap(s, "notificationCancel");
        // Turning on notification hiding asks for notification-listener access through a dialog
        // that opens the system settings.
        Intent access = accept(s, R.string.notificationPermission);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, access.getAction());

        // Back without granting access: the option is off again.
        shadowOf(s).receiveResult(access, Activity.RESULT_CANCELED, null);
        // Coming back cancelled unchecks the option and clears the stored flag.
        assertFalse(hide.isChecked());
        assertFalse(AppPreferences.isNotificationCancel(s));

        tap(s, "notificationCancel");
        // Listing the app's listener in the secure setting stands for access granted in the system
        // settings.
        Settings.Secure.putString(s.getContentResolver(), "enabled_notification_listeners",
                "com.zalronia/com.zalronia.NotificationService");
        shadowOf(s).receiveResult(access, Activity.RESULT_OK, null);
        // With the listener listed, the OK result keeps the option checked and stored.
        assertTrue(hide.isChecked());
        assertTrue(AppPreferences.isNotificationCancel(s));
    }

    @Test
    public void privacyPolicyAndPinChangeFromSettings() throws Exception {
        prefs().edit().putString("entryCode", "1111").commit();
        PreferencesFromXml s = settings();
        tap(s, "privacyPolicy");
        Intent policy = shadowOf(s).getNextStartedActivity();
        // The policy opens in a viewer through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.applock.example/wl_policy.html", policy.getDataString());

        tap(s, s.getString(R.string.prefChangePin));
        Intent change = shadowOf(s).getNextStartedActivity();
        // The PIN change from settings uses the app's own CHANGEPIN action.
        assertEquals("com.zalronia.CHANGEPIN", change.getAction());
        Activity pin = Driver.start(change);
        // txtDefault shown means the screen is in set mode.
        assertEquals(View.VISIBLE, pin.findViewById(R.id.txtDefault).getVisibility());
        type(pin, "2468");
        type(pin, "2468");
        assertEquals("2468", prefs().getString("entryCode", null));
        // Back to the settings: the PIN screen closes and opens nothing.
        assertTrue(pin.isFinishing());
        assertNull(shadowOf(pin).getNextStartedActivity());
    }

    /** Writes a photo of the given size as PhotoHandler names it, dated by its name. */
    private static File photo(String stamp, int w, int h) throws Exception {
        // The same intruder folder the app reads; mkdirs is not checked because the folder may
        // already exist from an earlier photo.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data/zalronia");
        dir.mkdirs();
        File f = new File(dir, "Picture_" + stamp + ".jpg");
        // A blank RGB image of w by h is encoded as a real JPEG, so decoding gives true sizes for
        // the orientation checks.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        // The stamp is parsed in the default time zone and set as the file's modified time, which
        // is what dated formats.
        f.setLastModified(new SimpleDateFormat("yyyyMMddHHmmss").parse(stamp).getTime());
        return f;
    }

    private static String dated(Activity a, File f) {
        Date d = new Date(f.lastModified());
        // Builds the date and time with the device's date and time formats, the way the name label
        // is compared.
        return DateFormat.getDateFormat(a).format(d) + " " + DateFormat.getTimeFormat(a).format(d);
    }

    /** The shown size of the current photo. */
    private static RectF shown(Activity viewer) {
        // The page tagged 0 is taken as the photo on screen, since the test never swipes.
        PhotoView page = viewer.findViewById(R.id.imagepager).findViewWithTag(0);
        RectF r = new RectF(0, 0, page.getDrawable().getIntrinsicWidth(), page.getDrawable().getIntrinsicHeight());
        // Mapping the intrinsic bounds through the image matrix applies rotation and scale, so
        // width and height show orientation and zoom.
        page.getImageMatrix().mapRect(r);
        return r;
    }

    private static boolean swipes(Activity viewer) {
        // True when the pager takes a down touch at (10, 10). The test expects false while a photo
        // is zoomed.
        return viewer.findViewById(R.id.imagepager).onTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void intruderPhotosAreShownNewestFirstRotatedZoomedAndDeleted() throws Exception {
        PreferencesFromXml s = settings();
        // With no photo files the view-photos entry is disabled; the screen is reopened after the
        // files exist.
        assertFalse(s.findPreference("viewImage").isEnabled());
        File oldest = photo("20240301101500", 60, 40);
        File newest = photo("20240303183000", 40, 60);
        // The files are written out of date order, so the checks below test sorting by date,
        // newest first.
        File middle = photo("20240302090000", 60, 40);
        s = settings();
        assertTrue(s.findPreference("viewImage").isEnabled());
        tap(s, "viewImage");
        Activity viewer = Driver.start(shadowOf(s).getNextStartedActivity());
        assertTrue(viewer instanceof ImageZoomActivity);

        // The counter reads position/count, starting at the newest of three photos.
        assertEquals("1/3", text(viewer, R.id.txtNro));
        assertEquals(dated(viewer, newest), text(viewer, R.id.txtName));
        // The newest photo is 40 by 60, so upright it is taller than wide.
        RectF upright = shown(viewer);
        assertTrue(upright.height() > upright.width());

        click(viewer, viewer.getString(R.string.rotateRight));
        // Rotating right turns it sideways, so it is now wider than tall.
        assertTrue(shown(viewer).width() > shown(viewer).height());
        click(viewer, viewer.getString(R.string.rotateLeft));
        // Rotating left restores the upright width within half a pixel.
        assertEquals(upright.width(), shown(viewer).width(), 0.5f);

        click(viewer, viewer.getString(R.string.zoomIn));
        // Zoom is animated, so 400 ms of idle time lets it settle at 1.5 times the upright width.
        idleFor(400);
        assertEquals(upright.width() * 1.5f, shown(viewer).width(), 0.5f);
        assertFalse(swipes(viewer));
        click(viewer, viewer.getString(R.string.zoomOut));
        idleFor(400);
        assertEquals(upright.width(), shown(viewer).width(), 0.5f);
        // Back at normal size, the pager takes touches again.
        assertTrue(swipes(viewer));

        click(viewer, viewer.getString(R.string.delete));
        // Delete removes the file from disk and moves on to the next photo, now 1 of 2.
        assertFalse(newest.exists());
        assertEquals("1/2", text(viewer, R.id.txtNro));
        assertEquals(dated(viewer, middle), text(viewer, R.id.txtName));
        click(viewer, viewer.getString(R.string.delete));
        assertEquals(dated(viewer, oldest), text(viewer, R.id.txtName));
        // With one photo left the viewer stays open.
        assertFalse(viewer.isFinishing());
        click(viewer, viewer.getString(R.string.delete));
        assertFalse(oldest.exists());
        // Deleting the last photo closes the viewer.
        assertTrue(viewer.isFinishing());
    }
}
