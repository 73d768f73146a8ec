/*
 * A preference row with an inline ObjectSpinner for choosing a named object whose selection is
 * kept in the active profile through ProfilePreference. onSetInitialValue gets the object from
 * getProfileObject, passing the integer XML default. On bind, an object that has an ID but has not
 * been read yet is loaded from the database, then handed to the spinner, and any selection calls
 * saveProfile.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;
import bme.ui.objectview.ObjectSpinner;

public class ObjectSpinnerProfilePreference extends ProfilePreference {
    private BZNamedObject mValue;
    private ObjectSpinner mObjectView;

    public ObjectSpinnerProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public ObjectSpinnerProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public ObjectSpinnerProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ObjectSpinnerProfilePreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        setLayoutResource(R.layout.preference_layout_linear);
        setWidgetLayoutResource(R.layout.preference_object_v2);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing attribute gives 0, which is passed on to getProfileObject.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // restoreValue is not consulted; the default is cast to Integer and handed to
        // getProfileObject.
        mValue = getProfileObject((Integer) defaultValue);
    }

    @Override
    public void performClick() {
        if (mObjectView != null)
            mObjectView.performClick();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mObjectView = (ObjectSpinner) holder.findViewById(R.id.preference_item);
        // With no object nothing is set on the spinner, so it gets neither a value nor a selection
        // listener.
        if (mValue != null) {
            // Loads only when the ID is positive and the object was not yet read, so later binds
            // skip the database; an ID of 0 or less is shown without loading.
            if (mValue.getID() > 0 && !mValue.getSelectedFromDB()) {
                mValue.selectAsNamedObject(getDatabaseHelper(), mValue.getID());
            }
            mObjectView.setObject(mValue);
            mObjectView.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
                @Override
                public void onItemSelected(ObjectSpinner view, BZNamedObject newObject) {
                    // newObject is not used here; the write is left to saveProfile.
                    saveProfile();
                }
            });
            // The spinner's multi-selection listener is supplied by the object itself.
            mObjectView.setMultiSpinnerListener(mValue.getMultiSpinnerListener());
        }
    }

}
