/*
 * Keeps an integer in regular preference storage and edits it through a DecimalSpinner in the
 * row's widget area. onSetInitialValue puts the stored or default integer into mValue.
 * onBindViewHolder shows it, applies the calculator vibration setting from AppPreferences, and
 * lets the spinner's ready callback write the result. Clicking the row forwards the click to the
 * spinner.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.DecimalSpinner;

public class NumericPreference extends Preference {
    private DecimalSpinner mDecimalSpinner;
    /**
     * Starts at 0, so setInteger gets a number even if no initial value was set.
     */
    private Integer mValue = 0;

    public NumericPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public NumericPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public NumericPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public NumericPreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        setWidgetLayoutResource(R.layout.preference_numeric);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing attribute gives 0, the same value as the null case in onSetInitialValue.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        int value = 0;
        if (defaultValue == null) {
            value = 0;
        } else {
            value = (Integer) defaultValue;
        }
        // Restoring prefers the stored int with the default as fallback; otherwise the default is
        // used without being written.
        if (restoreValue) {
            mValue = this.getPersistedInt(value);
        } else {
            mValue = value;
        }
    }

    @Override
    public void performClick() {
        // Before the first bind there is no spinner and the click is ignored.
        if (mDecimalSpinner != null)
            mDecimalSpinner.performClick();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mDecimalSpinner = (DecimalSpinner) holder.findViewById(R.id.preference_item);
        // The vibration setting is read on each bind, so a change made elsewhere applies the next
        // time the row is bound.
        mDecimalSpinner.setVibration(AppPreferences.getCalculatorVibration(getContext()));
        mDecimalSpinner.setInteger(mValue);
        mDecimalSpinner.setOnReadyListener(new DecimalSpinner.DecimalSpinnerListener() {
            @Override
            public void onReady(DecimalSpinner object) {
                // The value is written only when the spinner reports ready, not on each
                // intermediate change. mValue is kept in step so a rebind shows the new value.
                mValue = object.getInteger();
                persistInt(mValue);
            }
        });
    }

}
