/*
 * Extends the record parsed by ListResponseRecordPointType with what a checkable violation list
 * needs: a bypass flag read from the data, a header string, parent and child check states, a
 * partition-bypass flag and a view group position. A record whose list point type is 0 is parent
 * level and is headed by its module; any other record is child level and is headed by its
 * partition. compareTo orders entries by level and then header, while equals matches on the
 * identifying point fields.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.KeyProviderForExtras;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Partition;
import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.ListResponseRecordPointType;

public class Violation extends ListResponseRecordPointType implements KeyProviderForExtras, Comparable<Violation> {
    public static final String MSG_ARMING_VIOLATIONS = "MSG_ARMING_VIOLATIONS";
    private String _headerString = "";
    // Checked logic for this entry
    private boolean _childChecked = false;
    private boolean _parentChecked = false;

    private int    _viewGroupPosition = 0;

    private boolean _violationBypassed = false;
    private boolean _violationPartitionBypassed = false;

    /**
     * The superclass parses the record from startIndex; after that, any nonzero value in data[6]
     * marks this entry as bypassed.
     */
    public Violation(byte[] data, int startIndex) {
        super(data, startIndex);
        // This point will be checked if it was previously bypassed
        if(0 != data[6] )
            _violationBypassed = true;
        else
            _violationBypassed = false;

        // A parent header reads "<module> - <violation name>"; a child header reads "Partition: "
        // plus the string for the point's partition.
        if(is_parentLevel())
            _headerString = moduleToString() + " - " + get_ListPointTypeViolationFriendlyName();
        else
            _headerString = "Partition: " + Partition.GetPartitionString(get_pointPartitionNumber());
    }

    int get_viewGroupPosition() {
        return _viewGroupPosition;
    }

    void set_viewGroupPosition(int viewGroupPosition) {
        this._viewGroupPosition = viewGroupPosition;
    }

    boolean is_parentLevel() {
        return (0 == get_ListPointType());
    }

    boolean is_parentChecked() {
        return _parentChecked;
    }

    void set_parentChecked(boolean state) {
        _parentChecked = state;
    }

    boolean is_childChecked() {
        return _childChecked;
    }

    void set_childChecked(boolean state) {
        _childChecked = state;
    }

    boolean is_violationBypassed() {
        return _violationBypassed;
    }

    void set_violationBypassed(boolean state) {
        _violationBypassed = state;
    }

    boolean is_PartitionBypassed() {
        return _violationPartitionBypassed;
    }

    void set_PartitionBypassed(boolean state) {
        _violationPartitionBypassed = state;
    }

    String get_headerString(){ return _headerString; }

    @Override
    public int compareTo(Violation v){
        // With these prefixes a child headed "Partition: 1" compares as "aPartition: 1" and sorts
        // before any parent, which compares as "b" plus its header. Within one level, headers
        // compare as case-sensitive strings.
        String Me, Oth;

        // Child entries sort before parent entries
        if( false == is_parentLevel() )
            Me = "a" + get_headerString();
        else
            Me = "b" + get_headerString();

        if( false == v.is_parentLevel() )
            Oth = "a" + v.get_headerString();
        else
            Oth = "b" + v.get_headerString();

        // Use the comparison
        return Me.compareTo(Oth);
    }

    @Override
    public boolean equals(Object v) {
        // Two entries are equal when module type, module ID, point number and list point type all
        // match; header, check and bypass states are ignored.
        Violation otherViolation = (Violation) v;
        return get_moduleType() == otherViolation.get_moduleType()
                && get_moduleID() == otherViolation.get_moduleID()
                && get_pointNumber() == otherViolation.get_pointNumber()
                && get_ListPointType() == otherViolation.get_ListPointType();
    }

    public String toString() {
        // Parent entries show only the module. Child entries add the violation name and, when the
        // point number is above zero, "#n"; for example, point 3 gives "<module>: <name> #3".
        if (0 == get_ListPointType()) {
            return moduleToString();
        }
        else {
            if (get_pointNumber() > 0) {
                return String.format("%s: %s #%d", moduleToString(),
                        get_ListPointTypeViolationFriendlyName(),
                        get_pointNumber());
            }
            else {
                return String.format("%s: %s", moduleToString(), get_ListPointTypeViolationFriendlyName());
            }
        }
    }

    @Override
    public String GetKeyID() {
        return (MSG_ARMING_VIOLATIONS);
    }
}
