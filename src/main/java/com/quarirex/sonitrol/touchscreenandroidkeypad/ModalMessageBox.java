/*
 * Builds the box in code: a vertical layout with the title and then the message, each only when it
 * is not blank. Back and outside touches cannot close it. onStart hides the bars and posts a
 * dismiss on the main looper after _displayTime ms, and onDismiss drops that task and calls the
 * listener, so the listener hears of every close, whether timed or not.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message that the user cannot close: it closes itself after its display time and then tells
 * its listener.
 */
public class ModalMessageBox extends KioskDialogFragment {

    public interface MyDialogListener {
        void OnCloseMessageBoxDialog();
    }

    private MyDialogListener _listener;
    private int _displayTime;
    private int _type;
    private String _dialog_Title;
    private String _dialog_Message;
    /**
     * Set on the first start so that a later onStart, when the box comes to the front again,
     * neither posts a second close nor restarts the countdown.
     */
    private boolean _closeScheduled = false;
    private final Handler _closeHandler = new Handler(Looper.getMainLooper());
    private final Runnable _closeTask = new Runnable() {
        @Override
        public void run() {
            // dismissAllowingStateLoss still closes the box when the task runs after the activity
            // has saved its state, where a plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    };

    public ModalMessageBox(MyDialogListener listener, int displayTime, int type, String title, String message) {
        _listener = listener;
        _displayTime = displayTime;
        _type = type;
        _dialog_Title = title;
        _dialog_Message = message;
    }

    public String get_dialog_Message() {
        return _dialog_Message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancelable false, back and touches outside the box do not close it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        layout.setBackgroundColor(getResources().getColor(R.color.background));
        // For example, a null title and the message "Wrong PIN" give a box with only one text
        // view.
        for (String text : new String[] {_dialog_Title, _dialog_Message}) {
            if (null != text && !text.trim().isEmpty()) {
                TextView textView = new TextView(getContext());
                textView.setText(text);
                textView.setTextColor(getResources().getColor(R.color.text_color));
                textView.setTextSize(22);
                layout.addView(textView);
            }
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        EnforceKioskMode();
        if (!_closeScheduled) {
            _closeScheduled = true;
            // The delay is in milliseconds.
            _closeHandler.postDelayed(_closeTask, _displayTime);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removes a close that is still pending when the box closes another way, so the task does
        // not run against a dismissed fragment.
        _closeHandler.removeCallbacks(_closeTask);
        if (null != _listener) {
            _listener.OnCloseMessageBoxDialog();
        }
    }
}
