/*
 * Decodes one record of a panel list response into a PointDescriptor, adding the panel's list
 * index, a list point type and an event description. The constructor reads a fixed byte layout and
 * turns the list point type into the descriptor's coarser point type. It also decodes two 32-byte
 * text fields as UTF-8. get_ListPointTypeViolationFriendlyName maps the same list point type to
 * display text, and equals builds on PointDescriptor's own comparison. The record count passed to
 * the constructor goes into a static field shared by all instances.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.KeyProviderForExtras;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.PointDescriptor;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ListResponseRecordPointType extends PointDescriptor implements KeyProviderForExtras  {
	public static final String MSG_LIST_RESPONSE_RECORD = "MSG_LIST_RESPONSE_RECORD";
	
	/* instance variables */
	private int _panelListIndex = -1;
	private byte _listPointType;
	private String _eventDescription;
	
	
	public static final byte LIST_RESPONSE_POINT_TYPE_MODULE = 0x00;
	public static final byte LIST_RESPONSE_POINT_TYPE_INPUT = 0x01;
	public static final byte LIST_RESPONSE_POINT_TYPE_OUTPUT = 0x02;
	public static final byte LIST_RESPONSE_POINT_TYPE_DOOR = 0x03;
	public static final byte LIST_RESPONSE_POINT_TYPE_GLASSBREAK = 0x04;
	public static final byte LIST_RESPONSE_POINT_TYPE_AUDIO = 0x05;
	public static final byte LIST_RESPONSE_POINT_TYPE_AC_POWER = 0x06;
	public static final byte LIST_RESPONSE_POINT_TYPE_BATTERY_PROBLEM = 0x07;
	public static final byte LIST_RESPONSE_POINT_TYPE_BELL_PROBLEM = 0x08;
	public static final byte LIST_RESPONSE_POINT_TYPE_COMMS_FAULT = 0x09;
	public static final byte LIST_RESPONSE_POINT_TYPE_DEDICATED_TAMPER = 0x0A;
	public static final byte LIST_RESPONSE_POINT_TYPE_SIGNAL_JAM = 0x0B;
	public static final byte LIST_RESPONSE_POINT_TYPE_NODE_DOWN = 0x0C;
	
	/**
	 * Static, so every construction overwrites the one value seen by all instances and returned by
	 * get_numberOfRecords.
	 */
	private static int _numberOfRecords;
	
	
	public ListResponseRecordPointType() {
		super();
	}
	
	/**
	 * Layout: list index at 0 to 1, module type 2, module ID 3, list point type 4, point number 5,
	 * location 7 to 38, partition 39, event description 40 to 71. Index 39 is read directly, so
	 * the array needs at least 40 bytes; if it is shorter than 72, copyOfRange pads the
	 * description with zero bytes instead of throwing.
	 */
	public ListResponseRecordPointType(byte[] listResponseData, int numberOfRecords) {
		set_numberOfRecords(numberOfRecords);
		set_panelListIndex(listResponseData[0] & 0xff);
		// Little endian: bytes 0x2C, 0x01 give 0x2C | 0x100, which is 300.
		set_panelListIndex(get_panelListIndex() | (((listResponseData[1] &0xff) << 8)));
		set_moduleType(listResponseData[2]);
		set_moduleID(listResponseData[3]);
		
		set_ListPointType(listResponseData[4]);	// alarm list point type
		
		// alarm type (input, aux, door, etc) must be derived from alarm list point type
		switch (get_ListPointType()) {
			// Several list types share one point type; for example, list types 0x04 and 0x0C both
			// set 1, the same as plain inputs. A value outside 0x00 to 0x0C matches no case and
			// leaves set_pointType uncalled.
			case LIST_RESPONSE_POINT_TYPE_MODULE:
			case LIST_RESPONSE_POINT_TYPE_AC_POWER:
			case LIST_RESPONSE_POINT_TYPE_BATTERY_PROBLEM:
			case LIST_RESPONSE_POINT_TYPE_BELL_PROBLEM:
			case LIST_RESPONSE_POINT_TYPE_COMMS_FAULT:
			case LIST_RESPONSE_POINT_TYPE_DEDICATED_TAMPER:
			case LIST_RESPONSE_POINT_TYPE_SIGNAL_JAM:
				set_pointType((byte) 6);
				break;

			case LIST_RESPONSE_POINT_TYPE_INPUT:
			case LIST_RESPONSE_POINT_TYPE_GLASSBREAK:
			case LIST_RESPONSE_POINT_TYPE_NODE_DOWN:
				set_pointType((byte) 1);
				break;
			
			case LIST_RESPONSE_POINT_TYPE_OUTPUT:
				set_pointType((byte) 4);
				break;
			case LIST_RESPONSE_POINT_TYPE_DOOR:
				set_pointType((byte) 3);
				break;
			
			case LIST_RESPONSE_POINT_TYPE_AUDIO:
				set_pointType((byte) 2);
				break;
		}
		set_pointNumber(listResponseData[5]);
		try {
			// Every Java platform must support UTF-8, so this catch does not run in practice; if
			// it did, the location would stay unset.
			set_pointLocation(PPC_Interface.StripNulls(new String(Arrays.copyOfRange(listResponseData, 7, 39), "UTF-8")));
		}
		catch (UnsupportedEncodingException uee) {
			
		}
		set_pointPartitionNumber(listResponseData[39]);

		try {
			// If decoding failed, the description would stay null, which makes equals skip the
			// description and list type checks.
			this._eventDescription = PPC_Interface.StripNulls(new String(Arrays.copyOfRange(listResponseData, 40, 72), "UTF-8"));
		}
		catch (UnsupportedEncodingException uee) {
			
		}
	}
	
	public byte get_ListPointType() {
		return _listPointType;
	}
	
	public String get_ListPointTypeViolationFriendlyName() {
		// Stays an empty string for any list type not named below.
		String violationName = "";
		
		switch (this._listPointType) {
		case LIST_RESPONSE_POINT_TYPE_MODULE:
			violationName = "Module Down";
			break;
		case LIST_RESPONSE_POINT_TYPE_INPUT:
			violationName = "Alarm Point Violated";
			break;
		case LIST_RESPONSE_POINT_TYPE_OUTPUT:
			violationName = "Aux Output";
			break;
		case LIST_RESPONSE_POINT_TYPE_DOOR:
			violationName = "Door Violated";
			break;
		case LIST_RESPONSE_POINT_TYPE_GLASSBREAK:
			violationName = "Glass Break";
			break;
		case LIST_RESPONSE_POINT_TYPE_AUDIO:
			violationName = "Microphone Failure";
			break;
		case LIST_RESPONSE_POINT_TYPE_AC_POWER:
			violationName = "A/C Power Problem";
			break;
		case LIST_RESPONSE_POINT_TYPE_BATTERY_PROBLEM:
			violationName = "Battery Problem";
			break;
		case LIST_RESPONSE_POINT_TYPE_BELL_PROBLEM:
			violationName = "Bell Problem";
			break;
		case LIST_RESPONSE_POINT_TYPE_COMMS_FAULT:
			violationName = "Communications Fault";
			break;
		case LIST_RESPONSE_POINT_TYPE_DEDICATED_TAMPER:
			violationName = "Dedicated Tamper";
			break;
		case LIST_RESPONSE_POINT_TYPE_SIGNAL_JAM:
			violationName = "Signal Jam";
			break;
		case LIST_RESPONSE_POINT_TYPE_NODE_DOWN:
			violationName = "Node Down";
			break;
		}
		
		return violationName;
	}
	
	public void set_ListPointType(byte pointType) {
		_listPointType = pointType;
	}
	
	public int get_panelListIndex() {
		return _panelListIndex;
	}
	
	public void set_panelListIndex(int listIndex) {
		_panelListIndex = listIndex;
	}
	
	public static void set_numberOfRecords(int numberOfRecords) {
		_numberOfRecords = numberOfRecords;
	}

	public static int get_numberOfRecords() {
		return _numberOfRecords;
	}

	public String get_eventDescription() {
		return _eventDescription;
	}
	
	/**
	 * Any exception raised here, such as a ClassCastException for another type or a
	 * NullPointerException, is caught and gives false.
	 */
	@Override
	public boolean equals(Object o) {
		try {
			ListResponseRecordPointType listRecordToCompare = (ListResponseRecordPointType)o;
			/* note that PointDescriptor's equals method is called here */
			if (super.equals(listRecordToCompare)) {
				/* check to see if event description exists */
				if ((listRecordToCompare.get_eventDescription() != null) && (this.get_eventDescription() != null)) {
					/* return truth based on event description match */
					if (listRecordToCompare.get_eventDescription().equals(this.get_eventDescription())) {
						/* lastly ensure that the list point type match */
						return (listRecordToCompare.get_ListPointType() == this.get_ListPointType());
					} else {
						return false;
					}
				} else {
					// Reached when either description is null: the records then count as equal on
					// PointDescriptor's fields alone, whatever their list point types.
					return true;
				}
			} else {
				return false;
			}
		} catch(Exception e) {}
		return false;
	}
	
	@Override
	public String GetKeyID() {
		return MSG_LIST_RESPONSE_RECORD;
	}
}
