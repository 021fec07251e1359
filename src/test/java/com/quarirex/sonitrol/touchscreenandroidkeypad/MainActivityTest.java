package com.quarirex.sonitrol.touchscreenandroidkeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesWithItsSixButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.toggleArmBtn, R.id.advArmingBtn, R.id.violationsListBtn, R.id.commTestBtn, R.id.silenceBtn, R.id.menuBtn};
        for (int id : buttons) {
            assertTrue(activity.findViewById(id) instanceof Button);
        }
        assertEquals(activity.getString(R.string.advanced_text), ((TextView) activity.findViewById(R.id.advArmingText)).getText().toString());
        assertEquals(activity.getString(R.string.menu_text), ((TextView) activity.findViewById(R.id.menuText)).getText().toString());
    }
}
