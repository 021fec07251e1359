package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Annunciation;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmStateUpdate;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmingRequest;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Cadence;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.EventHistoryInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InstallationDescriptor;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.KeyProviderForExtras;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Module;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ModuleCommsInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Partition;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.PartitionList;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.UserAuthenticationRequest;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.AccessLevel;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.KeypadOptions;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfoExt;
import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.FirmwareDownloadBlock;
import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.PPC_Interface;
import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.PacketStructures;
import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.ResponsePacketInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that owns the engine thread. It is passed to keypadCommsDownStatus as the listener for
 * OnKeypadCommsStatusChanged, which is how a comms-down timeout reaches the engine.
 */
public class KeypadEngineService extends Service implements KeypadCommunicationStatus.KeypadCommsStatusChanged
{

    private final String TAG = "Keypad Engine Service";
    /**
     * The single engine state instance. Both the engine thread and the message receiver change it,
     * and it is attached to broadcasts whenever the arm state, delay, user or link state changes.
     */
    private KeypadEngineState          keypadEngineState   = new KeypadEngineState();
    /**
     * Starts as a default KeypadOptions and is replaced as a whole when the controller sends
     * KEYPAD_OPTIONS. Its partition number filters arm-state updates, chime triggers,
     * annunciations and violation requests, and its delays drive StartExitDelay and
     * StartEntryDelay.
     */
    private KeypadOptions keypadOptions = new KeypadOptions();
    /**
     * Arming request last received from an activity, kept so that MSG_REATTEMPT_ARMING can resend
     * it and so that bypass violation retrieval knows which partitions to ask about. It is cleared
     * when our partition's state changes, on MSG_ABANDON_ARMING and on comms loss; in a duress
     * session an unsolicited arming message can create one.
     */
    private ArmingRequest _currentArmingRequest = null;

    /**
     * One-shot trigger for the next ALL_VIOLATIONS page. The engine loop clears it after sending
     * one request, and the reply handler sets it again while records remain.
     */
    private boolean _retrieveViolationsForBypass = false;
    /**
     * Shared list cursor. The same field is the start index for bypass violation pages, violation
     * screen pages and event history pages, so starting one of those retrievals moves the cursor
     * of any other that is running.
     */
    private short _nextRequestListIndex = 0;

    /**
     * True for the whole multi-page module comms retrieval. While it is true,
     * RequestModuleInfoList reports busy, which keeps module deletion, bypass and partition jobs
     * waiting in the engine loop.
     */
    private boolean _moduleCommsRetrievalUnderway = false;
    /**
     * One-shot trigger for sending the next module comms page request; the reply handler sets it
     * again while records remain.
     */
    private boolean _retrieveModuleCommsInfo = false;
    /**
     * Index of the next module comms record to request; each reply advances it by that page's
     * size.
     */
    private short _nextModuleCommsInfoIndex = 0;
    /**
     * Running total compared with ModuleCommsInfo.get_numberOfRecords() to decide when the
     * retrieval is finished.
     */
    private short _modCommsInfoRecordsReceived = 0;

    /**
     * One-shot trigger for the next user partition page request; the engine loop clears it after
     * one request.
     */
    private boolean _retrieveUserPartitions = false;
    /**
     * Start index for the next user partition page. The receiver resets it on the main thread
     * while the engine thread reads and advances it.
     */
    private AtomicInteger _nextPartitionIndex = new AtomicInteger(0);
    /**
     * Partitions gathered for the current user, or the single record of an extended partition
     * read. Every compound use in this class also locks on the list itself.
     */
    private final List myPartitions = Collections.synchronizedList(new ArrayList<Partition>());

    /**
     * True for the whole deletion job. DeleteModules returns it, so lower-priority jobs in the
     * engine loop wait, and any module comms pages that arrive meanwhile are discarded.
     */
    private boolean _moduleDeletionUnderway = false;
    /**
     * One-shot trigger for sending the next deletion batch. It is cleared once a batch is sent and
     * set again by the ACK or NAK handling while modules remain.
     */
    private boolean _deleteModules = false;
    /**
     * Starts at 50 and drops to 1 after a failed multi-module batch, so that the module the
     * controller rejects can be isolated and skipped.
     */
    private int _deleteModuleRequestBatchSize = MODULE_DELETION_REQUESTS_BATCH_SIZE;
    /**
     * Size of the batch in flight. On ACK that many modules are removed from the head of the list;
     * on NAK it decides between shrinking the batch and dropping the single failed module.
     */
    private int _deleteModuleRequestsSent = 0;
    /**
     * Modules still to delete, in request order; the head of the list is always the next one sent.
     */
    private List<Module> myModuleDeletionRequests;

    /**
     * One-shot trigger for sending the next bypass batch; the engine loop clears it after one
     * attempt.
     */
    private boolean _bypassViolations        = false;
    /**
     * Starts at 50 and drops to 1 after a rejected multi-violation batch, so violations are then
     * bypassed one at a time until the job ends.
     */
    private int _bypassRequestBatchSize = BYPASS_REQUEST_BATCH_SIZE;
    /**
     * Size of the bypass batch in flight, used by the ACK handler to report and remove that many
     * violations and by the NAK handler to choose its recovery step.
     */
    private int _bypassRequestsSent         = 0;
    /**
     * Violations still to bypass; the head is sent first and acknowledged batches are removed from
     * the front.
     */
    private List<Violation> myBypassRequests;

    /**
     * Violation screen cache indexed by the panel's list index: records are set in place or
     * inserted at their index, and entries whose index reaches the current record count are pruned
     * after each page.
     */
    private ArrayList<Violation> violationsList = new ArrayList<Violation>();
    /**
     * While true the engine loop polls violation pages on every pass, and no other job gets a
     * turn.
     */
    private boolean              _requestViolationList   = false;
    /**
     * Top row currently shown by the violation screen, sent by the activity; the request window is
     * centred on it.
     */
    private short                _violationListTop       = 0;
    /**
     * Previous top row. Comparing it with the new top tells the receiver which way the list
     * scrolled, so the request cursor can jump 10 rows ahead in that direction.
     */
    private short _previousListTop        = 0;

    /**
     * While true the engine loop polls event history, and every lower-priority job waits.
     */
    private boolean              _requestEventHistoryList         = false;
    /**
     * Event history, newest first. Both threads change it only while holding its own lock.
     */
    ArrayList<EventHistoryInfo>   _eventHistoryList               = new ArrayList<EventHistoryInfo>();
    /**
     * Insertion point used while catching up on new events. New records go in at this position so
     * that they keep their page order at the top of the list; it returns to 0 once the old head
     * has been found again.
     */
    private int                  _eventHistoryPreviousHead        = 0;
    /**
     * True until the first full download of history ends; after that, replies are merged in as new
     * events.
     */
    private boolean              _gatherInitialEventHistoryList   = true;
    /**
     * Serves both as the start cursor for the first history request and as the value meaning "poll
     * the newest records again".
     */
    public final int             MAX_EVENT_HISTORY_RECORDS         = 100;

    /**
     * Accumulates violations for bypass; a new list is created each time
     * MSG_GET_VIOLATION_LIST_FOR_BYPASS arrives.
     */
    private ArrayList<Violation> myViolations;
    /**
     * Poll divisor in milliseconds. A page request is queued only on a pass where the wall clock
     * is an exact multiple of 50, so with a 5 ms loop sleep most passes send nothing.
     */
    static final int             REFRESH_VIOLATION_LIST_TIME = 50;
    /**
     * Default for the short extra MSG_UPDATE_VIOLATION_LIST, so an intent without that extra is
     * told apart from one carrying any row, including row 0.
     */
    private static short LISTED_RECORD_INVALID  = -2;

    //--- incoming message types ---
    public static final String MSG_GET_USER_PARTITION_LIST = "MSG GET USER PARTITION LIST";
    /**
     * These keys are extras on intents with action INTENT_ACTION_FOR_KEYPAD_ENGINE. The receiver
     * tests each one separately, so a single intent can carry several requests.
     */
    public static final String MSG_GET_PARTITION_INFO = "MSG GET PARTITION DESC";
    public static final String MSG_CLEAR_USER = "MSG CLEAR USER";
    public static final String MSG_ENTER_PROGRAMMING_MODE = "MSG ENTER PROGRAMMING MODE";
    public static final String MSG_ENTER_TEST_MODE = "MSG ENTER TEST MODE";
    public static final String MSG_RETURN_TO_USER_MODE = "MSG RETURN TO USER MODE";
    public static final String MSG_GET_PANEL_CONFIG_COMMS_INFO = "MSG GET PANEL CONFIG COMMS INFO";
    public static final String MSG_SET_PANEL_CONFIG_COMMS_INFO = "MSG SET PANEL CONFIG COMMS INFO";
    public static final String MSG_SET_PANEL_CONFIG_COMMS_INFO_EXT = "MSG SET PANEL CONFIG COMMS INFO EXT";
    public static final String MSG_ENTER_DEVELOPMENT_MODE = "MSG ENTER_DEVELOPMENT MODE";
    public static final String MSG_PLAY_CADENCE = "MSG PLAY CADENCE";
    public static final String MSG_REQUEST_OPTIONS_DOWNLOAD = "MSG_REQUEST_OPTIONS_DOWNLOAD";

    //--- outgoing message types ---
    public static final String MSG_USER_VERIFIED = "MSG USER VERIFIED";
    /**
     * Outgoing keys are set as boolean or typed extras on INTENT_ACTION_FOR_ACTIVITIES broadcasts;
     * activities tell messages apart by which extra is present.
     */
    public static final String MSG_USER_NOT_VERIFIED = "MSG USER NOT VERIFIED";
    public static final String MSG_ACTION_FAILED = "MSG CMD FAILED";
    public static final String MSG_ACTION_SUCCESSFUL = "MSG CMD SUCCESSFUL";
    /**
     * Carries a COMMS_STATE_* byte with the result of a CS communication test.
     */
    public static final String MSG_COMMS_TEST_STATE = "MSG COMMS TEST STATE";
    /**
     * Sent as true when ServiceEngineTxQueue gives up on a packet or the comms-down timer expires
     * while the link was marked up.
     */
    public static final String MSG_KEYPAD_COMMUNICATIONS_FAILED = "MSG KEYPAD COMMS FAILED";
    /**
     * Sent as true when the first packet arrives after the link was marked down.
     */
    public static final String MSG_KEYPAD_COMMUNICATIONS_RESTORED = "MSG KEYPAD COMMS RESTORED";
    /**
     * Sent in place of MSG_USER_NOT_VERIFIED when the failure count reaches
     * MAX_AUTHENTICATION_INVALID_COUNT.
     */
    public static final String MSG_INVALID_AUTHENTICATION_LOCKOUT = "MSG INVALID AUTHENTICATION LOCKOUT";
    /**
     * Although grouped with the outgoing types, this key and several below (reattempt arming,
     * violation list control, module comms, bypass, module deletion, package installation results)
     * are read by KeypadEngineMessageReceiver from incoming intents.
     */
    public static final String MSG_ABANDON_ARMING  = "MSG ABANDON ARMING";
    public static final String MSG_REATTEMPT_ARMING = "MSG REATTEMPT ARMING";
    public static final String MSG_UPDATE_VIOLATION_LIST = "MSG GET VIOLATION LIST";
    public static final String MSG_STOP_VIOLATION_LIST = "MSG STOP VIOLATION LIST";
    public static final String MSG_START_VIOLATION_LIST = "MSG START VIOLATION LIST";
    public static final String MSG_GET_MODULE_COMMS_INFO = "MSG GET MODULE COMMS INFO";
    public static final String MSG_GET_VIOLATION_LIST_FOR_BYPASS = "MSG GET VIOLATION LIST FOR BYPASS";
    public static final String MSG_BYPASS_VIOLATIONS = "MSG BYPASS VIOLATIONS";
    /**
     * Carries the batch of violations the controller has just acknowledged as bypassed.
     */
    public static final String MSG_BYPASS_VIOLATION_UPDATE = "MSG BYPASS VIOLATION UPDATE";
    public static final String MSG_DELETE_MODULES = "MSG DELETE MODULES";
    public static final String MSG_PROGRAMMING_MODE_GRANTED = "MSG PROGRAMMING MODE GRANTED";
    public static final String MSG_PROGRAMMING_MODE_DENIED = "MSG PROGRAMMING MODE DENIED";
    public static final String MSG_TEST_MODE_GRANTED = "MSG TEST MODE GRANTED";
    public static final String MSG_TEST_MODE_DENIED = "MSG TEST MODE DENIED";
    public static final String MSG_USER_MODE_GRANTED = "MSG USER MODE GRANTED";
    public static final String MSG_USER_MODE_DENIED = "MSG USER MODE DENIED";
    /**
     * Sent after a reported successful install, and also by FWDL_InstallTimeout when no result
     * arrives in time.
     */
    public static final String MSG_INSTALL_PACKAGE_COMPLETE = "MSG INSTALL PACKAGE COMPLETE";
    public static final String MSG_PKG_INSTALLATION_FAILED = "MSG PKG INSTALLATION FAILED";
    public static final String MSG_PKG_INSTALLATION_SUCCEEDED = "MSG PKG INSTALLATION SUCCEEDED";


    //--- outgoing status types ---
    public static final String MSG_CS_COMMS_STATUS = "MSG CS COMMS STATUS";

    //--- bidirectional message types ---
    public static final String MSG_GET_KEYPAD_OPTIONS = "MSG GET KEYPAD OPTIONS";
    /**
     * Incoming request that starts a CS communication test; the result comes back as
     * MSG_COMMS_TEST_STATE once a CS_COMMS_RESULTS message arrives.
     */
    public static final String MSG_GET_COMMS_STATE = "MSG GET COMMS STATE";
    public static final String MSG_GET_EVENT_HISTORY = "MSG GET EVENT HISTORY";
    public static final String MSG_EVENT_HISTORY_START = "MSG EVENT HISTORY START";
    public static final String MSG_EVENT_HISTORY_STOP = "MSG EVENT HISTORY STOP";
    public static final String MSG_GET_KEYPAD_ENGINE_STATE = "MSG GET KEYPAD ENGINE STATE";
    /**
     * Both chime keys carry a partition map int of the kind PartitionList reads;
     * PartitionList.INVALID_PARTITIONS marks the extra as absent.
     */
    public static final String MSG_SET_PARTITIONS_CHIME_OFF = "MSG SET PARTITIONS CHIME OFF";
    public static final String MSG_SET_PARTITIONS_CHIME_ON = "MSG SET PARTITIONS CHIME ON";
    /**
     * Carries the chime map received from the controller, and the stored map again when a chime
     * change is rejected.
     */
    public static final String MSG_UPDATE_PARTITIONS_CHIME_MAP_STATE = "MSG UPDATE PARTITIONS CHIME STATE";

    //--- intent categories ---
    public static final String INTENT_ACTION_FOR_KEYPAD_ENGINE = "ACTION KEYPAD ENGINE";
    /**
     * Every broadcast to activities uses this action; the service's own local receiver listens
     * only on INTENT_ACTION_FOR_KEYPAD_ENGINE.
     */
    public static final String INTENT_ACTION_FOR_ACTIVITIES = "ACTION KEYPAD ACTIVITIES";
    public static final String KEYPAD_CONFIG_ID = "KEYPAD CONFIG ID";
    /**
     * Settings group name under which KeypadConfiguration stores the controller version.
     */
    public static final String KEYPAD_CONFIGURATION = "KEYPAD CONFIG";
    // held by the keypad controller app alone (signature level, see the manifest)
    public static final String CONTROLLER_PERMISSION = "com.quarirex.sonitrol.touchscreenandroidkeypad.permission.CONTROLLER";

    public KeypadEngineService()
    {
    }

