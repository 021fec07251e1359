package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

/**
 * Overlay that counts down in whole seconds. The tick reposts itself every second and dismisses
 * the dialog when the count reaches zero.
 */
public class CountdownDialog extends KioskDialogFragment {

    private final String TAG = getClass().getSimpleName();
    private final Handler myHandler = new Handler();

    private static final int MILLIS_PER_SECOND = 1000;
    private String myCountdownType;
    private Integer myCountdownPeriod;
    private Long myCountdownStartTime;
    private TextView myDisplayedCountdownText;

    private SoundPool soundPool;
    private int soundPoolID;
    private boolean soundLoaded = false;

    private OnFragmentInteractionListener mListener;

    /**
     * The start time is compared with System.currentTimeMillis(), so it is epoch milliseconds.
     * Ticks are aligned to whole seconds measured from it.
     */
    CountdownDialog(String sentCountdownType, Integer sentCountdownPeriod, Long sentCountdownStartTime) {
        myCountdownType = sentCountdownType;
        myCountdownPeriod = sentCountdownPeriod;
        myCountdownStartTime = sentCountdownStartTime;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(
                R.layout.fragment_countdown_dialog,
                container,
                false
        );
        return myView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        EnforceKioskMode();

        //Let touches outside the dialog pass through to the windows behind it
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        //Make the dialog window background transparent
        Drawable d = new ColorDrawable(Color.TRANSPARENT);
        dialogWindow.setBackgroundDrawable(d);

        //Make sure we have at least 1-second of countdown period otherwise the math won't work below
        if (myCountdownPeriod < 1) {
            Log.w(TAG, String.format("Provided a delay period of %d second(s). Forcing countdown to 1 second.", myCountdownPeriod));
            myCountdownPeriod = 1;
        }

        //Go get our objects
        final TextView myCountdownType = (TextView) getView().findViewById(R.id.textView_CountdownType);
        myDisplayedCountdownText = (TextView) getView().findViewById(R.id.textView_CountdownValue);
        Button myCancelOrDisarm = (Button) getView().findViewById(R.id.button_CancelOrDisarm);
        final View myCountdownLayout = getView().findViewById(R.id.constraint_countdown);

        //Customize the textviews and buttons based on our type
        switch(this.myCountdownType) {
            case "EXECUTING ARMING EXIT COUNTDOWN":
            case "EXECUTING OCCUPIED EXIT COUNTDOWN":
                myCountdownType.setText(getString(R.string.exit_countdown));
                myCancelOrDisarm.setText(getString(R.string.cancel_arming));
                break;
            case "EXECUTING ENTRY COUNTDOWN":
                myCountdownType.setText(getString(R.string.entry_countdown));
                myCancelOrDisarm.setText(getString(R.string.disarm));
                break;
            default:
                Log.w(TAG, String.format("Provided an unrecognized countdown type (\"%s\"). ", this.myCountdownType));
                myCountdownType.setText(getString(R.string.entry_exit_countdown));
                myCancelOrDisarm.setText(getString(R.string.cancel_countdown));
        }

        //Set the text that displays the number of seconds remaining
        myDisplayedCountdownText.setText(GetTimeToDisplay(myCountdownPeriod));

        //Set the method that will be used if we press the Disarm or Cancel button
        myCancelOrDisarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.CountdownDialogListener(CountdownDialog.this.myCountdownType);
                }
            }
        });

        //Set the method that will be used if we press anything in this window
        myCountdownType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.OnCountdownTouchEvent();
                }
            }
        });

        //Set the method that will be used if we press anything in this window
        myDisplayedCountdownText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.OnCountdownTouchEvent();
                }
            }
        });

        //Set the method that will be used if we press anything in this window
        myCountdownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.OnCountdownTouchEvent();
                }
            }
        });

        ReleaseSoundPool();  //Release it if already allocated

        // A single stream is enough because only the one countdown sound is ever played.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .build();

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int i, int i1) {
                soundLoaded = true;
            }
        });

        soundPoolID = soundPool.load(getContext(), R.raw.countdown, 1);

        //Figure out how much time has passed between our countdown period starting and now, use this so we can fix our time delta
        Long timeDelta = System.currentTimeMillis()-myCountdownStartTime;
        // Clamps a start time that lies ahead of the clock, so the first delay never exceeds one
        // second.
        if (timeDelta < 0) timeDelta=0L;

        //Now start the work-function to advance the counter
        //The math we do will ensure that the rollovers of this happen at whole second boundaries from when we started the countdown
        myHandler.postDelayed(CountdownTick, ((myCountdownPeriod * MILLIS_PER_SECOND)-timeDelta) % MILLIS_PER_SECOND);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        try {
            // The callbacks are removed and the pool is released before the listener call. If
            // mListener is already null after onDetach, only the notification is lost to the
            // swallowed exception.
            myHandler.removeCallbacks(CountdownTick);
            ReleaseSoundPool();
            mListener.OnCloseCountdownDialog();
        } catch (Exception e) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface, otherwise attaching fails immediately.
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

    public interface OnFragmentInteractionListener {
        void CountdownDialogListener(String countdownType);
        void OnCloseCountdownDialog();
        void OnCountdownTouchEvent();
    }

    /**
     * The repost happens before the decrement, so one more tick is always queued when the count
     * reaches zero. The removeCallbacks in onDismiss cancels it.
     */
    private Runnable CountdownTick = new Runnable() {

        @Override
        public void run() {
            //If our time period hasn't run out yet then resume our work function to be called again a second from now
            if (myCountdownPeriod >= 0) {
                myHandler.postDelayed(this, MILLIS_PER_SECOND);
            }

            // The occupied exit countdown never plays the sound.
            if (!myCountdownType.equals("EXECUTING OCCUPIED EXIT COUNTDOWN")) {
                if (myCountdownPeriod > 1) {
                    // Worked example: starting from 15, the sound plays at 15, 13, 11, then every
                    // second from 10 down to 2. It never plays at 1.
                    if ((1 == myCountdownPeriod % 2) || (myCountdownPeriod <= 10)) { //Beep every 2nd second, and every second for the last 10
                        // Play is skipped until loading completes, so the earliest ticks can be
                        // silent.
                        if (soundLoaded) {
                            soundPool.play(soundPoolID, 1.0f, 1.0f, 1, 0, 1.0f);
                        }
                    }
                }
            }

            // The count is decremented before it is shown, so the text is the time left after this
            // tick. A value of 0 shows as a blank.
            myDisplayedCountdownText.setText(GetTimeToDisplay(--myCountdownPeriod));

            if (myCountdownPeriod == 0) {
                //We've reached the end of our countdown period, time to close the countdown dialog
                getDialog().dismiss();

            }
        }

    };

    /**
     * Seconds become display text: 75 gives "1:15", 60 gives "1:00", 59 gives "59", and 0 or less
     * gives " ".
     */
    private String GetTimeToDisplay(Integer countdownPeriod) {
        if (countdownPeriod > 59) {
            //More than a minute to go so we just want to indicate how many whole minutes and how many seconds we have remaining - so divide the seconds by 60 and display the minutes and seconds
            long minutes = TimeUnit.SECONDS.toMinutes(countdownPeriod); //Always rounds down
            long seconds = countdownPeriod-TimeUnit.MINUTES.toSeconds(minutes);
            return String.format("%d:%02d", minutes, seconds);
        }
        else {
            return countdownPeriod > 0 ? countdownPeriod.toString() : " ";
        }
    }

    /**
     * An error from stop is ignored so that release always runs. Nulling the field makes a repeat
     * call do nothing.
     */
    private void ReleaseSoundPool() {
        if (soundPool != null) {
            try {
                soundPool.stop(soundPoolID);
            } catch (Exception e) {
            }
            soundPool.release();
            soundPool = null;
        }
    }

}
