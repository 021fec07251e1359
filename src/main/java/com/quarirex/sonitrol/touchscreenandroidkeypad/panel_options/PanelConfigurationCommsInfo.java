/*
 * Holds the communications part of a panel configuration in two forms: a 112-byte record (rawData)
 * and one typed field per setting. The byte[] constructor copies the record and decodes each field
 * from fixed offsets, reading multi-byte numbers little-endian. Each setter updates its field and
 * then writes the same value back into rawData at the matching offset, so getRawData reflects
 * edits made through setters. Equality depends only on rawData. The two static helpers convert
 * between dotted IP strings and the reversed 4-byte order used by the IP fields.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.KeyProviderForExtras;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The fields and rawData describe one record and must be kept in step. Anything that changes one
 * without the other leaves getters and getRawData disagreeing. Examples are setRawData and writing
 * into an array returned by a getter.
 */
public class PanelConfigurationCommsInfo implements KeyProviderForExtras {

    public static final String MSG_COMMS_INFO = "COMMS INFORMATION";

    private static final String TAG = "Comms Info";

    /**
     * Sets the size of the three DTMF number arrays. The constructor advances by their lengths,
     * but the setters write at fixed offsets 44, 54, 64 and beyond. Changing this value would
     * therefore misalign decoding against the setters and the 112-byte record.
     */
    public final static byte PHONE_NUMBER_SIZE = 10;

    // 4 Bytes
    private byte[] IPAddressWAN = new byte[4];  // index 0

    // 4 Bytes
    private byte[] subnetMaskWAN = new byte[4]; // index 4

    // 4 Bytes
    private byte[] IPAddressGateway = new byte[4];     // index 8

    // 2 Bytes
    private int portComms;    // index 12

    // 2 Bytes
    private int portAudio;  // index 14

    // 4 Bytes
    private byte[] IPAddressCSPrimary = new byte[4];    // index 16

    // 4 Bytes
    private byte[] IPAddressCSSecondary = new byte[4];  // index 20

    // 10 Bytes
    private byte[] CallWaitString = new byte[10];  // index 24

    // 1 Byte
    private boolean detectConnectionLossIP;  // index 34

    // 1 Byte
    private boolean answeringMachine;   // index 35

    // 1 Byte
    private boolean phoneDisabledWhenArmed; // index 36

    // 1 Byte
    private boolean phoneLineMonitor; // index 37

    // 1 Byte
    private byte dialType;  // index 38

    // 1 Byte
    private boolean SIA_CP_01;    // index 39

    // 1 Byte
    private byte secsOnHookToDial; // index 40

    // 1 Byte
    private byte secsWaitDialTone; // index 41

    // 1 Byte
    private byte secsWaitModemConnect; // index 42

    // 1 Byte
    private byte ringsBeforeAnswer; // index 43

    // 10 Bytes
    private byte[] DTMFNumberCSPrimary = new byte[PHONE_NUMBER_SIZE]; // index 44

    // 10 Bytes
    private byte[] DTMFNumberCSSecondary = new byte[PHONE_NUMBER_SIZE]; // index 54

    // 10 Bytes
    private byte[] DTMFNumberDownload = new byte[PHONE_NUMBER_SIZE]; // index 64

    // 1 Bytes
    private byte bellBeepTimer; // index 74

    // 1 Bytes
    private byte globalBellBeep; // index 75

    // 2 Bytes
    private short pollInterval;     // index 76

    // 2 Bytes
    private short automaticTestTimer; // index 78

    // 1 Bytes
    private byte pollResponseWait; // index 80

    // 1 Byte
    private byte normalSensitivity; // index 81

    // 1 Byte
    private byte baseSensitivity; // index 82

    // 1 Byte
    private byte sensitivityTimeout; // index 83

    // 4 Bytes
    private int panelAccountNum; // index 84

    // 2 Bytes
    private int sonipPort1;

    // 2 Bytes
    private int sonipPort2;

    // 4 Bytes
    private byte[] sonipIP1 = new byte[4];

    // 4 Bytes
    private byte[] sonipIP2 = new byte[4];

    // 2 Bytes
    private int rxPort1;

    // 2 Bytes
    private int rxPort2;

