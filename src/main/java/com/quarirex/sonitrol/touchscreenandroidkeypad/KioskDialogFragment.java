/*
 * Hides the system bars on a dialog's own window, as KioskActivity does for its screens, doing
 * nothing before the dialog exists or in developer mode.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

public class KioskDialogFragment extends DialogFragment {

    public void EnforceKioskMode() {
        Dialog dialog = getDialog();
        if (null != dialog && null != dialog.getWindow() && !KioskActivity.is_developerMode()) {
            KioskActivity.HideSystemBars(dialog.getWindow());
        }
    }
}
