/*
 * Shows and edits the IP network part of a panel configuration: receiver and sonip addresses with
 * their ports, the alarm port, the panel's own address, mask and gateway, the DHCP flag and the
 * periodic test timer. It follows the same cycle as the dial settings screen: Updater stores the
 * two comms-info objects and fills the form through UpdateScreen, and the host later calls
 * UpdateCommsInfo and UpdateCommsInfoExt to write edits back into those same objects. Addresses
 * move between byte arrays and dotted text through static helpers on PanelConfigurationCommsInfo.
 * Input is limited as it is typed: dotted fields use IP_Filter, ports accept 1..65535, the test
 * timer 0..65535, and the DHCP box greys out the three manual panel-address fields.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InputFilterMinMax;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfoExt;

public class SysMenuPanelConfigFragment_IP_Settings extends Fragment{

    private static final String TAG = "IP SETTINGS";

    /**
     * Set by Updater and null until then; both save methods change these same objects through
     * their setters.
     */
    private PanelConfigurationCommsInfo _commsInfo;
    private PanelConfigurationCommsInfoExt _commsInfoExt;

    public SysMenuPanelConfigFragment_IP_Settings() {

    }


    /**
     * Attaches an empty Bundle, so getArguments returns a non-null Bundle holding no keys.
     */
    public static SysMenuPanelConfigFragment_IP_Settings newInstance() {

        SysMenuPanelConfigFragment_IP_Settings fragment = new SysMenuPanelConfigFragment_IP_Settings();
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
        return inflater.inflate(R.layout.fragment_sys_menu_panel_config_fragment_ip_settings, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up through the fragment's own view, like DisableEnableViews, rather than through
        // the activity as the later lookups are.
        final CheckBox checkBox_enable_dhcp = (CheckBox) view.findViewById(R.id.checkBox_enable_dhcp);

        // Registered before UpdateScreen, whose setChecked call fires this callback only when it
        // changes the box's state, and then syncs the three fields to the stored DHCP flag; if the
        // state is unchanged, the fields keep their layout's enabled state.
        checkBox_enable_dhcp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Checked, meaning DHCP on, disables the address, mask and gateway fields;
                // unchecked enables them.
                DisableEnableViews(!b);
            }
        });

        // Update the UI
        UpdateScreen();

        // filters for IP and port fields

        final EditText textEdit_receiver_ip_pri = (EditText) getActivity().findViewById(R.id.textEdit_receiver_ip_pri);
        // Filters are attached after the first UpdateScreen call, so that first fill bypasses
        // them; TextView.setText runs its filters, so text set by later Updater calls passes
        // through them.
        IP_Filter(textEdit_receiver_ip_pri);
        ((EditText)getActivity().findViewById(R.id.textEdit_receiver_ip_pri_port)).setFilters(new InputFilter[]{ new InputFilterMinMax("1", "65535")});

        final EditText textEdit_receiver_ip_sec = (EditText) getActivity().findViewById(R.id.textEdit_receiver_ip_sec);
        IP_Filter(textEdit_receiver_ip_sec);
        ((EditText)getActivity().findViewById(R.id.textEdit_receiver_ip_sec_port)).setFilters(new InputFilter[]{ new InputFilterMinMax("1", "65535")});

        final EditText textEdit_sonip_ip_pri = (EditText) getActivity().findViewById(R.id.textEdit_sonip_pri);
        IP_Filter(textEdit_sonip_ip_pri);
        ((EditText)getActivity().findViewById(R.id.textEdit_sonip_ip_pri_port)).setFilters(new InputFilter[]{ new InputFilterMinMax("1", "65535")});

        final EditText textEdit_sonip_ip_sec = (EditText) getActivity().findViewById(R.id.textEdit_sonip_sec);
        IP_Filter(textEdit_sonip_ip_sec);
        ((EditText)getActivity().findViewById(R.id.textEdit_sonip_ip_sec_port)).setFilters(new InputFilter[]{ new InputFilterMinMax("1", "65535")});

        ((EditText)getActivity().findViewById(R.id.textEdit_alarm_port)).setFilters(new InputFilter[]{ new InputFilterMinMax("1", "65535")});

        final EditText textEdit_panel_ip_edit = (EditText) getActivity().findViewById(R.id.textEdit_panel_ip);
        IP_Filter(textEdit_panel_ip_edit);

        final EditText textEdit_panel_subnet_mask_edit = (EditText) getActivity().findViewById(R.id.textEdit_panel_subnet_mask);
        IP_Filter(textEdit_panel_subnet_mask_edit);

        final EditText textEdit_panel_gateway_edit = (EditText) getActivity().findViewById(R.id.textEdit_panel_gateway);
        IP_Filter(textEdit_panel_gateway_edit);

        ((EditText)getActivity().findViewById(R.id.textEdit_ip_periodic_test_timer)).setFilters(new InputFilter[]{ new InputFilterMinMax("0", "65535")});

    }



    // only accepts input that keeps the text a partial or full dotted IPv4 address with octets up to 255
    void IP_Filter(EditText editText)
    {
        // An InputFilter returns null to accept the edit as typed and "" to drop it. Only inserts
        // and replacements (end > start) are checked; a pure deletion is always accepted, so the
        // text left after deleting a character is not validated.
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if(end > start)
                {
                    String destTxt = dest.toString();
                    // Builds the text as it would read after the edit: dest "192.16", dstart =
                    // dend = 6 and source "8" give "192.168".
                    String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                    // Allows one to four groups of one to three digits, with a dot after any of
                    // the first three groups even if nothing follows it yet: "10.0." passes, while
                    // "10..1", "1234" and "1.2.3.4.5" fail.
                    if (!resultingTxt.matches ("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                        return "";
                    } else {
                        // split drops trailing empty strings, so "10.0." gives ["10", "0"] and
                        // Integer.valueOf never sees an empty part; "10.256" is rejected because
                        // 256 > 255.
                        String[] splits = resultingTxt.split("\\.");
                        for (int i=0; i<splits.length; i++) {
                            if (Integer.valueOf(splits[i]) > 255) {
                                return "";
                            }
                        }
                    }

                }
                return null;
            }
        }});
    }


    /**
     * Uses getView, so it only works while the fragment's view exists; it changes the enabled
     * state only and leaves the text as is.
     */
    void DisableEnableViews(boolean enable)
    {
        final EditText textEdit_panel_ip_edit = (EditText) getView().findViewById(R.id.textEdit_panel_ip);
        final EditText textEdit_panel_subnet_mask_edit = (EditText) getView().findViewById(R.id.textEdit_panel_subnet_mask);
        final EditText textEdit_panel_gateway_edit = (EditText) getView().findViewById(R.id.textEdit_panel_gateway);

        textEdit_panel_ip_edit.setEnabled(enable);
        textEdit_panel_subnet_mask_edit.setEnabled(enable);
        textEdit_panel_gateway_edit.setEnabled(enable);

    }


    @Override
    public void onDetach() {
        super.onDetach();

    }



    /**
     * Stores the objects even when one is null and refills the form only when both are present; a
     * failure in UpdateScreen before the view exists is logged, and onViewCreated fills the form
     * later from the stored objects.
     */
    public void Updater(PanelConfigurationCommsInfo commsInfo, PanelConfigurationCommsInfoExt commsInfoExt)
    {
        _commsInfo = commsInfo;
        _commsInfoExt = commsInfoExt;

        if( _commsInfo != null && _commsInfoExt != null) {
            UpdateScreen();
        }
    }

    private void UpdateScreen() {

        // The catch covers null data and missing views, e.g. onViewCreated running before Updater;
        // the error is logged and fields not yet set keep their current text.
        try
        {
            EditText textEdit_receiver_ip_pri=  (EditText) getActivity().findViewById(R.id.textEdit_receiver_ip_pri);
            EditText textEdit_receiver_ip_pri_port =  (EditText)  getActivity().findViewById(R.id.textEdit_receiver_ip_pri_port);
            EditText textEdit_receiver_ip_sec=  (EditText) getActivity().findViewById(R.id.textEdit_receiver_ip_sec);
            EditText textEdit_receiver_ip_sec_port =  (EditText)  getActivity().findViewById(R.id.textEdit_receiver_ip_sec_port);

            EditText textEdit_sonip_pri=  (EditText) getActivity().findViewById(R.id.textEdit_sonip_pri);
            EditText textEdit_sonip_pri_port =  (EditText)  getActivity().findViewById(R.id.textEdit_sonip_ip_pri_port);
            EditText textEdit_sonip_sec=  (EditText) getActivity().findViewById(R.id.textEdit_sonip_sec);
            EditText textEdit_sonip_sec_port =  (EditText)  getActivity().findViewById(R.id.textEdit_sonip_ip_sec_port);

            EditText textEdit_alarm_port =  (EditText)  getActivity().findViewById(R.id.textEdit_alarm_port);

            EditText textEdit_ip_periodic_test_timer =  (EditText)  getActivity().findViewById(R.id.textEdit_ip_periodic_test_timer);

            EditText textEdit_panel_ip =  (EditText)  getActivity().findViewById(R.id.textEdit_panel_ip);
            EditText textEdit_panel_subnet_mask =  (EditText)  getActivity().findViewById(R.id.textEdit_panel_subnet_mask);
            EditText textEdit_panel_gateway =  (EditText)  getActivity().findViewById(R.id.textEdit_panel_gateway);

            CheckBox chechBox_enable_dhcp = (CheckBox) getActivity().findViewById(R.id.checkBox_enable_dhcp);


            // Stored address bytes are turned into dotted text by the shared helper, and
            // UpdateCommsInfo turns them back with its counterpart.
            textEdit_receiver_ip_pri.setText(PanelConfigurationCommsInfo.Get_IP_StringFrom_IP_Bytes(_commsInfo.getIPAddressCSPrimary()));
            textEdit_receiver_ip_sec.setText(PanelConfigurationCommsInfo.Get_IP_StringFrom_IP_Bytes(_commsInfo.getIPAddressCSSecondary()));
            textEdit_receiver_ip_pri_port.setText(String.valueOf(_commsInfo.getRxPort1()));
            textEdit_receiver_ip_sec_port.setText(String.valueOf(_commsInfo.getRxPort2()));

            textEdit_sonip_pri.setText(PanelConfigurationCommsInfo.Get_IP_StringFrom_IP_Bytes(_commsInfo.getSonipIP1()));
            textEdit_sonip_sec.setText(PanelConfigurationCommsInfo.Get_IP_StringFrom_IP_Bytes(_commsInfo.getSonipIP2()));
            textEdit_sonip_pri_port.setText(String.valueOf(_commsInfo.getSonipPort1()));
            textEdit_sonip_sec_port.setText(String.valueOf(_commsInfo.getSonipPort2()));
            textEdit_alarm_port.setText(String.valueOf(_commsInfo.getPortComms()));

            // The periodic test timer is the only value on this screen read from the extended
            // object.
            textEdit_ip_periodic_test_timer.setText(String.valueOf(_commsInfoExt.getIpPeriodicTest()));


            textEdit_panel_ip.setText(PanelConfigurationCommsInfo.Get_IP_StringFrom_IP_Bytes(_commsInfo.getIPAddressWAN()));
            textEdit_panel_subnet_mask.setText(PanelConfigurationCommsInfo.Get_IP_StringFrom_IP_Bytes(_commsInfo.getSubnetMaskWAN()));
            textEdit_panel_gateway.setText(PanelConfigurationCommsInfo.Get_IP_StringFrom_IP_Bytes(_commsInfo.getIPAddressGateway()));

            // If this changes the box's state, the listener from onViewCreated fires and enables
            // or disables the manual address fields to match.
            chechBox_enable_dhcp.setChecked(_commsInfo.isDhcpEnabled());

        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not update view with data.\n" + e.toString());
        }
    }


    /**
     * Only non-empty fields are written, so clearing one keeps the stored value, while the DHCP
     * flag is always written. Requires Updater to have supplied _commsInfo.
     */
    public void UpdateCommsInfo()
    {
        EditText textEdit_receiver_ip_pri=  (EditText)  getActivity().findViewById(R.id.textEdit_receiver_ip_pri);
        EditText textEdit_receiver_ip_sec=  (EditText) getActivity().findViewById(R.id.textEdit_receiver_ip_sec);
        EditText textEdit_receiver_ip_pri_port =  (EditText) getActivity().findViewById(R.id.textEdit_receiver_ip_pri_port);
        EditText textEdit_receiver_ip_sec_port =  (EditText) getActivity().findViewById(R.id.textEdit_receiver_ip_sec_port);

        EditText textEdit_sonip_pri=  (EditText) getActivity().findViewById(R.id.textEdit_sonip_pri);
        EditText textEdit_sonip_sec=  (EditText) getActivity().findViewById(R.id.textEdit_sonip_sec);
        EditText textEdit_sonip_pri_port =  (EditText)  getActivity().findViewById(R.id.textEdit_sonip_ip_pri_port);
        EditText textEdit_sonip_ip_sec_port =  (EditText)  getActivity().findViewById(R.id.textEdit_sonip_ip_sec_port);

        EditText textEdit_alarm_port =  (EditText) getActivity().findViewById(R.id.textEdit_alarm_port);

        EditText textEdit_panel_ip =  (EditText)  getActivity().findViewById(R.id.textEdit_panel_ip);
        EditText textEdit_panel_gateway =  (EditText)  getActivity().findViewById(R.id.textEdit_panel_gateway);
        EditText textEdit_panel_subnet_mask =  (EditText) getActivity().findViewById(R.id.textEdit_panel_subnet_mask);

        CheckBox chechBox_enable_dhcp = (CheckBox) getActivity().findViewById(R.id.checkBox_enable_dhcp);

        // IP_Filter accepts partial addresses such as "10.0.", which this conversion rejects, so the
        // stored address is kept.
        if(textEdit_receiver_ip_pri.getText().toString().length() > 0)
        _commsInfo.setIPAddressCSPrimary(PanelConfigurationCommsInfo.Get_IP_BytesFrom_IP_String(textEdit_receiver_ip_pri.getText().toString()));

        if(textEdit_receiver_ip_sec.getText().toString().length() > 0)
        _commsInfo.setIPAddressCSSecondary(PanelConfigurationCommsInfo.Get_IP_BytesFrom_IP_String(textEdit_receiver_ip_sec.getText().toString()));


        // Ports parse as decimal ints, e.g. "8080" becomes 8080; the 1..65535 filter set in
        // onViewCreated bounds what can be typed.
        if(textEdit_receiver_ip_pri_port.getText().toString().length() > 0)
        _commsInfo.setRxPort1( Integer.valueOf (textEdit_receiver_ip_pri_port.getText().toString()));

        if(textEdit_receiver_ip_sec_port.getText().toString().length() > 0)
        _commsInfo.setRxPort2( Integer.valueOf (textEdit_receiver_ip_sec_port.getText().toString()));


        if(textEdit_sonip_pri.getText().toString().length() > 0)
        _commsInfo.setSonipIP1( PanelConfigurationCommsInfo.Get_IP_BytesFrom_IP_String(textEdit_sonip_pri.getText().toString()));

        if(textEdit_sonip_sec.getText().toString().length() > 0)
        _commsInfo.setSonipIP2( PanelConfigurationCommsInfo.Get_IP_BytesFrom_IP_String(textEdit_sonip_sec.getText().toString()));


        if(textEdit_sonip_pri_port.getText().toString().length() > 0)
        _commsInfo.setSonipPort1( Integer.valueOf (textEdit_sonip_pri_port.getText().toString()) );

        if(textEdit_sonip_ip_sec_port.getText().toString().length() > 0)
        _commsInfo.setSonipPort2( Integer.valueOf (textEdit_sonip_ip_sec_port.getText().toString()) );


        if(textEdit_alarm_port.getText().toString().length() > 0)
        _commsInfo.setPortComms( Integer.valueOf (textEdit_alarm_port.getText().toString()) );

        // Only emptiness is tested, so the manual panel address, mask and gateway are saved from
        // their text even while DHCP is checked and those fields are disabled.
        if(textEdit_panel_ip.getText().toString().length() > 0)
        _commsInfo.setIPAddressWAN( PanelConfigurationCommsInfo.Get_IP_BytesFrom_IP_String(textEdit_panel_ip.getText().toString()));

        if(textEdit_panel_subnet_mask.getText().toString().length() > 0)
        _commsInfo.setSubnetMaskWAN( PanelConfigurationCommsInfo.Get_IP_BytesFrom_IP_String(textEdit_panel_subnet_mask.getText().toString()));

        if(textEdit_panel_gateway.getText().toString().length() > 0)
        _commsInfo.setIPAddressGateway( PanelConfigurationCommsInfo.Get_IP_BytesFrom_IP_String(textEdit_panel_gateway.getText().toString()));

        // Written from the box's state whether or not any address field changed.
        _commsInfo.setDhcpEnabled(chechBox_enable_dhcp.isChecked());

    }


    /**
     * Writes the periodic test timer only when non-empty; new Integer parses the decimal text,
     * which its filter bounds to 0..65535, e.g. "300" becomes 300.
     */
    public void UpdateCommsInfoExt()
    {
        EditText textEdit_ip_periodic_test_timer =  (EditText) getActivity().findViewById(R.id.textEdit_ip_periodic_test_timer);

        if(textEdit_ip_periodic_test_timer.getText().toString().length() > 0)
        _commsInfoExt.setIpPeriodicTest( new Integer(textEdit_ip_periodic_test_timer.getText().toString()));
    }



    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
