package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Annunciation;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmStateUpdate;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmingRequest;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InstallationDescriptor;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InstallationUtils;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.PartitionList;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.UserAuthenticationRequest;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.KeypadOptions;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends KioskActivity implements
		NumberPadDialog.NumberPadDialogListener,
		NumberPadDialog.MyDialogListener,
		NumberPadDialog.NumberPadTouchListener,
		ModalMessageBox.MyDialogListener,
		CountdownDialog.OnFragmentInteractionListener,
		Timeout.TimerExpired {

	private static final int SERVICE_CHECK_PERIOD_NORMAL = 2500;
	private static final int SERVICE_CHECK_PERIOD_LONG = 7500;
	private static final String TIMER_TAG_SERVICE_CHECK = "engine service check";
	private static final String TIMER_TAG_COMMS_TEST_DELAY_START = "comms test delay start";
    private static final String TIMER_TAG_APPLICATION_INSTALL = "application install started";
	private static final int CS_COMMS_TEST_MAX_TIME = 5000;
	private static final int CS_COMMS_TEST_DELAY_START = 1000;
    private static final int APPLICATION_INSTALL_TIME_VAL = 3000;
    static final String EXECUTING_ARM_ADVANCED = "EXECUTING ADVANCED ARMING";
    public static final String EXECUTING_ARM_TOGGLE = "EXECUTING ARM TOGGLE";
    public static final String EXECUTING_OCCUPIED_EXIT_COUNTDOWN = "EXECUTING OCCUPIED EXIT COUNTDOWN";
    public static final String EXECUTING_ARMING_EXIT_COUNTDOWN = "EXECUTING ARMING EXIT COUNTDOWN";
    public static final String EXECUTING_ENTRY_COUNTDOWN = "EXECUTING ENTRY COUNTDOWN";
    public static final String COUNTDOWN_DIALOG_TAG = "COUNTDOWN_DIALOG_TAG";
	public static final String MESSAGE_DIALOG_TAG = "MESSAGE_DIALOG_TAG";
    public static final String NUMBERPAD_DIALOG_TAG = "NUMBERPAD DIALOG TAG";
    public static final String MESSAGE_DIALOG_LOCK_TAG = "MESSAGE_DIALOG_LOCK_TAG";
	public static final String MAIN_ACTIVITY_LOAD_NEW_INTENT = "MAIN_ACTIVITY_LOAD_NEW_INTENT";
	/**
	 * Values for the MAIN_ACTIVITY_LOAD_NEW_INTENT byte extra read in onNewIntent. Only 1 and 2
	 * show a message.
	 */
	public static final byte MAIN_INTENT_NO_ACTION = 0;
	public static final byte MAIN_INTENT_LOCK_SCREEN = 1;
	public static final byte MAIN_INTENT_ARMING_MSG = 2;
	public static final byte MAIN_INTENT_DEFAULT_VALUE = (byte) 0xff;


	private Class get_KeypadEngineClass(){
		return KeypadEngineService.class;
	}
	private KeypadEngineService.KeypadEngineState keypadEngineState;
	private KeypadOptions keypadOptions;
    private UserAuthenticationRequest myUserAuth;
    private ArmingRequest myArmingRequest;
    static final String EXECUTING_ARM_ABORT = "EXECUTING ARM ABORT";
    static final String EXECUTING_DISARM = "EXECUTING DISARM";
    static final String EXECUTING_BYPASS_VIOLATIONS = "EXECUTING BYPASS VIOLATIONS";
    static final String EXECUTING_ENTER_SYS_MENU = "EXECUTING ENTER SYSTEM MENU";
    static final String EXECUTING_SILENCE = "EXECUTING SILENCE";
    private Timeout _commsTestDelayStart;
    AnimationDrawable armStatusButtonAnimation;
	private static Timeout _serviceCheckTimeout;
    private String TAG;
    private Timeout _fwUpdateSysRestart;
    InstallationDescriptor _iDesc;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        KeypadConfiguration config = new KeypadConfiguration(this);

		super.onCreate(savedInstanceState);

		int screenLayout = getResources().getConfiguration().screenLayout;

		// Force a large screen layout at the default density on screens that are not large
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE )
		{
			// With densityDpi at 160 and density 1, one dp is one pixel. This has to run before
			// setContentView so the layout is inflated with the forced large size.
			Configuration configuration = getResources().getConfiguration();
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

			configuration.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
			displayMetrics.density = 1;
			displayMetrics.scaledDensity = 1;

			configuration.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_MASK; // disabling size lock
			configuration.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;  // setting all screen size to large lock
			getResources().updateConfiguration(configuration, displayMetrics);
		}

		setContentView(R.layout.activity_main);
		TAG = this.getClass().getSimpleName();

        StartKeypadEngineService();

		// Static, so each new activity instance replaces it. onResume starts it and onPause
		// cancels it, so it must exist before the first onResume.
		_serviceCheckTimeout = new Timeout(this,TIMER_TAG_SERVICE_CHECK);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		EnforceKioskMode(false);
	}

	private void UpdateAnimationButtonCallback(){
		Button myButton = (Button) findViewById(R.id.toggleArmBtn);
		myButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				int action = motionEvent.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						SetAnnunciationStateView(keypadEngineState.get_currentArmState(), keypadEngineState.get_LED_Annunciation(), true);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						SetAnnunciationStateView(keypadEngineState.get_currentArmState(), keypadEngineState.get_LED_Annunciation(), false);
						break;
					default:
						// do nothing
				}
				// Returning false leaves the event unconsumed, so the button still gets its normal
				// press and click handling. This listener only swaps the pressed image.
				return false;
			}

		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		UpdateAnimationButtonCallback();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered only while resumed, so broadcasts sent while paused are lost. That is why the
		// full state and options are requested again right after.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("ACTION KEYPAD ACTIVITIES"));

		//Get the state of the keypad engine service for initializing the GUI
		Intent launchKeypadEngine = new Intent("ACTION KEYPAD ENGINE");
		launchKeypadEngine.putExtra("MSG GET KEYPAD ENGINE STATE", true);
		launchKeypadEngine.putExtra("MSG GET KEYPAD OPTIONS",true);

		LocalBroadcastManager.getInstance(this).sendBroadcast(launchKeypadEngine);

		//reset our messages to null. We will initialize with message if we get one
		myUserAuth = null;
		myArmingRequest = null;
		_serviceCheckTimeout.RestartTimer(SERVICE_CHECK_PERIOD_NORMAL);

		// If no keypad engine state has been received yet, enable the buttons.
		// Otherwise reflect the current keypad communication state.
		if (null == keypadEngineState) {
			EnableAllButtons();
		} else {
			UpdateGuiForKeypadCommsStateChange(keypadEngineState.is_keypadCommunicating());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent without this extra reads as 0xff. That matches neither branch, as does
		// MAIN_INTENT_NO_ACTION, so no message is shown.
		byte action = intent.getByteExtra(MAIN_ACTIVITY_LOAD_NEW_INTENT, MAIN_INTENT_DEFAULT_VALUE);
		if ( MAIN_INTENT_LOCK_SCREEN == action ) {
			// 120000 ms is two minutes.
			int displayTimeOnScreen = KeypadEngineService.LOCKED_SCREEN_PREIOD; //millisec
			ShowModalMessageDisplay(MESSAGE_DIALOG_LOCK_TAG, "", getString(R.string.deviceLocked), displayTimeOnScreen, true);
		} else if (MAIN_INTENT_ARMING_MSG == action){
            // 1540000 ms is 1540 s, about 25.7 minutes.
            int displayTimeOnScreen = 1540000; //millisec
            ShowModalMessageDisplay(MESSAGE_DIALOG_TAG, "", getString(R.string.please_wait_while_arming), displayTimeOnScreen, true);
		}

	}

	@Override
	protected void onPause() {
		// The receiver and both timers stop here. onResume restarts only the service check, so a
		// comms test still waiting on its delay is dropped, not resumed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();

		DismissModalMessageDisplay();
        NotifyUserOfKeypadUpdate(false);
        // cancel the timers
		if (null != _serviceCheckTimeout) {
			_serviceCheckTimeout.CancelTimer();
		}
		if (null != _commsTestDelayStart){
			_commsTestDelayStart.CancelTimer();
		}
		DisableAllButtons();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if ( ev.getAction() == MotionEvent.ACTION_UP) {
			EnforceKioskMode();
		}
		return super.onTouchEvent(ev);
	}

	void UpdateSystemReadyStatus(boolean isReady) {
		// Gets image view dynamically and change the image according to boolean ready flag.
		ImageView syteReadyFlagImageView = findViewById(R.id.systemStatusImageView);
		if (true == isReady) {
			syteReadyFlagImageView.setImageResource(R.drawable.syste_ready);
		} else {
			syteReadyFlagImageView.setImageResource(R.drawable.syste_not_ready);
		}
	}

	void UpdateSystemChimeStatus(boolean isChimeOn) {
		ImageView chimeImageView = findViewById(R.id.chimeStateImageView);
		if (true == isChimeOn) {
			chimeImageView.setImageResource(R.drawable.chime_on_nml);
		} else {
			chimeImageView.setImageResource(R.drawable.chime_off_nml);
		}
	}

	void UpdateSystem_CS_CommsState(byte commsState) {
		ImageView csCommsImageView = findViewById(R.id.cs_commsStatus_imageView);
		// the warning image is hidden only while communicating (1)
		csCommsImageView.setVisibility(
				KeypadEngineService.COMMS_STATE_PENDING != commsState ?
						KeypadEngineService.COMMS_STATE_PASSED == commsState
								? View.INVISIBLE
								: View.VISIBLE
						: View.VISIBLE);
	}

	private void ShowModalMessageDisplay(String dialogTag, String dialogTitle, String dialogMessage, int displayTimeOnScreen, boolean removePreviousModalMsg ){
		FragmentManager fm = getSupportFragmentManager();
		// a user should never be putting a pin number in this mode when the modal message display is up
		DismissNumberPadDialog();
		// check if the modal message dialog is already up and showing the same thing.
		//  If it is the case then do nothing here
		boolean isTheSame = false;
		// Only a dialog under MESSAGE_DIALOG_TAG is compared here and dismissed by
		// removePreviousModalMsg. A dialog shown with MESSAGE_DIALOG_LOCK_TAG is never matched or
		// removed by these calls.
		Fragment previousDialog = fm.findFragmentByTag(MESSAGE_DIALOG_TAG);
		if (null != previousDialog) {
			try {
				// A fragment under that tag that is not a ModalMessageBox, or a null message,
				// lands in the catch and counts as different.
				if (previousDialog.isVisible() && dialogMessage.contentEquals(((ModalMessageBox) previousDialog).get_dialog_Message())) {
					isTheSame = true;
				}
			} catch (Exception e) {
				// Something happened with the previous dialog. Leaving isTheSame false will reinitiate a modal message
			}
		}
		if ( false == isTheSame ) {
            if (removePreviousModalMsg) {
                DismissModalMessageDisplay();
            }
			// Buttons stay disabled until OnCloseMessageBoxDialog finds no other visible dialog.
			DisableAllButtons();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.add(new ModalMessageBox(this, displayTimeOnScreen, 100, dialogTitle, dialogMessage), dialogTag);
			fragmentTransaction.commit();
		}
	}

	private void DismissModalMessageDisplay(){
		DismissDialog(MESSAGE_DIALOG_TAG);
	}

	@Override
	public void OnCloseMessageBoxDialog() {
		EnableButtonsOnDialogClose();
		// after message dialog closes we may need to re-enable the buttons if there are no other dialogs up
	}

	private void ShowNumberPadDialog(String triggeredCommand){
		//Remove user data from keypad engine
		Intent removeUserDataRequest = new Intent("ACTION KEYPAD ENGINE");
		removeUserDataRequest.putExtra("MSG CLEAR USER", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(removeUserDataRequest);

		DisableAllButtons();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction1 = fm.beginTransaction();
		fragmentTransaction1.add(new NumberPadDialog(this, triggeredCommand), NUMBERPAD_DIALOG_TAG);
		fragmentTransaction1.commit();
	}

	private void DismissNumberPadDialog() {
		DismissDialog(NUMBERPAD_DIALOG_TAG);
	}

	@Override
	public void OnCloseNumberPadDialog() {
		EnableButtonsOnDialogClose();
		// after number pad dialog closes we may need to re-enable the buttons if there are no other dialogs up
	}

	@Override
	public void InformOfTouchEvent() {
		EnforceKioskMode();
	}

	@Override
	public void sendUserCode(String usrCodeString, String returnSender) {
		boolean sendMessage = false;
		int  userCode = 0;

		try {
            // Any text that is not a plain int becomes 0. "", "12ab" and an 11-digit entry that
            // overflows int all give 0, and "0012" gives 12. A 0 here is what sends the arm toggle
            // down the quick arm path below.
            userCode = Integer.parseInt(usrCodeString);
		} catch (java.lang.NumberFormatException ex){
			// a non-numeric entry leaves the user code at 0
		}
		catch (Exception ex){
			return;
		}
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        Intent userVerification = new Intent("ACTION KEYPAD ENGINE");
        switch (returnSender) {
			case EXECUTING_SILENCE:
				myUserAuth = new UserAuthenticationRequest(userCode);
				myUserAuth.set_authenticationType(UserAuthenticationRequest.USER_AUTH_TYPE_STOP_ANNUNCIATION);
				userVerification.putExtra(myUserAuth.GetKeyID(), myUserAuth);
				sendMessage = true;
				break;
            case EXECUTING_ENTER_SYS_MENU:
                myUserAuth = new UserAuthenticationRequest(userCode);
                myUserAuth.set_authenticationType(UserAuthenticationRequest.USER_AUTH_TYPE_MENU);
                userVerification.putExtra(myUserAuth.GetKeyID(), myUserAuth);
                sendMessage = true;
                break;
			case EXECUTING_ARM_ADVANCED:
			case EXECUTING_ARM_TOGGLE:
			case EXECUTING_ARM_ABORT:
			case EXECUTING_DISARM: {
                // These checks compare references, so they only match when returnSender is this
                // same constant object, not merely an equal string.
                if ((EXECUTING_ARM_TOGGLE == returnSender)
						&& keypadOptions.is_quickArm()
						&& (!ArmStateUpdate.ArmStateIsArmedOrOccupied(keypadEngineState.get_currentArmState()))
						&& (0 == userCode) ) {
                    // we are trying to quick arm. Send it
                    ArmingRequest quickArm = new ArmingRequest(-1, keypadOptions.get_myPartitionNumber(), KeypadEngineService.PARTITION_STATUS_ARMED, true);
                    userVerification.putExtra(quickArm.GetKeyID(), quickArm);
					myUserAuth = null;
                } else {
					myUserAuth = new UserAuthenticationRequest(userCode);
                    if (EXECUTING_ARM_ADVANCED == returnSender) {
                        myUserAuth.set_requestAdvanceArming(true);
                    }
                    // Type 2 marks an arm or disarm request, and the receiver only turns a USER
                    // VERIFIED reply into an arming command for this type. Type 1 is used for
                    // silence and type 4 for the system menu.
                    myUserAuth.set_authenticationType(UserAuthenticationRequest.USER_AUTH_TYPE_ARMING_DISARMING);
                    userVerification.putExtra(myUserAuth.GetKeyID(), myUserAuth);
                }
				sendMessage = true;

                break;
            }
			default:
				// we haven't implemented the key code for this action
				Log.w(TAG,"sendUserCode: Received unexpected requester: " + returnSender);
                break;
        }
		if ( sendMessage ) {
            if (null != myUserAuth ) {
                // The reason is what the receiver later switches on to pick the command after USER
                // VERIFIED or MSG CMD FAILED.
                myUserAuth.set_authenticationReason(returnSender);
            }
			broadcaster.sendBroadcast(userVerification);
		}
	}

	private void ShowCountdownDisplay(String countdownReason, int countdownTimeInSeconds, long timerStart) {
		DisableAllButtons();
		// Any countdown already up is dismissed first, so only one exists under
		// COUNTDOWN_DIALOG_TAG.
		DismissCountdownDisplay();
		ForceScreenOnForEvent(countdownTimeInSeconds);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.add(new CountdownDialog(countdownReason, countdownTimeInSeconds, timerStart), COUNTDOWN_DIALOG_TAG);
		fragmentTransaction.commit();
	}

	private void DismissCountdownDisplay() {
		DismissDialog(COUNTDOWN_DIALOG_TAG);
	}

	@Override
	public void OnCloseCountdownDialog() {
		Log.v(TAG,"OnCloseCountdownDialog");
		EnableButtonsOnDialogClose();
	}

	@Override
	public void CountdownDialogListener(String action) {
		EnforceKioskMode();

		// The user is done with the countdown dialog: pick the command that the
		// pin entered next will authorize.
		String triggeredAction;
		switch (action) {
			case EXECUTING_ARMING_EXIT_COUNTDOWN:
			case EXECUTING_OCCUPIED_EXIT_COUNTDOWN:
				triggeredAction = EXECUTING_ARM_ABORT;
				break;
			case EXECUTING_ENTRY_COUNTDOWN:
				triggeredAction = EXECUTING_DISARM;
				break;
			default:
				// we have recieved an unknown string for a countdown action
				Log.w(TAG,"CountdownDialogListener: "+ String.format("Countdown dialog sent us an unknown action: \"%s\". Defaulting to EXECUTING_DISARM",action));
				triggeredAction = EXECUTING_DISARM;
				break;
		}

		// now request a modal with number pad for the user to enter the pin
		ShowNumberPadDialog(triggeredAction);
	}

	@Override
	public void OnCountdownTouchEvent() {
		EnforceKioskMode();
	}

    private void DismissDialog(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag(tag);
        if (null != frag){
            DialogFragment df = (DialogFragment) frag;
            df.dismiss();
        }
    }

    /**
     * Describes what happens when keypad communications are down: the reduced set is restored
     * instead, with only silence and menu enabled.
     */
    private void EnableButtonsOnDialogClose(){
		// A dialog has closed. Enable all of the buttons if no other dialog is visible.
        // Before the engine's first state the buttons are all enabled, as onResume does.
        if (null == keypadEngineState || true == keypadEngineState.is_keypadCommunicating()) {
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            for (Fragment frag : fragments) {
                if (true == frag.isVisible()) {
                    return;
                }
            }
            EnableAllButtons();
        }
		else {
			UpdateGuiForKeypadCommsStateChange(false);
		}
	}

	public void armSystemAdvanced(View view) {
		// A press while the screen is not active only re-applies kiosk mode and does nothing else.
		// The same guard opens every button handler below.
		if (!is_ScreenActive()) {
			EnforceKioskMode();
			return;
		}

		ShowNumberPadDialog(EXECUTING_ARM_ADVANCED);
	}

	public void armSystemToggle(View view) {
		// Without the engine's state, arm or disarm can't be told apart, so the press waits for it.
		if (!is_ScreenActive() || null == keypadEngineState) {
			EnforceKioskMode();
			return;
		}

		// Any state other than 0, including unknown ones, leads to a disarm pin prompt.
		if (0 == keypadEngineState.get_currentArmState()) {
			// we are disarmed. Toggle means arm system.
			ShowNumberPadDialog(EXECUTING_ARM_TOGGLE);
		} else {
			ShowNumberPadDialog(EXECUTING_DISARM);
		}
	}

	public void displayViolations(View view) {
		if ( !is_ScreenActive() ) {
			EnforceKioskMode();
			return;
		}

		Intent violationList = new Intent(this, ViolationsListActivity.class);
		startActivity(violationList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == AdvancedArmingActivity.REATTEMPT_ARMING_REQUEST) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				// the violations were bypassed; ask the keypad engine to arm again
				Intent bypassViolation = new Intent("ACTION KEYPAD ENGINE");
				bypassViolation.putExtra("MSG REATTEMPT ARMING",true);
				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(bypassViolation);
			}
		}
	}

	public void testCommunications(View view) {
		if (!is_ScreenActive()) {
			EnforceKioskMode();
			return;
		}

		// The message stays up for at most 5000 ms. The comms state request goes out 1000 ms after
		// the press, and its MSG COMMS TEST STATE reply replaces this message with the result.
		ShowModalMessageDisplay(MESSAGE_DIALOG_TAG, "", getString(R.string.sending_communication_test), CS_COMMS_TEST_MAX_TIME, false);
		// the comms state request is sent once this timer expires
		_commsTestDelayStart = new Timeout(this, CS_COMMS_TEST_DELAY_START, TIMER_TAG_COMMS_TEST_DELAY_START);
	}

	public void silenceAnnunciation(View view) {
		if (!is_ScreenActive()) {
			EnforceKioskMode();
			return;
		}

		if (!keypadEngineState.is_keypadCommunicating()) {
			// without keypad communications, silence without asking for a pin
			Intent silenceRequest = new Intent("ACTION KEYPAD ENGINE");
			// The silence request goes out with code 0 and type 1.
			myUserAuth = new UserAuthenticationRequest(0);
			myUserAuth.set_authenticationType(UserAuthenticationRequest.USER_AUTH_TYPE_STOP_ANNUNCIATION);
			silenceRequest.putExtra(myUserAuth.GetKeyID(), myUserAuth);
			LocalBroadcastManager.getInstance(this).sendBroadcast(silenceRequest);
		} else {
			ShowNumberPadDialog(EXECUTING_SILENCE);
		}
	}

	public void enterSystemMenus(View view) {
		if (!is_ScreenActive()) {
			EnforceKioskMode();
			return;
		}

		ShowNumberPadDialog(EXECUTING_ENTER_SYS_MENU);
	}

	/**
	 * One intent may carry several of the extras below. Each is handled on its own, in this order,
	 * with the engine state first.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			KeypadEngineService.KeypadEngineState kpState = (KeypadEngineService.KeypadEngineState)intent.getSerializableExtra("MSG_KEYPAD_ENGINE_STATE");
			if (null != kpState) {
				boolean initializeGUI = false;
				// The first state received is copied, and initializeGUI makes every section below
				// draw once, whether or not anything differs.
				if (null == keypadEngineState){
					keypadEngineState = new KeypadEngineService.KeypadEngineState(kpState);
					initializeGUI = true;
				}

				if (initializeGUI || kpState.get_currentArmState() != keypadEngineState.get_currentArmState()) {
					// we will set the annunciation to off if the arming state changes
					// if the arming state is turning off, then the user could be pressing the button down.
					SetAnnunciationStateView(kpState.get_currentArmState(), kpState.get_LED_Annunciation(), false);
				}
				if (initializeGUI  || kpState.get_annunciation() != keypadEngineState.get_annunciation()) {
					keypadEngineState.set_annunciation(kpState.get_annunciation());
					SetAnnunciationStateView(kpState.get_currentArmState(), kpState.get_LED_Annunciation(), false);
				}
				if (initializeGUI || kpState.get_systemReadyState() != keypadEngineState.get_systemReadyState()) {
					UpdateSystemReadyStatus(kpState.get_systemReadyState());
				}
				// Skipped until keypadOptions is set; the options are read after the state in this
				// receiver.
				if ((initializeGUI || kpState.get_partitionChimeStateMap() != keypadEngineState.get_partitionChimeStateMap())
					 && (null != keypadOptions)){
					PartitionList myChimelist = new PartitionList(kpState.get_partitionChimeStateMap());
					boolean myPartitionChime = myChimelist.PartitionNumIsInList(keypadOptions.get_myPartitionNumber());
					UpdateSystemChimeStatus(myPartitionChime);
				}
				if (initializeGUI || kpState.getCommunicationState() != keypadEngineState.getCommunicationState()){
					UpdateSystem_CS_CommsState(kpState.getCommunicationState());
				}

				// A countdown is looked at again when the engine reports a new delay start time,
				// or when no countdown was running and the arm state changed.
				if ( (kpState.get_delayStartTime() != keypadEngineState.get_delayStartTime()) ||
						( (0 == keypadEngineState.get_delayCountdown()) &&
						  (kpState.get_currentArmState() != keypadEngineState.get_currentArmState()) )  ) {
					if ( 0 != kpState.get_delayStartTime()) {
						long currentTime = System.currentTimeMillis();
						int delayCountdown = kpState.get_delayCountdown();
						long delayStartTime = kpState.get_delayStartTime();

						// make sure the delay hasn't already "expired" before putting up the countdown alert
						if ( (currentTime - delayStartTime) < (1000 * delayCountdown) ){
							// The countdown time is not yet expired. This means we are setting a new countdown
							byte my_delayType = kpState.get_delayType();
							String countdownReason;
							// Delay type 2 is the entry delay. Type 1 is an exit delay, told apart
							// by arm state 3 or 1. Any other type-1 state gets "UNKNOWN", which
							// CountdownDialogListener falls back to a disarm pin prompt for.
							if (KeypadEngineService.DELAY_TYPE_ENTRY == my_delayType ) {
								countdownReason = EXECUTING_ENTRY_COUNTDOWN;
							}
							else if ( (KeypadEngineService.DELAY_TYPE_EXIT == my_delayType) &&
									(KeypadEngineService.PARTITION_STATUS_OCCUPIED_DELAY == kpState.get_currentArmState()) ) {
								countdownReason = EXECUTING_OCCUPIED_EXIT_COUNTDOWN;
							}
							else if ( (KeypadEngineService.DELAY_TYPE_EXIT == my_delayType) &&
									(KeypadEngineService.PARTITION_STATUS_ARMED == kpState.get_currentArmState()) ) {
								countdownReason = EXECUTING_ARMING_EXIT_COUNTDOWN;
							}
							else {
								countdownReason = "UNKNOWN";
							}
							// only exit (1) and entry (2) delays get a countdown dialog
							if ( (KeypadEngineService.DELAY_TYPE_EXIT == my_delayType) ||
								 (KeypadEngineService.DELAY_TYPE_ENTRY == my_delayType) ){
								DismissModalMessageDisplay();	// dismiss the please wait for arming message
								ShowCountdownDisplay(countdownReason, delayCountdown, delayStartTime);
							}
						}
					}
					else {
						DismissModalMessageDisplay();	// dismiss the please wait for arming message
						DismissCountdownDisplay();
					}
				}
				if ( initializeGUI || kpState.is_keypadCommunicating() != keypadEngineState.is_keypadCommunicating() )
				{
					UpdateGuiForKeypadCommsStateChange(kpState.is_keypadCommunicating());
					// If communications were lost, then:
					if (!kpState.is_keypadCommunicating()) {
						// we can't do anything with number pad dialogs, clear them.
                        if ( null != myUserAuth) {
                            // Clearing the type makes a late USER VERIFIED reply (needs type 2) or
                            // USER INFORMATION reply (needs type 4) do nothing for the abandoned
                            // request.
                            myUserAuth.set_authenticationType(UserAuthenticationRequest.USER_AUTH_TYPE_NONE);
                            myUserAuth.set_authenticationReason("");
                        }
						DismissNumberPadDialog();
						DismissCountdownDisplay();
						DismissModalMessageDisplay();
					}
				}

				// This must stay after every comparison above. Each check compares the incoming
				// state against the stored one, so updating earlier would hide every change.
				keypadEngineState.updateKeypadEngineState(kpState);

			}

			KeypadOptions kOptions = (KeypadOptions)intent.getSerializableExtra("MSG_KEYPAD_OPTIONS");
			if (null != kOptions){
				if (null == keypadOptions){
					keypadOptions = new KeypadOptions(kOptions);
				}
				keypadOptions.updateKeypadOptions(kOptions);
			}

			ArmStateUpdate stateUpdate = (ArmStateUpdate)intent.getSerializableExtra("MSG_ARMSTATE_UPDATE");
			if (null != stateUpdate){
				byte qualifier = stateUpdate.get_qualifier();
				if (stateUpdate.get_partitionList().PartitionNumIsInList(keypadOptions.get_myPartitionNumber())) {
					// always get rid of the numberpad modal when one of the partitions we control shows up
					DismissNumberPadDialog();
					// If the qualifier is in the arming process and we are in the armed state, show the modal message.
                    // If not the case then dismiss it and go about business as usual.
					if ((( ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_TO_ARM == qualifier) ||
							( ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_DELAY == qualifier) ||
							( ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_NODELAY == qualifier))&&
							(stateUpdate.ArmStateIsArmedOrOccupied())){
						// we are arming or occupying a partition that we are controlling. Post the modal!
						int displayTimeOnScreen = 1540000; //millisec
						// 1540000 ms is about 25.7 minutes. The message is also taken down by a
						// new countdown, qualifier 6, a zero delay start time, or lost
						// communications.
						ShowModalMessageDisplay(MESSAGE_DIALOG_TAG, "", getString(R.string.please_wait_while_arming), displayTimeOnScreen ,true);
					} else {
						DismissModalMessageDisplay();
					}
				}
				// Qualifier 9 starts the bypass chain, but only on the keypad that started the
				// arming. The violation list comes back as MSG_ARMING_VIOLATIONS and opens
				// ViolationsBypassActivity with request code 1. RESULT_OK there asks the engine to
				// try arming again.
				if (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_ARMING_ABORTED_FOR_VIOLATIONS == qualifier){
					KeypadConfiguration kpConfig = new KeypadConfiguration();
					if (stateUpdate.get_initiatingKeypadID() == kpConfig.getKeypadNumber()) {
						// we are the panel which initiated the arming. Ask the panel for the violations list
						Intent askForViolations = new Intent("ACTION KEYPAD ENGINE");
						askForViolations.putExtra("MSG GET VIOLATION LIST FOR BYPASS",true);
						LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(askForViolations);
					}
				} else if (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_ARMING_ABORTED == qualifier){
					DismissModalMessageDisplay();	// dismiss the please wait for arming message
				}
			}
			ArrayList violationList = (ArrayList)intent.getSerializableExtra("MSG_ARMING_VIOLATIONS");
			if (null != violationList) {
				// Launch an activity to display these violations
				Intent violationsDisplay = new Intent(context, ViolationsBypassActivity.class);
				violationsDisplay.putExtra("MSG_ARMING_VIOLATIONS",violationList);
				violationsDisplay.putExtra(EXECUTING_ARM_TOGGLE, true);
				// Request code 1 is the only one onActivityResult acts on.
				startActivityForResult(violationsDisplay, AdvancedArmingActivity.REATTEMPT_ARMING_REQUEST);
			}

			Annunciation myUpdatedAnnunciation = (Annunciation)intent.getSerializableExtra("EXTRA_ID_MSG_ANNUNCIATION_UPDATE");
			if (null != myUpdatedAnnunciation){
				keypadEngineState.set_annunciation(myUpdatedAnnunciation);
				SetAnnunciationStateView(keypadEngineState.get_currentArmState(), keypadEngineState.get_LED_Annunciation(), false);
			}

			boolean mUserNotVerified = intent.getBooleanExtra("MSG USER NOT VERIFIED", false);
			if (mUserNotVerified) {
                ShowModalMessageDisplay(MESSAGE_DIALOG_TAG, "",  getString(R.string.usr_msg_id_not_verified), 2000, false);
			}

			boolean mInvalidUserLockout = intent.getBooleanExtra("MSG INVALID AUTHENTICATION LOCKOUT", false);
			if (mInvalidUserLockout) {
				ShowModalMessageDisplay(MESSAGE_DIALOG_LOCK_TAG, "", getString(R.string.deviceLocked), KeypadEngineService.LOCKED_SCREEN_PREIOD, true);
			}

			boolean userVerified = intent.getBooleanExtra("MSG USER VERIFIED",false);
			if (userVerified) {
				// Launch an activity to deal with the authorized request
				Intent msgID = new Intent("ACTION KEYPAD ENGINE");
				// check if we have received a user verified message
				if ( null != myUserAuth ){
					// Only arm and disarm requests (type 2) lead to a command here. The command
					// byte below is local and only chooses the branch; 0xff is ignored.
					if (myUserAuth.get_authenticationType() == UserAuthenticationRequest.USER_AUTH_TYPE_ARMING_DISARMING){
						// this is a valid user authentication
						String commandRequest = myUserAuth.get_authenticationReason();
						byte command;
						switch (commandRequest){
							case EXECUTING_ARM_ADVANCED:
								command = 0x00;
								break;
							case EXECUTING_ARM_TOGGLE:
								command = 0x01;
								break;
							case EXECUTING_ARM_ABORT:
								command = 0x02;
								break;
							case EXECUTING_DISARM:
								command = 0x03;
								break;
							default:
								// we don't know what we are talking about with this authentication aquequest. never mind.
								command = (byte)0xff;
						}
						switch (command) {
							case 0x01:
								// we are toggling the alarm. Check our current state and perform the inverse
								byte currentArmState = keypadEngineState.get_currentArmState();
								byte inverseArmState = ArmingRequest.ToggledArmState(currentArmState);

								// send the arm information now.
								// if we could not query the arm state, then just do nothing
								if (inverseArmState != KeypadEngineService.PARTITION_STATUS_INVALID_ARMSTATE) {
									myArmingRequest = new ArmingRequest(myUserAuth.getPinCode(), keypadOptions.get_myPartitionNumber(), inverseArmState, false);
									msgID.putExtra(myArmingRequest.GetKeyID(), myArmingRequest);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgID);
                                }
								else {
									Log.e(TAG,"Msg Rcvr: Could not toggle current armstate of " + keypadEngineState.get_currentArmState());
								}
								break;
							case 0x00:
                                Intent advancedArmingUI = new Intent(context,AdvancedArmingActivity.class);
                                startActivity(advancedArmingUI);
								break;
							case 0x02:
								// arm to abort
								myArmingRequest = new ArmingRequest(keypadEngineState.getCurrentUser().getPinCode(), keypadOptions.get_myPartitionNumber(), KeypadEngineService.PARTITION_STATUS_ABORT, false);
								msgID.putExtra(myArmingRequest.GetKeyID(), myArmingRequest);
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgID);
								break;
							case 0x03:
								// disarm
								myArmingRequest = new ArmingRequest(keypadEngineState.getCurrentUser().getPinCode(), keypadOptions.get_myPartitionNumber(), KeypadEngineService.PARTITION_STATUS_DISARMED, false);
								msgID.putExtra(myArmingRequest.GetKeyID(), myArmingRequest);
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgID);
								break;
							default:
								// we don't know what we are talking about with this authentication aquequest. never mind.
						}
					}
				}
				else {
					Log.e(TAG,"Msg Rcvr: Nothing to compare this User Verified message against.");
				}
			}

			UserInfo eventViewer = (UserInfo)intent.getSerializableExtra("USER INFORMATION");
			if (null != eventViewer) {
				// we have received the user information. now lets determine if we should show the system menu
				if ( null != myUserAuth ) {
					if ( myUserAuth.get_authenticationType() == UserAuthenticationRequest.USER_AUTH_TYPE_MENU ) {
						Intent systemMenuUI = new Intent(context, SystemMenusActivity.class);
						systemMenuUI.putExtra(eventViewer.GetKeyID(), eventViewer);
						startActivity(systemMenuUI);
					}
				}
				else {
					Log.e(TAG,"Msg Rcvr: Nothing to compare this User Info message against.");
				}

			}

			intent.getBooleanExtra("MSG CMD SUCCESSFUL",false);

			// last command failed, report a failed authorization
			boolean cmdFailed = intent.getBooleanExtra("MSG CMD FAILED",false);
			if (cmdFailed) {
				// Only the arm and system menu requests show the invalid message and drop the
				// pending request. A failed disarm, abort or silence keeps myUserAuth as it was.
				if ( null != myUserAuth) {
					// if we failed authentication we should have pop up a modal message saying so
					String commandRequest = myUserAuth.get_authenticationReason();
					boolean loginFailed = false;
					switch (commandRequest) {
						case EXECUTING_ARM_ADVANCED:
						case EXECUTING_ARM_TOGGLE:
						case EXECUTING_ENTER_SYS_MENU:
                            ShowModalMessageDisplay(MESSAGE_DIALOG_TAG, "", getString(R.string.invalid_authorization), 2000, false);
							loginFailed = true;
							break;
						default:
							// we don't know what we are talking about with this authentication aquequest. never mind.
					}
					if ( loginFailed ) {
						myUserAuth = null;
						myArmingRequest = null;
					}
				}
			}

			// COMMS_STATE_PENDING is the value read when the extra is absent. COMMS_STATE_FAILED
			// reports a failed test and any other value a passed one, and the icon is set to match.
			byte commStatus = intent.getByteExtra("MSG COMMS TEST STATE",KeypadEngineService.COMMS_STATE_PENDING);
			if ( KeypadEngineService.COMMS_STATE_PENDING != commStatus ){
				String testResults;
				if ( KeypadEngineService.COMMS_STATE_FAILED == commStatus ){
					testResults = getString(R.string.communication_test_failed);
					UpdateSystem_CS_CommsState(KeypadEngineService.COMMS_STATE_FAILED);	//0 = "not communicating"
				}
				else
				{
					testResults = getString(R.string.communication_test_successful);
					UpdateSystem_CS_CommsState(KeypadEngineService.COMMS_STATE_PASSED);	//1 = "communicating"
				}
                ShowModalMessageDisplay(MESSAGE_DIALOG_TAG, "", testResults, 2000, true);
			}

			// Again, COMMS_STATE_PENDING means the extra is absent.
			byte commsState = intent.getByteExtra("MSG CS COMMS STATUS",KeypadEngineService.COMMS_STATE_PENDING);
			if (KeypadEngineService.COMMS_STATE_PENDING != commsState) {
				UpdateSystem_CS_CommsState(commsState);
			}

			// INVALID_PARTITIONS is the value read when the extra is absent, so every other int is taken as a
			// chime partition map.
			int partitionChimeState = intent.getIntExtra("MSG UPDATE PARTITIONS CHIME STATE", PartitionList.INVALID_PARTITIONS);
			if (PartitionList.INVALID_PARTITIONS != partitionChimeState){
				if ((PartitionList.INVALID_PARTITIONS != partitionChimeState) && (null != keypadOptions)) {
					PartitionList myChimelist = new PartitionList(partitionChimeState);
					boolean myPartitionChime = myChimelist.PartitionNumIsInList(keypadOptions.get_myPartitionNumber());
					UpdateSystemChimeStatus(myPartitionChime);
				}
			}

			InstallationDescriptor iDesc = (InstallationDescriptor)intent.getSerializableExtra("MSG INSTALL PACKET");
			if ( null != iDesc){
				// we have received an installation packet. We should inform the user that we are doing a system software update.
				NotifyUserOfKeypadUpdate(true);
				// save the installation packet before scheduling its installation
				_iDesc = iDesc;
				// the install process starts when this timer expires
				_fwUpdateSysRestart = new Timeout(MainActivity.this, APPLICATION_INSTALL_TIME_VAL, TIMER_TAG_APPLICATION_INSTALL);
			}

			if ( true == intent.getBooleanExtra("MSG INSTALL PACKAGE COMPLETE",false) ){
				// we have completed the CS packet transfer. close the notify user of software update dialog
				NotifyUserOfKeypadUpdate(false);
			}

			boolean keypadCommFailed = intent.getBooleanExtra("MSG KEYPAD COMMS FAILED",false);
			if ( true == keypadCommFailed ) {
				keypadEngineState.set_keypadCommunicating(false);
				UpdateGuiForKeypadCommsStateChange(false);
				if ( null != myUserAuth) {
                    // Same clean-up as when the engine state reports that communications were
                    // lost.
                    myUserAuth.set_authenticationType(UserAuthenticationRequest.USER_AUTH_TYPE_NONE);
                    myUserAuth.set_authenticationReason("");
                }
				DismissNumberPadDialog();
				DismissCountdownDisplay();
				DismissModalMessageDisplay();
			}

			boolean keypadCommRestored = intent.getBooleanExtra("MSG KEYPAD COMMS RESTORED",false);
			if ( true == keypadCommRestored ) {
				keypadEngineState.set_keypadCommunicating(true);
				UpdateGuiForKeypadCommsStateChange(true);
			}

			boolean userModeGranted = intent.getBooleanExtra("MSG USER MODE GRANTED",false);
			if ( true == userModeGranted ) {
				// User mode has been granted: ask the keypad engine to play cadence 1
				Intent forgetPanel = new Intent("ACTION KEYPAD ENGINE");
				forgetPanel.putExtra("MSG PLAY CADENCE", Annunciation.CADENCE_TYPE_VALID_ENTRY);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(forgetPanel);
			}

		}
	};

	/**
	 * Any state other than 0, 1, 3 and 4 shows the unknown text and the disarmed-disabled image. A
	 * pressed button always shows the static pressed image, even while the LED annunciation is on.
	 */
	void SetAnnunciationStateView ( byte armState, boolean ledAnnunciationState, boolean buttonPressed) {
		int textToSet = R.string.partition_state_unknown;
		int buttonImage = R.drawable.lock_icon_disarmed_disabled_flash_off_nml;
		boolean animationStart = false;
		Button btnAnnunciation = (Button) findViewById(R.id.toggleArmBtn);
		TextView textAnnunciation = (TextView) findViewById(R.id.toggleArmText) ;
		if (null != armStatusButtonAnimation) {
			// If there is an animation running, then stop it. We will restart if needed.
			if ( true == armStatusButtonAnimation.isRunning() ){
				armStatusButtonAnimation.stop();
			}
		}

		switch (armState){
			case KeypadEngineService.PARTITION_STATUS_DISARMED:
				textToSet = R.string.disarmed;
				if ( (false == ledAnnunciationState) || (true == buttonPressed) ) {
					buttonImage = (true == buttonPressed) ?
                            R.drawable.lock_icon_disarmed_flash_off_pressed :
                            R.drawable.toggle_disarm_btn;
					// if the led is off we will just set the button image to the off state.
				} else {
					buttonImage = R.drawable.disarmed_lock_glowing;
					animationStart = true;
				}
				break;
			case KeypadEngineService.PARTITION_STATUS_ARMED:
				textToSet = R.string.armed;
				if ((false == ledAnnunciationState) || (true == buttonPressed)) {
					buttonImage = (true == buttonPressed) ?
                            R.drawable.lock_icon_armed_flash_off_pressed :
                            R.drawable.toggle_arm_btn;
				} else {
					buttonImage = R.drawable.armed_lock_glowing;
					animationStart = true;
				}
				break;
			case KeypadEngineService.PARTITION_STATUS_OCCUPIED_DELAY:
				textToSet = R.string.occupied_delay;
				if ((false == ledAnnunciationState) || (true == buttonPressed)) {
					buttonImage = (true == buttonPressed) ?
                            R.drawable.lock_icon_occupied_delay_flash_off_pressed :
                            R.drawable.toggle_occupy_delay_btn;
				} else {
					buttonImage = R.drawable.occupied_delay_lock_glowing;
					animationStart = true;
				}
				break;
			case KeypadEngineService.PARTITION_STATUS_OCCUPIED_NODELAY:
				textToSet = R.string.occupied_instant;
				if ((false == ledAnnunciationState) || (true == buttonPressed)) {
					buttonImage = (true == buttonPressed) ?
                            R.drawable.lock_icon_occupied_flash_off_pressed :
                            R.drawable.toggle_occupy_btn;
				} else {
					buttonImage = R.drawable.occuiped_lock_glowing;
					animationStart = true;
				}
				break;
			default:
				// we don't know what the state is so we'll go with unknown
				break;
		}

		textAnnunciation.setText(textToSet);
		btnAnnunciation.setBackgroundResource(buttonImage);

		if (animationStart) {
			// The glowing images must be AnimationDrawable backgrounds or this cast fails. The
			// running animation is kept so the next call can stop it first.
			armStatusButtonAnimation = (AnimationDrawable) btnAnnunciation.getBackground();
			armStatusButtonAnimation.start();
		}
	}

	private void DisableAllButtons() {
		Button commTestBtn = (Button) findViewById(R.id.commTestBtn);
		Button violationsListBtn = (Button) findViewById(R.id.violationsListBtn);
		Button silenceBtn = (Button) findViewById(R.id.silenceBtn);
		Button advArmingBtn = (Button) findViewById(R.id.advArmingBtn);
		Button toggleArmBtn = (Button) findViewById(R.id.toggleArmBtn);
		Button menuBtn = (Button) findViewById(R.id.menuBtn);
		commTestBtn.setEnabled(false);
		violationsListBtn.setEnabled(false);
		silenceBtn.setEnabled(false);
		advArmingBtn.setEnabled(false);
		toggleArmBtn.setEnabled(false);
		menuBtn.setEnabled(false);

        TextView commTestText    = (TextView) findViewById(R.id.commTestText);
        TextView violationsText  = (TextView) findViewById(R.id.violationsListText);
        TextView silenceText     = (TextView) findViewById(R.id.silenceText);
        TextView advArmingText   = (TextView) findViewById(R.id.advArmingText);
        TextView menuText        = (TextView) findViewById(R.id.menuText);
        commTestText.setTextColor(getResources().getColor(R.color.text_color_disable));
        violationsText.setTextColor(getResources().getColor(R.color.text_color_disable));
        silenceText.setTextColor(getResources().getColor(R.color.text_color_disable));
        advArmingText.setTextColor(getResources().getColor(R.color.text_color_disable));
        menuText.setTextColor(getResources().getColor(R.color.text_color_disable));
	}

	private void EnableAllButtons() {
		Button commTestBtn = (Button) findViewById(R.id.commTestBtn);
		Button violationsListBtn = (Button) findViewById(R.id.violationsListBtn);
		Button silenceBtn = (Button) findViewById(R.id.silenceBtn);
		Button advArmingBtn = (Button) findViewById(R.id.advArmingBtn);
		Button toggleArmBtn = (Button) findViewById(R.id.toggleArmBtn);
		Button menuBtn = (Button) findViewById(R.id.menuBtn);
		commTestBtn.setEnabled(true);
		violationsListBtn.setEnabled(true);
		silenceBtn.setEnabled(true);
		advArmingBtn.setEnabled(true);
		toggleArmBtn.setEnabled(true);
		menuBtn.setEnabled(true);

        TextView commTestText    = (TextView) findViewById(R.id.commTestText);
        TextView violationsText  = (TextView) findViewById(R.id.violationsListText);
        TextView silenceText     = (TextView) findViewById(R.id.silenceText);
        TextView advArmingText   = (TextView) findViewById(R.id.advArmingText);
        TextView menuText        = (TextView) findViewById(R.id.menuText);
        commTestText.setTextColor(getResources().getColor(R.color.text_color));
        violationsText.setTextColor(getResources().getColor(R.color.text_color));
        silenceText.setTextColor(getResources().getColor(R.color.text_color));
        advArmingText.setTextColor(getResources().getColor(R.color.text_color));
        menuText.setTextColor(getResources().getColor(R.color.text_color));
	}

	void UpdateGuiForKeypadCommsStateChange(boolean keypadCommunicating) {
		TextView commsWarningTextView = (TextView) findViewById(R.id.textViewKeypadCommunicationLoss);
		if (keypadCommunicating) {
			// we are communicating with the panel. Disable the keypad comms loss msg and reenable all buttons.
			commsWarningTextView.setVisibility(View.INVISIBLE);
			EnableAllButtons();
		} else {
			// put up the warning message and update it with our tech support phone number (if we have one)
			commsWarningTextView.setVisibility(View.VISIBLE);

			String guiMsgToDisplay;
			// get the tech support number from the configuration file
			KeypadConfiguration config = new KeypadConfiguration();
			byte[] techSupportNumberBytes = config.GetSettings(this, "KEYPAD CONFIG",
					"TECH. SUPPORT NUMBER");

			// if we were able to retrieve the teach support number, then add it to the string
			if ( null != techSupportNumberBytes){
				// we were able to retrieve the technical support number. add it to the gui message
				String techSupportNumber = new String(techSupportNumberBytes);
				guiMsgToDisplay = getResources().getString(R.string.keypad_communications_lost);

				// get the index for where we find the period at the end of the sentence. We will insert the number before this.
				int periodIndex = guiMsgToDisplay.lastIndexOf('.');
				// create a string builder so that we can place the tech support number into the string.
				StringBuilder guiMsgWithTechSupport = new StringBuilder(guiMsgToDisplay);
				guiMsgWithTechSupport.insert(periodIndex, " at "+techSupportNumber);
				guiMsgToDisplay = guiMsgWithTechSupport.toString();
			} else {
				// just set the message on the display to be the base warning
				guiMsgToDisplay = getResources().getString(R.string.keypad_communications_lost);
			}
			commsWarningTextView.setText(guiMsgToDisplay);

			// without keypad communications, disable all buttons except the silence and menu
			DisableAllButtons();
			Button silenceBtn = (Button) findViewById(R.id.silenceBtn);
			Button menuBtn =  (Button) findViewById(R.id.menuBtn);
			silenceBtn.setEnabled(true);
			menuBtn.setEnabled(true);

            TextView silenceText     = (TextView) findViewById(R.id.silenceText);
            TextView menuText        = (TextView) findViewById(R.id.menuText);
            silenceText.setTextColor(getResources().getColor(R.color.text_color));
            menuText.setTextColor(getResources().getColor(R.color.text_color));
		}
	}

	/**
	 * Every visible fragment is removed on both show and hide, including the countdown, pin and
	 * lock dialogs. onPause calls this too.
	 */
	void NotifyUserOfKeypadUpdate(boolean updateInProcess){
		final View updatingMessageDisplay = findViewById(R.id.textViewKeypadUpdatingMessage);

        // first we will clear out every visible fragment
        FragmentManager fmg = getSupportFragmentManager();
        List<Fragment> deadMansFragments = fmg.getFragments();
        for (Fragment dmFrag : deadMansFragments) {
            if (true == dmFrag.isVisible()) {
                dmFrag.getFragmentManager().beginTransaction().remove(dmFrag).commit();
            }
        }

        if ( true == updateInProcess ) {
			updatingMessageDisplay.setVisibility(View.VISIBLE);
        }
		else {
			updatingMessageDisplay.setVisibility(View.GONE);
		}
	}

	/**
	 * Matches by class name against the running services list, and returns false for a null class.
	 */
	public boolean ServiceIsRunning(Class serviceClass) {
		boolean result = false;
		if ( null != serviceClass) {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Does nothing until an install packet has been received. On failure the engine is told with
	 * MSG PKG INSTALLATION FAILED and the update banner is hidden.
	 */
	void ApplicationInstaller(){
        // Installs the package received earlier; runs once the install timer expires
        if ( null == _iDesc ) {
            return;
        }

        InstallationUtils installlation_utils = InstallationUtils.getInstance();
        if ( !installlation_utils.InstallPackageAndLaunch(_iDesc, this.getApplicationContext()) ){
            Log.e(TAG,"Installation attempt failed.");
            Intent packageInstallationFail = new Intent("ACTION KEYPAD ENGINE");
            packageInstallationFail.putExtra("MSG PKG INSTALLATION FAILED", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(packageInstallationFail);
            NotifyUserOfKeypadUpdate(false);
        }
    }

	private void StartKeypadEngineService(){
		// Start the KeypadEngineService service first
		Intent launchService = new Intent(this, get_KeypadEngineClass());
		startService(launchService);
	}

	@Override
	public void OnTimeout(String tag) {
		switch (tag){
			case (TIMER_TAG_COMMS_TEST_DELAY_START):
			{
				Intent launchCommsTest = new Intent("ACTION KEYPAD ENGINE");
				launchCommsTest.putExtra("MSG GET COMMS STATE", true);
				LocalBroadcastManager.getInstance(this).sendBroadcast(launchCommsTest);
				if ( null != _commsTestDelayStart){
					// The timer has already fired; dropping the reference keeps onPause from
					// cancelling it again.
					_commsTestDelayStart.CancelTimer();
					_commsTestDelayStart = null;
				}
			}
			break;
			case (TIMER_TAG_SERVICE_CHECK):
			{
				// Checked every 2500 ms while the service runs. After a restart, the next check
				// waits 7500 ms instead.
				if (!ServiceIsRunning(get_KeypadEngineClass())) {
				// Test to see if the keypad engine service is running.
				// If it is not, then start it again
					Log.e(TAG,"Keypad Engine Service is not running! Restarting it.");
					StartKeypadEngineService();
					_serviceCheckTimeout.RestartTimer(SERVICE_CHECK_PERIOD_LONG);
				}
				else {
					_serviceCheckTimeout.RestartTimer(SERVICE_CHECK_PERIOD_NORMAL);
				}
			}
			break;
            case (TIMER_TAG_APPLICATION_INSTALL):
            	ApplicationInstaller();
                break;
			default:
				super.OnTimeout(tag);	// let the super do its thing if we don't know what the tag means
		}
	}
}
