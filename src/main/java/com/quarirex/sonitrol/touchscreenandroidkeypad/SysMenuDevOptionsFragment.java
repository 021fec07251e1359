/*
 * Shows a dev mode switch and two dev mode texts, and reports switch changes and device settings
 * requests to the host activity. The starting mode is stored in the arguments bundle by
 * newInstance, read in onCreate, and applied to the switch and to the texts' visibility in
 * onViewCreated. Each later switch click shows or hides the texts to match and calls
 * onDevModeFragmentInteraction with the new state and false. A tap on the device settings text
 * calls it with true and true, but only while the switch is checked. The host must implement
 * OnFragmentInteractionListener, or attaching fails.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Objects;

/**
 * This fragment implements the Dev Options menu.
 * The parent activity must pass in the current dev mode.
 */

public class SysMenuDevOptionsFragment extends Fragment
{
    public static final String ARG_DEV_MODE = "arg dev mode";
    private OnFragmentInteractionListener mListener;
    /**
     * Stays false unless the arguments carry ARG_DEV_MODE as true.
     */
    private boolean _devMode;
    private Switch devModeSwitch;
    private TextView returnToNormalOpsTxt;
    private TextView deviceSettingsTxt;

    public SysMenuDevOptionsFragment (){}

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment SysMenuDevOptionsFragment.
     */
    public static SysMenuDevOptionsFragment newInstance(boolean devMode)
    {
        SysMenuDevOptionsFragment fragment = new SysMenuDevOptionsFragment();
        Bundle args = new Bundle();

        // must always pass current kiosk dev mode status to this fragment because it is displayed at launch
        args.putBoolean(ARG_DEV_MODE,devMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the dev mode from the arguments, if present
        if (getArguments() != null) {
            _devMode = getArguments().getBoolean(ARG_DEV_MODE);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sys_menu_dev_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        devModeSwitch = getView().findViewById(R.id.switch_DevModeEnabled);
        deviceSettingsTxt = getView().findViewById(R.id.textView_DeviceSettings);
        returnToNormalOpsTxt = getView().findViewById(R.id.textView_ReturnToNormalOps);

        // The two texts are visible only in dev mode, so they match the switch state from the
        // start.
        if (_devMode) {
            devModeSwitch.setChecked(true);
            deviceSettingsTxt.setVisibility(View.VISIBLE);
            returnToNormalOpsTxt.setVisibility(View.VISIBLE);
        } else {
            devModeSwitch.setChecked(false);
            deviceSettingsTxt.setVisibility(View.GONE);
            returnToNormalOpsTxt.setVisibility(View.GONE);
        }

        devModeSwitch = Objects.requireNonNull(getView()).findViewById(R.id.switch_DevModeEnabled);
        // A switch toggles before its click listener runs, so isChecked in the handler gives the
        // new state.
        devModeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { onDevModeSwitchClick(view); }
        });

        deviceSettingsTxt = Objects.requireNonNull(getView()).findViewById(R.id.textView_DeviceSettings);
        deviceSettingsTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {onLaunchDeviceSettingsClick(view); }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks the callback, rather than on the first click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the click handlers below do nothing while the fragment has no host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * The first flag is the dev mode to apply; the second is true only when the device
         * settings text asks for device settings to be opened.
         */
        void onDevModeFragmentInteraction(boolean dev_mode_enabled, boolean goToDevOpts);
    }

    // Send new dev mode status back to parent activity
    private void onDevModeSwitchClick(final View view)
    {
        if (mListener != null) {
            // When the switch is on, the texts are shown and (true, false) is reported; when it is
            // off, they are hidden and (false, false) is reported.
            if (((Switch) view).isChecked()) {
                deviceSettingsTxt.setVisibility(View.VISIBLE);
                returnToNormalOpsTxt.setVisibility(View.VISIBLE);
                mListener.onDevModeFragmentInteraction(true, false);
            } else{
                deviceSettingsTxt.setVisibility(View.GONE);
                returnToNormalOpsTxt.setVisibility(View.GONE);
                mListener.onDevModeFragmentInteraction(false, false);
            }
        }
    }

    // Launch device settings for this device
    private void onLaunchDeviceSettingsClick(final View view)
    {
        if (mListener != null) {
            // Reads the switch itself rather than _devMode, which is set only at creation, so the
            // request follows the switch's current position.
            if ((((Switch) getView().findViewById(R.id.switch_DevModeEnabled)).isChecked())) {
                mListener.onDevModeFragmentInteraction(true, true);
            }
        }
    }
}
