package com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options;

import java.io.Serializable;

/**
 * One access level decoded from an 8-byte panel payload.
 */
public class AccessLevel implements Serializable {
    private final int ACCESS_LEVEL_OPTIONS_BYTE_LEN = 8; // Expected payload size in bytes.

    private int _accessLevelNumber;                 // Access level ID
    private int _shift;                             // Shift assignment
    private boolean _permissionToArm;               // 1 for permitted, 0 for not permitted
    private boolean _permissionToDisarm;            // 1 for permitted, 0 for not permitted
    private boolean _armDisarmShiftActive;          // 1 for active, 0 for not active

    public AccessLevel() {
        _accessLevelNumber = 1;
        _shift = 1;
        _permissionToArm = true;
        _permissionToDisarm = true;
        _armDisarmShiftActive = false;
    }

    /**
     * Defaults are set first. A payload that is not exactly 8 bytes throws before any field is
     * read. Bytes 3 and 5 are not read.
     */
    public AccessLevel(byte[] payload) {
        super();
        _accessLevelNumber = 1;
        _shift = 1;
        _permissionToArm = true;
        _permissionToDisarm = true;
        _armDisarmShiftActive = false;

        if (payload.length != ACCESS_LEVEL_OPTIONS_BYTE_LEN) {
            throw new IllegalArgumentException("reason - input length invalid");
        }

        // Fields read from the payload[] array:
        // [0]: accessLevelNumber LSB.
        // [1]: accessLevelNumber MSB.
        // [2]: permitted to arm (1-byte).
        // [4]: permitted to disarm (1-byte).
        // [6]: is shift active (1-byte).
        // [7]: shift assignment (1-byte).

        _accessLevelNumber = payload[0] & 0xFF;
        // Little-endian 16-bit value: bytes 0x02, 0x01 give 0x0102 = 258.
        _accessLevelNumber |= (payload[1] & 0xFF) << 8;
        // Only exactly 1 counts as permitted. Any other value, such as 0xFF, reads as false.
        _permissionToArm = payload[2] == 1;
        _permissionToDisarm = payload[4] == 1;
        _armDisarmShiftActive = payload[6] == 1;
        // Read as a signed byte, so values 0x80 and above come out negative.
        _shift = payload[7];
    }

    public int getAccessLevelNumber() {
        return _accessLevelNumber;
    }

    public int getShiftNumber() {
        return _shift;
    }

    public boolean getPermissionToArm() {
        return _permissionToArm;
    }

    public boolean getPermissionToDisarm() {
        return _permissionToDisarm;
    }

    public boolean getArmDisarmShiftActive() {
        return _armDisarmShiftActive;
    }
}