    /**
     * Returns START_NOT_STICKY without reading the intent: all setup happens in onCreate, and the
     * system is not asked to recreate the service after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Starts the engine thread first, then loads the saved controller version, registers both
     * receivers and schedules the watchdog. The thread's 3 s startup sleep gives this method time
     * to finish, including creating annunciationCadence, which received-packet handling uses.
     */
    @Override public void onCreate()
    {
        super.onCreate();

        // Must be set before the thread starts, because the loop exits as soon as it reads false.
        _serviceRunning = true;
        Runnable engineRunnable = new Runnable() {public void run() {KeypadEngineInterfaceThread();}};
        Thread thread = new Thread(engineRunnable, "Keypad Engine");
        thread.start();

        KeypadConfiguration config = new KeypadConfiguration(this);
        // Seeds PPC_Interface with the version saved on an earlier run; the version broadcast
        // handler below replaces it when the controller reports its current version.
        ppcIntf.set_ControllerVersion(config.GetSettings(this, KEYPAD_CONFIGURATION, "CONTROLLER VERSION"));

        // Activity requests arrive through LocalBroadcastManager, whose receivers run on the main
        // thread, concurrently with the engine thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(KeypadEngineMessageReceiver, new IntentFilter(INTENT_ACTION_FOR_KEYPAD_ENGINE));

        // broadcast initial notification states so that GUI process can capture
        Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
        // Initial broadcast, so activities hold default engine state and options before any
        // controller data arrives.
        msg.putExtra(keypadEngineState.GetKeyID(), keypadEngineState);
        msg.putExtra(keypadOptions.GetKeyID(), keypadOptions);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);

        // Global (cross-app) actions from the controller app: version report, terminate request
        // and heartbeat.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.action_sending_version_info));
        filter.addAction(getString(R.string.terminate_keypad_app));
        filter.addAction(getString(R.string.app_msg_heartbeat));

        _globalBroadcastReceiver = new BroadcastReceiver()
        {
            @Override public void onReceive(Context context, Intent intent)
            {
                // A version is saved and followed by a power-up only when set_ControllerVersion
                // accepts it. The stored copy is rewritten only when its text differs; when
                // nothing is stored the comparison uses " 000", so any other reported version gets
                // saved.
                if (intent.getAction().equals(getString(R.string.action_sending_version_info)))
                {
                    byte[] versionInfo = intent.getByteArrayExtra(getString(R.string.extra_version_info));
                    if (versionInfo != null)
                    {
                        // Bytes are decoded with the platform default charset on both sides of the
                        // comparison.
                        String currentVersion = new String(versionInfo);
                        if (ppcIntf.set_ControllerVersion(versionInfo))
                        {
                            KeypadConfiguration config = new KeypadConfiguration();
                            byte[] savedVersion = config.GetSettings(context, KEYPAD_CONFIGURATION, "CONTROLLER VERSION");
                            String saveVersion = (savedVersion != null) ? new String(savedVersion) : " 000";
                            if (!currentVersion.equals(saveVersion))
                            {
                                config.SetSettings(context, KEYPAD_CONFIGURATION, "CONTROLLER VERSION", versionInfo);
                            }

                            // _powerUpSent records this power-up, so the engine thread skips its
                            // own power-up after the startup sleep if the version arrived first.
                            ppcIntf.SendPowerUp();
                            _powerUpSent = true;
                        }
                    }
                }
                else if (intent.getAction().equals(getString(R.string.terminate_keypad_app)))
                {
                    //  throw away the app
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                else if (intent.getAction().equals(getString(R.string.app_msg_heartbeat)))
                {
                    // Reset the heartbeat timeout.
                    _controllerRunningHandler.removeCallbacks(ControllerMissing);
                    // Each heartbeat pushes the ControllerMissing check a full 10 s into the
                    // future, so the check only runs after heartbeats stop for that long.
                    _controllerRunningHandler.postDelayed(ControllerMissing, GET_CONTROLLER_RUNNING_STATUS_PERIOD);
                }
            }
        };

        // Register to receive messages.
        registerReceiver(_globalBroadcastReceiver, filter, CONTROLLER_PERMISSION, null);

        // request the controller version information
        RequestControllerInfo();

        // Created after the engine thread has started; see the startup sleep there.
        annunciationCadence = new Cadence(this);

        //  display the device information in case it is needed
        Log.i(TAG, "Manufacturer:    " + Build.MANUFACTURER);
        Log.i(TAG, "Model:           " + Build.MODEL);
        Log.i(TAG, "Hardware:        " + Build.HARDWARE);
        Log.i(TAG, "Device:          " + Build.DEVICE);
        Log.i(TAG, "Product:         " + Build.PRODUCT);
        Log.i(TAG, "Brand:           " + Build.BRAND);
        Log.i(TAG, "Fingerprint:     " + Build.FINGERPRINT);
        Log.i(TAG, "Android Version: " + Build.VERSION.SDK_INT);

        // First watchdog check. If no heartbeat arrives within 10 s, ControllerMissing tries to
        // launch the controller app and then reschedules itself.
        _controllerRunningHandler.postDelayed(ControllerMissing, GET_CONTROLLER_RUNNING_STATUS_PERIOD);

    }

    /**
     * Clears the loop flag first, so the engine thread ends at its next check, then cancels the
     * pending timers and receivers so no callback runs against a destroyed service.
     */
    @Override public void onDestroy()
    {
        _serviceRunning = false;
        _controllerRunningHandler.removeCallbacks(ControllerMissing);
        _downloadTimeout.removeCallbacksAndMessages(null);
        _invalidAuthenticationTimeout.removeCallbacksAndMessages(null);
        _delayPeriodHandler.removeCallbacks(HandleEndOfDelayPeriod);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(KeypadEngineMessageReceiver);
        annunciationCadence.stop();
        // Stops the comms-down timer so OnKeypadCommsStatusChanged is not called after teardown.
        keypadCommsDownStatus.CancelStatusTimer();

        // The null check and reset keep unregisterReceiver from being called twice for the same
        // receiver.
        if (null != _globalBroadcastReceiver)
        {
            unregisterReceiver(_globalBroadcastReceiver);
            _globalBroadcastReceiver = null;
        }


        super.onDestroy();
    }