    // 4 Bytes
    private int NNC_Number;

    // 1 Byte
    private boolean dhcpEnabled;

    // 2 Bytes
    private int panelGroupID;

    // The raw record data backing the fields above
    private byte[] rawData = new byte[112];

    /**
     * Leaves every field at zero or false and rawData as 112 zero bytes. Those bytes decode to the
     * same values, so the two views agree from the start.
     */
    public PanelConfigurationCommsInfo() {
    }

    /**
     * serializedData must hold at least 112 bytes. A shorter array throws an
     * IndexOutOfBoundsException partway through decoding, and null throws from Arrays.copyOf.
     * Bytes beyond 112 are kept in rawData and count in equals, but no field reads them.
     */
    public PanelConfigurationCommsInfo(byte[] serializedData) {
        // Make a copy of the raw_data record data for this class
        rawData = Arrays.copyOf(serializedData, serializedData.length);

        // currentIndex walks the record in field order. Each step must advance by exactly the
        // width just read, because every later offset is the sum of all earlier widths.
        int currentIndex = 0;
        // Byte arrays are copied into each field's own pre-allocated array, so the fields share no
        // storage with serializedData or rawData.
        System.arraycopy(serializedData, currentIndex, IPAddressWAN, 0, IPAddressWAN.length);
        currentIndex += IPAddressWAN.length;
        System.arraycopy(serializedData, currentIndex, subnetMaskWAN, 0, subnetMaskWAN.length);
        currentIndex += subnetMaskWAN.length;
        System.arraycopy(serializedData, currentIndex, IPAddressGateway, 0, IPAddressGateway.length);
        currentIndex += IPAddressGateway.length;

        // Reads two bytes little-endian, low byte first. Each byte is masked with 0xff so a
        // negative byte adds 0 to 255 instead of a sign-extended value. For example, 0x90 then
        // 0x1F gives 0x90 + (0x1F << 8) = 8080. Port fields are ints, so they stay in 0 to 65535.
        int value = serializedData[currentIndex] & 0xff;
        value += (serializedData[currentIndex+1] & 0xff) << 8;
        portComms = value;
        currentIndex += 2;

        value = serializedData[currentIndex] & 0xff;
        value += (serializedData[currentIndex+1] & 0xff) << 8;
        portAudio = value;
        currentIndex += 2;

        System.arraycopy(serializedData, currentIndex, IPAddressCSPrimary, 0, IPAddressCSPrimary.length);
        currentIndex += IPAddressCSPrimary.length;
        System.arraycopy(serializedData, currentIndex, IPAddressCSSecondary, 0, IPAddressCSSecondary.length);
        currentIndex += IPAddressCSSecondary.length;
        System.arraycopy(serializedData, currentIndex, CallWaitString, 0, CallWaitString.length);
        currentIndex += CallWaitString.length;
        // Any nonzero byte decodes as true. Setters write back only 1 or 0, so a flag stored as 2
        // reads true but becomes 1 once its setter runs.
        detectConnectionLossIP = (serializedData[currentIndex++] != 0x00);
        answeringMachine = (serializedData[currentIndex++] != 0x00);
        phoneDisabledWhenArmed = (serializedData[currentIndex++] != 0x00);
        phoneLineMonitor = (serializedData[currentIndex++] != 0x00);
        // dialType and the timing and count bytes stay signed Java bytes, so a stored 200 reads
        // back as -56. Callers that need 0 to 255 must mask the value with 0xff.
        dialType = serializedData[currentIndex++];
        SIA_CP_01 = (serializedData[currentIndex++] != 0x00);
        secsOnHookToDial = serializedData[currentIndex++];
        secsWaitDialTone = serializedData[currentIndex++];
        secsWaitModemConnect = serializedData[currentIndex++];
        ringsBeforeAnswer = serializedData[currentIndex++];
        System.arraycopy(serializedData, currentIndex, DTMFNumberCSPrimary, 0, DTMFNumberCSPrimary.length);
        currentIndex += DTMFNumberCSPrimary.length;
        System.arraycopy(serializedData, currentIndex, DTMFNumberCSSecondary, 0, DTMFNumberCSSecondary.length);
        currentIndex += DTMFNumberCSSecondary.length;
        System.arraycopy(serializedData, currentIndex, DTMFNumberDownload, 0, DTMFNumberDownload.length);
        currentIndex += DTMFNumberDownload.length;
        bellBeepTimer = serializedData[currentIndex++];
        globalBellBeep = serializedData[currentIndex++];

        // Unlike the ports, this value is narrowed to short, so values above 32767 come back
        // negative. For example, 0xFF, 0xFF sums to 65535, then (short) gives -1.
        value = serializedData[currentIndex] & 0xff;
        value += (serializedData[currentIndex + 1] & 0xff) << 8;
        pollInterval = (short) value;
        currentIndex += 2;

        value = serializedData[currentIndex] & 0xff;
        value += (serializedData[currentIndex + 1] & 0xff) << 8;
        automaticTestTimer = (short) value;
        currentIndex += 2;

        pollResponseWait = serializedData[currentIndex++];
        normalSensitivity = serializedData[currentIndex++];
        baseSensitivity = serializedData[currentIndex++];
        sensitivityTimeout = serializedData[currentIndex++];

        // Reads four bytes little-endian into an int. A top byte of 0x80 or more gives a negative
        // result: 0x00, 0x00, 0x00, 0x80 decodes to -2147483648.
        int unsignedPanelAccountNum = serializedData[currentIndex] & 0xff;
        unsignedPanelAccountNum += (serializedData[currentIndex + 1] & 0xff) << 8;
        unsignedPanelAccountNum += (serializedData[currentIndex + 2] & 0xff) << 16;
        unsignedPanelAccountNum += (serializedData[currentIndex + 3] & 0xff) << 24;
        panelAccountNum = unsignedPanelAccountNum;
        currentIndex += 4;

        // Offsets 88 to 107 are decoded in the same order the setters use: two ports at 88 and 90,
        // two addresses at 92 and 96, two ports at 100 and 102, then a four-byte number at 104.
        value = serializedData[currentIndex] & 0xff;
        value += (serializedData[currentIndex + 1] & 0xff) << 8;
        sonipPort1 = (int) value;
        currentIndex += 2;

        value = serializedData[currentIndex] & 0xff;
        value += (serializedData[currentIndex + 1] & 0xff) << 8;
        sonipPort2 = (int) value;
        currentIndex += 2;

        System.arraycopy(serializedData, currentIndex, sonipIP1, 0, sonipIP1.length);
        currentIndex += sonipIP1.length;

        System.arraycopy(serializedData, currentIndex, sonipIP2, 0, sonipIP2.length);
        currentIndex += sonipIP2.length;

        value = serializedData[currentIndex] & 0xff;
        value += (serializedData[currentIndex + 1] & 0xff) << 8;
        rxPort1 = (int) value;
        currentIndex += 2;

        value = serializedData[currentIndex] & 0xff;
        value += (serializedData[currentIndex + 1] & 0xff) << 8;
        rxPort2 = (int) value;
        currentIndex += 2;

        // Uses the same four-byte little-endian decoding as the account number, at offsets 104 to
        // 107.
        int NnC_Number = serializedData[currentIndex] & 0xff;
        NnC_Number += (serializedData[currentIndex + 1] & 0xff) << 8;
        NnC_Number += (serializedData[currentIndex + 2] & 0xff) << 16;
        NnC_Number += (serializedData[currentIndex + 3] & 0xff) << 24;
        this.NNC_Number = NnC_Number;
        currentIndex += 4;

        // The byte at index 108 is skipped
        currentIndex += 1;
        // No setter writes index 108, so that byte keeps whatever the constructor copied into
        // rawData.
        dhcpEnabled = (serializedData[currentIndex++] != 0x00);

        // Reads offsets 110 and 111, the last two bytes of a 112-byte record, so currentIndex is
        // not advanced afterwards.
        value = serializedData[currentIndex] & 0xff;
        value += (serializedData[currentIndex + 1] & 0xff) << 8;
        panelGroupID = (int) value;
    }

