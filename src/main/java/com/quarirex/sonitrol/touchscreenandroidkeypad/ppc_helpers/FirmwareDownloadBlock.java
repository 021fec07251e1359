package com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers;

import java.util.Arrays;

public class FirmwareDownloadBlock {
	/***
	 * Payload layout of a FWDL message (multi-byte values are little endian):
	 * B(0) -> Processor Number (0x80 -> Application, 0x81 -> Controller)
	 * B(1) -> Mode
	 * B(2) - B(3) -> Total Blocks
	 * B(4) - B(5) -> Block Number (zero based)
	 * B(6) - B(9) -> Image CRC
	 * B(10) - B(11) -> Block length
	 * B(12) -> Block fragment number (bits 0-6) and final fragment flag (bit 7)
	 * B(14) onwards -> Image data
	 */

	// Processor Number
	public static final int PROCESSOR_NUM_APK_APPLICATION = 0x80;
	public static final int PROCESSOR_NUM_APK_CONTROLLER = 0x81;

	// Instance Variables
	int _processorNumber;
	int _mode;
	int _totalBlocks;
	int _currentBlockNum;
	int _imageCRC;
	int _blockLength;
	byte _fragmentNumber;

	boolean _finalFragment;

	byte[] _imageData;

	// Constructor
	public FirmwareDownloadBlock(byte[] firmwareData) {
		// Processor type
		_processorNumber = firmwareData[0] & 0xff;

		_mode = firmwareData[1];

		// Total number of blocks to be sent
		_totalBlocks = firmwareData[3];
		_totalBlocks &= 0xff;
		_totalBlocks <<= 8;
		_totalBlocks |= (firmwareData[2] & 0xff);

		// Current block number
		_currentBlockNum = firmwareData[5];
		_currentBlockNum &= 0xff;
		_currentBlockNum <<= 8;
		_currentBlockNum |= (firmwareData[4] & 0xff);

		_currentBlockNum++;  /* make block number 1 based */
		
		if (_totalBlocks < _currentBlockNum) {
			throw new IllegalArgumentException("Block number " + _currentBlockNum
				+ " is larger than total blocks specified (" + _totalBlocks + ")");
		}; 
		
		// Image Cyclic Redundancy Code
		_imageCRC = firmwareData[9];
		_imageCRC &= 0xff;
		_imageCRC <<= 24;
		_imageCRC |= (firmwareData[8] & 0xff) << 16;
		_imageCRC |= (firmwareData[7] & 0xff) << 8;
		_imageCRC |= (firmwareData[6] & 0xff);

		// Length of program block
		_blockLength = firmwareData[11];
		_blockLength &= 0xff;
		_blockLength <<= 8;
		_blockLength |= (firmwareData[10] & 0xff);

		// Fragment associated with block
		_fragmentNumber = firmwareData[12];
		_fragmentNumber &= 0x7f;

		// Check if final fragment
		_finalFragment = 0x80 == (firmwareData[12] & 0x80) ? true
				: false;

		_imageData = Arrays.copyOfRange(firmwareData, 12 + 2, firmwareData.length);
	}

	public int get_processorNumber() {
		return _processorNumber;
	}

	public int get_totalBlocks() {
		return _totalBlocks;
	}

	public int get_blockNumber() {
		return _currentBlockNum;
	}

	public long get_imageCRC() {
		return (0xffffffffL & (long) _imageCRC);
	}

	public int get_blockLength() {
		return _blockLength;
	}

	public byte get_fragmentNumber() {
		return _fragmentNumber;
	}

	public boolean is_finalFragment() {
		return _finalFragment;
	}

	public byte[] get_imageData() {
		return _imageData;
	}

	@Override
	public String toString() {
		return (1 == get_blockNumber() || get_blockNumber() == get_totalBlocks()) ?
				
				"FWDL " + (get_processorNumber() == PROCESSOR_NUM_APK_APPLICATION ? "APPLICATION" : get_processorNumber() == PROCESSOR_NUM_APK_CONTROLLER ? "CONTROLLER" : "UNKNOWN")
				+ ": Block:" + get_blockNumber() + "/" + get_totalBlocks()
				+ " Image CRC:0x" + Long.toHexString(get_imageCRC())
				+ " Block Length:" + get_blockLength() + " Fragment:" + get_fragmentNumber()
				+ (is_finalFragment() ? " (FINAL)" : "")
				:	
				"FWDL " + (get_processorNumber() == PROCESSOR_NUM_APK_APPLICATION ? "APPLICATION" : get_processorNumber() == PROCESSOR_NUM_APK_CONTROLLER ? "CONTROLLER" : "UNKNOWN")
				+ ": Block:" + get_blockNumber() + "/" + get_totalBlocks()
				+ " Block Length:" + get_blockLength() + " Fragment:" + get_fragmentNumber()
				+ (is_finalFragment() ? " (FINAL)" : "");
			
	}
}
