package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmStateUpdate;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InstallationDescriptor;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InstallationUtils;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.PartitionList;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.KeypadOptions;

import java.util.ArrayList;

/**
 * Lists the arming violations sent by the keypad engine. The screen closes on 60 s of inactivity,
 * when keypad communication stops, or when this keypad's partition reaches armed.
 */
public class ViolationsListActivity extends KioskActivity implements Timeout.TimerExpired {
	// ---------- STATIC members -------------
	private static final long SCREEN_TIMEOUT_PERIOD_MS = 60000;		// Inactivity period before this screen closes (ms)
	/**
	 * Milliseconds between an install-package message and the install attempt. The update notice
	 * is shown first, so it stays visible for at least 3 s before installing starts.
	 */
	private static final int APPLICATION_INSTALL_TIME_VAL = 3000;	// The timeout period for starting the application installation process
	public static final short LIST_VIEW_NUM_VISIBLE_ITEMS = 10;

    private static final String ARMING_MESSAGE_TAG = "ARMING MSG";
	private static final String TIMER_TAG_VIOLATION_LIST_TIMEOUT = "violation list timeout";	// For the list that will exit the violation list activity
	private static final String TIMER_TAG_APPLICATION_INSTALL = "application install started"; 	// For the application installation timeout
	
	
	private KeypadOptions keypadOptions;
	
	// -------- Local Members ------------
	private String TAG;
	private Timeout screenTimeout;									// locally tracks the screen activity
	/**
	 * The adapter holds this same list, so it is refilled in place and never reassigned.
	 */
	private ArrayList<Violation> violationsList = new ArrayList<>();

	// ------ Fw Update members --------------
	private Timeout _fwUpdateSysRestart;
	private InstallationDescriptor _iDesc;
	
