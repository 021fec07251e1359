/*
 * Displays an event history list whose rows come from SysMenuEventHistoryListAdapter, and the host
 * refills it through SendEventLogToFragment. The adapter is built in onViewCreated over the
 * fragment's own list. SendEventLogToFragment replaces that list's contents in place and notifies
 * the adapter, so a log may arrive before or after the view exists.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.EventHistoryInfo;

import java.util.ArrayList;

public class SysMenuEventHistoryFragment extends Fragment
{
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    ArrayAdapter<EventHistoryInfo> _eventHistoryInfoArrayAdapter;
    ListView _eventHistoryListView;
    /**
     * The one list the adapter wraps; it is cleared and refilled but never replaced, so the
     * adapter always sees the current data.
     */
    private ArrayList<EventHistoryInfo> _eventHistoryInfoList = new ArrayList<>();

    public SysMenuEventHistoryFragment() {
    }

    public static SysMenuEventHistoryFragment newInstance() {
        SysMenuEventHistoryFragment fragment = new SysMenuEventHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _eventHistoryInfoArrayAdapter = new SysMenuEventHistoryListAdapter(getContext(), _eventHistoryInfoList);
        // Looked up in the host activity's views; if it is not found there, the adapter is built
        // but not attached to any list.
        _eventHistoryListView = this.getActivity().findViewById(R.id.listViewEventHistory);

        if (_eventHistoryListView != null){
            _eventHistoryListView.setAdapter(_eventHistoryInfoArrayAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sys_menu_event_history, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

     /* Sends the event log to this fragment so it can be displayed */
    public void SendEventLogToFragment (ArrayList<EventHistoryInfo> eventInfoList)
    {
        // List equality compares element by element with equals, so an identical log skips the
        // clear, the refill and the redraw.
        if (!_eventHistoryInfoList.equals(eventInfoList)) {
            // Only update the array adapter if the log has changed
            _eventHistoryInfoList.clear();
            _eventHistoryInfoList.addAll(eventInfoList);

            // The adapter is null before onViewCreated; in that case the refilled list is shown
            // once the adapter is created over it.
            if (_eventHistoryInfoArrayAdapter != null) {
                _eventHistoryInfoArrayAdapter.notifyDataSetChanged();
            }
        }
     }
}
