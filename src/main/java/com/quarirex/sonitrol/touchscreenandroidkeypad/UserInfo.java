/*
 * Holds one user's record: PIN, card and site codes, group, access level, language, three flags,
 * system user level, partition assignment, start and end dates and initials. It is filled either
 * field by field through setters, or all at once from a packed byte array whose multi-byte fields
 * are little-endian. Several setters check a range and, on a bad value, log a warning and store
 * zero instead. The level constants are the only values setSystemUserLevel keeps, and GetKeyID
 * supplies a fixed key string for KeyProviderForExtras.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.util.Log;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.KeyProviderForExtras;

import java.util.Arrays;
import java.util.Calendar;

public class UserInfo implements KeyProviderForExtras {
    public static final String MSG_USER_INFO = "USER INFORMATION";
    private static final String TAG = "UserInfo";

    /**
     * Starts false in every constructor path, since the byte-array constructor never touches it;
     * only its own accessor pair reads or changes it.
     */
    private boolean _forKeypadConfigOnly;

    public static final int USER_ID_NONE = -1;
    public static final int MAX_USER_ID = 99999999;     // Maybe bump this up to possibly support user IDs of 12 digits?
    public static final int MAX_SITE_CODE = 65535;
    public static final int MAX_ACCESS_LEVEL = 256;
    public static final int MAX_USER_GROUP = 256;
    public static final int MAX_PARTITION_ASSIGNMENT = 65535;

    public static final byte NO_ACCESS = 0;
    public static final byte NO_ARM_DISARM = 1;
    public static final byte ARM_DISARM = 2;
    public static final byte MASTER_USER = 3;
    public static final byte TECH_USER = 4;

    public static final byte READ_USER_ARM_DISARM_FALSE = 0;
    public static final byte READ_USER_ARM_DISARM_ALLOW_DURESS = 1;
    public static final byte READ_USER_ARM_DISARM_DISALLOW_DURESS = 2;
    public static final byte READ_USER_ADVANCE_ARM_DURESS = 3;

    private int _pinCode;
    private int _cardCode;
    private int _siteCode;
    private int _userGroup;
    private int _accessLevel;
    private byte _language;
    private boolean _guardToorActive;
    private boolean _activeUser;
    private boolean _antipassbackExempt;
    private byte _systemUserLevel;
    private int _partitionAssignment;
    Calendar _startDate = Calendar.getInstance();
    Calendar _endDate = Calendar.getInstance();
    private String _initials;

    // Default Constructor sets the additional struct in a pre-defined state.
    public UserInfo(){
        _forKeypadConfigOnly = false;
    }

    /**
     * Decodes a packed record that must be at least 35 bytes long, or an
     * ArrayIndexOutOfBoundsException is thrown. Values are stored directly, without the range
     * checks the setters apply. Multi-byte fields are little-endian, so bytes 0x39 0x30 0x00 0x00
     * give a PIN of 0x3039 = 12345.
     */
    public UserInfo(byte[] data) {
        _pinCode = ((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) |
                ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
        _cardCode = ((data[7] & 0xFF) << 24) | ((data[6] & 0xFF) << 16) |
                ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);
        _siteCode = ((data[9] & 0xFF) << 8) | (data[8] & 0xFF);
        _userGroup = ((data[11] & 0xFF) << 8) | (data[10] & 0xFF);
        _accessLevel = ((data[13] & 0xFF) << 8) | (data[12] & 0xFF);
        _language = data[14];
        _guardToorActive = (data[15] != 0);
        _activeUser = (data[16] != 0);
        _antipassbackExempt = (data[17] != 0);
        _systemUserLevel = data[18];
        _partitionAssignment = ((data[20] & 0xFF) << 8) | (data[19] & 0xFF);
        // Each date is read as a year offset from 2000 (byte 23, or 29 for the end date), then
        // month, day, hour and minute; bytes 24 and 30 are not read. Seconds and milliseconds keep
        // whatever Calendar.getInstance() gave. The month byte goes straight to Calendar.set,
        // which counts months from zero.
        _startDate.set(2000+data[23], data[21], data[22],
                data[25], data[26]);
        _endDate.set(2000+data[29], data[27], data[28],
                data[31], data[32]);
        // Initials are bytes 33 and 34, because the end index 35 is exclusive; they become text
        // through the platform default charset.
        _initials = new String(Arrays.copyOfRange(data, 33, 35));
    }

    public void setPinCode(int pinCode) {
        // Accepts 0 up to MAX_USER_ID - 1, or USER_ID_NONE; MAX_USER_ID itself, 99999999, is
        // logged and stored as zero.
        if (((pinCode >= 0) && (pinCode < MAX_USER_ID)) || (USER_ID_NONE == pinCode)) {
            _pinCode = pinCode;
        }
        else {
            Log.w(TAG, String.format("Received an invalid pin code value (%d). Setting it to zero.", pinCode));
            _pinCode = 0;
        }
    }

    public int getPinCode() {
        return _pinCode;
    }

    private void setCardCode(int cardCode) {
        _cardCode = cardCode;
    }

    public int getCardCode() {
        return _cardCode;
    }

    public void setSiteCode(int siteCode) {
        // The bound is inclusive, so 65535 is kept while 65536 is logged and replaced by zero.
        if (siteCode <= MAX_SITE_CODE) {
            _siteCode = siteCode;
        }
        else {
            Log.w(TAG, String.format("Received an invalid site code value (%d). Setting it to zero.", siteCode));
            _siteCode = 0;
        }
    }

    public int getSiteCode() {
        return _siteCode;
    }

    public void setUserGroup(int userGroup) {
        // Inclusive bound again: 256 is kept, 257 becomes zero. setAccessLevel below follows the
        // same pattern.
        if (userGroup <= MAX_USER_GROUP) {
            _userGroup = userGroup;
        }
        else {
            Log.w(TAG, String.format("Received an invalid user group value (%d). Setting it to zero.", userGroup));
            _userGroup = 0;
        }
    }

    public int getUserGroup() {
        return _userGroup;
    }

    public void setAccessLevel(int accessLevel) {
        if (accessLevel <= MAX_ACCESS_LEVEL) {
            _accessLevel = accessLevel;
        }
        else {
            Log.w(TAG, String.format("Received an invalid access level value (%d). Setting it to zero.", accessLevel));
            _accessLevel = 0;
        }
    }

    public int getAccessLevel() {
        return _accessLevel;
    }

    public void setLanguage(byte language) {
        _language = language;
    }

    public byte getLanguage() {
        return _language;
    }

    public void setGuardToorActive(boolean guardTourActive) {
        _guardToorActive = guardTourActive;
    }

    public boolean getGuardToorActive() {
        return _guardToorActive;
    }

    public void setActiveUser(boolean activeUser) {
        _activeUser = activeUser;
    }

    public boolean getActiveUser() {
        return _activeUser;
    }

    public void setAntipassbackExempt(boolean antipassbackExempt) {
        _antipassbackExempt = antipassbackExempt;
    }

    public boolean getAntipassbackExempt() {
        return _antipassbackExempt;
    }

    public void setSystemUserLevel(byte systemUserLevel) {
        // Only the five level constants, 0 to 4, are accepted; anything else, e.g. 7, falls back
        // to zero, which is NO_ACCESS.
        boolean valid = (systemUserLevel == NO_ACCESS) ||
                        (systemUserLevel == NO_ARM_DISARM) ||
                        (systemUserLevel == ARM_DISARM) ||
                        (systemUserLevel == MASTER_USER) ||
                        (systemUserLevel == TECH_USER);
        if (valid) {
            _systemUserLevel = systemUserLevel;
        }
        else {
            Log.w(TAG, String.format("Received an invalid system user level (%d). Setting it to zero.", systemUserLevel));
            _systemUserLevel = 0;
        }
    }

    public byte getSystemUserLevel() {
        return _systemUserLevel;
    }

    public static String getSystemUserLevelFriendlyName(byte systemUserLevel) {
        // Any level outside the five constants comes back as "???".
        String result = "???";

        if (systemUserLevel == NO_ACCESS) {
            result = "NO ACCESS";
        }
        else if (NO_ARM_DISARM == systemUserLevel) {
            result = "No Arm/Disarm";
        }
        else if (ARM_DISARM == systemUserLevel) {
            result = "Arm/Disarm";
        }
        else if (MASTER_USER == systemUserLevel) {
            result = "Master";
        }
        else if (TECH_USER == systemUserLevel) {
            result = "Tech";
        }

        return result;
    }

    public String getSystemUserLevelFriendlyName() {
        return getSystemUserLevelFriendlyName(_systemUserLevel);
    }

    public void setPartitionAssignment(int partitionAssignment) {
        // Inclusive bound of 0xFFFF, one bit per partition slot up to 16; the warning prints the
        // rejected value in hex.
        if (partitionAssignment <= MAX_PARTITION_ASSIGNMENT) {
            _partitionAssignment = partitionAssignment;
        }
        else {
            Log.w(TAG, String.format("Received an invalid partition assignment value (0x%x). Setting it to zero.", partitionAssignment));
            _partitionAssignment = 0;
        }
    }

    public int getPartitionAssignment() {
        return _partitionAssignment;
    }

    public void setStartDate(Calendar startDate) {
        // Stores the caller's Calendar object itself, so later changes to it, or to what
        // getStartDate returns, show up in this record; setEndDate works the same way.
        _startDate = startDate;
    }

    public Calendar getStartDate() {
        return _startDate;
    }

    public void setEndDate(Calendar endDate) {
        _endDate = endDate;
    }

    public Calendar getEndDate() {
        return _endDate;
    }

    @Override
    public String GetKeyID() {
        // The key is always the constant MSG_USER_INFO, whatever the field values are.
        return MSG_USER_INFO;
    }

    public boolean is_forKeypadConfigOnly() {
        return _forKeypadConfigOnly;
    }

    public void set_forKeypadConfigOnly(boolean _forKeypadConfigOnly) {
        this._forKeypadConfigOnly = _forKeypadConfigOnly;
    }
};
