/*
 * Checks MainActivity and AdvancedArmingActivity on their own, with no engine or panel running. It
 * covers the six main buttons and their labels, and shows that arming and a lock-screen intent
 * wait for the engine's first state. It also checks that AdvancedArmingActivity takes arm-state
 * broadcasts without finishing. Each test destroys its activity at the end.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmStateUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesWithItsSixButtons() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // Each of the six IDs must resolve to a Button, not just any view.
        int[] buttons = {R.id.toggleArmBtn, R.id.advArmingBtn, R.id.violationsListBtn, R.id.commTestBtn, R.id.silenceBtn, R.id.menuBtn};
        for (int id : buttons) {
            assertTrue(activity.findViewById(id) instanceof Button);
        }
        assertEquals(activity.getString(R.string.advanced_text), ((TextView) activity.findViewById(R.id.advArmingText)).getText().toString());
        assertEquals(activity.getString(R.string.menu_text), ((TextView) activity.findViewById(R.id.menuText)).getText().toString());
        // left resumed, it would go on taking the engine's broadcasts in later tests
        main.pause().stop().destroy();
    }

    @Test
    public void armButtonAndAClosingMessageWaitForTheEnginesFirstState() {
        // no engine runs here, so no state comes
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no state received, tapping arm opens no number-pad dialog.
        main.get().findViewById(R.id.toggleArmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag(MainActivity.NUMBERPAD_DIALOG_TAG));
        // The lock-screen extra is delivered as a new intent to the running activity; the arm
        // button is then disabled, and after two minutes of idle it is enabled again.
        main.newIntent(new Intent().putExtra(MainActivity.MAIN_ACTIVITY_LOAD_NEW_INTENT, MainActivity.MAIN_INTENT_LOCK_SCREEN));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.get().findViewById(R.id.toggleArmBtn).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(main.get().findViewById(R.id.toggleArmBtn).isEnabled());
        main.pause().stop().destroy();
    }

    @Test
    public void advancedArmingTakesArmStateUpdatesBeforeTheKeypadOptions() {
        ActivityController<AdvancedArmingActivity> arming = Robolectric.buildActivity(AdvancedArmingActivity.class).setup();
        for (byte qualifier : new byte[] {1, 6}) {
            // Two broadcasts on the action the activity listens to, with qualifier 1 and then 6;
            // the activity must not finish after either.
            Intent update = new Intent("ACTION KEYPAD ACTIVITIES").putExtra("MSG_ARMSTATE_UPDATE", new ArmStateUpdate(0x0001, (byte) 1, qualifier, (byte) 2));
            LocalBroadcastManager.getInstance(arming.get()).sendBroadcast(update);
            // Idles after each broadcast, so each one is handled before the next is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(arming.get().isFinishing());
        arming.pause().stop().destroy();
    }
}
