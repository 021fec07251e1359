/*
 * Identifies one hardware module on the panel by a type code and an ID, plus an optional location
 * label of up to 32 characters. The setters never store an unlisted type or an out-of-range ID;
 * they substitute the host panel type and ID 1 instead, and the two- and three-argument
 * constructors go through them. equals compares type and ID only. The display name built by
 * moduleToString is also what toString and an empty location return.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import android.util.Log;

import java.io.Serializable;

public class Module implements Serializable, Cloneable {

    // Constants
    public static final byte MODULE_TYPE_HOST_PANEL = 0;
    public static final byte MODULE_TYPE_CENTRAL_STATION = 1;
    public static final byte MODULE_TYPE_IO = 10;
    public static final byte MODULE_TYPE_CP_DAS = 41;
    public static final byte MODULE_TYPE_POWER_HUB = 70;
    public static final byte MODULE_TYPE_ECHOSTREAM = 80;
    public static final byte MODULE_TYPE_DEBUG_MODULE = 100;
    public static final byte MODULE_TYPE_QUAD_ACCESS = 30;
    public static final byte MODULE_TYPE_ACCESS_4_PRO = 31;
    public static final byte MODULE_TYPE_AUDIO8 = 50;
    public static final byte MODULE_TYPE_AUDIO8_PRO = 51;
    public static final byte MODULE_TYPE_KEYPAD = 60;
    public static final byte MODULE_TYPE_KEYPAD_TOUCH = 61;
    /**
     * Valid IDs run from 1 to this value inclusive; set_moduleID replaces anything else with 1.
     */
    public static final byte MAX_MODULES_PER_MODULE_TYPE = 16;
    private static String TAG = Module.class.getSimpleName();

    // Data Members
    private byte _moduleType = -1;
    /**
     * The -1 defaults remain only for an object from the no-argument constructor whose setters are
     * never called.
     */
    private byte _moduleID = -1;
    private String _location = "";

    // Constructors
    public Module() {}

    public Module(byte type, byte id)
    {
        set_moduleType(type);
        set_moduleID(id);
    }

    public Module(byte type, byte id, String location) {
        this(type,id);
        set_moduleLocation(location);
    }

    /**
     * Accepts only the thirteen listed type codes; for example 99 or -1 is stored as
     * MODULE_TYPE_HOST_PANEL (0).
     */
    public void set_moduleType(byte moduleType) {
        if( moduleType == MODULE_TYPE_HOST_PANEL
            || moduleType ==MODULE_TYPE_CENTRAL_STATION
            || moduleType ==MODULE_TYPE_IO
            || moduleType ==MODULE_TYPE_CP_DAS
            || moduleType ==MODULE_TYPE_POWER_HUB
            || moduleType ==MODULE_TYPE_ECHOSTREAM
            || moduleType ==MODULE_TYPE_QUAD_ACCESS
            || moduleType ==MODULE_TYPE_ACCESS_4_PRO
            || moduleType ==MODULE_TYPE_AUDIO8
            || moduleType ==MODULE_TYPE_AUDIO8_PRO
            || moduleType ==MODULE_TYPE_DEBUG_MODULE
            || moduleType ==MODULE_TYPE_KEYPAD
            || moduleType ==MODULE_TYPE_KEYPAD_TOUCH)
        {

            _moduleType = moduleType;
        }

        else {
            _moduleType = MODULE_TYPE_HOST_PANEL;
        }
    }

    public byte get_moduleType() {
        return _moduleType;
    }

    public void set_moduleID(byte moduleID) {
        // For example 16 is kept, while 0, 17 or any negative byte becomes 1.
        if (moduleID > 0 && moduleID <= MAX_MODULES_PER_MODULE_TYPE) {
            _moduleID = moduleID;
        } else {
            _moduleID = 1;
        }
    }

    public byte get_moduleID() {
        return _moduleID;
    }

    public String get_moduleLocation() {
        // An empty location falls back to the display name, so callers get text to show.
        if( _location.length() == 0)
        {
            return(toString());
        } else{
            return(_location);
        }
    }

    public void set_moduleLocation(String _location) {
        // Strings up to 32 characters are kept as given and longer ones keep their first 32; a
        // null argument throws NullPointerException at the length check.
        if( _location.length() <= 32) {
            this._location = _location;
        }
        else
        {
            Log.w(TAG, "Truncating \""+_location+"\" to 32 characters.");
            this._location = _location.substring(0,32);
        }
    }

    /**
     * Location is not compared; an argument of another type, or null, raises an exception inside
     * the try and yields false.
     */
    @Override
    public boolean equals(Object componentObject)
    {
        boolean retValue = false;
        try
        {
            Module componentToCompare = (Module)componentObject;
            retValue = componentToCompare.get_moduleType() == this.get_moduleType()
                    && componentToCompare.get_moduleID() == this.get_moduleID();
        }
        catch( Exception ex)
        {
            retValue = false;
        }
        return( retValue);
    }

    /**
     * Builds the display name for the module, e.g. "Central Station" or "Audio-8 #1".
     * @return String of module display name
     */

    public String moduleToString()
    {
        // Every type code the setter accepts has a branch below, so this text remains only for the
        // unset type -1.
        String retValue = "UNKNOWN!!";
        if( MODULE_TYPE_CENTRAL_STATION == _moduleType ) {
            retValue = "Central Station";
        }
        else if ( MODULE_TYPE_HOST_PANEL == _moduleType ) {
            retValue = "Panel";
        }
        else if  ( MODULE_TYPE_CP_DAS == _moduleType ) {
            retValue = "CP-DAS";
        }
        else if ( MODULE_TYPE_IO == _moduleType ) {
            // Types listed with a number append the ID, so an IO module with ID 3 reads "IO Mod
            // #3"; the Panel, Central Station, CP-DAS, EchoStream and Debug Tool names carry no
            // ID.
            retValue = "IO Mod #" + _moduleID;
        }
        else if  ( MODULE_TYPE_QUAD_ACCESS == _moduleType ) {
            retValue = "Access-4 #" + _moduleID;
        }
        else if  ( MODULE_TYPE_ACCESS_4_PRO == _moduleType ) {
            retValue = "Access-4 PRO #" + _moduleID;
        }
        else if  ( MODULE_TYPE_AUDIO8 == _moduleType ) {
            retValue = "Audio-8 #" + _moduleID;
        }
        else if  ( MODULE_TYPE_AUDIO8_PRO == _moduleType ) {
            retValue = "Audio-8 PRO #" + _moduleID;
        }
        else if  ( MODULE_TYPE_KEYPAD == _moduleType ) {
            retValue = "Keypad #" + _moduleID;
        }
        else if  ( MODULE_TYPE_KEYPAD_TOUCH == _moduleType ) {
            retValue = "SmartTouch #" + _moduleID;
        }
        else if  ( MODULE_TYPE_POWER_HUB == _moduleType ) {
            retValue = "Power Hub #" + _moduleID;
        }
        else if ( MODULE_TYPE_ECHOSTREAM == _moduleType ) {
            retValue = "EchoStream";
        }
        else if ( MODULE_TYPE_DEBUG_MODULE == _moduleType ) {
            retValue = "Debug Tool";
        }

        return( retValue);
    }

    @Override
    public String toString()
    {
        String retValue = moduleToString();
        return( retValue);
    }

}
