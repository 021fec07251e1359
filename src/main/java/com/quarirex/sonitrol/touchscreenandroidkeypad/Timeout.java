package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Countdown timer that polls every 100 ms. new Handler() binds to the constructing thread's
 * Looper, so the thread must have one.
 */
public class Timeout {

    private static String TAG;
    private long _remainingTime;
    private Handler timeOutHandler = new Handler();
    private static final long TIMER_PERIOD_MS = 100;    // milliseconds
    private long _previousExecutionTimestamp = 0;
    private String _timerName = "";
    private boolean _running = false;

    public interface TimerExpired {
        // Timer MUST call this function when time has expired.
        void OnTimeout(String timerName);
    }

    private Runnable ScheduledRunTask = new Runnable() {
        @Override
        public void run(){
            // Subtract the elapsed milliseconds since last execution timestamp
            long currentRunTimestamp = SystemClock.elapsedRealtime();
            // elapsedRealtime is monotonic and counts sleep, so wall-clock changes do not affect
            // the countdown. Expiry is seen at the first tick at or past zero, which can be up to
            // about 100 ms late.
            _remainingTime -= (currentRunTimestamp - _previousExecutionTimestamp);

            // The timer is still running, just continue
            if ( 0 < _remainingTime) {
                // Removing first keeps at most one pending run.
                timeOutHandler.removeCallbacks(ScheduledRunTask);
                timeOutHandler.postDelayed(ScheduledRunTask, TIMER_PERIOD_MS);
                _previousExecutionTimestamp = currentRunTimestamp;
            }else{
            // The timer is not running
                // TODO: should this function check to see if _timerExpired exist?
                // Cleared before OnTimeout, so a restart there leaves the timer running.
                _running = false;
                _timerExpired.OnTimeout(_timerName);
            }
        }
    };

    private TimerExpired _timerExpired;

    // Constructors
    public Timeout(Context context, String timerName) {
        TAG = getClass().getSimpleName();
        _timerName = timerName;
        // The context must implement TimerExpired, or this cast throws ClassCastException.
        _timerExpired = (TimerExpired)context;
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public Timeout(Context context, long periodMs, String timerName) {
        this(context, timerName);
        RestartTimer(periodMs);
    }

    public void CancelTimer() {
        timeOutHandler.removeCallbacks(ScheduledRunTask);
        _running = false;
    }

    public void RestartTimer(long periodMs) {
        _remainingTime = periodMs;
        // Resetting the base timestamp means time before the restart is not subtracted. A period
        // of zero or less still fires only at the first tick, 100 ms later.
        _previousExecutionTimestamp = SystemClock.elapsedRealtime();

        timeOutHandler.removeCallbacks(ScheduledRunTask);
        timeOutHandler.postDelayed(ScheduledRunTask, TIMER_PERIOD_MS);
        _running = true;
    }

    public boolean is_running() {
        return _running;
    }

    public long get_remainingTime() {
        return _remainingTime;
    }
};
