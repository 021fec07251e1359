package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quarirex.sonitrol.touchscreenandroidkeypad.SysMenuModuleInfoListFragment.ModuleStatus;

import java.util.List;

// custom array adapter to show which modules currently in the system that can be deleted only if the module is offline.
public class SysMenuModuleInfoListAdapter extends ArrayAdapter<ModuleStatus> implements CompoundButton.OnCheckedChangeListener {

    private Context          _myContext;
    private SparseBooleanArray _mycheckedItems;

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Checked state is keyed by row position, so it is reset whenever the data changes and a
        // position may now point at another module. The modules' delete flags follow the boxes.
        _mycheckedItems = new SparseBooleanArray();
        for (int i = 0; i < getCount(); i++) {
            getItem(i).set_toBeDeleted(false);
        }
    }

    public SysMenuModuleInfoListAdapter(Context context, List<ModuleStatus> objects) {
        super(context, 0, objects);
        _myContext = context;
        _mycheckedItems = new SparseBooleanArray();
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View currentView = null;
        ModuleStatus status = getItem(position);

        if (convertView == null) {
            currentView = LayoutInflater.from(_myContext).inflate(R.layout.module_info_row, parent, false);
        } else {
            currentView = convertView;
        }
        CheckBox checkBox = (CheckBox)currentView.findViewById(R.id.checkBoxModuleInfo);
        // The tag carries the row position to onCheckedChanged.
        checkBox.setTag(position);
        checkBox.setText(status.toString());

        if (status.is_moduleUp()) { // if the module is online then we cannot delete it
            checkBox.setEnabled(false);
            checkBox.setBackgroundTintMode(PorterDuff.Mode.DARKEN);
            checkBox.setBackgroundTintList(_myContext.getResources().getColorStateList(R.color.black));
        }
        else {
            checkBox.setEnabled(true);
            checkBox.setBackgroundTintList(null);
        }

        // A recycled view still has this listener attached, so setChecked here can fire
        // onCheckedChanged under the new tag. That writes the stored value back to that row's
        // item.
        checkBox.setChecked(_mycheckedItems.get(position, false));
        checkBox.setOnCheckedChangeListener(this);

        return currentView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        getItem((Integer) buttonView.getTag()).set_toBeDeleted(buttonView.isChecked());
        _mycheckedItems.put((Integer) buttonView.getTag(), buttonView.isChecked());
    }
}