    /**
     * Returns the field's own array, not a copy. Writing into it changes what this getter returns
     * but not rawData, so edits must go through the setter to reach getRawData. Every array getter
     * here behaves the same way.
     */
    public byte[] getIPAddressWAN() {
        return IPAddressWAN;
    }

    @Override
    public boolean equals(Object o) {
        // Two objects whose fields differ still compare equal if their rawData matches, which can
        // happen after setRawData. A null argument passes the cast but throws NullPointerException
        // at getRawData, and another type throws ClassCastException. Both exceptions are caught
        // and give false.
        try {
            PanelConfigurationCommsInfo commsInfo = (PanelConfigurationCommsInfo)o;
            if (Arrays.equals(commsInfo.getRawData(), this.getRawData())) {
                return true;
            }
        } catch (Exception e) {
            // Null or not an instance of the same class, so it is not equal
        }
        return false;
    }

    /**
     * Stores the caller's array itself and copies value.length bytes to offset 0. Callers must
     * pass exactly 4 bytes: more would overwrite the subnet mask bytes at 4, and fewer would leave
     * the old tail in rawData. Later changes to the caller's array show through the getter but not
     * in rawData. Null throws NullPointerException after the field is already set.
     */
    public void setIPAddressWAN(byte[] value) {
        IPAddressWAN = value;
        System.arraycopy(value, 0, rawData, 0, value.length);
    }

