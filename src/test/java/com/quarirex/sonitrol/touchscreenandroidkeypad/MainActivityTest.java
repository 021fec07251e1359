package com.quarirex.sonitrol.touchscreenandroidkeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesWithItsSixButtons() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        int[] buttons = {R.id.toggleArmBtn, R.id.advArmingBtn, R.id.violationsListBtn, R.id.commTestBtn, R.id.silenceBtn, R.id.menuBtn};
        for (int id : buttons) {
            assertTrue(activity.findViewById(id) instanceof Button);
        }
        assertEquals(activity.getString(R.string.advanced_text), ((TextView) activity.findViewById(R.id.advArmingText)).getText().toString());
        assertEquals(activity.getString(R.string.menu_text), ((TextView) activity.findViewById(R.id.menuText)).getText().toString());
        // left resumed, it would go on taking the engine's broadcasts in later tests
        main.pause().stop().destroy();
    }
}
