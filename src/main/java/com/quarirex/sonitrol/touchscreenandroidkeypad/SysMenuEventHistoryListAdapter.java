package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.EventHistoryInfo;

import java.util.ArrayList;

public class SysMenuEventHistoryListAdapter extends ArrayAdapter<EventHistoryInfo> {

    private Context _context = null;

    public SysMenuEventHistoryListAdapter(Context context, ArrayList<EventHistoryInfo> eventHistoryInfo) {
        // Resource 0 is passed because getView inflates its own row layout.
        super(context, 0, eventHistoryInfo);
        _context = context;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Get the data item for this position
        EventHistoryInfo eventHistoryInfo = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
        {
            // A recycled row keeps its old text, listeners and icon, so every one of them is set
            // again below.
            convertView = LayoutInflater.from(_context).inflate(R.layout.event_history_row, parent, false);
        }

        // Lookup view for data population
        TextView eventTime = convertView.findViewById(R.id.textViewEventHistoryRowDateTime);

        // Populate the data into the template view using the data object
        eventTime.setText(eventHistoryInfo.getEventTime());

        // *** Event Description ***
        final TextView event = convertView.findViewById(R.id.textViewEventHistoryRowEventDescription);
        event.setText(eventHistoryInfo.get_eventDescription());
        // Make the text scrollable
        event.setMovementMethod(new ScrollingMovementMethod());

        /* On touch down, move focus and selection from the focused view to this text */
        event.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event2) {
                // Acts only on ACTION_DOWN. Returning false lets the scrolling movement method
                // still handle the drag.
                if (event2.getAction() == MotionEvent.ACTION_DOWN) {
                    // Remove focus from current view when a new item is touched.
                    View focusedView = parent.findFocus();
                    if (focusedView != null) {
                        focusedView.clearFocus();
                        focusedView.setSelected(false);
                    }

                    // Give the current view focus and select it
                    event.requestFocus();
                    event.setSelected(true);
                }
                // Do not consume the event
                return false;
            }
        });
        event.setMovementMethod(new ScrollingMovementMethod());

        // **** Point Location ****
        final TextView location = convertView.findViewById(R.id.textViewEventHistoryRowPointLocation);
        location.setText(eventHistoryInfo.get_pointLocation());

        /* On touch down, move focus and selection from the focused view to this text */
        location.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Remove focus from current view when a new item is touched.
                    View focusedView = parent.findFocus();
                    if (focusedView != null) {
                        focusedView.clearFocus();
                        focusedView.setSelected(false);
                    }

                    // Give the current view focus and select it
                    location.requestFocus();
                    location.setSelected(true);
                }
                // Do not consume the event
                return false;
            }
        });
        location.setMovementMethod(new ScrollingMovementMethod());

        // Clear any focus and selection left in the list
        View focusedView = parent.findFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
            focusedView.setSelected(false);
        }

        // Setup icon for the current zone / point type
        Drawable iconImage;
        byte pointType = eventHistoryInfo.get_pointType();
        // Types 1 and 4 use the alarm points icon, 2 the audio sensor icon and 3 the doors icon.
        // Any other value, 0 included, falls to the module icon.
        switch (pointType) {
            default:
                iconImage = ContextCompat.getDrawable(_context, R.drawable.point_module);
                break;
            case 2:
                iconImage = ContextCompat.getDrawable(_context, R.drawable.point_audio_sensor);
                break;
            case 1:
            case 4:
                iconImage = ContextCompat.getDrawable(_context, R.drawable.point_alarm_points);
                break;
            case 3:
                iconImage = ContextCompat.getDrawable(_context, R.drawable.point_doors);
                break;
        }
        // Puts the icon at the start of the location text and replaces any icon left from a
        // recycled row.
        location.setCompoundDrawablesWithIntrinsicBounds(iconImage, null, null, null);

        // Return the completed view to render
        return convertView;
    }
}