    public byte[] getSubnetMaskWAN() {
        return subnetMaskWAN;
    }

    /**
     * Follows the same rules as setIPAddressWAN, writing offsets 4 to 7.
     */
    public void setSubnetMaskWAN(byte[] subnetMaskWAN) {
        this.subnetMaskWAN = subnetMaskWAN;
        System.arraycopy(subnetMaskWAN, 0, rawData, 4, subnetMaskWAN.length);
    }

    public byte[] getIPAddressGateway() {
        return IPAddressGateway;
    }

    /**
     * Follows the same rules as setIPAddressWAN, writing offsets 8 to 11.
     */
    public void setIPAddressGateway(byte[] value) {
        IPAddressGateway = value;
        System.arraycopy(value, 0, rawData, 8, value.length);
    }

    public int getPortComms() {
        return portComms;
    }

    /**
     * The int is cut to its low 16 bits and written low byte first at 12, so 8080 becomes 0x90,
     * 0x1F. The field keeps the full int: after setPortComms(70000), the getter returns 70000
     * while rawData holds 4464 (70000 - 65536).
     */
    public void setPortComms(int portComms) {
        this.portComms = portComms;
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = buffer.putShort((short) portComms).array();
        System.arraycopy(bytes, 0, rawData, 12, bytes.length);
    }

    public int getPortAudio() {
        return portAudio;
    }

