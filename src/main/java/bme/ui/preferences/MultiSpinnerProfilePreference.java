/*
 * A preference that keeps a profile field pointing to one or several named database objects and
 * edits it with a MultiSpinner. The integer default becomes the value object through
 * getProfileObject. When the row is bound, the active profile decides whether the field is
 * multi-select, and the spinner is filled from the object. The selection listeners write each new
 * choice back into the object and call saveProfile.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;

/**
 * MultiProfile object preference
 */
public class MultiSpinnerProfilePreference extends ProfilePreference {

	/**
	 * Set on each bind, so it stays null until the row is first bound and performClick does
	 * nothing before that.
	 */
	private MultiSpinner mObjectView;
	/**
	 * Holds the current selection. If getProfileObject returned null, binding leaves the spinner
	 * unconfigured and no listeners are attached.
	 */
	private BZNamedObject mValue;


	public MultiSpinnerProfilePreference(Context context, AttributeSet attrs,
										 int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	public MultiSpinnerProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public MultiSpinnerProfilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public MultiSpinnerProfilePreference(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		setLayoutResource(R.layout.preference_layout_linear);
		setWidgetLayoutResource(R.layout.preference_object);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an integer, or 0 when absent, and is later handed to
		// getProfileObject.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// restoreValue is ignored, so the value is always built from the integer default.
		mValue = getProfileObject((Integer) defaultValue);
	}

	@Override
	public void performClick() {
		if (mObjectView != null) {
			mObjectView.performClick();
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		//реквизит
		mObjectView = (MultiSpinner) holder.findViewById(R.id.preference_item);
		if (mValue != null) {
			// In multi mode the object's ID list is loaded from the database first, so the spinner
			// gets its checked items and its length and amount limits from current data.
			if (getActiveProfile().isMultiObjectField(getKey())) {
				mObjectView.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_MULTIPLY);
				mValue.selectIDs(getDatabaseHelper());
				mObjectView.setMaxItemsLength(mValue.getMaxAccumulatedLength());
				mObjectView.setMaxItemsAmount(mValue.getMaxAccumulatedAmount());
				mObjectView.setCheckedIDs(mValue.getIDs());
			} else {
				mObjectView.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
				// In single mode the object is read from the database only when its ID is positive
				// and it has not been read yet, so a rebind does not query again; an ID of 0 or
				// below is shown as it is.
				if ((mValue.getID() > 0) && (!mValue.getSelectedFromDB())) { mValue.selectAsNamedObject(getDatabaseHelper(), mValue.getID()); }
				mObjectView.setSelectedID(mValue.getID());
			}
			mObjectView.setText(mValue);
			mObjectView.setListClassName(mValue.getListClassName());
			mObjectView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Picking the already selected ID again skips the reload and the save.
					if (mValue.getID() != id) {
						mValue.selectAsNamedObject(getDatabaseHelper(), id);
						saveProfile();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			mObjectView.setOnItemsSelectedListener(new MultiSpinner.MultiSpinnerOnItemsSelectedListener() {

				@Override
				public void onItemsSelected(MultiSpinner spinner, View view, String ids) {
					// The IDs arrive as one string, and the spinner's displayed text becomes the
					// name, so the stored name matches what the user sees.
					mValue.setIDs(ids);
					mValue.setName(spinner.getText().toString());
					saveProfile();
				}
			});
			mObjectView.setMultiSpinnerListener(mValue.getMultiSpinnerListener());
		}
	}

}
