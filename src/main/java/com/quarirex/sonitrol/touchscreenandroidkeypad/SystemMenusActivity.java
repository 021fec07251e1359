package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Annunciation;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.ArmStateUpdate;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InstallationDescriptor;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InstallationUtils;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Module;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.PartitionList;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.KeypadOptions;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfoExt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SystemMenusActivity extends KioskActivity
                                 implements SysMenuToggleChimeFragment.OnFragmentInteractionListener,
                                            SysMenuKeypadConfigFragment.OnFragmentInteractionListener,
                                            SysMenuPanelConfigFragment.OnFragmentInteractionListener,
                                            SysMenuModuleInfoListFragment.OnFragmentInteractionListener,
                                            SysMenuDevOptionsFragment.OnFragmentInteractionListener,
                                            Timeout.TimerExpired
{
    private final String TOGGLE_CHIME_FRAG_TAG = "Toggle Chime Fragment";
    private final String EVENT_HISTORY_FRAG_TAG = "Event History Fragment";
    private final String KEYPAD_CONFIG_FRAG_TAG = "Keypad Config Fragment";
    private final String MODULE_INFO_FRAG_TAG = "Module Info Fragment";
    private final String PANEL_CONFIG_FRAG_TAG = "Panel Config Fragment";
    private final String DEV_OPTIONS_FRAG_TAG = "Secret Fragment";

    private final int SCREEN_TIME_OUT_PERIOD = 15000;
    private final int PROGRAMMING_MODE_TIME_OUT_PERIOD = 300000;

    public static final String BDL_TECH_PHONE_NUM = "BDL TECH PHONE NUM";

    private final int MODULE_LIST_REFRESH_PERIOD = 2000;

    /**
     * 0 means no menu item has been selected yet; otherwise this holds the view id of the selected
     * item.
     */
    private int selectedMenuId = 0;

    private String TAG;

    private static final String TIMER_TAG_SCREEN_TIMEOUT = "screen timeout";
    private static final String TIMER_TAG_MODULE_LIST_REFRESH = "module list refresh";
    private static final String TIMER_TAG_ETHERNET_CONFIG_DELAY = "ethernet config delay";
    private static final String TIMER_TAG_APPLICATION_INSTALL = "application install started";

    private static final String KEYPAD_ID_MSG_BOX_TAG = "KEYPAD ID CFG MESSAGE BOX TAG";

    private static final String KEYPAD_ID_ERROR_MSG_BOX_TAG = "KEYPAD ID CFG ERROR MESSAGE BOX TAG";

    // Menu modes of the control panel
    private static final byte PROGRAMMING_MODE = 1;
    private static final byte TEST_MODE = 2;
    private static final byte USER_MODE = 3;

    private UserInfo _currentUser;
    private boolean _keypadWasCommunicating = false;
    private KeypadEngineService.KeypadEngineState keypadEngineState;
    private KeypadOptions keypadOptions;

    PanelConfigurationCommsInfo _commsInfo;
    PanelConfigurationCommsInfoExt _commsInfoExt;

    private InstallationDescriptor _iDesc;
    private static final int APPLICATION_INSTALL_TIME_VAL = 3000;
    private Timeout _fwUpdateSysRestart;

    private final int MENU_ITEM_DEVELOPER_OPTIONS = 0;
    private final int MENU_ITEM_TOGGLE_CHIME = 1;
    private final int MENU_ITEM_EVENT_HISTORY = 2;
    private final int MENU_ITEM_KEYPAD_CONFG = 3;
    private final int MENU_ITEM_TECH_HEADER = 4;
    private final int MENU_ITEM_MODULE_LIST = 5;
    private final int MENU_ITEM_PANEL_CONFG = 6;
    private final int MENU_ITEM_DOWNLOAD_REQUEST = 7;

    private static final String ARMING_MESSAGE_TAG = "ARMING MSG";
    private static final byte NUMBER_OF_SECRET_BUTTONS = 5;
    private static final byte NUMBER_OF_FINAL_TOUCHES = 5;
    private int expectedSecretButtonIdx = 0;
    private byte finalSecretButtonTouchCount;

    private final int KEYBOARD_VIEW_HEIGHT_SHIFT_VAL = 200;

    private void InitializeSecretButtons()
    {
        // resetting the secret button technique.
        finalSecretButtonTouchCount = 0;
        expectedSecretButtonIdx = 0;
    }

    /**
     * Both timers report back through OnTimeout, where the tag picks the action.
     */
    private Timeout _screenTimeout = new Timeout(this, TIMER_TAG_SCREEN_TIMEOUT);
    private Timeout _moduleListRefreshTimer = new Timeout(this, TIMER_TAG_MODULE_LIST_REFRESH);

    /**
     * Tracks the panel mode reported by the engine. It changes only when a GRANTED message
     * arrives, not when a request is sent.
     */
    private byte _menuMode = USER_MODE;

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_system_menus);
        TAG = getClass().getSimpleName();

        InitializeSecretButtons();

        Intent intent = getIntent();

        _currentUser = (UserInfo) intent.getSerializableExtra("USER INFORMATION");

        if(_currentUser != null)
        {
            // A user with _forKeypadConfigOnly set sees only keypad configuration, plus developer
            // options when developer mode is on. A null user hides nothing.
            if(false == _currentUser.is_forKeypadConfigOnly())
            {
                // Menu visibility by level: below 3 sees only toggle chime. Level 3 adds event
                // history and keypad configuration. Level 4 adds the technician items, with
                // developer options only in developer mode. Above 4, developer options are always
                // shown.
                if (_currentUser.getSystemUserLevel() == UserInfo.TECH_USER && false == is_developerMode())
                    HideView(MENU_ITEM_DEVELOPER_OPTIONS);

                if (_currentUser.getSystemUserLevel() < UserInfo.MASTER_USER)
                {

                    HideView(MENU_ITEM_KEYPAD_CONFG);
                    HideView(MENU_ITEM_EVENT_HISTORY);
                    HideView(MENU_ITEM_DEVELOPER_OPTIONS);
                }

                if (_currentUser.getSystemUserLevel() < UserInfo.TECH_USER)
                {
                    HideView(MENU_ITEM_MODULE_LIST);
                    HideView(MENU_ITEM_PANEL_CONFG);
                    HideView(MENU_ITEM_TECH_HEADER);
                    HideView(MENU_ITEM_DEVELOPER_OPTIONS);
                    HideView(MENU_ITEM_DOWNLOAD_REQUEST);
                }
            }
            else
            {
                HideView(MENU_ITEM_TOGGLE_CHIME);
                HideView(MENU_ITEM_EVENT_HISTORY);
                HideView(MENU_ITEM_MODULE_LIST);
                HideView(MENU_ITEM_PANEL_CONFG);
                HideView(MENU_ITEM_TECH_HEADER);
                HideView(MENU_ITEM_DOWNLOAD_REQUEST);
                if(false == is_developerMode())
                    HideView(MENU_ITEM_DEVELOPER_OPTIONS);
            }
        }
        // Select the first visible menu item by default
        MenuItemSelected(GetFirstVisibleView());

        // we need to set the soft keyboard listener to enforce kiosk mode after the keyboard
        // closes, but the keyboard detection system doesn't listen to the window
        // it listens to the main fragment view
        final View activityView = findViewById(R.id.FrameLayout_FragHolder);
        activityView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                activityView.getWindowVisibleDisplayFrame(r);

                // Root height minus the visible frame height is the space covered by the soft
                // keyboard. Example: root 800, visible 560 gives 240, which is over 200, so the
                // keyboard is taken as open.
                int heightDiff = activityView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > KEYBOARD_VIEW_HEIGHT_SHIFT_VAL) { // if more than 'keyboard size' is visible and keyboard is open
                    EnforceKioskMode();
                }
            }
        });

    }

    void HideView(int menuItemToHide)
    {
        switch(menuItemToHide)
        {
            case MENU_ITEM_DEVELOPER_OPTIONS:
                TextView textView_DeveloperOptions = (TextView) findViewById(R.id.textView_DeveloperOptions);
                textView_DeveloperOptions.setVisibility(View.GONE);
                break;
            case MENU_ITEM_TOGGLE_CHIME:
                TextView textView_toggleChime = (TextView) findViewById(R.id.textView_toggleChime);
                textView_toggleChime.setVisibility(View.GONE);
                break;
            case MENU_ITEM_EVENT_HISTORY:
                TextView textView_eventHistory = (TextView) findViewById(R.id.textView_eventHistory);
                textView_eventHistory.setVisibility(View.GONE);
                break;
            case MENU_ITEM_KEYPAD_CONFG:
                TextView textView_keypadConfiguration = (TextView) findViewById(R.id.textView_keypadConfiguration);
                textView_keypadConfiguration.setVisibility(View.GONE);
                break;
            case MENU_ITEM_TECH_HEADER:
                TextView textView_technicianTitle = (TextView) findViewById(R.id.textView_technicianTitle);
                textView_technicianTitle.setVisibility(View.GONE);
                break;
            case MENU_ITEM_MODULE_LIST:
                TextView textView_moduleList = (TextView) findViewById(R.id.textView_moduleList);
                textView_moduleList.setVisibility(View.GONE);
                break;
            case MENU_ITEM_PANEL_CONFG:
                TextView textView_panelConfiguration = (TextView) findViewById(R.id.textView_panelConfiguration);
                textView_panelConfiguration.setVisibility(View.GONE);
                break;
            case MENU_ITEM_DOWNLOAD_REQUEST:
                TextView textView_optionsDownload = (TextView) findViewById(R.id.textView_optionsDownload);
                textView_optionsDownload.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Scans the six menu items in layout order and returns the first visible one. The tech header
     * and options download items are never chosen. The MENU_ITEM_* constants are HideView keys and
     * do not match these array indices.
     */
    TextView GetFirstVisibleView()
    {
        final int NUM_TXT_MENU_ITEMS = 6;

        TextView[] txtViewArray = new TextView[NUM_TXT_MENU_ITEMS];

        txtViewArray[0] = (TextView) findViewById(R.id.textView_DeveloperOptions);
        txtViewArray[1] = (TextView) findViewById(R.id.textView_toggleChime);
        txtViewArray[2] = (TextView) findViewById(R.id.textView_eventHistory);
        txtViewArray[3] = (TextView) findViewById(R.id.textView_keypadConfiguration);
        txtViewArray[4] = (TextView) findViewById(R.id.textView_moduleList);
        txtViewArray[5] = (TextView) findViewById(R.id.textView_panelConfiguration);

        // The loop stops at the first VISIBLE item. Items set to GONE or INVISIBLE are both
        // skipped.
        int firstVisibleIdx = 0;
        while(firstVisibleIdx < NUM_TXT_MENU_ITEMS && txtViewArray[firstVisibleIdx].getVisibility() != View.VISIBLE)
            firstVisibleIdx++;

        return txtViewArray[firstVisibleIdx];
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Wire up our message handler so that we get all of the information we need regarding the current state of the keypad engine.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("ACTION KEYPAD ACTIVITIES"));
        Intent intent = new Intent("ACTION KEYPAD ENGINE");
        intent.putExtra("MSG GET KEYPAD ENGINE STATE", true); // we will make sure that it does report back to us to insure we are starting on the latest information.
        intent.putExtra("MSG GET KEYPAD OPTIONS", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Intent intent = new Intent(("ACTION KEYPAD ENGINE"));

        // Sends the same leave messages as MenuItemSelected, because pausing may end the activity
        // while event history, test mode or programming mode is active.
        if(R.id.textView_eventHistory == selectedMenuId)
        {
            intent.putExtra("MSG EVENT HISTORY STOP", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
            else
        if(R.id.textView_moduleList == selectedMenuId || R.id.textView_panelConfiguration == selectedMenuId)
        {
            if(USER_MODE != _menuMode)
            {
                // Kick the control panel out of test mode since we may be terminating the app with this fragment active.
                intent.putExtra("MSG RETURN TO USER MODE", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }

        _screenTimeout.CancelTimer();
        _moduleListRefreshTimer.CancelTimer();

        NotifyUserOfKeypadUpdate(false);

        // The receiver is unregistered last, after the leave messages have been sent.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        EnforceKioskMode();
        // If we are active then there is nothing to do here other then to extend our time out.
        if(_screenTimeout.is_running())
        {
            // Panel configuration gets 300000 ms (5 min) per touch. Every other menu gets 15000 ms
            // (15 s).
            if (R.id.textView_panelConfiguration == selectedMenuId)
                _screenTimeout.RestartTimer(PROGRAMMING_MODE_TIME_OUT_PERIOD);
            else
                _screenTimeout.RestartTimer(SCREEN_TIME_OUT_PERIOD);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        EnforceKioskMode(false);
    }

    // Home button handler
    public void HomeButtonPressed(View v)
    {
        finish();
    }

    // Menu item click handler
    public void MenuItemSelected(View v)
    {
        // Get references to the widgets that we are about to change
        // Set the selection colors for the menu item that was selected
        final Drawable selectedBackgroundColor = getDrawable(R.drawable.system_menu_selected_background);
        final Drawable normalBackgroundColor = getDrawable(R.drawable.system_menu_normal_background);
        TextView textView_Title = (TextView) findViewById(R.id.textView_Title);

        // Variable to hold an intent in case one is built.
        Intent intent = new Intent("ACTION KEYPAD ENGINE");

        if(v.getId() == R.id.textView_optionsDownload)
        {
            // Notify the user that the options download has been requested
            new ModalMessageBox(null, 2000, 100, "",
                    getResources().getString(R.string.requesting_options_download))
                    .show(getSupportFragmentManager(), "MSG");

            intent.putExtra("MSG_REQUEST_OPTIONS_DOWNLOAD", true);
        }
            else
        if(0 == selectedMenuId || selectedMenuId != v.getId())
        {
            // Remove the background color from the previously selected widget
            if (0 != selectedMenuId)
            {
                TextView previousMenuItem = (TextView) findViewById(selectedMenuId);
                previousMenuItem.setBackground(normalBackgroundColor);
            }

            // These checks must use the previous selectedMenuId, before it is overwritten below,
            // so the engine is told to stop what the old menu started.
            if(R.id.textView_eventHistory == selectedMenuId)
            {
                intent.putExtra("MSG EVENT HISTORY STOP", true);
            }
            else
            if(R.id.textView_moduleList == selectedMenuId || R.id.textView_panelConfiguration == selectedMenuId)
            {
                if(USER_MODE != _menuMode)
                {
                    // Kick the control panel out of test mode since we may be terminating the app with this fragment active.
                    intent.putExtra("MSG RETURN TO USER MODE", true);
                }
            }
            if (R.id.textView_moduleList == selectedMenuId)
            {
                _moduleListRefreshTimer.CancelTimer();
            }

            selectedMenuId = v.getId();

            // Set the selection background color on this menu item so the user can see what is selected in the left panel
            v.setBackground(selectedBackgroundColor);


            switch (selectedMenuId)
            {
                case R.id.textView_DeveloperOptions:
                {
                    textView_Title.setText(getResources().getString(R.string.system_menu) +
                            " - " + getResources().getString(R.string.developer_options));
                    // This is set to VISIBLE again because the item may be GONE when it is reached
                    // through the secret buttons.
                    TextView menuItem = (TextView) findViewById(selectedMenuId);
                    menuItem.setVisibility(View.VISIBLE);
                    menuItem.setElevation(2);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putBoolean("arg dev mode", is_developerMode());
                    SysMenuDevOptionsFragment firmwareFragment = new SysMenuDevOptionsFragment();
                    firmwareFragment.setArguments(args);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.FrameLayout_FragHolder, firmwareFragment, DEV_OPTIONS_FRAG_TAG);
                    ft.commit();
                    _screenTimeout.RestartTimer(SCREEN_TIME_OUT_PERIOD);
                }
                break;
                case R.id.textView_eventHistory:
                {
                    textView_Title.setText(getResources().getString(R.string.system_menu) +
                            " - " + getResources().getString(R.string.event_history));

                    intent.putExtra("MSG EVENT HISTORY START", true);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.FrameLayout_FragHolder,
                            new SysMenuEventHistoryFragment(),
                            EVENT_HISTORY_FRAG_TAG);
                    ft.commit();
                    _screenTimeout.RestartTimer(SCREEN_TIME_OUT_PERIOD);
                }
                break;
                case R.id.textView_keypadConfiguration: {
                    // The timeout is cancelled first and restarted only for users below level 4,
                    // so level 4 and above have no timeout on this screen.
                    _screenTimeout.CancelTimer();
                    textView_Title.setText(getResources().getString(R.string.system_menu) +
                            " - " + getResources().getString(R.string.keypad_configuration));

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Bundle args = new Bundle();
                    // This menu requires _currentUser to be set.
                    args.putByte("arg keypad config", _currentUser.getSystemUserLevel());

                    SysMenuKeypadConfigFragment keypadConfigFragment = new SysMenuKeypadConfigFragment();
                    keypadConfigFragment.setArguments(args);

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.FrameLayout_FragHolder,
                            keypadConfigFragment,
                            KEYPAD_CONFIG_FRAG_TAG);
                    ft.commit();
                    // only users below level 4 get the screen timeout here
                    if(_currentUser.getSystemUserLevel() < UserInfo.TECH_USER)
                        _screenTimeout.RestartTimer(SCREEN_TIME_OUT_PERIOD);
                }
                break;
                case R.id.textView_panelConfiguration:

                    // Neither this case nor the module list case builds a fragment. The fragment
                    // appears only when the panel grants the mode (see the receiver). If the panel
                    // is still in another mode, no request is sent here; the USER MODE GRANTED
                    // handler sends it later.
                    if(USER_MODE == _menuMode)
                    {
                        intent.putExtra("MSG ENTER PROGRAMMING MODE", true);
                    }

                    break;
                case R.id.textView_moduleList:

                    if(USER_MODE == _menuMode)
                    {
                        intent.putExtra("MSG ENTER TEST MODE", true);
                    }

                    break;

                case R.id.textView_toggleChime: {

                    textView_Title.setText(getResources().getString(R.string.system_menu) +
                            " - " + getResources().getString(R.string.toggle_chime));
                    Fragment chimeFragment = new SysMenuToggleChimeFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.FrameLayout_FragHolder,
                            chimeFragment,
                            TOGGLE_CHIME_FRAG_TAG);
                    ft.commit();
                    _screenTimeout.RestartTimer(SCREEN_TIME_OUT_PERIOD);
                }
                break;
                // Panel configuration and the module list break out before this point. Only other
                // ids reach here and leave no timeout running.
                default: // we only start the timer after one of the above menu entryies is selected.
                    // so disabling this.
                    _screenTimeout.CancelTimer();
                    break;
            }
        }

        // The state request goes with every menu touch, including reselection and the options
        // download request.
        intent.putExtra("MSG GET KEYPAD ENGINE STATE", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // secret button press handler
    public void SecretButtonHandler(View v)
    {
        // we will pay attention to the secret button presses only if the current user is at least level 4.
        if(_currentUser.getSystemUserLevel() < UserInfo.TECH_USER)return;

        // Get the index of the button from its tag.
        int touchVal;
        try
        {
            String scrtBtnTag = (String)v.getTag();
            // Secret button tags are the tag_pre_secret string followed by the button index. The
            // prefix is cut off by length and the rest is parsed as an int. A missing tag or
            // non-numeric suffix throws and the touch is ignored.
            touchVal = Integer.parseInt(
                    scrtBtnTag.substring(
                            getResources().getString(R.string.tag_pre_secret).length()).trim());
        }
        catch(Exception e)
        {
            return;
        }

        // if this is not the expected touch value..reset out expectations.
        if(touchVal != expectedSecretButtonIdx)
        {
            InitializeSecretButtons();
            return;
        }



        // if this is the last secret button...then look to see how many final touches we have seen
        if(NUMBER_OF_SECRET_BUTTONS - 1 == touchVal)
        {
            // The unlock sequence is buttons 0, 1, 2 and 3 in order, then button 4 touched five
            // times. Example: 0,1,2,3 sets the expected index to 4, and each further touch of 4
            // raises the count until the fifth opens developer options. Any out-of-order touch
            // resets both counters.
            if(++finalSecretButtonTouchCount >= NUMBER_OF_FINAL_TOUCHES)
            {
                MenuItemSelected(findViewById(R.id.textView_DeveloperOptions));

                InitializeSecretButtons();
            }
        }
        else
            expectedSecretButtonIdx = touchVal + 1;
    }

    /***************************************************************************************************************************************************************/
    /* This is where we receive the messages broadcast to the keypad activities.                                                                                   */
    /***************************************************************************************************************************************************************/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Look for a message that convey the keypad engine state.
            KeypadEngineService.KeypadEngineState keE_State = (KeypadEngineService.KeypadEngineState)intent.getSerializableExtra("MSG_KEYPAD_ENGINE_STATE");
            if(null != keE_State)
            {
                // Only the first state received sets _keypadWasCommunicating. Later states are
                // compared with that first value. If the keypad was not communicating at first,
                // losing communication never closes the activity through this path.
                if(null == keypadEngineState)
                {
                    keypadEngineState = new KeypadEngineService.KeypadEngineState(keE_State);
                    _keypadWasCommunicating = keypadEngineState.is_keypadCommunicating();    // lets get notified if this ever changes.
                }

                // Closes the activity only on a change from communicating to not communicating. It
                // does not close if the keypad was never communicating.
                if(false == keE_State.is_keypadCommunicating() && true == _keypadWasCommunicating)
                {
                    // if we were communicating back with the keypad and then this message comes in indicating we are no
                    // longer communicating with the keypad then lets get completely out of here.
                    finish();
                }

                keypadEngineState = new KeypadEngineService.KeypadEngineState(keE_State);
            }

            // INVALID_PARTITIONS marks a missing chime state
            int chimeToggleState = intent.getIntExtra("MSG UPDATE PARTITIONS CHIME STATE", PartitionList.INVALID_PARTITIONS);
            if(PartitionList.INVALID_PARTITIONS != chimeToggleState)
                UpdateChimeToggleFragment(chimeToggleState);

            ArrayList eventList = (ArrayList) intent.getSerializableExtra("MSG_EVENT_HISTORY_INFO");
            if (eventList != null)
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment eventHistoryFragment = fragmentManager.findFragmentByTag(EVENT_HISTORY_FRAG_TAG);
                if(null != eventHistoryFragment)
                    ((SysMenuEventHistoryFragment)eventHistoryFragment).SendEventLogToFragment(eventList);
            }

            // Get the module info to send to the module list fragment
            ArrayList commModuleInfoList = (ArrayList) intent.getSerializableExtra("MSG_MODULE_COMMS_INFO");
            if(null != commModuleInfoList)
            {
                // Send this updated information to the correct fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment moduleInfoFragment = fragmentManager.findFragmentByTag(MODULE_INFO_FRAG_TAG);
                if(null != moduleInfoFragment)
                    ((SysMenuModuleInfoListFragment)moduleInfoFragment).SendModuleListToFragment(commModuleInfoList);
            }

            // If we receive this message then the panel has entered programming mode
            if(intent.getBooleanExtra("MSG PROGRAMMING MODE GRANTED", false))
            {
                _menuMode = PROGRAMMING_MODE;
                // Programming mode uses 300000 ms (5 min). Test and user mode below use 15000 * 8
                // = 120000 ms (2 min).
                set_ScreenOffTimeoutValue(PROGRAMMING_MODE_TIME_OUT_PERIOD);

                ActivatePanelConfigFragment();
            }

            // Let's see if we have entered test mode on the control panel
            if(intent.getBooleanExtra("MSG TEST MODE GRANTED", false))
            {
                _menuMode = TEST_MODE;
                set_ScreenOffTimeoutValue(SCREEN_TIME_OUT_PERIOD*8);

                ActivatePanelModuleListSegment();
            }

            // A denied test or programming request shows the lock message for 5000 ms. It then
            // falls back to the first visible menu so the pending menu does not stay selected with
            // no fragment.
            if(intent.getBooleanExtra("MSG TEST MODE DENIED", false) || intent.getBooleanExtra("MSG PROGRAMMING MODE DENIED", false))
            {
                new ModalMessageBox(null, 5000, 100, "",
                        getResources().getString(R.string.could_not_get_database_lock))
                        .show(getSupportFragmentManager(), "MSG");

                MenuItemSelected(GetFirstVisibleView());
            }

            if(intent.getBooleanExtra("MSG USER MODE GRANTED", false))
            {
                // This is the handoff between test and programming mode. Leaving one of those
                // menus sends RETURN TO USER MODE and skips the enter request, because _menuMode
                // was not USER_MODE. Once user mode is granted, the mode for the menu now selected
                // is requested here. This check must run before _menuMode is set to USER_MODE
                // below.
                if(USER_MODE != _menuMode)
                {
                    if(R.id.textView_moduleList == selectedMenuId)
                    {
                        Intent engineIntent = new Intent(("ACTION KEYPAD ENGINE"));
                        engineIntent.putExtra("MSG ENTER TEST MODE", true);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(engineIntent);
                    }
                    else
                    if(R.id.textView_panelConfiguration == selectedMenuId)
                    {
                        Intent engineIntent = new Intent(("ACTION KEYPAD ENGINE"));
                        engineIntent.putExtra("MSG ENTER PROGRAMMING MODE", true);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(engineIntent);
                    }
                }
                _menuMode = USER_MODE;
                set_ScreenOffTimeoutValue(SCREEN_TIME_OUT_PERIOD*8);
            }

            if(intent.getBooleanExtra("MSG USER MODE DENIED", false))
            {

            }


            PanelConfigurationCommsInfo pccInfo = (PanelConfigurationCommsInfo)intent.getSerializableExtra("COMMS INFORMATION");
            if(pccInfo != null)
            {
                _commsInfo = new PanelConfigurationCommsInfo(pccInfo.getRawData());
                // Send this updated information to the correct fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment panelCfgFragment = fragmentManager.findFragmentByTag(PANEL_CONFIG_FRAG_TAG);
                if(null != panelCfgFragment)
                    ((SysMenuPanelConfigFragment)panelCfgFragment).SendCommsInfoToFragment(pccInfo, null);

            }

            PanelConfigurationCommsInfoExt pccInfoExt = (PanelConfigurationCommsInfoExt)intent.getSerializableExtra("COMMS INFORMATION EXTENDED");

            if(pccInfoExt != null)
            {
                _commsInfoExt = new PanelConfigurationCommsInfoExt(pccInfoExt.getRawData());
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment panelCfgFragment = fragmentManager.findFragmentByTag(PANEL_CONFIG_FRAG_TAG);
                // The extended info is forwarded only after the basic comms info has been cached.
                // It is always cached above, even when no panel config fragment is showing.
                if(null != panelCfgFragment && null != _commsInfo)
                    ((SysMenuPanelConfigFragment)panelCfgFragment).SendCommsInfoToFragment(null, pccInfoExt);
            }

            ArrayList PartitionInfo = (ArrayList) intent.getSerializableExtra("MSG_PARTITION_INFO");
            if (PartitionInfo != null)
            {
                // -1 is passed when no keypad options have arrived yet.
                byte myPartitionNumber = -1;
                if(keypadOptions != null)
                    myPartitionNumber = keypadOptions.get_myPartitionNumber();

                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment chimeToggleFragment = fragmentManager.findFragmentByTag(TOGGLE_CHIME_FRAG_TAG);
                if(null != chimeToggleFragment)
                    ((SysMenuToggleChimeFragment)chimeToggleFragment).GetChimePartitionState(
                            PartitionInfo,
                            myPartitionNumber);
            }

            InstallationDescriptor iDescriptor = (InstallationDescriptor)intent.getSerializableExtra("MSG INSTALL PACKET");
            if(iDescriptor != null)
            {
                NotifyUserOfKeypadUpdate(true);
                _iDesc = iDescriptor;
                // When this timer fires after 3000 ms, OnTimeout calls ApplicationInstaller, which
                // reads _iDesc. The descriptor is assigned just before the timer is created so it
                // is in place by then.
                _fwUpdateSysRestart = new Timeout(SystemMenusActivity.this,
                        APPLICATION_INSTALL_TIME_VAL, TIMER_TAG_APPLICATION_INSTALL);
            }

            if(intent.getBooleanExtra("MSG INSTALL PACKAGE COMPLETE", false))
            {
                NotifyUserOfKeypadUpdate(false);
            }

            if(true == intent.getBooleanExtra("MSG KEYPAD COMMS FAILED", false))
            {
                // if we receive this then it is time for us to go away.
                finish();
            }

            ArmStateUpdate armStateUpdate = (ArmStateUpdate)intent.getSerializableExtra("MSG_ARMSTATE_UPDATE");
            if(null != armStateUpdate && null != keypadOptions)
            {
                if (armStateUpdate.get_partitionList().PartitionNumIsInList(keypadOptions.get_myPartitionNumber()) == true)
                {
                    // Show the arming message while the partition is arming
                    if ((ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_TO_ARM == armStateUpdate.get_qualifier() ||
                            ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_DELAY == armStateUpdate.get_qualifier() ||
                            ArmStateUpdate.PARTITION_ARMING_QUALIFIER_PREPARE_OCCUPIED_NODELAY == armStateUpdate.get_qualifier()) &&
                            armStateUpdate.ArmStateIsArmedOrOccupied() == true)
                    {
                        // The tag lookup keeps repeated arming updates from stacking several
                        // arming message boxes. Qualifier 7 dismisses the box, and qualifier 1
                        // with an armed state closes the activity.
                        if (null == getSupportFragmentManager().findFragmentByTag(ARMING_MESSAGE_TAG))
                        {
                            new ModalMessageBox(null, 1540000, 10, " ",
                                    getString(R.string.please_wait_while_arming))
                                    .show(getSupportFragmentManager(), ARMING_MESSAGE_TAG);

                        }
                    }
                    else
                        if (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_REVIVE_ARM_STATE == armStateUpdate.get_qualifier())
                        {
                            ModalMessageBox msgBox = (ModalMessageBox) getSupportFragmentManager().findFragmentByTag(ARMING_MESSAGE_TAG);
                            if (null != msgBox)
                                msgBox.dismiss();
                        }
                        else
                            if (ArmStateUpdate.PARTITION_ARMING_QUALIFIER_ARMED == armStateUpdate.get_qualifier() &&
                                    armStateUpdate.ArmStateIsArmedOrOccupied() == true)
                            {
                                finish();
                            }
                }
            }

            // Get the keypad options and make them the local object.
            KeypadOptions kpdOptions = (KeypadOptions)intent.getSerializableExtra("MSG_KEYPAD_OPTIONS");
            if(null != kpdOptions)
                keypadOptions = kpdOptions;

        }
    };

    @Override
    public void OnSysMenuPanelCfgFragmentInteractionListener(Bundle commInfo)
    {
        boolean cmdSent = false;

        PanelConfigurationCommsInfo commsInfo = (PanelConfigurationCommsInfo)commInfo.getSerializable("COMMS INFORMATION");
        if(null != commsInfo)
        {
            // compare the _commsInfo with the the received comm info object
            if(false == _commsInfo.equals(commsInfo))
            {
                // In this case we have something to change on the control panel...so lets send the intent to update the keypad engine
                cmdSent = true;
                Intent intent = new Intent(("ACTION KEYPAD ENGINE"));
                intent.putExtra("MSG SET PANEL CONFIG COMMS INFO", commsInfo);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }

        PanelConfigurationCommsInfoExt commsInfoExt = (PanelConfigurationCommsInfoExt)commInfo.getSerializable("COMMS INFORMATION EXTENDED");
        if(null != commsInfoExt)
        {
            if(false == _commsInfoExt.equals(commsInfoExt))
            {
                cmdSent = true;
                Intent intent = new Intent(("ACTION KEYPAD ENGINE"));
                intent.putExtra("MSG SET PANEL CONFIG COMMS INFO EXT", commsInfoExt);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }

        String keypadTechNumber = commInfo.getString(BDL_TECH_PHONE_NUM);
        if(null != keypadTechNumber)
        {
            final String TECH_SUPPORT_NUM = "TECH. SUPPORT NUMBER";

            KeypadConfiguration kConfig = new KeypadConfiguration();
            byte[] rawTechPh = kConfig.GetSettings(this, "KEYPAD CONFIG", TECH_SUPPORT_NUM);
            // A missing stored number counts as an empty string, so any non-empty new number is
            // stored.
            String rawTechStr = (null == rawTechPh) ? "" : new String(rawTechPh);

            if(false == keypadTechNumber.equals(rawTechStr))
            {
                // store the new Tech phone.
                kConfig.SetSettings(this, "KEYPAD CONFIG", TECH_SUPPORT_NUM, keypadTechNumber.getBytes());

                // cmdSent keeps a tech number change from playing a second tone when a comms
                // update was also sent.
                if (false == cmdSent)
                {
                    Intent intent = new Intent(("ACTION KEYPAD ENGINE"));
                    intent.putExtra("MSG PLAY CADENCE", Annunciation.CADENCE_TYPE_VALID_ENTRY);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent); // if the comm information was sent then either tone will be played but not both...
                }
            }
        }

    }

    @Override
    public void onDevModeFragmentInteraction(boolean isDeveloperModeOn, boolean LaunchSettings)
    {
        final String appDoesNotSeemtoBeAutostartingStr = getString(R.string.ctl_ops_type_disable_app_autostart);
        final String appKeepsStartingOnItsOwn =          getString(R.string.ctl_ops_type_enable_app_autostart);

        Intent intent = new Intent(getString(R.string.ctl_msg_change_ops));
        String opsType;

        // Turning developer mode on sends the disable-autostart operation, and turning it off
        // sends the enable one. This control message goes out as a system broadcast, not through
        // LocalBroadcastManager like the engine messages.
        if(true == isDeveloperModeOn)
        {
            // Only switch into developer mode if not already in it.
            if(false == is_developerMode())
            {
                set_developerMode(true, this);
            }
            opsType = appDoesNotSeemtoBeAutostartingStr;
            if (true == LaunchSettings)
            {
                Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                // NEW_TASK is added because the settings screen is opened from outside this app's
                // task flow.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(settingsIntent, 0);
            }
        }
        else
        {
            opsType = appKeepsStartingOnItsOwn;
            set_developerMode(false, this);
        }

        // Send message to deactivate or activate the timers now that the developer mode selection has been made.
        Intent engineIntent = new Intent(("ACTION KEYPAD ENGINE"));
        engineIntent.putExtra("MSG ENTER_DEVELOPMENT MODE", isDeveloperModeOn);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(engineIntent);

        intent.putExtra(getString(R.string.ctl_ops_type), opsType);
        sendBroadcast(intent);
    }

    @Override
    public void onToggleChimeFragmentInteraction(boolean state, int partNumber)
    {
        Intent intent = new Intent("ACTION KEYPAD ENGINE");
        if (true == state)
            intent.putExtra("MSG SET PARTITIONS CHIME ON", partNumber);
        else
            intent.putExtra("MSG SET PARTITIONS CHIME OFF", partNumber);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onSaveKeypadConfig(Bundle arguments)
    {
        StringBuilder sb = new StringBuilder();

        final String KEYPAD_CONFG_CNTR = "KEYPAD CONFIG";
        final String KEYPAD_NUMBER_STR = "KEYPAD ID";
        final String DISPLAY_SLEEP_MODE = "DISPLAY SLEEP SETTING";
        final String DISPLAY_LOGO_SETTING = "DISPLAY_LOGO_SETTING";

        // Create access to keypad configuration table.
        KeypadConfiguration kpdConfg = new KeypadConfiguration();

        // Verify that the keypad ID is valid
        byte keypadID = arguments.getByte(KEYPAD_NUMBER_STR, (byte)0);
        // Valid IDs are 1 to 16. A missing key yields 0, which is rejected. The sleep and logo
        // settings below are still saved when the ID is invalid.
        if(keypadID >= 1 && keypadID <= 16)
        {
            byte[] keypadNumberArr = new byte[1];
            keypadNumberArr[0] = keypadID;
            // Tell the user to wait while the keypad ID is updated. A timer of 4 seconds
            // then reads the new settings back to see if it indeed happened.
            new ModalMessageBox(null, 4000, 100, "",
                    getResources().getString(R.string.wait_to_update_keypad_id))
                    .showNow(getSupportFragmentManager(), KEYPAD_ID_MSG_BOX_TAG);

            // Store the new keypad ID
            boolean settingChanged = kpdConfg.SetSettings(this, KEYPAD_CONFG_CNTR, KEYPAD_NUMBER_STR, keypadNumberArr);

            if(true == settingChanged)
            {
                // The delay is 2000 * 2 = 4000 ms, matching the 4000 ms message box above. When it
                // fires, OnTimeout dismisses the box and reads back the ethernet settings.
                new Timeout(this, TIMER_TAG_ETHERNET_CONFIG_DELAY).RestartTimer(MODULE_LIST_REFRESH_PERIOD*2);
            }
            else
            {
                ModalMessageBox msgBox = (ModalMessageBox)getSupportFragmentManager().
                        findFragmentByTag(KEYPAD_ID_MSG_BOX_TAG);
                if(null != msgBox)
                    msgBox.dismiss();
                sb.append(getResources().getString(R.string.could_not_change_keypad_id));
            }
        }
        else
        {
            sb.append(getResources().getString(R.string.invalid_keypad_id_entered));
        }

        boolean sleepSettingObj = arguments.getBoolean(DISPLAY_SLEEP_MODE, false);
        if(false == kpdConfg.SetSettings(this, KEYPAD_CONFG_CNTR, DISPLAY_SLEEP_MODE, new byte[] {(byte)(sleepSettingObj?1:0)}))
        {
            if(sb.length() > 0) sb.append("\n"); // jump to a new line for this error
            sb.append(getResources().getString(R.string.could_not_save_sleep_settings));
        }

        // Reset the screen off timeout.
        set_ScreenOffTimeoutValue(SCREEN_TIME_OUT_PERIOD*8);

        boolean displayLogoSetting = arguments.getBoolean(DISPLAY_LOGO_SETTING, false);
        if(false == kpdConfg.SetSettings(this, KEYPAD_CONFG_CNTR, DISPLAY_LOGO_SETTING, new byte[] {(byte)(displayLogoSetting?1:0)}))
        {
            if(sb.length() > 0) sb.append("\n"); // jump to a new line for this error
            sb.append(getResources().getString(R.string.could_not_save_logo_settings));
        }
        UpdateLogoDisplayTimoutActive();

        // Errors are collected one per line in sb. The success tone plays only if all three saves
        // succeeded.
        if(sb.length() > 0)
        {
            // display the error message to the user if required.
            new ModalMessageBox(null, 2000, 100, "", sb.toString()).
                    show(getSupportFragmentManager(), "MSG");
        }
        else
        {
            // Play a good tone to signify to the user that the change was successfully made.
            Intent intent = new Intent(("ACTION KEYPAD ENGINE"));
            intent.putExtra("MSG PLAY CADENCE", Annunciation.CADENCE_TYPE_VALID_ENTRY);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onDeleteModules(List<Module> modules)
    {
        for(Module mod : modules)
        {

        }

        Intent intent = new Intent("ACTION KEYPAD ENGINE");
        // The cast requires the list passed in to be a Serializable implementation, since it is
        // put into the intent as an extra.
        intent.putExtra("MSG DELETE MODULES", (Serializable)modules);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void OnTimeout(String timerCalledName)
    {
        Intent intent = new Intent("ACTION KEYPAD ENGINE");
        switch(timerCalledName)
        {
            // Finishing triggers onPause, which cancels the timers and sends any leave messages.
            case TIMER_TAG_SCREEN_TIMEOUT:
                // we have to shelf the application in this case so all timeout messages
                // will be discarded.
                this.finish();
                break;
            case TIMER_TAG_MODULE_LIST_REFRESH:
                intent.putExtra("MSG GET MODULE COMMS INFO", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                // restart the timer so we get this information over again.
                _moduleListRefreshTimer.RestartTimer(MODULE_LIST_REFRESH_PERIOD);

                break;
            case TIMER_TAG_ETHERNET_CONFIG_DELAY:
            {
                // The keypad ID update delay has elapsed.
                ModalMessageBox msgBox = (ModalMessageBox)getSupportFragmentManager().
                        findFragmentByTag(KEYPAD_ID_MSG_BOX_TAG);
                if(null != msgBox)
                    msgBox.dismiss();

                // Now we have to read back the keypad ethernet settings.
                KeypadEthernetSettings keypadEthernetSettings = new KeypadEthernetSettings(this);
                byte keypadNumber = keypadEthernetSettings.VerifySiboEthernetSettings();
                // A return of 0 is treated as the settings read-back failing. Any other value is
                // taken as the new keypad number and written to the configuration record.
                if (keypadNumber != 0)
                {
                   intent.putExtra("MSG PLAY CADENCE", Annunciation.CADENCE_TYPE_VALID_ENTRY);
                   LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                   // make sure the keypad configuration record for keypad ID has been updated.
                   KeypadConfiguration kpdConfig = new KeypadConfiguration();
                   kpdConfig.setKeypadNumber(this, keypadNumber);
                }
                else
                {
                    new ModalMessageBox(null, 2000, 100, "",
                            getResources().getString(R.string.could_not_change_keypad_id))
                            .show(getSupportFragmentManager(), "MSG");
                }
            }
                break;
            case TIMER_TAG_APPLICATION_INSTALL:
                ApplicationInstaller();
                break;
            default:
                // Unknown tags go to KioskActivity's own timers.
                super.OnTimeout(timerCalledName);

        }
    }

    private void UpdateChimeToggleFragment(int chimeToggleState)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment chimeToggleFragment = fragmentManager.findFragmentByTag(TOGGLE_CHIME_FRAG_TAG);
        if(null != chimeToggleFragment)
            ((SysMenuToggleChimeFragment)chimeToggleFragment).UpdateChimeSwitchsState(chimeToggleState);
    }

    /**
     * Shows or hides the keypad updating message. onPause always hides it.
     */
    void NotifyUserOfKeypadUpdate(boolean msgOnOff)
    {
        View v = findViewById(R.id.textViewKeypadUpdatingMessage);
        if(msgOnOff)
            v.setVisibility(View.VISIBLE);
        else
            v.setVisibility(View.GONE);
    }

    // Helper function to deal with updating the application on the device if necessary.
    void ApplicationInstaller()
    {
        // Check to see if a firmaware package was received.
        if(_iDesc == null)return;

        // if the install fails, notify the keypad engine and hide the update message.
        if(false == InstallationUtils.getInstance().InstallPackageAndLaunch(_iDesc, getApplicationContext()))
        {
            Log.e(TAG, "Installation attempt failed.");
            // Notify the keypad engine that the install failed.
            Intent intent = new Intent("ACTION KEYPAD ENGINE");
            intent.putExtra("MSG PKG INSTALLATION FAILED", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            NotifyUserOfKeypadUpdate(false);
        }
    }

    void ActivatePanelModuleListSegment()
    {
        // Send a message to the keypad engine to start returning the module list every couple of seconds
        Intent intent = new Intent("ACTION KEYPAD ENGINE");

        // No screen timeout runs while the module list is shown in test mode.
        _screenTimeout.CancelTimer();

        // Add the module name to the title label along with the menu item
        String menuName = this.getResources().getString(R.string.system_menu) +
                " - " + this.getResources().getString(R.string.module_info_list);
        ((TextView)findViewById(R.id.textView_Title)).setText(menuName);

        // Bring up the moduile info list fragement
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.FrameLayout_FragHolder,
                new SysMenuModuleInfoListFragment(),
                MODULE_INFO_FRAG_TAG);
        ft.commit();

        // Start sending the request to update the module list information via the keypad engine
        intent.putExtra("MSG GET MODULE COMMS INFO", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        _moduleListRefreshTimer.RestartTimer(MODULE_LIST_REFRESH_PERIOD);
    }

    void ActivatePanelConfigFragment()
    {
        // Let's add a title to this
        TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Programming mode gets the 300000 ms timeout, and touches on this menu keep restarting it
        // at that length.
        _screenTimeout.RestartTimer(PROGRAMMING_MODE_TIME_OUT_PERIOD);

        textView_Title.setText(getResources().getString(R.string.system_menu) +
                " - " + getResources().getString(R.string.panel_configuration));
        ft.replace(R.id.FrameLayout_FragHolder,
                            new SysMenuPanelConfigFragment(),
                                PANEL_CONFIG_FRAG_TAG);
        ft.commit();
    }

    // auxilary function added to help dismiss the soft keypad when focus is lost from the field.
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // A view is created only to supply a window token when nothing has focus.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // function added to attach to on touch listeners to close the keyboard when it is
    // misplaced or focus is lost.
    public static void setupUI(View view, final FragmentActivity fragmentActivity) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(fragmentActivity);
                    // Returning false lets the view still handle the touch normally.
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                // Walks the whole view tree so every non-text view gets the hide-keyboard
                // listener.
                setupUI(innerView, fragmentActivity);
            }
        }
    }

}
