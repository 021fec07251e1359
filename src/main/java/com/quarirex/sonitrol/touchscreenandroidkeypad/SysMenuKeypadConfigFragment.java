/*
 * Shows the keypad settings screen and applies some of them live while batching the rest for the
 * host activity. The two display switches and the module ID are seeded from a new
 * KeypadConfiguration. The media volume, touch volume and brightness bars write straight to
 * AudioManager and Settings.System on every move. The byte passed to newInstance comes back in
 * onCreate and decides whether the module ID field is shown. Pressing Save packs only the module
 * ID and the two switch states into a Bundle for the host, which must implement
 * OnFragmentInteractionListener or onAttach throws.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.Annunciation;
import com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers.InputFilterMinMax;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SysMenuKeypadConfigFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SysMenuKeypadConfigFragment extends Fragment {
    // the fragment initialization parameter
    public static final String ARG_KEYPAD_CONFIG     = "arg keypad config";
    private final static String TAG = "Keypad Config";

    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed sends nothing once the fragment
     * is detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Stays 0 when the fragment has no arguments, and 0 is below the threshold of 4 that hides the
     * module ID field.
     */
    private byte _systemUserLevel = 0;
    private byte _moduleID;
    /**
     * Read only when Save is pressed, so it holds the user's last edit rather than the value
     * seeded from _moduleID.
     */
    private EditText _moduleID_editText;

    public SysMenuKeypadConfigFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SysMenuKeypadConfigFragment.
     */
    public static SysMenuKeypadConfigFragment newInstance(Byte keypadConfig) {

        SysMenuKeypadConfigFragment fragment = new SysMenuKeypadConfigFragment();
        Bundle args = new Bundle();


        // putByte takes a primitive, so the Byte argument is unboxed here and must not be null.
        args.putByte(ARG_KEYPAD_CONFIG, keypadConfig);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The byte stored under ARG_KEYPAD_CONFIG is used as the user level; for example a
            // value of 5 keeps the module ID field visible and 2 hides it.
            _systemUserLevel = getArguments().getByte(ARG_KEYPAD_CONFIG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sys_menu_keypad_config, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The switch states and the module ID shown below are taken from this instance.
        KeypadConfiguration keypadConfiguration = new KeypadConfiguration();

        getView().findViewById(R.id.button_SaveKeypadConfig).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onButtonPressed(view);
            }
        });

        // setup UI value and handlers
        ((Switch)getView().findViewById(R.id.switch_DisplaySleepSetting)).setChecked(keypadConfiguration.isDisplaySleepTimeoutOn());
        ((Switch)getView().findViewById(R.id.switch_DisplayLogoScreen)).setChecked(keypadConfiguration.isLogoTimeoutOn());
        final SeekBar volumeBar = (SeekBar) getView().findViewById(R.id.seekBar_Volume);
        final SeekBar touchVolumeBar = (SeekBar) getView().findViewById(R.id.seekBar_touchVolume);
        final SeekBar brightnessBar = (SeekBar) getView().findViewById(R.id.seekBar_brightness);

        // Progress is used directly as the STREAM_MUSIC volume index, with no scaling.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume (AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            // On release, a short cadence is broadcast locally on the "ACTION KEYPAD ENGINE"
            // action so the user hears the new media level.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // send play cadence request
                Intent msgIntent = new Intent("ACTION KEYPAD ENGINE");
                msgIntent.putExtra("MSG PLAY CADENCE", Annunciation.CADENCE_TYPE_SHORT);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(msgIntent);
            }
        });

        touchVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume (AudioManager.STREAM_SYSTEM, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            // The click plays on the system stream, so it sounds at the touch volume just chosen.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // play an Android Key Press Click
                getView().playSoundEffect(SoundEffectConstants.CLICK);
            }
        });

        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Below API 23 brightness moves are ignored. Without write permission, every
                // progress step opens the permission screen again instead of changing brightness.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(getContext()))
                        Settings.System.putInt(getActivity().getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, progress);
                    else {
                        // Opens this package's write-settings permission page.
                        // FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                .setData(Uri.parse("package:com.quarirex.sonitrol.touchscreenandroidkeypad"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // setup up UI keypad system module ID
        _moduleID = keypadConfiguration.getKeypadNumber();
        _moduleID_editText = (EditText)getView().findViewById(R.id.editText_moduleNumber);
        // Byte.parseByte at save time relies on this filter to keep the text a small number.
        _moduleID_editText.setFilters(new InputFilter[] { new InputFilterMinMax(1, 16)});
        _moduleID_editText.setText(Byte.toString(_moduleID));
        // Puts the caret after the last digit so typing adds to the existing ID.
        _moduleID_editText.setSelection(_moduleID_editText.getText().length());
        // Levels 0 through 3 hide both the field and its label. The field's text is still read on
        // save, so the stored ID is sent back unchanged.
        if (_systemUserLevel < 4) {  // hide module ID from user if not Flex user
            TextView textModuleID = (TextView)getView().findViewById(R.id.textView_ModuleText);
            _moduleID_editText.setVisibility(View.GONE);
            textModuleID.setVisibility(View.GONE);
        }

        // The only checked exception caught is from reading SCREEN_BRIGHTNESS. If that read fails,
        // the volume bars below are not initialised.
        try {

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getContext())) {
                    // Switches to manual brightness so that values written by the bar take effect
                    // rather than being replaced by automatic brightness.
                    Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // setProgress runs the listener attached above, which writes the same
                    // brightness straight back.
                    brightnessBar.setProgress(Settings.System.getInt(getActivity().getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS));
                }
                else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            .setData(Uri.parse("package:com.quarirex.sonitrol.touchscreenandroidkeypad"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            // These setProgress calls also run onProgressChanged and rewrite each stream with its
            // current level. onStopTrackingTouch is not called, so no cadence or click plays on
            // entry.
            AudioManager audioManager  = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            touchVolumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));

        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Cannot access system brightness or voulme settings");
            e.printStackTrace();
        }

        // Set up touch listener for non-text box views to hide keyboard.
        SystemMenusActivity.setupUI(view, getActivity());
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at attach time, instead of
        // failing later on Save.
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
    public void onPause() {
        super.onPause();
        // The call is made in onPause so that it runs whenever the screen loses focus, not only
        // when Save is pressed.
        SystemMenusActivity.hideKeyboard(getActivity());  // make sure keyboard is not present before leaving screen
    }

    // button handler
    public void onButtonPressed(View v) {
        // Save the key information into a  bundle
        if (mListener != null) {
            Bundle bundle = new Bundle();
            // An empty field leaves the ID out, which the receiver takes as no new ID. The receiver
            // must use these keys exactly, including the spaces in "DISPLAY SLEEP SETTING" and the
            // underscores in "DISPLAY_LOGO_SETTING".
            if (0 < _moduleID_editText.getText().length())
                bundle.putByte("KEYPAD ID", Byte.parseByte(_moduleID_editText.getText().toString()));
            // The switch states are read from the views at press time, so any toggles made since
            // the screen opened are included.
            bundle.putBoolean("DISPLAY SLEEP SETTING", ((Switch)getView().findViewById(R.id.switch_DisplaySleepSetting)).isChecked());
            bundle.putBoolean("DISPLAY_LOGO_SETTING", ((Switch)getView().findViewById(R.id.switch_DisplayLogoScreen)).isChecked());
            mListener.onSaveKeypadConfig(bundle);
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
         * Receives the Bundle from onButtonPressed. The keys it may contain are "KEYPAD ID",
         * "DISPLAY SLEEP SETTING" and "DISPLAY_LOGO_SETTING".
         */
        void onSaveKeypadConfig(Bundle uri);
    }
}
