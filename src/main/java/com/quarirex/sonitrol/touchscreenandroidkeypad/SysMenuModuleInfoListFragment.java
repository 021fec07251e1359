package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Module;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ModuleCommsInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SysMenuModuleInfoListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SysMenuModuleInfoListFragment extends Fragment {
    private final static String TAG             = "SystemMenus-Module Info";
    // Module Id Tracker Variables
    private ArrayList<ModuleStatus> _moduleInfoList = new ArrayList<>();
    ArrayAdapter<ModuleStatus> _moduleInfoArrayAdapter;
    ListView _moduleInfoListView;

    private OnFragmentInteractionListener mListener;

    public SysMenuModuleInfoListFragment() {
        // Required empty public constructor
    }

    /**
     * Copies a ModuleCommsInfo and adds a delete flag, which starts false for every new instance.
     * indexOf and removeAll match entries with the inherited equals, and Collections.sort needs
     * ModuleCommsInfo to be Comparable.
     */
    public class ModuleStatus extends ModuleCommsInfo {
        private boolean _toBeDeleted    = false;

        ModuleStatus(ModuleCommsInfo info) {
            super(info.get_moduleType(), info.get_moduleID(), info.get_firmwareVersion(),
                    info.get_bootFirmwareVersion(), info.is_moduleUp());
        }

        public boolean is_toBeDeleted() {
            return _toBeDeleted;
        }

        public void set_toBeDeleted(boolean _toBeDeleted) {
            this._toBeDeleted = _toBeDeleted;
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SysMenuModuleInfoListFragment.
     */
    public static SysMenuModuleInfoListFragment newInstance() {
        SysMenuModuleInfoListFragment fragment = new SysMenuModuleInfoListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView().findViewById(R.id.button_DeleteModules).setOnClickListener(new View.OnClickListener() { // ok to delete modules button
            public void onClick(View view) {
                onDeleteModuleButtonPressed(view);
            }
        });

        // setup up the module list control and assign the array to it
        _moduleInfoArrayAdapter = new SysMenuModuleInfoListAdapter(getContext(), _moduleInfoList);
        // The list view is looked up in the activity. If it is absent, the adapter stays
        // unattached while the list is still filled.
        _moduleInfoListView = (ListView) getActivity().findViewById(R.id.listViewModuleInfo);
        if (_moduleInfoListView != null) {
            _moduleInfoListView.setAdapter(_moduleInfoArrayAdapter);
        }

        _moduleInfoArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sys_menu_module_info_list, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Emptied on each resume so that the next SendModuleListToFragment call rebuilds the list
        // from scratch.
        _moduleInfoList.clear();
        _moduleInfoArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //
    // called from the activity with the current module list; adds new modules and updates changed online states
    //
    public void SendModuleListToFragment(ArrayList<ModuleCommsInfo> moduleInfoList) {
        // Set when a module is added or changes online state. Only then is the list re-sorted and
        // refreshed, which also clears the adapter's checked rows.
        boolean newListFlag = false;

        for (ModuleCommsInfo module : moduleInfoList) {
            ModuleStatus moduleStatus = new ModuleStatus(module);
            int loc = _moduleInfoList.indexOf(moduleStatus);
            // Entries are never removed here, so modules missing from moduleInfoList stay listed.
            if (loc < 0) {  // we don't have it in our list so add it to our list
                _moduleInfoList.add(moduleStatus);
                newListFlag = true;
            }
            else {
                ModuleCommsInfo foundModule = _moduleInfoList.get(loc);
                if (moduleStatus.is_moduleUp() != foundModule.is_moduleUp()) {
                    // Replacing the entry gives it a fresh delete flag of false.
                    _moduleInfoList.set(loc, moduleStatus);
                    newListFlag = true;
                }
            }
        }
        if (newListFlag) {
            Collections.sort(_moduleInfoList);
            _moduleInfoArrayAdapter.notifyDataSetChanged();
        }
    }

    public void onDeleteModuleButtonPressed(View v) { // tell activity to delete modules
        if (mListener != null) {
            List<Module> listModuleToBeDeleted = GetAllSelectedModules();

            if (listModuleToBeDeleted.size() > 0) {
                // The activity is told first, and then the same modules are dropped locally,
                // matched by equals. With nothing selected, no call is made.
                mListener.onDeleteModules(listModuleToBeDeleted);
                _moduleInfoList.removeAll(listModuleToBeDeleted);
                _moduleInfoArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    public List<Module> GetAllSelectedModules() {
        List<Module> listModuleToBeDeleted = new ArrayList<Module>();
        for (ModuleStatus moduleStatus : _moduleInfoList) {
            if (moduleStatus.is_toBeDeleted()) {
                // Each ModuleStatus is passed as a Module, so ModuleCommsInfo has to be a Module
                // subtype.
                listModuleToBeDeleted.add(moduleStatus);
            }
        }
        return listModuleToBeDeleted;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // tell activity to delete these modules
        void onDeleteModules(List<Module> deleteList);
    }
}