    /**
     * Only stops the engine loop; the loop then calls stopSelf, which leads to onDestroy and the
     * rest of the cleanup.
     */
    @Override public void onTaskRemoved(Intent rootIntent)
    {
        _serviceRunning = false;
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Loop-continuation flag, cleared by onDestroy, by onTaskRemoved or after 20 consecutive loop
     * exceptions.
     */
    private boolean _serviceRunning;
    BroadcastReceiver _globalBroadcastReceiver;
    /**
     * Assembles firmware download blocks into fragments and a package file. Its idle state also
     * decides whether the controller watchdog may relaunch the controller app.
     */
    private FirmwareDownloadHandler fwPacketHandler = new FirmwareDownloadHandler();
    /**
     * One Handler for every firmware download timer. SetDownloadTimeout cancels the between-block,
     * between-fragment and retry timers before posting a new one, but leaves the install timeout
     * and the controller info request alone.
     */
    private Handler  _downloadTimeout = new Handler();

    /**
     * Body of the engine thread. Each pass sleeps 5 ms and lets the highest-priority pending job
     * queue at most one controller request. The order is violation screen polling, event history
     * polling, module comms retrieval, module deletion, then one of bypass, user partitions or
     * bypass violation retrieval. The pass ends by servicing the transmit queue and one received
     * packet.
     */
    private void KeypadEngineInterfaceThread()
    {
        //  remove any installation files
        fwPacketHandler.CleanUpInstallationFiles(getApplicationContext());

        // allow the controller to startup prior to bringing the keypad communications link up
        try { Thread.sleep(3000); } catch (Exception e) { }

        //  keypad communications timeout maintenance
        keypadCommsDownStatus.StartStatusTimer();
        // Skipped when the version broadcast arrived during the 3 s wait and already sent a
        // power-up.
        if (!_powerUpSent)
        {
            ppcIntf.SendPowerUp();
        }

        // uptimeMillis of the last transmission, passed through ServiceEngineTxQueue to time
        // retries.
        long previousTxTime = 0;
        // Counts consecutive failing passes; any clean pass resets it.
        int exceptionCount  = 0;
        Log.i(TAG, "Service running");

        while (_serviceRunning)
        {
            try
            {
                // POSSIBLY lessen the duty cycle on this loop
                Thread.sleep(5);
                // Violation screen polling has first claim. While it is enabled it returns true on
                // every pass, even when the clock test sent nothing, so no other job runs.
                boolean sentKeypadRequest = RequestViolationListForViolationScreen();

                if (!sentKeypadRequest)
                {
                    // Event history polling blocks the remaining jobs the same way.
                    sentKeypadRequest = RequestEventHistoryList();
                    if (!sentKeypadRequest)
                    {
                        // Returns true for as long as the module comms retrieval is underway,
                        // including passes that only wait for a reply.
                        sentKeypadRequest = RequestModuleInfoList();
                    }
                    if (!sentKeypadRequest)
                    {
                        // Module deletion is consulted only when no module comms retrieval is
                        // underway.
                        sentKeypadRequest = DeleteModules();
                    }
                    if (!sentKeypadRequest)
                    {
                        // Bypass, partitions and bypass violations share one else-if chain, so at
                        // most one of them sends on a pass, and each clears its own flag after a
                        // single attempt.
                        if (_bypassViolations)
                        {
                            if ((null != myBypassRequests) && (myBypassRequests.size() > 0))
                            {
                                // Sends the first min(list size, batch size) violations. Example:
                                // 120 pending with batch 50 sends 50; after the ACK removes them,
                                // 70 remain and the next pass sends 50, then 20.
                                int requestsToSend = (myBypassRequests.size() > _bypassRequestBatchSize) ? _bypassRequestBatchSize : myBypassRequests.size();
                                ppcIntf.SendBypassViolations(myBypassRequests.subList(0, requestsToSend));
                                // Remembered so the ACK or NAK handler knows how many violations
                                // the reply covers.
                                _bypassRequestsSent = requestsToSend;
                            }
                            else
                            {
                                Log.w(TAG, "Was going to request bypass but there are no bypass requests.");
                            }

                            _bypassViolations = false;
                        }
                        else if (_retrieveUserPartitions)
                        {
                            // When the current user's pin code is positive, that user's partition
                            // assignment is requested. In a duress session otherwise, only this
                            // keypad's own partition is requested.
                            if (keypadEngineState.getCurrentUser().getPinCode() > 0)
                            {
                                ppcIntf.SendKeypadRequestsUserPartitionList(keypadEngineState.getCurrentUser().getPartitionAssignment(), (short) _nextPartitionIndex.get());
                            }
                            else if (true == keypadEngineState.is_DuressSessionActive())
                            {
                                PartitionList partitions = new PartitionList(keypadOptions.get_myPartitionNumber());
                                ppcIntf.SendKeypadRequestsUserPartitionList(partitions.Map(), (short) _nextPartitionIndex.get());
                            }
                            else
                            {
                                Log.e(TAG, "Can't request User Partition records because we don't have a user.");
                            }

                            _retrieveUserPartitions = false;
                        }
                        else if (_retrieveViolationsForBypass)
                        {
                            // Asks for all violations in the partitions of the pending arming
                            // request, starting at the shared cursor; it expects
                            // _currentArmingRequest to be set.
                            ppcIntf.SendRequestViolationsList(_currentArmingRequest.get_partitionList(), PPC_Interface.ALL_VIOLATIONS, _nextRequestListIndex);
                            _retrieveViolationsForBypass = false;
                        }
                    }
                }

                // Transmission comes first, so a request queued above can go out on the same pass.
                previousTxTime = ServiceEngineTxQueue(previousTxTime);
                ServiceEngineRxQueue();
                exceptionCount = 0;
            }
            catch (Exception ex)
            {
                exceptionCount++;
                // Any exception, including one from a reply handler, is logged and counted instead
                // of ending the thread.
                Log.e(TAG, String.format("(exceptionCount: %d) %s", exceptionCount, ex.toString()), ex);

                // After 20 consecutive failing passes the loop ends and the service stops itself.
                if (exceptionCount >= 20)
                {
                    _serviceRunning = false;
                }
            }
        }

        Log.i(TAG, "Service exiting.");
        stopSelf();
    }

    /**
     * Sends the head of the transmit queue when its tx count is 0. After 1500 ms without a reply
     * it sends the head again. When a timeout finds the head's tx count at PPC_MAX_RETRIES (3),
     * the head is dropped and, if the link was marked up, comms loss is declared. Example with
     * counts 0, 1, 2: transmissions at t=0, about 1.5 s and about 3 s, and the head is removed at
     * about 4.5 s.
     */
    private long ServiceEngineTxQueue(long previousTxTime)
    {
        if (0 != ppcIntf.TxQueue_GetCount())
        {
            if (0 == ppcIntf.TxQueue_GetHeadTxCount())
            {
                ppcIntf.Transmit_PPC_Message();
                // A tx count of 0 means the head has never been sent, so it goes out at once and
                // its send time is recorded.
                previousTxTime = SystemClock.uptimeMillis();
            }
            else if ((SystemClock.uptimeMillis() - previousTxTime) > TX_TIMEOUT_VALUE)
            {
                // Reads the tx count from a copy of the head.
                PacketStructures head = ppcIntf.TxQueue_GetCopyOfHead();
                if (head.getTxCount() >= PPC_MAX_RETRIES)
                {
                    ppcIntf.TxQueue_RemoveHead();
                    if (keypadEngineState.is_keypadCommunicating())
                    {
                        // Declares comms lost only once: the loss handler marks the link down, so
                        // later dropped packets do not broadcast again.
                        HandleKeypadCommunicationLoss();
                    }
                }
                else
                {
                    ppcIntf.Transmit_PPC_Message();
                    previousTxTime = SystemClock.uptimeMillis();
                }
            }
        }

        return previousTxTime;
    }

    /**
     * Reloads the comms-down timer on any new received data. It then handles one packet per call:
     * either the reply matched to the packet in flight or, failing that, the head of the receive
     * queue as an unsolicited message.
     */
    private void ServiceEngineRxQueue()
    {
        if (ppcIntf.NewRxDataReceived())
        {
            // Any received data shows the link is alive and restarts the comms-down timer.
            keypadCommsDownStatus.ReLoadTimer(true);
        }

        if (0 != ppcIntf.RxQueue_GetCount())
        {
            //  Service the Rx queue - all io goes through the rx queue
            ResponsePacketInfo packetInformation = ppcIntf.LookForResponseForPacketInFlight();

            if (null != packetInformation)
            {
                // currentRx combined with currentTx is the request:response set
                ProcessRxResponseMessage(packetInformation);
            }
            else
            {
                // The rx message queue must purged in this case.  The head must be removed,
                // otherwise we'd be stuck looking at the same head forever.
                ProcessRxUnsolicitedMessage(ppcIntf.RxQueue_GetCopyOfHead());
                // Removing the head after unsolicited handling is what lets the next call see the
                // next packet.
                ppcIntf.RxQueue_RemoveHead();
            }

            // The state starts out as communicating, so this block runs only after
            // HandleKeypadCommunicationLoss cleared the flag. The first packet after a loss marks
            // the link up, sends a fresh power-up and tells activities that comms are restored.
            if (!keypadEngineState.is_keypadCommunicating())
            {
                keypadEngineState.set_keypadCommunicating(true);
                ppcIntf.SendPowerUp();
                Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                LocalBroadcastManager keypadEngineOut = LocalBroadcastManager.getInstance(this);
                msg.putExtra(MSG_KEYPAD_COMMUNICATIONS_RESTORED, true);
                keypadEngineOut.sendBroadcast(msg);
            }
        }
    }

    /**
     * Queues a SYSTEM_ARM_STATUS_VIOLATIONS page for this keypad's partition only on passes where
     * currentTimeMillis is a multiple of 50, yet returns true whenever polling is enabled so that
     * lower-priority jobs wait. Example: at 12,350 ms a request goes out; at 12,355 ms none does,
     * but the method still returns true.
     */
    boolean RequestViolationListForViolationScreen()
    {
        boolean sentKeypadRequest = false;

        if (true == _requestViolationList)
        {
            if (0 == (System.currentTimeMillis() % REFRESH_VIOLATION_LIST_TIME))
            {
                PartitionList partitions = new PartitionList(keypadOptions.get_myPartitionNumber());
                ppcIntf.SendRequestViolationsList(partitions, PPC_Interface.SYSTEM_ARM_STATUS_VIOLATIONS, _nextRequestListIndex);
            }

            sentKeypadRequest = true;
        }

        return sentKeypadRequest;
    }

    /**
     * Follows the same timing and blocking rule as the violation poll, asking for history from the
     * shared cursor.
     */
    boolean RequestEventHistoryList()
    {
        boolean sentKeypadRequest = false;

        if (true == _requestEventHistoryList)
        {
            if (0 == (System.currentTimeMillis() % REFRESH_VIOLATION_LIST_TIME))
            {
                ppcIntf.SendRequestEventHistoryList(_nextRequestListIndex);
            }

            sentKeypadRequest = true;
        }

        return sentKeypadRequest;
    }

    /**
     * Sends one page request when the retrieval is underway and the one-shot trigger is set, then
     * clears the trigger so the next page waits for the reply handler. It returns the underway
     * flag, not whether anything was sent.
     */
    boolean RequestModuleInfoList()
    {
        if (_moduleCommsRetrievalUnderway && _retrieveModuleCommsInfo)
        {
            ppcIntf.SendKeypadRequestsModuleCommsInfoList(_nextModuleCommsInfoIndex);
            _retrieveModuleCommsInfo = false;
        }
        return _moduleCommsRetrievalUnderway;
    }

    /**
     * Sends the next batch from the head of the deletion list, and ends the job when the list is
     * null or empty. It returns the underway flag, so the loop keeps lower-priority jobs waiting
     * until the ACK or NAK handling empties the list.
     */
    boolean DeleteModules()
    {
        if (_moduleDeletionUnderway && _deleteModules)
        {
            if ((null != myModuleDeletionRequests) && (myModuleDeletionRequests.size() > 0))
            {
                int numberToDelete = myModuleDeletionRequests.size();
                // Clamps the batch to the current size. Example: 7 pending with batch 50 sends 7;
                // after a rejected batch the size is 1 and only the head is sent.
                numberToDelete = (numberToDelete > _deleteModuleRequestBatchSize) ? _deleteModuleRequestBatchSize : myModuleDeletionRequests.size();
                ppcIntf.SendModuleDeletionRequest(myModuleDeletionRequests.subList(0, numberToDelete));
                _deleteModuleRequestsSent = numberToDelete;
                _deleteModules = false;
            }
            else
            {
                Log.w(TAG, "Was going to request deletion of modules but there are no module deletion requests");
                _deleteModules = false;
                _moduleDeletionUnderway = false;
            }
        }

        return _moduleDeletionUnderway;
    }

    /**
     * Handles controller-initiated packets by command byte. Version requests are answered by
     * SendVersionRequestResponse, a firmware block that cannot be handled gets NAK, and every
     * other branch replies ACK. PPC_HOST_SENDS_DATA is split further by the first payload byte.
     */
    private void ProcessRxUnsolicitedMessage(PacketStructures rxMsg)
    {
        LocalBroadcastManager keypadEngineOut = LocalBroadcastManager.getInstance(this);
        Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);

        byte commandValue = rxMsg.getCommand();
        switch (commandValue)
        {
            // Poll and restart need only an acknowledgement.
            case PPC_Interface.PPC_POLL:
            case PPC_Interface.PPC_RESTART:
                ppcIntf.SendAcknowledgementResponse(rxMsg, PPC_Interface.ACK);
                break;

            case PPC_Interface.PPC_HOST_SENDS_DATA:
                // The first payload byte identifies which data the host sent.
                byte dataID = rxMsg.getPPC_MessagePayload()[0];

                switch (dataID)
                {
                    case PPC_Interface.PARTITION_ARMING:
                        /*
                        Because this is an unsolicited message, we cannot rely on the exchange of messages to give us timeout
                        information about the announciation state; therefore, we look at the message to make that determination */
                        ArmStateUpdate setPartitionStateMessage = ppcIntf.HostSendsSetPartition(rxMsg);

                        // The ArmStateUpdate is always broadcast; the engine state is added only
                        // when the stored arm state changes.
                        msg.putExtra(setPartitionStateMessage.GetKeyID(), setPartitionStateMessage);

                        boolean notifyStateChange = false;

                        // only report and audio annunciate if the state is relevant to our partition
                        if (setPartitionStateMessage.get_partitionList().PartitionNumIsInList(keypadOptions.get_myPartitionNumber()))
                        {
                            // only proceed if this is a change to the current state
                            if (setPartitionStateMessage.get_newState() != keypadEngineState.get_currentArmState())
                            {
                                // For an arming qualifier, only ARMED and OCCUPIED_DELAY start the
                                // exit delay. Any other armed-or-occupied state is still reported
                                // as a change, just without an exit delay.
                                if (setPartitionStateMessage.ArmStateIsArmedOrOccupied() && (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_ARMED == setPartitionStateMessage.get_qualifier())) //arming
                                {
                                    if ((PARTITION_STATUS_ARMED == setPartitionStateMessage.get_newState()) || (PARTITION_STATUS_OCCUPIED_DELAY == setPartitionStateMessage.get_newState()))
                                    {
                                        StartExitDelay();
                                    }

                                    notifyStateChange = true;
                                }
                                else if ((ArmStateUpdate.PARTITION_ARMING_QUALIFIER_DISARMED == setPartitionStateMessage.get_qualifier()) || (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_ARMING_ABORTED == setPartitionStateMessage.get_qualifier()) || (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_ARMING_ABORTED_FOR_FAILED_SECURE_ARMING == setPartitionStateMessage.get_qualifier()))
                                {
                                    // A disarm or either abort qualifier ends a running exit or
                                    // entry delay before the change is reported.
                                    ClearDelayPeriod();
                                    notifyStateChange = true;
                                }
                                else if (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_REVIVE_ARM_STATE == setPartitionStateMessage.get_qualifier())
                                {
                                    // A revive qualifier reports the state without touching any
                                    // delay.
                                    notifyStateChange = true;
                                }
                            }

                            if (notifyStateChange)
                            {
                                // The stored arm state changes only for our partition, only when
                                // it differs, and only for one of the recognised qualifiers;
                                // clearing _currentArmingRequest means a later reattempt has
                                // nothing to resend.
                                keypadEngineState.set_currentArmState(setPartitionStateMessage.get_newState());
                                msg.putExtra(keypadEngineState.GetKeyID(), keypadEngineState);
                                _currentArmingRequest = null;
                            }
                        }

                        // In a duress session, an unsolicited change creates an arming request
                        // from this message if none is pending, so a later MSG_REATTEMPT_ARMING
                        // has something to resend. This runs whether or not the message concerned
                        // our partition.
                        if (keypadEngineState.is_DuressSessionActive())
                        {
                            if (_currentArmingRequest == null)
                            {
                                _currentArmingRequest = new ArmingRequest();
                                _currentArmingRequest.set_partitionList(setPartitionStateMessage.get_partitionList());
                                _currentArmingRequest.set_requestedArmState(setPartitionStateMessage.get_newState());
                            }
                        }

                        keypadEngineOut.sendBroadcast(msg);
                        break;

                    case PPC_Interface.RTC_DATA:
                        // Reads the controller's time so the device clock can be compared with it.
                        Calendar controllerTime = ppcIntf.GetKeypadSettingsTimeDate(rxMsg);

                        try
                        {
                            // Difference between the local and controller clocks. Example: local
                            // 12:00:30 against controller 12:00:00 gives 30,000 ms, inside the 60
                            // s pad, so the clock is left alone; 90,000 ms would set it.
                            long timePaddedInMilliseconds = System.currentTimeMillis() - controllerTime.getTimeInMillis();

                            if ((timePaddedInMilliseconds > RTC_UPDATE_PAD) || (timePaddedInMilliseconds < -RTC_UPDATE_PAD))
                            {
                                // sync the system clock to the controller
                                SystemClock.setCurrentTimeMillis(controllerTime.getTimeInMillis());
                            }
                        }
                        catch (Exception e)
                        {
                            // A failure to read or set the clock is logged and the packet is still
                            // acknowledged.
                            Log.e(TAG, e.toString());
                        }
                        break;

                    case PPC_Interface.CHIME_REPORT:
                        // The stored map later decides whether PPC_TRIGGER_CHIME_PERIOD messages
                        // sound on this keypad.
                        int chimeStateMap = ppcIntf.PartitionsChimeReport(rxMsg);
                        keypadEngineState.set_partitionChimeStateMap(chimeStateMap);
                        msg.putExtra(MSG_UPDATE_PARTITIONS_CHIME_MAP_STATE, chimeStateMap);
                        keypadEngineOut.sendBroadcast(msg);
                        break;

                    case PPC_Interface.KEYPAD_OPTIONS:
                        // Replaces the options as a whole; partition filters, delay lengths and
                        // chime checks use the new values from here on.
                        keypadOptions = ppcIntf.GetKeypadOptions(rxMsg);

                        // A fresh intent is built so that this broadcast carries only the options.
                        msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                        msg.putExtra(keypadOptions.GetKeyID(), keypadOptions);
                        keypadEngineOut.sendBroadcast(msg);
                        break;

                    case PPC_Interface.CS_COMMS_RESULTS:
                        // Result of a CS communication test; a PENDING result leaves the stored
                        // state and the GUI unchanged.
                        byte currentKeyPadCommunicationsState = ppcIntf.GetCsCommsTestResults(rxMsg);

                        // checking this state so that we don't overwrite a communications test currently in progress
                        if (COMMS_STATE_PENDING != currentKeyPadCommunicationsState)
                        {
                            // Passed plays the valid-entry cadence; any other final result plays
                            // the invalid-entry cadence.
                            if (COMMS_STATE_PASSED == currentKeyPadCommunicationsState)
                            {
                                annunciationCadence.play(Annunciation.CADENCE_TYPE_VALID_ENTRY);
                            }
                            else
                            {
                                annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);
                            }

                            keypadEngineState.setCommunicationState(currentKeyPadCommunicationsState);
                            msg.putExtra(MSG_COMMS_TEST_STATE, currentKeyPadCommunicationsState);
                            keypadEngineOut.sendBroadcast(msg);
                        }
                        break;

                    case PPC_Interface.START_ENTRY_DELAY:
                        // Starts the entry delay from keypadOptions. With an entry delay of 0
                        // nothing changes, but the state is still broadcast.
                        StartEntryDelay();
                        msg.putExtra(keypadEngineState.GetKeyID(), keypadEngineState);
                        keypadEngineOut.sendBroadcast(msg);
                        break;

                    default:
                        break;
                }

                // Every HOST_SENDS_DATA packet is acknowledged after handling, whatever its data
                // id.
                ppcIntf.SendAcknowledgementResponse(rxMsg, PPC_Interface.ACK);
                break;

            // These three commands are answered with version information rather than a plain ACK.
            case PPC_Interface.PPC_MODULE_DISABLE_ENABLE:                     //  version requests
            case PPC_Interface.PPC_REQ_VERSION:
            case PPC_Interface.PPC_BOOT_VERSION:
                ppcIntf.SendVersionRequestResponse(rxMsg);
                break;

            case PPC_Interface.PPC_FIRMWARE_DOWNLOAD:
                try
                {
                    // Parses and stores the block before acknowledging it; any exception while
                    // parsing or storing is answered with NAK instead.
                    FirmwareDownloadBlock fwBlock = new FirmwareDownloadBlock(rxMsg.getPPC_MessagePayload());

                    fwPacketHandler.AddBlock(fwBlock, getApplicationContext());

                    ppcIntf.SendAcknowledgementResponse(rxMsg, PPC_Interface.ACK);

                    // After a block: a finished package starts the 12 s install timeout and is
                    // handed to activities; a finished fragment starts a 30 min wait and sends a
                    // power-up so the controller opens the next transaction; otherwise a 45 s wait
                    // for the next block begins. Each SetDownloadTimeout call replaces the
                    // previous stage timer.
                    if (fwPacketHandler.is_FragmentComplete())
                    {
                        if (fwPacketHandler.is_DownloadComplete())
                        {
                            // Deliver the install package, then capture the installation complete message.
                            SetDownloadTimeout(FWDL_InstallTimeout, DOWNLOAD_TIMEOUT_INSTALL);
                            DeliverInstallPackage(fwPacketHandler.get_packageFile(), fwPacketHandler.get_downloadType());
                        }
                        else
                        {
                            // Get a power up message to initiate a transaction for the next download fragment.
                            SetDownloadTimeout(FWDL_NextFragmentTimeout, DOWNLOAD_TIMEOUT_BETWEEN_FRAGMENTS);
                            ppcIntf.SendPowerUp();
                        }
                    }
                    else
                    {
                        SetDownloadTimeout(FWDL_NextBlockTimeout, DOWNLOAD_TIMEOUT_BETWEEN_BLOCKS);
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Engine Proc: Rx Unsolicited Data: Could not process f/w download packet ", ex);
                    ppcIntf.SendAcknowledgementResponse(rxMsg, PPC_Interface.NAK);
                }
                break;

            case PPC_Interface.PPC_TRIGGER_CHIME_PERIOD:
                // The chime sounds only when this keypad's partition is in the stored chime map.
                // Long and short durations choose different cadences, other values play nothing,
                // and the packet is acknowledged either way.
                byte chimeNotification = ppcIntf.TriggerChimePeriod(rxMsg, keypadOptions.get_myPartitionNumber());

                // The PartitionList is built from the map stored by the last CHIME_REPORT.
                if ((null != keypadOptions) && (new PartitionList((keypadEngineState.get_partitionChimeStateMap())).PartitionNumIsInList(keypadOptions.get_myPartitionNumber())))
                {
                    if (PPC_Interface.TRIGGER_CHIME_DURATION_LONG == chimeNotification)
                    {
                        annunciationCadence.play(Annunciation.CADENCE_TYPE_MOMENTARY_CHIME_LONG);
                    }
                    else if (PPC_Interface.TRIGGER_CHIME_DURATION_SHORT == chimeNotification)
                    {
                        annunciationCadence.play(Annunciation.CADENCE_TYPE_SHORT);
                    }
                }

                ppcIntf.SendAcknowledgementResponse(rxMsg, PPC_Interface.ACK);
                break;

            case PPC_Interface.PPC_HOST_KYPD_ANNUNCIATE:
                // Builds the annunciation for this keypad's partition; set_annunciation then
                // merges in the LED bit of the previous annunciation.
                byte[] flashAnnunciation = rxMsg.getPPC_MessagePayload();
                Annunciation flash_annunciation = new Annunciation(flashAnnunciation, keypadOptions.get_myPartitionNumber());
                keypadEngineState.set_annunciation(flash_annunciation);

                // Either beeper bit plays the annunciation's cadence; otherwise the cadence stops,
                // so for example an LED-only annunciation silences the keypad.
                if (((flash_annunciation.get_annunciationType() & Annunciation.ANNUNCIATION_TYPE_PERSISTENT_BEEPER) != 0) ||
                    ((flash_annunciation.get_annunciationType() & Annunciation.ANNUNCIATION_TYPE_BEEPER) != 0)
                    )
                {
                    annunciationCadence.play(flash_annunciation.get_cadenceType());
                }
                else
                {
                    annunciationCadence.stop();
                }

                // A fresh intent is built so that this broadcast carries only the annunciation.
                msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                msg.putExtra(flash_annunciation.GetKeyID(), flash_annunciation);
                keypadEngineOut.sendBroadcast(msg);

                ppcIntf.SendAcknowledgementResponse(rxMsg, PPC_Interface.ACK);
                break;

            case PPC_Interface.PPC_HOST_STOP_KYPD_ANNUNCIATE:
                byte[] steadyAnnunciation = rxMsg.getPPC_MessagePayload();
                // The stop variant is built from the current annunciation, and the cadence always
                // stops whatever the payload holds.
                Annunciation steady_annunciation = new Annunciation(steadyAnnunciation, keypadOptions.get_myPartitionNumber(), keypadEngineState.get_annunciation());
                keypadEngineState.set_annunciation(steady_annunciation);
                annunciationCadence.stop();

                msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                msg.putExtra(steady_annunciation.GetKeyID(), steady_annunciation);
                keypadEngineOut.sendBroadcast(msg);

                ppcIntf.SendAcknowledgementResponse(rxMsg, PPC_Interface.ACK);
                break;

            case PPC_Interface.PPC_HOST_SENDS_SYSTEM_STATUS:
                // Status subtypes are handled in ProcessHostSendsSystemStatusMessage; the ACK
                // follows the handling.
                ProcessHostSendsSystemStatusMessage(rxMsg);

                ppcIntf.SendAcknowledgementResponse(rxMsg, PPC_Interface.ACK);
                break;

            default:
                // Unknown commands are still acknowledged, so the controller does not retry them.
                ppcIntf.SendAcknowledgementResponse(rxMsg, PPC_Interface.ACK);
                break;
        }
    }

