/*
 * Shows a boolean profile setting as a checkable widget beside the preference row. The initial
 * value comes from the profile, using the XML default as fallback. After each bind, the checkbox
 * drives both the stored profile value and the enabled state of dependent preferences. mValue is
 * the single in-memory copy read by binding and by shouldDisableDependents.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.preference.PreferenceViewHolder;

import biz.velrilix.budgetlib.R;

public class CheckBoxProfilePreference extends ProfilePreference {

    private CompoundButton mCheckBox;
    private Boolean mValue;

    public CheckBoxProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public CheckBoxProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public CheckBoxProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CheckBoxProfilePreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        // Supplies the widget that onBindViewHolder looks up by R.id.preference_item.
        setWidgetLayoutResource(R.layout.preference_boolean);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        // A missing or non-boolean default attribute gives false.
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

        // The persisted-value flag is not checked. The profile lookup alone decides, with the XML
        // default as its fallback.
        mValue = getProfileBoolean((Boolean)defaultValue);
    }

    @Override
    public void performClick() {
        // Does nothing until the first bind has stored the checkbox. After that, the click goes
        // through the checkbox, so its listener runs the save path.
        if (mCheckBox != null) mCheckBox.performClick();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);

        mCheckBox = (CompoundButton)holder.findViewById(R.id.preference_item);
        mCheckBox.setChecked(mValue);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Order matters: mValue is updated before notifyDependencyChange, because
                // shouldDisableDependents reads mValue to decide.
                mValue = isChecked;
                setProfileBoolean(isChecked);
                notifyDependencyChange(shouldDisableDependents());
            }
        });
    }

    @Override
    public boolean shouldDisableDependents() {
        // Dependents are disabled when the superclass asks for it, or when the value is unknown or
        // false. Only an explicit true enables them.
        return super.shouldDisableDependents() || mValue == null || !mValue;
    }
}
