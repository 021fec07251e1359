/*
 * Runs MainActivity end to end with KeypadHost, which starts the engine and reaches a panel. The
 * tests drive the screen by tapping views by ID name and entering PINs. Each test starts from a
 * screen that has reached the panel, with delays set to 4 and 3. Each checks both what the screen
 * shows and the panel's arm states or log. Waits use host.RunUntil with a millisecond limit, and
 * its result is asserted; host.RunFor lets a fixed time pass.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's jobs, from MainActivity through the engine to the stand-in panel over UDP. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final KeypadHost host = new KeypadHost();

    @Before
    public void start() throws Exception {
        assertTrue("the panel's state reaches the screen", host.StartAndReachPanel());
        // The entry delay test raises the first value to 20 and the cancel test raises the second,
        // so they are the entry and exit delays. The 500 ms run lets the command take hold before
        // the test starts.
        host.panel.Command("delays 4 3");
        host.RunFor(500);
    }

    @After
    public void stop() {
        host.Stop();
    }

    /**
     * The countdown counts as showing while its value view can be found, so "not showing" also
     * covers the view having been removed.
     */
    private boolean CountdownShowing() {
        return null != host.Find("textView_CountdownValue");
    }

    @Test
    public void drawsTheStateThatThePanelReports() {
        assertTrue(host.panel.log.contains("power up"));
        // Screen() is matched as text made of the view name, class and image name.
        assertTrue(host.Screen().contains("systemStatusImageView ImageView image=syste_ready"));
        // The chime icon may come later than the ready icon, so it is waited for rather than
        // checked at once.
        assertTrue(host.RunUntil(() -> host.Screen().contains("chimeStateImageView ImageView image=chime_on_nml"), 3000));
        assertNull(host.Find("textViewKeypadCommunicationLoss"));
        // With the link up every main button is enabled; compare the lost-link test, where arm is
        // disabled.
        for (int id : new int[] {R.id.toggleArmBtn, R.id.advArmingBtn, R.id.violationsListBtn, R.id.commTestBtn, R.id.silenceBtn, R.id.menuBtn}) {
            assertTrue(host.Top().findViewById(id).isEnabled());
        }
    }

    @Test
    public void armsWithPinThroughTheExitCountdown() {
        host.Tap("toggleArmBtn");
        host.EnterPin("1111");
        // The steps come in order: the please-wait message, then the exit countdown appears and
        // goes within 8 s (exit delay 3), then the label reads Armed and the panel holds state 1
        // at index 0.
        assertTrue(host.WaitForMessage(R.string.please_wait_while_arming, 5000));
        assertTrue(host.RunUntil(this::CountdownShowing, 5000));
        assertTrue(host.RunUntil(() -> !CountdownShowing(), 8000));
        assertEquals("Armed", host.Text("toggleArmText"));
        assertEquals(1, host.panel.armStates[0]);
    }

    @Test
    public void disarmsWithPin() throws Exception {
        // Arms from the panel side, not from the screen.
        host.panel.Command("arm 1 1");
        assertTrue(host.RunUntil(() -> "Armed".equals(host.Text("toggleArmText")), 5000));
        // the exit countdown comes a moment after the state, then goes; the engine ends the delay on its
        // own timer at about the same time, and a delay started before that would end with it
        host.RunUntil(this::CountdownShowing, 5000);
        host.RunUntil(() -> !CountdownShowing(), 8000);
        host.RunFor(500);
        host.Tap("toggleArmBtn");
        host.EnterPin("1111");
        assertTrue(host.RunUntil(() -> "Disarmed".equals(host.Text("toggleArmText")), 5000));
        assertEquals(0, host.panel.armStates[0]);
    }

    @Test
    public void wrongPinsAreRefusedThenLockTheKeypad() {
        for (int i = 1; i <= 3; i++) {
            host.Tap("toggleArmBtn");
            host.EnterPin("8888");
            // Attempts 1 and 2 get the not-verified message and the third gets the locked message,
            // after which the arm button stays disabled. The test waits 2200 ms between attempts.
            int expected = i < 3 ? R.string.usr_msg_id_not_verified : R.string.deviceLocked;
            assertTrue("attempt " + i, host.WaitForMessage(expected, 5000));
            host.RunFor(2200);
        }
        assertFalse(host.Top().findViewById(R.id.toggleArmBtn).isEnabled());
    }

    @Test
    public void quickArmsWithAnEmptyCodeOnlyWhenTheOptionsAllowIt() throws Exception {
        host.panel.Command("quickarm off");
        host.RunFor(500);
        host.Tap("toggleArmBtn");
        // An empty code is refused while the panel's quick arm is off, and it arms once quick arm
        // is on.
        host.EnterPin("");
        assertTrue(host.WaitForMessage(R.string.usr_msg_id_not_verified, 5000));
        host.RunFor(2200);
        host.panel.Command("quickarm on");
        host.RunFor(500);
        host.Tap("toggleArmBtn");
        host.EnterPin("");
        assertTrue(host.RunUntil(() -> "Armed".equals(host.Text("toggleArmText")), 8000));
    }

    @Test
    public void cancelsArmingDuringTheExitCountdown() throws Exception {
        // A 20 s exit delay keeps the countdown up long enough to tap Cancel, which also asks for
        // the PIN.
        host.panel.Command("delays 4 20");
        host.RunFor(500);
        host.Tap("toggleArmBtn");
        host.EnterPin("1111");
        assertTrue(host.RunUntil(this::CountdownShowing, 8000));
        host.Tap("button_CancelOrDisarm");
        host.EnterPin("1111");
        assertTrue(host.RunUntil(() -> !CountdownShowing() && "Disarmed".equals(host.Text("toggleArmText")), 5000));
        assertEquals(0, host.panel.armStates[0]);
    }

    @Test
    public void disarmsDuringTheEntryDelay() throws Exception {
        host.panel.Command("delays 20 3");
        host.panel.Command("arm 1 1");
        assertTrue(host.RunUntil(() -> "Armed".equals(host.Text("toggleArmText")), 5000));
        // the exit countdown comes a moment after the state, then goes; the engine ends the delay on its
        // own timer at about the same time, and a delay started before that would end with it
        host.RunUntil(this::CountdownShowing, 5000);
        host.RunUntil(() -> !CountdownShowing(), 8000);
        host.RunFor(500);
        // With a 20 s entry delay the countdown stays up while its type label is checked and the
        // keypad is disarmed.
        host.panel.Command("entry");
        assertTrue(host.RunUntil(this::CountdownShowing, 5000));
        assertEquals(host.Top().getString(R.string.entry_countdown), host.Text("textView_CountdownType"));
        host.Tap("button_CancelOrDisarm");
        host.EnterPin("1111");
        assertTrue(host.RunUntil(() -> !CountdownShowing() && "Disarmed".equals(host.Text("toggleArmText")), 5000));
    }

    @Test
    public void silencesAnAnnunciation() throws Exception {
        host.panel.Command("annunciate");
        View lock = host.Top().findViewById(R.id.toggleArmBtn);
        // An annunciation shows as the arm button's background becoming an AnimationDrawable;
        // silencing with a PIN makes it non-animated again, and the panel logs "silenced".
        assertTrue(host.RunUntil(() -> lock.getBackground() instanceof AnimationDrawable, 5000));
        host.Tap("silenceBtn");
        host.EnterPin("1111");
        assertTrue(host.RunUntil(() -> !(lock.getBackground() instanceof AnimationDrawable), 5000));
        assertTrue(host.panel.log.contains("silenced"));
    }

    @Test
    public void testsCentralStationCommunications() throws Exception {
        host.Tap("commTestBtn");
        assertTrue(host.WaitForMessage(R.string.sending_communication_test, 2000));
        assertTrue(host.WaitForMessage(R.string.communication_test_successful, 6000));
        // After a successful test the central-station status icon is absent; after "cs fail" a
        // second test makes it appear. The 2500 ms gap comes before the second tap.
        assertFalse(host.Find("cs_commsStatus_imageView") != null);
        host.RunFor(2500);
        host.panel.Command("cs fail");
        host.Tap("commTestBtn");
        assertTrue(host.WaitForMessage(R.string.communication_test_failed, 8000));
        assertNotNull(host.Find("cs_commsStatus_imageView"));
    }

    @Test
    public void statusIconsFollowThePanel() throws Exception {
        host.panel.Command("violate 1");
        assertTrue(host.RunUntil(() -> host.Screen().contains("image=syste_not_ready"), 5000));
        host.panel.Command("clear 1");
        assertTrue(host.RunUntil(() -> host.Screen().contains("image=syste_ready"), 5000));
        // The chime map is changed directly on the panel object; the test then sends "quickarm on"
        // and expects the chime icon to turn off.
        host.panel.chimeMap = 0;
        host.panel.Command("quickarm on");
        assertTrue(host.RunUntil(() -> host.Screen().contains("image=chime_off_nml"), 5000));
        host.panel.Command("cs fail");
        assertTrue(host.RunUntil(() -> null != host.Find("cs_commsStatus_imageView"), 5000));
    }

    @Test
    public void showsTheLostLinkAndComesBack() throws Exception {
        // Stores a tech support number, so the lost-link text can be checked to include it.
        new KeypadConfiguration().SetSettings(host.Top(), "KEYPAD CONFIG", "TECH. SUPPORT NUMBER", "5551234".getBytes());
        host.panel.Command("stop");
        // Stops the panel and then taps comm test; the lost-link message is expected within 15 s.
        host.Tap("commTestBtn");
        assertTrue(host.RunUntil(() -> null != host.Find("textViewKeypadCommunicationLoss"), 15000));
        assertTrue(host.Text("textViewKeypadCommunicationLoss").contains(" at 5551234."));
        assertFalse(host.Top().findViewById(R.id.toggleArmBtn).isEnabled());
        assertTrue(host.Top().findViewById(R.id.silenceBtn).isEnabled());
        assertTrue(host.Top().findViewById(R.id.menuBtn).isEnabled());
        host.Tap("silenceBtn");
        assertNull("without the link, Silence asks for no PIN", host.Find("numberpadKeyEnter"));
        // "answer" brings the panel back, after which the message goes and arm is enabled again.
        host.panel.Command("answer");
        assertTrue(host.RunUntil(() -> null == host.Find("textViewKeypadCommunicationLoss"), 15000));
        assertTrue(host.Top().findViewById(R.id.toggleArmBtn).isEnabled());
    }

    @Test
    public void violationsAndMenuOpenTheirScreens() {
        host.Tap("violationsListBtn");
        assertTrue(host.RunUntil(() -> host.Top() instanceof ViolationsListActivity, 3000));
        // Home is tapped by its displayed text, not by an ID name.
        host.Tap(host.Top().getString(R.string.home));
        assertTrue(host.RunUntil(() -> host.Top() instanceof MainActivity, 3000));
        host.Tap("menuBtn");
        host.EnterPin("1234");
        assertTrue(host.RunUntil(() -> host.Top() instanceof SystemMenusActivity, 5000));
        // Find gives null for a name that matches no view.
        assertNull(host.Find("no such view"));
    }
}
