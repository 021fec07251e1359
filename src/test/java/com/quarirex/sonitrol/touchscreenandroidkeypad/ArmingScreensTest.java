/*
 * Drives the keypad's screens through KeypadHost, with taps and PIN entries on views found by
 * their id names or texts, and checks both what the screens show and what the panel records.
 * Before each test the host starts and must show "Disarmed", the panel gets its delay settings and
 * the looper runs half a second; after each test, Stop tears everything down. The waits use
 * generous timeouts because the host runs in real time and the app reaches the panel
 * asynchronously.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Advanced arming, the violations bypass and the violations list, against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class ArmingScreensTest {
    private final KeypadHost host = new KeypadHost();

    @Before
    public void start() throws Exception {
        assertTrue("the panel's state reaches the screen", host.StartAndReachPanel());
        host.panel.Command("delays 4 3");
        // RunFor runs the main looper in real time, so the app gets half a second to take up the
        // panel's new settings.
        host.RunFor(500);
    }

    @After
    public void stop() {
        host.Stop();
    }

    @Test
    public void advancedArmingListsTheUsersPartitionsAndOccupiesTheOwnOne() {
        host.Tap("advArmingBtn");
        host.EnterPin("1234");
        // The partition list is filled only after the PIN is checked, so the test waits for the
        // second box rather than reading at once.
        assertTrue(host.RunUntil(() -> null != host.Find("partitionTwoCheckBox"), 8000));
        assertTrue(host.Text("partitionOneCheckBox").contains("Main floor"));
        assertTrue(host.Text("partitionTwoCheckBox").contains("Warehouse"));
        // The user's own partition starts checked and the third does not exist for this user; the
        // armStates checks below show that only the checked partition is armed.
        assertTrue(((CheckBox) host.Find("partitionOneCheckBox")).isChecked());
        assertNull(host.Find("partitionThreeCheckBox"));
        assertTrue(host.Top().findViewById(R.id.disarmBtn).isEnabled());
        host.Tap("armBtn");
        // The screen returns to MainActivity with a countdown, and the panel records state 1 for
        // the first partition and leaves the second at 0.
        assertTrue(host.RunUntil(() -> host.Top() instanceof MainActivity && null != host.Find("textView_CountdownValue"), 8000));
        assertEquals(1, host.panel.armStates[0]);
        assertEquals(0, host.panel.armStates[1]);
    }

    @Test
    public void advancedArmingFollowsTheAccessLevelAndHomeAbandons() {
        host.Tap("advArmingBtn");
        host.EnterPin("2222");
        assertTrue(host.RunUntil(() -> null != host.Find("partitionOneCheckBox"), 8000));
        assertTrue(host.Top().findViewById(R.id.armBtn).isEnabled());
        // This user's PIN enables arming but not disarming.
        assertFalse(host.Top().findViewById(R.id.disarmBtn).isEnabled());
        host.Tap("homeBtn");
        assertTrue(host.RunUntil(() -> host.Top() instanceof MainActivity, 3000));
        host.Tap("advArmingBtn");
        host.EnterPin("2222");
        assertTrue(host.RunUntil(() -> host.Top() instanceof AdvancedArmingActivity, 8000));
        // Waiting up to 17 s covers the screen's 15 s without a touch; armStates[0] still at 0
        // shows that leaving did not arm anything.
        assertTrue("15 s without a touch returns", host.RunUntil(() -> host.Top() instanceof MainActivity, 17000));
        assertEquals(0, host.panel.armStates[0]);
    }

    @Test
    public void violationsStopArmingUntilBypassed() throws Exception {
        // With point 1 in violation, arming stops at the bypass screen.
        host.panel.Command("violate 1");
        host.RunFor(300);
        host.Tap("toggleArmBtn");
        host.EnterPin("1111");
        assertTrue(host.RunUntil(() -> host.Top() instanceof ViolationsBypassActivity && null != host.Find("pointBypass_checkBox"), 10000));
        assertTrue(host.Screen().contains("Lobby motion"));
        // The Back button is found by its text, read from the top activity's resources.
        host.Tap(host.Top().getString(R.string.back));
        assertTrue("Back cancels the arming", host.RunUntil(() -> host.Top() instanceof MainActivity, 3000));
        assertEquals("Disarmed", host.Text("toggleArmText"));
        host.Tap("toggleArmBtn");
        host.EnterPin("1111");
        assertTrue(host.RunUntil(() -> host.Top() instanceof ViolationsBypassActivity && null != host.Find("pointBypass_checkBox"), 10000));
        host.Tap("selectAll_CheckBox");
        host.Tap("bypassButton");
        host.EnterPin("8888");
        // PIN 8888 is rejected with the not-verified message; the wait that follows gives the app
        // time to finish with it before the retry.
        assertTrue(host.WaitForMessage(R.string.usr_msg_id_not_verified, 5000));
        host.RunFor(2200);
        host.Tap("bypassButton");
        // the screen recreated, as Android does when it turns, keeps its number pad
        assertTrue(host.RunUntil(() -> null != host.Find("numberpadKeyEnter"), 2000));
        // The screen is recreated as after a configuration change: paused, stopped, its state
        // saved and destroyed, then built again from the same intent with that Bundle. The entry
        // in host.activities is replaced so that Top() returns the new instance.
        Bundle state = new Bundle();
        int top = host.activities.size() - 1;
        host.activities.get(top).pause().stop().saveInstanceState(state).destroy();
        host.activities.set(top, Robolectric.buildActivity(ViolationsBypassActivity.class, host.activities.get(top).getIntent()).setup(state));
        // This PIN is accepted only if the recreated screen kept its number pad and the bypass it
        // was asked for.
        host.EnterPin("2580");
        assertTrue(host.RunUntil(() -> host.Top() instanceof MainActivity, 10000));
        assertTrue(host.RunUntil(() -> "Armed".equals(host.Text("toggleArmText")), 15000));
        // The panel itself records the point as bypassed, not only the screen.
        assertTrue(host.panel.points.get(1).bypassed);
    }

    @Test
    public void violationsListShowsTheOwnPartitionsPointsLive() throws Exception {
        host.panel.Command("violate 0");
        host.panel.Command("violate 5");
        host.Tap("violationsListBtn");
        // Points 0 and 5 appear under these names; "Dock window" must stay off the list.
        assertTrue(host.RunUntil(() -> host.Screen().contains("Aux Output #6") && host.Screen().contains("Door #1"), 8000));
        assertFalse(host.Screen().contains("Dock window"));
        host.panel.Command("clear 0");
        // Clearing the point on the panel must remove it from the open list without reopening it.
        assertTrue(host.RunUntil(() -> !host.Screen().contains("Door #1"), 8000));
        host.Tap(host.Top().getString(R.string.home));
        assertTrue(host.RunUntil(() -> host.Top() instanceof MainActivity, 3000));
    }
}
