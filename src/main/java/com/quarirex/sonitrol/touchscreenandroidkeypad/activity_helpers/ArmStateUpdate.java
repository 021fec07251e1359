/*
 * Holds one partition-arming update: the partitions it applies to, the new arm state, a qualifier
 * and the initiating keypad ID. It can be built from explicit values or parsed from a raw panel
 * message. Every constructor except the no-argument one sends its values through the setters,
 * which check them. New states must pass ArmingRequest.ArmStateIsValid, and qualifiers must be one
 * of the listed codes other than UNSPECIFIED. Invalid input throws IllegalArgumentException. Only
 * a default-constructed object therefore keeps the placeholder state 0x05 and qualifier 0x7F.
 * Static helpers turn state and qualifier bytes into display text and say whether a state counts
 * as armed or occupied.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

/*
	The HOST_SENDS_DATA message of class PARTITION_ARMING.  The intent is to organize the message data in such a way
	as to better display the received information while providing a constructor for parsing the original message structure.
 */
public class ArmStateUpdate implements KeyProviderForExtras {
	// **** Intent message extra ID's ****
	public final static String EXTRA_ID_MSG_ARMSTATE_UPDATE			= "MSG_ARMSTATE_UPDATE";

	// ---------- ARM STATE CONSTANTS ----------------------
	public static final byte PARTITION_ARMING_QUALIFIER_DISARMED = 0x00;
	public static final byte PARTITION_ARMING_QUALIFIER_ARMED = 0x01;
	public static final byte PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_DELAY =  0x03;
	public static final byte PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_NODELAY = 0x04;
	public static final byte PARTITION_ARMING_QUALIFIER_PREPARE_TO_ARM = 0x05;				// prepare for default arm request
	public static final byte PARTITION_ARMING_QUALIFIER_ARMING_ABORTED = 0x06;
	public static final byte PARTITION_ARMING_QUALIFIER_REVIVE_ARM_STATE = 0x07;
	public static final byte PARTITION_ARMING_QUALIFIER_WALK_TEST = 0x08;
	public static final byte PARTITION_ARMING_QUALIFIER_ARMING_ABORTED_FOR_VIOLATIONS = 0x09;
	public static final byte PARTITION_ARMING_QUALIFIER_ARMING_ABORTED_FOR_FAILED_SECURE_ARMING = 0x0A;
	public static final byte PARTITION_ARMING_QUALIFIER_UNSPECIFIED = 0x7F;	// initial value, not accepted by set_qualifier

	// --------- Member Data ------------------------------
	private byte _initiatingKeypadID;
	private PartitionList _partitionList = new PartitionList();    // Which partitions does this state apply to
	/**
	 * 0x05 is rejected by ArmStateIsValid, and ArmStateFriendlyName reports it as "INVALID", so it
	 * marks a state that was never set.
	 */
	private byte _newState = 0x05;
	private byte _qualifier = PARTITION_ARMING_QUALIFIER_UNSPECIFIED;

	// ---------- MESSAGE CONSTRUCTION ----------------------
	public ArmStateUpdate() {
		set_initiatingKeypadID((byte)0);
	}

	/**
	 * The setters run in order, so an invalid newState throws before the qualifier is checked.
	 */
	public ArmStateUpdate(PartitionList plist, byte newState, byte qualifier, byte keypadID)
	{
		this();
		// The given list object itself is stored, so later changes to plist show through this
		// update.
		set_partitionList(plist);
		set_newState(newState);
		set_qualifier(qualifier);
		set_initiatingKeypadID(keypadID);
	}

	public ArmStateUpdate(int partitionlistInt, byte newState, byte qualifier, byte initiatingKeypadID) {
		// The int is passed to the PartitionList(int) constructor rather than to AddPartitions.
		this(new PartitionList(partitionlistInt), newState, qualifier, initiatingKeypadID);
	}

	/**
	 * Expected layout: byte 0 is the value 18, bytes 1 and 2 are the partition value (low byte,
	 * then high byte), byte 3 is the state, byte 4 the qualifier and byte 5 the keypad ID. At
	 * least six bytes are read.
	 */
	public ArmStateUpdate(byte[] panelMessage) {
		this();

		if (18 != panelMessage[0])
			throw new IllegalArgumentException("Cannot parse message as HOST_SENDS_DATA:PARTITION_ARMING");

		// calculate the value for the partitionlist integer
		_partitionList.AddPartitions((panelMessage[2]&0xFF)<<8|(panelMessage[1]&0xFF));

		// Bytes 0x05 at index 1 and 0x00 at index 2 give a partition value of 0x0005. The state,
		// qualifier and keypad ID are then checked in that order.
		set_newState(panelMessage[3]);
		set_qualifier(panelMessage[4]);
		set_initiatingKeypadID(panelMessage[5]);
	}

	public PartitionList get_partitionList() {
		return _partitionList;
	}

	public void set_partitionList(PartitionList partitionList) {
		this._partitionList = partitionList;
	}

	public byte get_newState() {
		return _newState;
	}

