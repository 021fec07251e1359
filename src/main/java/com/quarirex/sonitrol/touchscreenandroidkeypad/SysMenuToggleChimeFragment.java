package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Partition;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.PartitionList;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SysMenuToggleChimeFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SysMenuToggleChimeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class SysMenuToggleChimeFragment extends Fragment {

    /**
     * Bit map of partitions whose chime is on: bit n set means partition n's chime is on.
     * GetChimePartitionState rebuilds it, and UpdateChimeSwitchsState replaces it whole.
     */
    private int _partitionsChimeMapState = 0;
    private OnFragmentInteractionListener mListener;
    String TAG = SysMenuToggleChimeFragment.class.getSimpleName();
    /**
     * One entry per slide switch, in layout order 1 to 16. Entry i holds the i-th partition of the
     * last list given to GetChimePartitionState.
     */
    private ArrayList<PartitionChimeState> _partitionChimeState = new ArrayList<PartitionChimeState>();
    private CheckBox _selectAllCheckBox;



    /**
     * The framework recreates fragments through this no-argument constructor, so any setup data
     * has to travel in the arguments bundle.
     */
    public SysMenuToggleChimeFragment() {
        // Required empty public constructor
    }

    // Argument key for the partition number that this fragment is associated with
    public static final String ARG_MY_PARTITION_NUM = "arg my partition number";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SysMenuToggleChimeFragment.
     */
    public static SysMenuToggleChimeFragment newInstance(byte myPartitionNum) {
        SysMenuToggleChimeFragment fragment = new SysMenuToggleChimeFragment();

        // Save the partition number that this fragment is associated with
        Bundle args = new Bundle();
        // Kept in the arguments so the partition number survives when the fragment is recreated.
        args.putByte(ARG_MY_PARTITION_NUM, myPartitionNum);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sys_menu_toggle_chime, container, false);
    }



    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        _selectAllCheckBox = (CheckBox)v.findViewById(R.id.selectAllChime_CheckBox);
        _selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckboxSelect(v);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once, so mListener is
        // never a foreign type.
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
        // Request an update on the user partition list. This will make
        // sure that we have the most up to date information.
        Intent i = new Intent("ACTION KEYPAD ENGINE");
        i.putExtra("MSG GET USER PARTITION LIST", true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    private void onCheckboxSelect(View v) {
        if (mListener != null) {
            CheckBox sb = (CheckBox) v;
            // Start from the current map so that bits of partitions outside the chime list keep
            // their state.
            int partitionMap = _partitionsChimeMapState;

            if (true == sb.isChecked()) {
                // Set all bit for each partition in the chime list
                for (PartitionChimeState i : _partitionChimeState) {
                    // Example: partitions 0 and 2 in the list with a current map of 0x0 gives 0x5.
                    // Hidden slots hold no partition of the user's.
                    if (View.VISIBLE == i.get_switch().getVisibility())
                        partitionMap |= (1 << i.get_partitionNumber());
                }

                mListener.onToggleChimeFragmentInteraction(true, partitionMap);
            } else {
                // The low 16 bits start set. Each listed partition's bit is cleared, so ~bitMasks
                // has the listed bits set plus every bit above 15. Example: partitions 0 and 2
                // give bitMasks 0xFFFA and a sent map of 0xFFFF0005. _partitionsChimeMapState is
                // not changed here.
                int bitMasks = PartitionList.ALL_PARTITIONS;

                // Clear all bit for each partition in the chime list. The inverted
                // mask is returned as the partition map.
                for (PartitionChimeState i : _partitionChimeState)
                    if (View.VISIBLE == i.get_switch().getVisibility())
                        bitMasks &= ~(1 << i.get_partitionNumber());

                mListener.onToggleChimeFragmentInteraction(false, ~bitMasks);
            }
        }
    }

    //
    // This function updates the chime slide switches.
    //
    public void UpdateChimeSwitchsState(int partitionsChimeActiveMap){
        // Parse the bitMap to create a list of partition.
        PartitionList partitionList = new PartitionList(partitionsChimeActiveMap);
        // Must run after onViewCreated, because _selectAllCheckBox is assigned there. With an
        // empty switch list the header box ends up checked.
        boolean allSelected;

        //
        // Process List and setup switch state. Full list must be processed, so that
        // all partition switch are disabled.
        //
        for ( PartitionChimeState pcs : _partitionChimeState )
            pcs.SetCheck(partitionList.PartitionNumIsInList(pcs.get_partitionNumber()));

        // Record the state of the header check box. This check box will be set to true if
        // all of the individual partition chime switches are on.
        allSelected = true;
        // Only the shown entries are looked at.
        for (PartitionChimeState pcs : _partitionChimeState){
            if (View.VISIBLE == pcs.get_switch().getVisibility() && !pcs.get_switch().isChecked()){
                allSelected = false;
                break;
            }
        }

        _selectAllCheckBox.setChecked(allSelected);

        // Stored after the switches are set, so the next single-switch toggle starts from this
        // map.
        _partitionsChimeMapState = partitionsChimeActiveMap;
    }

    //
    // Parse the list of partition object and setup the chime slide switch on the
    // partition toggle fragment.
    //
    public void GetChimePartitionState(ArrayList<Partition> UserPartitionlist, byte myPartitionNumber){

        // Clear the array list for populating
        _partitionChimeState.clear();

        //
        // Add the switches to the list in the correct order.
        //
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle1), false));
        // Every switch starts hidden and disabled. Only those matched to a partition below are
        // shown. getView() must be non-null, so this is only valid after onCreateView.
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle2), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle3), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle4), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle5), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle6), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle7), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle8), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle9), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle10), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle11), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle12), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle13), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle14), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle15), false));
        _partitionChimeState.add(new PartitionChimeState((Switch) getView().findViewById(R.id.switch_chimeToggle16), false));

        // A list of more than 16 partitions makes get() throw. The catch only logs, so the header
        // box and the switch listeners below are then left unset.
        try{
            byte partitionNumber;
            boolean allSelected;

            //
            // Process List and setup switch state. Full list must be processed, so that
            // all partition switch are disabled.
            //
            _partitionsChimeMapState = 0x0000;
            // The header state comes from the partition data. An empty list leaves it checked.
            allSelected = true;
            int chimePartitionIndex=0;
            for( Partition p : UserPartitionlist ){
                if (!p.is_chimeActive())
                    allSelected = false;
                // Post this partition title to the UI ArrayList
                String title;
                // The partition number is used as an int shift count. Java keeps only the low 5
                // bits of that count, so numbers above 31 would wrap onto lower bits.
                partitionNumber = p.get_partitionNumber();

                // This keypad's own partition is marked with a prefix.
                if (myPartitionNumber == partitionNumber)
                    title = "[THIS] " + p.get_partitionDescription();
                else
                    title = p.get_partitionDescription();

                _partitionChimeState.get(chimePartitionIndex).SetText(title);
                _partitionChimeState.get(chimePartitionIndex).SetVisibility(true);
                _partitionChimeState.get(chimePartitionIndex).set_partitionNumber(partitionNumber);
                _partitionChimeState.get(chimePartitionIndex).SetCheck(p.is_chimeActive());

                // If partition default state is on, then set the chimes state bit map
                if (_partitionChimeState.get(chimePartitionIndex).get_switch().isChecked())
                    _partitionsChimeMapState = (_partitionsChimeMapState | (1 << partitionNumber));

                // Slots are filled in list order, not by partition number.
                chimePartitionIndex++;
            }

            _selectAllCheckBox.setChecked(allSelected);
            //
            // Setup listeners for each slide switch.
            //
            for ( final PartitionChimeState pcs : _partitionChimeState ){
                // Listeners go on all 16 switches. Hidden ones are disabled, so they deliver no
                // clicks.
                pcs.get_switch().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Switch sw = (Switch) v;
                        if (true == sw.isChecked()) {
                            // The map is updated before the call, so the listener receives the
                            // full on-state including this switch.
                            _partitionsChimeMapState |= (1 << pcs.get_partitionNumber());

                            if (mListener != null)
                                mListener.onToggleChimeFragmentInteraction(true, _partitionsChimeMapState);
                        } else {
                            // The off call sends the complement of the remaining on-map. Example:
                            // map 0x5 with partition 2 turned off gives map 0x1 and a sent value
                            // of 0xFFFFFFFE.
                            _partitionsChimeMapState &= ~(1 << pcs.get_partitionNumber());

                            if (mListener != null)
                                mListener.onToggleChimeFragmentInteraction(false, ~_partitionsChimeMapState);
                        }
                    }
                });
            }
        }catch (Exception e){
            Log.e(TAG,"Partition Size is Incorrect: " + UserPartitionlist.size());
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * When latchStatus is true, partitionMap is the on-map. When it is false, partitionMap is
         * a complement-style mask as built by the callers above, with bits above 15 set.
         */
        void onToggleChimeFragmentInteraction(boolean latchStatus, int partitionMap);
    }

    /**
     * Pairs a switch with the partition number shown on it. The number stays 0 until
     * set_partitionNumber is called.
     */
    private class PartitionChimeState {
        private byte    _partitionNumber;
        private Switch  _switch;

        public PartitionChimeState( Switch s ){
            _switch = s;
        }

        public PartitionChimeState( Switch s, boolean state ){
            _switch = s;
            SetVisibility(state);
        }

        public PartitionChimeState( Switch s, byte partitionNumber ){
            _switch = s;
            _partitionNumber = partitionNumber;
        }

        public Switch get_switch() {
            return _switch;
        }

        public void set_switch(Switch _switch) {
            this._switch = _switch;
        }

        public byte get_partitionNumber() {
            return _partitionNumber;
        }

        public void set_partitionNumber(byte partitionNumber) {
            this._partitionNumber = partitionNumber;
        }

        /**
         * INVISIBLE keeps the layout space, so the slot positions do not shift. Disabling keeps
         * hidden switches from taking clicks.
         */
        public void SetVisibility(boolean visibility){
            if(visibility){
                _switch.setVisibility(View.VISIBLE);
                _switch.setEnabled(true);
            }else{
                _switch.setVisibility(View.INVISIBLE);
                _switch.setEnabled(false);
            }

        }

        public void SetText(String text){
            _switch.setText(text);
        }

        public void SetCheck(boolean checkState){
            _switch.setChecked(checkState);
        }
    }
}
