/*
 * Settings-screen preference that shows an integer with plus and minus buttons and stores it as
 * the preference's persisted int. Bounds come from the custom maxValue/minValue XML attributes or
 * from the setters; each button press moves the value by one within them and persists it at once.
 * onSetInitialValue loads the stored or default value when the preference is attached, and
 * onCreateView re-reads the persisted value each time the row's view is built.
 */
package com.lorlelio.vcom.android.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorlelio.vcom.android.R;

public final class StepperPreference extends Preference {

    private TextView mText;
    /**
     * Starts at 1 and is replaced by the stored or default value in onSetInitialValue.
     */
    public  int      mCurrentValue = 1;
    private Button   plusButton;
    private Button   minusButton;
    private View     view;
    /**
     * Both bounds default to the full int range, so without attributes or setters the buttons are
     * in practice unbounded.
     */
    public  int      maxValue      = Integer.MAX_VALUE;
    public  int      minValue      = Integer.MIN_VALUE;

    public StepperPreference(Context context) { super(context); }

    public StepperPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseCustomAttributes(attrs);
    }

    public StepperPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseCustomAttributes(attrs);
    }

    /**
     * Persists only when the value changes, but refreshes the label whenever the view exists;
     * setting 1 on a fresh instance stores nothing.
     */
    public void setmCurrentValue(int newValue) {
    	if (mCurrentValue != newValue) {
    		mCurrentValue = newValue;
    		persistInt(mCurrentValue);
    	}
        if (null != mText) { mText.setText(Integer.toString(mCurrentValue)); }
    }

    /**
     * These setters apply without checking against each other or against the current value.
     */
    public void setMaxValue(int newValue) { maxValue = newValue; }
    public void setMinValue(int newValue) { minValue = newValue; }

    private void parseCustomAttributes(AttributeSet attrs) {
        int tempMax = Integer.MAX_VALUE;
        int tempMin = Integer.MIN_VALUE;
        if (null!=attrs) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StepperPreference, 0, 0);
            tempMax = a.getInt(R.styleable.StepperPreference_maxValue, Integer.MAX_VALUE);
            tempMin = a.getInt(R.styleable.StepperPreference_minValue, Integer.MIN_VALUE);
            a.recycle();
        }
        // Attributes are applied only as an ordered pair: max 10 with min 0 is taken, while max 5
        // with min 5 leaves the full-int defaults.
        if (tempMax > tempMin) {
            maxValue = tempMax;
            minValue = tempMin;
        }
    }

    @Override protected View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.stepper_preference, parent, false);

        mText = (TextView) view.findViewById(R.id.text_view);
        // Re-read from storage with 0 as the fallback, so the label matches what was last
        // persisted.
        mCurrentValue = getPersistedInt(0);
        mText.setText(Integer.toString(mCurrentValue));

        plusButton = (Button) view.findViewById(R.id.plus_button);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Steps only while below maxValue, so the value stops at the bound instead of
                // passing it; the minus button mirrors this with minValue.
                if (mCurrentValue < maxValue) {
                    mCurrentValue++;
                    mText.setText(Integer.toString(mCurrentValue));
                    persistInt(mCurrentValue);
                }
            }
        });

        minusButton = (Button) view.findViewById(R.id.minus_button);
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (mCurrentValue > minValue) {
                    mCurrentValue--;
                    mText.setText(Integer.toString(mCurrentValue));
                    persistInt(mCurrentValue);
                }
            }
        });

        return view;
    }

    @Override protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, giving 0 when the attribute is not defined.
        return a.getInt(index, 0);
    }

    @Override protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // restoreValue true loads the stored value; otherwise the default from onGetDefaultValue
        // is used.
        setmCurrentValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
        // A default equal to the field's start value is not persisted by setmCurrentValue.
        if (!restoreValue) persistInt(mCurrentValue);
    }
}
