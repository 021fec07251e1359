/*
 * Holds the extended communications settings block of the panel configuration both as typed fields
 * and as the raw byte buffer they came from. The byte-array constructor walks the buffer with a
 * running index to fill each field in turn. Every setter then writes its value back at that
 * field's fixed offset in rawData, so rawData stays the wire form and is the only thing equals
 * compares. The typed fields and rawData are two copies of the same data. setRawData swaps the
 * buffer without re-reading the fields, and the array getters hand out the field arrays
 * themselves, so edits made through them never reach rawData.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.KeyProviderForExtras;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class PanelConfigurationCommsInfoExt implements KeyProviderForExtras {

	private static final String TAG = "Comms Info Ext";
	public static final String MSG_COMMS_INFO_EXT = "COMMS INFORMATION EXTENDED";

	/**
	 * Width of each of the three DTMF number slots; the setter offsets 2, 18 and 34 are spaced by
	 * it.
	 */
	private static final byte EXT_PHONE_NUMBER_SIZE = 16;
	byte countryProfile;
	byte regulatory;
	byte[] DTMFNumberCSPrimary = new byte[EXT_PHONE_NUMBER_SIZE];
	byte[] DTMFNumberCSSecondary = new byte[EXT_PHONE_NUMBER_SIZE];
	byte[] DTMFNumberDownload = new byte[EXT_PHONE_NUMBER_SIZE];
	byte connectionSequence;
	int ipPeriodicTest;
	byte realTimeAccessUpload;
	int downloadRequestCode;
	byte optionFlags1;
	byte springDateNumber;
	byte fallDateNumber;

	/**
	 * Zero-filled default used only by the no-argument constructor; the byte-array constructor
	 * replaces it with a copy of whatever length it is given, and the setters write up to offset
	 * 60, so the buffer must hold at least 61 bytes.
	 */
	private byte[] rawData = new byte[212];

	public PanelConfigurationCommsInfoExt() {

	}

	public PanelConfigurationCommsInfoExt(byte[] rawBytes) {
		// Copying means later changes to the caller's array do not alter this object's raw form;
		// the reads below run through offset 60, so the input needs at least 61 bytes or an index
		// exception is thrown.
		rawData = Arrays.copyOf(rawBytes, rawBytes.length);
		int readIndex = 0;

		countryProfile = rawBytes[readIndex++];
		regulatory = rawBytes[readIndex++];

		System.arraycopy(rawBytes, readIndex, DTMFNumberCSPrimary, 0,
				DTMFNumberCSPrimary.length);
		readIndex += DTMFNumberCSPrimary.length;

		System.arraycopy(rawBytes, readIndex, DTMFNumberCSSecondary, 0,
				DTMFNumberCSSecondary.length);
		readIndex += DTMFNumberCSSecondary.length;

		System.arraycopy(rawBytes, readIndex, DTMFNumberDownload, 0,
				DTMFNumberDownload.length);
		readIndex += DTMFNumberDownload.length;

		connectionSequence = rawBytes[readIndex++];

		// Periodic test interval is 2 bytes
		ipPeriodicTest |= (rawBytes[readIndex++] & 0xff);
		// Little endian: bytes 0x2C then 0x01 give 0x012C, which is 300; the field starts at zero,
		// so OR-ing each byte in place is enough.
		ipPeriodicTest |= (rawBytes[readIndex++] & 0xff) << 8;

		// RTAU
		realTimeAccessUpload = rawBytes[readIndex++];

		// Download Request Code
		downloadRequestCode |= rawBytes[readIndex++] & 0xff;
		// Four little-endian bytes at offsets 54 to 57; the byte at 57 lands in the top eight
		// bits, so a value of 0x80 or more there gives a negative int.
		downloadRequestCode |= (rawBytes[readIndex++] & 0xff) << 8;
		downloadRequestCode |= (rawBytes[readIndex++] & 0xff) << 16;
		downloadRequestCode |= (rawBytes[readIndex++] & 0xff) << 24;
		optionFlags1 = rawBytes[readIndex++];
		springDateNumber = rawBytes[readIndex++];
		fallDateNumber = rawBytes[readIndex++];
	}

	/**
	 * Equal only when the raw buffers match byte for byte; a null argument makes getRawData throw
	 * and another type makes the cast throw, and the catch turns either into false.
	 */
	@Override
	public boolean equals(Object o) {
		try {
			PanelConfigurationCommsInfoExt info = (PanelConfigurationCommsInfoExt) o;
			if (Arrays.equals(info.getRawData(), getRawData()))
				return true;
		} catch (Exception e) {
		}

		return false;
	}

	public byte getCountryProfile() {
		return countryProfile;
	}

	/**
	 * Setter offsets follow the constructor's read order: country profile at 0, regulatory at 1,
	 * connection sequence at 50 and so on.
	 */
	public void setCountryProfile(byte countryProfile) {
		this.countryProfile = countryProfile;
		this.rawData[0] = countryProfile;
	}

	public byte getRegulatory() {
		return regulatory;
	}

	public void setRegulatory(byte regulatory) {
		this.regulatory = regulatory;
		this.rawData[1] = regulatory;
	}

	/**
	 * Returns the field's array itself, not a copy.
	 */
	public byte[] getDTMFNumberCSPrimary() {
		return DTMFNumberCSPrimary;
	}

	public void setDTMFNumberCSPrimary(byte[] dTMFNumberCSPrimary) {
		DTMFNumberCSPrimary = dTMFNumberCSPrimary;
		// Zeroes the whole 16-byte slot first, so a shorter number leaves none of the old number's
		// bytes behind.
		Arrays.fill(this.rawData, 2, 18, (byte) 0);
		System.arraycopy(DTMFNumberCSPrimary, 0, this.rawData, 2,
				DTMFNumberCSPrimary.length);

	}

	public byte[] getDTMFNumberCSSecondary() {
		return DTMFNumberCSSecondary;
	}

	public void setDTMFNumberCSSecondary(byte[] dTMFNumberCSSecondary) {
		DTMFNumberCSSecondary = dTMFNumberCSSecondary;
		Arrays.fill(this.rawData, 18, 34, (byte) 0);
		System.arraycopy(DTMFNumberCSSecondary, 0, this.rawData,
				18, DTMFNumberCSSecondary.length);

	}

	public byte[] getDTMFNumberDownload() {
		return DTMFNumberDownload;
	}

	public void setDTMFNumberDownload(byte[] dTMFNumberDownload) {
		DTMFNumberDownload = dTMFNumberDownload;
		Arrays.fill(this.rawData, 34, 50, (byte) 0);
		System.arraycopy(dTMFNumberDownload, 0, this.rawData, 34,
				DTMFNumberDownload.length);

	}

	public byte getConnectionSequence() {
		return connectionSequence;
	}

	public void setConnectionSequence(byte connectionSequence) {
		this.connectionSequence = connectionSequence;
		this.rawData[50] = connectionSequence;
	}

	public int getIpPeriodicTest() {
		return ipPeriodicTest;
	}

	public void setIpPeriodicTest(int ipPeriodicTest) {
		this.ipPeriodicTest = ipPeriodicTest;

		// Only the low 16 bits of the int reach rawData, little endian to match the constructor:
		// 300 becomes 0x2C, 0x01 at offsets 51 and 52, while the field keeps the full int.
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) ipPeriodicTest);
		byte[] shortBytes = b.array();
		System.arraycopy(shortBytes, 0, this.rawData, 51, shortBytes.length);
	}

	public byte getRealTimeAccessUpload() {
		return realTimeAccessUpload;
	}

	public void setRealTimeAccessUpload(byte realTimeAccessUpload) {
		this.realTimeAccessUpload = realTimeAccessUpload;
		this.rawData[53] = realTimeAccessUpload;
	}

	public int getDownloadRequestCode() {
		return downloadRequestCode;
	}

	public void setDownloadRequestCode(int downloadRequestCode) {
		this.downloadRequestCode = downloadRequestCode;

		// Written little endian at offsets 54 to 57, the same order the constructor reassembles.
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(downloadRequestCode);
		byte[] bytes = b.array();
		System.arraycopy(bytes, 0, this.rawData, 54, bytes.length);
	}

	public byte getOptionFlags1() {
		return optionFlags1;
	}

	public void setOptionFlags1(byte optionFlags1) {
		this.optionFlags1 = optionFlags1;
		this.rawData[58] = optionFlags1;
	}

	public byte getSpringDateNumber() {
		return springDateNumber;
	}

	public void setSpringDateNumber(byte springDateNumber) {
		this.springDateNumber = springDateNumber;
		this.rawData[59] = springDateNumber;
	}

	public byte getFallDateNumber() {
		return fallDateNumber;
	}

	public void setFallDateNumber(byte fallDateNumber) {
		this.fallDateNumber = fallDateNumber;
		this.rawData[60] = fallDateNumber;
	}

	public byte[] getRawData() {
		return rawData;
	}

	/**
	 * Stores the array as given, without copying or re-parsing it; the typed fields keep their old
	 * values.
	 */
	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

	@Override
	public String GetKeyID() {
		return MSG_COMMS_INFO_EXT;
	}

}