    /**
     * Uses the same encoding and truncation as setPortComms, at offsets 14 and 15.
     */
    public void setPortAudio(int portAudio) {
        this.portAudio = portAudio;
        byte[] bytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) portAudio).array();
        System.arraycopy(bytes, 0, rawData, 14, bytes.length);
    }

    public byte[] getIPAddressCSPrimary() {
        return IPAddressCSPrimary;
    }

    /**
     * Follows the same rules as setIPAddressWAN, writing offsets 16 to 19.
     */
    public void setIPAddressCSPrimary(byte[] value) {
        IPAddressCSPrimary = value;
        System.arraycopy(value, 0, rawData, 16, value.length);
    }

    public byte[] getIPAddressCSSecondary() {
        return IPAddressCSSecondary;
    }

    /**
     * Follows the same rules as setIPAddressWAN, writing offsets 20 to 23.
     */
    public void setIPAddressCSSecondary(byte[] value) {
        IPAddressCSSecondary = value;
        System.arraycopy(value, 0, rawData, 20, value.length);
    }

    public byte[] getCallWaitString() {
        return CallWaitString;
    }

    /**
     * Copies value.length bytes from offset 24. A value longer than 10 bytes runs into the flag
     * bytes at 34 onward without updating their fields.
     */
    public void setCallWaitString(byte[] value) {
        CallWaitString = value;
        System.arraycopy(value, 0, rawData, 24, value.length);
    }

    public boolean isDetectConnectionLossIP() {
        return detectConnectionLossIP;
    }

    /**
     * Booleans are written as 1 or 0 at a single offset, which is 34 for this flag.
     */
    public void setDetectConnectionLossIP(boolean detectConnectionLossIP) {
        this.detectConnectionLossIP = detectConnectionLossIP;
        rawData[34] = (detectConnectionLossIP) ? (byte)1 : (byte)0;
    }

    public boolean isAnsweringMachine() {
        return answeringMachine;
    }

    public void setAnsweringMachine(boolean answeringMachine) {
        this.answeringMachine = answeringMachine;
        rawData[35] = (answeringMachine) ? (byte)1 : (byte)0;
    }

    public boolean isPhoneDisabledWhenArmed() {
        return phoneDisabledWhenArmed;
    }

    public void setPhoneDisabledWhenArmed(boolean phoneDisabledWhenArmed) {
        this.phoneDisabledWhenArmed = phoneDisabledWhenArmed;
        rawData[36] = (phoneDisabledWhenArmed) ? (byte)1 : (byte)0;
    }

    public boolean isPhoneLineMonitor() {
        return phoneLineMonitor;
    }

    public void setPhoneLineMonitor(boolean phoneLineMonitor) {
        this.phoneLineMonitor = phoneLineMonitor;
        rawData[37] = (phoneLineMonitor) ? (byte)1 : (byte)0;
    }

    public byte getDialType() {
        return dialType;
    }

    /**
     * Byte settings are written to their offset unchanged, so the field and rawData hold the same
     * byte for every possible value.
     */
    public void setDialType(byte dialType) {
        this.dialType = dialType;
        rawData[38] = dialType;
    }

    public boolean isSIA_CP_01() {
        return SIA_CP_01;
    }

    public void setSIA_CP_01(boolean SIA_CP_01) {
        this.SIA_CP_01 = SIA_CP_01;
        rawData[39] = (SIA_CP_01) ? (byte)1 : (byte)0;
    }

    public byte getSecsOnHookToDial() {
        return secsOnHookToDial;
    }

    public void setSecsOnHookToDial(byte secsOnHookToDial) {
        this.secsOnHookToDial = secsOnHookToDial;
        rawData[40] = secsOnHookToDial;
    }

    public byte getSecsWaitDialTone() {
        return secsWaitDialTone;
    }

    public void setSecsWaitDialTone(byte secsWaitDialTone) {
        this.secsWaitDialTone = secsWaitDialTone;
        rawData[41] = secsWaitDialTone;
    }

    public byte getSecsWaitModemConnect() {
        return secsWaitModemConnect;
    }

    public void setSecsWaitModemConnect(byte secsWaitModemConnect) {
        this.secsWaitModemConnect = secsWaitModemConnect;
        rawData[42] = secsWaitModemConnect;
    }

    public byte getRingsBeforeAnswer() {
        return ringsBeforeAnswer;
    }

    public void setRingsBeforeAnswer(byte ringsBeforeAnswer) {
        this.ringsBeforeAnswer = ringsBeforeAnswer;
        rawData[43] = ringsBeforeAnswer;
    }

    public byte[] getDTMFNumberCSPrimary() {
        return DTMFNumberCSPrimary;
    }

    /**
     * Expects PHONE_NUMBER_SIZE bytes. The copy length comes from value, so a longer number runs
     * into the secondary number at 54.
     */
    public void setDTMFNumberCSPrimary(byte[] value) {
        DTMFNumberCSPrimary = value;
        System.arraycopy(value, 0, rawData, 44, value.length);
    }

    public byte[] getDTMFNumberCSSecondary() {
        return DTMFNumberCSSecondary;
    }

    /**
     * Expects PHONE_NUMBER_SIZE bytes at offset 54. A longer array runs into the download number
     * at 64.
     */
    public void setDTMFNumberCSSecondary(byte[] value) {
        DTMFNumberCSSecondary = value;
        System.arraycopy(value, 0, rawData, 54, value.length);
    }

    public byte[] getDTMFNumberDownload() {
        return DTMFNumberDownload;
    }

    /**
     * Expects PHONE_NUMBER_SIZE bytes at offset 64. A longer array runs into the bell bytes at 74
     * and 75.
     */
    public void setDTMFNumberDownload(byte[] value) {
        DTMFNumberDownload = value;
        System.arraycopy(value, 0, rawData, 64, value.length);
    }

    public byte getBellBeepTimer() {
        return bellBeepTimer;
    }

    public void setBellBeepTimer(byte bellBeepTimer) {
        this.bellBeepTimer = bellBeepTimer;
        rawData[74] = bellBeepTimer;
    }

    public byte getGlobalBellBeep() {
        return globalBellBeep;
    }

    public void setGlobalBellBeep(byte globalBellBeep) {
        this.globalBellBeep = globalBellBeep;
        rawData[75] = globalBellBeep;
    }

    public short getPollInterval() {
        return pollInterval;
    }

    /**
     * The parameter is already a short, so nothing is narrowed. Both bytes are written
     * little-endian at 76, and the constructor decodes them back to the same short.
     */
    public void setPollInterval(short pollInterval) {
        this.pollInterval = pollInterval;
        byte[] bytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(pollInterval).array();
        System.arraycopy(bytes, 0, rawData, 76, bytes.length);
    }

    public short getAutomaticTestTimer() {
        return automaticTestTimer;
    }

    public void setAutomaticTestTimer(short automaticTestTimer) {
        this.automaticTestTimer = automaticTestTimer;

        byte[] bytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(automaticTestTimer).array();
        System.arraycopy(bytes, 0, rawData, 78, bytes.length);
    }

    public byte getPollResponseWait() {
        return pollResponseWait;
    }

    public void setPollResponseWait(byte pollResponseWait) {
        this.pollResponseWait = pollResponseWait;
        rawData[80] = pollResponseWait;
    }

    public byte getNormalSensitivity() {
        return normalSensitivity;
    }

    public void setNormalSensitivity(byte normalSensitivity) {
        this.normalSensitivity = normalSensitivity;
        rawData[81] = normalSensitivity;
    }

    public byte getBaseSensitivity() {
        return baseSensitivity;
    }

    public void setBaseSensitivity(byte baseSensitivity) {
        this.baseSensitivity = baseSensitivity;
        rawData[82] = baseSensitivity;
    }

    public byte getSensitivityTimeout() {
        return sensitivityTimeout;
    }

    public void setSensitivityTimeout(byte sensitivityTimeout) {
        this.sensitivityTimeout = sensitivityTimeout;
        rawData[83] = sensitivityTimeout;
    }

    public int getPanelAccountNum() {
        return panelAccountNum;
    }

    /**
     * Writes all four bytes little-endian at 84. Any int, negative values included, decodes back
     * to the same value in the constructor.
     */
    public void setPanelAccountNum(int panelAccountNum) {
        this.panelAccountNum = panelAccountNum;
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = buffer.putInt(panelAccountNum).array();
        System.arraycopy(bytes, 0, rawData, 84, bytes.length);
    }

    public int getSonipPort1() {
        return sonipPort1;
    }

    /**
     * Uses the same 16-bit truncation as setPortComms, at offsets 88 and 89.
     */
    public void setSonipPort1(int sonipPort1) {
        this.sonipPort1 = sonipPort1;
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = buffer.putShort((short) sonipPort1).array();
        System.arraycopy(bytes, 0, rawData, 88, bytes.length);
    }

    public int getSonipPort2() {
        return sonipPort2;
    }

    public void setSonipPort2(int sonipPort2) {
        this.sonipPort2 = sonipPort2;
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = buffer.putShort((short) sonipPort2).array();
        System.arraycopy(bytes, 0, rawData, 90, bytes.length);
    }

    public byte[] getSonipIP1() {
        return sonipIP1;
    }

    /**
     * Follows the same rules as setIPAddressWAN at offset 92. A longer array runs into sonipIP2 at
     * 96.
     */
    public void setSonipIP1(byte[] sonipIP1) {
        this.sonipIP1 = sonipIP1;
        System.arraycopy(sonipIP1, 0, rawData, 92, sonipIP1.length);
    }

    public byte[] getSonipIP2() {
        return sonipIP2;
    }

    public void setSonipIP2(byte[] sonipIP2) {
        this.sonipIP2 = sonipIP2;
        System.arraycopy(sonipIP2, 0, rawData, 96, sonipIP2.length);
    }

    public int getRxPort1() {
        return rxPort1;
    }

    /**
     * Uses the same 16-bit truncation as setPortComms, at offsets 100 and 101.
     */
    public void setRxPort1(int rxPort1) {
        this.rxPort1 = rxPort1;
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = buffer.putShort((short) rxPort1).array();
        System.arraycopy(bytes, 0, rawData, 100, bytes.length);
    }

    public int getRxPort2() {
        return rxPort2;
    }

    public void setRxPort2(int rxPort2) {
        this.rxPort2 = rxPort2;
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = buffer.putShort((short) rxPort2).array();
        System.arraycopy(bytes, 0, rawData, 102, bytes.length);
    }

    public int getNNC_Number() {
        return NNC_Number;
    }

    /**
     * Uses the same four-byte little-endian encoding as setPanelAccountNum, at offsets 104 to 107.
     */
    public void setNNC_Number(int NNC_Number) {
        this.NNC_Number = NNC_Number;
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = buffer.putInt(NNC_Number).array();
        System.arraycopy(bytes, 0, rawData, 104, bytes.length);
    }

    public boolean isDhcpEnabled() {
        return dhcpEnabled;
    }

    /**
     * Writes only offset 109 as 1 or 0. Offset 108 is left as it was.
     */
    public void setDhcpEnabled(boolean dhcpEnabled) {
        this.dhcpEnabled = dhcpEnabled;
        byte[] bytes = { (dhcpEnabled) ? (byte)1 : (byte)0 };
        System.arraycopy(bytes, 0, rawData, 109, bytes.length);
    }

    public int getPanelGroupID() {
        return panelGroupID;
    }

    /**
     * Writes the low 16 bits at 110 and 111, the end of the 112-byte record. Values above 65535
     * are cut as in setPortComms.
     */
    public void setPanelGroupID(int panelGroupID) {
        this.panelGroupID = panelGroupID;
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = buffer.putShort((short) panelGroupID).array();
        System.arraycopy(bytes, 0, rawData, 110, bytes.length);
    }

    /**
     * Returns the live buffer, not a copy. Setters keep writing into this same array, and changing
     * it directly alters equals results without touching any field.
     */
    public byte[] getRawData() {
        return rawData;
    }

    /**
     * Replaces the buffer without decoding it, so getters keep their old values while getRawData
     * and equals use the new bytes. Later setters write into the new array. If it is shorter than
     * a setter's offset plus width, that setter throws.
     */
    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public static String Get_IP_StringFrom_IP_Bytes(byte[] byteArray) {
        if (byteArray.length != 4) return null;
        // Bytes are stored in reverse order
        String ipAddrStr = String.format("%03d.%03d.%03d.%03d",
                byteArray[3] & 0xff,
                byteArray[2] & 0xff,
                byteArray[1] & 0xff,
                byteArray[0] & 0xff);
        return ipAddrStr;
    }

    public static byte[] Get_IP_BytesFrom_IP_String(String strIPAddr) {
        // String.split drops trailing empty strings, so "10.0.0.1." splits into four parts and is
        // accepted. An empty middle part, as in "10..0.1", passes the count check but makes
        // parseInt throw NumberFormatException.
        String[] strIpComponents = strIPAddr.split("\\.");
        byte[] ipComponents = new byte[4];
        int currentIndex = ipComponents.length -1;

        // An address needs all four parts: "10.0" or "10.0." is rejected.
        if (strIpComponents.length != ipComponents.length) {
            throw new IllegalArgumentException(strIPAddr + " is not a valid IP address.");
        }
        for (int i = 0; currentIndex > -1 && i < strIpComponents.length; i++, currentIndex--) {
            // Each part is masked to its low 8 bits rather than range-checked: "300" stores 44
            // (300 - 256) and "-1" stores 0xFF. A non-numeric part throws NumberFormatException.
            ipComponents[currentIndex] = (byte)(Integer.parseInt(strIpComponents[i]) & 0xff);
        }

        return ipComponents;
    }

    /**
     * Every instance returns MSG_COMMS_INFO as its key.
     */
    @Override
    public String GetKeyID() { return MSG_COMMS_INFO; }
}
