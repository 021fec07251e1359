/*
 * Backs a list view of violations grouped by header string, where each row has a checkbox for the
 * violation and one for its partition or group. The constructor sorts the given list in place and
 * numbers each entry's position within its run of equal headers. getView uses that number to show
 * the group checkbox only on a group's first row or on parent-level rows. Checkbox changes are
 * written into the Violation objects and reported to the hosting context, which must implement
 * MyViolationListChange.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Partition;

import java.util.Collections;
import java.util.List;

public class CustomAdapter extends BaseAdapter {

    private List<Violation> _violations;
    private List<Partition> _partitions;
    private MyViolationListChange _MyViolationListChange;
    private Context _mContext;

    public CustomAdapter(Context mContext, List<Violation> _violations, List<Partition> partitionList) {
        super();
        this._mContext = mContext;
        this._violations = _violations;
        this._partitions = partitionList;
        // A context that does not implement the interface makes this cast throw
        // ClassCastException.
        _MyViolationListChange = (MyViolationListChange) mContext;
        // Sorting changes the caller's own list, so positions used in callbacks refer to this
        // sorted order.
        Collections.sort(_violations);

        //Compute the relative position of each child entry in the violations list
        String testString = " ";  //Force a hit when our starting header won't match this
        // Counts positions within runs of adjacent equal headers: headers A, A, B give 0, 1, 0.
        int childRelativePosition = 0;
        for (Violation myPoint : _violations) {
            if (testString.compareTo(myPoint.get_headerString()) != 0) {
                childRelativePosition = 0;
            }
            else {
                childRelativePosition++;
            }
            myPoint.set_viewGroupPosition(childRelativePosition);
            testString = myPoint.get_headerString();
        }
    }

    @Override
    public int getCount() {
        return _violations.size();
    }

    @Override
    public Object getItem(int pos) {
        return _violations.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // a list view takes no fewer than one view type, even with no rows
        return Math.max(1, getCount());
    }

    /**
     * Giving each position its own view type means a recycled view only returns to the same
     * position. The visibility set at the end of getView therefore stays correct for that row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public boolean itemIsChecked(int position) {
        return _violations.get(position).is_childChecked();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder ViewHolder;
        LayoutInflater inflater = (LayoutInflater) _mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // First use of a view: inflate it and cache its two checkboxes in a holder kept as the
        // view's tag.
        if (view == null) {
            view = inflater.inflate(R.layout.violation_list_partition_item, parent, false);
            ViewHolder = new ViewHolder();
            ViewHolder.violation_CheckBox = (CheckBox) view.findViewById(R.id.pointBypass_checkBox);
            ViewHolder.partition_CheckBox = (CheckBox) view.findViewById(R.id.partitionBypass_checkBox);
            view.setTag(ViewHolder);
        } else {
            ViewHolder = (ViewHolder) view.getTag();
        }

        Violation thisViolation = (Violation) getItem(position);

        String cbString = "";
        // Type 0 rows show the header text. Other rows show location and friendly name, plus the
        // hardware location in parentheses when a custom location is set, e.g. "Door - Open (Zone
        // 3)".
        if (thisViolation.get_ListPointType() == 0) {
            cbString = thisViolation.get_headerString();
        }
        else {
            cbString = thisViolation.get_pointLocation()
                    + " - " + thisViolation.get_ListPointTypeViolationFriendlyName()
                    + (thisViolation.get_PointCustomLocation().length() != 0 ? " (" + thisViolation.get_pointHardwareLocation() + ")" : "");
        }

        // The old listener is detached before any checked state is set, so setChecked does not
        // report a change the user never made.
        ViewHolder.violation_CheckBox.setOnCheckedChangeListener(null);
        // A bypassed violation gets the bypassed suffix and is locked so the user cannot change
        // it.
        if (thisViolation.is_violationBypassed()) {
            cbString = cbString + " " + _mContext.getString(R.string.state_is_bypassed);
            ViewHolder.violation_CheckBox.setChecked(true);
            ViewHolder.violation_CheckBox.setEnabled(false);
        } else {
            ViewHolder.violation_CheckBox.setEnabled(true);
        }

        ViewHolder.violation_CheckBox.setText(cbString);

        // A bypassed violation stays shown checked.
        ViewHolder.violation_CheckBox.setChecked(thisViolation.is_childChecked() || thisViolation.is_violationBypassed());
        ViewHolder.violation_CheckBox.setTag(position);
        ViewHolder.violation_CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The listener captures this position and writes the new state into the list
                // before reporting it.
                _violations.get(position).set_childChecked(b);
                _MyViolationListChange.OnViolationListChange(position, b, _violations.get(position).get_headerString(), false);
            }
        });

        // Detached for the same reason as the violation checkbox, before setChecked below.
        ViewHolder.partition_CheckBox.setOnCheckedChangeListener(null);
        String cbPartitionString = FindPartitionDescription(thisViolation.get_pointPartitionNumber());
        // Falls back to the header when no partition matches (empty description) or on type 0
        // rows.
        if (cbPartitionString.isEmpty() || thisViolation.get_ListPointType() == 0) cbPartitionString = thisViolation.get_headerString();
        // The partition box is editable unless the partition is bypassed, or the violation is
        // bypassed on a parent-level row. In those cases it shows checked, disabled and with the
        // bypassed suffix.
        if (!thisViolation.is_PartitionBypassed() && (!thisViolation.is_violationBypassed() || !thisViolation.is_parentLevel())) {
            ViewHolder.partition_CheckBox.setChecked(thisViolation.is_parentChecked());
            ViewHolder.partition_CheckBox.setEnabled(true);
        } else {
            cbPartitionString = cbPartitionString + " " + _mContext.getString(R.string.state_is_bypassed);
            ViewHolder.partition_CheckBox.setChecked(true);
            ViewHolder.partition_CheckBox.setEnabled(false);
        }
        ViewHolder.partition_CheckBox.setText(cbPartitionString);
        ViewHolder.partition_CheckBox.setTag(position);
        ViewHolder.partition_CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // On a child row, toggling applies from this position forward across the rest of
                // its header group. Bypassed entries only take a check, never an uncheck, on their
                // own box, but every entry's parent flag follows the new state.
                if (!_violations.get(position).is_parentLevel()) {
                    for (int i = position; i < _violations.size(); i++) {
                        //Stop at the first entry outside this header's group
                        if (_violations.get(i).get_headerString().compareTo(_violations.get(position).get_headerString()) != 0) break;
                        if (!_violations.get(i).is_violationBypassed() || b) _violations.get(i).set_childChecked(b);
                        _violations.get(i).set_parentChecked(b);
                    }
                } else {
                    // A parent-level row only changes its own two flags.
                    _violations.get(position).set_childChecked(b);
                    _violations.get(position).set_parentChecked(b);
                }
                // The listener is told of the clicked position only, with sentParentCheck always
                // false.
                _MyViolationListChange.OnViolationListChange(position, b, _violations.get(position).get_headerString(), false);
            }
        });

        // Parent-level rows show only the partition box.
        if (thisViolation.is_parentLevel()) {
            ViewHolder.violation_CheckBox.setVisibility(View.GONE);
        }

        // Only a group's first row or a parent-level row keeps its partition box visible.
        if (!(thisViolation.get_viewGroupPosition() == 0 || thisViolation.is_parentLevel())) {
            ViewHolder.partition_CheckBox.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Linear search that returns the first matching partition's description, or an empty string
     * when none matches.
     */
    private String FindPartitionDescription(int sentPartition) {
        String returnValue = "";
        for (Partition thisPartition : _partitions) {
            if (sentPartition == thisPartition.get_partitionNumber()) {
                returnValue = thisPartition.get_partitionDescription();
                break;
            }
        }
        return returnValue;
    }

    /**
     * Cached checkbox references, so findViewById runs only when a view is inflated.
     */
    private class ViewHolder {

        CheckBox violation_CheckBox, partition_CheckBox;
    }

    public interface MyViolationListChange {
        /**
         * Receives the clicked position, new checked state and that row's header.
         */
        void OnViolationListChange(int holdMyChildPosition, boolean isMyCheckBoxChecked, String sentViolationParentHeader, boolean sentParentCheck);
    }
}
