/*
 * Describes one panel point on top of a Module: a type from the POINT_IS_ constants, a point
 * number, a partition number and optional custom location text. Display text is built in layers:
 * get_pointTypeFriendlyName turns the type into a label, and getPointTypeAndNumberString adds the
 * number. get_pointHardwareLocation puts the Module's own toString in front of that, and
 * get_pointLocation uses the custom text instead whenever it is non-empty. Both constructors start
 * with type NONE, an empty location, and -1 for the point and partition numbers.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import android.util.Log;

public class PointDescriptor extends Module {
    private static String TAG = PointDescriptor.class.getSimpleName();

    public final static byte POINT_IS_NONE = 0;
    public final static byte POINT_IS_ALARM = 1;
    public final static byte POINT_IS_AUDIO = 2;
    public final static byte POINT_IS_ACCESS = 3;
    public final static byte POINT_IS_AUX = 4;
    public final static byte POINT_IS_SHIFT = 5;
    public final static byte POINT_IS_MODULE = 6;
    public final static byte POINT_IS_PARTITION = 7;
    public final static byte POINT_IS_CS_COMMS = 8;
    public final static byte POINT_IS_USER = 9;
    public final static byte POINT_IS_LOG = 10;
    public final static byte POINT_IS_WALK_TEST = 11;
    public final static byte POINT_IS_EMERGENCY = 12;
    public final static byte POINT_IS_EXIT_DELAY = 13;

    /**
     * The longest location, in characters, that set_pointLocation stores before truncating.
     */
    public final static byte MAX_POINT_LOCATION_LENGTH = 32;

    private String _pointLocation;
    private byte _pointType;
    private byte _pointNumber;
    private byte _partitionNumber;

    public PointDescriptor() {
        super();

        _pointType = 0;
        _pointLocation = "";
        _pointNumber = -1;
        _partitionNumber = -1;
    }

    public PointDescriptor(byte node, byte moduletype) {
        super(node, moduletype);

        _pointType = 0;
        _pointLocation = "";
        _pointNumber = -1;
        _partitionNumber = -1;
    }

    public byte get_pointPartitionNumber() {
        return _partitionNumber;
    }

    public void set_pointPartitionNumber(byte mPartitionNumber) {
        // Values of 16 or more are ignored without error and the previous number is kept, while
        // negative values are stored.
        if(mPartitionNumber < 16) {
            this._partitionNumber = mPartitionNumber;
        }
    }

    public byte get_pointNumber() {
        return _pointNumber;
    }

    public void set_pointNumber(byte mPointNumber) {
        this._pointNumber = mPointNumber;
    }

    public void set_pointType(byte _pointType) {
        // Only the fourteen POINT_IS_ values are accepted; anything else throws and leaves the
        // current type unchanged.
        switch (_pointType) {
            case POINT_IS_NONE:
            case POINT_IS_ALARM:
            case POINT_IS_AUDIO:
            case POINT_IS_ACCESS:
            case POINT_IS_AUX:
            case POINT_IS_SHIFT:
            case POINT_IS_MODULE:
            case POINT_IS_PARTITION:
            case POINT_IS_CS_COMMS:
            case POINT_IS_USER:
            case POINT_IS_LOG:
            case POINT_IS_WALK_TEST:
            case POINT_IS_EMERGENCY:
            case POINT_IS_EXIT_DELAY:
                this._pointType = _pointType;
                break;
            default:
                throw new IllegalArgumentException("point type " + _pointType + "is invalid.");
        }
    }

    public byte get_pointType() {
        return _pointType;
    }

    public String get_pointTypeFriendlyName() {
        String string;
        // Any value outside the constants is shown as "-".
        switch (_pointType) {
            case POINT_IS_NONE:
                string = "NONE";
                break;
            case POINT_IS_ALARM:
                string = "Alarm Point";
                break;
            case POINT_IS_AUDIO:
                string = "Microphone";
                break;
            case POINT_IS_ACCESS:
                string = "Door";
                break;
            case POINT_IS_AUX:
                string = "Aux Output";
                break;
            case POINT_IS_PARTITION:
                string = "Partition";
                break;
            case POINT_IS_USER:
                string = "User";
                break;
            case POINT_IS_SHIFT:
                string = "Shift";
                break;
            case POINT_IS_LOG:
                string = "Log Entry";
                break;
            case POINT_IS_CS_COMMS:
                string = "CS Communications";
                break;
            case POINT_IS_WALK_TEST:
                string = "Walk Test";
                break;
            case POINT_IS_EMERGENCY:
                string = "Emergency";
                break;
            case POINT_IS_EXIT_DELAY:
                string = "Exit Delay";
                break;
            case POINT_IS_MODULE:
                string = "Module";
                break;
            default:
                string = "-";
                break;
        }

        return string;
    }

    public String getPointTypeAndNumberString() {
        String mPoint;

        mPoint = get_pointTypeFriendlyName();

        // Numbers below 1 add no suffix; this covers the -1 default and byte values above 127,
        // which read as negative. For example, type ACCESS with number 3 gives "Door #3".
        if (_pointNumber >= 1)
            mPoint += " #" + (_pointNumber);

        return mPoint;
    }

    public void set_pointLocation(String mPointLocation) {
        // Longer text is cut to its first 32 characters and a warning is logged; a null argument
        // throws NullPointerException at length().
        if(mPointLocation.length() <= MAX_POINT_LOCATION_LENGTH) {
            this._pointLocation = mPointLocation;
        } else {
            Log.w(TAG,"Truncating location to " + MAX_POINT_LOCATION_LENGTH + " characters.");
            this._pointLocation = mPointLocation.substring(0, MAX_POINT_LOCATION_LENGTH);
        }
    }

    public String get_PointCustomLocation() {
        return _pointLocation;
    }

    public String get_pointLocation() {
        String mPointLocation = "";
        // An empty custom location falls back to the generated hardware description.
        if (_pointLocation.compareTo("") == 0) {
            mPointLocation = get_pointHardwareLocation();
        } else {
            mPointLocation = get_PointCustomLocation();
        }
        return mPointLocation;
    }

    public String get_pointHardwareLocation() {
        String mPointLocation;

        mPointLocation = super.toString();
        // NONE and MODULE points show only the Module text; other types add the label, giving
        // "<module text>: Door #3" for the example above.
        if (_pointType != POINT_IS_NONE && _pointType != POINT_IS_MODULE)
            mPointLocation += ": " + this.getPointTypeAndNumberString();

        return mPointLocation;
    }

    /**
     * Ignores any custom location and gives the hardware description.
     */
    public String toString() {
        return get_pointHardwareLocation();
    }

    public boolean equals(Object o) {
        try {
            // An argument of another class throws ClassCastException here, and the catch turns it
            // into false.
            PointDescriptor p = (PointDescriptor) o;
            // The Module part must match first. After that, type, point number, partition number
            // and the raw custom location are compared, not the fallback text that
            // get_pointLocation would give.
            if (super.equals(p)) {
                if ((p.get_pointType() == this.get_pointType()) &&
                        (p.get_pointNumber() == this.get_pointNumber()) &&
                        (p.get_pointPartitionNumber() == this.get_pointPartitionNumber()) &&
                        (p._pointLocation.equals(_pointLocation))) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }
}
