/*
 * Exercises kiosk behaviour under Robolectric: a modal message box that closes itself after a set
 * time, a display-sleep period that blanks the screen and swallows the first tap, a logo shown
 * after an idle period, and a stored keypad ID checked against the Ethernet settings. The sleep
 * test runs the full KeypadHost with a panel, while the other three build MainActivity directly.
 * stop() tears down whichever of the two a test set.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.dalsabex.vis.indoor.sdk.EthernetSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The base screens' kiosk behaviour, the self-closing message box and the keypad's Ethernet address. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * Set only by the sleep test; the other tests leave it null, so stop() skips it for them.
     */
    private KeypadHost host;
    private ActivityController<MainActivity> main;

    @After
    public void stop() {
        // a MainActivity left resumed would go on taking the engine's broadcasts in later tests
        if (null != main) {
            main.pause().stop().destroy();
        }
        if (null != host) {
            ((KioskActivity) host.Top()).set_ScreenOffTimeoutValue(120000);
            host.Stop();
        }
    }

    @Test
    public void messageBoxClosesItselfAfterItsTimeAndTellsItsHost() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        final boolean[] closed = {false};
        // 3000 is the time before the box closes itself, as the idle steps below show: still
        // visible at 2900 ms, closed by 3100 ms. The lambda sets closed[0], so the host callback
        // can be seen from the test.
        ModalMessageBox box = new ModalMessageBox(() -> closed[0] = true, 3000, 100, "Title", "Hello");
        box.show(activity.getSupportFragmentManager(), "BOX");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(box.isVisible());
        // Not cancelable, so Back or a tap outside cannot dismiss it before its time.
        assertFalse(box.isCancelable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(closed[0]);
        assertFalse(box.isVisible());
    }

    @Test
    public void screenSleepsAfterThePeriodAndTheFirstTapOnlyWakesIt() throws Exception {
        host = new KeypadHost();
        assertTrue("the panel's state reaches the screen", host.StartAndReachPanel());
        KioskActivity activity = (KioskActivity) host.Top();
        // Stores display sleep as on (one byte, 1) before the timeout is shortened.
        new KeypadConfiguration().SetSettings(activity, KeypadConfiguration.KEYPAD_CONFIG, KeypadConfiguration.DISPLAY_SLEEP_SETTING, new byte[] {1});
        activity.set_ScreenOffTimeoutValue(1500);
        // 1000 ms is under the 1500 ms timeout, so the screen is still active; 800 ms more makes
        // 1800 ms, past it, so the screen sleeps with brightness 0.
        host.RunFor(1000);
        assertTrue(activity.is_ScreenActive());
        host.RunFor(800);
        assertFalse(activity.is_ScreenActive());
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The first tap only wakes the screen and opens no number pad, found by its Enter key; the
        // second tap on the same button opens it.
        host.Tap("toggleArmBtn");
        assertTrue(activity.is_ScreenActive());
        assertNull(host.Find("numberpadKeyEnter"));
        host.Tap("toggleArmBtn");
        assertNotNull(host.Find("numberpadKeyEnter"));
    }

    @Test
    public void logoShowsAfterThePeriodUntilTouched() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        new KeypadConfiguration().SetSettings(activity, KeypadConfiguration.KEYPAD_CONFIG, KeypadConfiguration.DISPLAY_LOGO_SETTING, new byte[] {1});
        // Starts the logo timer after the logo setting is turned on; 121000 ms of idle goes past
        // the period, and the logo is taken to be the last child of the content view.
        activity.UpdateLogoDisplayTimoutActive();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(121000));
        View content = activity.findViewById(android.R.id.content);
        View logo = ((android.view.ViewGroup) content).getChildAt(((android.view.ViewGroup) content).getChildCount() - 1);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // A full down and up pair is dispatched, and the logo is expected to be GONE after it.
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.GONE, logo.getVisibility());
        new KeypadConfiguration().SetSettings(activity, KeypadConfiguration.KEYPAD_CONFIG, KeypadConfiguration.DISPLAY_LOGO_SETTING, new byte[] {0});
    }

    @Test
    public void keypadIdSetsTheEthernetAddressThatVerifyReadsBack() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // Stores keypad ID 5; the check is expected to return 5 before any static address is set,
        // and 0 after each of the two static settings below.
        assertTrue(new KeypadConfiguration().SetSettings(activity, "KEYPAD CONFIG", "KEYPAD ID", new byte[] {5}));
        assertEquals(5, new KeypadEthernetSettings(activity).VerifySiboEthernetSettings());
        EthernetSetting.getInstance().setStaticIp("192.168.0.20", "192.168.0.1", "255.255.0.0", "192.168.0.1", "");
        assertEquals(0, new KeypadEthernetSettings(activity).VerifySiboEthernetSettings());
        EthernetSetting.getInstance().setStaticIp("192.168.61.17", "192.168.0.1", "255.255.0.0", "192.168.0.1", "");
        assertEquals(0, new KeypadEthernetSettings(activity).VerifySiboEthernetSettings());
    }
}
