/*
 * Account settings tab: shows and edits the panel group, the panel account number, the NNC number
 * in hex, the connection sequence and the tech support number. The parent fragment calls Updater
 * to hand in the comms info and fill the screen, and later calls UpdateCommsInfo,
 * UpdateCommsInfoExt and UpdateTechNumber to read the fields back. The fields are found through
 * the activity's view hierarchy, so this tab's views must be present there when these methods run.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InputFilterMinMax;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfoExt;

public class SysMenuPanelConfigFragmentAccountSettings extends Fragment
{

    private static final String TAG = "ACCOUNT SETTINGS";
    private PanelConfigurationCommsInfo _commsInfo;
    private PanelConfigurationCommsInfoExt _commsInfoExt;
    private String _techPhoneNumber;
    private OnFragmentInteractionListener mListener;

    public SysMenuPanelConfigFragmentAccountSettings()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SysMenuPanelConfigFragmentAccountSettings.
     */
    public static SysMenuPanelConfigFragmentAccountSettings newInstance()
    {
        SysMenuPanelConfigFragmentAccountSettings fragment = new SysMenuPanelConfigFragmentAccountSettings();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_sys_menu_panel_config_account_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The spinner's entries come from the connection sequence string array; spinner position 0
        // corresponds to sequence value 1.
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.spinner_item, getResources().getStringArray(R.array.connection_sequence_array));
        Spinner spinner = (Spinner) getActivity().findViewById(R.id.spinner_connSeq);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // If Updater has not run yet, the null comms info makes UpdateScreen throw, which it
        // catches and logs, so the fields stay empty here.
        UpdateScreen();

        EditText group = (EditText) getActivity().findViewById(R.id.textEdit_panelGrp);
        // setFilters replaces any input filters the layout gave this field.
        group.setFilters(new InputFilter[]{new InputFilterMinMax(1, 9999)});

        EditText panelID = (EditText) getActivity().findViewById(R.id.textEdit_panel_ID);
        panelID.setFilters(new InputFilter[]{new InputFilterMinMax(1, 999999)});

        EditText nncNum = (EditText) getActivity().findViewById(R.id.textEdit_nncNum);
        // Text input is needed so the letters A to F can be typed; suggestions are turned off for
        // the same field.
        HexFilter(nncNum);
        nncNum.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * Rebuilds the text the edit would produce and rejects the edit by returning "" unless the
     * result is one to eight hex digits and not exactly "0"; returning null keeps the edit.
     * Deletions (end == start) are always allowed, so the field can be emptied. For example,
     * typing G into "1F" gives "1FG" and is rejected, and a ninth digit is rejected as well.
     */
    void HexFilter(EditText editText)
    {
        editText.setFilters(new InputFilter[]{new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // Prevent entering of invalid string for a hex field by adding entered characters to the current text
                // and checking the validity.

                if (end > start)
                {
                    // if inserting
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart)
                            + source.subSequence(start, end)
                            + destTxt.substring(dend);

                    // Deny entering 0 as the first character
                    if (resultingTxt.equals("0"))
                        return "";
                    else if (!resultingTxt.matches("^\\p{XDigit}{1,8}$"))
                        return "";
                }
                return null;
            }
        }});
    }

    /**
     * A null tech number is stored as "", so the support field is cleared rather than left with
     * old text; the screen is redrawn only when both comms objects are non-null.
     */
    public void Updater(PanelConfigurationCommsInfo CommsInfo, PanelConfigurationCommsInfoExt CommsInfoExt, String techNumber)
    {
        _commsInfo = CommsInfo;
        _commsInfoExt = CommsInfoExt;

        if (techNumber == null)
            _techPhoneNumber = "";
        else
            _techPhoneNumber = techNumber;

        if(_commsInfoExt != null && _commsInfo != null)
            UpdateScreen();
    }

    private void UpdateScreen()
    {
        try
        {
            Spinner sp = (Spinner) getActivity().findViewById(R.id.spinner_connSeq);
            EditText group = (EditText) getActivity().findViewById(R.id.textEdit_panelGrp);
            EditText panelID = (EditText) getActivity().findViewById(R.id.textEdit_panel_ID);
            EditText nncNum = (EditText) getActivity().findViewById(R.id.textEdit_nncNum);
            EditText techSupNum = (EditText) getActivity().findViewById(R.id.textEdit_techSupNum);

            // The connection sequence is stored 1-based, so sequence 1 selects spinner position 0.
            sp.setSelection(_commsInfoExt.getConnectionSequence() - 1);
            group.setText(String.valueOf(_commsInfo.getPanelGroupID()));
            panelID.setText(String.valueOf(_commsInfo.getPanelAccountNum()));
            // The NNC number is shown as uppercase hex without a prefix, for example 255 as "FF".
            nncNum.setText(String.format("%X", _commsInfo.getNNC_Number()));

            if (_techPhoneNumber != null)
                techSupNum.setText(_techPhoneNumber);
        }
        catch (Exception ex)
        {
            // Any failure in looking up views or reading values ends up here, leaving the
            // remaining fields unchanged.
            Log.w(TAG, "Could not update view with data.\n" + ex.toString());
        }
    }

    /**
     * An empty field keeps the previous value. Text that fails to parse throws a
     * NumberFormatException, which GetValuesFromTabs catches; fields set before the failure stay
     * updated.
     */
    public void UpdateCommsInfo()
    {
        EditText group = (EditText) getActivity().findViewById(R.id.textEdit_panelGrp);
        EditText panelID = (EditText) getActivity().findViewById(R.id.textEdit_panel_ID);
        EditText nncNum = (EditText) getActivity().findViewById(R.id.textEdit_nncNum);

        if (group.getText().toString().length() > 0)
            _commsInfo.setPanelGroupID(Integer.valueOf(group.getText().toString()));

        if (panelID.getText().toString().length() > 0)
            _commsInfo.setPanelAccountNum(Integer.valueOf(panelID.getText().toString()));

        if(nncNum.getText().toString().length() > 0)
            _commsInfo.setNNC_Number((int) Long.parseLong(nncNum.getText().toString(), 16));
    }

    public void UpdateCommsInfoExt()
    {
        Spinner sp = (Spinner) getActivity().findViewById(R.id.spinner_connSeq);
        // Converts the 0-based spinner position back to the 1-based sequence; for example,
        // position 2 is stored as 3.
        _commsInfoExt.setConnectionSequence((byte) (sp.getSelectedItemPosition() + 1));
    }

    public String UpdateTechNumber()
    {
        EditText techNumber = (EditText) getActivity().findViewById(R.id.textEdit_techSupNum);
        // The text may be "", and the parent then stores that empty string as its tech number.
        return techNumber.getText().toString();
    }

    public interface OnFragmentInteractionListener
    {
        void onSysMenuPanelCfgAccSetFragmentInteraction(Uri uri);
    }
}
