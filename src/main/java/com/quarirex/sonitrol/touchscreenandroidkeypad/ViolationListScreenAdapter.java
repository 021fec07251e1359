package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

public class ViolationListScreenAdapter extends ArrayAdapter<Violation> {

    private Context _context;

    public ViolationListScreenAdapter(Context context, ArrayList<Violation> violationArrayList) {
        // Resource id 0 is passed because getView inflates its own row layout, so ArrayAdapter's
        // default view is never used.
        super(context, 0, violationArrayList);
        this._context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Violation V = getItem(position);

        // Rows are recycled, so a reused view keeps whatever the previous item set; every image
        // and text below must be assigned on each call.
        if (convertView == null) {
            // attachToRoot is false because the list adds the returned row to the parent itself.
            convertView = LayoutInflater.from(this._context).inflate(R.layout.violation_list_screen_item, parent, false);
        }

        ConstraintLayout violationListScreenItemLayout = (ConstraintLayout) convertView.findViewById(R.id.violationListScreenItem);

        ImageView moduleImageview = (ImageView) convertView.findViewById(R.id.module_imageView);
        ImageView pointImageview = (ImageView) convertView.findViewById(R.id.point_imageView);
        ImageView descriptionImageview = (ImageView) convertView.findViewById(R.id.description_imageView);

        // set combined modules
        switch (V.get_moduleType()){
            // Paired codes (30/31, 50/51, 60/61) share one icon, and any unlisted type falls back
            // to the generic module icon.
            case 10:
                moduleImageview.setImageResource(R.drawable.module_io);
                break;
            case 0:
                moduleImageview.setImageResource(R.drawable.module_fl);
                break;
            case 60:
            case 61:
                moduleImageview.setImageResource(R.drawable.module_kp);
                break;
            case 70:
                moduleImageview.setImageResource(R.drawable.module_ph);
                break;
            case 50:
            case 51:
                moduleImageview.setImageResource(R.drawable.module_au);
                break;
            case 30:
            case 31:
                moduleImageview.setImageResource(R.drawable.module_ac);
                break;
            case 80:
                moduleImageview.setImageResource(R.drawable.module_es);
                break;
            case 100:
                // module type 100 shows no module image
                moduleImageview.setImageDrawable(null);
                break;
            default:
                moduleImageview.setImageResource(R.drawable.point_module);
                break;
        }

        // Types 1, 2, 4, 12 and every unlisted value all get the alarm-points icon.
        if (3 == V.get_ListPointType()){
            pointImageview.setImageResource(R.drawable.point_doors);
        }
        else if ((V.get_ListPointType() == 0) || (10 == V.get_ListPointType()) || (8 == V.get_ListPointType()) || (11 == V.get_ListPointType())) {
            pointImageview.setImageResource(R.drawable.point_module);
        }
        else if ((1 == V.get_ListPointType()) || (2 == V.get_ListPointType()) || (4 == V.get_ListPointType()) || (12 == V.get_ListPointType())) {
            pointImageview.setImageResource(R.drawable.point_alarm_points);
        }
        else if (5 == V.get_ListPointType()){
            pointImageview.setImageResource(R.drawable.point_audio_sensor);
        }
        else if ((6 == V.get_ListPointType()) || (7 == V.get_ListPointType())){
            pointImageview.setImageResource(R.drawable.point_battery);
        }
        else if (9 == V.get_ListPointType()){
            pointImageview.setImageResource(R.drawable.point_comms);
        }
        else{
            pointImageview.setImageResource(R.drawable.point_alarm_points);
        }

        TextView moduleTextview = (TextView) convertView.findViewById(R.id.moduleViolation_textView);
        TextView pointTextview = (TextView) convertView.findViewById(R.id.pointViolation_textView);
        TextView descriptionTextview = (TextView) convertView.findViewById(R.id.description_textView);

        moduleTextview.setText(V.moduleToString());

        String pointString = "";
        // A point number of 0 shows the friendly name alone; otherwise the number is cast to int
        // and appended, e.g. 5 gives "<name> #5".
        if (V.get_pointNumber() != 0){
            pointString = V.get_pointTypeFriendlyName() + " #" + (int) V.get_pointNumber();
        }
        else{
            pointString = V.get_pointTypeFriendlyName();
        }
        pointTextview.setText(pointString);

        String customLocationString = V.get_PointCustomLocation();
        // An empty custom location shows the violation's friendly name, while a non-empty one
        // shows get_pointLocation, not the custom string itself.
        if (customLocationString.length() == 0){
            customLocationString = V.get_ListPointTypeViolationFriendlyName();
        }
        else{
            customLocationString = V.get_pointLocation();
        }
        descriptionTextview.setText(customLocationString);

        return convertView;
    }
}
