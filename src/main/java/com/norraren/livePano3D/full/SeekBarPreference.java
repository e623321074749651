/*
 * Turns an int setting into a dialog with a seek bar. The bar's progress runs from 0 to maxValue -
 * minValue and is read back as minValue + progress. The bounds come from XML attributes,
 * defaulting to 0 and 100. onSetInitialValue loads the persisted value, or stores the default.
 * onBindDialogView rebuilds the dialog from mValue each time it opens. Moving the bar only updates
 * the label; onDialogClosed decides whether the value is kept.
 */
package com.norraren.livePano3D.full;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A dialog with a seek bar between minValue and maxValue; OK stores the chosen value as an int
 * under the preference's key, Cancel stores nothing.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Fixed at construction; every progress value is offset by mMinValue, so mMaxValue below
	 * mMinValue would give the bar a negative max.
	 */
	private final int mMinValue, mMaxValue;
	/**
	 * Last accepted value; it starts at mMinValue so getPersistedInt has a fallback when nothing
	 * is stored yet.
	 */
	private int mValue;
	private SeekBar mSeekBar;
	private TextView mCurrentValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_norraren_livePano3D_full_SeekBarPreference);
		mMinValue = a.getInt(R.styleable.com_norraren_livePano3D_full_SeekBarPreference_minValue, 0);
		mMaxValue = a.getInt(R.styleable.com_norraren_livePano3D_full_SeekBarPreference_maxValue, 100);
		a.recycle();
		mValue = mMinValue;
		setDialogLayoutResource(R.layout.dialog_slider);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, mMinValue);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// With nothing persisted, getPersistedInt falls back to the current mValue, which is
		// mMinValue at this point.
		mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
		// The default is written at once, so code that reads the shared preferences sees it before
		// the dialog is ever opened.
		if (!restorePersistedValue)
			persistInt(mValue);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mCurrentValue = view.findViewById(R.id.current_value);
		((TextView) view.findViewById(R.id.min_value)).setText(String.valueOf(mMinValue));
		((TextView) view.findViewById(R.id.max_value)).setText(String.valueOf(mMaxValue));
		mSeekBar = view.findViewById(R.id.seek_bar);
		// Example: min 30 and max 150 give a bar of 0..120, and a value of 100 sits at progress
		// 70.
		mSeekBar.setMax(mMaxValue - mMinValue);
		// mCurrentValue is looked up before the listener is attached, because setProgress below
		// can call onProgressChanged, which writes to it.
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setProgress(mValue - mMinValue);
		mCurrentValue.setText(String.valueOf(mValue));
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mCurrentValue.setText(String.valueOf(mMinValue + progress));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The value is read from the bar as the dialog last left it; when positiveResult is false
		// it is simply dropped.
		int value = mMinValue + mSeekBar.getProgress();
		// Cancel, or a change listener that returns false, leaves both mValue and the stored value
		// unchanged.
		if (positiveResult && callChangeListener(value)) {
			mValue = value;
			persistInt(value);
		}
	}
}