	// ------ UI mangement members -------------
	private int prevListViewTopIndex = 0;
	ArrayAdapter<Violation> violationListAdapter;
	ListView violationListView;	

	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_violations_list);
		
        TAG = this.getClass().getSimpleName();
        // Each RestartTimer call in onResume, on focus gain, on every touch and on each violation
        // or install message pushes this 60 s deadline back.
        screenTimeout = new Timeout(this, SCREEN_TIMEOUT_PERIOD_MS, TIMER_TAG_VIOLATION_LIST_TIMEOUT);				// Init the ScreenTimeOut
	    }
	
	 @Override
	protected void onResume() {
		super.onResume();
		// Register receiver with the local broadcaster
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("ACTION KEYPAD ACTIVITIES"));
        
        // Tell the engine we are in the violation list activity to allow for the violation list population
        Intent engineIntent = new Intent("ACTION KEYPAD ENGINE");
        // Both flags go in one broadcast. The arm-state handling in the receiver does nothing
        // until keypad options have arrived.
        engineIntent.putExtra("MSG START VIOLATION LIST", true);
        engineIntent.putExtra("MSG GET KEYPAD OPTIONS", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(engineIntent);
        
        // EMPTY MESSAGE list constructor
        violationListAdapter = new ViolationListScreenAdapter(this, violationsList);
        violationListView = (ListView) this.findViewById(R.id.violation_ListView);
        violationListView.setAdapter(violationListAdapter);
        violationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Ignore this one
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Request the next set of items from the engine
				if (firstVisibleItem != prevListViewTopIndex)
		        {
					prevListViewTopIndex = firstVisibleItem;
					short top = (short)violationListView.getFirstVisiblePosition();
					Intent intent = new Intent("ACTION KEYPAD ENGINE");
					intent.putExtra("MSG GET VIOLATION LIST", top);
					LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
		        }
			}
		});
        
        // Start the screen timeout period
		screenTimeout.RestartTimer(SCREEN_TIMEOUT_PERIOD_MS);
	}
	
	/**
	 * The engine is told to stop sending the list before the receiver is unregistered. The
	 * inactivity timer is cancelled so it cannot finish the activity while paused.
	 */
	@Override
	protected void onPause() {
		// Inform the engine that the violation list no longer needs to be kept updated
        Intent engineIntent = new Intent("ACTION KEYPAD ENGINE");
        engineIntent.putExtra("MSG STOP VIOLATION LIST", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(engineIntent);
        
		
		// Unregister since this activity is not visible anymore
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        
        // Don't process timers anymore while paused
		screenTimeout.CancelTimer();
		// Dismiss installation message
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
	public void onWindowFocusChanged(boolean hasFocus)
	{
				super.onWindowFocusChanged(hasFocus);
				// Disable KioskMode
				EnforceKioskMode(false);
				
				if (true == hasFocus)
					// Start the screen timeout period
					screenTimeout.RestartTimer(SCREEN_TIMEOUT_PERIOD_MS);
	}
	
	public void violationListHomeButtonPressed(View view) {
		this.finish();
	}
	
	 /**
	  * Runs when the install delay timer fires. With no descriptor it does nothing. On failure the
	  * engine is told at once and the notice is hidden. On success the notice stays until an
	  * install-complete message or onPause.
	  */
	 void ApplicationInstaller()
	    {
	 	   if (null == _iDesc)
	 		  return;
	 	   
	 	// Start the installation
			if (false == (InstallationUtils.getInstance().InstallPackageAndLaunch(_iDesc, getApplicationContext())))
				{ // installation did not succeed
					Log.e(TAG, "Installation attempt failed.");
					
					// Immediately alert the engine of failure
					Intent engineIntent = new Intent("ACTION KEYPAD ENGINE");
					engineIntent.putExtra("MSG PKG INSTALLATION FAILED", true);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(engineIntent);
					
					// Dismiss installation message
					NotifyUserOfKeypadUpdate(false);
				}
	    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		EnforceKioskMode();
		// Every touch, including list scrolling, counts as activity.
		screenTimeout.RestartTimer(SCREEN_TIMEOUT_PERIOD_MS);						// Restart the screen timeout period
		
		return super.dispatchTouchEvent( ev );
	}
	
	
	@Override
    public void OnTimeout(String timerTag)
    {
 	   // Timers are told apart by tag. Tags not handled here go to the base class.
 	   switch (timerTag)
 	   {
 	   case TIMER_TAG_VIOLATION_LIST_TIMEOUT:
 		   this.finish();
 		   break;
 	   
 	   case TIMER_TAG_APPLICATION_INSTALL:
 		   // Real application installation now
				ApplicationInstaller();
				break;
 	   
 	   default:
 		   super.OnTimeout(timerTag);
 		   break;
 	   }
    }
	
	/**
	 * One intent may carry several extras, and each is checked on its own. keypadOptions is stored
	 * after the arm-state block, so an arm-state update in the same intent as the first options is
	 * ignored.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//extract our message from intent
			ArrayList<Violation> voilationMessages =
					(ArrayList<Violation>)intent.getSerializableExtra("MSG_ARMING_VIOLATIONS");
		
			if (null != voilationMessages)
			{
				// Restart the screen timeout period
				screenTimeout.RestartTimer(SCREEN_TIMEOUT_PERIOD_MS);
                // Identical content skips the redraw, but the timeout above has already been
                // restarted.
                if (!violationsList.equals(voilationMessages)) {
                    violationsList.clear();
                    violationsList.addAll(voilationMessages);

                    if (null != violationListAdapter)
                        violationListAdapter.notifyDataSetChanged();
                }
			}
			
			KeypadEngineService.KeypadEngineState engineState = (KeypadEngineService.KeypadEngineState)intent.getSerializableExtra("MSG_KEYPAD_ENGINE_STATE");
			// Only an engine state that says communication has stopped closes the screen. A
			// missing state is ignored.
			if ((null != engineState) && (false == engineState.is_keypadCommunicating())) {
				ViolationsListActivity.this.finish();
			}
			
			// See if this is a new installation package message
    	   InstallationDescriptor iDesc = (InstallationDescriptor)intent.getSerializableExtra("MSG INSTALL PACKET");
    	   if (null != iDesc)
    	   {
    		   // Reset our screen timeout again
    		   screenTimeout.RestartTimer(SCREEN_TIMEOUT_PERIOD_MS);
    		   
    		   NotifyUserOfKeypadUpdate(true);
    		   
    		   // Only the latest descriptor is kept. A second package message replaces it and
    		   // creates a new delay timer.
    		   _iDesc = iDesc;
    		   // Start the installation delay timer
    		   _fwUpdateSysRestart = new Timeout(ViolationsListActivity.this, APPLICATION_INSTALL_TIME_VAL, TIMER_TAG_APPLICATION_INSTALL);
    	   }
    	   
    	   // See if the package installation has completed
    	   boolean installationComplete = intent.getBooleanExtra("MSG INSTALL PACKAGE COMPLETE", false);
    	   if (true == installationComplete)
    	   {
				// Dismiss installation message
				NotifyUserOfKeypadUpdate(false);
    	   }

            ArmStateUpdate armStateUpdate = (ArmStateUpdate)intent.getSerializableExtra(ArmStateUpdate.EXTRA_ID_MSG_ARMSTATE_UPDATE);
            if ((null != armStateUpdate) && (null != keypadOptions)) {
                PartitionList localPartitions = armStateUpdate.get_partitionList();
                // Updates that do not include this keypad's partition number are ignored.
                if (localPartitions.PartitionNumIsInList(keypadOptions.get_myPartitionNumber())) {
                    // A prepare qualifier with a new state of armed or occupied shows the wait
                    // message. The tag lookup keeps repeated updates from stacking several
                    // dialogs.
                    if (((armStateUpdate.get_qualifier() == ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_TO_ARM) ||
                            (armStateUpdate.get_qualifier() == ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_NODELAY) ||
                            (armStateUpdate.get_qualifier() == ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_DELAY)) && (armStateUpdate.ArmStateIsArmedOrOccupied())) {
                        if (getSupportFragmentManager().findFragmentByTag(ARMING_MESSAGE_TAG) == null) {
                            ModalMessageBox pleaseWaitMsg;
                            pleaseWaitMsg = new ModalMessageBox(null, 1540000, (byte) 10, " ", getString(R.string.please_wait_while_arming));

                            pleaseWaitMsg.show(getSupportFragmentManager(), ARMING_MESSAGE_TAG);
                        }
                    } else if (armStateUpdate.get_qualifier() == ArmStateUpdate.PARTITION_ARMING_QUALIFIER_REVIVE_ARM_STATE) {
                        // Dismiss the arming message
                        ModalMessageBox abortDialog = (ModalMessageBox) getSupportFragmentManager().findFragmentByTag(ARMING_MESSAGE_TAG);
                        if (abortDialog != null) {
                            abortDialog.dismiss();
                        }
                    } else if (armStateUpdate.get_qualifier() == ArmStateUpdate.PARTITION_ARMING_QUALIFIER_ARMED && armStateUpdate.ArmStateIsArmedOrOccupied()) {
                        // Arming completed successfully, leave the violation list
                        finish();
                    }
                }
            }

			//extract our message from intent
			KeypadOptions msgKeypadOptions =
					(KeypadOptions)intent.getSerializableExtra("MSG_KEYPAD_OPTIONS");
			// Options persist until a later message carries new ones. Messages without options
			// leave them unchanged.
			if (null != msgKeypadOptions)
				keypadOptions = msgKeypadOptions;
			
		    if(true == intent.getBooleanExtra("MSG KEYPAD COMMS FAILED", false))
		    {
		    	// Immediately finish here
		    	ViolationsListActivity.this.finish();
		    }
		}
	};

	   void NotifyUserOfKeypadUpdate(boolean on)
	   {
		   // GONE frees the message's layout space instead of leaving a blank gap.
		   View userMessage = (View) ViolationsListActivity.this.findViewById(R.id.textViewKeypadUpdatingMessage);
		   if (on)
			   userMessage.setVisibility(View.VISIBLE);
		   else
			   userMessage.setVisibility(View.GONE);
	   }
	
}
