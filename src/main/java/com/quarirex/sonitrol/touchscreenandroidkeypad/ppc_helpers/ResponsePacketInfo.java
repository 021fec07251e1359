/*
 * Builds its own packet from the received header's message and keeps the sent packet's payload and
 * first payload byte alongside it.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers;

public class ResponsePacketInfo extends PacketStructures
{
	private byte _sentSubCommand;
	private byte[] _sentMessagePayload;

	ResponsePacketInfo(PacketStructures sentMessageHeader, PacketStructures receivedHeader)
	{
		super(receivedHeader.getPPC_Message());
		_sentSubCommand = 0;
		_sentMessagePayload = new byte[0];

		byte[] sentPayload = sentMessageHeader.getPPC_MessagePayload();
		// An empty sent payload leaves the sub-command at 0 and the payload as an empty array.
		if(sentPayload.length > 0)
		{
			_sentSubCommand = sentPayload[0];
			_sentMessagePayload = sentPayload;
		}
	}

	public byte getSentSubCommand() { return( _sentSubCommand ); }

	public byte[] getSentPayload() { return( _sentMessagePayload ); }

	public byte getSentPayloadByte(short offset)
	{
		// Rejects offsets at or past the end, e.g. a 3-byte payload throws for offset 3.
		if( _sentMessagePayload.length < (offset +1) )
		{
			throw new ArrayIndexOutOfBoundsException(String.format("The payload contains %d bytes, but you asked for index %d", _sentMessagePayload.length, offset));
		}

		return(_sentMessagePayload[offset]);
	}

}
