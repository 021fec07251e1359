/*
 * Builds each row of a list of violations, showing a module icon, a point icon and three text
 * lines per entry. getView takes the Violation at the row's position and reuses a recycled row
 * when one is given. It picks the module icon from the module type and the point icon from the
 * list point type, then fills the module, point and description texts from the same Violation.
 * Each row is filled only from its own Violation, so rows can be recycled in any order.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Module;
import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.ListResponseRecordPointType;

import java.util.ArrayList;

public class ViolationListScreenAdapter extends ArrayAdapter<Violation> {

    /**
     * Kept for inflating row layouts in getView.
     */
    private Context _context;

    public ViolationListScreenAdapter(Context context, ArrayList<Violation> violationArrayList) {
        // Resource id 0 is passed because getView inflates its own layout and never relies on the
        // default row creation of ArrayAdapter.
        super(context, 0, violationArrayList);
        this._context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Violation V = getItem(position);

        // A non-null convertView is a recycled row still showing an earlier violation, so every
        // image and text below is set again on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(this._context).inflate(R.layout.violation_list_screen_item, parent, false);
        }


        ImageView moduleImageview = (ImageView) convertView.findViewById(R.id.module_imageView);
        ImageView pointImageview = (ImageView) convertView.findViewById(R.id.point_imageView);

        // set combined modules
        switch (V.get_moduleType()){
            case Module.MODULE_TYPE_IO:
                moduleImageview.setImageResource(R.drawable.module_io);
                break;
            case Module.MODULE_TYPE_HOST_PANEL:
                moduleImageview.setImageResource(R.drawable.module_fl);
                break;
            case Module.MODULE_TYPE_KEYPAD:
            case Module.MODULE_TYPE_KEYPAD_TOUCH:
                moduleImageview.setImageResource(R.drawable.module_kp);
                break;
            case Module.MODULE_TYPE_POWER_HUB:
                moduleImageview.setImageResource(R.drawable.module_ph);
                break;
            case Module.MODULE_TYPE_AUDIO8:
            case Module.MODULE_TYPE_AUDIO8_PRO:
                moduleImageview.setImageResource(R.drawable.module_au);
                break;
            case Module.MODULE_TYPE_QUAD_ACCESS:
            case Module.MODULE_TYPE_ACCESS_4_PRO:
                moduleImageview.setImageResource(R.drawable.module_ac);
                break;
            case Module.MODULE_TYPE_ECHOSTREAM:
                moduleImageview.setImageResource(R.drawable.module_es);
                break;
            case Module.MODULE_TYPE_DEBUG_MODULE:
                // module type 100 shows no module image
                moduleImageview.setImageDrawable(null);
                break;
            // Any module type not listed, including unknown values, gets the generic point-module
            // icon, so the image is never left stale.
            default:
                moduleImageview.setImageResource(R.drawable.point_module);
                break;
        }

        // Checked in order, the first matching group wins; module, tamper, bell and jam types
        // share one icon, and any unmatched point type falls to the same alarm-points icon as
        // inputs, outputs, glassbreak and node-down.
        if (ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_DOOR == V.get_ListPointType()){
            pointImageview.setImageResource(R.drawable.point_doors);
        }
        else if ((V.get_ListPointType() == ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_MODULE) || (ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_DEDICATED_TAMPER == V.get_ListPointType()) || (ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_BELL_PROBLEM == V.get_ListPointType()) || (ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_SIGNAL_JAM == V.get_ListPointType())) {
            pointImageview.setImageResource(R.drawable.point_module);
        }
        else if ((ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_INPUT == V.get_ListPointType()) || (ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_OUTPUT == V.get_ListPointType()) || (ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_GLASSBREAK == V.get_ListPointType()) || (ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_NODE_DOWN == V.get_ListPointType())) {
            pointImageview.setImageResource(R.drawable.point_alarm_points);
        }
        else if (ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_AUDIO == V.get_ListPointType()){
            pointImageview.setImageResource(R.drawable.point_audio_sensor);
        }
        else if ((ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_AC_POWER == V.get_ListPointType()) || (ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_BATTERY_PROBLEM == V.get_ListPointType())){
            pointImageview.setImageResource(R.drawable.point_battery);
        }
        else if (ListResponseRecordPointType.LIST_RESPONSE_POINT_TYPE_COMMS_FAULT == V.get_ListPointType()){
            pointImageview.setImageResource(R.drawable.point_comms);
        }
        else{
            pointImageview.setImageResource(R.drawable.point_alarm_points);
        }

        TextView moduleTextview = (TextView) convertView.findViewById(R.id.moduleViolation_textView);
        TextView pointTextview = (TextView) convertView.findViewById(R.id.pointViolation_textView);
        TextView descriptionTextview = (TextView) convertView.findViewById(R.id.description_textView);

        moduleTextview.setText(V.moduleToString());

        // The point line adds the number only when it is non-zero; for example, friendly name
        // "Input" with point number 5 gives "Input #5", while number 0 gives just "Input". The
        // cast makes the number print as a decimal integer.
        String pointString = "";
        if (V.get_pointNumber() != 0){
            pointString = V.get_pointTypeFriendlyName() + " #" + (int) V.get_pointNumber();
        }
        else{
            pointString = V.get_pointTypeFriendlyName();
        }
        pointTextview.setText(pointString);

        // An empty custom location makes the description show the violation's friendly name; a
        // non-empty one makes it show the value of get_pointLocation, not the custom location
        // string itself.
        String customLocationString = V.get_PointCustomLocation();
        if (customLocationString.length() == 0){
            customLocationString = V.get_ListPointTypeViolationFriendlyName();
        }
        else{
            customLocationString = V.get_pointLocation();
        }
        descriptionTextview.setText(customLocationString);

        // The filled row is returned so the list can show it and later pass it back as convertView
        // for reuse.
        return convertView;
    }
}
