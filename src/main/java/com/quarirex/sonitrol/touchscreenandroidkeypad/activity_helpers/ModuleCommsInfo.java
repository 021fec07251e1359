/*
 * Carries one module's communication status as reported in a panel list response: whether the
 * module is up, plus its installed and boot firmware versions. The byte-array constructor lets the
 * base record type parse the common fields, then reads these three values at fixed offsets. The
 * other constructors set them directly through setters. toString turns the record into one
 * diagnostic line with a derived address, and compareTo orders records by module type and then ID.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.ListResponseRecordPointType;
import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.PPC_Interface;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * This class inherits the ListResponseRecordPointType class so that it can be populated when the
 * panel utilizes its generic 'list response' mechanism.
 */
public class ModuleCommsInfo extends ListResponseRecordPointType implements KeyProviderForExtras, Comparable<Module> {

    // Constants
    public  static final String MSG_MODULE_COMMS_INFO = "MSG_MODULE_COMMS_INFO";

    // Data Members
    private boolean     _moduleUp               = false;
    private String      _firmwareVersion        = "";
    private String      _bootFirmwareVersion    = "";

    // Constructors
    public ModuleCommsInfo() {
        super();
    }

    public ModuleCommsInfo( byte moduleType,
                            byte moduleID,
                            String firmwareVersion,
                            String bootFirmwareVersion,
                            boolean moduleUp)
    {

        super();
        set_moduleType(moduleType);
        set_moduleID(moduleID);
        set_firmwareVersion(firmwareVersion);
        set_bootFirmwareVersion(bootFirmwareVersion);
        set_moduleUp(moduleUp);
    }

    /**
     * The array must hold at least 78 bytes, since offsets up to 77 are read.
     */
    public ModuleCommsInfo( byte[] dataArray, int ppcSerialNumber ) {

        super( dataArray, ppcSerialNumber );

        // Byte[6]: 0x00 - Module does not exist; otherwise it exists
        _moduleUp       = (dataArray[6] != 0);

        // The boot version takes the 32 bytes at offsets 7 to 38, with nulls stripped and repeated
        // whitespace collapsed. The installed version joins two two-byte halves with a dot, so the
        // characters "0", "3", "1", "2" at offsets 74 to 77 give "03.12". UTF-8 is always
        // supported in Java, so the empty catch is not reached in practice.
        try {

            // Boot Version Bytes
            // 32 bytes from [7] to [38]
             _bootFirmwareVersion = PPC_Interface.RemoveDuplicatedWhitespace(PPC_Interface.StripNulls(new String(Arrays.copyOfRange(dataArray, 7, 39), "UTF-8")));

            // Installed F/W version from bytes [74] to [77], joined as "[74][75].[76][77]"
             _firmwareVersion = (new String(Arrays.copyOfRange(dataArray, 74, 76), "UTF-8") + "." + new String(Arrays.copyOfRange(dataArray, 76, 78), "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {

        }
    }

    // Override for the contains() functionality
    @Override
    public boolean equals(Object componentObject)
    {
        boolean retValue = false;
        try
        {
            // An argument that cannot be cast to Module raises ClassCastException, caught below as
            // false.
            Module moduleInfoToCompare = (Module)componentObject;
            retValue = super.equals(moduleInfoToCompare);
        }
        catch( Exception ex)
        {
            retValue = false;
        }
        return( retValue);
    }

    @Override
    public int compareTo(Module compareObject) {

        // Type decides first and ID breaks ties, so type 10 ID 2 sorts before type 10 ID 5, which
        // sorts before any type-30 record; a null argument throws NullPointerException.
        if( compareObject.get_moduleType() < this.get_moduleType())
        {
            return 1;
        }
        else if(this.get_moduleType() < compareObject.get_moduleType() )
        {
            return -1;
        }

        // At this point, module types are the same
        if( compareObject.get_moduleID() < this.get_moduleID())
        {
            return 1;
        }
        else if( this.get_moduleID() < compareObject.get_moduleID())
        {
            return -1;
        }


        return(0); // otherwise return 0
    }


    @Override
    public String toString()
    {
        // This function changes for the panel
        if( get_moduleType() == MODULE_TYPE_HOST_PANEL)
        {
            String strVer = " (" + _firmwareVersion + ", " + _bootFirmwareVersion + ")";

            return(moduleToString() + strVer + " : " + "192.168.0.1" + " -- " + (_moduleUp?"Pass":"FAIL"));

        }
        else {
            // Other modules show versions only while up, and the boot version only when it is
            // non-empty. The address is built from type and ID, so type 10 ID 3 gives
            // 192.168.10.3.
            String strVer = (is_moduleUp())?" (" + _firmwareVersion + ((_bootFirmwareVersion.length() > 0 )?", " + _bootFirmwareVersion:"") + ") " : "";

            return( moduleToString() + strVer + " : 192.168." + get_moduleType() + "." + get_moduleID() + " -- " + (is_moduleUp()?"Pass":"FAIL"));

        }

    }

    // Accessors/Mutators

    public boolean is_moduleUp() {
        return _moduleUp;
    }

    public void set_moduleUp(boolean _moduleUp) {
        this._moduleUp = _moduleUp;
    }

    public String get_firmwareVersion() {
        return _firmwareVersion;
    }

    public void set_firmwareVersion(String _firmwareVersion) {
        this._firmwareVersion = _firmwareVersion;
    }

    public String get_bootFirmwareVersion() {
        return _bootFirmwareVersion;
    }

    public void set_bootFirmwareVersion(String _bootFirmwareVersion) {
        this._bootFirmwareVersion = _bootFirmwareVersion;
    }

    @Override
    public String GetKeyID() {
        return MSG_MODULE_COMMS_INFO;
    }
}
