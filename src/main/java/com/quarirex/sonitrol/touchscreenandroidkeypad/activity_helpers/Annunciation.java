/*
 * Converts a panel message into an annunciation type and a cadence type that apply to a set of
 * partitions. Both parsing constructors read the first two bytes as a 16-bit partition value and
 * hand it to the PartitionList. They then check whether numActivePartitions is in that list. The
 * first constructor copies the types from bytes 2 and 3 only on a match. The second starts from a
 * previous annunciation and clears both types to NONE on a match. GetKeyID returns the key under
 * which the object is passed as an extra.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

public class Annunciation implements KeyProviderForExtras {
    // --------- Beepers + Persistence Annunciation ---------
    public static final byte ANNUNCIATION_TYPE_NONE = 0x00;
    /**
     * The type values are single distinct bits: 0x01, 0x02, 0x08 and 0x20.
     */
    public static final byte ANNUNCIATION_TYPE_LED = 0x01;
    public static final byte ANNUNCIATION_TYPE_BEEPER = 0x02;
    public static final byte ANNUNCIATION_TYPE_PERSISTENT_LED = 0x08;
    public static final byte ANNUNCIATION_TYPE_PERSISTENT_BEEPER = 0x20;


    public static final byte CADENCE_TYPE_NONE = 0x00;
    public static final byte CADENCE_TYPE_VALID_ENTRY = 0x01;
    public static final byte CADENCE_TYPE_IBASE_COMMS_LOSS = 0x02;
    public static final byte CADENCE_TYPE_ABORTED_ALARM = 0x03;
    public static final byte CADENCE_TYPE_EXIT_TEST_MODE = 0x04;
    public static final byte CADENCE_TYPE_PWR_BATT = 0x05;
    public static final byte CADENCE_TYPE_BURG_ALARM = 0x06;
    public static final byte CADENCE_TYPE_TAMPER = 0x07;
    public static final byte CADENCE_TYPE_TROUBLE = 0x08;
    public static final byte CADENCE_TYPE_SHORT = 0x09;
    public static final byte CADENCE_TYPE_FIRE = 0x0B;
    public static final byte CADENCE_TYPE_KEYPAD_COMMS_LOST = 0x0C;
    public static final byte CADENCE_TYPE_PERSISTENT_CHIME = 0x0D;
    public static final byte CADENCE_TYPE_INVALID_ENTRY = 0x0E;
    public static final byte CADENCE_TYPE_MOMENTARY_CHIME_LONG = 0x0F;

    // **** Intent message extra ID's ****
    public final static String EXTRA_ID_MSG_ANNUNCIATION_UPDATE	= "EXTRA_ID_MSG_ANNUNCIATION_UPDATE";

    // --------- Annunciation's internal members ---------
    private byte _cadenceType = CADENCE_TYPE_NONE;
    /**
     * Both types stay NONE unless a constructor finds a partition match or a setter is called.
     */
    private byte _annunciationType = ANNUNCIATION_TYPE_NONE;

    // Partitions this annunciation applies to
    private PartitionList _partition = new PartitionList();

	// ------------- MESSAGE CONSTRUCTION ----------------
    public Annunciation() {}

    /**
     * panelMessage needs at least four bytes when the partition matches, and at least two
     * otherwise.
     */
    public Annunciation(byte[] panelMessage, byte numActivePartitions) {

        // Masking with 0xFF before the shift stops sign extension, so a byte of 0x81 gives 0x8100
        // rather than a negative int.
        int msgactivepartitionlst = (panelMessage[1] &0xFF) << 8; 			// * 256

        // Byte 0 is the low byte, so bytes 0x03 and 0x01 give 0x0103.
        _partition.AddPartitions((0x00FF & panelMessage[0]) | msgactivepartitionlst);

        // On no match, the object keeps its NONE defaults, but its partition list is still filled.
        if (_partition.PartitionNumIsInList(numActivePartitions)) {
            _annunciationType = panelMessage[2];
            _cadenceType = panelMessage[3];
        }
    }



    /**
     * preiviousAnnunciationState must not be null, because it is read before anything else. Its
     * types carry over unless the message names the partition, in which case they are cleared.
     */
    public Annunciation(byte[] panelMessage, byte numActivePartitions,  Annunciation preiviousAnnunciationState)
    {

        set_annunciationType(preiviousAnnunciationState.get_annunciationType());
        set_cadenceType(preiviousAnnunciationState.get_cadenceType());
        int msgactivepartitionlst = (panelMessage[1] &0xFF) << 8; 			// * 256

        _partition.AddPartitions((0x00FF & panelMessage[0]) | msgactivepartitionlst);

        if (_partition.PartitionNumIsInList(numActivePartitions)) {
            set_annunciationType(ANNUNCIATION_TYPE_NONE);
            set_cadenceType (CADENCE_TYPE_NONE);
        }
    }


	// -------- MEMBER FUNCTIONS -----------------
	public byte get_cadenceType() {
		return _cadenceType;
	}

	public void set_cadenceType(byte cadenceType) {
		this._cadenceType = cadenceType;
	}

	public byte get_annunciationType() {
		return _annunciationType;
	}

	public void set_annunciationType(byte annunciationType) {
		this._annunciationType = annunciationType;
	}

    @Override
    public String GetKeyID() { return EXTRA_ID_MSG_ANNUNCIATION_UPDATE; }
}
