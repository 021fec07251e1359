/*
 * Collects what the keypad engine needs for an arm or disarm request: a user authentication that
 * carries the PIN, the target partitions, the requested arm state and a quick-arm flag. Every
 * constructor chains to the no-argument one, which marks the authentication as an arming/disarming
 * type. The static ArmStateIsValid is also the check ArmStateUpdate uses for incoming states.
 * ToggledArmState maps a current state to the opposite request.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

/*
	A message for pass information to the keypad engine for ultimately sending the SET_DATA:PARTITION_ARMING request to the
	protection/automation panel.
 */
public class ArmingRequest implements KeyProviderForExtras {
    // **** Intent message extra ID's ****
    public final static String EXTRA_ID_MSG_SET_PART_STATES = "MSG_SET_PART_STATES";

    // --------- Member Data ------------------------------
    private boolean _quickArm = false;
    private UserAuthenticationRequest _armingAuthentication = new UserAuthenticationRequest();
    private PartitionList _partitionList = new PartitionList();    // Which partitions does this state apply to
    /**
     * The default 0x05 would fail ArmStateIsValid. It remains only when a constructor without a
     * requested state is used and the setter is never called.
     */
    private byte _requestedArmState = 0x05;

    // ---------- MESSAGE CONSTRUCTION ----------------------
    public ArmingRequest() {
        _armingAuthentication.set_authenticationType(UserAuthenticationRequest.USER_AUTH_TYPE_ARMING_DISARMING);
    }

    public ArmingRequest(int pinCode) {
        this();
        _armingAuthentication.setPinCode(pinCode);
    }

    /**
     * The partition is added before the state is checked, so an invalid requestedArmState throws
     * with the list already changed.
     */
    public ArmingRequest(int pinCode, byte partition, byte requestedArmState, boolean quickArm) {
        this(pinCode);
        _partitionList.AddPartition(partition);
        set_requestedArmState(requestedArmState);
        set_quickArm(quickArm);
    }

    /**
     * The given list replaces the default one and is kept by reference.
     */
    public ArmingRequest(PartitionList plist, byte requestedArmState) {
        this();
        _partitionList = plist;
        set_requestedArmState(requestedArmState);
    }

    public UserAuthenticationRequest get_armingAuthentication() {
        return _armingAuthentication;
    }

    public PartitionList get_partitionList() {
        return _partitionList;
    }

    public void set_partitionList(PartitionList partitionList) {
        this._partitionList = partitionList;
    }

    public byte get_requestedArmState() {
        return _requestedArmState;
    }

    public void set_requestedArmState(byte requestedArmState) {
        if (!ArmingRequest.ArmStateIsValid(requestedArmState))
            throw new IllegalArgumentException("The requested arm state " + requestedArmState + " is invalid.");
        this._requestedArmState = requestedArmState;
    }

    public boolean is_quickArm() {
        return _quickArm;
    }

    public void set_quickArm(boolean _quickArm) {
        this._quickArm = _quickArm;
    }

    // ---------- CONVENIENCE FUNCTIONS ----------------------
    public static boolean ArmStateIsValid(byte armState) {
        // Valid states are 0x00, 0x01, 0x03, 0x04 and 0x06.
        return ((armState == (byte) 0x01) ||
                (armState == (byte) 0x00) ||
                (armState == (byte) 0x03) ||
                (armState == (byte) 0x04) ||
                (armState == (byte) 0x06));
    }

    public static byte ToggledArmState(byte armState) {
        // For example, 0x00 gives 0x01, 0x03 gives 0x00, and 0x06 gives 0x05. 0x05 does not pass
        // ArmStateIsValid, so set_requestedArmState throws if given it.
        if (armState == (byte) 0x00)
            return (byte) 0x01;
        else if ((armState == (byte) 0x01) ||
                (armState == (byte) 0x03) ||
                (armState == (byte) 0x04))
            return (byte) 0x00;
        else
            return (byte) 0x05;
    }

    @Override
    public String GetKeyID() {
        return EXTRA_ID_MSG_SET_PART_STATES;
    }
}
