/*
 * Shows a number pad in a dialog, builds a digit code in a text field, and hands that code to the
 * host activity along with a requester string naming the operation that asked for it. Every key
 * and background tap goes through onNumberButtonClicked. That method first reports the touch to
 * the host, then appends a digit, deletes the last one, or on Enter passes the code and requester
 * to the send listener. Enter and Close both dismiss the dialog, and onDismiss then tells the
 * close listener, so on Enter the host gets the code before the close notice. The host activity
 * must implement the send and touch interfaces, which onAttach checks, and the requester survives
 * recreation through the saved state bundle.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Number pad dialog
 */
public class NumberPadDialog extends KioskDialogFragment
{
    /**
     * Field that shows the code; its text is the only store of the digits entered so far, and it
     * is cleared to empty each time the view is built.
     */
    private TextView enteredCode;
    /**
     * Receives the code and requester on Enter; it is taken from the host context in onAttach.
     */
    private NumberPadDialogListener listener;

    /**
     * Told of every click handled by onNumberButtonClicked, whether or not that click changes the
     * code.
     */
    public interface NumberPadTouchListener
    {
        void InformOfTouchEvent();
    }

    private NumberPadTouchListener touchListener;

    /**
     * Called from onDismiss each time the dialog closes, whether by Enter, Close or any other
     * dismissal.
     */
    interface MyDialogListener
    {
        void OnCloseNumberPadDialog();
    }
    private MyDialogListener dialogCloseListener;

    /**
     * Operation name that onCreateView matches to pick the prompt, and that is passed back
     * unchanged with the code; it stays empty unless the constructor or the saved state sets it.
     */
    private String requester = "";

    public interface NumberPadDialogListener
    {
        void sendUserCode(String userCode, String requester);
    }

    /**
     * No-argument constructor the framework uses when it recreates the fragment; the requester
     * then comes from the saved state and the close listener from onAttach.
     */
    public NumberPadDialog()
    {
    }

    NumberPadDialog(MyDialogListener myDialogListener, String request)
    {
        // Store callback object and the requesting operation
        dialogCloseListener = myDialogListener;
        requester = request;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so a dialog rebuilt through the no-argument constructor still shows the right
        // prompt and reports the right requester.
        outState.putString("REQUESTER", requester);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system recreates takes its requester back from its saved state.
        if (null != savedInstanceState) {
            requester = savedInstanceState.getString("REQUESTER");
        }
        final View v = inflater.inflate(R.layout.numberpad_dialog, container, false);

        EnforceKioskMode();

        enteredCode = v.findViewById(R.id.password_field);
        enteredCode.setText(null);

        // Finish building text to be displayed
        String inputMsg = getString(R.string.np_access_code);
        // Appends an operation-specific ending to the base prompt; EXECUTING ARM ABORT and
        // EXECUTING DISARM share the disarm text, and a requester matching no case, such as the
        // empty default, leaves only the base prompt.
        switch (requester) {
            case "EXECUTING SILENCE": inputMsg += getString(R.string.np_to_silence); break;
            case "EXECUTING ARM ABORT":
            case "EXECUTING DISARM": inputMsg += getString(R.string.np_to_disarm); break;
            case "EXECUTING ADVANCED ARMING": inputMsg += getString(R.string.np_for_adv_arming); break;
            case "EXECUTING ENTER SYSTEM MENU": inputMsg += getString(R.string.np_for_sys_menu); break;
            case "EXECUTING BYPASS VIOLATIONS": inputMsg += getString(R.string.np_to_bypass); break;
            case "EXECUTING ARM TOGGLE": inputMsg += getString(R.string.np_to_arm); break;
        }

        // display the input text prompt in the title area
        ((TextView)v.findViewById(R.id.numberpadTitle_textView)).setText(inputMsg);

        // Every digit key, Delete and Enter route through onNumberButtonClicked, which picks the
        // action from the clicked view's id.
        v.findViewById(R.id.numberpadKey_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKey_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKey_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKey_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKey_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKey_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKey_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKey_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKey_8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKey_9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKeyDel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKeyEnter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
                // Dismissed only after the code has been sent, so the send listener gets the code
                // before onDismiss calls the close listener.
                getDialog().dismiss();
            }
        });
        // Taps on the title, the code field and the background match no case in
        // onNumberButtonClicked, so they only report a touch to the host.
        v.findViewById(R.id.title_background_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.password_field).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numperpad_background_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
            }
        });
        v.findViewById(R.id.numberpadKeyClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberButtonClicked(view);
                // Close matches no case in onNumberButtonClicked, so it reports the touch and
                // dismisses without sending any code.
                getDialog().dismiss();
            }
        });

        // Set the background to be transparent - not white
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Runs on every dismissal, so the host hears of the close whether or not a code was sent.
        dialogCloseListener.OnCloseNumberPadDialog();
    }

    @Override
    public void onResume() {
        // Enforce Kiosk mode immediately
        EnforceKioskMode();

        super.onResume();
    }

    private void onNumberButtonClicked(View v)
    {
        // Inform the listener that a touch event was received
        touchListener.InformOfTouchEvent();

        // Digits are appended at the end and Delete drops the last character, so entering 1, 2, 3
        // and then Delete leaves 12; Delete on an empty field does nothing.
        switch (v.getId()){
            case R.id.numberpadKeyDel:
                String codeStr = enteredCode.getText().toString();
                // Remove the last entered digit, if any
                if (codeStr.length() > 0){
                    enteredCode.setText((new StringBuilder(codeStr).deleteCharAt(codeStr.length() - 1)).toString());
                }
                break;
            case R.id.numberpadKeyEnter:
                // Sends whatever has been typed, which may be empty, along with the requester.
                listener.sendUserCode(enteredCode.getText().toString(),requester);
                break;
            case R.id.numberpadKey_1:
                enteredCode.append("1"); break;
            case R.id.numberpadKey_2:
                enteredCode.append("2"); break;
            case R.id.numberpadKey_3:
                enteredCode.append("3"); break;
            case R.id.numberpadKey_4:
                enteredCode.append("4"); break;
            case R.id.numberpadKey_5:
                enteredCode.append("5"); break;
            case R.id.numberpadKey_6:
                enteredCode.append("6"); break;
            case R.id.numberpadKey_7:
                enteredCode.append("7"); break;
            case R.id.numberpadKey_8:
                enteredCode.append("8"); break;
            case R.id.numberpadKey_9:
                enteredCode.append("9"); break;
            case R.id.numberpadKey_0:
                enteredCode.append("0"); break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts must succeed, otherwise a ClassCastException with a clearer message is
            // thrown, so the host activity has to implement both interfaces.
            listener = (NumberPadDialogListener) context;
            touchListener = (NumberPadTouchListener) context;
            // the host activity is the close listener too, which a recreated dialog takes again
            if (null == dialogCloseListener) {
                dialogCloseListener = (MyDialogListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "Must implement Dialog Listener(s)");
        }
    }
}
