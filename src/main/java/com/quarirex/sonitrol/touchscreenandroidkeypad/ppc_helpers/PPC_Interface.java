/*
 * Builds, queues and parses the binary messages that pass between the keypad and the panel
 * controller. Incoming packets are appended to a static receive list and outgoing ones to a static
 * transmit list, each guarded by its own one-permit semaphore; because both lists and the sequence
 * counter are static, every instance shares them. The Send* methods fill a payload whose byte 0 is
 * usually a request or type code and enqueue it through TxQueue_AddMessage. Transmit_PPC_Message
 * sends only the head of the transmit list: it drops the head if no reply is expected, or leaves
 * it in place until LookForResponseForPacketInFlight pairs it with a received packet of the same
 * sequence number and command. The parsing methods read fixed byte positions of a received
 * payload, or skip payload byte 0 and hand the rest to a model constructor.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers;

import android.util.Log;

import com.quarirex.sonitrol.touchscreenandroidkeypad.UserInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.Violation;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmStateUpdate;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmingRequest;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.EventHistoryInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ModuleCommsInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Partition;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.PartitionList;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.AccessLevel;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.KeypadOptions;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfoExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Semaphore;

public class PPC_Interface{

    /**
     * Log tag used when a record inside a list response cannot be parsed.
     */
    final private String TAG = "PPC I/F";

    /**
     * Enforced at enqueue time: TxQueue_AddMessage throws IllegalArgumentException for any payload
     * longer than this. A caller-sized payload such as a module deletion or bypass list therefore
     * fails in the Send* call, not in transmission.
     */
    final private int MAX_OUTGOING_PACKET_SIZE = 348;
    /**
     * SendRequestEventHistoryList replaces all three requested item numbers with 0xFFFF when
     * headItem is at or above this value.
     */
    final private int MAX_EVENTS_TO_DISPLAY = 100;


    /**
     * Command used by SendDownloadRequest; the cast is needed because 0xFC does not fit a signed
     * byte.
     */
    public final static byte PPC_LAN_DEBUG_CMD = (byte) 0xFC;

    public final static byte CS_CONN_NONE = 0;
    public final static byte CS_CONN_IP = 1;
    public final static byte CS_CONN_MODEM = 2;
    public final static byte CS_CONN_CELL = 3;

    /**
     * NEW_KEYPAD_MENU_MODE is the action code SendKeypadMenuMode writes to byte 0; the mode byte
     * that follows comes from its caller.
     */
    public final static byte PROGRAMMING_MODE = 0x01;
    public final static byte TEST_MODE = 0x02;
    public final static byte USER_MODE = 0x03;
    public final static byte NEW_KEYPAD_MENU_MODE = 0x37;

    //cs comms test results type
    public final static byte CS_COMMS_RESULTS = 64;

    //message ID's (from PPC perspective):
    public final static byte PPC_POLL = (byte) 0x00;
    public final static byte PPC_RESTART = 0x01;
    public final static byte PPC_HOST_SENDS_DATA = 0x02;
    public final static byte PPC_MODULE_DISABLE_ENABLE = 0x04;
    public final static byte PPC_REQ_VERSION = 0x06;
    public final static byte PPC_STATUS_REQUEST = 0x07;
    public final static byte PPC_TRIGGER_CHIME_PERIOD = 0x0A;
    public final static byte PPC_BOOT_VERSION = 0x0B;
    public final static byte STOP_MOD_COMMS_TEST = 0x3E;

    /**
     * Several codes in this table share a value (0x42 here, 0x41 below, 0x18 for ALARM_INPUTS and
     * KEYPAD_OPTIONS, and others), so a code only has meaning together with the command it travels
     * in. Two equal constants cannot both be case labels of one switch, because Java rejects
     * duplicate case labels.
     */
    public final static byte HOST_FIRMWARE_VERSION = 0x42;
    public final static byte DELETE_DOWN_MODULE = 0x42;
    public final static byte RESTORE_DEFAULT_SETTINGS = 0x41;
    public final static byte START_ENTRY_DELAY = 0x41;

    /**
     * Codes from here on are written to payload byte 0 by the Send* methods to say which list,
     * read or action is meant.
     */
    public final static byte PPC_FIRMWARE_DOWNLOAD = 0x08;
    public final static byte USER_SET_OUTPUTS = 0x11;
    public final static byte EVENT_LOG = 0x14;
    public final static byte RTC_DATA = 0x15;
    public final static byte ACTIVE_ALARM_INPUTS = 0x17;
    public final static byte ALARM_INPUTS = 0x18;
    public final static byte KEYPAD_OPTIONS = 0x18;
    public final static byte KEYPAD_PROMPT_KEY_CODE = 0x19;
    public final static byte VIOLATION_BYPASS = 0x32;
    public final static byte PARTITION_ARMING = 0x12;
    public final static byte SYSTEM_ARM_STATUS_VIOLATIONS = 0x29;
    public final static byte KEYPAD_EXT_OPTS = 0x28;
    public final static byte AUX_OUTPUTS = 0x1D;
    public final static byte ACTIVE_DOORS = 0x1A;
    public final static byte DOORS = 0x1B;
    public final static byte PPC_USER_INFO_TYPE = 0x38;
    public final static byte PPC_AUX_OUTPUT_TYPE = 0x39;
    public final static byte INPUTS_TRIGGER_AUX_OUTS = 0x21;
    public final static byte SENSORS_TRIGGER_AUX_OUTS = 0x22;
    public final static byte USERS_PARTITIONS = 0x24;
    public final static byte UNVIOLATED_PARTITION_ADV_AUDIO = 0x28;
    public final static byte PPC_POWER_UP = 0x1F;
    public final static byte SET_AUX_OUT = 0x34;
    public final static byte WALK_TST_INPTS_NOT_SET = 0x13;
    public final static byte CHIME_REPORT = 0x17;
    public final static byte ACTIVE_AUDIO_DETECTORS = 0x1E;
    public final static byte SET_PARTITION_STATE = 0x35;
    public final static byte PPC_SHIFT_INFO_TYPE = 0x32;
    public final static byte DELETE_USER = 0x31;
    public final static byte CLEAR_AUX_OUT = 0x33;
    public final static byte PPC_AUDIO_INPUT = 0x36;
    public final static byte SET_CHIME_ON_OFF= 0x36;
    public final static byte SET_TEST_DATE_TIME= 0x38;
    public final static byte START_CENTRAL_STATION_COMMS_TEST = 0x3F;
    public final static byte PPC_PERIOD_INFO_TYPE = 0x31;
    public final static byte PPC_COMMS_INFO = 0x30;
    public final static byte PPC_KEYPAD_INFO = 0x3D;
    public final static byte SET_PARTITION_SENSOR_TEST_MODE =0x44;
    public final static byte STOP_CHIME = 0x40;
    public final static byte START_WALK_TEST = 0x39;
    public final static byte STOP_WALK_TEST = 0x3A;
    public final static byte TRIGGER_CHIME_DURATION_LONG = 0x10;
    public final static byte TRIGGER_CHIME_DURATION_SHORT = 0x11;
    public final static byte PPC_COMMS_INFO_EXT = 0x40;
    public final static byte KEYPAD_LOCK_STATE = 0x1A;
    public final static byte PPC_PARTITION_TYPE = 0x33;
    public final static byte PPC_ALARM_TYPE = 0x34;
    public final static byte PPC_ACCESS_CONTROL = 0x37;
    public final static byte PPC_ACCESS_LEVEL_TYPE = 0x3E;
    public final static byte PPC_MODULE_INFO = 0x3F;
    public final static byte PPC_KEYPAD_EXT_INFO = 0x4D;
    public final static byte PPC_PARTITION_EXT_TYPE = 0x43;
    public final static byte PPC_SPECIAL_DATE_RANGE_TYPE = 0x3B;
    public final static byte PPC_ALARM_EXTENDED_TYPE = 0x44;
    public final static byte HOST_SENDS_ADVANCED_AUDIO_TEST_RESULT = 0x45;
    public final static byte MOD_COMMS_RESULTS = 0x20;
    public final static byte AUDIO_DETECTORS = 0x1F;
    public final static byte START_MOD_COMMS_TEST = 0x3D;
    public final static byte KYPAD_UPDATES_CENTRAL = 0x3B;


    //All these messages originate from the host (and are sent to the PPC)
    public final static byte PPC_HOST_SENDS_DISPLAY_TXT = 0x60;
    public final static byte PPC_HOST_KYPD_ANNUNCIATE = 0x61;
    public final static byte PPC_HOST_STOP_KYPD_ANNUNCIATE = 0x62;
    public final static byte PPC_HOST_SENDS_SYSTEM_STATUS = 0x63;

    /**
     * Acknowledgement types that GetACKTypeString names and SendAcknowledgementResponse sends as a
     * one-byte payload; NAK needs a cast because 0xFF is out of range for a signed byte.
     */
    public final static byte NAK = (byte) 0xFF;
    public final static byte ACK = 0x01;
    public final static byte DAK = 0x04;
    public final static byte FNAK = 0x05;

    public final static byte
            HS_SYS_STATUS_UPLOAD_DOWNLOAD_STATUS = 0,
            HS_SYS_STATUS_SYSTEM_ARM_STATUS = 1,
            HS_SYS_STATUS_FIRE_TROUBLE_DISPLAY_STATUS = 2,
            HS_SYS_STATUS_ARM_STATE_STATUS = 3,
            HS_SYS_SYSTEM_CS_COMMS_STATE_STATUS = 4;

    //message ID's FROM the keypad TO the PPC
    public final static byte PPC_KEYPAD_REQUESTS_LIST = 0x7C;
    /**
     * With PPC_KEYPAD_REQUESTS_LIST just above, these are the commands the Send* methods choose
     * from: paged list requests, actions, reads and writes. A response is matched to its request
     * by this command value together with the sequence number.
     */
    public final static byte PPC_KEYPAD_REQUESTS_ACTION = 0x7D;
    public final static byte PPC_KEYPAD_READS_DATA     = 0x7E;
    public final static byte PPC_KEYPAD_SENDS_DATA  = 0x7F;

    //byte request list messages from TP sorted by first byte (request type)
    public final static byte ALL_VIOLATIONS = 0x10;
    /**
     * SendRequestViolationsList writes whatever type its caller passes into byte 0, so a request
     * code such as ALL_VIOLATIONS arrives as an argument.
     */
    public final static byte REQUEST_UNLOCK_DOOR = 0x3C;

    /**
     * Every list response carries a 3-byte header (byte 0, then a 16-bit little-endian total at
     * bytes 1 and 2) followed by 78-byte records. For example, a payload length of 237 yields (237
     * - 3) / 78 = 3 records, at offsets 3, 81 and 159.
     */
    private static final byte LIST_RESPONSE_RECORD_LENGTH = 78;
    private static final byte PPC_WAITING = 0;
    /**
     * Static, so shared by every instance. getNextSequenceNumber keeps it within 0..255, and
     * UpdateSequenceNumber overwrites it with the sequence number of a packet being acknowledged.
     */
    private static short _currSequenceNumber = 0;

    //PPC network interface for sending messages.
    private static PPC_NetworkInterface ppcNetworkInterface = new PPC_NetworkInterface();

    //a list of tx/rx messages to process
    private static List<PacketStructures> PPC_RxList = new ArrayList<PacketStructures>();
    /**
     * Both lists are FIFOs whose head is index 0. The receive list is filled by
     * RxQueue_AddMessage; the transmit list is filled only through TxQueue_AddMessage.
     */
    private static List<PacketStructures> PPC_TxList = new ArrayList<PacketStructures>();

    //semaphores to help with synchronization between threads.
    private static Semaphore rxMsgListSem = new Semaphore(1);
    /**
     * Each semaphore holds one permit, so it acts as a mutex for its list. Every method acquires
     * the permit before touching the list and releases it afterwards; when acquire is interrupted,
     * no permit was taken and the method returns without doing its work.
     */
    private static Semaphore txMsgListSem = new Semaphore(1);


    //some semi-global variables
    private static boolean _newRxDataReceived = false;

    //the version strings
    private static byte[] _appVersion = { 0x30, 0x41, 0x30, 0x35, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA};
    /**
     * Both version arrays are 8-byte payloads. SendPowerUp and SendVersionRequestResponse send
     * _appVersion, and SendVersionRequestResponse sends this boot array for any version request
     * other than PPC_REQ_VERSION. set_ControllerVersion overwrites only bytes 1 to 3 of this
     * array.
     */
    private static byte[] _bootVersion = { 0x20, 0x31, 0x30, 0x31, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA};


    /**
     * The constructor does nothing: all queues and counters are static, so a new instance works on
     * the same state as every other instance.
     */
    public PPC_Interface()
    {
    }

    /*
    Return value true on success, false on failure.
     */
    public boolean set_ControllerVersion(byte[] controllerVersion)
    {
        boolean success = false;

        // Only an array of exactly four bytes is accepted; indexes 1..3 are copied into
        // _bootVersion[1..3]. Index 0 of the input is ignored, and bytes 0 and 4..7 of
        // _bootVersion stay as they are. A null array or any other length returns false and
        // changes nothing.
        if ((controllerVersion != null) && (controllerVersion.length == 4)) {
            for (int i = 1; i < 4; i++) {
                _bootVersion[i] = controllerVersion[i];
            }
            success = true;
        }

        return success;
    }


    /**
     * Test-and-clear: returns true once after any number of RxQueue_AddMessage calls, then false
     * until another message arrives. It reports only that something arrived since the last check,
     * not how many messages are waiting; use RxQueue_GetCount for that.
     */
    public boolean NewRxDataReceived(){

        if (_newRxDataReceived == true) {
            _newRxDataReceived = false;
            return true;
        }
        return false;
    }


    public void RxQueue_Clear(){

        try {
            rxMsgListSem.acquire();

            PPC_RxList.clear();

            rxMsgListSem.release();

        } catch (InterruptedException e) {
            // the acquire was interrupted, so no permit is held
        }
        return;
    }

    /**
     * Appends at the tail and raises the new-data flag while holding the receive lock, so a reader
     * never sees the flag set before the message is in the list.
     */
    public void RxQueue_AddMessage(PacketStructures ppcMsg){

        try {
            rxMsgListSem.acquire();

            PPC_RxList.add(ppcMsg);
            _newRxDataReceived = true;

            rxMsgListSem.release();

        } catch (InterruptedException e) {
            // the acquire was interrupted, so no permit is held
        }
        return;
    }

    public int RxQueue_GetCount(){

        int numMsgsInList = 0;

        try {

            rxMsgListSem.acquire();

            numMsgsInList = PPC_RxList.size();

            rxMsgListSem.release();

        } catch (InterruptedException e) {
            // the acquire was interrupted, so no permit is held
        }
        return numMsgsInList;
    }

    /**
     * Returns a copy, so the caller can modify it without changing the queued packet. The list
     * must not be empty: get(0) on an empty list throws IndexOutOfBoundsException.
     */
    public PacketStructures RxQueue_GetCopyOfHead() {

        PacketStructures ppcMsg = null;

        try {
            rxMsgListSem.acquire();

            ppcMsg = PPC_RxList.get(0).GetCopy();

            rxMsgListSem.release();

        } catch (InterruptedException e) {
            // the acquire was interrupted, so no permit is held
        }
        return ppcMsg;
    }


    public void RxQueue_RemoveHead(){

        // The size check runs before the lock is taken; removal still happens under the receive
        // lock.
        if (PPC_RxList.size() > 0) {
            try {
                rxMsgListSem.acquire();

                PPC_RxList.remove(0);

                rxMsgListSem.release();

            } catch (InterruptedException e) {
                // the acquire was interrupted, so no permit is held
            }
        }
    }

    public void TxQueue_Clear(){

        try {
            txMsgListSem.acquire();

            PPC_TxList.clear();

            txMsgListSem.release();

        } catch (InterruptedException e) {
            // the acquire was interrupted, so no permit is held
        }
        return;
    }

    /**
     * Every Send* method funnels through here. The size limit is checked before locking, so an
     * oversized packet is never queued and the exception reaches the Send* caller.
     */
    private void TxQueue_AddMessage(PacketStructures ppcMsg){

        if (ppcMsg.getPayloadLength() > MAX_OUTGOING_PACKET_SIZE) {
            throw new IllegalArgumentException("Outgoing packet is too large!");
        }

        else {
            try {
                txMsgListSem.acquire();

                PPC_TxList.add(ppcMsg);

                txMsgListSem.release();

            } catch (InterruptedException e) {
                // the acquire was interrupted, so no permit is held
            }
        }
    }


    public int TxQueue_GetCount(){

        int numMsgsInList = 0;

        try {
            txMsgListSem.acquire();

            numMsgsInList = PPC_TxList.size();

            txMsgListSem.release();

        } catch (InterruptedException e) {
            // the acquire was interrupted, so no permit is held
        }
        return numMsgsInList;
    }


    /**
     * Transmit_PPC_Message relies on getting a copy: it may assign a sequence number to the copy,
     * and that number reaches the real head only through TxQueue_SetHeadInFlight.
     */
    public PacketStructures TxQueue_GetCopyOfHead() {

        PacketStructures ppcMsg = null;

        try {
            txMsgListSem.acquire();

            ppcMsg = PPC_TxList.get(0).GetCopy();

            txMsgListSem.release();

        } catch (InterruptedException e) {
            // the acquire was interrupted, so no permit is held
        }
        return ppcMsg;
    }


    /**
     * There is no size check here; calling this on an empty list throws IndexOutOfBoundsException
     * from remove(0).
     */
    public void TxQueue_RemoveHead(){

        try {
            txMsgListSem.acquire();

            PPC_TxList.remove(0);

            txMsgListSem.release();

        } catch (InterruptedException e) {
            // the acquire was interrupted, so no permit is held
        }
    }


    /**
     * Counts how many times the head has been sent. The count grows by one each time
     * TxQueue_SetHeadInFlight marks it in flight.
     */
    public int TxQueue_GetHeadTxCount() {

        int headTxCount = 0;
        try {
            txMsgListSem.acquire();

            headTxCount = PPC_TxList.get(0).getTxCount();

            txMsgListSem.release();

        } catch (InterruptedException e) {
            // the acquire was interrupted, so no permit is held
        }
        return headTxCount;
    }

    public void TxQueue_SetHeadInFlight(short seqNum) {

        try {
            txMsgListSem.acquire();

            // Writing the sequence number to the real head, not to a copy, means a resend of this
            // head reuses the same number and is still matched by
            // LookForResponseForPacketInFlight.
            PPC_TxList.get(0).setSequenceNumber(seqNum);
            PPC_TxList.get(0).IncrementTxCount();

            txMsgListSem.release();

        } catch (InterruptedException e) {
            // the acquire was interrupted, so no permit is held
        }
    }

    public void Transmit_PPC_Message()
    {

        // Only the head is sent on each call, so a message that awaits a response holds back
        // everything queued behind it until the response removes it. This call needs a non-empty
        // transmit list, because TxQueue_GetCopyOfHead reads index 0.
        PacketStructures ppcMsg = TxQueue_GetCopyOfHead();
        if (ppcMsg != null) {

            //if this is a new message (from TP to PPC gateway) then use a new sequence number
            if (ppcMsg.getSequenceNumber() == -1) {
                // Example: when the counter is 7, a head whose sequence number still reads -1 is
                // sent as 8. If it requires a response, TxQueue_SetHeadInFlight stores 8 on the
                // queued head with a transmit count of 1. A later call then resends it with 8
                // instead of drawing a new number. Acknowledgements already carry the number of
                // the packet they answer, so they skip this step.
                ppcMsg.setSequenceNumber(getNextSequenceNumber());
            }
            ppcNetworkInterface.SendMessageToPanel(ppcMsg.getPPC_Message());

            if (ppcMsg.getRequiresResponse() == false) {
                // Messages that expect no reply leave the queue as soon as they are handed to the
                // network interface.
                TxQueue_RemoveHead();
            }
            else //this message requires a return message - the MsgRX Id will match the sequence number
            {
                //mark the head as in flight until its response arrives
                TxQueue_SetHeadInFlight(ppcMsg.getSequenceNumber());
            }
        }
    }


    /**
     * Returns the first matching pair of outgoing and incoming packets and removes both from their
     * lists, or returns null when nothing matches. Both locks are held for the whole scan. The
     * transmit lock is always taken before the receive lock, and every other method here holds at
     * most one of them; any new method that needs both should take them in the same order.
     */
    public ResponsePacketInfo LookForResponseForPacketInFlight() {

        ResponsePacketInfo responseInformation = null;

        boolean txListLocked = false;
        try {
            //prevent the transmit process from removing an item on the TX side that matches one we've just
            //received on the RX side.  (could happen if a TX msg and RX msg come in the same incoming packet
            //from the panel).
            txMsgListSem.acquire();
            // Records that the first permit is held, so the interrupt handler knows which lock to
            // release if the receive-side acquire is the one that gets interrupted.
            txListLocked = true;

            //lock the received message list as well
            rxMsgListSem.acquire();

            boolean foundMatchingGOODPPCOutMsg = false;

            int rxIndex = 0;
            while (rxIndex < PPC_RxList.size()) {
                if (foundMatchingGOODPPCOutMsg) {
                    break;
                }
                PacketStructures ppcInMsg = PPC_RxList.get(rxIndex);

                for (int txIndex = 0; txIndex < PPC_TxList.size(); txIndex++) {
                    if (foundMatchingGOODPPCOutMsg) {
                        break;
                    }
                    PacketStructures ppcOutMsg = PPC_TxList.get(txIndex);

                    // A match needs the same sequence number and the same command, and the
                    // outgoing packet must be one that expects a response. Acknowledgements and
                    // other fire-and-forget packets are removed at send time and can never match.
                    if ((ppcOutMsg.getSequenceNumber() == ppcInMsg.getSequenceNumber()) &&
                        (ppcOutMsg.getCommand() == ppcInMsg.getCommand()) &&
                        (ppcOutMsg.getRequiresResponse() == true)) {

                        //we've found a match so lets remove it from the array list
                        foundMatchingGOODPPCOutMsg = true;

                        responseInformation = new ResponsePacketInfo(ppcOutMsg, ppcInMsg);

                        // Removing while iterating is only allowed because the flag set above ends
                        // both loops before either list is read again.
                        PPC_TxList.remove(txIndex);
                        PPC_RxList.remove(rxIndex);

                    }
                }
                rxIndex++;
            }
            rxMsgListSem.release();
            txMsgListSem.release();

        } catch (InterruptedException ie) {
            // the RX acquire or the TX acquire was interrupted, so only the TX lock can be held
            if (txListLocked) {
                txMsgListSem.release();
            }
        }

        return responseInformation;
    }


    //cut the string off at the first null character
    public static String StripNulls(String stringToStrip)
    {
        // indexOf(0) searches for the character with code 0, so "abc\0\0x" becomes "abc". A string
        // with no NUL comes back unchanged, and a null argument throws NullPointerException.
        int nullCharInString = stringToStrip.indexOf(0);
        if (nullCharInString >= 0)
        {
            stringToStrip = stringToStrip.substring(0, nullCharInString);
        }

        return stringToStrip;
    }

    /**
     * The pattern is one whitespace character followed by one or more spaces. "a   b" becomes "a
     * b", but "a\t\tb" is unchanged, because the character after the first tab must be a space. A
     * single space is never touched.
     */
    public static String RemoveDuplicatedWhitespace(String string){
        String result = string.replaceAll("\\s +", " ");
        return result;
    }

    /**
     * Unknown types are formatted as a signed decimal, so 0x80 gives "??? (-128)".
     */
    public static String GetACKTypeString(byte ackNackType)
    {
        String ackNackString;
        switch (ackNackType)
        {
            case ACK:
                ackNackString = "ACK";
                break;
            case NAK:
                ackNackString = "NAK";
                break;
            case DAK:
                ackNackString = "DAK";
                break;
            case FNAK:
                ackNackString = "FNAK";
                break;
            default:
                ackNackString = String.format("??? (%d)",ackNackType);
        }
        return ackNackString;
    }


    public byte GetCsCommsTestResults(PacketStructures ppcMsg){

        // The test result is payload byte 1; byte 0 is not examined.
        return ppcMsg.getPPC_MessagePayload()[1];
    }


    public UserInfo UserInfoResponse(PacketStructures packetInfo){
        byte[] data;
        data = packetInfo.getPPC_MessagePayload();
        // Payload byte 0 is dropped and the remaining bytes go to the UserInfo constructor; the
        // four response methods below use the same shift.
        data = Arrays.copyOfRange(data, 1, data.length);
        UserInfo messageInfo;
        messageInfo = new UserInfo(data);
        return messageInfo;

    }

    public PanelConfigurationCommsInfo PanelConfigurationCommsInfoResponse(PacketStructures packetInfo){
        byte[] data;
        data = packetInfo.getPPC_MessagePayload();
        data = Arrays.copyOfRange(data, 1, data.length);
        PanelConfigurationCommsInfo messageInfo;
        messageInfo = new PanelConfigurationCommsInfo(data);
        return messageInfo;
    }


    public PanelConfigurationCommsInfoExt PanelConfigurationCommsInfoResponseExt(PacketStructures packetInfo) {
        byte[] data;
        data = packetInfo.getPPC_MessagePayload();
        data = Arrays.copyOfRange(data, 1, data.length);
        PanelConfigurationCommsInfoExt messageInfo;
        messageInfo = new PanelConfigurationCommsInfoExt(data);
        return messageInfo;
    }


    public Partition PartitionInfoExtResponse(PacketStructures packetInfo){
        byte[] data;
        data = packetInfo.getPPC_MessagePayload();
        data = Arrays.copyOfRange(data, 1, data.length);
        Partition partitionInfo = new Partition();
        // After the shift, byte 0 is the partition number and bytes 1..32 are a 32-byte
        // description. It is decoded with the platform default charset and cut at the first NUL.
        // The payload must be at least 34 bytes long, or new String throws
        // IndexOutOfBoundsException.
        partitionInfo.set_partitionNumber(data[0]);
        partitionInfo.set_partitionDescription(
                StripNulls(new String(data, 1, 32)));
        return partitionInfo;
    }

    public Calendar GetKeypadSettingsTimeDate( PacketStructures packetInfo){

        byte[]data;
        data = packetInfo.getPPC_MessagePayload();
        data = Arrays.copyOfRange(data, 1, data.length);

        // Get the time and date
        int year = data[4];
        // After the shift, bytes 0..2 are hour, minute and second, byte 3 is skipped, and bytes
        // 4..6 are year offset, month and day. The year byte is signed, so 0..127 give 2000..2127.
        byte month = data[5];
        byte day = data[6];
        byte hour = data[0];
        byte minute = data[1];
        byte second = data[2];

        year += 2000;
        // Get an instance for our Calendar object
        Calendar kpDispTimeDate = Calendar.getInstance();
        // Calendar months are zero-based, so month 3 is stored as 2. For example, bytes
        // {13,45,0,x,24,3,15} give 15 March 2024, 13:45:00. Milliseconds keep the value from
        // getInstance, because set() does not touch that field.
        kpDispTimeDate.set(year, (month - 1), day, hour, minute, second);

        return kpDispTimeDate;
    }

    public KeypadOptions GetKeypadOptions(PacketStructures packetInfo){

        byte[]data;
        data = packetInfo.getPPC_MessagePayload();
        data = Arrays.copyOfRange(data, 1, data.length);
        KeypadOptions keypadOptions;
        keypadOptions = new KeypadOptions(data);
        return keypadOptions;

    }


    public AccessLevel AccessLevelResponse(PacketStructures packetInfo){
        byte[]data;
        data = packetInfo.getPPC_MessagePayload();
        data = Arrays.copyOfRange(data, 1, data.length);
        AccessLevel accessLevelResponse;
        accessLevelResponse = new AccessLevel(data);
        return accessLevelResponse;
    }


    public ArrayList<Partition> UserPartitionListResponse(PacketStructures packetInfo){
        ArrayList<Partition> returnArrayList = new ArrayList<>();
        Partition partition;

        byte[] data = packetInfo.getPPC_MessagePayload();

        // The record count comes from the declared payload length, not from data.length. The total
        // at bytes 1..2 is little-endian: bytes 0x05, 0x01 give 0x0105 = 261.
        int numRecords = (packetInfo.getPayloadLength() - 3) / LIST_RESPONSE_RECORD_LENGTH;
        Integer totalRecordsAvailable = (((data[1]) & 0xFF) | (((data[2]) & 0xFF) << 8));
        int offset;
        int index;

        for (int i = 0; i < numRecords; i++) {

            offset = (i * LIST_RESPONSE_RECORD_LENGTH) + 3;
            // index is post-incremented inside the test, so the first comparison reads offset and
            // the second reads offset + 1. The bytes FE FF are 0xFFFE read little-endian, and &&
            // skips the second read when the first byte differs.
            index = 0;

            //don't try and add a record marked 0xFFFE - the 'end of list' indicator
            if (((byte) 0xFE == data[offset + index++]) && ((byte) 0xFF == data[offset + index])) {
                continue;
            }

            // A record that fails to parse is logged and skipped, so the list returned may be
            // shorter than numRecords.
            try {
                partition = new Partition(Arrays.copyOfRange(data, offset, offset + LIST_RESPONSE_RECORD_LENGTH), totalRecordsAvailable);
                returnArrayList.add(partition);
            } catch (Exception e) {
                Log.e(TAG,"PartitionsListResponse couldn't parse record " + i + " in " + packetInfo.toString());
            }
        }
        return returnArrayList;
    }


    public ArrayList<Violation> ViolationsListResponse(PacketStructures packetInfo){

        ArrayList<Violation> returnArrayList = new ArrayList<>();
        Violation violation;

        byte[] data = packetInfo.getPPC_MessagePayload();

        int numRecords = (packetInfo.getPayloadLength() - 3) / LIST_RESPONSE_RECORD_LENGTH;
        Integer totalRecordsAvailable = (((data[1]) & 0xFF) | (((data[2]) & 0xFF) << 8));
        int offset;
        int index;

        for (int i = 0; i < numRecords; i++) {

            offset = (i * LIST_RESPONSE_RECORD_LENGTH) + 3;
            index = 0;

            //stop at a record marked 0xFFFE - the 'end of list' indicator
            if (((byte) 0xFE == data[offset + index++]) && ((byte) 0xFF == data[offset + index])) {
                // Unlike the other list parsers, this one stops at the end marker instead of
                // skipping it. It also stores the total on Violation's static count only when the
                // marker appears in this packet.
                Violation.set_numberOfRecords(totalRecordsAvailable);
                break;
            }

            try {
                violation = new Violation( Arrays.copyOfRange(data, offset, offset + LIST_RESPONSE_RECORD_LENGTH), totalRecordsAvailable);
                returnArrayList.add(violation);
            } catch (Exception e) {
                Log.e(TAG,"ViolationsListResponse couldn't parse record " + i + " in " + packetInfo.toString());
            }
        }
        return returnArrayList;
    }


    public ArrayList<ModuleCommsInfo> ModuleCommsListResponse(PacketStructures packetInfo){

        ArrayList<ModuleCommsInfo> returnArrayList = new ArrayList<>();
        ModuleCommsInfo violation;

        byte[] data = packetInfo.getPPC_MessagePayload();

        int numRecords = (packetInfo.getPayloadLength() - 3) / LIST_RESPONSE_RECORD_LENGTH;
        Integer totalRecordsAvailable = (((data[1]) & 0xFF) | (((data[2]) & 0xFF) << 8));
        int offset;
        int index;

        for (int i = 0; i < numRecords; i++) {

            offset = (i * LIST_RESPONSE_RECORD_LENGTH) + 3;
            index = 0;

            //don't try and add a record marked 0xFFFE - the 'end of list' indicator
            if (((byte) 0xFE == data[offset + index++]) && ((byte) 0xFF == data[offset + index])) {
                continue;
            }

            try {
                // Same record walk and skip-on-marker rule as UserPartitionListResponse, with each
                // 78-byte slice handed to ModuleCommsInfo.
                violation = new ModuleCommsInfo( Arrays.copyOfRange(data, offset, offset + LIST_RESPONSE_RECORD_LENGTH), totalRecordsAvailable);
                returnArrayList.add(violation);
            } catch (Exception e) {
                Log.e(TAG,"ModuleCommsListResponse couldn't parse record " + i + " in " + packetInfo.toString());
            }
        }
        return returnArrayList;
    }



    public ArrayList<EventHistoryInfo> EventHistoryListResponse(PacketStructures packetInfo){

        ArrayList<EventHistoryInfo> returnArrayList = new ArrayList<EventHistoryInfo>();
        EventHistoryInfo tpMessageInfo;
        byte[] data;

        data = packetInfo.getPPC_MessagePayload();

        int numRecords = (packetInfo.getPayloadLength() - 3) / LIST_RESPONSE_RECORD_LENGTH;
        Integer totalRecordsAvailable = (((data[1]) & 0xFF) | (((data[2]) & 0xFF) << 8));
        int offset;
        int index;

        // Get the number of event records from the message
        ListResponseRecordPointType.set_numberOfRecords(totalRecordsAvailable);

        // The static record count on ListResponseRecordPointType is set before any record is
        // parsed, even when every record in this packet turns out to be an end marker.
        for (int i = 0; i < numRecords; i++) {

            offset = (i * LIST_RESPONSE_RECORD_LENGTH) + 3;
            index = 0;

            //don't try and add a record with an event ID of 0xFFFE - the 'end of list' indicator
            if (((byte) 0xFE == data[offset + index++]) &&
                ((byte) 0xFF == data[offset + index])) {
                continue;
            }

            try {
                tpMessageInfo = new EventHistoryInfo(Arrays.copyOfRange(data, offset, offset + LIST_RESPONSE_RECORD_LENGTH), totalRecordsAvailable);
                returnArrayList.add(tpMessageInfo);
            } catch (Exception e) {
                Log.e(TAG,"EventHistoryListResponse couldn't parse record " + i + " in " + packetInfo.toString());
            }
        }
        return returnArrayList;
    }

    public boolean SystemStatusSystemReady(PacketStructures packetInfo){

        boolean panelIsReady = false;
        byte[]data;

        data = packetInfo.getPPC_MessagePayload();

        // Ready when payload byte 1 is 0x00; an empty payload gives false.
        if ((data.length > 0) && (data[1] == 0x00)) {
            panelIsReady = true;
        }

        return panelIsReady;
    }


    public boolean SystemStatusCommunicationState(PacketStructures packetInfo){

        boolean commsAreOK = false;
        byte[]data;

        data = packetInfo.getPPC_MessagePayload();

        // Comms are reported OK when payload byte 1 is 0x00; the payload must hold at least two
        // bytes.
        if (data[1] == 0x00) {
            commsAreOK = true;
        }

        return commsAreOK;
    }

    public byte SystemStatusPartitionArmState(PacketStructures packetInfo, int displayedPartitionIndex){

        byte[]data;

        data = packetInfo.getPPC_MessagePayload();


        // Arm states start at payload byte 1, so displayed index 0 reads byte 1 and index 2 reads
        // byte 3.
        return data[displayedPartitionIndex + 1];
    }



    public ArmStateUpdate HostSendsSetPartition(PacketStructures packetInfo){

        // The whole payload, including byte 0, is handed over; unlike the response parsers, it is
        // not shifted.
        return new ArmStateUpdate(packetInfo.getPPC_MessagePayload());
    }


    /*
    * discover if the specified partition is in the list to receive notification about.
    * if so, then return the chime period (short or long) (or 0 if not an associated partition).
    * */
    public byte TriggerChimePeriod(PacketStructures packetInfo, byte partitionNumber){

        // Bytes 0 and 1 form a little-endian partition map (0x05, 0x00 give 0x0005), and
        // PartitionList decides whether partitionNumber is in it. On a match, byte 2 is returned;
        // otherwise 0 is returned, which a caller cannot tell apart from a byte 2 that is itself
        // zero.
        byte retChimePeriod = 0;
        byte[] data = packetInfo.getPPC_MessagePayload();

        int lowerByte = data[0] & 0xFF;
        int upperByte = data[1] & 0xFF;
        int partitionMapAssociatedWithChimeEvent = (upperByte << 8) | lowerByte;

        PartitionList partitionIsInChimeList = new PartitionList(partitionMapAssociatedWithChimeEvent);


        //if the message indicates that the chime does affect this partition - then don't toss it out.
        if( partitionIsInChimeList.PartitionNumIsInList(partitionNumber) == true) {
            retChimePeriod = data[2];
        }

        return retChimePeriod;
    }

    public int PartitionsChimeReport(PacketStructures packetInfo){

        byte[] data;

        data = packetInfo.getPPC_MessagePayload();

        int highByte = ((data[2] & 0xFF)) << 8;
        int lowByte = ((data[1] & 0xFF));
        // Little-endian from payload bytes 1 and 2: 0x03, 0x00 give 3.
        return highByte | lowByte;
    }

    //Send out the requested acknowledgement type (e.g. DAK or FNAK) for a received message
    public void SendAcknowledgementResponse(PacketStructures msgReceived, byte requestedResponse) {

        //we dont' need the panel to reply back with an ACK...
        PacketStructures ppcMsg = new PacketStructures(msgReceived.getCommand(), false);

        // The acknowledgement reuses the command and sequence number of the packet it answers, so
        // the panel can pair them. Because the number is already set, Transmit_PPC_Message does
        // not replace it.
        ppcMsg.setSequenceNumber(msgReceived.getSequenceNumber());

        // Resynchronises the local counter to the panel's numbering. Receiving sequence number 200
        // leaves the counter at 201, so the next new outgoing message is sent as 202; receiving
        // 255 leaves it at 0, so the next one is sent as 1.
        UpdateSequenceNumber(msgReceived.getSequenceNumber());

        byte[] ackMessage = {requestedResponse};
        ppcMsg.setPayloadLength((short) 1);
        ppcMsg.setPPC_MessagePayload(ackMessage);

        TxQueue_AddMessage(ppcMsg);
    }


    public void SendVersionRequestResponse(PacketStructures msgReceived) {

        PacketStructures ppcMsg = new PacketStructures();

        ppcMsg.setRequiresResponse(false);                                    //we dont' need the panel to reply back with an ACK...
        ppcMsg.setPayloadLength((short) 8);
        ppcMsg.setSequenceNumber(msgReceived.getSequenceNumber());
        ppcMsg.setCommand(msgReceived.getCommand());

        // Only PPC_REQ_VERSION gets the application version; any other command, such as
        // PPC_BOOT_VERSION, gets the boot version.
        if (msgReceived.getCommand() == PPC_REQ_VERSION)
        {
            ppcMsg.setPPC_MessagePayload(_appVersion);
        }else
        {
            ppcMsg.setPPC_MessagePayload(_bootVersion);
        }
        TxQueue_AddMessage(ppcMsg);
    }


    public void SendCsCommunicationTestCommand() {

        // Requires a response, so it stays at the head of the transmit list until a reply with the
        // same command and sequence number arrives.
        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_REQUESTS_ACTION, true);

        ppcMsg.setPayloadLength((short) 1);
        byte[] messagePayload = { START_CENTRAL_STATION_COMMS_TEST };
        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);
    }


    public void SendSilenceAnnunciationCommand(byte partitionNumber){

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_REQUESTS_ACTION, true);

        ppcMsg.setPayloadLength((short) 3);

        byte messagePayload[] = new byte[ppcMsg.getPayloadLength()];
        messagePayload[0] = STOP_CHIME;
        PartitionList partition = new PartitionList(partitionNumber);

        // The 16-bit map from PartitionList goes out low byte first, then high byte; the same
        // order is used by every partition map written in this file.
        messagePayload[1] = (byte)partition.Map();
        messagePayload[2] = (byte)(partition.Map() >>> 8);


        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);
    }

    public void SendUserInfoRequest(int userID, byte infoType) {

        // Delegates with finger number 0.
        SendUserInfoRequest(userID, infoType, (byte) 0x00);
    }


    public void SendUserInfoRequest(int userID, byte infoType, byte fingerNumber) {

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_READS_DATA, true);

        ppcMsg.setPayloadLength((short) 17);
        byte[] messagePayload = new byte[ppcMsg.getPayloadLength()];


        messagePayload[0] = PPC_USER_INFO_TYPE;
        // Bytes 5..10, 12, 13 and 16 stay zero; only bytes 0, 1..4, 11, 14 and 15 are written.
        messagePayload[11] = 1;
        messagePayload[14] = infoType;
        messagePayload[15] = fingerNumber;

        //convert the integer userID into 4 bytes in the message payload
        for (int i = 0; i < 4; i++) {
            // Little-endian: userID 0x01020304 is written as 04 03 02 01 in bytes 1..4.
            messagePayload[1 + i] = (byte) (userID >>> (i * 8));
        }

        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);
    }


    public void SendKeypadReadsAccessLevelRequest(int userID) {

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_READS_DATA, true);

        ppcMsg.setPayloadLength((short) 3);
        byte[] messagePayload = new byte[ppcMsg.getPayloadLength()];

        messagePayload[0] = PPC_ACCESS_LEVEL_TYPE;

        //convert the integer userID into 2 bytes in the message payload
        for (int i = 0; i < 2; i++) {
            // Only the low 16 bits are sent. For example, 70000 (0x11170) becomes 0x70, 0x11, and
            // its bit 16 is lost.
            messagePayload[1 + i] = (byte) (userID >>> (i * 8));
        }

        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);
    }


    public void SendKeypadReadsPartitionOptions(byte partitionNumber) {

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_READS_DATA, true);

        ppcMsg.setPayloadLength((short) 2);
        byte[] messagePayload = new byte[ppcMsg.getPayloadLength()];

        messagePayload[0] = PPC_PARTITION_TYPE;

        //convert the integer partNum into 1 byte in the message payload
        messagePayload[1] = partitionNumber;

        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);
    }


    public void SendKeypadReadsPartitionExtendedOptions( byte partitionNumber){

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_READS_DATA, true);

        ppcMsg.setPayloadLength((short) 2);
        byte[] messagePayload = new byte[ppcMsg.getPayloadLength()];

        messagePayload[0] = PPC_PARTITION_EXT_TYPE;

        //convert the integer partNum into 1 byte in the message payload
        messagePayload[1] = partitionNumber;

        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);

    }


    public void SendKeypadRequestsModuleCommsInfoList(short headItem) {
        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_REQUESTS_LIST, true);

        byte[] messagePayload = new byte[15];
        ppcMsg.setPayloadLength((short) messagePayload.length);

        messagePayload[0] = MOD_COMMS_RESULTS;

        // i takes the values 0, 2 and 4, so bytes 9/10, 11/12 and 13/14 hold headItem, headItem+1
        // and headItem+2 as little-endian shorts. For example, headItem 10 gives 0A 00 0B 00 0C
        // 00. Bytes 1..8 stay zero.
        for (int i = 0; i <= 4; i += 2) {
            messagePayload[i + 9] = ((byte) (headItem + (i / 2)));
            messagePayload[i + 10] = ((byte) ((headItem + (i / 2)) >>> 8));
        }
        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);
    }


    public void SendKeypadReadsCommsOptions(byte commsOption ){

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_READS_DATA, true);

        ppcMsg.setPayloadLength((short) 1);
        byte[] messagePayload = new byte[ppcMsg.getPayloadLength()];

        messagePayload[0] = commsOption;

        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);
    }



    public void SendKeypadSendsCommsOptions( byte commsOptionType, byte[] commsOptionSettings){

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_SENDS_DATA, true);

        // The payload is 1 + settings length, so settings longer than 347 bytes are rejected by
        // TxQueue_AddMessage. A null settings array throws NullPointerException here.
        ppcMsg.setPayloadLength((short) (1 + commsOptionSettings.length));
        byte[] messagePayload = new byte[ppcMsg.getPayloadLength()];

        messagePayload[0] = commsOptionType;
        System.arraycopy(commsOptionSettings, 0, messagePayload, 1, commsOptionSettings.length);

        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);
    }


    public void SendKeypadRequestsUserPartitionList(int userID, short headItem ){

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_REQUESTS_LIST, true);

        byte[] messagePayload = new byte[15];
        ppcMsg.setPayloadLength((short) messagePayload.length);

        messagePayload[0] = USERS_PARTITIONS;
        // Only the low 16 bits of userID are sent, in bytes 2..3; byte 1 stays zero.
        messagePayload[2] = (byte) (userID);
        messagePayload[3] = (byte) (userID >>> 8);

        for (int i = 0; i <= 4; i += 2) {
            messagePayload[i + 9] = ((byte) (headItem + (i / 2)));
            messagePayload[i + 10] = ((byte) ((headItem + (i / 2)) >>> 8));
        }
        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);
    }

    public void SendSetPartitionState(ArmingRequest armingRequest) {
        // Unpacks the request and delegates to the overload below.
        SendSetPartitionState(armingRequest.get_requestedArmState(), armingRequest.get_armingAuthentication().getPinCode(), armingRequest.get_partitionList());

    }

    public void SendSetPartitionState(byte requestedArmState, int pinCode, PartitionList partitionList) {

        int partitionToArmMap = partitionList.Map();


        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_REQUESTS_ACTION, true);
        byte[] messagePayload = new byte[9];
        ppcMsg.setPayloadLength((short) messagePayload.length);
        // Layout: byte 0 is the action code, bytes 1..2 hold the partition map little-endian, byte
        // 3 is the requested arm state, byte 4 stays zero, and bytes 5..8 hold the PIN as a
        // little-endian 32-bit value.
        messagePayload[0] = SET_PARTITION_STATE;

        messagePayload[1] = (byte) (partitionToArmMap);
        messagePayload[2] = (byte) (partitionToArmMap >>> 8);
        messagePayload[3] = requestedArmState;

        for (int i = 0; i < 4; i++)
        {
            messagePayload[5 + i] = (byte) (pinCode >>> (i * 8));
        }

        ppcMsg.setPPC_MessagePayload(messagePayload);
        TxQueue_AddMessage(ppcMsg);
    }

    public void SendRequestViolationsList(PartitionList partitionList, byte violationType, short headItem ){

        int partitionMap = partitionList.Map();

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_REQUESTS_LIST, true);
        byte[] messagePayload = new byte[15];
        ppcMsg.setPayloadLength((short) messagePayload.length);
        messagePayload[0] = violationType;

        // Byte 1 is fixed at 4 and the partition map follows in bytes 2..3; the requested item
        // numbers use the same ascending trio as the other list requests.
        messagePayload[1] = 4;

        messagePayload[2] = (byte) (partitionMap);
        messagePayload[3] = (byte) (partitionMap >>> 8);

        for (int i = 0; i <= 4; i += 2) {
            messagePayload[i + 9] = ((byte) (headItem + (i / 2)));
            messagePayload[i + 10] = ((byte) ((headItem + (i / 2)) >>> 8));
        }
        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);
    }

    public void SendRequestEventHistoryList(short headItem ){

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_REQUESTS_LIST, true);

        byte[] messagePayload = new byte[15];
        ppcMsg.setPayloadLength((short) messagePayload.length);

        messagePayload[0] = EVENT_LOG;

        for (int i = 0; i <= 4; i += 2) {
            // Item numbers run downward from headItem: 5 gives 05 00 04 00 03 00. For headItem 1,
            // the third value is -1 and goes out as FF FF. At MAX_EVENTS_TO_DISPLAY or above, all
            // six bytes become 0xFF instead.
            if(headItem >= MAX_EVENTS_TO_DISPLAY) {
                messagePayload[i + 9] = (byte) 0xFF;
                messagePayload[i + 10] = (byte) 0xFF;
            }else {
                messagePayload[i + 9] = ((byte)((headItem - (i / 2))));
                messagePayload[i + 10] = ((byte) ((headItem - (i / 2)) >>> 8));
            }
        }
        ppcMsg.setPPC_MessagePayload(messagePayload);

        TxQueue_AddMessage(ppcMsg);
    }

    public void SendModuleDeletionRequest(List<com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Module> modulesToDelete) {

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_REQUESTS_ACTION, true);
        // The payload is one code byte plus a type/ID pair per module; an empty list sends only
        // the code. With 174 or more modules the payload reaches 349 bytes and TxQueue_AddMessage
        // throws.
        byte[] messagePayload = new byte[(modulesToDelete.size() * 2) + 1];
        ppcMsg.setPayloadLength((short) messagePayload.length);

        messagePayload[0] = DELETE_DOWN_MODULE;

        int index = 1;
        for (com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Module module : modulesToDelete) {
            messagePayload[index++] = module.get_moduleType();
            messagePayload[index++] = module.get_moduleID();
        }

        ppcMsg.setPPC_MessagePayload(messagePayload);
        TxQueue_AddMessage(ppcMsg);
    }


    public void SendBypassViolations(List<Violation> violationsToBypass) {

        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_REQUESTS_ACTION, true);
        // The payload is one code byte plus four bytes per violation (module type, module ID,
        // point number, point type). With 87 or more violations it reaches 349 bytes and is
        // rejected.
        byte[] messagePayload = new byte[(violationsToBypass.size() * 4) + 1];



        ppcMsg.setPayloadLength((short) messagePayload.length);

        messagePayload[0] = VIOLATION_BYPASS;

        int index = 1;
        for (Violation violation : violationsToBypass) {
            messagePayload[index++] = violation.get_moduleType();
            messagePayload[index++] = violation.get_moduleID();
            messagePayload[index++] = violation.get_pointNumber();
            messagePayload[index++] = violation.get_ListPointType();
        }

        ppcMsg.setPPC_MessagePayload(messagePayload);
        TxQueue_AddMessage(ppcMsg);
    }


    public void SendPowerUp() {
        // Sends the 8-byte application version and requires a response, so later queued messages
        // wait until the panel's reply is matched.
        PacketStructures ppcMsg = new PacketStructures(PPC_POWER_UP, true);
        ppcMsg.setPayloadLength((short)8);

        ppcMsg.setPPC_MessagePayload(_appVersion);

        TxQueue_AddMessage(ppcMsg);
    }

    public void SendUpdatePartitionsChimeState(boolean turnChimeOn, int partitionToModifyMap) {
        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_REQUESTS_ACTION, true);
        byte[] messagePayload = new byte[4];
        ppcMsg.setPayloadLength((short) messagePayload.length);

        messagePayload[0] = SET_CHIME_ON_OFF;
        messagePayload[1] = (byte) partitionToModifyMap;
        messagePayload[2] = (byte) (partitionToModifyMap >>> 8);


        // Byte 3 is 1 to turn chime on and 0 to turn it off; bytes 1..2 carry the map in the same
        // little-endian order as elsewhere.
        messagePayload[3] = turnChimeOn ? (byte) 0x01 : (byte) 0x00;

        ppcMsg.setPPC_MessagePayload(messagePayload);
        TxQueue_AddMessage(ppcMsg);
    }

    public void SendKeypadMenuMode(byte entryMenuMode)  {
        PacketStructures ppcMsg = new PacketStructures(PPC_KEYPAD_REQUESTS_ACTION, true);
        byte[] messagePayload = new byte[2];
        ppcMsg.setPayloadLength((short) messagePayload.length);

        messagePayload[0] = NEW_KEYPAD_MENU_MODE;
        messagePayload[1] = entryMenuMode;

        ppcMsg.setPPC_MessagePayload(messagePayload);
        TxQueue_AddMessage(ppcMsg);
    }

    public void SendDownloadRequest()
    {
        // Built without a response requirement, so Transmit_PPC_Message removes it from the queue
        // as soon as it is sent.
        PacketStructures ppcMsg = new PacketStructures(PPC_LAN_DEBUG_CMD, false);
        byte[] messagePayload = new byte[1];

        // The 'r' command char requests download mode
        messagePayload[0] = 0x72;
        ppcMsg.setPayloadLength((short) messagePayload.length);

        ppcMsg.setPPC_MessagePayload(messagePayload);
        TxQueue_AddMessage(ppcMsg);
    }


    /**
     * Called only from SendAcknowledgementResponse; it leaves the counter one past the received
     * number, wrapped into 0..255.
     */
    private void UpdateSequenceNumber(short seqNum) {
        // Just assign the passed in value
        _currSequenceNumber = seqNum;

        // Now go to the next spot
        getNextSequenceNumber();
    }

    private short getNextSequenceNumber() {

        //increment the current sequence number up for the next message..
        _currSequenceNumber++;

        //if the sequence number has hit the max, roll it back over to 0
        if (_currSequenceNumber > 255) {
            // Increment first, then wrap: a counter at 255 becomes 256 and is reset, so 0 is
            // returned; from 0 the next value is 1. Returned values always lie in 0..255, the same
            // range the panel's sequence numbers are compared against.
            _currSequenceNumber = 0;
        }

        return _currSequenceNumber;
    }
}
