/*
 * Builds and parses the 8-byte PPC header and its payload. The header holds the start byte,
 * command, module type and module number, then the sequence number and payload length as
 * little-endian 16-bit values. Outgoing messages start from the no-argument constructor, which
 * takes the module number from KeypadConfiguration. Incoming ones go through the byte-array
 * constructor, and hasValidPPCHeader checks what it parsed. The transmit count and response flag
 * travel only with the object, never in the bytes.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers;

import com.quarirex.sonitrol.touchscreenandroidkeypad.KeypadConfiguration;

public class PacketStructures {

	private static final byte START_OF_MESSAGE = 0x21;
	private static final byte TOUCHSCREEN_KEYPAD_TYPE = 0x3D;
	private static final byte PPC_MESSAGE_HEAD_LENGTH = 8;
		
	private byte _somf = START_OF_MESSAGE;
	private byte	_moduleType = TOUCHSCREEN_KEYPAD_TYPE;
	private byte	_modNum = 1;
	/**
	 * setSequenceNumber keeps -1 as is, and getPPC_Message writes it as 0xFF, 0xFF.
	 */
	private short	_seqNum = -1;
	private byte	_command = 0x00;
	private short	_payloadLength = 0;
	
	private byte[]	_messagePayload = new byte[0];
	
	// this is not passed to the panel at all
	private boolean _requiresResponse = true;
	
	// this is not passed to the panel at all
	private int _txCount = 0;
	
	// Standard Constructor
	public PacketStructures() {
		_somf = START_OF_MESSAGE;
		_moduleType = TOUCHSCREEN_KEYPAD_TYPE;
		_modNum = new KeypadConfiguration().getKeypadNumber();
		_seqNum = -1;
		_command = 0x00;
		_payloadLength = 0;
		_requiresResponse = true;
		_txCount = 0;
	}
	
	// Variable Constructor
	public PacketStructures(byte[] ppcMessage) {
		setPPC_Message(ppcMessage);
	}
	
	// Variable Constructor
	public PacketStructures(byte command, boolean requiresResponse) {
		this();
		setCommand(command);
		setRequiresResponse(requiresResponse);
	}
	
	public int getTxCount() {
		return _txCount;
	}
	
	private void setTxCount(int txCount) {
		_txCount = txCount;
	}
	
	
	public byte getCommand() {
		return _command;
	}
	
	public void setCommand(byte command) {
			_command = command;
	}
	
	private byte getModuleNumber() {
		return _modNum;
	}
	
	private void setModuleNumber(byte moduleNumber) {
		_modNum = moduleNumber;
	}
	
	public short getSequenceNumber() {
		return _seqNum;
	}
	
	public void setSequenceNumber(short seqNum) {
		// Accepts 0 to 255 or -1 and turns anything else into 0: parsed bytes 0x2C, 0x01 give 300,
		// which is stored as 0, while bytes 0xFF, 0xFF read back as -1 and are kept.
		if (((seqNum <= 0xff) && (seqNum >= 0x00)) || (seqNum == -1)) {
			_seqNum = seqNum;
		} else {
			_seqNum = 0;
		}
	}

	public short getPayloadLength() {
		return _payloadLength;
	}
	
	public void setPayloadLength(short payloadLength) {
		_payloadLength = payloadLength;
	}
	
	public boolean getRequiresResponse() {
		return _requiresResponse;
	}
	
	public void setRequiresResponse(boolean requiresResponse) {
		_requiresResponse = requiresResponse;
	}

	public byte[] getPPC_MessagePayload() {
		return _messagePayload;
	}

	/**
	 * Does not change the payload length; call setPayloadLength as well, since getPPC_Message
	 * copies that many bytes from this array, so the array must be at least that long.
	 */
	public void setPPC_MessagePayload(byte[] messagePayload) {
		_messagePayload = messagePayload;
	}
	
	public byte[] getPPC_Message() {
		short sequenceNumber = getSequenceNumber();
		short payloadLength = getPayloadLength();
		// A negative payload length makes this allocation throw.
		byte[] ppcMessageOut = new byte[PPC_MESSAGE_HEAD_LENGTH + payloadLength];
		ppcMessageOut[0] = _somf;
		ppcMessageOut[1] = _command;
		ppcMessageOut[2] = _moduleType;
		ppcMessageOut[3] = _modNum;
		ppcMessageOut[4] = (byte) (sequenceNumber & 0x00ff);
		ppcMessageOut[5] = (byte) ((sequenceNumber & 0xff00) >> 8);
		ppcMessageOut[6] = (byte) (payloadLength & 0x00ff);
		ppcMessageOut[7] = (byte) ((payloadLength & 0xff00) >> 8);
		System.arraycopy( _messagePayload, 0, ppcMessageOut, PPC_MESSAGE_HEAD_LENGTH, payloadLength);
		return ppcMessageOut;
	}
	
	private void setPPC_Message(byte[] ppcMessage) {
		_somf = ppcMessage[0];
		_command = ppcMessage[1];
		_moduleType = ppcMessage[2];
		_modNum = ppcMessage[3];
		short sequenceNumber = (short)((ppcMessage[4] & 0xff));
		sequenceNumber |= (short)((ppcMessage[5] & 0xff) << 8);
		setSequenceNumber(sequenceNumber);
		short payloadLength = (short)((ppcMessage[6] & 0xff));
		payloadLength |= (short)(ppcMessage[7] & 0xff) << 8;
		setPayloadLength(payloadLength);
		// Header lengths from 0x8000 up turn negative in the short. Those, and any length beyond
		// the bytes actually received, leave an empty payload while _payloadLength keeps the
		// header value, so hasValidPPCHeader then reports false.
		int availableLength = Math.max(ppcMessage.length - PPC_MESSAGE_HEAD_LENGTH, 0);
		if (payloadLength < 0 || payloadLength > availableLength) {
			_messagePayload = new byte[0];
			return;
		}
		_messagePayload = new byte[payloadLength];
		System.arraycopy(ppcMessage, PPC_MESSAGE_HEAD_LENGTH, _messagePayload, 0, payloadLength);
	}
	
	public boolean hasValidPPCHeader() {
		boolean validPPCHeader = false;
		
		// Checks only the start byte and that the stated length fits the payload held; a null
		// payload passes the length check.
		if (START_OF_MESSAGE == _somf && _payloadLength >= 0
				&& (_messagePayload == null || _payloadLength <= _messagePayload.length)) {
			validPPCHeader = true;
		}
		
		return validPPCHeader;
	}
	
	public void IncrementTxCount() {
		_txCount++;
	}
	
	public PacketStructures GetCopy() {
		// Re-parses the serialized bytes, then copies over the fields the bytes do not carry; the
		// payload array is shared with this object, not duplicated.
		PacketStructures cloneOfMe = new PacketStructures(this.getPPC_Message());
		cloneOfMe.setTxCount(this.getTxCount());

		cloneOfMe.setRequiresResponse(this.getRequiresResponse());
		cloneOfMe.setSequenceNumber(this.getSequenceNumber());
		cloneOfMe.setCommand(this.getCommand());
		cloneOfMe.setPPC_MessagePayload(this.getPPC_MessagePayload());
		cloneOfMe.setPayloadLength(this.getPayloadLength());
		cloneOfMe.setModuleNumber(this.getModuleNumber());

		return cloneOfMe;
	}
	
	@Override
	public String toString() {
		return "---";
	}
	
}
