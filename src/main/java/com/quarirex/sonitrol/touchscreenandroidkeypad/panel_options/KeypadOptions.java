/*
 * Holds keypad configuration and exposes it through getters. The byte-array constructor decodes a
 * fixed layout of at least 20 bytes. The copy constructor and updateKeypadOptions copy every field
 * from another instance through private assign_ methods. The default constructor sets one
 * partition active, both brightness levels to 8 and an empty access door descriptor. When the
 * payload describes the access door, it is kept as a PointDescriptor of type ACCESS, and GetKeyID
 * returns a fixed key string for the KeyProviderForExtras contract.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.KeyProviderForExtras;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.PointDescriptor;

public class KeypadOptions implements KeyProviderForExtras {
    public final static String EXTRA_ID_MSG_KEYPAD_OPTIONS = "MSG_KEYPAD_OPTIONS";
    /**
     * The minimum accepted payload length; bytes after index 19 are never read.
     */
    private final int KEYPAD_OPTIONS_MIN_BYTE_LEN = 20;

    byte _myPartitionNumber;
    boolean _onePartitionActive;
    byte _bitFieldOptions1;
    byte _countryProfile;
    byte _entryDelay;
    boolean _siaCP01;
    boolean _quickArm;
    boolean _cardAndCode;
    boolean _keypadIsAccessControl;
    boolean _accessDoorsAreConfigured;
    byte _exitDelay;
    byte _brightnessNormal;
    byte _brightnessMax;
    PointDescriptor _accessDoor;
    int _partitionDuressCode;

    public KeypadOptions() {
        _onePartitionActive = true;
        // Fields not set here keep Java defaults: 0 for bytes and ints, false for booleans.
        _brightnessNormal = _brightnessMax = 8;
        _accessDoor = new PointDescriptor();
        _partitionDuressCode = 0;
    }

    public KeypadOptions(KeypadOptions options) {
        // updateKeypadOptions overwrites these values at once; a null argument throws
        // NullPointerException there.
        _brightnessNormal = _brightnessMax = 8;
        _accessDoor = new PointDescriptor();
        _partitionDuressCode = 0;
        updateKeypadOptions(options);
    }

    public KeypadOptions(byte[] payload) {
        int payloadLen = payload.length;

        // Created first so that it stays as the fallback when decoding the door below throws.
        _accessDoor = new PointDescriptor();

        if (payloadLen < KEYPAD_OPTIONS_MIN_BYTE_LEN) {
            throw new IllegalArgumentException(String.format("Incorrect payload size (%d) in received KEYPAD_OPTIONS. Expected %d", payloadLen, KEYPAD_OPTIONS_MIN_BYTE_LEN));
        }

        // Bytes 0 to 12 each map to one field below, and any nonzero flag byte reads as true.
        // Bytes 13 and 14 give the door's node and module type, 15 its point number, and 16 to 19
        // the duress code.
        _myPartitionNumber = payload[0];
        _onePartitionActive = payload[1] != 0;
        _bitFieldOptions1 = payload[2];
        _countryProfile = payload[3];
        _entryDelay = payload[4];
        _siaCP01 = payload[5] != 0;
        _quickArm = payload[6] != 0;
        _cardAndCode = payload[7] != 0;
        _keypadIsAccessControl = payload[8] != 0;
        _accessDoorsAreConfigured = payload[9] != 0;
        _exitDelay = payload[10];
        _brightnessNormal = payload[11];
        _brightnessMax = payload[12];

        try  {
            // If building the descriptor from node and module type throws
            // IllegalArgumentException, the catch keeps the earlier descriptor, which has type
            // NONE and point number -1.
            _accessDoor = new PointDescriptor(payload[13], payload[14]);
            _accessDoor.set_pointNumber(payload[15]);
            // The type is set to ACCESS whatever the payload holds, so the hardware location text
            // gets a "Door" label.
            _accessDoor.set_pointType(PointDescriptor.POINT_IS_ACCESS);
        } catch (IllegalArgumentException e) {
            // Invalid access door module; the default descriptor is kept.
        }

        // A little-endian 32-bit value; masking with 0xFF stops sign extension. For example, bytes
        // 0x34, 0x12, 0x00, 0x00 give 0x1234, and 0x80 at index 19 makes the int negative.
        assign_partitionDuressCode((payload[16] & 0xFF)
                | ((payload[17] & 0xFF) << 8)
                | ((payload[18] & 0xFF) << 16)
                | ((payload[19] & 0xFF) << 24));
    }

    /* Getters */
    public byte get_myPartitionNumber() {
        return _myPartitionNumber;
    }

    public boolean is_quickArm() {
        return _quickArm;
    }

    public boolean is_onePartitionActive() {
        return _onePartitionActive;
    }

    public byte get_countryProfile() {
        return _countryProfile;
    }

    public byte get_entryDelay() {
        return _entryDelay;
    }

    public boolean is_siaCP01() {
        return _siaCP01;
    }

    public boolean is_cardAndCode() {
        return _cardAndCode;
    }

    public byte get_exitDelay() {
        return _exitDelay;
    }

    public byte get_brightnessNormal() {
        return _brightnessNormal;
    }

    public byte get_brightnessMax() {
        return _brightnessMax;
    }

    public int get_partitionDuressCode() {
        return _partitionDuressCode;
    }

    public byte get_bitFieldOptions1() {
        return _bitFieldOptions1;
    }

    public boolean is_keypadIsAccessControl() {
        return _keypadIsAccessControl;
    }

    public boolean are_accessDoorsConfigured() {
        return _accessDoorsAreConfigured;
    }

    /**
     * Returns the stored descriptor itself, so changes made to it show through this object.
     */
    public PointDescriptor get_accessDoor() {
        return _accessDoor;
    }

    /* Setters */
    public void updateKeypadOptions(KeypadOptions o) {
        // Copies field by field, but the access door is copied as a reference, so afterwards both
        // objects share one PointDescriptor.
        this.assign_myPartitionNumber(o.get_myPartitionNumber());
        this.assign_onePartitionActive(o.is_onePartitionActive());
        this.assign_bitFieldOptions1(o.get_bitFieldOptions1());
        this.assign_countryProfile(o.get_countryProfile());
        this.assign_entryDelay(o.get_entryDelay());
        this.assign_siaCP01(o.is_siaCP01());
        this.assign_quickArm(o.is_quickArm());
        this.assign_cardAndCode(o.is_cardAndCode());
        this.assign_keypadIsAccessControl(o.is_keypadIsAccessControl());
        this.assign_accessDoorsAreConfigured(o.are_accessDoorsConfigured());
        this.assign_exitDelay(o.get_exitDelay());
        this.assign_brightnessNormal(o.get_brightnessNormal());
        this.assign_brightnessMax(o.get_brightnessMax());
        this.assign_accessDoor(o.get_accessDoor());
        this.assign_partitionDuressCode(o.get_partitionDuressCode());
    }

    private void assign_myPartitionNumber(byte myPartitionNumber) {
        this._myPartitionNumber = myPartitionNumber;
    }

    private void assign_onePartitionActive(boolean mOnePartitionActive) {
        this._onePartitionActive = mOnePartitionActive;
    }

    private void assign_bitFieldOptions1(byte mBitFieldOptions1) {
        this._bitFieldOptions1 = mBitFieldOptions1;
    }

    private void assign_countryProfile(byte countryProfile) {
        this._countryProfile = countryProfile;
    }

    private void assign_entryDelay(byte entryDelay) {
        this._entryDelay = entryDelay;
    }

    private void assign_siaCP01(boolean mSiaCP01) {
        this._siaCP01 = mSiaCP01;
    }

    private void assign_quickArm(boolean mQuickArm) {
        this._quickArm = mQuickArm;
    }

    private void assign_cardAndCode(boolean mCardAndCode) {
        this._cardAndCode = mCardAndCode;
    }

    private void assign_keypadIsAccessControl(boolean b) {
        this._keypadIsAccessControl = b;
    }

    private void assign_accessDoorsAreConfigured(boolean b) {
        this._accessDoorsAreConfigured = b;
    }

    private void assign_exitDelay(byte exitDelay) {
        this._exitDelay = exitDelay;
    }

    private void assign_brightnessNormal(byte brightnessNormal) {
        this._brightnessNormal = brightnessNormal;
    }

    private void assign_brightnessMax(byte brightnessMax) {
        this._brightnessMax = brightnessMax;
    }

    private void assign_accessDoor(PointDescriptor mAccessDoor) {
        this._accessDoor = mAccessDoor;
    }

    private void assign_partitionDuressCode(int duressCode) {
        this._partitionDuressCode = duressCode;
    }

    @Override
    public String GetKeyID() {
        // The key is the same for every instance and does not depend on the decoded options.
        return EXTRA_ID_MSG_KEYPAD_OPTIONS;
    }
}
