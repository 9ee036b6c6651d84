/*
 * Static helpers that set up a NumberPicker's range and wrap its change listener so the caller
 * hears only the value left after a short pause in changes.
 */
package de.dfki.appdetox.ui.views;

import android.widget.NumberPicker;

public class NumberPickerHelper {

    public static void init(NumberPicker np, int min, int max) {
        np.setMaxValue(max);
        np.setMinValue(min);
        // Blocks focus for the picker's child views, so its text field does not take focus.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    public static void setOnValueChangedListener(NumberPicker np, final OnValueChangedListener listener) {
        if (listener == null) {
            // A null listener just clears the picker's listener.
            np.setOnValueChangedListener(null);
        } else {
            // The Runnable reads the picker's value when it runs, not the newVal of the change
            // that posted it.
            final Runnable tooOftenChangesTamer = new Runnable() {
                @Override
                public void run() {
                    listener.onValueChanged(np.getValue());
                }
            };
            np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Each change cancels the pending call and posts a new one 100 ms later, so
                    // only a 100 ms pause delivers; e.g. moving 3 to 4 to 5 within 100 ms reports
                    // 5 once.
                    picker.removeCallbacks(tooOftenChangesTamer);
                    picker.postDelayed(tooOftenChangesTamer, 100);
                }
            });
        }
    }

    public interface OnValueChangedListener {
        void onValueChanged(int newValue);
    }
}
