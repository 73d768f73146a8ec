/*
 * Shows a profile field that holds a named database object as an ObjectsSpinner inside the
 * preference row, and writes the active profile back to the database when the user picks an item.
 * The object is read from the profile once in onSetInitialValue and handed to the spinner when the
 * row is bound. Row clicks are forwarded to that spinner, so clicking does nothing until the row
 * has been bound at least once.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.ui.objectview.ObjectsSpinner;

public class ObjectsSpinnerProfilePreference extends ProfilePreference {

    private ObjectsSpinner mObjectView;

    private BZNamedObject mValue;

    public ObjectsSpinnerProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize();
    }

    public ObjectsSpinnerProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    public ObjectsSpinnerProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public ObjectsSpinnerProfilePreference(Context context) {
        super(context);

        initialize();
    }

    private void initialize() {
        setLayoutResource(R.layout.preference_layout_linear);
        setWidgetLayoutResource(R.layout.preference_objects_v2);
    }

    /**
     * The XML default is read as an integer, 0 when the attribute is absent; onSetInitialValue
     * receives it, but the shown object comes from the profile field named by this key.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        mValue = getProfileObject((Integer) defaultValue);
    }

    @Override
    public void performClick() {
        // The spinner is null until the first bind, so the row cannot open it before it is
        // displayed.
        if(mObjectView != null){
            mObjectView.performClick();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mObjectView = (ObjectsSpinner)holder.findViewById(R.id.preference_item);

        // Without a profile value the spinner is left unconfigured, with no helper, object or
        // listener attached.
        if(mValue != null) {
            mObjectView.setDatabaseHelper(new DatabaseHelper(getContext()));
            mObjectView.setObject(mValue);
            mObjectView.setOnItemsSelectedListener(new ObjectsSpinner.ObjectSpinnerOnItemsSelectedListener() {
                @Override
                public void onItemsSelected(ObjectsSpinner parent, BZNamedObject item) {
                    // Saves the active profile with only this preference's key listed as modified,
                    // through the parent's shared field list.
                    saveProfile();
                }
            });

            mObjectView.setMultiSpinnerListener(mValue.getMultiSpinnerListener());
        }
    }

}
