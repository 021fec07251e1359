package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmStateUpdate;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmingRequest;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InstallationDescriptor;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InstallationUtils;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Partition;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.PartitionList;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.KeypadOptions;

import java.util.ArrayList;

public class AdvancedArmingActivity extends KioskActivity implements  CompoundButton.OnCheckedChangeListener,
                                ModalMessageBox.MyDialogListener, Timeout.TimerExpired {

    /**
     * Idle period in milliseconds: 15000 = 15 s without a touch before the arming attempt is
     * abandoned and the screen closes.
     */
    private final int SCREEN_TIME_OUT_PERIOD = 15000;
    //check box that selects all the partition options.
    private CheckBox _selectAllCheckBox;

    public static final int YES_WAIT_FOR_SECURE_ARMING_SEC = 1540;

    //booleans set to know if the _selectAll checkbox has been touched by the user. If it's controlling
    // the rest of the checkboxes instead of the user then we shouldn't do anything else. Let the user
    // handle any and all check box touches.
    private boolean SelectAllChangeDueToUserTouch = true;

    //keeps track of the partition number and icon for a single row in the partition list table. Used to
    // make the main list easier to manage and access.
    private class PartitionRow
    {
        PartitionRow(CheckBox checkBox, ImageView icon)
        {
            set_checkbox(checkBox);
            set_icon(icon);
        }
        //sets the visibility of the checkbox together with its state icon.
        private void SetVisibility(boolean visible)
        {
            // INVISIBLE keeps the row's layout space. Disabling as well means a hidden row cannot
            // be toggled.
            _checkbox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            _checkbox.setEnabled(visible);
            _icon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        private CheckBox _checkbox;
        CheckBox get_checkbox() {
            return _checkbox;
        }
        void set_checkbox(CheckBox _checkbox) {
            this._checkbox = _checkbox;
        }

        private ImageView _icon;
        ImageView get_icon() {
            return _icon;
        }
        void set_icon(ImageView _icon) {
            this._icon = _icon;
        }

        /**
         * Stays 0 until a partition list assigns a number to the row.
         */
        private byte _partitionNumber;
        byte get_partitionNumber() {
            return _partitionNumber;
        }
        void set_partitionNumber(byte _partitionNumber) {
            this._partitionNumber = _partitionNumber;
        }
    }
    /**
     * Row order follows the add order in onCreate, partitions one to sixteen, which is the order
     * the partition list fills them.
     */
    private ArrayList<PartitionRow> _partitionRows = new ArrayList<>();

    //request code used when starting the violations bypass activity.
    static final int REATTEMPT_ARMING_REQUEST = 1;

    /**
     * Set in onCreate; used as the log tag.
     */
    private String TAG;

    //partition state icons, loaded when the activity is created.
    private static Drawable iconArmed;
    private static Drawable iconDisarmed;
    private static Drawable iconOccupied;
    private static Drawable iconOccupiedDelay;
    private static Drawable iconDisabled;

    //Timers and timeouts for this activity.
    private static final String TIMER_TAG_ADV_ARMING_TIMEOUT = "adv arming timeout";
    private Timeout advancedArmingTimeOut;

    /**
     * Delay in milliseconds between receiving an install packet and starting the install.
     */
    private static final int APPLICATION_INSTALL_TIME_VAL = 3000;
    private static final String TIMER_TAG_APPLICATION_INSTALL = "application install started";
    private InstallationDescriptor _iDesc;
    private Timeout _fwUpdateSysRestart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_arming);

        //get the activities class name for use in logging statements.
        TAG = this.getClass().getSimpleName();

        iconArmed = getDrawable(R.drawable.system_arming_armed);
        iconDisarmed = getDrawable(R.drawable.system_arming_disarmed);
        iconOccupied = getDrawable(R.drawable.system_arming_occupied);
        iconOccupiedDelay = getDrawable(R.drawable.system_arming_occupied_delay);
        iconDisabled = getDrawable(R.drawable.system_arming_disabled);

        //get a handle to the select all check box and group the partition check boxes, icons, and numbers
        // together.
        _selectAllCheckBox = (CheckBox) findViewById(R.id.selectAllCheckBox);
        _partitionRows.clear();
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionOneCheckBox), (ImageView) findViewById(R.id.partitionStateIconOne)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionTwoCheckBox), (ImageView)findViewById(R.id.partitionStateIconTwo)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionThreeCheckBox), (ImageView)findViewById(R.id.partitionStateIconThree)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionFourCheckBox), (ImageView)findViewById(R.id.partitionStateIconFour)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionFiveCheckBox), (ImageView)findViewById(R.id.partitionStateIconFive)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionSixCheckBox), (ImageView)findViewById(R.id.partitionStateIconSix)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionSevenCheckBox), (ImageView)findViewById(R.id.partitionStateIconSeven)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionEightCheckBox), (ImageView)findViewById(R.id.partitionStateIconEight)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionNineCheckBox), (ImageView)findViewById(R.id.partitionStateIconNine)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionTenCheckBox), (ImageView)findViewById(R.id.partitionStateIconTen)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionElevenCheckBox), (ImageView)findViewById(R.id.partitionStateIconEleven)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionTwelveCheckBox), (ImageView)findViewById(R.id.partitionStateIconTwelve)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionThirteenCheckBox), (ImageView)findViewById(R.id.partitionStateIconThirteen)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionFourteenCheckBox), (ImageView)findViewById(R.id.partitionStateIconFourteen)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionFifteenCheckBox), (ImageView)findViewById(R.id.partitionStateIconFifteen)));
        _partitionRows.add(new PartitionRow( (CheckBox) findViewById(R.id.partitionSixteenCheckBox), (ImageView)findViewById(R.id.partitionStateIconSixteen)));


        //set the click events for the select all checkbox to be used to select or clear all the partition selections.
        _selectAllCheckBox.setOnCheckedChangeListener(this);
        //set the check change listeners for the partition checkboxes
        for(PartitionRow row : _partitionRows)
            row.get_checkbox().setOnCheckedChangeListener(this);

        // The timer must exist before onResume, dispatchTouchEvent and onWindowFocusChanged
        // restart it.
        advancedArmingTimeOut = new Timeout(this, SCREEN_TIME_OUT_PERIOD, TIMER_TAG_ADV_ARMING_TIMEOUT);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        //if the select all check box changed then process and set the state of all partition buttons.
        if (compoundButton == _selectAllCheckBox)
        {
            //as long at this is a user touch and not controlled by the algorithm perform the checkbox manipulation.
            if (SelectAllChangeDueToUserTouch)
            {
                // Each setChecked here fires onCheckedChanged again for that row. So select-all is
                // re-synced through the flagged path, and the action buttons are re-evaluated once
                // per row.
                for(PartitionRow row : _partitionRows)
                    //only process partition selection controls that are actually visible (i.e. implemented).
                    if (row.get_checkbox().getVisibility() == View.VISIBLE)
                        row.get_checkbox().setChecked(isChecked);
            }
        }
        else //one of the partition checkboxes changed.
        {
            //since one group has already been deselected there is no way that the select all one can be in
            // the checked state. So we handle this fall as lights out.
            if (!isChecked)
            {
                // Clearing the flag first stops the select-all branch from unchecking every
                // visible row. This line only syncs the select-all box to the row the user just
                // cleared. The flag is restored right after so real touches on select-all still
                // fan out.
                SelectAllChangeDueToUserTouch = false;
                _selectAllCheckBox.setChecked(false);
                SelectAllChangeDueToUserTouch = true;
            }
            //if the total number of selected partionss == the number of visible partition selections then
            // select the select all checkbox.
            else if (GetNumberOfDisplayedPartitions() == GetSelectedPartitions().List().size())
            {
                // The flag is cleared for the same reason: setting select-all here must not
                // re-check rows. It only mirrors that every visible row is now checked.
                SelectAllChangeDueToUserTouch = false;
                _selectAllCheckBox.setChecked(true);
                SelectAllChangeDueToUserTouch = true;
            }

            //based on the number of partitions selection buttons, enable or disable the action buttons.
            SetActionButtonsEnabled(GetSelectedPartitions().List().size() > 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //make sure that the receiver is registered and active.
        LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver),
                new IntentFilter("ACTION KEYPAD ACTIVITIES"));

        //get rid of all the pre-existing selected partitons. Reset the UI
        ClearAllPartitionSelections();
        HideAllPartitionRows();
        _selectAllCheckBox.setChecked(false);
        SetActionButtonsEnabled(false);
        //set the main bottom nav buttons on.
        SetNavigationButtonsEnabled(true);

        //get the keypad options so that we can pull out the partition information to populate the UI
        Intent intent = new Intent("ACTION KEYPAD ENGINE");
        intent.putExtra("MSG GET KEYPAD OPTIONS", true);
        intent.putExtra("MSG GET USER PARTITION LIST", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        advancedArmingTimeOut.RestartTimer(SCREEN_TIME_OUT_PERIOD);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        DismissModalMessageDisplay();
        NotifyUserOfKeypadUpdate(false);
        advancedArmingTimeOut.CancelTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        advancedArmingTimeOut = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        EnforceKioskMode(false);

        //restart the timeout when we come back into focus.
        if (hasFocus)
            advancedArmingTimeOut.RestartTimer(SCREEN_TIME_OUT_PERIOD);

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void OnCloseMessageBoxDialog() {
        //since this activity doesn't finish in the forground based on a message close, only make sure that the
        // buttons are activated if no more popups exist.
        if (getSupportFragmentManager().getFragments().size() <= 1) {
            SetActionButtonsEnabled(true);
            //set the main bottom nav buttons on as well.
            SetNavigationButtonsEnabled(true);
            SetPartitionCheckBoxesEnabled(true);
        }
    }

    @Override
    public void OnTimeout(String timerTag)
    {
        // Tags not handled here go to the base activity.
        switch(timerTag) {
            case TIMER_TAG_ADV_ARMING_TIMEOUT:
                // The engine is told the arming attempt is dropped before the activity closes.
                AbandonArmingAttempt();
                finish();
                break;
            case TIMER_TAG_APPLICATION_INSTALL:
                ApplicationInstaller();
                break;
            default:
                super.OnTimeout(timerTag);
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        switch(motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                //any touching of the device restarts the timer.
                advancedArmingTimeOut.RestartTimer(SCREEN_TIME_OUT_PERIOD);
                EnforceKioskMode();
                break;
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    public void HomeButtonPress(View view)
    {
        AbandonArmingAttempt();
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the bypass screen resends the pending arming request. Any other result
        // leaves the screen waiting for the next engine message.
        if (requestCode == REATTEMPT_ARMING_REQUEST)
        {
            //if the violations bypass activity was successfull or if there was nothing to
            // bypass chose to reattempt the arming request. The button should be selected still
            // so we should just reattempt it.
            if (resultCode == RESULT_OK)
                AttemptingRearm();
            //else the user hit cancel or star so just bail out and wait for any other
            // messages to come through.
        }
    }

    public void ActionButtonPress(View view)
    {
        // These codes are what the engine receives in the ArmingRequest: 1 arm, 0 disarm, 3 occupy
        // delayed, 4 occupy instant. Any other view sends nothing.
        byte armingState;
        switch(view.getId())
        {
            case R.id.armBtn:
                armingState = KeypadEngineService.PARTITION_STATUS_ARMED;
                break;
            case R.id.disarmBtn:
                armingState = KeypadEngineService.PARTITION_STATUS_DISARMED;
                break;
            case R.id.occupyDelayedBtn:
                armingState = KeypadEngineService.PARTITION_STATUS_OCCUPIED_DELAY;
                break;
            case R.id.occupyInstantBtn:
                armingState = KeypadEngineService.PARTITION_STATUS_OCCUPIED_NODELAY;
                break;
            default:
                return;
        }
        PartitionList partitionList = GetSelectedPartitions();
        // An empty selection sends no request at all.
        if (partitionList.List().size() > 0)
        {
            ArmingRequest ar = new ArmingRequest(partitionList, armingState);

            Intent intent = new Intent("ACTION KEYPAD ENGINE");
            intent.putExtra(ar.GetKeyID(), ar);
            LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
        }
    }

    private void AttemptingRearm()
    {
        Intent intent = new Intent("ACTION KEYPAD ENGINE");
        intent.putExtra("MSG REATTEMPT ARMING", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void AbandonArmingAttempt()
    {
        Intent intent = new Intent("ACTION KEYPAD ENGINE");
        intent.putExtra("MSG ABANDON ARMING", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    //builds the list of partitions that are shown and checked.
    private PartitionList GetSelectedPartitions()
    {
        // Only visible, checked rows count. A hidden row's checkbox state is ignored.
        PartitionList pList = new PartitionList();
        for(PartitionRow row : _partitionRows )
            //only set the partition selection if the partition is visible. This is because all of the selections
            // are always on but we hide them for the non-implemented partition numbers.
            if (row.get_checkbox().getVisibility() == View.VISIBLE && row.get_checkbox().isChecked())
                pList.AddPartition(row.get_partitionNumber());

        return pList;
    }

    private byte GetNumberOfDisplayedPartitions()
    {
        // A byte is enough since at most sixteen rows exist.
        byte numVisible = 0;
        for(PartitionRow row : _partitionRows)
            if (row.get_checkbox().getVisibility() == View.VISIBLE)
                numVisible++;
        return numVisible;
    }

    private void ClearAllPartitionSelections()
    {
        for(PartitionRow row : _partitionRows)
            row.get_checkbox().setChecked(false);
    }

    private KeypadEngineService.KeypadEngineState keypadEngineState;
    private KeypadOptions keypadOptions;

    /**
     * With argument false the engine state is never read, because && short-circuits. So disabling
     * works before the first engine state arrives. With argument true, keypadEngineState must
     * already be set.
     */
    private void SetActionButtonsEnabled(boolean argument)
    {
        //ensure that we don't enable them at the wrong time to the wrong access levels.
        findViewById(R.id.armBtn).setEnabled(argument && keypadEngineState.get_currentAccessLevel().getPermissionToArm());
        findViewById(R.id.disarmBtn).setEnabled(argument && keypadEngineState.get_currentAccessLevel().getPermissionToDisarm());
        findViewById(R.id.occupyInstantBtn).setEnabled(argument && keypadEngineState.get_currentAccessLevel().getPermissionToArm());
        findViewById(R.id.occupyDelayedBtn).setEnabled(argument && keypadEngineState.get_currentAccessLevel().getPermissionToArm());
    }

    //get the navigation buttons back to a base enabled state
    private void SetNavigationButtonsEnabled(boolean argument)
    {
        findViewById(R.id.homeBtn).setEnabled(argument);
    }

    private void SetPartitionCheckBoxesEnabled(boolean argument)
    {
        _selectAllCheckBox.setEnabled(argument);
        for(PartitionRow row : _partitionRows)
            if (row.get_checkbox().getVisibility() == View.VISIBLE)
                row.get_checkbox().setEnabled(argument);
    }

    private void HideAllPartitionRows()
    {
        for(PartitionRow row : _partitionRows)
            row.SetVisibility(false);
    }

    private void ShowModalMessageDisplay(String dialogTitle, String questionText, int timeoutValue, boolean dismissExisistingDialogs)
    {
        // We also want to remove any currently showing dialog, so make our own
        // transaction and take care of that here.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment newFrag = fragmentManager.findFragmentByTag("MESSAGE_DIALOG_TAG");

        // A visible dialog already showing the same text is not shown again. Any exception while
        // checking, such as a failed cast, counts as no dialog being active.
        boolean dialogActive = false;
        try
        {
            //if the question dialog is visible and we're trying to ask the same exact question don't present it again.
            if (  newFrag != null &&
                    newFrag.isVisible()  &&
                    questionText.contentEquals(((ModalMessageBox)newFrag).get_dialog_Message())   )
            {
                dialogActive = true;
            }
        }catch (Exception ex)
        {
            //trap a weird edge condition that we have an inconsistent state between our flag and the dialogs state
            // we'll bring them back in to sync (i.e. no dialog) and wait to present a new user alert.
            dialogActive = false;
        }

        //if we don't already have a dialog that we're using to ask the same question get rid of any and all
        // existing ones and present the new one.
        if(!dialogActive)
        {
            if (dismissExisistingDialogs)
                DismissModalMessageDisplay();

            // Controls stay disabled while the dialog is up; OnCloseMessageBoxDialog turns them
            // back on.
            SetActionButtonsEnabled(false);
            SetNavigationButtonsEnabled(false);
            SetPartitionCheckBoxesEnabled(false);

            //then present the new user alert to the user.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(new ModalMessageBox(this, timeoutValue, 10, dialogTitle, questionText), "MESSAGE_DIALOG_TAG");
            ft.commit();
        }
    }
    private void DismissModalMessageDisplay()
    {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("MESSAGE_DIALOG_TAG");
        // This assumes whatever is stored under the dialog tag is a DialogFragment.
        if(frag != null)
            ((DialogFragment) frag).dismiss();
    }

    private void RequestUserPartitionList(Context context)
    {
        //ask the keypad engine for a fresh user partition list.
        Intent intent = new Intent("ACTION KEYPAD ENGINE");
        intent.putExtra("MSG GET USER PARTITION LIST", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        //get rid of all the currently selected parititons.
        ClearAllPartitionSelections();
    }

    void NotifyUserOfKeypadUpdate(boolean isUpdating)
    {
        // GONE removes the notice from the layout rather than just hiding it.
        View v = findViewById(R.id.textViewKeypadUpdatingMessage);
        if (isUpdating)
            v.setVisibility(View.VISIBLE);
        else
            v.setVisibility(View.GONE);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //keep our copy of the keypad engine state in sync and leave if the keypad stopped communicating.
            KeypadEngineService.KeypadEngineState ki = (KeypadEngineService.KeypadEngineState) intent.getSerializableExtra("MSG_KEYPAD_ENGINE_STATE");
            if (ki != null)
            {
                // finish() does not leave onReceive. The state is still stored and the rest of
                // this intent is still processed.
                if (!ki.is_keypadCommunicating()) {
                    finish();
                }
                keypadEngineState = ki;
            }

            // save local copy of keypad options
            KeypadOptions ko = (KeypadOptions) intent.getSerializableExtra("MSG_KEYPAD_OPTIONS");
            if (ko != null)
            {
                // save local copy
                keypadOptions = ko;
            }

            intent.getBooleanExtra("MSG CMD FAILED", false);

            //update the UI with the UserPartitionList we were sent up.
            ArrayList<Partition> uPL = (ArrayList<Partition>) intent.getSerializableExtra("MSG_PARTITION_INFO");
            if (uPL != null)
            {
                //step one, set all the rows that we care about as visible. If we have a row and not
                // corresponding partition then we will leave these hidden.
                byte i = 0;
                for( Partition p : uPL) {
                    //as long as the number of partition displays satisfies the number of partitions in the list.
                    if (i < _partitionRows.size())
                    {
                        //set the row information who's checkbox we know must be visible
                        PartitionRow row = _partitionRows.get(i++);
                        byte tmpPartitionState = p.get_partitionState();
                        row.set_partitionNumber(p.get_partitionNumber());
                        row.get_checkbox().setText(p.GetPartitionString() + ": " + p.get_partitionDescription());
                        // State codes match the arming codes sent from ActionButtonPress: 1 armed,
                        // 0 disarmed, 3 occupied delayed, 4 occupied. Any other value shows the
                        // disabled icon.
                        Drawable resImgId = (KeypadEngineService.PARTITION_STATUS_ARMED == tmpPartitionState ? iconArmed :
                                KeypadEngineService.PARTITION_STATUS_DISARMED == tmpPartitionState ? iconDisarmed :
                                        KeypadEngineService.PARTITION_STATUS_OCCUPIED_DELAY == tmpPartitionState ? iconOccupiedDelay :
                                                KeypadEngineService.PARTITION_STATUS_OCCUPIED_NODELAY == tmpPartitionState ? iconOccupied :
                                                        iconDisabled);
                        row.get_icon().setImageDrawable(resImgId);

                        //make sure that it's set visible
                        row.SetVisibility(true);
                    }
                }

                //and now go back and reset this user's partition list.
                if (keypadOptions != null)
                {
                    // Pre-checking the keypad's own partition only happens if the options have
                    // arrived before or with this list. onResume asks for both in one broadcast.
                    // Only the first matching row is checked.
                    i=0;
                    for(Partition p : uPL)
                    {
                        PartitionRow row = _partitionRows.get(i++);
                        //if we're in the partition list toggle the checkbox and enable the action buttons
                        if(keypadOptions.get_myPartitionNumber() == p.get_partitionNumber())
                        {
                            //toggle the checkbox and enable the action buttons
                            row.get_checkbox().setChecked(true);
                            SetActionButtonsEnabled(true);
                            break;
                        }
                    }
                }
            }

            //an arm state update. Process just a little bit here.
            ArmStateUpdate asu = (ArmStateUpdate) intent.getSerializableExtra("MSG_ARMSTATE_UPDATE");
            if (asu != null)
            {
                //a remote arming or occupying is in progress. Tell the user to wait.
                if ((ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_TO_ARM == asu.get_qualifier() ||
                        ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_DELAY == asu.get_qualifier() ||
                        ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_NODELAY == asu.get_qualifier()) &&
                        asu.ArmStateIsArmedOrOccupied())
                {
                    // YES_WAIT_FOR_SECURE_ARMING_SEC is in seconds and the dialog takes
                    // milliseconds: 1540 * 1000 = 1,540,000 ms, about 25.7 minutes, which fits in
                    // an int.
                    ShowModalMessageDisplay("", getString(R.string.please_wait_while_arming), AdvancedArmingActivity.YES_WAIT_FOR_SECURE_ARMING_SEC*1000, true);
                    //we need to turn off the focused partition timeout to ensure that the screen doesn't dimm out on the user if it's not disarmed.
                    advancedArmingTimeOut.CancelTimer();
                }
                else if (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_ARMED == asu.get_qualifier() && asu.ArmStateIsArmedOrOccupied())
                {
                    // If the partition(s) that the panel armed is actually one of the partitions currently in the
                    // list then abandon the activity since that is a pretty big change you almost always want to
                    // know about.
                    if (keypadOptions != null && asu.get_partitionList().PartitionNumIsInList(keypadOptions.get_myPartitionNumber()))
                        finish();
                    else
                    {
                        //close out of any message box dialogs.
                        DismissModalMessageDisplay();

                        //we're still open for various reasons that we care less about which means that  his is an armed
                        // state update. We just need to regather all the information and start paying attention
                        // again.
                        RequestUserPartitionList(context);
                    }

                }
                //if the partition were disarmed check to see if our partition is part of the
                // group.
                else if (0 == asu.get_qualifier() &&
                        0 == asu.get_newState())
                {
                    if (keypadOptions != null)
                    {
                        //If the partition(s) that the panel disarmed is actually this client partition
                        // list then abandon the activity since that is a pretty big change you almost
                        // always want to  know about.
                        if (asu.get_partitionList().PartitionNumIsInList(keypadOptions.get_myPartitionNumber()))
                            finish();
                        else
                            //we're still open for various reasons that we care less about which means that  his is an armed
                            // state update. We just need to regather all the information and start paying attention
                            // again.
                            RequestUserPartitionList(context);
                    }

                }
                else if (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_ARMING_ABORTED_FOR_VIOLATIONS == asu.get_qualifier())
                {
                    // Tripped state change does not come with a new user partition list. Any necessary refresh
                    // of partitions will be handled by an (potential) occuring violation list. Note, that this is
                    // only valid due to the fact that as an app we're doing partition list population always. If a
                    // system is partitionless then a garbage refresh will be issues and the partition states will
                    // remain consistent.

                    KeypadConfiguration kpConf = new KeypadConfiguration();
                    // The violation list is only requested when this keypad started the arming
                    // that tripped.
                    if (asu.get_initiatingKeypadID() == kpConf.getKeypadNumber()) {
                        Intent intent2 = new Intent("ACTION KEYPAD ENGINE");
                        intent2.putExtra("MSG GET VIOLATION LIST FOR BYPASS", true);
                        LocalBroadcastManager.getInstance(AdvancedArmingActivity.this).sendBroadcast(intent2);
                    }
                }
                //close out of the screen if the panels partition assignment changes.
                else if (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_ARMING_ABORTED == asu.get_qualifier())
                {
                    // The screen closes if the changed assignment includes this keypad's
                    // partition.
                    if (keypadOptions != null && asu.get_partitionList().PartitionNumIsInList(keypadOptions.get_myPartitionNumber()))
                        finish();
                }
                //this case at the moment is one we shouldn't show anything for. Ignoring this but leaving it
                // collapsed so that we're at least familiar with it.
                else if (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_REVIVE_ARM_STATE == asu.get_qualifier())
                {

                }
                else
                    Log.w(TAG, "Msg Rcvr: " + String.format("Received ArmStateUpdate that doesn't make sense (Qual:%d State:%d).", asu.get_qualifier(), asu.get_newState()));
            }

            ArrayList vL = (ArrayList) intent.getSerializableExtra("MSG_ARMING_VIOLATIONS");
            if (vL != null)
            {
                // The bypass screen returns under REATTEMPT_ARMING_REQUEST, which onActivityResult
                // checks.
                Intent intent2 = new Intent(context, ViolationsBypassActivity.class);
                intent2.putExtra("MSG_ARMING_VIOLATIONS", vL);
                startActivityForResult(intent2, REATTEMPT_ARMING_REQUEST);
            }

            InstallationDescriptor iDesc = (InstallationDescriptor) intent.getSerializableExtra("MSG INSTALL PACKET");
            if (iDesc != null)
            {
                NotifyUserOfKeypadUpdate(true);

                // The idle timeout is pushed back so the screen stays open while the update notice
                // is shown.
                advancedArmingTimeOut.RestartTimer(SCREEN_TIME_OUT_PERIOD);

                _iDesc = iDesc;
                // The install runs from OnTimeout 3000 ms later through the install tag. The
                // descriptor is saved first so ApplicationInstaller can read it.
                _fwUpdateSysRestart = new Timeout(AdvancedArmingActivity.this, APPLICATION_INSTALL_TIME_VAL, AdvancedArmingActivity.TIMER_TAG_APPLICATION_INSTALL);
            }
            boolean pkgComplete =  intent.getBooleanExtra("MSG INSTALL PACKAGE COMPLETE", false);
            //the package install finished, so hide the updating notice.
            if (pkgComplete)
            {
                NotifyUserOfKeypadUpdate(false);
            }

            // Losing keypad comms closes the screen.
            if(intent.getBooleanExtra("MSG KEYPAD COMMS FAILED", false))
            {
                //dismiss the activity as the comms not being up is a kiss of death
                // for us.
                finish();
            }
        }
    };

    /**
     * On failure the engine is told and the update notice is hidden. On success nothing more
     * happens here.
     */
    void ApplicationInstaller()
    {
        //if the initialization process failed just bail out.
        if (_iDesc == null)
            return;

        //attempt to process the installation
        boolean succesfullyInstalled = InstallationUtils.getInstance().InstallPackageAndLaunch(_iDesc, getApplicationContext());

        if (!succesfullyInstalled)
        {
            Log.e(TAG, "Installation attempt failed.");

            Intent intent = new Intent("ACTION KEYPAD ENGINE");
            intent.putExtra("MSG PKG INSTALLATION FAILED", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            //the install attempt failed, so hide the updating notice.
            NotifyUserOfKeypadUpdate(false);
        }
    }
}
