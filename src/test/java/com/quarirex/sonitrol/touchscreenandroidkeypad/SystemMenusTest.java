/*
 * Drives SystemMenusActivity through KeypadHost. Each test enters the menu with a PIN from the
 * main screen. It then checks which entries that user's level shows, or works one menu page and
 * checks the result on the panel object, the keypad settings or the device. EnterMenu and Shown
 * are the shared helpers. stop() sets keypad number 1 and turns developer mode off before stopping
 * the host, because tests here change both.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInPanel;

/** The system menus, from the Menu button through SystemMenusActivity and its fragments to the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class SystemMenusTest {
    private final KeypadHost host = new KeypadHost();

    @Before
    public void start() throws Exception {
        assertTrue("the panel's state reaches the screen", host.StartAndReachPanel());
    }

    @After
    public void stop() {
        // The keypad ID test saves 5 and the developer test toggles the mode, and both are set
        // back here.
        new KeypadConfiguration().setKeypadNumber(host.Top(), (byte) 1);
        KioskActivity.set_developerMode(false, host.Top());
        host.Stop();
    }

    private void EnterMenu(String pin) {
        host.Tap("menuBtn");
        host.EnterPin(pin);
        // Waits up to 5 s for the menu screen, then 500 ms more before the test reads its views.
        assertTrue(host.RunUntil(() -> host.Top() instanceof SystemMenusActivity, 5000));
        host.RunFor(500);
    }

    private boolean Shown(int id) {
        // findViewById must find the view, so only IDs present in the menu layout may be passed.
        return host.Top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void menuShowsWhatTheUsersLevelAllows() throws Exception {
        host.Tap("menuBtn");
        // A PIN without menu access is refused with the invalid-authorization message; the 2500 ms
        // run comes before the next tap.
        host.EnterPin("4444");
        assertTrue(host.WaitForMessage(R.string.invalid_authorization, 5000));
        host.RunFor(2500);
        // The three PINs below show more entries in turn: first chime but no history, then history
        // and keypad configuration, then module list, panel configuration and options download,
        // but not developer options.
        EnterMenu("1111");
        assertTrue(Shown(R.id.textView_toggleChime));
        assertFalse(Shown(R.id.textView_eventHistory));
        host.Tap(host.Top().getString(R.string.home));
        assertTrue(host.RunUntil(() -> host.Top() instanceof MainActivity, 3000));
        EnterMenu("2580");
        assertTrue(Shown(R.id.textView_eventHistory) && Shown(R.id.textView_keypadConfiguration));
        assertFalse(Shown(R.id.textView_moduleList));
        host.Tap(host.Top().getString(R.string.home));
        assertTrue(host.RunUntil(() -> host.Top() instanceof MainActivity, 3000));
        EnterMenu("1234");
        assertTrue(Shown(R.id.textView_moduleList) && Shown(R.id.textView_panelConfiguration) && Shown(R.id.textView_optionsDownload));
        assertFalse(Shown(R.id.textView_DeveloperOptions));
        // Left untouched, the menu goes back to the main screen; the 17 s limit covers the 15 s
        // period.
        assertTrue("15 s without a touch closes it", host.RunUntil(() -> host.Top() instanceof MainActivity, 17000));
    }

    @Test
    public void keypadConfigCodeOpensKeypadConfigurationAloneWhileTheLinkIsDown() throws Exception {
        // The link is dropped first; the code then opens a menu with keypad configuration but no
        // chime toggle.
        host.panel.Command("stop");
        host.Tap("commTestBtn");
        assertTrue(host.RunUntil(() -> null != host.Find("textViewKeypadCommunicationLoss"), 15000));
        EnterMenu("65535");
        assertTrue(Shown(R.id.textView_keypadConfiguration));
        assertFalse(Shown(R.id.textView_toggleChime));
    }

    @Test
    public void chimeSwitchesChangeThePanelsChimeMap() {
        EnterMenu("1234");
        // Switch 1 is this keypad, checked and marked [THIS], and switch 2 is off. Turning 2 on
        // gives map 0x0003 (bits 0 and 1), and turning 1 off leaves 0x0002, so home shows chime
        // off.
        assertTrue(host.RunUntil(() -> null != host.Find("switch_chimeToggle2"), 5000));
        assertTrue(((Switch) host.Find("switch_chimeToggle1")).isChecked());
        assertTrue(host.Text("switch_chimeToggle1").contains("[THIS]"));
        assertFalse(((Switch) host.Find("switch_chimeToggle2")).isChecked());
        host.Tap("switch_chimeToggle2");
        assertTrue(host.RunUntil(() -> host.panel.chimeMap == 0x0003, 5000));
        host.Tap("switch_chimeToggle1");
        assertTrue(host.RunUntil(() -> host.panel.chimeMap == 0x0002, 5000));
        host.Tap(host.Top().getString(R.string.home));
        assertTrue(host.RunUntil(() -> host.Screen().contains("image=chime_off_nml"), 5000));
    }

    @Test
    public void eventHistoryListsThePanelsEventsNewestFirst() throws Exception {
        EnterMenu("2580");
        host.Tap("textView_eventHistory");
        ListView list = (ListView) host.Find("listViewEventHistory");
        // Waits for 8 rows; the first row description found reads "Trouble", and another row names
        // the strobe relay.
        assertTrue(host.RunUntil(() -> null != list.getAdapter() && list.getAdapter().getCount() == 8, 10000));
        assertEquals("Trouble", host.Text("textViewEventHistoryRowEventDescription"));
        assertTrue(host.Screen().contains("Strobe relay"));
        // An event added on the panel while the list is open must appear in the first row within
        // 15 s.
        host.panel.Command("event Panel tamper");
        assertTrue(host.RunUntil(() -> "Panel tamper".equals(host.Text("textViewEventHistoryRowEventDescription")), 15000));
    }

    @Test
    public void eventHistoryTakesANewEventWhenThePanelHoldsFew() throws Exception {
        // Drops the first six of the panel's events, so it holds few; the list still shows
        // "Trouble" first and then takes the new event.
        host.panel.events.subList(0, 6).clear();
        EnterMenu("2580");
        host.Tap("textView_eventHistory");
        assertTrue(host.RunUntil(() -> "Trouble".equals(host.Text("textViewEventHistoryRowEventDescription")), 10000));
        host.panel.Command("event Panel tamper");
        assertTrue(host.RunUntil(() -> "Panel tamper".equals(host.Text("textViewEventHistoryRowEventDescription")), 15000));
    }

    @Test
    public void keypadIdIsSavedThroughTheEthernetSettings() {
        EnterMenu("1234");
        host.Tap("textView_keypadConfiguration");
        TextView id = (TextView) host.Find("editText_moduleNumber");
        // The ID field does not keep 17, and a digit inserted before the existing one still
        // counts, giving 15; 5 is the value then saved.
        id.setText("17");
        assertFalse("17".equals(id.getText().toString()));
        id.setText("5");
        ((EditText) id).getText().insert(0, "1");
        assertEquals("a digit typed before the others", "15", id.getText().toString());
        id.setText("5");
        ((SeekBar) host.Find("seekBar_Volume")).setProgress(9);
        ((SeekBar) host.Find("seekBar_touchVolume")).setProgress(5);
        ((SeekBar) host.Find("seekBar_brightness")).setProgress(100);
        AudioManager audio = (AudioManager) host.Top().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertEquals(100, Settings.System.getInt(host.Top().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        // Toggles display sleep on; Save shows the wait message, and then keypad number 5 and
        // display sleep on are stored.
        host.Tap("switch_DisplaySleepSetting");
        host.Tap("button_SaveKeypadConfig");
        assertTrue(host.WaitForMessage(R.string.wait_to_update_keypad_id, 1000));
        assertTrue(host.RunUntil(() -> 5 == new KeypadConfiguration().getKeypadNumber(), 6000));
        assertTrue(new KeypadConfiguration().isDisplaySleepTimeoutOn());
        // with the ID field cleared, the other settings are still saved
        assertTrue(host.RunUntil(() -> host.Messages().isEmpty(), 6000));
        // With the ID empty, the sleep switch toggled back off is still saved, while the keypad
        // number stays 5.
        id.setText("");
        host.Tap("switch_DisplaySleepSetting");
        host.Tap("button_SaveKeypadConfig");
        assertTrue(host.RunUntil(() -> !new KeypadConfiguration().isDisplaySleepTimeoutOn(), 3000));
        assertEquals(5, new KeypadConfiguration().getKeypadNumber());
    }

    @Test
    public void panelConfigurationShowsAndStoresThePanelsCommsRecords() throws Exception {
        // While the panel denies modes, opening panel configuration shows the database-lock
        // message; after 5500 ms, with modes granted, it opens.
        host.panel.Command("modes deny");
        EnterMenu("1234");
        host.Tap("textView_panelConfiguration");
        assertTrue(host.WaitForMessage(R.string.could_not_get_database_lock, 3000));
        host.RunFor(5500);
        host.panel.Command("modes grant");
        host.Tap("textView_panelConfiguration");
        assertTrue(host.RunUntil(() -> "123456".equals(host.Text("textEdit_panel_ID")), 8000));
        assertEquals("A1B2", host.Text("textEdit_nncNum"));
        // The class bits of the input type are masked out, so the check passes for any text
        // variant while still requiring the text class.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) host.Find("textEdit_nncNum")).getInputType() & InputType.TYPE_MASK_CLASS);
        ((TextView) host.Find("textEdit_techSupNum")).setText("5550000");
        ((TabLayout) host.Find("panelConfig_TabLayout")).getTabAt(2).select();
        host.RunFor(500);
        assertTrue(host.RunUntil(() -> "18005551234".equals(host.Text("textEdit_dialPrimary")), 5000));
        ((TextView) host.Find("textEdit_dialPrimary")).setText("5551234");
        host.Tap("button_SavePanelConfig");
        // The dial number as the panel stores it: the bytes padded with zeros to 16, at offsets 2
        // to 17 of commsExt. The tech support number typed on the first tab is saved in the keypad
        // settings instead.
        byte[] expected = Arrays.copyOf("5551234".getBytes(), 16);
        assertTrue(host.RunUntil(() -> Arrays.equals(expected, Arrays.copyOfRange(host.panel.commsExt, 2, 18)), 8000));
        host.RunFor(1000);
        assertEquals("5551234", host.Text("textEdit_dialPrimary"));
        assertArrayEquals("5550000".getBytes(), new KeypadConfiguration().GetSettings(host.Top(), "KEYPAD CONFIG", "TECH. SUPPORT NUMBER"));
        // an address left incomplete is refused, and the stored one kept
        ((TabLayout) host.Find("panelConfig_TabLayout")).getTabAt(1).select();
        host.RunFor(500);
        ((TextView) host.Find("textEdit_panel_ip")).setText("10.1");
        host.Tap("button_SavePanelConfig");
        assertTrue(host.WaitForMessage(R.string.panel_config_entry_invalid, 3000));
        host.RunFor(1500);
        assertArrayEquals(new byte[] {10, 1, (byte) 168, (byte) 192}, Arrays.copyOf(host.panel.comms, 4));
        host.Tap(host.Top().getString(R.string.home));
        // Leaving for home is expected to produce that log line on the panel.
        assertTrue(host.RunUntil(() -> host.panel.log.contains("menu mode 3 granted"), 5000));
    }

    @Test
    public void moduleListShowsModulesAndDeletesTheDownOnes() {
        EnterMenu("1234");
        host.Tap("textView_moduleList");
        // Rows show an address with Pass or FAIL; rows of up modules are disabled checkboxes, and
        // the down module, found by its address text, is the one selected.
        assertTrue(host.RunUntil(() -> host.Screen().contains("FAIL"), 8000));
        assertTrue(host.Screen().contains("192.168.0.1 -- Pass"));
        ListView list = (ListView) host.Find("listViewModuleInfo");
        CheckBox down = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox row = (CheckBox) list.getChildAt(i);
            if (row.getText().toString().contains("192.168.10.2")) {
                down = row;
            } else if (row.getText().toString().contains("Pass")) {
                assertFalse(row.isEnabled());
            }
        }
        assertNotNull(down);
        SysMenuModuleInfoListAdapter adapter = (SysMenuModuleInfoListAdapter) list.getAdapter();
        // Row 0 built fresh has a tint, which assumes it is an up module. Reusing that view for
        // each down module must clear the tint, so a recycled row does not keep the darkened look.
        View reused = adapter.getView(0, null, list);
        assertNotNull("an up module's row is darkened", reused.getBackgroundTintList());
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.getItem(i).is_moduleUp()) {
                assertNull("a reused row of a down module is not", adapter.getView(i, reused, list).getBackgroundTintList());
            }
        }
        down.performClick();
        host.Tap("button_DeleteModules");
        // Deleting must remove the type 10, id 2 module from the panel's list.
        assertTrue(host.RunUntil(() -> host.panel.modules.stream().noneMatch(m -> m.type == 10 && m.id == 2), 5000));
        // Leaving through the chime entry also produces the granted log line.
        host.Tap("textView_toggleChime");
        assertTrue(host.RunUntil(() -> host.panel.log.contains("menu mode 3 granted"), 5000));
    }

    @Test
    public void moduleListIsAskedAgainAfterThePanelHadNone() {
        // Copies and then clears the panel's modules, so the list shows no address. The modules
        // are put back, and reopening the list asks the panel again and shows them.
        List<StandInPanel.ModuleInfo> modules = new ArrayList<>(host.panel.modules);
        host.panel.modules.clear();
        EnterMenu("1234");
        host.Tap("textView_moduleList");
        host.RunFor(2000);
        assertFalse(host.Screen().contains("192.168."));
        host.Tap("textView_toggleChime");
        host.panel.modules.addAll(modules);
        host.Tap("textView_moduleList");
        assertTrue(host.RunUntil(() -> host.Screen().contains("192.168.0.1 -- Pass"), 8000));
    }

    @Test
    public void secretButtonsOpenDeveloperOptions() {
        EnterMenu("1234");
        View decor = host.Top().getWindow().getDecorView();
        // Clicks secrets 0 to 3 once each and secret 4 five times, each found by tag on the decor
        // view; 300 ms later developer options show.
        for (String tag : new String[] {"secret_0", "secret_1", "secret_2", "secret_3", "secret_4", "secret_4", "secret_4", "secret_4", "secret_4"}) {
            decor.findViewWithTag(tag).performClick();
        }
        host.RunFor(300);
        assertNotNull(host.Find("switch_DevModeEnabled"));
        host.Tap("switch_DevModeEnabled");
        // Turning developer mode on sends the controller its first request, the autostart-disable
        // type; Device Settings starts the system settings action.
        assertTrue(KioskActivity.is_developerMode());
        host.RunFor(500);
        assertEquals(host.Top().getString(R.string.ctl_ops_type_disable_app_autostart), host.controller.opsRequests.get(0));
        host.Tap("textView_DeviceSettings");
        assertEquals(android.provider.Settings.ACTION_SETTINGS, host.deviceIntents.get(0).getAction());
        host.Tap("switch_DevModeEnabled");
        assertFalse(KioskActivity.is_developerMode());
    }

    @Test
    public void optionsDownloadIsRequested() {
        EnterMenu("1234");
        host.Tap("textView_optionsDownload");
        // Options download shows its requesting message within 2 s.
        assertTrue(host.WaitForMessage(R.string.requesting_options_download, 2000));
        assertNull(host.Find("no such view"));
    }
}
