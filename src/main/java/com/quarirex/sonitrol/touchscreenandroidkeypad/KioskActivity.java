/*
 * Keeps every keypad screen in kiosk mode and dims or covers it when nobody uses it. The system
 * bars are hidden unless developer mode is on, and two inactivity timers run with the same period:
 * when the screen-off timer fires, window brightness drops to 0 and the screen counts as inactive;
 * when the logo timer fires, a full-screen logo is laid over the content. A touch, an event or a
 * resume restarts the timers, and SetScreenActive undoes both effects. Developer mode and the
 * timeout period are static, so all screens built on this class share them, while each instance
 * has its own timers.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the keypad's screens: keeps the system bars hidden, darkens the screen or shows the logo
 * after a period without a touch, as the keypad configuration says.
 */
public class KioskActivity extends FragmentActivity implements Timeout.TimerExpired {
    private static final String TIMER_TAG_KIOSK_SCREEN_OFF = "kiosk screen off";
    private static final String TIMER_TAG_KIOSK_LOGO = "kiosk logo display";
    /**
     * Static, so it holds for every screen; set_developerMode applies it at once only to the
     * activity it is given, and other screens pick it up on their next EnforceKioskMode.
     */
    private static boolean _developerMode = false;
    /**
     * In milliseconds; 120000 is two minutes.
     */
    private static int _screenOffTimeoutValue = 120000;
    /**
     * Becomes false only when the screen-off timer fires, and only SetScreenActive sets it back to
     * true.
     */
    private boolean _screenActive = true;
    private ImageView _logoView;
    /**
     * Both timers report to this activity, and OnTimeout tells them apart by these tags.
     */
    private Timeout _screenOffTimeout = new Timeout(this, TIMER_TAG_KIOSK_SCREEN_OFF);
    private Timeout _logoTimeout = new Timeout(this, TIMER_TAG_KIOSK_LOGO);

    public static boolean is_developerMode() {
        return _developerMode;
    }

    public static void set_developerMode(boolean developerMode, Activity activity) {
        _developerMode = developerMode;
        if (developerMode) {
            // SYSTEM_UI_FLAG_VISIBLE clears the immersive and hiding flags, so the bars come back.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            HideSystemBars(activity.getWindow());
        }
    }

    static void HideSystemBars(Window window) {
        // With IMMERSIVE_STICKY, a swipe shows the bars only for a moment; the LAYOUT flags keep
        // the content laid out as if the bars were hidden, so it does not move when they show.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** Hides the system bars again and counts as a touch: the screen wakes and its timers restart. */
    public void EnforceKioskMode() {
        EnforceKioskMode(true);
    }

    /**
     * With userActivity false only the bars are hidden again, and the screen's brightness, the
     * logo and the timers are left as they are.
     */
    public void EnforceKioskMode(boolean userActivity) {
        if (!_developerMode) {
            HideSystemBars(getWindow());
        }
        if (userActivity) {
            SetScreenActive();
            RestartInactivityTimers(_screenOffTimeoutValue);
        }
    }

    public boolean is_ScreenActive() {
        return _screenActive;
    }

    /** Wakes the screen and keeps it awake for at least the event's seconds. */
    public void ForceScreenOnForEvent(int seconds) {
        SetScreenActive();
        // The multiplication is done in long so that large values cannot overflow. For example,
        // 300 s gives 300000 ms, which is longer than the default 120000 and is used; 60 s gives
        // 60000, so the default two minutes is used instead.
        RestartInactivityTimers(Math.max(seconds * 1000L, _screenOffTimeoutValue));
    }

    public void set_ScreenOffTimeoutValue(int timeoutMs) {
        // The static value changes for all screens, but only this one restarts its timers now; the
        // others use it on their next restart.
        _screenOffTimeoutValue = timeoutMs;
        RestartInactivityTimers(_screenOffTimeoutValue);
    }

    public void UpdateLogoDisplayTimoutActive() {
        // The restart reads the configuration again, so a changed logo setting starts or cancels
        // the logo timer.
        RestartInactivityTimers(_screenOffTimeoutValue);
    }

    private void RestartInactivityTimers(long periodMs) {
        // A fresh configuration is read on each restart, so changed settings take effect the next
        // time the timers restart. A timer that is switched off is cancelled so that a pending one
        // cannot fire.
        KeypadConfiguration config = new KeypadConfiguration();
        if (config.isDisplaySleepTimeoutOn()) {
            _screenOffTimeout.RestartTimer(periodMs);
        } else {
            _screenOffTimeout.CancelTimer();
        }
        if (config.isLogoTimeoutOn()) {
            _logoTimeout.RestartTimer(periodMs);
        } else {
            _logoTimeout.CancelTimer();
        }
    }

    private void SetScreenActive() {
        _screenActive = true;
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting after the 0 set on
        // timeout.
        SetWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        if (null != _logoView) {
            _logoView.setVisibility(View.GONE);
        }
    }

    private void SetWindowBrightness(float brightness) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        // Changing the attributes object alone has no effect; the window applies it only through
        // setAttributes.
        getWindow().setAttributes(layoutParams);
    }

    private void ShowLogo() {
        // The view is created once and added over the content; later calls only show it again and
        // bring it to the front, so it stays above views added since.
        if (null == _logoView) {
            _logoView = new ImageView(this);
            _logoView.setImageResource(R.drawable.logo);
            _logoView.setBackgroundColor(getResources().getColor(R.color.background));
            // The logo takes the touch that removes it.
            _logoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Waking happens on ACTION_UP only, and returning true consumes every event,
                    // so no part of this tap reaches the screen beneath.
                    if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                        EnforceKioskMode();
                    }
                    return true;
                }
            });
            addContentView(_logoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        _logoView.setVisibility(View.VISIBLE);
        _logoView.bringToFront();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch keeps an active screen awake; waking a dark screen is left to the screens,
        // so that the first touch only wakes it.
        if (_screenActive) {
            RestartInactivityTimers(_screenOffTimeoutValue);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bars are hidden again when the screen comes back to the front, but a dark screen stays
        // dark; only the timers restart with the full period.
        EnforceKioskMode(false);
        RestartInactivityTimers(_screenOffTimeoutValue);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here means a screen in the background cannot dim the window or add its logo;
        // onResume starts the timers again.
        _screenOffTimeout.CancelTimer();
        _logoTimeout.CancelTimer();
    }

    @Override
    public void OnTimeout(String timerName) {
        // Any other timer name is ignored.
        switch (timerName) {
            case TIMER_TAG_KIOSK_SCREEN_OFF:
                _screenActive = false;
                SetWindowBrightness(0);
                break;
            case TIMER_TAG_KIOSK_LOGO:
                ShowLogo();
                break;
            default:
                break;
        }
    }
}
