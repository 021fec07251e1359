/*
 * Shows and edits the phone-dialing part of a panel configuration, held in a
 * PanelConfigurationCommsInfo and a PanelConfigurationCommsInfoExt supplied by the host. Updater
 * stores both objects and fills the form through UpdateScreen once both are non-null.
 * onViewCreated installs the dial-type adapter and the numeric range filters, then also calls
 * UpdateScreen, so whichever of the two runs last fills the form. Edits flow back only when the
 * host calls UpdateCommsInfo and UpdateCommsInfoExt, which write into the objects given to
 * Updater, so Updater must come first. Every widget is found through the hosting activity, so this
 * layout must be part of it when these methods run.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InputFilterMinMax;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfoExt;

public class SysMenuPanelConfigFragmentDialSettings extends Fragment{

    private static final String TAG = "DIAL SETTINGS";

    /**
     * Shared by Updater, UpdateScreen and both save methods; null until Updater runs, and the save
     * methods change these same objects through their setters.
     */
    private PanelConfigurationCommsInfo _commsInfo;
    private PanelConfigurationCommsInfoExt _commsInfoExt;

    private OnFragmentInteractionListener mListener;

    public SysMenuPanelConfigFragmentDialSettings(){

    }

    /**
     * Attaches an empty Bundle, so getArguments returns a non-null Bundle with no keys.
     */
    public static SysMenuPanelConfigFragmentDialSettings newInstance() {

        SysMenuPanelConfigFragmentDialSettings fragment = new SysMenuPanelConfigFragmentDialSettings();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sys_menu_panel_config_fragment_dial_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // DIAL TYPE SPINNER
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getContext(), R.layout.spinner_item, getResources().getStringArray(R.array.dial_type_array));
        // The spinner position is used as the dial-type value in both directions, so the entry
        // order in dial_type_array must match the stored dial-type codes.
        Spinner myView = (Spinner) getActivity().findViewById(R.id.spinner_dialType);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        myView.setAdapter(dataAdapter);

        ((EditText)getActivity().findViewById(R.id.textEdit_secondsOnHook)).setFilters(new InputFilter[]{ new InputFilterMinMax("0", "127")});
        ((EditText)getActivity().findViewById(R.id.textEdit_secondsWaitToneDial)).setFilters(new InputFilter[]{ new InputFilterMinMax("0", "127")});
        ((EditText)getActivity().findViewById(R.id.textEdit_ringBeforeAnswer)).setFilters(new InputFilter[]{ new InputFilterMinMax("0", "15")});
        ((EditText)getActivity().findViewById(R.id.textEdit_responseTime)).setFilters(new InputFilter[]{ new InputFilterMinMax("0", "127")});

        // Update the UI
        UpdateScreen();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }



    /**
     * Stores the objects even when one is null, but refills the form only when both are present.
     * If the view does not exist yet, the failure inside UpdateScreen is caught and logged, and
     * onViewCreated fills the form later from these stored objects.
     */
    public void Updater(PanelConfigurationCommsInfo commsInfo, PanelConfigurationCommsInfoExt commsInfoExt)
    {
        _commsInfo = commsInfo;
        _commsInfoExt = commsInfoExt;

        if(_commsInfoExt != null && _commsInfo != null) {

            UpdateScreen();
        }
    }

    // gets the data and shows it on the screen
    private void UpdateScreen()
    {
        // The catch covers both a missing view and null data, e.g. onViewCreated running before
        // Updater while _commsInfo is still null; the error is only logged and the fields not yet
        // set keep their current text.
        try
        {
            Spinner spinner_dialType = (Spinner) getActivity().findViewById(R.id.spinner_dialType);

            EditText textEdit_dialPrimary =  (EditText) getActivity().findViewById(R.id.textEdit_dialPrimary);
            EditText textEdit_dialSecondary =  (EditText) getActivity().findViewById(R.id.textEdit_dialSecondary);
            EditText textEdit_special_UL_DL =  (EditText) getActivity().findViewById(R.id.textEdit_special_UL_DL);

            EditText textEdit_secondsOnHook =  (EditText) getActivity().findViewById(R.id.textEdit_secondsOnHook);
            EditText textEdit_secondsWaitToneDial =  (EditText) getActivity().findViewById(R.id.textEdit_secondsWaitToneDial);
            EditText textEdit_ringBeforeAnswer =  (EditText) getActivity().findViewById(R.id.textEdit_ringBeforeAnswer);
            EditText textEdit_responseTime =  (EditText) getActivity().findViewById(R.id.textEdit_responseTime);

            CheckBox checkBox_answeringMode = (CheckBox) getActivity().findViewById(R.id.checkBox_answeringMode);


            spinner_dialType.setSelection(_commsInfo.getDialType());
            // String(byte[]) decodes with the platform default charset, and trim strips leading
            // and trailing characters up to space, NUL included, so a number stored as "5551234"
            // followed by zero bytes shows as "5551234".
            textEdit_dialPrimary.setText(new String(_commsInfoExt.getDTMFNumberCSPrimary()).trim());
            textEdit_dialSecondary.setText(new String(_commsInfoExt.getDTMFNumberCSSecondary()).trim());
            textEdit_special_UL_DL.setText(new String(_commsInfoExt.getDTMFNumberDownload()).trim());
            // Numeric values are shown as plain decimal text, the same form the save methods parse
            // back.
            textEdit_secondsOnHook.setText(String.valueOf(_commsInfo.getSecsOnHookToDial()));
            textEdit_secondsWaitToneDial.setText(String.valueOf(_commsInfo.getSecsWaitDialTone()));
            textEdit_ringBeforeAnswer.setText(String.valueOf(_commsInfo.getRingsBeforeAnswer()));
            textEdit_responseTime.setText(String.valueOf(_commsInfo.getPollResponseWait()));
            checkBox_answeringMode.setChecked(_commsInfo.isAnsweringMachine());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not update view with data.\n" + e.toString());
        }
    }

    // gets the user input and saves it
    public void UpdateCommsInfo()
    {
        // Dial type and answering mode are always written, but each numeric field is written only
        // when non-empty, so clearing a field keeps the stored value. Requires Updater to have
        // supplied _commsInfo.
        Spinner spinner_dialType = (Spinner) getActivity().findViewById(R.id.spinner_dialType);

        CheckBox checkBox_answeringMode = (CheckBox) getActivity().findViewById(R.id.checkBox_answeringMode);

        EditText textEdit_secondsOnHook =  (EditText) getActivity().findViewById(R.id.textEdit_secondsOnHook);
        EditText textEdit_secondsWaitToneDial =  (EditText) getActivity().findViewById(R.id.textEdit_secondsWaitToneDial);
        EditText textEdit_ringBeforeAnswer =  (EditText) getActivity().findViewById(R.id.textEdit_ringBeforeAnswer);
        EditText textEdit_responseTime =  (EditText) getActivity().findViewById(R.id.textEdit_responseTime);

        // Inverse of the setSelection call in UpdateScreen: spinner position 2 is stored as dial
        // type 2.
        _commsInfo.setDialType((byte)spinner_dialType.getSelectedItemPosition());
        _commsInfo.setAnsweringMachine(checkBox_answeringMode.isChecked());

        // Byte.valueOf accepts only -128..127; the 0..127 filter set in onViewCreated keeps typed
        // values inside that range, e.g. "45" becomes 45. The rings field is bounded to 0..15
        // instead.
        if(textEdit_secondsOnHook.getText().toString().length() > 0)
        _commsInfo.setSecsOnHookToDial(Byte.valueOf(textEdit_secondsOnHook.getText().toString()));

        if(textEdit_secondsWaitToneDial.getText().toString().length() > 0)
        _commsInfo.setSecsWaitDialTone(Byte.valueOf(textEdit_secondsWaitToneDial.getText().toString()));

        if(textEdit_ringBeforeAnswer.getText().toString().length() > 0)
        _commsInfo.setRingsBeforeAnswer(Byte.valueOf(textEdit_ringBeforeAnswer.getText().toString()));

        if(textEdit_responseTime.getText().toString().length() > 0)
        _commsInfo.setPollResponseWait(Byte.valueOf(textEdit_responseTime.getText().toString()));
    }

    // gets user input and saves it
    public void UpdateCommsInfoExt()
    {
        // Each number is written only when non-empty; getBytes encodes with the platform default
        // charset, so "5551234" becomes seven bytes, the inverse of the decoding in UpdateScreen.
        EditText textEdit_dialPrimary =  (EditText) getActivity().findViewById(R.id.textEdit_dialPrimary);
        EditText textEdit_dialSecondary =  (EditText) getActivity().findViewById(R.id.textEdit_dialSecondary);
        EditText textEdit_special_UL_DL =  (EditText) getActivity().findViewById(R.id.textEdit_special_UL_DL);

        if(textEdit_dialPrimary.getText().toString().length() > 0)
        _commsInfoExt.setDTMFNumberCSPrimary(textEdit_dialPrimary.getText().toString().getBytes());

        if(textEdit_dialSecondary.getText().toString().length() > 0)
        _commsInfoExt.setDTMFNumberCSSecondary(textEdit_dialSecondary.getText().toString().getBytes());

        if(textEdit_special_UL_DL.getText().toString().length() > 0)
        _commsInfoExt.setDTMFNumberDownload(textEdit_special_UL_DL.getText().toString().getBytes());
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
