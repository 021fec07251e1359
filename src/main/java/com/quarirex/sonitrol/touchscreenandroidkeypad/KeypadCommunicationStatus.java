/*
 * Counts down a communication timeout once a second on a Handler and notifies the owning context
 * through KeypadCommsStatusChanged the first time the count runs out. StartStatusTimer begins the
 * ticks, ReLoadTimer rearms the count and CancelStatusTimer stops the ticks.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.os.Handler;

public class KeypadCommunicationStatus {
    private static final long PERIOD = 1000;
    private long _runTime = 0;
    private static final int POWERUP_MSG_TIME = 15000;
    private static final int COMMS_DOWN_TIME = 31000;
    boolean _timeExpired = false;

    /**
     * Built with the constructing thread's Looper, so the ticks and the callback run on that
     * thread.
     */
    private Handler timeOutHandler = new Handler();

    private Runnable RunScheduler = new Runnable() {
        @Override
        public void run() {
            // Trace for 15000 ms: ticks 1 to 15 bring the count to 0 and tick 16 fires the
            // callback, about 16 s after start. _timeExpired stops repeat callbacks while ticks
            // keep being posted.
            if (_runTime > 0) {
                // Only decrease _runTime by one second
                _runTime -= PERIOD;
            } else if (false == _timeExpired) {
                _timeExpired = true;
                _keypadCommsStatusChanged.OnKeypadCommsStatusChanged();
            }
            timeOutHandler.postDelayed(this, PERIOD);
        }
    };

    private KeypadCommsStatusChanged _keypadCommsStatusChanged;

    public KeypadCommunicationStatus(Context context, boolean keypadRunTime) {

        if (true == keypadRunTime) {
            _runTime = COMMS_DOWN_TIME;
        } else {
            _runTime = POWERUP_MSG_TIME;
        }

        // The context must implement KeypadCommsStatusChanged, or this cast throws
        // ClassCastException.
        _keypadCommsStatusChanged = (KeypadCommsStatusChanged)context;
    }

    public void StartStatusTimer() {
        timeOutHandler.removeCallbacks(RunScheduler);
        timeOutHandler.postDelayed(RunScheduler, PERIOD);
    }

    public void CancelStatusTimer() {
        timeOutHandler.removeCallbacks(RunScheduler);
    }

    public void ReLoadTimer(boolean keypadRunTime) {
        if (true == keypadRunTime) {
            _runTime = COMMS_DOWN_TIME;
        } else {
            _runTime = POWERUP_MSG_TIME;
        }

        _timeExpired = false;
    }

    public interface KeypadCommsStatusChanged {
        void OnKeypadCommsStatusChanged();
    }
}
