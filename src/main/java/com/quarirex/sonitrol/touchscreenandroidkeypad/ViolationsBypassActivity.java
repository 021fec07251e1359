/*
 * Shows the arming violations that block arming and lets a user choose which to bypass, talking to
 * a keypad engine only through local broadcasts. On resume it either tells the engine to retry
 * arming, when every listed violation is already bypassed, or asks for engine state, options and,
 * if needed, the violation list; an options reply then triggers a partition request whose reply
 * fills the list view. Check-box callbacks from the adapter and the select-all box edit flags on
 * the violations that the adapter displays. The bypass button sends the checked violations either
 * directly or after a number-pad code is verified, and engine updates that mark them bypassed end
 * the screen with RESULT_OK once none remain. A 15-second inactivity timer, restarted on touches,
 * abandons arming and returns to the main screen. The same receiver also schedules a delayed
 * package install and returns to the main screen on lockout, lost communication or an arm-state
 * change of this keypad's partition.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmStateUpdate;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InstallationDescriptor;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InstallationUtils;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Partition;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.UserAuthenticationRequest;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.KeypadOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives adapter, number pad, message box and timer callbacks, so each of those collaborators
 * reports back into this activity.
 */
public class ViolationsBypassActivity
        extends KioskActivity
        implements CustomAdapter.MyViolationListChange,
                    NumberPadDialog.NumberPadDialogListener,
                    NumberPadDialog.NumberPadTouchListener,
                    NumberPadDialog.MyDialogListener,
                    ModalMessageBox.MyDialogListener,
                    Timeout.TimerExpired
{
    //Log tag and keypad engine state:
    private String TAG;
    /**
     * Null until the first engine-state broadcast arrives; the bypass checks read the current
     * user's level and duress flag from it.
     */
    private KeypadEngineService.KeypadEngineState keypadEngineState;

    //Common member variables:
    private KeypadOptions keypadOptions;

    //Specific member variable:
    private List<Violation> violationsList;
    /**
     * Replaced whole by each partition-info reply and handed to the adapter together with the
     * violation list.
     */
    private List<Partition> partitionList = new ArrayList<Partition>();

    /**
     * Stays null until a partition reply arrives with a non-empty violation list, which is why
     * refreshes check it for null first.
     */
    CustomAdapter customAdapter;
    CheckBox selectAll_CheckBox;
    /**
     * Taken from the launching intent; when true, the partition request narrows to this keypad's
     * own partition.
     */
    private boolean armingIsToggle = false;

    //Other variables:
    private Timeout screenTimeout;
    /**
     * Inactivity period of 15 * 1000 = 15000 ms, restarted by touches, focus gain, number-pad
     * touches, and bypass or install updates.
     */
    private final long SCREEN_TIMEOUT_PERIOD_MS = 15*1000;
    /**
     * Delay in milliseconds between receiving an install descriptor and attempting the install.
     */
    private static final int APPLICATION_INSTALL_TIME_VAL = 3000;
    /**
     * These tags are passed to each Timeout and matched in OnTimeout to tell which timer expired.
     */
    private static final String TIMER_TAG_VIOLATION_BYPASS_TIMEOUT = "violation bypass timeout";
    private static final String TIMER_TAG_APPLICATION_INSTALL = "application install started";
    /**
     * Holds the install timer that is created when an install descriptor arrives.
     */
    private Timeout _fwUpdateSysRestart;
    /**
     * Descriptor read by ApplicationInstaller; while it is null, the install timer does nothing.
     */
    InstallationDescriptor _iDesc;
    private String _authenticationReason = "";


    /**
     * Reads the toggle flag and any violation list passed by the launcher, so onResume can decide
     * whether to ask the engine for them; the timeout is built here so every later restart has an
     * object to act on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent myIntent = getIntent();
        armingIsToggle = myIntent.getBooleanExtra("EXECUTING ARM TOGGLE", false);

        setContentView(R.layout.activity_violations_bypass);
        selectAll_CheckBox = (CheckBox)findViewById(R.id.selectAll_CheckBox);

        TAG = this.getClass().getSimpleName();

        // The extra is expected to hold a List of Violation; when it is absent, the list stays
        // null and onResume requests it from the engine.
        violationsList =  (List<Violation>) myIntent.getSerializableExtra("MSG_ARMING_VIOLATIONS");

        screenTimeout = new Timeout(this, SCREEN_TIMEOUT_PERIOD_MS, TIMER_TAG_VIOLATION_BYPASS_TIMEOUT);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Forgets any earlier code request; a new one is made in sendUserCode.
        myUserAuth = null;
        // Registered here and removed in onPause, so engine broadcasts reach this screen only
        // while it is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver( mMessageReceiver,
                                                                  new IntentFilter("ACTION KEYPAD ACTIVITIES") );

        // A fully bypassed list counts as acknowledged. Arming is then retried and the screen
        // closes without asking the engine for state. An absent list is asked for.
        boolean bypassAcknowledged = (null != violationsList);
        // A non-null but empty list has nothing to check, so it also counts as acknowledged and
        // arming is retried.
        if( null != violationsList )
        {
            for (Violation v : violationsList)
            {
                if (!v.is_violationBypassed())
                {
                    bypassAcknowledged = false;
                    break;
                }//End if violation does not have bypassed flag.
            }//End for each violation in arming violation list
        }//End if arming violations remain

        Intent intent = new Intent("ACTION KEYPAD ENGINE");

        // The replies arrive through mMessageReceiver: options lead to a partition request, and
        // that reply populates the list view.
        if(!bypassAcknowledged)
        {
            intent.putExtra("MSG GET KEYPAD ENGINE STATE", true);
            intent.putExtra("MSG GET KEYPAD OPTIONS", true);

            if( violationsList == null )
            {
                intent.putExtra("MSG GET VIOLATION LIST FOR BYPASS", true);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else
        {
            intent.putExtra("MSG REATTEMPT ARMING", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            finish();
        }

        // Runs even after finish(), and onPause then cancels the timer.
        screenTimeout.RestartTimer(SCREEN_TIMEOUT_PERIOD_MS);
    }//End onResume()


    /**
     * Undoes the receiver registration and the timer from onResume, so neither broadcasts nor the
     * timeout act on a screen that is not in front; the install message is also hidden.
     */
    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        screenTimeout.CancelTimer();
        DismissDialog("MESSAGE_DIALOG_TAG");

        NotifyUserOfKeypadUpdate(false);

        super.onPause();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        screenTimeout = null;
    }


    @Override
    public void onWindowFocusChanged(boolean windowHasFocus)
    {
        super.onWindowFocusChanged(windowHasFocus);

        EnforceKioskMode(false);

        // Gaining focus counts as activity and restarts the inactivity period.
        if( true == windowHasFocus )
        {
            screenTimeout.RestartTimer(SCREEN_TIMEOUT_PERIOD_MS);
        }
    }//End onWindowFocusChanged(...)


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Every touch restarts the inactivity period before normal dispatch, so the timeout
        // measures time since the last touch.
        EnforceKioskMode();
        screenTimeout.RestartTimer(SCREEN_TIMEOUT_PERIOD_MS);

        return super.dispatchTouchEvent(ev);
    }


    /**
     * Handles engine replies on "ACTION KEYPAD ACTIVITIES"; one intent may carry several extras,
     * and each block below checks for its own extra independently and in this order, so options
     * stored here are already present when an arm-state update in the same intent is judged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            KeypadEngineService.KeypadEngineState kes = (KeypadEngineService.KeypadEngineState) intent.getSerializableExtra("MSG_KEYPAD_ENGINE_STATE");
            if (null != kes)
            {
                // The first state builds the stored object from the received one, and that state
                // and every later one are then merged in by updateKeypadEngineState.
                if (null == keypadEngineState)
                    keypadEngineState = new KeypadEngineService.KeypadEngineState(kes);

                // Lost keypad communication sends the user back to the main screen, but the state
                // is still merged and the rest of the intent is still processed.
                if(!kes.is_keypadCommunicating())
                {
                    ReturnToMainActivity(MainActivity.MAIN_INTENT_NO_ACTION);
                }
                keypadEngineState.updateKeypadEngineState(kes);
            }//End if an updated keypad engine state is received.

            KeypadOptions kpdOptions = (KeypadOptions) intent.getSerializableExtra("MSG_KEYPAD_OPTIONS");
            if( null != kpdOptions )
            {
                if( null == keypadOptions )
                    keypadOptions = new KeypadOptions(kpdOptions);

                keypadOptions.updateKeypadOptions(kpdOptions);

                // Each options update triggers a partition request, and the reply, handled below,
                // is what builds the list view.
                RequestUserPartitionList(context);
            }

            List<Violation> violations =  (List<Violation>) intent.getSerializableExtra("MSG_ARMING_VIOLATIONS");
            if(null != violations)
            {
                // A new list replaces the old one; an adapter that is already built keeps showing
                // the old list until the next partition reply rebuilds it.
                violationsList = violations;
            }//End if there are violations to display.

            // On an authentication lockout, the arming attempt is abandoned and MainActivity is
            // brought back with the lock-screen request.
            if( true == intent.getBooleanExtra("MSG INVALID AUTHENTICATION LOCKOUT", false) )
            {
                AbandonArmingAttempt();
                ReturnToMainActivity(MainActivity.MAIN_INTENT_LOCK_SCREEN);
            }

            ArrayList<Violation> violationsToByPass = ( ArrayList<Violation> )intent.getSerializableExtra("MSG BYPASS VIOLATION UPDATE");
            if(null != violationsToByPass)
            {
                // An engine bypass report counts as activity. Matching uses Violation.equals, so
                // only entries equal to a reported one are flagged, and reported entries that are
                // not in this list are ignored.
                screenTimeout.RestartTimer(SCREEN_TIMEOUT_PERIOD_MS);

                boolean displayCleanup = false;
                for(Violation v : violationsToByPass)
                {
                    for(Violation v2 : violationsList)
                    {
                        if( v2.equals(v) )
                        {
                            v2.set_violationBypassed(true);
                            displayCleanup = true;
                            break;
                        }//End if violation actually in our list.
                    }//End for each violation in our current violation list
                }//End for each violation that has been bypassed

                //Look for any violations bypassed that need to have partition violation removed
                for(Violation bypassViolation : violationsToByPass )
                {
                    // Turns false when any violation in the same partition is already
                    // partition-bypassed, when the reported violation is parent level, or when a
                    // point-level violation in that partition is still unbypassed. Example:
                    // partition 3 has points A and B; A is reported bypassed while B is not, so B
                    // makes it false; once B is also reported, both are bypassed and it stays
                    // true. A reported violation whose partition has no rows here leaves it true.
                    boolean testVal = true;
                    for(Violation v : violationsList )
                    {
                        if(    (v.get_pointPartitionNumber() == bypassViolation.get_pointPartitionNumber())
                            && (   (true == v.is_PartitionBypassed())
                                    || (true == bypassViolation.is_parentLevel())
                                    || ((false == bypassViolation.is_parentLevel()) && ((false == v.is_parentLevel()) && (v.get_pointPartitionNumber() == bypassViolation.get_pointPartitionNumber()) && (false == v.is_violationBypassed()) ) )
                               )
                          )
                        {
                            testVal = false;
                            break;
                        }
                    }

                    if(testVal)
                    {
                        // Marks every point-level violation of that partition as
                        // partition-bypassed; parent rows are left as they are.
                        for(Violation v2 : violationsList )
                        {
                            if( (v2.get_pointPartitionNumber() == bypassViolation.get_pointPartitionNumber()) && (false == v2.is_parentLevel()) )
                            {
                                v2.set_PartitionBypassed(true);
                            }
                        }
                        displayCleanup = true;
                    }
                }//End for each bypassed violation

                if(displayCleanup)
                {
                    if(customAdapter != null)
                        customAdapter.notifyDataSetChanged();
                }

                //Finish once every violation has been bypassed.
                if( 0 == GetAllUnbypassedViolations().size() )
                {
                    // Returns RESULT_OK to the launching activity, while the back button returns
                    // RESULT_CANCELED.
                    FinishWithResult(RESULT_OK);
                }
            }//End if a violations that need to be bypassed have been identified.

            List<Partition> partitions = (List<Partition>)intent.getSerializableExtra("MSG_PARTITION_INFO");
            if( null != partitions )
            {
                // Each reply rebuilds the adapter from the current lists; an empty violation list
                // builds nothing and logs nothing.
                partitionList = partitions;
                if(null != violationsList)
                {
                    if(violationsList.size() > 0)
                    {
                        DisplayViolationList();
                    }
                }
                else
                {
                    Log.w( TAG, "Msg Rcvr: Received requested list of partition info, but we have no violations to display!" );
                }
            }//End if we just received the requested partition info list.

            if( true == intent.getBooleanExtra("MSG USER VERIFIED", false) )
            {
                // myUserAuth is set by sendUserCode before the code is broadcast. After
                // verification the engine's current user is checked again, and a user still at or
                // below UserInfo.ARM_DISARM outside a duress session is refused with a 2000 ms
                // message instead of the bypass.
                if( UserAuthenticationRequest.USER_AUTH_TYPE_BYPASS == myUserAuth.get_authenticationType() )
                {
                    if(    (keypadEngineState.getCurrentUser().getSystemUserLevel() <= UserInfo.ARM_DISARM)
                        && (false == keypadEngineState.is_DuressSessionActive())
                      )
                    {
                        ShowModalMessageDisplay("", getString(R.string.invalid_authorization), 2000, false);
                    }//End if user does not have sufficient authority to execute a bypass.
                    else
                    {
                        SendViolationBypassRequest();
                    }//End else the user has valid authority

                }//End if authentication was succesful and they want to bypass violations
                else
                {
                    Log.w( TAG, "Msg Rcvr: "+String.format("Provided user is authenticated but auth. type of %s doesn't make sense", myUserAuth.get_authenticationTypeFriendly()) );
                }
            }//End if the authentication was successful

            if( true == intent.getBooleanExtra("MSG USER NOT VERIFIED", false) )
            {
                // A failed code shows a 2000 ms message, and the user can press bypass again to
                // retry.
                ShowModalMessageDisplay("", getString(R.string.usr_msg_id_not_verified), 2000, false);
            }//End if the authentication was not successful

            InstallationDescriptor iDesc = ( InstallationDescriptor )intent.getSerializableExtra("MSG INSTALL PACKET");
            if(null != iDesc)
            {
                screenTimeout.RestartTimer(SCREEN_TIMEOUT_PERIOD_MS);

                // The descriptor is kept for ApplicationInstaller, which OnTimeout runs when the
                // timer tagged for install expires; meanwhile the update message is shown.
                _iDesc = iDesc;
                _fwUpdateSysRestart = new Timeout(ViolationsBypassActivity.this, APPLICATION_INSTALL_TIME_VAL, TIMER_TAG_APPLICATION_INSTALL);
                NotifyUserOfKeypadUpdate(true);
            }

            if(true == intent.getBooleanExtra("MSG INSTALL PACKAGE COMPLETE", false))
            {
                NotifyUserOfKeypadUpdate(false);
            }

            if( true == intent.getBooleanExtra("MSG KEYPAD COMMS FAILED", false) )
            {
                ReturnToMainActivity(MainActivity.MAIN_INTENT_NO_ACTION);
            }

            ArmStateUpdate armStateUpdate = (ArmStateUpdate) intent.getSerializableExtra("MSG_ARMSTATE_UPDATE");
            // Ignored until options are known, since the partition test needs this keypad's own
            // partition number.
            if( (null != armStateUpdate) && (null != keypadOptions) )
            {
                if (armStateUpdate.get_partitionList().PartitionNumIsInList(keypadOptions.get_myPartitionNumber()))
                {
                    // When a prepare qualifier comes with an armed or occupied state, MainActivity
                    // is asked to show its arming message; an armed qualifier with such a state
                    // returns to the main screen without a message.
                    if (    ((ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_TO_ARM == armStateUpdate.get_qualifier())
                            || (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_DELAY == armStateUpdate.get_qualifier())
                            || (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_NODELAY == armStateUpdate.get_qualifier()))
                            && (armStateUpdate.ArmStateIsArmedOrOccupied())
                        )
                    {
                        ReturnToMainActivity(MainActivity.MAIN_INTENT_ARMING_MSG);
                    } else if ((ArmStateUpdate.PARTITION_ARMING_QUALIFIER_ARMED == armStateUpdate.get_qualifier()) && (armStateUpdate.ArmStateIsArmedOrOccupied()))
                    {
                        //Arm state changed without action on this screen, so return to the main screen.
                        ReturnToMainActivity(MainActivity.MAIN_INTENT_NO_ACTION);
                    }
                }//partition the user belongs to has changed armed state.
            }//End if arming state update available

        }//End of onReceive(...)
    };//End of mMessageReceiver.


    /**
     * Builds a fresh adapter from the current violation and partition lists each time partition
     * info arrives; flag changes made in this activity show up when notifyDataSetChanged is called
     * on it.
     */
    void DisplayViolationList()
    {
        ListView listView = (ListView) findViewById(R.id.partitionViolationList);

        customAdapter = new CustomAdapter(listView.getContext(), violationsList, partitionList);

        listView.setAdapter(customAdapter);
    }


    /**
     * Cancels arming in the engine and returns RESULT_CANCELED to the launcher, whereas
     * HomeButtonPress goes straight to MainActivity.
     */
    public void BackButtonPress(View view)
    {
        AbandonArmingAttempt();
        FinishWithResult(RESULT_CANCELED);
    }


    public void HomeButtonPress(View view)
    {
        //go back to the main activity from here.
        AbandonArmingAttempt();
        ReturnToMainActivity(MainActivity.MAIN_INTENT_NO_ACTION);
    }


    /**
     * Needs keypadEngineState from an earlier engine broadcast.
     */
    public void ViolationBypassButtonPress(View view)
    {
        //Users at level 2 or below outside a duress session must enter a code before the bypass is sent.
        if(    (keypadEngineState.getCurrentUser().getSystemUserLevel() <= UserInfo.ARM_DISARM)
            && (!keypadEngineState.is_DuressSessionActive())
         )
        {
            // This purpose string must match the case in sendUserCode, or the entered code is only
            // logged and never sent.
            ShowNumberPadDialog("EXECUTING BYPASS VIOLATIONS");
        }
        else
        {
            SendViolationBypassRequest();
        }
    }


    /**
     * Checking the box marks every row fully checked. Unchecking clears unbypassed parent rows
     * completely and, for other rows, clears only the flags whose bypass has not happened.
     * Example: a point that is already bypassed, in a partition that is not partition-bypassed,
     * keeps its child check but loses its parent check.
     */
    public void SelectAllCheckboxPress(View view)
    {
        boolean checked_status = selectAll_CheckBox.isChecked();
        for(Violation v : violationsList)
        {
            if(!checked_status)
            {
                /* if alarm is a partition alarm */
                if (v.is_parentLevel() && !v.is_violationBypassed())
                {
                    v.set_childChecked(false);
                    v.set_parentChecked(false);
                }
                else
                {
                    if(!v.is_violationBypassed()) { v.set_childChecked(false); }
                    if(! v.is_PartitionBypassed()) {v.set_parentChecked(false);}
                }
            }//End if checkbox has been unchecked
            else
            {
                v.set_childChecked(true);
                v.set_parentChecked(true);
            }//End if checkbox just changed to checked
        }//End for each violation

        if(customAdapter != null)
        {
            customAdapter.notifyDataSetChanged();
        }
    }//End SelectAllCheckboxPress(...)


    /**
     * Tells the engine to drop the current arming attempt; called on the back, home, timeout and
     * lockout exits.
     */
    private void AbandonArmingAttempt()
    {
        Intent intent = new Intent("ACTION KEYPAD ENGINE");
        intent.putExtra("MSG ABANDON ARMING", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast( intent );
    }


    /**
     * Only checked rows that are not yet bypassed are sent, as one list; with none, no broadcast
     * is made. Flags are set only when the engine's MSG BYPASS VIOLATION UPDATE comes back, not
     * here.
     */
    private void SendViolationBypassRequest()
    {
        List<Violation> violationsToBypass = GetSelectedUnbypassedViolations();

        if( 0 < violationsToBypass.size() )
        {
            Intent intent = new Intent("ACTION KEYPAD ENGINE");
            // The cast holds because GetSelectedUnbypassedViolations builds an ArrayList.
            intent.putExtra("MSG BYPASS VIOLATIONS", (Serializable) violationsToBypass);
            LocalBroadcastManager.getInstance(this).sendBroadcast( intent );
        }
    }


    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and closes the
     * activities above it, instead of stacking a new one. NO_ACTION sends no extra at all, and
     * this screen finishes either way.
     */
    private void ReturnToMainActivity(byte msgType)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
                         Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if( msgType != MainActivity.MAIN_INTENT_NO_ACTION )
            intent.putExtra("MAIN_ACTIVITY_LOAD_NEW_INTENT", msgType);
        startActivity(intent);

        finish();
    }


    //Pull up the Number Pad Dialog so the user can enter a code:
    public void ShowNumberPadDialog(String dialogPurpose)
    {
        // The buttons stay disabled until OnCloseNumberPadDialog re-enables them through
        // EnableButtonsOnDialogClose.
        SetActionButtonsEnabled(false);
        SetNavigationButtonsEnabled(false);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction dft = fm.beginTransaction();
        Fragment numberPadDialogFragment = new NumberPadDialog(this, dialogPurpose);
        // This tag lets ShowModalMessageDisplay find and dismiss the pad before it shows a
        // message.
        dft.add(numberPadDialogFragment, "NUMBERPAD DIALOG TAG");
        dft.commit();//Shows dialog window
    }//End ShowNumberPadDialog(String)


    /**
     * Touches inside the number pad dialog also restart the inactivity period, so typing a code
     * does not let the screen time out.
     */
    @Override
    public void InformOfTouchEvent()
    {
        EnforceKioskMode();//Ensures system UI remains hidden, even if user accesses using function buttons
        screenTimeout.RestartTimer(SCREEN_TIMEOUT_PERIOD_MS);
    }


    private UserAuthenticationRequest myUserAuth;
    /**
     * Called with the entered code and the purpose string given to ShowNumberPadDialog. A code
     * that is not a plain integer, such as "12a4", leaves userId at 0, and the request is still
     * sent. Only the bypass purpose builds a request; it is kept in myUserAuth so the MSG USER
     * VERIFIED reply can check its type, and it is stored under its own GetKeyID.
     */
    @Override
    public void sendUserCode(String userCode, String requester)
    {
        boolean requestSuccessful = false;

        Integer userId = 0;

        try
        {
            userId = Integer.parseInt(userCode);
        } catch (NumberFormatException e) {
            //Don't update userID.
        }

        catch(Exception ex){ return; }

        Intent intent = new Intent("ACTION KEYPAD ENGINE");

        switch( requester )
        {
            case "EXECUTING BYPASS VIOLATIONS":

                myUserAuth = new UserAuthenticationRequest( userId );
                myUserAuth.set_authenticationType(UserAuthenticationRequest.USER_AUTH_TYPE_BYPASS);
                intent.putExtra(myUserAuth.GetKeyID(), myUserAuth);

                requestSuccessful = true;
                break;

            default:
                Log.w( TAG, "sendUserCode: Received unexpected requester: " + requester );
                break;
        }//End case: of requester


        if(requestSuccessful)
        {
            _authenticationReason = requester;
            LocalBroadcastManager.getInstance(this).sendBroadcast( intent );
        }

    }//End sendUserCode()


    @Override
    public void OnCloseNumberPadDialog() { EnableButtonsOnDialogClose(); }


    /**
     * Dismisses the number pad first, then shows a ModalMessageBox under a fixed tag, unless a
     * visible one with the same text is already up, so repeated identical replies do not stack.
     * With dismissExisting false, a different message already shown is left in place and the new
     * one is added as well. The buttons stay disabled until the box reports its close.
     */
    private void ShowModalMessageDisplay(String Title, String Message, int timeoutTime_ms, boolean dismissExisting)
    {
        Fragment dialogFragment;
        FragmentManager fm = getSupportFragmentManager();
        DismissDialog("NUMBERPAD DIALOG TAG");
        dialogFragment = fm.findFragmentByTag("MESSAGE_DIALOG_TAG");

        boolean modMsgBoxExists = false;
        if(dialogFragment != null)
        {
            try
            {
                if( true == dialogFragment.isVisible() )
                {
                    if( true == Message.contentEquals( ((ModalMessageBox) dialogFragment).get_dialog_Message() ) )
                    {
                        modMsgBoxExists = true;//Looks to already be displayed.
                    }
                }
            }catch (Exception ex){//Any failure here is treated as no matching dialog being shown.
            }

        }

        if(false == modMsgBoxExists)
        {
            if(dismissExisting) {DismissDialog("MESSAGE_DIALOG_TAG");}

            SetActionButtonsEnabled(false);
            SetNavigationButtonsEnabled(false);
            FragmentTransaction dft = fm.beginTransaction();
            Fragment modalMessageDialog = new ModalMessageBox(  this,
                    timeoutTime_ms,
                    100,
                    Title,
                    Message);
            dft.add(modalMessageDialog, "MESSAGE_DIALOG_TAG");
            dft.commit();//Shows dialog window
        }
    }//End ShowModalMessageDisplay(...)


    @Override
    public void OnCloseMessageBoxDialog() { EnableButtonsOnDialogClose(); }


    private void DismissDialog(String fragmentTag)
    {
        // Dismiss the dialog fragment with the given tag, if one is present.
        FragmentManager fm = getSupportFragmentManager();
        Fragment dismissable = fm.findFragmentByTag(fragmentTag);
        if(dismissable != null)
        {
            // Every fragment stored under the tags passed here must be a DialogFragment for this
            // cast to hold.
            DialogFragment df = (DialogFragment)dismissable;
            df.dismiss();
        }
    }


    private void EnableButtonsOnDialogClose()
    {
        //Once at most the closing dialog fragment remains, make sure all the relevant buttons are enabled.
        if( 1 >= getSupportFragmentManager().getFragments().size() )
        {
            SetActionButtonsEnabled(true);
            SetNavigationButtonsEnabled(true);
        }
    }


    /**
     * Runs when the install timer expires. On success the update message stays visible until MSG
     * INSTALL PACKAGE COMPLETE hides it; on failure the engine is told and the message is hidden
     * at once.
     */
    void ApplicationInstaller()
    {
        if( null == _iDesc )
        {
            return;
        }
        if( !InstallationUtils.getInstance().InstallPackageAndLaunch(_iDesc, getApplicationContext()) )
        {
            Log.e( TAG, "Installation attempt failed.");

            Intent intent = new Intent("ACTION KEYPAD ENGINE");
            intent.putExtra("MSG PKG INSTALLATION FAILED", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast( intent );

            NotifyUserOfKeypadUpdate(false);
        }
    }//End of ApplicationInstaller(...)


    @Override
    public void OnTimeout(String callbackId)
    {
        switch(callbackId)
        {
            //No interaction before the screen timeout: cancel the current arming attempt and
            //  return to the main screen.
            case TIMER_TAG_VIOLATION_BYPASS_TIMEOUT:
                AbandonArmingAttempt();
                ReturnToMainActivity(MainActivity.MAIN_INTENT_NO_ACTION);
                break;

            case TIMER_TAG_APPLICATION_INSTALL:
                ApplicationInstaller();
                break;

            default:
                // Tags not handled here go to the KioskActivity handler.
                super.OnTimeout(callbackId);
        }//End selection on timer's ID
    }


    private void FinishWithResult(int resultCode)
    {
        final Intent closeWithResultIntent = new Intent();
        // The extra is 1 on every call, so only resultCode tells the outcomes apart.
        closeWithResultIntent.putExtra("result", 1);
        setResult(resultCode, closeWithResultIntent);
        finish();
    }


    private void RequestUserPartitionList(Context context)
    {
        /*
         * A toggle arming attempt only needs this keypad's partition description;
         * otherwise request the user's partition list.
         */
        Intent intent = new Intent("ACTION KEYPAD ENGINE");

        if(armingIsToggle)
        {
            // Needs keypadOptions, which the receiver sets just before calling this method; the
            // reply comes back as MSG_PARTITION_INFO.
            intent.putExtra("MSG GET PARTITION DESC", keypadOptions.get_myPartitionNumber());
        }
        else
        {
            intent.putExtra("MSG GET USER PARTITION LIST", true);
        }
        LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
    }//End RequestUserPartitionList(...)


    private List<Violation> GetAllUnbypassedViolations()
    {
        List<Violation> retList= new ArrayList<Violation>();
        // An empty result is what ends the screen with RESULT_OK after a bypass update.
        for(Violation v : violationsList) if(!v.is_violationBypassed()) retList.add(v);

        return retList;
    }//End GetAllUnbypassedViolations()


    private List<Violation> GetSelectedUnbypassedViolations()
    {
        List<Violation> retList= new ArrayList<Violation>();
        // Selection is read from the child check flag alone; rows already bypassed are skipped
        // even while still checked, so they are never sent twice.
        for(Violation v : violationsList) if( true==v.is_childChecked() ) { if(!v.is_violationBypassed()) retList.add(v);}

        return retList;
    }


    private void SetActionButtonsEnabled(boolean toggleToOn)
    { findViewById(R.id.bypassButton).setEnabled(toggleToOn); }


    private void SetNavigationButtonsEnabled(boolean toggleToOn)
    { findViewById(R.id.homeButton).setEnabled(toggleToOn); }


    @Override
    public void OnViolationListChange(int position, boolean checked, String partition, boolean parent)
    {
        // Recomputes three flags from every row. checkAllStatus stays true only if every row is
        // child-checked. black_status stays true only if every row under the given header string
        // is child-checked, or every row at all when the changed row is parent level.
        // partitionBypass_status stays true only if the changed row is a point and no unbypassed
        // point shares its partition number.
        boolean checkAllStatus = true;
        boolean black_status = true;
        boolean partitionBypass_status = true;

        byte partitionNumber = violationsList.get(position).get_pointPartitionNumber();

        for (Violation v : violationsList)
        {
            if (!v.is_childChecked())
            {
                if ( (true == violationsList.get(position).is_parentLevel())
                    || (0 == partition.compareTo(v.get_headerString())) )
                {
                    checkAllStatus = false;
                    black_status = false;
                }
                else
                {
                    checkAllStatus = false;
                }
            }//End if child has not been checked.

            /*
             * The partition only counts as bypassed when the changed row is not a parent
             * and no unbypassed point violation remains in that partition.
             */
            if( (violationsList.get(position).is_parentLevel())
                || (   (v.get_pointPartitionNumber() == partitionNumber)
                    && (!v.is_parentLevel())
                    && (!v.is_violationBypassed())    ) )
            {
                partitionBypass_status = false;
            }

            // Flags only ever turn false, so once all three are false no later row can change the
            // outcome.
            if( ! (partitionBypass_status || checkAllStatus || black_status) ) break;

        }//End for each violation in list.

        // partitionBypass_status can be true only for a point row, so this runs exactly when the
        // changed row is a point. Example: rows A and B share a header and the user checks A while
        // B is unchecked; black_status is false, so both lose their parent check, and checking B
        // as well sets both back.
        if(partitionBypass_status || ! violationsList.get(position).is_parentLevel() )
        {
            for (Violation va : violationsList)
            {
                if (0 == partition.compareTo(va.get_headerString()))
                {
                    if(!violationsList.get(position).is_parentLevel())
                    {
                        va.set_parentChecked(black_status);
                    }
                }//End if partition strings are the same

                if( partitionBypass_status && (va.get_pointPartitionNumber() == partitionNumber) && ! va.is_parentLevel() )
                {
                    va.set_PartitionBypassed(true);
                }
            }//End for each violation
        }//If parent flag == false, or all violations have been bypassed.

        customAdapter.notifyDataSetChanged();
        // The select-all box follows the rows, so it unchecks as soon as any row is unchecked.
        selectAll_CheckBox.setChecked(checkAllStatus);
    }//End OnViolationListChange(...)


    void NotifyUserOfKeypadUpdate(boolean displayOnFlag)
    {
        final View pleaseWaitMsg = findViewById(R.id.textViewKeypadUpdatingMessage);
        // VISIBLE shows the please-wait text, and GONE hides it and frees its layout space.
        if(displayOnFlag)
        {
            pleaseWaitMsg.setVisibility(View.VISIBLE);
        }
        else
        {
            pleaseWaitMsg.setVisibility(View.GONE);
        }
    }


}//End public class ViolationsBypassActivity