    /**
     * Handles the reply to the packet in flight. A one-byte payload is a status (ACK, NAK/FNAK or
     * DAK), judged by the command and sub-command that were sent; a longer payload carries data
     * and is dispatched by command and first payload byte. Authentication outcomes remove entries
     * from index 0 of authenticationList, pairing each reply with the oldest pending request.
     */
    private void ProcessRxResponseMessage(ResponsePacketInfo packetInfo)
    {
        LocalBroadcastManager keypadEngineOut = LocalBroadcastManager.getInstance(this);
        Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
        byte[] respMessage = packetInfo.getPPC_MessagePayload();
        byte responseStatus;

        if (1 == packetInfo.getPayloadLength())     // just one byte in the payload, so it is ack, nak, fnak, dak
        {
            responseStatus = respMessage[0];
            switch(responseStatus)
            {
                case PPC_Interface.ACK:     // ACK
                    switch (packetInfo.getCommand())
                    {
                        case PPC_Interface.PPC_KEYPAD_REQUESTS_ACTION:               //  command message has completed successfully
                            // The sub-command of the sent packet tells which action the ACK
                            // confirms.
                            byte commandType = packetInfo.getSentSubCommand();
                            switch(commandType)
                            {
                                case PPC_Interface.NEW_KEYPAD_MENU_MODE:                                    // keypad requesting a menu mode change
                                    try
                                    {
                                        byte modeType = packetInfo.getSentPayloadByte((short) 1);  // payload byte 1 will tell us the type of mode

                                        HandleMenuModeResponse(responseStatus, modeType);

                                        if (PPC_Interface.USER_MODE != modeType) // don't make a noise cause we are returning to user mode
                                        {
                                            annunciationCadence.play(Annunciation.CADENCE_TYPE_VALID_ENTRY);
                                        }
                                    }
                                    catch (ArrayIndexOutOfBoundsException aioobe)
                                    {
                                        Log.e(TAG, "ProcessRxResponseMessage: " + String.format("Couldn't determine kind of mode request being ACK'd") + aioobe.toString());
                                    }
                                    break;

                                // Removes the acknowledged batch from the head. Example: 70
                                // pending with 50 sent leaves 20 and sets the trigger again; 20 of
                                // 20 sent empties the list and ends the job.
                                case PPC_Interface.DELETE_DOWN_MODULE:                                    //  module deletion successful
                                    if ((null != myModuleDeletionRequests) && (myModuleDeletionRequests.size() > 0))
                                    {
                                        //  the modules were deleted successfully, so remove each module from the list
                                        myModuleDeletionRequests.subList(0, _deleteModuleRequestsSent).clear();

                                        if (myModuleDeletionRequests.size() > 0)
                                        {
                                            // more modules to delete so send more
                                            _deleteModules = true;
                                        }
                                        else
                                        {
                                            _moduleDeletionUnderway = false;
                                        }
                                    }
                                    break;

                                case PPC_Interface.VIOLATION_BYPASS:                           //  operator bypass successful
                                    if ((null != myBypassRequests) && (myBypassRequests.size() > 0))
                                    {
                                        // The acknowledged sublist is copied before it is cleared
                                        // from the working list, because subList is a view of that
                                        // list.
                                        if (_bypassRequestsSent > 0)
                                        {
                                            // have bypassed some violations in response to the last request.  Notify the GUI of the updated violations
                                            msg.putExtra(MSG_BYPASS_VIOLATION_UPDATE, new ArrayList<Violation>(myBypassRequests.subList(0, _bypassRequestsSent)));
                                            keypadEngineOut.sendBroadcast(msg);

                                            // updates have been sent to GUI so remove them from the list to send to the controller
                                            myBypassRequests.subList(0, _bypassRequestsSent).clear();
                                        }

                                        // If requests remain, the loop sends the next batch; if
                                        // none remain, _bypassViolations stays false and the job
                                        // ends.
                                        if (myBypassRequests.size() > 0)
                                        {
                                            _bypassViolations = true;
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case PPC_Interface.PPC_KEYPAD_READS_DATA:
                            // An ACK to a user read means a normal pin, so any duress session
                            // ends; a DAK is what starts one.
                            keypadEngineState.setDuressSessionActive(false);
                            break;

                        case PPC_Interface.PPC_KEYPAD_SENDS_DATA:       // communications options were written to the panel controller
                            // read back the options that were written
                            switch (packetInfo.getSentSubCommand())
                            {
                                // On an accepted write, plays the valid-entry tone and reads the
                                // same block back so activities receive the stored values.
                                case PPC_Interface.PPC_COMMS_INFO:
                                    annunciationCadence.play(Annunciation.CADENCE_TYPE_VALID_ENTRY);
                                    ppcIntf.SendKeypadReadsCommsOptions(PPC_Interface.PPC_COMMS_INFO);
                                    break;
                                case PPC_Interface.PPC_COMMS_INFO_EXT:
                                    annunciationCadence.play(Annunciation.CADENCE_TYPE_VALID_ENTRY);
                                    ppcIntf.SendKeypadReadsCommsOptions(PPC_Interface.PPC_COMMS_INFO_EXT);
                                    break;
                            }
                            break;

                        default:
                            Log.w(TAG, "ProcessRxResponseMessage: " + String.format("Received unexpected ACK for %s", packetInfo.toString()));
                            break;
                    }
                    break;

                case PPC_Interface.NAK: case PPC_Interface.FNAK:     // NAK, FNAK
                    switch (packetInfo.getCommand())
                    {
                        case PPC_Interface.PPC_KEYPAD_REQUESTS_ACTION:                          //  command failed
                            // A failed action uses up the oldest pending authentication request.
                            if (keypadEngineState.authenticationList.size() > 0)
                            {
                                keypadEngineState.authenticationList.remove(0);
                            }

                            byte commandType = packetInfo.getSentSubCommand();
                            switch (commandType)
                            {
                                // The denied variant of the requested mode is broadcast, followed
                                // by the invalid-entry tone.
                                case PPC_Interface.NEW_KEYPAD_MENU_MODE:                                  // keypad requesting a menu mode change
                                    try
                                    {
                                        byte modeType = packetInfo.getSentPayloadByte((short) 1);

                                        HandleMenuModeResponse(responseStatus, modeType);
                                        annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);
                                    }
                                    catch (ArrayIndexOutOfBoundsException aioobe)
                                    {
                                        Log.e(TAG, "ProcessRxResponseMessage: " + String.format("Couldn't determine kind of mode request being NAK'd") + aioobe.toString());
                                    }
                                    break;

                                case PPC_Interface.VIOLATION_BYPASS:
                                    // Check if there are bypasses to send. If there are, enable the next bypass command.
                                    if ((null != myBypassRequests) && (myBypassRequests.size() > 0))
                                    {

                                        // When a batch of more than one is rejected, the batch
                                        // size becomes 1 without removing anything, so the same
                                        // violations are retried one at a time. When a single
                                        // request is rejected, that violation is dropped. Example:
                                        // a batch of 50 fails, so the head is sent alone; if it
                                        // fails too it is removed and the next one is sent.
                                        if (_bypassRequestsSent > 1)
                                        {
                                            //  the batch size of bypass requests failed,
                                            //  so request one at a time in case the failure was due to
                                            //  an attempt to bypass a non-bypassable violation
                                            _bypassRequestBatchSize = 1;
                                        }
                                        else if (1 == _bypassRequestsSent)
                                        {
                                            // need to remove the first record from the list so we can move
                                            // on to the next bypass request.
                                            myBypassRequests.remove(0);
                                        }

                                        if (myBypassRequests.size() > 0)
                                        {
                                            // send the next bypass request
                                            _bypassViolations = true;
                                        }
                                    }
                                    break;

                                case PPC_Interface.DELETE_DOWN_MODULE:
                                    // Check if there are modules to delete. If there are, enable the next deletion command.
                                    if ((null != myModuleDeletionRequests) && (myModuleDeletionRequests.size() > 0))
                                    {
                                        // Uses the same isolation rule as bypass: a rejected batch
                                        // is retried one module at a time, and a rejected single
                                        // module is dropped; the job ends when the list empties.
                                        if (_deleteModuleRequestsSent > 1)
                                        {
                                            //  the batch of deletion requests failed, so request one at a time
                                            _deleteModuleRequestBatchSize = 1;
                                        }
                                        else if (1 == _deleteModuleRequestsSent)
                                        {
                                            // remove the module that could not be deleted and move on to the next one
                                            myModuleDeletionRequests.remove(0);
                                        }

                                        if (myModuleDeletionRequests.size() > 0)
                                        {
                                            _deleteModules = true;
                                        }
                                        else
                                        {
                                            _moduleDeletionUnderway = false;
                                        }
                                    }
                                    break;

                                // A rejected partition state change is reported as
                                // MSG_ACTION_FAILED, with the invalid-entry tone.
                                case PPC_Interface.SET_PARTITION_STATE:
                                    msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                                    msg.putExtra(MSG_ACTION_FAILED, true);
                                    keypadEngineOut.sendBroadcast(msg);
                                    annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);
                                    break;

                                case PPC_Interface.SET_CHIME_ON_OFF:                    //  chime state update failed so restore the current chime state
                                    annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);
                                    msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                                    // Rebroadcasts the stored map so the GUI reverts its chime
                                    // toggles.
                                    msg.putExtra(MSG_UPDATE_PARTITIONS_CHIME_MAP_STATE, keypadEngineState.get_partitionChimeStateMap());
                                    keypadEngineOut.sendBroadcast(msg);
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case PPC_Interface.PPC_KEYPAD_READS_DATA:
                            // A NAK to a user read means the pin was rejected. Any duress session
                            // ends, the oldest pending authentication is used up and, for the four
                            // known types, counted toward lockout. The current user is cleared in
                            // every case.
                            keypadEngineState.setDuressSessionActive(false);

                            if (keypadEngineState.authenticationList.size() > 0)
                            {
                                byte authenticationState = keypadEngineState.authenticationList.remove(0).get_authenticationType();

                                if ((UserAuthenticationRequest.USER_AUTH_TYPE_STOP_ANNUNCIATION == authenticationState) || (UserAuthenticationRequest.USER_AUTH_TYPE_ARMING_DISARMING == authenticationState) || (UserAuthenticationRequest.USER_AUTH_TYPE_BYPASS == authenticationState) || (UserAuthenticationRequest.USER_AUTH_TYPE_MENU == authenticationState))
                                {
                                    // count invalid authentications; the count decays over time
                                    _invalidAuthenticationTimeout.removeCallbacks(InvalidAuthenticationTimeout);
                                    // Each failure restarts a 120 s timer; when it fires the count
                                    // drops by one, and it is posted again while the count stays
                                    // above zero.
                                    _invalidAuthenticationTimeout.postDelayed(InvalidAuthenticationTimeout, LOCKED_SCREEN_PREIOD);
                                    _invalidAuthenticationCount++;

                                    // Example: failures at 0 s, 30 s and 60 s reach 3 and trigger
                                    // a lockout; the timer is cancelled and the count reset. If
                                    // 120 s pass after a failure with no new one, the count drops
                                    // by one instead.
                                    if (_invalidAuthenticationCount >= MAX_AUTHENTICATION_INVALID_COUNT)
                                    {
                                        msg.putExtra(MSG_INVALID_AUTHENTICATION_LOCKOUT, true);
                                        _invalidAuthenticationTimeout.removeCallbacks(InvalidAuthenticationTimeout);
                                        _invalidAuthenticationCount = 0;
                                    }
                                    else
                                    {
                                        msg.putExtra(MSG_USER_NOT_VERIFIED, true);
                                    }

                                    keypadEngineOut.sendBroadcast(msg);
                                    annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);
                                }
                                else
                                {
                                    Log.w(TAG, "ProcessRxResponseMessage: " + String.format("Recieved NAK/FNAK of authentication request of unknown type (%d)", authenticationState));
                                }
                            }
                            else
                            {
                                Log.e(TAG, "ProcessRxResponseMessage: NAK of " + packetInfo.toString() + " was not expected.");
                            }

                            keypadEngineState.clearCurrentUser();
                            break;

                        // A rejected write still reads the block back, so activities show what the
                        // panel actually holds.
                        case PPC_Interface.PPC_KEYPAD_SENDS_DATA:
                            switch (packetInfo.getSentSubCommand())
                            {
                                case PPC_Interface.PPC_COMMS_INFO:
                                    annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);

                                    ppcIntf.SendKeypadReadsCommsOptions(PPC_Interface.PPC_COMMS_INFO);
                                    break;

                                case PPC_Interface.PPC_COMMS_INFO_EXT:
                                    annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);

                                    ppcIntf.SendKeypadReadsCommsOptions(PPC_Interface.PPC_COMMS_INFO_EXT);
                                    break;

                                default:
                                    Log.w(TAG, "ProcessRxResponseMessage: " + String.format("Received unexpected NAK for %s", packetInfo.toString()));
                                    break;
                            }
                            break;

                        default:
                            Log.w(TAG, "ProcessRxResponseMessage: " + String.format("Received unexpected NAK for %s", packetInfo.toString()));
                            break;
                    }
                    break;

                // A DAK to a user read marks a duress session and keeps the entered pin as the
                // duress code. MSG_USER_VERIFIED is broadcast only when the request asked for
                // advance arming, but the valid-entry tone plays either way.
                case PPC_Interface.DAK:     // DAK
                    switch (packetInfo.getCommand())
                    {
                        case PPC_Interface.PPC_KEYPAD_READS_DATA:
                            if (keypadEngineState.authenticationList.size() > 0)
                            {
                                UserAuthenticationRequest authRequest = keypadEngineState.authenticationList.remove(0);
                                keypadEngineState.setDuressSessionActive(true);
                                keypadEngineState.set_duressSessionCode(authRequest.getPinCode());

                                if (true == authRequest.is_requestAdvanceArming())
                                {
                                    msg.putExtra(MSG_USER_VERIFIED, true);
                                    keypadEngineOut.sendBroadcast(msg);
                                }

                                annunciationCadence.play(Annunciation.CADENCE_TYPE_VALID_ENTRY);
                            }
                            else
                            {
                                Log.e(TAG, "ProcessRxResponseMessage: DAK of " + packetInfo.toString() + " was not expected.");
                            }
                            break;

                        case PPC_Interface.PPC_KEYPAD_REQUESTS_ACTION:
                            // A DAK to an action request uses up the oldest pending authentication
                            // without any broadcast.
                            if (keypadEngineState.authenticationList.size() > 0)
                            {
                                keypadEngineState.authenticationList.remove(0);
                            }
                            break;

                        default:
                            Log.w(TAG, "ProcessRxResponseMessage:  Received unexpected DAK for " + packetInfo.toString());
                            break;
                    }
                    break;

            }
        }
        else
        {
            switch (packetInfo.getCommand())
            {
                case PPC_Interface.PPC_KEYPAD_READS_DATA:
                    // The first payload byte identifies which data block was read.
                    byte dataID = respMessage[0]; //determine what type of data was received

                    switch(dataID)
                    {
                        case PPC_Interface.PPC_COMMS_INFO:
                            PanelConfigurationCommsInfo commsInfo = ppcIntf.PanelConfigurationCommsInfoResponse(packetInfo);
                            msg.putExtra(commsInfo.GetKeyID(), commsInfo);
                            keypadEngineOut.sendBroadcast(msg);
                            break;

                        case PPC_Interface.PPC_ACCESS_LEVEL_TYPE:
                            // The parsed access level is always stored. For an arming/disarming
                            // authentication it decides the outcome: permission to arm or to
                            // disarm verifies the user; otherwise MSG_ACTION_FAILED is sent and
                            // the user is cleared. Any other pending type is removed without a
                            // broadcast.
                            AccessLevel accessLevel = ppcIntf.AccessLevelResponse(packetInfo);   //  the message response was authenticated at the host level so
                            if (null != accessLevel)                // evaluate the access level of the user for agreement
                            {
                                keypadEngineState.set_currentAccessLevel(accessLevel);

                                if (keypadEngineState.authenticationList.size() > 0)
                                {
                                    UserAuthenticationRequest authRequest = keypadEngineState.authenticationList.remove(0);
                                    byte authenticationState = authRequest.get_authenticationType();
                                    if (UserAuthenticationRequest.USER_AUTH_TYPE_ARMING_DISARMING == authenticationState)
                                    {
                                        if (accessLevel.getPermissionToArm() || accessLevel.getPermissionToDisarm())
                                        {
                                            msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                                            msg.putExtra(MSG_USER_VERIFIED, true);
                                            keypadEngineOut.sendBroadcast(msg);

                                            annunciationCadence.play(Annunciation.CADENCE_TYPE_VALID_ENTRY);
                                        }
                                        else
                                        {
                                            msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                                            msg.putExtra(MSG_ACTION_FAILED, true);
                                            keypadEngineOut.sendBroadcast(msg);

                                            annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);
                                            keypadEngineState.clearCurrentUser();
                                        }
                                    }
                                }
                                else
                                {
                                    Log.e(TAG, "ProcessRxResponseMessage: Response for " + packetInfo.toString() + " was not expected.");
                                }
                            }
                            else
                            {
                                Log.w(TAG, "ProcessRxResponseMessage: Could not parse ACCESS_LEVEL response");
                            }
                            break;

                        case PPC_Interface.PPC_USER_INFO_TYPE:
                            // A user record ends any duress session and resets the failure count.
                            // For arming/disarming the oldest request is only read, not removed,
                            // and stays queued until the ACCESS_LEVEL reply uses it up; every
                            // other type is removed here.
                            keypadEngineState.setDuressSessionActive(false);
                            UserInfo userInfo = ppcIntf.UserInfoResponse(packetInfo);

                            if (userInfo != null)
                            {

                                _invalidAuthenticationTimeout.removeCallbacks(InvalidAuthenticationTimeout);
                                _invalidAuthenticationCount = 0;

                                keypadEngineState.setCurrentUser(userInfo);

                                if (keypadEngineState.authenticationList.size() > 0)
                                {
                                    byte authenticationState = keypadEngineState.authenticationList.get(0).get_authenticationType();
                                    switch (authenticationState)
                                    {
                                        case UserAuthenticationRequest.USER_AUTH_TYPE_ARMING_DISARMING:
                                            // Second step of arm/disarm authentication: the user's
                                            // access level is read, and the reply is handled in
                                            // the PPC_ACCESS_LEVEL_TYPE case.
                                            ppcIntf.SendKeypadReadsAccessLevelRequest(keypadEngineState.getCurrentUser().getAccessLevel());
                                            break;

                                        case UserAuthenticationRequest.USER_AUTH_TYPE_BYPASS:
                                            UserInfo currentUser = keypadEngineState.getCurrentUser();
                                            // The tone depends on whether the user's level is
                                            // above ARM_DISARM, but MSG_USER_VERIFIED is broadcast
                                            // with the engine state whichever tone plays.
                                            if ((currentUser.getSystemUserLevel() > UserInfo.ARM_DISARM) || keypadEngineState.is_DuressSessionActive())
                                            {
                                                annunciationCadence.play(Annunciation.CADENCE_TYPE_VALID_ENTRY);
                                            }
                                            else
                                            {
                                                annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);
                                            }
                                            msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                                            msg.putExtra(MSG_USER_VERIFIED, true);
                                            msg.putExtra(keypadEngineState.GetKeyID(), keypadEngineState);
                                            keypadEngineOut.sendBroadcast(msg);
                                            keypadEngineState.authenticationList.remove(0);
                                            break;

                                        case UserAuthenticationRequest.USER_AUTH_TYPE_STOP_ANNUNCIATION:
                                            // Any level above NO_ACCESS silences this keypad's
                                            // partition; the user is cleared either way.
                                            if (userInfo.getSystemUserLevel() > UserInfo.NO_ACCESS)
                                            {
                                                ppcIntf.SendSilenceAnnunciationCommand(keypadOptions.get_myPartitionNumber());
                                            }
                                            else
                                            {
                                                annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);
                                            }
                                            keypadEngineState.clearCurrentUser();
                                            keypadEngineState.authenticationList.remove(0);
                                            break;

                                        case UserAuthenticationRequest.USER_AUTH_TYPE_MENU:
                                            UserInfo validatedUser = keypadEngineState.getCurrentUser();
                                            // Menu access needs a level above NO_ARM_DISARM and an
                                            // active user; on success the UserInfo itself is
                                            // broadcast.
                                            if ((validatedUser.getSystemUserLevel() > UserInfo.NO_ARM_DISARM) && (true == validatedUser.getActiveUser()))
                                            {
                                                msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                                                msg.putExtra(validatedUser.GetKeyID(), validatedUser);
                                                keypadEngineOut.sendBroadcast(msg);
                                                annunciationCadence.play(Annunciation.CADENCE_TYPE_VALID_ENTRY);
                                            }
                                            else
                                            {
                                                msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                                                msg.putExtra(MSG_ACTION_FAILED, true);
                                                keypadEngineOut.sendBroadcast(msg);
                                                annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);
                                                keypadEngineState.clearCurrentUser();
                                            }
                                            keypadEngineState.authenticationList.remove(0);
                                            break;

                                        default:
                                            keypadEngineState.authenticationList.remove(0);
                                            break;
                                    }
                                }
                            }
                            else
                            {
                                Log.w(TAG, "ProcessRxResponseMessage: Could not parse USER_INFO response");
                            }
                            break;

                        case PPC_Interface.PPC_COMMS_INFO_EXT:
                            PanelConfigurationCommsInfoExt commsExtInfo = ppcIntf.PanelConfigurationCommsInfoResponseExt(packetInfo);
                            msg.putExtra(commsExtInfo.GetKeyID(), commsExtInfo);
                            keypadEngineOut.sendBroadcast(msg);
                            break;

                        case PPC_Interface.PPC_PARTITION_EXT_TYPE:
                            // A single extended partition record replaces the whole partition
                            // cache, which is then broadcast together with the engine state.
                            Partition partition = ppcIntf.PartitionInfoExtResponse(packetInfo);

                            if (null != partition)
                            {
                                synchronized (myPartitions)
                                {
                                    myPartitions.clear();
                                    myPartitions.add(partition);
                                    // The cache is copied into the intent, so later changes to
                                    // myPartitions do not reach receivers of this broadcast.
                                    msg.putExtra("MSG_PARTITION_INFO", new ArrayList<Partition>(myPartitions));
                                    msg.putExtra(keypadEngineState.GetKeyID(), keypadEngineState);
                                    keypadEngineOut.sendBroadcast(msg);
                                }
                            }
                            break;

                        default:
                            Log.w(TAG, "ProcessRxResponseMessage: Received unsupported KEYPAD_READS_DATA response from panel" + packetInfo.toString());
                            break;
                    }
                    break;

                case PPC_Interface.PPC_KEYPAD_REQUESTS_LIST:
                    byte listID = respMessage[0]; //determine what type of list was received

                    switch(listID)
                    {
                        case PPC_Interface.MOD_COMMS_RESULTS:
                            ArrayList<ModuleCommsInfo> commsInfo = ppcIntf.ModuleCommsListResponse(packetInfo);

                            // The cursor advances by the page size even when the page is later
                            // discarded.
                            _nextModuleCommsInfoIndex += commsInfo.size();

                            // Ignore the module comms records if a module deletion attempt is in progress
                            if (!_moduleDeletionUnderway)
                            {
                                if (commsInfo.size() > 0)
                                {
                                    msg.putExtra(commsInfo.get(0).GetKeyID(), commsInfo);
                                    keypadEngineOut.sendBroadcast(msg);

                                    _modCommsInfoRecordsReceived += commsInfo.size();
                                    // The retrieval ends when the running total reaches the
                                    // controller's record count or an empty page arrives. Example:
                                    // 30 records in pages of 12, 12 and 6 give 12 and 24 (request
                                    // again), then 30, which ends it.
                                    int numModuleCommsRecords = ModuleCommsInfo.get_numberOfRecords();

                                    if (_modCommsInfoRecordsReceived < numModuleCommsRecords)
                                    {
                                        _retrieveModuleCommsInfo = true;
                                    }
                                    else
                                    {
                                        _moduleCommsRetrievalUnderway = false;
                                    }
                                }
                                else
                                {
                                    _moduleCommsRetrievalUnderway = false;
                                }
                            }
                            else
                            {
                                // A deletion in progress cancels the retrieval rather than pausing
                                // it.
                                _moduleCommsRetrievalUnderway = false;
                            }
                            break;

                        case PPC_Interface.ALL_VIOLATIONS:
                            // Pages accumulate in myViolations; once the total reaches
                            // Violation.get_numberOfRecords() the list is broadcast with the
                            // engine state, otherwise the next page is requested from the advanced
                            // cursor.
                            ArrayList<Violation> bypassViolations = ppcIntf.ViolationsListResponse(packetInfo);
                            myViolations.addAll(bypassViolations);
                            _nextRequestListIndex += bypassViolations.size();

                            if (myViolations.size() >= Violation.get_numberOfRecords())
                            {
                                if (myViolations.size() > 0)
                                {
                                    msg.putExtra(myViolations.get(0).GetKeyID(), myViolations);
                                    msg.putExtra(keypadEngineState.GetKeyID(), keypadEngineState);
                                    keypadEngineOut.sendBroadcast(msg);
                                }
                            }
                            else
                            {
                                //  more violations to obtain for bypass
                                _retrieveViolationsForBypass = true;
                            }

                            break;

                        case PPC_Interface.EVENT_LOG:
                            synchronized (_eventHistoryList)
                            {
                                ProcessEventHistoryListResponse(packetInfo);
                            }
                            break;

                        case PPC_Interface.USERS_PARTITIONS:
                            // The first page (cursor 0) clears stale entries. Pages are appended
                            // until the count reaches Partition.get_numberOfRecords(), and then a
                            // copy is broadcast.
                            ArrayList<Partition> partitionList = ppcIntf.UserPartitionListResponse(packetInfo);
                            int partitionCount;

                            synchronized (myPartitions)
                            {
                                if (0 == _nextPartitionIndex.get())
                                {
                                    myPartitions.clear();
                                }

                                myPartitions.addAll(partitionList);
                                partitionCount = myPartitions.size();
                            }

                            // Advanced outside the lock; the receiver's reset sets it to 0 only
                            // when a new retrieval begins.
                            _nextPartitionIndex.addAndGet(partitionList.size());

                            if (partitionCount >= Partition.get_numberOfRecords())
                            {
                                //   all the partitions have been obtained (or the max number this user can access)
                                synchronized (myPartitions)
                                {
                                    if (myPartitions.size() > 0)
                                    {
                                        msg.putExtra("MSG_PARTITION_INFO", new ArrayList<Partition>(myPartitions));
                                        msg.putExtra(keypadEngineState.GetKeyID(), keypadEngineState);
                                        keypadEngineOut.sendBroadcast(msg);
                                    }
                                }
                            }
                            else
                            {
                                // More partitions to retrieve.  Try again.
                                _retrieveUserPartitions = true;
                            }
                            break;

                        case PPC_Interface.SYSTEM_ARM_STATUS_VIOLATIONS:
                            // Each page moves the cursor forward by its size, then the cursor is
                            // held inside a window around the screen's top row.
                            ArrayList<Violation> viols = ppcIntf.ViolationsListResponse(packetInfo);

                            // keep the requested records within a window around the top of the displayed list
                            _nextRequestListIndex += viols.size();
                            // The window runs from 10 rows above the top (not below 0) to 20 rows
                            // below it. Example: top 30 gives 20..50, so a cursor of 52 jumps back
                            // to 20, as does one that passes the record count.
                            int windowBalancePivot = _violationListTop - 10;
                            if (windowBalancePivot < 0)
                            {
                                windowBalancePivot = 0;
                            }
                            int epsilon = _violationListTop + 20;

                            if (_nextRequestListIndex >= Violation.get_numberOfRecords())
                            {
                                _nextRequestListIndex = (short) windowBalancePivot;               // we need to reset to our beginning index
                            }

                            if (_nextRequestListIndex > epsilon)
                            {
                                _nextRequestListIndex = (short) windowBalancePivot;
                            }
                            if (_nextRequestListIndex < windowBalancePivot)
                            {
                                _nextRequestListIndex = (short) windowBalancePivot;
                            }

                            // Each violation is stored at its panel list index: replaced in place
                            // when the cache already reaches that index, otherwise inserted.
                            // Inserting past the end throws and that record is dropped, so a
                            // record beyond a gap waits until the gap is filled.
                            if (viols.size() > 0)
                            {
                                for (int vioListIndex = 0; vioListIndex < viols.size(); vioListIndex++)
                                {
                                    if (violationsList.size()-1 >= viols.get(vioListIndex).get_panelListIndex())
                                    {
                                        violationsList.set(viols.get(vioListIndex).get_panelListIndex(), viols.get(vioListIndex));
                                    }
                                    else
                                    {
                                        try
                                        {
                                            violationsList.add(viols.get(vioListIndex).get_panelListIndex(), viols.get(vioListIndex));
                                        }
                                        catch(Exception ex)
                                        {
                                            //   we can't go past the number of records we want in our list
                                        }
                                    }
                                }
                            }

                            // Removes entries whose index is at or past the current record count,
                            // for example after violations clear; the loop index steps back after
                            // each removal so the next element is not skipped.
                            for (int vioIndex = 0; vioIndex < violationsList.size(); vioIndex++)
                            {
                                if (violationsList.get(vioIndex).get_panelListIndex() >= Violation.get_numberOfRecords())
                                {
                                    violationsList.remove(vioIndex);
                                    vioIndex--;
                                }
                            }

                            // A copy of the whole cache is broadcast after every page.
                            msg.putExtra("MSG_ARMING_VIOLATIONS", new ArrayList<Violation>(violationsList));

                            keypadEngineOut.sendBroadcast(msg);
                            break;

                        default:
                            Log.w(TAG, "ProcessRxResponseMessage: Received unsupported KEYPAD_REQUESTS_LIST response from panel");
                            break;
                    }
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Dispatches on the first status byte. System ready is always stored and reported; the arm
     * state is reported only when it is one of four recognised states and differs from the stored
     * one; the comms state is sent as MSG_CS_COMMS_STATUS.
     */
    private void ProcessHostSendsSystemStatusMessage(PacketStructures rxMsg)
    {
        byte[] statusMessage = rxMsg.getPPC_MessagePayload();
        LocalBroadcastManager keypadEngineOut = LocalBroadcastManager.getInstance(this);
        Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
        boolean notifyStateChange = false;

        switch (statusMessage[0])
        {
            case PPC_Interface.HS_SYS_STATUS_SYSTEM_ARM_STATUS:         // system ready state
                keypadEngineState.set_systemReadyState(ppcIntf.SystemStatusSystemReady(rxMsg));
                notifyStateChange = true;
                break;

            case PPC_Interface.HS_SYS_STATUS_ARM_STATE_STATUS:         // arm state of our partition
                byte armState = ppcIntf.SystemStatusPartitionArmState(rxMsg, keypadOptions.get_myPartitionNumber());

                // INVALID_ARMSTATE, ABORT and any other value are ignored here.
                if (((PARTITION_STATUS_DISARMED == armState) || (PARTITION_STATUS_ARMED == armState) ||
                     (PARTITION_STATUS_OCCUPIED_DELAY == armState) || (PARTITION_STATUS_OCCUPIED_NODELAY == armState)) &&
                    (armState != keypadEngineState.get_currentArmState()))
                {
                    keypadEngineState.set_currentArmState(armState);
                    notifyStateChange = true;
                }
                break;

            case PPC_Interface.HS_SYS_SYSTEM_CS_COMMS_STATE_STATUS:         // communications state
                // The controller's boolean is mapped onto the same PASSED and FAILED bytes used
                // for comms tests.
                byte commsState = ppcIntf.SystemStatusCommunicationState(rxMsg) ? COMMS_STATE_PASSED : COMMS_STATE_FAILED;
                keypadEngineState.setCommunicationState(commsState);
                msg.putExtra(MSG_CS_COMMS_STATUS, commsState);
                // This broadcast goes out on its own; notifyStateChange stays false in this case,
                // so the intent is not sent twice.
                keypadEngineOut.sendBroadcast(msg);
                break;

            default:
                break;
        }

        if (notifyStateChange)
        {
            msg.putExtra(keypadEngineState.GetKeyID(), keypadEngineState);
            keypadEngineOut.sendBroadcast(msg);
        }
    }

    /**
     * Merges a page of event history into _eventHistoryList and sets the next cursor. In the
     * initial phase pages are appended and the cursor counts down by the records added; when it
     * goes negative polling switches to watching the newest records. After that, a page whose
     * first record differs from the stored one is searched for the old head, and the records
     * before it are inserted as new.
     */
    private void ProcessEventHistoryListResponse(PacketStructures rxMsg)
    {
        ArrayList<EventHistoryInfo> historyRecords = ppcIntf.EventHistoryListResponse(rxMsg);
        int recordCount = historyRecords.size();
        boolean notifyHistoryChange = false;

        if (recordCount > 0)
        {
            int numHistoryRecords = EventHistoryInfo.get_numberOfRecords();

            if (_gatherInitialEventHistoryList)
            {
                int recordsAdded = 0;

                for (int recordIndex = 0; recordIndex < historyRecords.size(); recordIndex++)
                {
                    try
                    {
                        _eventHistoryList.add(historyRecords.get(recordIndex));
                        recordsAdded++;

                        // update the GUI every five records while gathering the initial list
                        if (0 == (_eventHistoryList.size() % 5))
                        {
                            // During the initial download the GUI gets a refresh whenever the list
                            // size reaches a multiple of five.
                            notifyHistoryChange = true;
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }

                // On the first page the cursor still holds the 100 start value and is replaced by
                // the controller's record count before the count-down.
                if ((MAX_EVENT_HISTORY_RECORDS == _nextRequestListIndex) && (historyRecords.size() > 0))
                {
                    _nextRequestListIndex = (short) EventHistoryInfo.get_numberOfRecords();
                }

                // Example: 80 records in pages of 10 move the cursor to 70, 60, ... 0, then -10,
                // which ends the initial phase.
                _nextRequestListIndex -= recordsAdded;

                if (_nextRequestListIndex < 0)
                {
                    // the initial list is complete, so watch for new records from now on
                    _nextRequestListIndex = (short) MAX_EVENT_HISTORY_RECORDS;
                    _gatherInitialEventHistoryList = false;
                    _eventHistoryPreviousHead = 0;
                    notifyHistoryChange = true;
                }
            }
            else if (!historyRecords.get(0).equals(_eventHistoryList.get(_eventHistoryPreviousHead)))
            {
                // look for the previous head of the list within the received records
                int lastNewRecord = recordCount - 1;
                // If the old head is in the page, only the records before it are new; if not, the
                // whole page is treated as new and the next request continues below it.
                boolean previousHeadFound = false;

                for (int recordIndex = 0; recordIndex < recordCount; recordIndex++)
                {
                    if (historyRecords.get(recordIndex).equals(_eventHistoryList.get(_eventHistoryPreviousHead)))
                    {
                        lastNewRecord = recordIndex - 1;
                        previousHeadFound = true;
                        break;
                    }
                }

                for (int recordIndex = 0; recordIndex <= lastNewRecord; recordIndex++)
                {
                    boolean isNewRecord = true;

                    // A record is skipped when it already appears among the first previousHead+6
                    // entries, which keeps overlapping pages from adding duplicates.
                    for (int listIndex = 0; listIndex < Math.min(_eventHistoryPreviousHead + 6, _eventHistoryList.size()); listIndex++)
                    {
                        if (_eventHistoryList.get(listIndex).equals(historyRecords.get(recordIndex)))
                        {
                            isNewRecord = false;
                            break;
                        }
                    }

                    if (isNewRecord)
                    {
                        // Inserted at the running head so new records keep their page order at the
                        // top; the oldest entry is dropped when the list grows past the
                        // controller's record count.
                        _eventHistoryList.add(_eventHistoryPreviousHead, historyRecords.get(recordIndex));
                        if (_eventHistoryList.size() > numHistoryRecords)
                        {
                            _eventHistoryList.remove(_eventHistoryList.size() - 1);
                        }
                        _eventHistoryPreviousHead++;
                    }
                }

                // Found: return to polling the newest records. Not found: continue one below the
                // last record of this page, by its panel list index.
                if (previousHeadFound)
                {
                    _nextRequestListIndex = (short) MAX_EVENT_HISTORY_RECORDS;
                    _eventHistoryPreviousHead = 0;
                    notifyHistoryChange = true;
                }
                else
                {
                    // continue with the records that follow the received ones
                    _nextRequestListIndex = (short) (historyRecords.get(lastNewRecord).get_panelListIndex() - 1);
                }

                if (_eventHistoryPreviousHead >= numHistoryRecords)
                {
                    _eventHistoryPreviousHead = 0;
                }

                // A negative cursor means the bottom was passed, so polling returns to the newest
                // records.
                if (_nextRequestListIndex < 0)
                {
                    _nextRequestListIndex = (short) MAX_EVENT_HISTORY_RECORDS;
                }
            }
            else
            {
                // The newest record is unchanged; a catch-up that had moved the head is finished,
                // so the GUI is refreshed once.
                if (0 != _eventHistoryPreviousHead)
                {
                    _eventHistoryPreviousHead = 0;
                    notifyHistoryChange = true;
                }

                _nextRequestListIndex = (short) MAX_EVENT_HISTORY_RECORDS;
            }
        }

        if (notifyHistoryChange)
        {
            LocalBroadcastManager keypadEngineOut = LocalBroadcastManager.getInstance(this);
            Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
            // A copy is broadcast, so later merges do not change what receivers of this broadcast
            // hold.
            msg.putExtra("MSG_EVENT_HISTORY_INFO", new ArrayList<EventHistoryInfo>(_eventHistoryList));
            keypadEngineOut.sendBroadcast(msg);
        }
    }

    /**
     * Resets the delay fields but leaves a pending end-of-delay timer in place; when that timer
     * fires it just clears them again.
     */
    private void ClearDelayPeriod()
    {
        keypadEngineState.set_delayType(DELAY_TYPE_NONE);
        keypadEngineState.set_delayCountdown(0);
        keypadEngineState.set_delayStartTime(0);
    }

    /**
     * Called by keypadCommsDownStatus. If the link was marked up it is declared lost; the timer is
     * then reloaded and a power-up is sent, so the next received packet restores the link.
     */
    @Override public void OnKeypadCommsStatusChanged()
    {
        if (keypadEngineState.is_keypadCommunicating())
        {
            HandleKeypadCommunicationLoss();
        }

        keypadCommsDownStatus.ReLoadTimer(false);
        ppcIntf.SendPowerUp();
    }

    /**
     * The exit delay option is in seconds. Zero starts nothing, and so does a value above 127,
     * since it reads back as a negative byte. Example: 60 posts the end of the delay 60,000 ms
     * later.
     */
    private void StartExitDelay()
    {
        byte delay = keypadOptions.get_exitDelay();

        if (delay > 0)
        {
            keypadEngineState.set_delayType(DELAY_TYPE_EXIT);
            keypadEngineState.set_delayCountdown(delay);
            keypadEngineState.set_delayStartTime(System.currentTimeMillis());
            _delayPeriodHandler.removeCallbacks(HandleEndOfDelayPeriod);

            // convert from seconds to milliseconds
            _delayPeriodHandler.postDelayed(HandleEndOfDelayPeriod, delay * 1000);
        }
    }

    /**
     * Works like StartExitDelay, using the entry delay option and DELAY_TYPE_ENTRY.
     */
    private void StartEntryDelay()
    {
        byte delay = keypadOptions.get_entryDelay();

        if (delay > 0)
        {
            keypadEngineState.set_delayType(DELAY_TYPE_ENTRY);
            keypadEngineState.set_delayCountdown(delay);
            keypadEngineState.set_delayStartTime(System.currentTimeMillis());
            _delayPeriodHandler.removeCallbacks(HandleEndOfDelayPeriod);

            // convert from seconds to milliseconds
            _delayPeriodHandler.postDelayed(HandleEndOfDelayPeriod, delay * 1000);
        }
    }

    /**
     * Bound to the main looper, so delay timers run on the main thread whether the engine thread
     * or the receiver started them.
     */
    private final Handler _delayPeriodHandler = new Handler(Looper.getMainLooper());

    /**
     * Both delay starters cancel a pending run before posting, so only the latest delay's timer
     * ends the period.
     */
    private Runnable HandleEndOfDelayPeriod = new Runnable()
    {
        public void run()
        {
            ClearDelayPeriod();
        }

    };

    /**
     * Sends the digits to the controller app as a global broadcast whose action and extra key come
     * from string resources.
     */
    private void SendOpsChangeToController(String digits)
    {
        Intent intent = new Intent(getString(R.string.ctl_msg_change_ops));
        intent.putExtra(getString(R.string.ctl_ops_type), digits);
        sendBroadcast(intent);
    }


    /**
     * Asks the controller app to broadcast its version; the reply arrives on
     * _globalBroadcastReceiver.
     */
    private void RequestControllerInfo()
    {
        Intent intent = new Intent(getString(R.string.ctl_msg_info_request));
        sendBroadcast(intent);
    }

    /**
     * A quick-arm request is sent as it stands. Otherwise the requested state goes out with the
     * current user's pin and the request's partitions, so the user must already be authenticated.
     */
    private void SendArmingRequest()
    {
        if (_currentArmingRequest.is_quickArm())
        {
            ppcIntf.SendSetPartitionState(_currentArmingRequest);
        }
        else
        {
            ppcIntf.SendSetPartitionState(_currentArmingRequest.get_requestedArmState(), keypadEngineState.getCurrentUser().getPinCode(), _currentArmingRequest.get_partitionList());
        }
    }

    /**
     * Marks the link down, which also clears the user, access level, duress, delay and pending
     * authentications in KeypadEngineState. It empties both packet queues and cancels every
     * multi-step job, so nothing resumes against the restarted link.
     */
    private void HandleKeypadCommunicationLoss()
    {
        keypadEngineState.set_keypadCommunicating(false);

        ppcIntf.TxQueue_Clear();
        ppcIntf.RxQueue_Clear();

        _currentArmingRequest = null;

        _retrieveViolationsForBypass = false;
        _moduleCommsRetrievalUnderway = false;
        _retrieveModuleCommsInfo = false;
        _retrieveUserPartitions = false;
        _moduleDeletionUnderway = false;
        _deleteModules = false;
        _bypassViolations = false;
        _requestViolationList = false;
        _requestEventHistoryList = false;

        Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
        LocalBroadcastManager keypadEngineOut = LocalBroadcastManager.getInstance(this);
        msg.putExtra(MSG_KEYPAD_COMMUNICATIONS_FAILED, true);
        keypadEngineOut.sendBroadcast(msg);
    }

    /**
     * Maps the mode type and status to one of six granted or denied keys; any status other than
     * ACK counts as denied. For an unknown mode type the switch only logs a warning.
     */
    private void HandleMenuModeResponse(byte responseStatus, byte modeType)
    {
        String modeToHandle = "";

        switch (modeType)
        {
            case PPC_Interface.PROGRAMMING_MODE:
                if (PPC_Interface.ACK == responseStatus)
                {
                    modeToHandle = MSG_PROGRAMMING_MODE_GRANTED;
                }
                else
                {
                    modeToHandle = MSG_PROGRAMMING_MODE_DENIED;
                }
                break;

            case PPC_Interface.TEST_MODE:
                if (PPC_Interface.ACK == responseStatus)
                {
                    modeToHandle = MSG_TEST_MODE_GRANTED;
                }
                else
                {
                    modeToHandle = MSG_TEST_MODE_DENIED;
                }
                break;

            case PPC_Interface.USER_MODE:
                if (PPC_Interface.ACK == responseStatus)
                {
                    modeToHandle = MSG_USER_MODE_GRANTED;
                }
                else
                {
                    modeToHandle = MSG_USER_MODE_DENIED;
                }
                break;

            default:
                Log.w(TAG, String.format("HandleMenuModeResponse received %s for unknown mode type: %d", PPC_Interface.GetACKTypeString(responseStatus), modeType));
                break;
        }

        Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
        msg.putExtra(modeToHandle, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }


    /**
     * Watchdog handler, reposted by each heartbeat, by ControllerMissing itself and by development
     * mode.
     */
    Handler _controllerRunningHandler = new Handler();

    /**
     * Runs only after a full period without a heartbeat. Unless a firmware download is active it
     * launches the controller app, and it always reschedules itself, so checks repeat every 10 s
     * until heartbeats resume.
     */
    private Runnable ControllerMissing = new Runnable()
    {
        public void run() {

            if (true == fwPacketHandler.is_Idle())
            {
                Log.w(TAG, "Keypad Controller is not running!");

                Intent mIntent = getPackageManager().getLaunchIntentForPackage(getString(R.string.keypad_controller_package_name));
                if (mIntent != null)
                {
                    startActivity(mIntent);
                }
            }

            _controllerRunningHandler.postDelayed(ControllerMissing, GET_CONTROLLER_RUNNING_STATUS_PERIOD);
        }
    };

    /**
     * Runs 12 s after a package is handed over if no success report has cancelled it. Activities
     * are told the install is complete, and 4 is passed to HandleTimeout, the value this class
     * uses for the install stage.
     */
    private Runnable FWDL_InstallTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            // Force an installation completion.
            Log.w(TAG, "FW installation session has taken too long.");

            Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
            msg.putExtra(MSG_INSTALL_PACKAGE_COMPLETE, true);
            LocalBroadcastManager.getInstance(KeypadEngineService.this).sendBroadcast(msg);

            fwPacketHandler.HandleTimeout(4);
        }
    };

    /**
     * After 45 s without a block it reports stage 1, then waits a further 7 min in case the
     * controller retries the fragment.
     */
    private Runnable FWDL_NextBlockTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            Log.w(TAG, "FWDL session timed out while waiting for next block.");

            fwPacketHandler.HandleTimeout(1);

            // Waiting a longer period in case the panel controller needs to retry download to recover.
            SetDownloadTimeout(FWDL_FragmentRetryTimeout, DOWNLOAD_TIMEOUT_WAITING_FOR_FRAGMENT_RETRY);
        }
    };

    /**
     * After 30 min without the next fragment it reports stage 2; no further timer is posted.
     */
    private Runnable FWDL_NextFragmentTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            Log.w(TAG, "FWDL session timed out while waiting for next fragment.");

            fwPacketHandler.HandleTimeout(2);
        }
    };

    /**
     * The 7 min retry wait has ended without a new block; stage 3 is reported.
     */
    private Runnable FWDL_FragmentRetryTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            Log.w(TAG, "FWDL session timed out while waiting for retry of a fragment.");
            fwPacketHandler.HandleTimeout(3);
        }
    };

    /**
     * Posted 4 s after a reported successful install, so the controller sends its version again,
     * which leads to a new power-up through the global receiver.
     */
    private Runnable FWDL_RequestControllerInfo = new Runnable()
    {
        @Override
        public void run()
        {
            RequestControllerInfo();
        }
    };

    /**
     * Wraps the package file and download type in an InstallationDescriptor and broadcasts it; the
     * outcome comes back through MSG_PKG_INSTALLATION_SUCCEEDED or MSG_PKG_INSTALLATION_FAILED.
     */
    private void DeliverInstallPackage(File packageFile, int downloadType)
    {
        Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);

        InstallationDescriptor installer = new InstallationDescriptor(packageFile, downloadType, getApplicationContext());

        msg.putExtra(installer.GetKeyID(), installer);

        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    /**
     * Cancels the three stage timers only; the install timeout and the controller info request
     * stay pending.
     */
    private void CancelDownloadTimers()
    {
        _downloadTimeout.removeCallbacks(FWDL_NextBlockTimeout);
        _downloadTimeout.removeCallbacks(FWDL_NextFragmentTimeout);
        _downloadTimeout.removeCallbacks(FWDL_FragmentRetryTimeout);
    }

    /**
     * Replaces any pending stage timer before posting the new one, so only the latest download
     * stage is timed.
     */
    private void SetDownloadTimeout(Runnable timeoutType, long timeout)
    {
        CancelDownloadTimers();

        _downloadTimeout.postDelayed(timeoutType, timeout);
    }

    /**
     * Comms-down timer; it is reloaded on every receive, and this service is passed to it as the
     * listener for OnKeypadCommsStatusChanged.
     */
    KeypadCommunicationStatus keypadCommsDownStatus = new KeypadCommunicationStatus(this, false);
    /**
     * Owns the transmit and receive packet queues; the engine thread and the receiver's Send calls
     * both use it.
     */
    private PPC_Interface ppcIntf = new PPC_Interface();
    /**
     * Set when the version broadcast has sent a power-up, so the engine thread does not send
     * another at startup.
     */
    boolean _powerUpSent = false;
    Cadence     annunciationCadence;

    // define constants for the status of keypad functionality
    public static final byte COMMS_STATE_FAILED = 0;
    /**
     * Values stored by setCommunicationState and sent with MSG_COMMS_TEST_STATE and
     * MSG_CS_COMMS_STATUS.
     */
    public static final byte COMMS_STATE_PASSED = 1;
    public static final byte COMMS_STATE_PENDING = 2;

    /**
     * A packet is dropped when a timeout finds its tx count at this value; see
     * ServiceEngineTxQueue.
     */
    private static final byte PPC_MAX_RETRIES = 3;


    /**
     * Firmware download stage timeouts in milliseconds: 45 s between blocks, 30 min between
     * fragments, 12 s for install, 4 s before asking for the controller version, and 7 min waiting
     * for a fragment retry.
     */
    private static final long DOWNLOAD_TIMEOUT_BETWEEN_BLOCKS = 45 * 1000;
    private static final long DOWNLOAD_TIMEOUT_BETWEEN_FRAGMENTS = 30 * (60 * 1000);
    private static final long DOWNLOAD_TIMEOUT_INSTALL = 12 * 1000;
    private static final long DOWNLOAD_TIMEOUT_REQUEST_CONTROLLER_INFO = 4 * 1000;
    private static final long DOWNLOAD_TIMEOUT_WAITING_FOR_FRAGMENT_RETRY = 7 * (60 * 1000);

    /**
     * Clock drift of up to 60 s either way is tolerated before the device clock is set to the
     * controller's.
     */
    private static final long RTC_UPDATE_PAD = (60 * 1000);

    // partition states
    public static final byte PARTITION_STATUS_DISARMED = 0;
    /**
     * Arm state values compared with ArmStateUpdate states and system status bytes.
     */
    public static final byte PARTITION_STATUS_ARMED = 1;
    public static final byte PARTITION_STATUS_OCCUPIED_DELAY = 3;
    public static final byte PARTITION_STATUS_OCCUPIED_NODELAY = 4;
    public static final byte PARTITION_STATUS_INVALID_ARMSTATE = 5;
    public static final byte PARTITION_STATUS_ABORT = 6;

    // constants associated with audio and visual annunciation of the delay period
    public static final byte DELAY_TYPE_NONE = 0;
    /**
     * Values for KeypadEngineState's delay type; NONE means no exit or entry delay is running.
     */
    public static final byte DELAY_TYPE_EXIT = 1;
    public static final byte DELAY_TYPE_ENTRY = 2;

    /**
     * Decay period for failed authentications; each expiry forgets one failure.
     */
    public static final int LOCKED_SCREEN_PREIOD = 120000;
    private static final byte MAX_AUTHENTICATION_INVALID_COUNT = 3;
    /**
     * Initial batch size for bypass requests, restored whenever a new bypass list arrives.
     */
    private static final int BYPASS_REQUEST_BATCH_SIZE = 50;

    /**
     * Failed authentication count: raised by a NAK to a user read, lowered by the decay timer, and
     * reset by a valid user record or a lockout.
     */
    byte _invalidAuthenticationCount = 0;
    Handler _invalidAuthenticationTimeout = new Handler();

    // each expiry forgets one invalid authentication attempt
    private Runnable InvalidAuthenticationTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            // When the count reaches zero the timer stops reposting itself; the next failure posts
            // it again.
            _invalidAuthenticationCount--;

            if (_invalidAuthenticationCount > 0)
            {
                _invalidAuthenticationTimeout.postDelayed(InvalidAuthenticationTimeout, LOCKED_SCREEN_PREIOD);
            }
            else
            {
                _invalidAuthenticationTimeout.removeCallbacks(InvalidAuthenticationTimeout);
            }
        }
    };

    /**
     * Initial batch size for module deletion, restored whenever a new deletion list arrives.
     */
    private static final int MODULE_DELETION_REQUESTS_BATCH_SIZE = 50;
    /**
     * Milliseconds without a reply before the head packet is sent again.
     */
    private static final int TX_TIMEOUT_VALUE = 1500;
    /**
     * Watchdog period; each heartbeat from the controller app postpones the check by this much.
     */
    private static final int GET_CONTROLLER_RUNNING_STATUS_PERIOD = 10*1000;

    /**
     * This class contains the state of the keypad engine, which
     *  maintains information about the communications link to the
     *  panel controller, the current user, the user's current
     *  access level, the actual current arm state reported by
     *  the host processor, status of the delay period and
     *  annunciation values received from the panel controller.
     */

    public static class KeypadEngineState implements KeyProviderForExtras
    {
        private final String TAG = "KeypadEngineState";

        //--- member variables ---
        private byte _communicationState;
        private boolean _systemReadyState;
        /**
         * Starts true, so the first packet after startup does not trigger a "restored" broadcast.
         */
        private boolean _keypadCommsState;

        /**
         * Clearing replaces the user with a default UserInfo rather than null.
         */
        private UserInfo _currentUser;
        private AccessLevel _currentAccessLevel;

        private boolean _duressSessionActive;
        /**
         * Pin entered when the controller answered with DAK; used to re-read the user for duress
         * arming.
         */
        private int _duressSessionCode;

        /**
         * Starts as INVALID_ARMSTATE, so the first recognised state the controller reports counts
         * as a change.
         */
        private byte _currentArmState;
        private byte _delayType;
        private int _delayCountdown;
        private long _delayStartTime;

        Annunciation _annunciation;
        private boolean _LED_annunciationState;

        /**
         * Partition map of chime-enabled partitions, set from CHIME_REPORT.
         */
        private int _partitionChimeStateMap;

        /**
         * Pending authentication requests, oldest first: the receiver appends to it and reply
         * handlers remove from index 0.
         */
        public List<UserAuthenticationRequest> authenticationList;

        public KeypadEngineState()
        {
            //--- intitialize member variables ---
            _currentUser = new UserInfo();
            _currentAccessLevel = new AccessLevel();
            _duressSessionActive = false;
            _duressSessionCode = 0;
            _delayType = DELAY_TYPE_NONE;
            _delayCountdown = 0;
            _delayStartTime = 0;
            _currentArmState = PARTITION_STATUS_INVALID_ARMSTATE;
            _annunciation = new Annunciation();
            _keypadCommsState = true;
            _systemReadyState = true;

            authenticationList = new ArrayList<>();
        }

        /**
         * Starts from defaults and copies through updateKeypadEngineState, so the access level,
         * duress code and pending authentications keep their defaults; the UserInfo and
         * Annunciation objects are shared, not copied.
         */
        public KeypadEngineState(KeypadEngineState keypadEngineState)
        {
            //--- intitialize member variables ---
            _currentUser = new UserInfo();
            _currentAccessLevel = new AccessLevel();
            _duressSessionActive = false;
            _duressSessionCode = 0;
            _delayType = DELAY_TYPE_NONE;
            _delayCountdown = 0;
            _delayStartTime = 0;
            _currentArmState = PARTITION_STATUS_INVALID_ARMSTATE;
            _annunciation = new Annunciation();
            _keypadCommsState = true;
            _systemReadyState = true;

            authenticationList = new ArrayList<>();
            updateKeypadEngineState(keypadEngineState);
        }

        public boolean is_keypadCommunicating()
        {
            return _keypadCommsState;
        }

        /**
         * Setting false also resets the user, access level, duress, delay and pending
         * authentications; setting true changes only the flag.
         */
        public void set_keypadCommunicating(boolean commsState)
        {
            _keypadCommsState = commsState;
            if (!_keypadCommsState)
            {
                //  lost communications with the controller so reset the state
                clearCurrentUser();
                set_currentAccessLevel(new AccessLevel());
                setDuressSessionActive(false);
                set_delayType(DELAY_TYPE_NONE);
                set_delayCountdown(0);
                set_delayStartTime(0);

                authenticationList.clear();
            }
        }

        public boolean get_systemReadyState()
        {
            return _systemReadyState;
        }

        public void set_systemReadyState(boolean systemReadyState)
        {
            _systemReadyState = systemReadyState;
        }

        public void setCommunicationState(byte commState)
        {
            _communicationState = commState;
        }

        public byte getCommunicationState()
        {
            return _communicationState;
        }

        public void set_LED_Annunciation(boolean annunciationOn)
        {
            _LED_annunciationState = annunciationOn;
        }

        public boolean get_LED_Annunciation()
        {
            return _LED_annunciationState;
        }

        public void setCurrentUser(UserInfo userInfo)
        {
            _currentUser = userInfo;
        }

        public UserInfo getCurrentUser()
        {
            return _currentUser;
        }

        public void clearCurrentUser()
        {
            _currentUser = new UserInfo();
        }

        /**
         * Returns the entry at index 0, the oldest pending request, which reply handlers use next.
         */
        public UserAuthenticationRequest get_latestAuthenticationRequest()
        {
            return (authenticationList != null) ? authenticationList.get(0) : null;
        }

        public AccessLevel get_currentAccessLevel()
        {
            return _currentAccessLevel;
        }

        public void set_currentAccessLevel(AccessLevel accessLevel)
        {
            _currentAccessLevel = accessLevel;
        }

        public void setDuressSessionActive(boolean duressState)
        {
            _duressSessionActive = duressState;
        }

        public int get_duressSessionCode()
        {
            return _duressSessionCode;
        }

        public void set_duressSessionCode(int duressCode)
        {
            _duressSessionCode = duressCode;
        }

        public boolean is_DuressSessionActive()
        {
            return _duressSessionActive;
        }

        public byte get_currentArmState()
        {
            return _currentArmState;
        }

        public void set_currentArmState(byte currentArmState)
        {
            _currentArmState = currentArmState;
        }

        public Annunciation get_annunciation()
        {
            return _annunciation;
        }

        /**
         * Keeps the LED bit of the previous annunciation when the new one is not NONE, so a
         * beeper-only update does not turn the LED off; a NONE annunciation clears everything. The
         * merged type is written into the passed object, which becomes the stored one. Example:
         * previous LED|BEEPER and new BEEPER give stored BEEPER|LED, with the LED flag on.
         */
        public void set_annunciation(Annunciation prevailingAnnunciation)
        {
            byte annunciationType = prevailingAnnunciation.get_annunciationType();

            //--- retain LED annunciation state ---
            if (Annunciation.ANNUNCIATION_TYPE_NONE != annunciationType)
            {
                byte led_annunciation_type = _annunciation.get_annunciationType();
                led_annunciation_type &= Annunciation.ANNUNCIATION_TYPE_LED;
                annunciationType |= led_annunciation_type;
            }

            _annunciation = prevailingAnnunciation;
            _annunciation.set_annunciationType(annunciationType);

            //--- update the LED annunciation state ---
            if (0 != (Annunciation.ANNUNCIATION_TYPE_LED & annunciationType))
            {
                set_LED_Annunciation(true);
            }
            else
            {
                set_LED_Annunciation(false);
            }
        }

        public int get_delayCountdown()
        {
            return _delayCountdown;
        }

        public void set_delayCountdown(int delayCountdown)
        {
            _delayCountdown = delayCountdown;
        }

        public byte get_delayType() { return _delayType; }

        public void set_delayType(byte delayType)
        {
            _delayType = delayType;
        }

        public long get_delayStartTime()
        {
            return _delayStartTime;
        }

        public void set_delayStartTime(long delayStartTimeInMilliSeconds)
        {
            _delayStartTime = delayStartTimeInMilliSeconds;
        }

        public int get_partitionChimeStateMap() { return _partitionChimeStateMap; }

        public void set_partitionChimeStateMap(int partitionChimeMap)
        {
            _partitionChimeStateMap = partitionChimeMap;
        }

        /**
         * Copies fields through the setters, so set_annunciation merges LED bits, and a copied
         * link-down state runs set_keypadCommunicating(false), which clears the user copied just
         * before.
         */
        public void updateKeypadEngineState(KeypadEngineState keypadEngineState)
        {
            set_systemReadyState(keypadEngineState.get_systemReadyState());
            set_currentArmState(keypadEngineState.get_currentArmState());
            set_delayCountdown(keypadEngineState.get_delayCountdown());
            set_delayType(keypadEngineState.get_delayType());
            set_delayStartTime(keypadEngineState.get_delayStartTime());
            setCommunicationState(keypadEngineState.getCommunicationState());
            setCurrentUser(keypadEngineState.getCurrentUser());
            setDuressSessionActive(keypadEngineState.is_DuressSessionActive());
            set_annunciation(keypadEngineState.get_annunciation());
            set_keypadCommunicating(keypadEngineState.is_keypadCommunicating());
            set_partitionChimeStateMap(keypadEngineState.get_partitionChimeStateMap());
        }

        //--- constants for identifying associated extra in intents ---
        public static final String EXTRA_ID_MSG_KEYPAD_ENGINE_STATE = "MSG_KEYPAD_ENGINE_STATE";

        @Override public String GetKeyID()
        {
            return EXTRA_ID_MSG_KEYPAD_ENGINE_STATE;
        }
    }

    /**
     * Handles requests from activities on the main thread. Every extra is tested in a fixed order,
     * so one intent can carry several requests. Most branches only set flags, cursors or request
     * lists for the engine loop; mode changes, comms options, arming, authentication and chime
     * changes queue packets on ppcIntf directly.
     */
    private BroadcastReceiver KeypadEngineMessageReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent rxMsg)
        {
            LocalBroadcastManager keypadEngineOut = LocalBroadcastManager.getInstance(KeypadEngineService.this);

            if (rxMsg.getAction().equals(INTENT_ACTION_FOR_KEYPAD_ENGINE))
            {
                //--- provide the specification of the keypad operations ---
                if (rxMsg.getBooleanExtra(MSG_GET_KEYPAD_OPTIONS, false))
                {
                    Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                    msg.putExtra(keypadOptions.GetKeyID(), keypadOptions);
                    keypadEngineOut.sendBroadcast(msg);
                }

                if (true == rxMsg.getBooleanExtra(MSG_GET_COMMS_STATE, false))
                {
                    // Stays PENDING until a CS_COMMS_RESULTS message carries a final result.
                    keypadEngineState.setCommunicationState(COMMS_STATE_PENDING);
                    ppcIntf.SendCsCommunicationTestCommand();
                }

                byte cadenceToPlay = rxMsg.getByteExtra(MSG_PLAY_CADENCE, Annunciation.CADENCE_TYPE_NONE);
                if (Annunciation.CADENCE_TYPE_NONE != cadenceToPlay)
                {
                    annunciationCadence.play(cadenceToPlay);
                }

                // A new arming request replaces the current one. Outside duress it is sent at
                // once; in duress the stored duress pin is read again with
                // READ_USER_ADVANCE_ARM_DURESS instead.
                ArmingRequest requestedArmState = (ArmingRequest) rxMsg.getSerializableExtra("MSG_SET_PART_STATES");
                if (null != requestedArmState)
                {
                    _currentArmingRequest = requestedArmState;

                    if (!keypadEngineState.is_DuressSessionActive())
                    {
                        SendArmingRequest();
                    }
                    else
                    {
                        ppcIntf.SendUserInfoRequest(keypadEngineState.get_duressSessionCode(), UserInfo.READ_USER_ADVANCE_ARM_DURESS,  requestedArmState.get_requestedArmState());
                    }
                }

                // Resends the remembered request using the same duress rule; without a request
                // there is nothing to resend.
                boolean reattemptArm = rxMsg.getBooleanExtra(MSG_REATTEMPT_ARMING, false);

                if (reattemptArm)
                {
                    if (!keypadEngineState.is_DuressSessionActive())
                    {
                        if (_currentArmingRequest != null)
                        {
                            SendArmingRequest();
                        }
                        else
                        {
                            Log.e(TAG, "Msg Rcvr: Received request to reattempt arming but there is no current arming request");
                        }
                    }
                    else
                    {
                        if (_currentArmingRequest != null)
                        {
                            ppcIntf.SendUserInfoRequest(keypadEngineState.get_duressSessionCode(), UserInfo.READ_USER_ADVANCE_ARM_DURESS, _currentArmingRequest.get_requestedArmState());
                        }
                    }
                }

                boolean abandonArming = rxMsg.getBooleanExtra(MSG_ABANDON_ARMING, false);
                // Dropping the request means a later reattempt has nothing to resend.
                if (abandonArming)
                {
                    _currentArmingRequest = null;
                }

                boolean clearUser = rxMsg.getBooleanExtra(MSG_CLEAR_USER, false);
                if (true == clearUser)
                {
                    keypadEngineState.clearCurrentUser();
                }

                // Byte extra with -1 as default; a partition number of 0 or more asks for its
                // extended options, and the reply replaces the partition cache.
                byte requestedPartition = rxMsg.getByteExtra(MSG_GET_PARTITION_INFO, (byte) -1);
                if (requestedPartition >= 0)
                {
                    ppcIntf.SendKeypadReadsPartitionExtendedOptions(requestedPartition);
                }

                // Clears the cache and cursor before setting the trigger, so the first reply
                // starts a fresh list.
                boolean requestUserPartitions = rxMsg.getBooleanExtra(MSG_GET_USER_PARTITION_LIST, false);
                if (true == requestUserPartitions)
                {
                    synchronized (myPartitions)
                    {
                        myPartitions.clear();
                    }

                    _nextPartitionIndex.set(0);
                    _retrieveUserPartitions = true;
                }

                // Creates a new accumulator and resets the shared cursor before the engine loop
                // requests the first page.
                boolean retrieveViolationsForBypass = rxMsg.getBooleanExtra(MSG_GET_VIOLATION_LIST_FOR_BYPASS, false);
                if (true == retrieveViolationsForBypass)
                {
                    myViolations = new ArrayList<Violation>();
                    _nextRequestListIndex = 0;
                    _retrieveViolationsForBypass = true;
                }

                // Scrolling down moves the request cursor 10 rows below the new top; scrolling up
                // moves it 10 rows above; an unchanged top leaves it. Example: top 40 to 55 sets
                // 65, and 55 to 40 sets 30.
                short violationsListIndex = rxMsg.getShortExtra(MSG_UPDATE_VIOLATION_LIST, LISTED_RECORD_INVALID);
                if (LISTED_RECORD_INVALID != violationsListIndex)
                {
                    _violationListTop = violationsListIndex;

                    // keeping track of the last position within the violation list so we can position the request violations list around it
                    if (_previousListTop < _violationListTop)
                    {
                        _nextRequestListIndex = (short) (_violationListTop + 10);
                    }
                    else if (_previousListTop > _violationListTop)
                    {
                        _nextRequestListIndex = (short) (_violationListTop - 10);
                    }

                    _previousListTop = _violationListTop;
                }

                // Resets the cursor, top row and cache; it is handled after the scroll update
                // above, so an intent carrying both starts from row 0.
                if (true == rxMsg.getBooleanExtra(MSG_START_VIOLATION_LIST, false))
                {
                    _requestViolationList = true;
                    _nextRequestListIndex = 0;
                    _violationListTop = 0;
                    violationsList.clear();
                }

                if (true == rxMsg.getBooleanExtra(MSG_STOP_VIOLATION_LIST, false))
                {
                    _requestViolationList = false;
                }

                // The cursor is set to the 100 start value, which the first page of the initial
                // download replaces with the record count.
                if (true == rxMsg.getBooleanExtra(MSG_EVENT_HISTORY_START, false))
                {
                    synchronized (_eventHistoryList)
                    {
                        _nextRequestListIndex = MAX_EVENT_HISTORY_RECORDS;
                        _eventHistoryList.clear();
                        _requestEventHistoryList = true;
                        _gatherInitialEventHistoryList = true;
                    }
                }

                // Stops polling and drops the history, so the next start downloads it again from
                // the beginning.
                if (true == rxMsg.getBooleanExtra(MSG_EVENT_HISTORY_STOP, false))
                {
                    synchronized (_eventHistoryList)
                    {
                        _requestEventHistoryList = false;
                        _eventHistoryList.clear();
                    }
                }

                // Ignored while a deletion or another retrieval is already running.
                boolean retrieveModuleCommsInfo = rxMsg.getBooleanExtra(MSG_GET_MODULE_COMMS_INFO, false);
                if (true == retrieveModuleCommsInfo)
                {
                    if (!_moduleDeletionUnderway && !_moduleCommsRetrievalUnderway)
                    {
                        _modCommsInfoRecordsReceived = 0;
                        _nextModuleCommsInfoIndex = 0;
                        _moduleCommsRetrievalUnderway = true;
                        _retrieveModuleCommsInfo = true;
                    }
                }

                // The received list becomes the working list, which the ACK and NAK handlers trim
                // as batches complete; the batch size and sent count are reset for the new job.
                ArrayList<Violation> violationsToBypass = (ArrayList<Violation>) rxMsg.getSerializableExtra(MSG_BYPASS_VIOLATIONS);
                if (null != violationsToBypass)
                {
                    myBypassRequests = violationsToBypass;
                    _bypassRequestBatchSize = BYPASS_REQUEST_BATCH_SIZE;
                    _bypassRequestsSent = 0;
                    _bypassViolations = true;
                }

                // Same setup as bypass; setting the underway flag also makes module comms pages be
                // discarded until the deletion ends.
                ArrayList<Module> modulesToDelete = (ArrayList<Module>) rxMsg.getSerializableExtra(MSG_DELETE_MODULES);
                if (null != modulesToDelete)
                {
                    myModuleDeletionRequests = modulesToDelete;
                    _deleteModuleRequestBatchSize = MODULE_DELETION_REQUESTS_BATCH_SIZE;
                    _deleteModuleRequestsSent = 0;
                    _deleteModules = true;
                    _moduleDeletionUnderway = true;
                }

                //--- request entry into programming mode ---
                if (rxMsg.getBooleanExtra(MSG_ENTER_PROGRAMMING_MODE, false))
                {
                    // The reply comes back as ACK or NAK of NEW_KEYPAD_MENU_MODE and is turned
                    // into a granted or denied broadcast.
                    ppcIntf.SendKeypadMenuMode(PPC_Interface.PROGRAMMING_MODE);
                }

                //--- request entry into test mode ---
                if (rxMsg.getBooleanExtra(MSG_ENTER_TEST_MODE, false))
                {
                    ppcIntf.SendKeypadMenuMode(PPC_Interface.TEST_MODE);
                }

                //--- return keypad to user mode ---
                if (rxMsg.getBooleanExtra(MSG_RETURN_TO_USER_MODE, false))
                {
                    ppcIntf.SendKeypadMenuMode(PPC_Interface.USER_MODE);
                }

                //--- get communications options from the panel configuration ---
                if (true == rxMsg.getBooleanExtra(MSG_GET_PANEL_CONFIG_COMMS_INFO, false))
                {
                    // Both blocks are requested; their replies arrive separately as PPC_COMMS_INFO
                    // and PPC_COMMS_INFO_EXT data.
                    ppcIntf.SendKeypadReadsCommsOptions(PPC_Interface.PPC_COMMS_INFO);
                    ppcIntf.SendKeypadReadsCommsOptions(PPC_Interface.PPC_COMMS_INFO_EXT);
                }

                //--- update communications options to the panel configuration ---
                PanelConfigurationCommsInfo panelConfigurationCommsInfo = (PanelConfigurationCommsInfo) rxMsg.getSerializableExtra(MSG_SET_PANEL_CONFIG_COMMS_INFO);
                if (null != panelConfigurationCommsInfo)
                {
                    // On ACK or NAK of this write, the block is read back so activities see the
                    // stored values.
                    ppcIntf.SendKeypadSendsCommsOptions(PPC_Interface.PPC_COMMS_INFO, panelConfigurationCommsInfo.getRawData());
                }

                //--- update extended communications options to the panel configuration ---
                PanelConfigurationCommsInfoExt panelConfigurationCommsInfoExt = (PanelConfigurationCommsInfoExt) rxMsg.getSerializableExtra(MSG_SET_PANEL_CONFIG_COMMS_INFO_EXT);
                if (null != panelConfigurationCommsInfoExt)
                {
                    ppcIntf.SendKeypadSendsCommsOptions(PPC_Interface.PPC_COMMS_INFO_EXT, panelConfigurationCommsInfoExt.getRawData());
                }

                // verify the user
                UserAuthenticationRequest userRequestObject = (UserAuthenticationRequest) rxMsg.getSerializableExtra("USER_AUTH_REQUEST");
                // Only four authentication types are handled. With the link down,
                // stop-annunciation silences the keypad locally and a menu request succeeds only
                // for pin 65535, as a keypad-config-only TECH_USER; other types get no reply. With
                // the link up, the request is queued and a user read is sent.
                if (null != userRequestObject)
                {
                    byte authenticationLevel = userRequestObject.get_authenticationType();
                    int requestedUser = userRequestObject.getPinCode();

                    if ((authenticationLevel == UserAuthenticationRequest.USER_AUTH_TYPE_STOP_ANNUNCIATION) || (authenticationLevel == UserAuthenticationRequest.USER_AUTH_TYPE_ARMING_DISARMING) || (authenticationLevel == UserAuthenticationRequest.USER_AUTH_TYPE_BYPASS) || (authenticationLevel == UserAuthenticationRequest.USER_AUTH_TYPE_MENU))
                    {
                        if (!keypadEngineState.is_keypadCommunicating())
                        {
                            if (UserAuthenticationRequest.USER_AUTH_TYPE_STOP_ANNUNCIATION == authenticationLevel)
                            {
                                Annunciation turnOffAnnunciation = new Annunciation();
                                keypadEngineState.set_annunciation(turnOffAnnunciation);
                                annunciationCadence.stop();

                                Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                                msg.putExtra(turnOffAnnunciation.GetKeyID(), turnOffAnnunciation);
                                keypadEngineOut.sendBroadcast(msg);
                            }
                            else if (UserAuthenticationRequest.USER_AUTH_TYPE_MENU == authenticationLevel)
                            {
                                if (65535 == requestedUser)
                                {
                                    Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                                    UserInfo controllerTempUserInfo = new UserInfo();
                                    controllerTempUserInfo.set_forKeypadConfigOnly(true);
                                    controllerTempUserInfo.setSystemUserLevel(UserInfo.TECH_USER);
                                    controllerTempUserInfo.setPinCode(requestedUser);
                                    msg.putExtra(controllerTempUserInfo.GetKeyID(), controllerTempUserInfo);
                                    keypadEngineOut.sendBroadcast(msg);
                                    annunciationCadence.play(Annunciation.CADENCE_TYPE_VALID_ENTRY);
                                }
                                else
                                {
                                    annunciationCadence.play(Annunciation.CADENCE_TYPE_INVALID_ENTRY);
                                }
                            }
                        }
                        else
                        {
                            keypadEngineState.authenticationList.add(userRequestObject);
                            // Arm or disarm without advance arming asks for
                            // READ_USER_ARM_DISARM_ALLOW_DURESS; every other type uses
                            // READ_USER_ARM_DISARM_FALSE. A DAK reply is what marks a duress pin.
                            boolean elevatedPanelAccessRequest = ((UserAuthenticationRequest.USER_AUTH_TYPE_ARMING_DISARMING == authenticationLevel) && !userRequestObject.is_requestAdvanceArming());
                            ppcIntf.SendUserInfoRequest(requestedUser, elevatedPanelAccessRequest ? UserInfo.READ_USER_ARM_DISARM_ALLOW_DURESS : UserInfo.READ_USER_ARM_DISARM_FALSE);
                        }
                    }
                    else
                    {
                        Log.w(TAG, "Msg Rcvr: " + String.format("Don't know how to handle this user authentication request of type %d.", authenticationLevel));
                    }
                }

                if (true == rxMsg.getBooleanExtra(MSG_GET_KEYPAD_ENGINE_STATE, false))
                {
                    Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                    msg.putExtra(keypadEngineState.GetKeyID(), keypadEngineState);
                    keypadEngineOut.sendBroadcast(msg);
                }

                // On NAK the stored map is rebroadcast through
                // MSG_UPDATE_PARTITIONS_CHIME_MAP_STATE, so the GUI reverts.
                int chimeSetBypasses = rxMsg.getIntExtra(MSG_SET_PARTITIONS_CHIME_ON, PartitionList.INVALID_PARTITIONS);
                if (PartitionList.INVALID_PARTITIONS != chimeSetBypasses)
                {
                    ppcIntf.SendUpdatePartitionsChimeState(true, chimeSetBypasses);
                }

                int chimeClearBypasses = rxMsg.getIntExtra(MSG_SET_PARTITIONS_CHIME_OFF, PartitionList.INVALID_PARTITIONS);
                if (PartitionList.INVALID_PARTITIONS != chimeClearBypasses)
                {
                    ppcIntf.SendUpdatePartitionsChimeState(false, chimeClearBypasses);
                }

                // Cancels the install timeout and returns the download handler to idle, so the
                // watchdog may act again. It tells activities the install is done and asks for the
                // controller version after 4 s.
                boolean installPackageSucceeded = rxMsg.getBooleanExtra(MSG_PKG_INSTALLATION_SUCCEEDED, false);
                if (installPackageSucceeded)
                {
                    _downloadTimeout.removeCallbacks(FWDL_InstallTimeout);
                    fwPacketHandler.set_StateIdle();

                    // Inform the activities that their installation instructions are complete.
                    Intent msg = new Intent(INTENT_ACTION_FOR_ACTIVITIES);
                    msg.putExtra(MSG_INSTALL_PACKAGE_COMPLETE, true);
                    LocalBroadcastManager.getInstance(KeypadEngineService.this).sendBroadcast(msg);

                    // Request controller version information.
                    SetDownloadTimeout(FWDL_RequestControllerInfo, DOWNLOAD_TIMEOUT_REQUEST_CONTROLLER_INFO);
                }

                boolean installPackageFailed = rxMsg.getBooleanExtra(MSG_PKG_INSTALLATION_FAILED, false);
                if (installPackageFailed)
                {
                    Log.e(TAG, "A package could not be installed!");
                }

                boolean signalledForDevMode = rxMsg.getBooleanExtra(MSG_ENTER_DEVELOPMENT_MODE, false);
                if (true == signalledForDevMode)
                {
                    // postpone the controller check for 10 minutes
                    _controllerRunningHandler.removeCallbacks(ControllerMissing);
                    // The next heartbeat still moves this check back to the normal 10 s period.
                    _controllerRunningHandler.postDelayed(ControllerMissing, 10 * 60 * 1000);
                }

                boolean downloadOptionsRequested = rxMsg.getBooleanExtra(MSG_REQUEST_OPTIONS_DOWNLOAD, false);
                if (downloadOptionsRequested)
                {
                    // Queues a download request packet on ppcIntf; no reply to it is handled here.
                    ppcIntf.SendDownloadRequest();
                }
            }
        }
    };

}