	public void set_newState(byte newState) {
		// Only 0x00, 0x01, 0x03, 0x04 and 0x06 pass.
		if (!ArmingRequest.ArmStateIsValid((byte) newState))
			throw new IllegalArgumentException("Partition state " + newState + " is invalid.");
		this._newState = newState;
	}

	public byte get_qualifier() {
		return _qualifier;
	}

	public void set_qualifier(byte qualifier) {
		// 0x02, 0x7F and any byte above 0x0A fall to the default branch and throw.
		switch (qualifier) {
			case PARTITION_ARMING_QUALIFIER_DISARMED:
			case PARTITION_ARMING_QUALIFIER_ARMED:
			case PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_DELAY:
			case PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_NODELAY:
			case PARTITION_ARMING_QUALIFIER_PREPARE_TO_ARM:
			case PARTITION_ARMING_QUALIFIER_ARMING_ABORTED:
			case PARTITION_ARMING_QUALIFIER_REVIVE_ARM_STATE:
			case PARTITION_ARMING_QUALIFIER_WALK_TEST:
			case PARTITION_ARMING_QUALIFIER_ARMING_ABORTED_FOR_VIOLATIONS:
			case PARTITION_ARMING_QUALIFIER_ARMING_ABORTED_FOR_FAILED_SECURE_ARMING:
				this._qualifier = qualifier;
				break;
			default:
				throw new IllegalArgumentException("qualifer " + qualifier + " is invalid.");
		}
	}

	public byte get_initiatingKeypadID() {
		return _initiatingKeypadID;
	}

	public void set_initiatingKeypadID(byte initiatingKeypadID) {
		this._initiatingKeypadID = initiatingKeypadID;
	}


	// ---------- CONVENIENCE FUNCTIONS ----------------------
	public String ArmStateFriendlyName() {
		// These instance helpers apply the static versions to the stored fields.
		return ArmStateFriendlyName(_newState);
	}

	public String ArmStateQualifierFriendlyName() { return ArmStateQualifierFriendlyName(_qualifier); }

	public boolean ArmStateIsArmedOrOccupied() {
		return ArmStateIsArmedOrOccupied(_newState);
	}

	public static String ArmStateFriendlyName(byte armState) {
		// State 0x02 and any byte above 0x06 give "*UNRECOGNIZED*".
		if ((byte)0x00 == armState)
			return "DISARMED";
		else if ((byte)0x01 == armState)
			return "ARMED";
		else if ((byte)0x03 == armState)
			return "OCCUPIED DELAY";
		else if ((byte)0x04 == armState)
			return "OCCUPIED NO DELAY";
		else if ((byte)0x06 == armState)
			return "ABORT";
		else if ((byte)0x05 == armState)
			return "INVALID";
		else
			return "*UNRECOGNIZED*";
	}

	/**
	 * True for 0x01, 0x03 and 0x04, and false for disarmed 0x00 and abort 0x06. The violation list
	 * uses this, together with the qualifier, to choose between showing its arming message and
	 * closing.
	 */
	public static boolean ArmStateIsArmedOrOccupied(byte armState) {
		return ((armState == (byte)0x01) ||
				(armState == (byte)0x03) ||
				(armState == (byte)0x04));
	}

	public static String ArmStateQualifierFriendlyName(byte armStateQualifier) {
		// Every qualifier constant has a name, including UNSPECIFIED, even though set_qualifier
		// rejects it.
		if (PARTITION_ARMING_QUALIFIER_PREPARE_TO_ARM == armStateQualifier)
			return "PREPARE TO ARM";
		else if (PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_DELAY == armStateQualifier)
			return "PREPARE FOR OCCUPIED DELAY";
		else if (PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_NODELAY == armStateQualifier)
			return "PREPARE FOR OCCUPIED NO DELAY";
		else if (PARTITION_ARMING_QUALIFIER_ARMED == armStateQualifier)
			return "ARMED";
		else if (PARTITION_ARMING_QUALIFIER_ARMING_ABORTED == armStateQualifier)
			return "ABORTED";
		else if (PARTITION_ARMING_QUALIFIER_ARMING_ABORTED_FOR_VIOLATIONS == armStateQualifier)
			return "ABORTED FOR VIOLATIONS";
		else if (PARTITION_ARMING_QUALIFIER_ARMING_ABORTED_FOR_FAILED_SECURE_ARMING == armStateQualifier)
			return "ABORTED FOR FAILED SECURE ARMING";
		else if (PARTITION_ARMING_QUALIFIER_REVIVE_ARM_STATE == armStateQualifier)
			return "REVIVE ARM STATE";
		else if (PARTITION_ARMING_QUALIFIER_DISARMED == armStateQualifier)
			return "DISARMED";
		else if (PARTITION_ARMING_QUALIFIER_WALK_TEST == armStateQualifier)
			return "WALK TEST";
		else if (PARTITION_ARMING_QUALIFIER_UNSPECIFIED == armStateQualifier)
			return "UNSPECIFIED";
		else
			return "*UNRECOGNIZED*";
	}

    @Override
    public String GetKeyID() {
        // ViolationsListActivity reads the update from an intent using this same key.
        return EXTRA_ID_MSG_ARMSTATE_UPDATE;
    }
}
