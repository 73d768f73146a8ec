/*
 * A preference that shows a profile field pointing to one named database object in an
 * AutoCompleteObjectView. The integer default becomes the value object through getProfileObject.
 * When the row is bound, the object is read from the database if needed and given to the view.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;
import bme.ui.textview.AutoCompleteObjectView;

/**
 * Object profile preference
 */
public class ObjectProfilePreference extends ProfilePreference {

	private AutoCompleteObjectView mObjectView;
	private BZNamedObject mValue;

	public ObjectProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	public ObjectProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public ObjectProfilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ObjectProfilePreference(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		setLayoutResource(R.layout.preference_layout_linear);
		setWidgetLayoutResource(R.layout.preference_object);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is read as an integer, or 0 when the attribute is missing.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Ignores restoreValue and builds the value only from the integer default.
		mValue = getProfileObject((Integer) defaultValue);
	}

	@Override
	public void performClick() {
		// Before the first bind mObjectView is null, so clicks are ignored.
		if (mObjectView != null) {
			mObjectView.performClick();
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
 		//реквизит
		mObjectView = (AutoCompleteObjectView) holder.findViewById(R.id.preference_item);
		// With no value object, the view is left empty.
		if (mValue != null) {
			// The database is read only for a positive ID not yet loaded, which keeps repeated
			// binds from querying again.
			if ((mValue.getID() > 0) && (!mValue.getSelectedFromDB())) { mValue.selectAsNamedObject(getDatabaseHelper(), mValue.getID()); }
			mObjectView.setObject(mValue);
		}
	}

}
