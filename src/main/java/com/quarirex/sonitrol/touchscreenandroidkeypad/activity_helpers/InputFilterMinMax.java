package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects an edit when the text it would produce is not an integer within the range. Returning ""
 * discards the typed characters and null keeps them.
 */
public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Throws NumberFormatException if either bound is not an integer string.
     */
    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Put the new characters in their place in the current string to test the boundary condition
            int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
            // Non-numeric input is rejected below
        }
        return "";
    }

    // This method allows you to have a range that goes in either direction, ie, 60-0 or 0-60
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
