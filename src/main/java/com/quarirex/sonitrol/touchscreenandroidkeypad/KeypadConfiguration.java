/*
 * Keeps the keypad number and two display flags in static fields shared by all instances. Settings
 * are saved in SharedPreferences as the string Arrays.toString makes of a byte array. The Context
 * constructor loads each stored value or writes a default when none is stored. SetSettings updates
 * the matching field and saves it, and GetSettings parses the stored string back into bytes. The
 * keypad ID is handled apart: SetSettings passes it to KeypadEthernetSettings instead of saving
 * it, while setKeypadNumber saves it directly.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

public class KeypadConfiguration {
    public static final String KEYPAD_CONFIG = "KEYPAD CONFIG";
    public static final String KEYPAD_ID = "KEYPAD ID";
    public static final String DISPLAY_SLEEP_SETTING = "DISPLAY SLEEP SETTING";
    public static final String DISPLAY_LOGO_SETTING = "DISPLAY_LOGO_SETTING";
    public static final String TECH_SUPPORT_PHONE_NUM = "TECH. SUPPORT NUMBER";
    public static final String KEYPAD_CHIME = "KEYPAD CHIME";
    public static final String CONTROLLER_VERSION = "CONTROLLER VERSION";
    /**
     * Stays 1 until a stored or set value from 1 to 16 replaces it.
     */
    private static byte _keypadNumber = 0x01;
    /**
     * Static, so a value loaded by one instance is seen by every instance, including those made
     * with the no-argument constructor.
     */
    private static boolean _displaySleepTimeoutOn;
    private static boolean _displayLogoTimeoutOn;

    public KeypadConfiguration(Context context) {
        // Check if config settings have been saved
        byte[] settings = null;
        settings = GetSettings(context, KEYPAD_CONFIG, KEYPAD_ID);

        // A stored ID goes through setKeypadNumber, which ignores values outside 1..16 and writes
        // the accepted value back.
        if (null != settings) {
            setKeypadNumber(context, settings[0]);
        } else {
            // With nothing stored, SetSettings passes the current number to KeypadEthernetSettings
            // and writes nothing to these preferences itself.
            byte[] ids = new byte[1];
            ids[0] = _keypadNumber;
            SetSettings(context, KEYPAD_CONFIG, KEYPAD_ID, ids);
        }

        byte[] dispSetting = null;
        dispSetting = GetSettings(context, KEYPAD_CONFIG, DISPLAY_SLEEP_SETTING);

        if (null != dispSetting) {
            _displaySleepTimeoutOn = (0 != dispSetting[0]) ? true : false;
        } else {
            // SetSettings both stores "[0]" and sets the flag to false.
            byte[] setting = new byte[1];
            setting[0] = 0x0;
            SetSettings(context, KEYPAD_CONFIG, DISPLAY_SLEEP_SETTING, setting);
        }

        byte[] dispLogoSetting = null;
        dispLogoSetting = GetSettings(context, KEYPAD_CONFIG, DISPLAY_LOGO_SETTING);

        if (null != dispLogoSetting) {
            _displayLogoTimeoutOn = (0 != dispLogoSetting[0]) ? true : false;
        } else {
            byte[] logo_setting = new byte[1];
            logo_setting[0] = 0x0;
            SetSettings(context, KEYPAD_CONFIG, DISPLAY_LOGO_SETTING, logo_setting);
        }
    }

    public KeypadConfiguration() {

    }

    public byte getKeypadNumber() {
        return _keypadNumber;
    }

    /**
     * Out-of-range values are ignored without error, leaving both the field and the preference as
     * they were; 0 or 17 changes nothing. commit() writes synchronously.
     */
    public void setKeypadNumber(Context context, byte val) {
        byte[] values = new byte[1];
        values[0] = val;
        // Keypad numbers range from 1 to 16
        if ((val <= 16) && (val > 0)) {
            _keypadNumber = val;

            // Save the setting
            SharedPreferences.Editor editor = context.getSharedPreferences(KEYPAD_CONFIG, Context.MODE_PRIVATE).edit();
            editor.putString(KEYPAD_ID, Arrays.toString(values));
            editor.commit();
        }
    }

    public boolean isDisplaySleepTimeoutOn() {
        return _displaySleepTimeoutOn;
    }

    public boolean isLogoTimeoutOn() {
        return _displayLogoTimeoutOn;
    }

    /**
     * Returns whether the value was stored. A display flag is set before saving and restored from
     * the copy taken at entry if commit fails, so field and preference agree. Unknown keys are
     * saved as given. The display keys read values[0], so they need at least one byte.
     */
    public boolean SetSettings(Context context, String section, String key, byte[] values) {
        boolean result = false;
        boolean change = true;
        boolean displaySleepTimeoutOn = _displaySleepTimeoutOn;
        boolean displayLogoTimeoutOn = _displayLogoTimeoutOn;

        // Future settings would go here
        switch (key) {
            case KEYPAD_ID:
                // The keypad ID is handled by the Ethernet settings and not saved here
                if (0 != values.length) {
                    KeypadEthernetSettings keypad_ethernet_settings = new KeypadEthernetSettings(context);
                    return keypad_ethernet_settings.UpdateEthernetSettings(values[0]);
                }
                change = false;
                break;
            case DISPLAY_SLEEP_SETTING:
                _displaySleepTimeoutOn = (0 != values[0]) ? true : false;
                result = true;
                break;
            case DISPLAY_LOGO_SETTING:
                _displayLogoTimeoutOn = (0 != values[0]) ? true : false;
                result = true;
                break;
            default:
                result = true;
                break;
        }

        // General Save for fields that have changed
        if (change) {
            SharedPreferences.Editor editor = context.getSharedPreferences(section, Context.MODE_PRIVATE).edit();

            editor.putString(key, Arrays.toString(values));
            result = editor.commit();

            // If we failed, then change the field back
            if ((false == result) && DISPLAY_SLEEP_SETTING.equals(key)) {
                _displaySleepTimeoutOn = displaySleepTimeoutOn;
            }

            if ((false == result) && DISPLAY_LOGO_SETTING.equals(key)) {
                _displayLogoTimeoutOn = displayLogoTimeoutOn;
            }
        }

        return result;
    }

    /**
     * Returns null when nothing is stored or the string is "[]". Example: "[1, 0]" is trimmed to
     * "1, 0", split into "1" and "0" and parsed to {1, 0}. An element outside -128..127 makes
     * Byte.parseByte throw NumberFormatException.
     */
    public byte[] GetSettings(Context context, String section, String key) {
        byte[] values = null;

        SharedPreferences prefs = context.getSharedPreferences(section, Context.MODE_PRIVATE);
        String settings = prefs.getString(key, null);

        if (null != settings) {
            // Stored as "[0, 1, 2]" with 0, 1, and 2 being settings
            // Trim off the first and last characters
            if (settings.length() > 2) {
                String setting = settings.substring(1, settings.length() - 1);
                // Split on the ", "
                String[] strvalues = setting.split(", ");

                // Load each of the settings into the byte array
                values = new byte[strvalues.length];
                for (int i = 0; i < strvalues.length; i++) {
                    values[i] = Byte.parseByte(strvalues[i]);
                }
            }
        }

        return values;
    }

    /**
     * Removes every key in the named preferences file.
     */
    public static void ClearAllSettings(Context context, String section) {
        SharedPreferences prefs = context.getSharedPreferences(section, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    public void RemoveSettingsField(Context context, String section, String key) {
        SharedPreferences settings = context.getSharedPreferences(section, Context.MODE_PRIVATE);
        settings.edit().remove(key).commit();
    }
}
