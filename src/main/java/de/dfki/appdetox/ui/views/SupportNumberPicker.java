/*
 * Wraps a number picker view so callers can set its range, read and set its value, and listen for
 * changes without knowing which widget backs it. On SDK levels below 11 each method casts the view
 * to the michaelnovakjr NumberPicker, and on 11 or later to android.widget.NumberPicker. The casts
 * are unchecked, so the view passed in must match the running platform or a ClassCastException is
 * thrown.
 */
package de.dfki.appdetox.ui.views;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import com.michaelnovakjr.numberpicker.NumberPicker;

public class SupportNumberPicker {

	/**
	 * Callers get only the new value, never the old one, on either platform.
	 */
	public static interface OnValueChangedListener {
		/**
		 * Called upon a change of the current value.
		 * 
		 * @param newVal
		 *            The current value.
		 */
		void onValueChanged(int newVal);
	}

	@SuppressLint("NewApi")
	public static int getValue(View numberPicker) {
		if (Build.VERSION.SDK_INT < 11)
			return ((com.michaelnovakjr.numberpicker.NumberPicker) numberPicker).getCurrent();
		else
			return ((android.widget.NumberPicker) numberPicker).getValue();
	}

	@SuppressLint("NewApi")
	public static void setValue(View numberPicker, int value) {
		if (Build.VERSION.SDK_INT < 11)
			((com.michaelnovakjr.numberpicker.NumberPicker) numberPicker).setCurrent(value);
		else
			((android.widget.NumberPicker) numberPicker).setValue(value);

	}

	@SuppressLint("NewApi")
    public static void init(View numberPicker, int minValue, int maxValue) {
		if (Build.VERSION.SDK_INT < 11)
			((com.michaelnovakjr.numberpicker.NumberPicker) numberPicker).setRange(minValue, maxValue);
		else {
			android.widget.NumberPicker p = (android.widget.NumberPicker) numberPicker;
			p.setMaxValue(maxValue);
			p.setMinValue(minValue);
            // Blocking descendant focus stops the picker's inner text field from taking focus, so
            // the value is changed by scrolling rather than typing. The constant comes from
            // ViewGroup, reached through the library class.
            p.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		}
	}
	

	@SuppressLint("NewApi")
	public static void setOnValueChangedListener(final View numberPicker, final OnValueChangedListener listener) {
		if (Build.VERSION.SDK_INT < 11) {
			// Passing null clears any listener set before.
			if (listener == null)
				((com.michaelnovakjr.numberpicker.NumberPicker) numberPicker).setOnChangeListener(null);
			else
				((com.michaelnovakjr.numberpicker.NumberPicker) numberPicker)
						.setOnChangeListener(new com.michaelnovakjr.numberpicker.NumberPicker.OnChangedListener() {

							public void onChanged(com.michaelnovakjr.numberpicker.NumberPicker picker, int oldVal, int newVal) {
								// The library's old value and picker arguments are dropped.
								listener.onValueChanged(newVal);
							}
						});
		} else {
			if (listener == null)
				((android.widget.NumberPicker) numberPicker).setOnValueChangedListener(null);
			else {

                // Reports only the value that stays for 100 ms, so fast scrolling does not flood the listener
                final Runnable tooOftenChangesTamer = new Runnable() {

                    public void run() {
                        listener.onValueChanged(
                        		((android.widget.NumberPicker) numberPicker).getValue());
                    }
                };
                ((android.widget.NumberPicker) numberPicker)
                        .setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {

                            // For example, if 3, 4 and 5 arrive 30 ms apart, each call cancels the
                            // pending runnable and posts it again. The runnable runs once, 100 ms
                            // after the 5, and reads 5 from the picker.
                            public void onValueChange(android.widget.NumberPicker np, int oldVal, int newVal) {

                            	// Removing the callback only works because the same runnable
                            	// instance is posted every time.
                            	np.removeCallbacks(tooOftenChangesTamer);
                            	np.postDelayed(tooOftenChangesTamer, 100);
                            }
                        });
			}

		}
	}




}
