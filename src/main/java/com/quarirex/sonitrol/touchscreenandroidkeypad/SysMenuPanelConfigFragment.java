/*
 * Runs a three-tab screen (account, IP and dial settings) for editing a panel's communication
 * settings. Creating the view broadcasts a request for the comms info to the keypad engine. When
 * SendCommsInfoToFragment is called, it stores the info and pushes it into the selected tab's
 * fragment; each tab switch fills the newly selected tab in the same way. Leaving a tab or
 * pressing Save has that tab's fragment write its edited fields back into the comms info objects.
 * Save then bundles the objects and the tech support number and hands them to the host activity's
 * listener.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfo;
import com.quarirex.sonitrol.touchscreenandroidkeypad.panel_options.PanelConfigurationCommsInfoExt;

public class SysMenuPanelConfigFragment extends Fragment implements View.OnClickListener
{
    private static final String TAG = "Panel Config";
    public static final String ARG_PANEL_CONFIG = "arg panel config";
    public static final byte NUMBER_OF_TABS = 3;
    /**
     * These indexes serve both as ViewPager page positions and as child indexes of the tab views
     * inside the TabLayout, so their order must match the layout's tab order.
     */
    public static final byte TAB_ITEM_ACCOUNT_SETTINGS = 0;
    public static final byte TAB_ITEM_IP_SETTINGS = 1;
    public static final byte TAB_ITEM_DIAL_SETTINGS = 2;
    /**
     * Set in onViewCreated; GetValuesFromTabs and TabsUpdater reach each tab's fragment through
     * getItem, so both need the view to have been created.
     */
    private PanelConfigPagerAdapter panelConfigPagerAdapter = null;
    /**
     * Stays null until SendCommsInfoToFragment receives a non-null object; while either comms
     * object is null, TabsUpdater fills nothing and Save does nothing.
     */
    private PanelConfigurationCommsInfo _commsInfo = null;
    private PanelConfigurationCommsInfoExt _commsInfoExt = null;
    /**
     * Starts with the value stored in the keypad configuration and is replaced by the account
     * tab's field text each time that tab's values are read; it goes into the save bundle only
     * when non-null.
     */
    private String _techPhoneNumber = null;

    private OnFragmentInteractionListener mListener;

    public SysMenuPanelConfigFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SysMenuPanelConfigFragment.
     */
    public static SysMenuPanelConfigFragment newInstance()
    {
        SysMenuPanelConfigFragment fragment = new SysMenuPanelConfigFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.panelConfig_TabLayout);
        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The adapter's page count is taken from the number of tabs declared in the layout, so
        // adding a tab there also changes the page count.
        panelConfigPagerAdapter = new PanelConfigPagerAdapter(getActivity().getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(panelConfigPagerAdapter);
        // Keeps the selected tab in step when the user swipes between pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // The backgrounds are redrawn first, then the page is switched, then the held
                // comms info is pushed into the newly shown tab.
                SelectTabItemDrawables(tab.getPosition());
                viewPager.setCurrentItem(tab.getPosition());
                TabsUpdater(tab.getPosition());
                SystemMenusActivity.hideKeyboard(getActivity());
                SystemMenusActivity.setupUI(view, getActivity());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                // Captures the edits on the tab being left, so that tab's values survive after
                // another tab is shown.
                GetValuesFromTabs(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
        SystemMenusActivity.setupUI(view, getActivity());

        KeypadConfiguration keypadConfig = new KeypadConfiguration();
        // The stored bytes become a string using the platform default charset; when nothing is
        // stored, the number stays null and is left out of the save bundle.
        byte[] techPhoneNumber = keypadConfig.GetSettings(getContext(), "KEYPAD CONFIG", "TECH. SUPPORT NUMBER");
        if (techPhoneNumber != null)
            _techPhoneNumber = new String(techPhoneNumber);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Draws the shown tab's backgrounds as selected on resume.
        SelectTabItemDrawables(((TabLayout) getActivity().findViewById(R.id.panelConfig_TabLayout)).getSelectedTabPosition());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_sys_menu_panel_config, container, false);

        // REQUEST COMMS INFO FROM KEYPAD ENGINE
        Intent intent = new Intent("ACTION KEYPAD ENGINE");
        // The request is sent each time the view is created; until SendCommsInfoToFragment
        // supplies both objects, the tabs stay empty and Save is ignored.
        intent.putExtra("MSG GET PANEL CONFIG COMMS INFO", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        Button panelConfigButton_save = (Button) v.findViewById(R.id.button_SavePanelConfig);
        panelConfigButton_save.setOnClickListener(this);
        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hides the keyboard on pause so it does not remain open over the next screen.
        SystemMenusActivity.hideKeyboard(getActivity());
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.button_SavePanelConfig:
                // Save does nothing while detached from the activity or before the comms info has
                // come from the keypad engine.
                if (mListener != null && _commsInfo != null && _commsInfoExt != null)
                {
                    TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.panelConfig_TabLayout);
                    // Only the visible tab still holds unread edits, because other tabs were read
                    // when they were left. If this read fails, the invalid-entry message is shown
                    // and the bundle is built from the values held before the read.
                    GetValuesFromTabs(tabLayout.getSelectedTabPosition());
                    Bundle savePanelConfigBundle = new Bundle();
                    // Each object is stored under its own key ID, so the receiver looks the
                    // objects up by those IDs.
                    savePanelConfigBundle.putSerializable(_commsInfo.GetKeyID(), _commsInfo);
                    savePanelConfigBundle.putSerializable(_commsInfoExt.GetKeyID(), _commsInfoExt);

                    if (_techPhoneNumber != null)
                        savePanelConfigBundle.putString("BDL TECH PHONE NUM", _techPhoneNumber);

                    mListener.OnSysMenuPanelCfgFragmentInteractionListener(savePanelConfigBundle);
                }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host activity must implement the listener; any other host fails here with a
            // RuntimeException when the fragment attaches.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException ex)
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the listener makes Save a no-op while the fragment is detached.
        mListener = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyOptionsMenu()
    {
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachFragment(Fragment childFragment)
    {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener
    {
        public void OnSysMenuPanelCfgFragmentInteractionListener(Bundle bundle);

    }

    /**
     * Gives the tab at position its selected background and the other two tabs their unselected
     * left, middle or right background. The tab views are taken as children of the TabLayout's
     * first child. Any position other than 0 or 1 takes the dial branch, including -1 when no tab
     * is selected. For example, position 1 draws the middle tab as selected and the left and right
     * tabs as unselected.
     */
    private void SelectTabItemDrawables(int position)
    {
        TabLayout panelConfigTabLayout = (TabLayout) getActivity().findViewById(R.id.panelConfig_TabLayout);
        View[] tabItemViews =
                {
                        ((ViewGroup) panelConfigTabLayout.getChildAt(0)).getChildAt(SysMenuPanelConfigFragment.TAB_ITEM_ACCOUNT_SETTINGS),
                        ((ViewGroup) panelConfigTabLayout.getChildAt(0)).getChildAt(SysMenuPanelConfigFragment.TAB_ITEM_IP_SETTINGS),
                        ((ViewGroup) panelConfigTabLayout.getChildAt(0)).getChildAt(SysMenuPanelConfigFragment.TAB_ITEM_DIAL_SETTINGS)

                };

        if (position == SysMenuPanelConfigFragment.TAB_ITEM_ACCOUNT_SETTINGS)
        {
            ViewCompat.setBackground(tabItemViews[TAB_ITEM_ACCOUNT_SETTINGS], getActivity().getDrawable(R.drawable.tab_left_selected));
            ViewCompat.setBackground(tabItemViews[TAB_ITEM_IP_SETTINGS], getActivity().getDrawable(R.drawable.tab_middle_unselected));
            ViewCompat.setBackground(tabItemViews[TAB_ITEM_DIAL_SETTINGS], getActivity().getDrawable(R.drawable.tab_right_unselected));
        } else if (position == SysMenuPanelConfigFragment.TAB_ITEM_IP_SETTINGS)
        {
            ViewCompat.setBackground(tabItemViews[TAB_ITEM_IP_SETTINGS], getActivity().getDrawable(R.drawable.tab_middle_selected));
            ViewCompat.setBackground(tabItemViews[TAB_ITEM_ACCOUNT_SETTINGS], getActivity().getDrawable(R.drawable.tab_left_unselected));
            ViewCompat.setBackground(tabItemViews[TAB_ITEM_DIAL_SETTINGS], getActivity().getDrawable(R.drawable.tab_right_unselected));
        } else
        {
            ViewCompat.setBackground(tabItemViews[TAB_ITEM_DIAL_SETTINGS], getActivity().getDrawable(R.drawable.tab_right_selected));
            ViewCompat.setBackground(tabItemViews[TAB_ITEM_ACCOUNT_SETTINGS], getActivity().getDrawable(R.drawable.tab_left_unselected));
            ViewCompat.setBackground(tabItemViews[TAB_ITEM_IP_SETTINGS], getActivity().getDrawable(R.drawable.tab_middle_unselected));
        }
    }

    /**
     * Has the given tab's fragment copy its fields into the comms info objects. Any exception,
     * such as a number that fails to parse, is logged and reported with the invalid-entry message
     * box, and whatever was set before the failure is kept. Tab numbers outside 0 to 2 are
     * ignored.
     */
    void GetValuesFromTabs(int tabNumber)
    {
        switch (tabNumber)
        {
            case TAB_ITEM_ACCOUNT_SETTINGS:
                try
                {
                    ((SysMenuPanelConfigFragmentAccountSettings) panelConfigPagerAdapter.getItem(TAB_ITEM_ACCOUNT_SETTINGS)).UpdateCommsInfo();
                    ((SysMenuPanelConfigFragmentAccountSettings) panelConfigPagerAdapter.getItem(TAB_ITEM_ACCOUNT_SETTINGS)).UpdateCommsInfoExt();
                    // Replaces the held tech number with the field text, even when the field is
                    // empty.
                    _techPhoneNumber = ((SysMenuPanelConfigFragmentAccountSettings) panelConfigPagerAdapter.getItem(TAB_ITEM_ACCOUNT_SETTINGS)).UpdateTechNumber();
                }
                catch (Exception ex)
                {
                    Log.w(TAG, "Invalid Account Settings Comms Info. " + ex);
                    // The message box is shown for every failure in this tab, whichever field
                    // caused it.
                    new ModalMessageBox(null, 3000, 100, "", getResources().getString(R.string.panel_config_entry_invalid)).show(getFragmentManager(), "MSG");
                }
                break;
            case TAB_ITEM_IP_SETTINGS:
                try
                {
                    ((SysMenuPanelConfigFragment_IP_Settings) panelConfigPagerAdapter.getItem(TAB_ITEM_IP_SETTINGS)).UpdateCommsInfo();
                    ((SysMenuPanelConfigFragment_IP_Settings) panelConfigPagerAdapter.getItem(TAB_ITEM_IP_SETTINGS)).UpdateCommsInfoExt();
                }
                catch (Exception ex)
                {
                    Log.w(TAG, "Invalid IP Setting Comms Info. " + ex);
                    new ModalMessageBox(null, 3000, 100, "", getResources().getString(R.string.panel_config_entry_invalid)).show(getFragmentManager(), "MSG");
                }

                break;
            case TAB_ITEM_DIAL_SETTINGS:
                try
                {
                    ((SysMenuPanelConfigFragmentDialSettings) panelConfigPagerAdapter.getItem(TAB_ITEM_DIAL_SETTINGS)).UpdateCommsInfo();
                    ((SysMenuPanelConfigFragmentDialSettings) panelConfigPagerAdapter.getItem(TAB_ITEM_DIAL_SETTINGS)).UpdateCommsInfoExt();
                }
                catch (Exception ex)
                {
                    Log.w(TAG, "Invalid Dial Settings Comms Info. " + ex);
                    new ModalMessageBox(null, 3000, 100, "", getResources().getString(R.string.panel_config_entry_invalid)).show(getFragmentManager(), "MSG");
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null argument keeps the previously held object, so one part can be refreshed on its own.
     * Only the currently selected tab is refilled now; the other tabs are filled when they are
     * selected.
     */
    public void SendCommsInfoToFragment(PanelConfigurationCommsInfo information, PanelConfigurationCommsInfoExt infoExt)
    {
        if(information != null)
            _commsInfo = information;

        if(infoExt != null)
            _commsInfoExt = infoExt;

        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.panelConfig_TabLayout);
        TabsUpdater(tabLayout.getSelectedTabPosition());
    }

    public void SendCommsInfoExtToFragment(PanelConfigurationCommsInfoExt info)
    {

    }

    /**
     * Fills one tab's fragment from the held comms info and does nothing until both objects are
     * set. Only the account tab receives the tech support number, and an unknown tab number is
     * ignored.
     */
    void TabsUpdater(int tabNumber)
    {
        if(_commsInfo != null && _commsInfoExt != null)
        {
            switch (tabNumber)
            {
                case 0:
                    SysMenuPanelConfigFragmentAccountSettings accountSettings = (SysMenuPanelConfigFragmentAccountSettings) panelConfigPagerAdapter.getItem(tabNumber);
                    accountSettings.Updater(_commsInfo, _commsInfoExt, _techPhoneNumber);
                    break;
                case 1:
                    SysMenuPanelConfigFragment_IP_Settings ipSettings = (SysMenuPanelConfigFragment_IP_Settings) panelConfigPagerAdapter.getItem(tabNumber);
                    ipSettings.Updater(_commsInfo, _commsInfoExt);
                    break;
                case 2:
                    SysMenuPanelConfigFragmentDialSettings dialSettings = (SysMenuPanelConfigFragmentDialSettings) panelConfigPagerAdapter.getItem(tabNumber);
                    dialSettings.Updater(_commsInfo, _commsInfoExt);
                    break;
                default:
                    return;
            }
        }
    }
}
