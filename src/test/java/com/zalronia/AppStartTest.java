/*
 * Launches the app from a reset state and follows the first screen's hand-off to the PIN screen,
 * then checks the first-run prompt and one keypad key. Driver.reset in setUp gives every test a
 * first-run state.
 */
package com.zalronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        Driver.reset();
    }

    @Test
    public void launcherReachesPinScreenWithKeypad() throws Exception {
        Activity first = Driver.launch();
        assertTrue(first instanceof FirstActivity);
        // Waits up to 10 s for the next activity that first starts.
        Activity pin = Driver.follow(first, 10000);
        assertTrue(pin instanceof StartActivity);
        assertTrue(first.isFinishing());
        // First run: the keypad asks for a new PIN.
        assertEquals(pin.getString(R.string.setPass),
                ((TextView) pin.findViewById(R.id.txtDefault)).getText().toString());
        // Finds the key by its tag "7"; if that view is missing or not a TextView, null is
        // compared and the assertion fails.
        assertEquals("7", pin.getWindow().getDecorView().findViewWithTag("7") instanceof TextView
                ? ((TextView) pin.getWindow().getDecorView().findViewWithTag("7")).getText().toString() : null);
    }
}
