/*
 * Represents one panel partition: its number, arm state, chime flag, description and position in
 * the panel's list. It is filled either from explicit values, which pass through validating
 * setters, or from a raw list record read at fixed offsets. Partition numbers 0 to 15 display as
 * the letters A to P, and an empty description falls back to that letter. The record count is a
 * static field shared by every instance and overwritten by each byte-array construction.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import android.util.Log;

import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.PPC_Interface;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Class to manage a panel partition.
 * Implements KeyProviderForExtras so that partition records can be passed as intent extras.
 */
public class Partition implements KeyProviderForExtras {

    public static final byte MAX_PARTITION_DESC_LENGTH = 32;
    private static final byte RECORD_SIZE = 71;
    private static String TAG = PointDescriptor.class.getSimpleName();
    public static final byte MAX_PARTITIONS = 16;
    public static final String MSG_PARTITION_INFO = "MSG_PARTITION_INFO";
    /**
     * Static, so it holds the count passed to the most recent byte-array constructor, whichever
     * partition that was.
     */
    private static int _numberOfRecords = 0;
    /**
     * Indexed by partition number, so partition 0 is "A" and partition 15 is "P".
     */
    public static final String[] PARTITION_ID_STRINGS =
            {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P"};
    // Data Members
    private byte _partitionNumber = -1;
    private byte _partitionState = -1;
    private String _partitionDescription = "";
    /**
     * The -1 defaults remain until a constructor or setter assigns a value; the no-argument
     * constructor assigns none.
     */
    private short _panelListIndex = -1;
    private boolean _chimeActive;

    // Default constructor

    public Partition ()
    {
    }

    /**
     * A number outside 0 to 15 or an invalid arm state throws IllegalArgumentException, and a null
     * description throws NullPointerException.
     */
    public Partition( byte partitionNumber,
                      byte partitionState,
                      boolean chimeActive,
                      String description)
    {
        set_partitionNumber(partitionNumber);
        set_partitionState(partitionState);
        _chimeActive = chimeActive;
        set_partitionDescription(description);

    }

    // Populate the partition from a panel list record
    public Partition(  byte[] buffer, int numberOfRecords  )
    {

        _numberOfRecords = numberOfRecords;

        // The list index is a little-endian 16-bit value in bytes 0 and 1: bytes 0x34 and 0x12
        // give 0x1234 (4660), and two 0xFF bytes give -1 because the field is a short.
        _panelListIndex = (short) (buffer[0] & 0xFF);
        _panelListIndex |= ((buffer[1] & 0xFF) << 8);

        // Number and state are stored raw from bytes 3 and 5, without the range and arm-state
        // checks the setters apply.
        _partitionNumber = buffer[3];
        _chimeActive = ( buffer[4] != 0);
        _partitionState = buffer[5];

        // The description is the 32 bytes at offsets 7 to 38 with nulls stripped, so the array
        // must hold at least 39 bytes.
        try{
        _partitionDescription = PPC_Interface.StripNulls(
                new String( Arrays.copyOfRange( buffer,7,39),
                        "UTF-8"));
        }
        catch( UnsupportedEncodingException ex)
        {

        }

    }

    public void set_partitionNumber(byte partitionNumber) {
        if( partitionNumber < 0 || partitionNumber >= MAX_PARTITIONS)
        {
            throw new IllegalArgumentException("partitionNumber " + partitionNumber + " is not valid.");
        }
        _partitionNumber = partitionNumber;
    }

    public byte get_partitionNumber() {
        return _partitionNumber;
    }

    public void set_partitionState(byte partitionState) {
        // Which states are valid is decided by ArmingRequest.ArmStateIsValid.
        if( !ArmingRequest.ArmStateIsValid(partitionState))
        {
            throw new IllegalArgumentException("The requested arm state " + partitionState + " is invalid.");
        }
        _partitionState = partitionState;
    }

    public byte get_partitionState() {
        return _partitionState;
    }

    public void set_chimeActive(boolean chimeActive) {
        _chimeActive = chimeActive;
    }

    public boolean is_chimeActive() {
        return _chimeActive;
    }

    public void set_partitionDescription(String description) {
        if( description.length() <= MAX_PARTITION_DESC_LENGTH)
        {
            _partitionDescription = description;
        }
        else
        {
            Log.w(TAG, "Truncating description to "+MAX_PARTITION_DESC_LENGTH+" characters.");
            _partitionDescription = description.substring(0,MAX_PARTITION_DESC_LENGTH);
        }
    }

    public String get_partitionDescription() {
        // For example, partition 2 with no description reads "Partition C", and an unset number -1
        // reads "Partition ? (-1)".
        if(_partitionDescription.length()==0)
        {
            // Provide a default literal string if one is not provided
            return( "Partition " + GetPartitionString(_partitionNumber));
        }
        else
        {
            return _partitionDescription;
        }
    }

    public void set_panelListIndex(short panelListIndex) {
        _panelListIndex = panelListIndex;
    }

    public short get_panelListIndex() {
        return _panelListIndex;
    }

    public static int get_numberOfRecords() {
        return _numberOfRecords;
    }

    // Method returns a partition number as a string
    public static String GetPartitionString( byte partitionNumber)
    {
        String retValue = "? ("+ partitionNumber +")";
        if ( partitionNumber >= 0 && partitionNumber < MAX_PARTITIONS) {
            retValue = PARTITION_ID_STRINGS[partitionNumber];
        }
        return (retValue);
    }

    // This is the public method which can be called when an instance of this class is available
    public String GetPartitionString() { return( GetPartitionString(_partitionNumber));}

    @Override
    public String GetKeyID() {
        return(MSG_PARTITION_INFO);
    }
}
