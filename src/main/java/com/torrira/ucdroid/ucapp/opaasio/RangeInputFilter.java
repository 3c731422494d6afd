/*
 * Limits numeric text input to the range between two bounds, given in either order. It accepts or
 * rejects each edit by parsing the existing text with the new characters appended. Any text that
 * will not parse is rejected.
 */
package com.torrira.ucdroid.ucapp.opaasio;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {

    private int min;
    private int max;

    public RangeInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    private boolean isInRange(int bound1, int bound2, int value) {
        return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            if (end == 1) {
                int newInt = Integer.parseInt(source.toString());
                // The OR is zero only when the typed value is 0 and the edit inserts at position
                // 0, so a leading zero is refused.
                if (0 == (newInt | dstart | dend)) {
                    return "";
                } else {
                    // A single typed digit becomes the new lower bound.
                    this.min = newInt;
                }
            }
            int input = Integer.parseInt(dest.toString() + source.toString());
            // Returning null keeps the edit as typed, while the empty string below discards it.
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        return "";
    }

}
