/*
 * Edits a set of filters, one row per filter field, using the row machinery of BZEditableAdapter.
 * Each row's field-name widget doubles as the filter's active toggle. It is registered under the
 * filter key plus a suffix, so updateFieldsParentView can find it later to resync. A condition
 * chip lets the user pick an SQL condition suited to the field type. Choosing a between-style
 * condition switches a numeric value widget into range mode and moves its value into the filter,
 * so the filter object and its widgets must stay in step.
 */
package bme.database.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.virtualobjects.SQLCondition;
import bme.database.virtualobjects.SQLConditions;
import bme.ui.objectview.ContextListener;
import bme.ui.objectview.ObjectChipSpinner;
import bme.ui.spinner.DecimalSpinner;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZAssetManager;
import bme.utils.math.BZDoubleRange;

import java.util.Calendar;

public class BZFiltersAdapter extends BZEditableAdapter {
	
	/**
	 * Suffix added to a filter key to name the registry entry of that row's active toggle.
	 */
	private static final String ACTIVE_CHECKPOX_POSTFIX = "_cbActive";

	private Typeface mMathTypeface;

	public BZFiltersAdapter(final Context context,
			final BZEditable editable,
			final String fieldName,
			final BZFilters object,
			final PagerAdapter pagerAdapter) {

		super(context, editable, fieldName, object, pagerAdapter);
        mMathTypeface = BZAssetManager.createTypeface(context, "fonts/DejaVuSans.ttf");
	}

	@Override
	protected int getLayoutID(Class<?> fieldType,
			BZEditable editable,
			String fieldName) {
		
		// The order of these checks decides the layout. A String field stays on the string row
		// unless it is an icon field. Integer, Double and BZDoubleRange share the numeric row.
		// Fields typed as BZFilters fall through to the string row, and a null type gives a
		// caption row.
		int layout_id = R.layout.filterseditor_stringitem;
		if (fieldType != null) {
			if (String.class.isAssignableFrom(fieldType)) {
				
				if (editable.isIconField(fieldName)) {
					layout_id =  R.layout.filterseditor_iconitem;
				}
				
			} else if  (Integer.class.isAssignableFrom(fieldType) ||
					Double.class.isAssignableFrom(fieldType) ||
					BZDoubleRange.class.isAssignableFrom(fieldType)) {
				
				layout_id =  R.layout.filterseditor_doubleitem_v2;
				
			} else if (Boolean.class.isAssignableFrom(fieldType)) {
				
				layout_id =  R.layout.filterseditor_booleantitem; 
				
			} else if (Calendar.class.isAssignableFrom(fieldType)) {
				
				layout_id =  R.layout.filterseditor_datetimeitem_v4;
				
			} else if (!BZFilters.class.isAssignableFrom(fieldType)) {

				layout_id =  R.layout.filterseditor_objectitem_v3;
				
			}
		} else {

			layout_id =  R.layout.objecteditor_captionitem;

		}
		return layout_id;
	}
	
	@Override
	protected void initView(View convertView, final String fieldName, final Object fieldValue) {
		final Class<?> fieldType = getEditable().getFieldType(fieldName);
		// Rows with a null value get no filter wiring at all.
		if (fieldValue != null) {
			
			BZFilter filter = getFilters().getFilter(fieldName);
			
			CompoundButton fieldName_widget = (CompoundButton)convertView.findViewById(R.id.field_name);
			
			fieldName_widget.setChecked(filter.getActive());
			// The toggle is given a fresh id from getViewId(), and it is registered in the next
			// steps so it can still be found later.
			fieldName_widget.setId(getViewId());
			fieldName_widget.setTextColor(bme.ui.view.BZAppColors.SECONDARY_TEXT_COLOR);
			addFieldsViewsEntry(filter.getKey() + ACTIVE_CHECKPOX_POSTFIX, fieldName_widget);
			fieldName_widget.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(fieldName));

			// For Boolean fields the filter name is shown on the toggle and the value checkbox has
			// its text cleared, so the name appears only once.
			if (Boolean.class.isAssignableFrom(fieldType)) {
				fieldName_widget.setText(filter.getName());
				CheckBox cb = (CheckBox)getFieldsView(fieldName);
				cb.setText("");
			}

			ObjectChipSpinner condition_widget = (ObjectChipSpinner)convertView.findViewById(R.id.filter_condition);
			if (condition_widget != null) {

				SQLConditions conditions = new SQLConditions();

				conditions.setMode(fieldType);
				conditions.getSimpleObjects(getDatabaseHelper(), "");

				// A stored code that is not in the list for this field type falls back to the
				// first condition.
				BZCodedObject condition = conditions.getObjectByCode(filter.getCondition());
				if (condition == null) {
					condition = (BZCodedObject)conditions.getObject(0);
				}
				condition_widget.setShowText(false);
				condition_widget.setObject(condition);
				condition_widget.setContextListener(new ContextListener() {
					
					@Override
					public Context onGetActualContext() {
						return BZFiltersAdapter.this.getContext();
					}

				});
				condition_widget.setOnItemSelectedListener(new ObjectChipSpinner.ObjectChipSpinnerOnItemSelectedListener() {
					
					@Override
					public void onItemSelected(ObjectChipSpinner spinner, BZNamedObject object) {
						BZFilters filters = (BZFilters)getEditable();
						BZFilter filter = filters.getFilter(fieldName);
						if (filter != null) {
							filter.setCondition(((SQLCondition)object).getCode());
							object.setIconColor(BZAppColors.ITEM_MODIFIED_COLOR);
							spinner.setText(object);
							addUserModifiedFieldName(fieldName);

							View widget = getFieldsView(fieldName);
							if (widget != null) {
								if (widget instanceof DecimalSpinner) {
									DecimalSpinner ds = (DecimalSpinner)widget;
									// The range mode of the DecimalSpinner only changes when the
									// condition moves in or out of BETWEEN or NOT_BETWEEN. The
									// filter value then becomes the spinner's range or its single
									// double, so the value's type matches the condition.
									if (filter.getCondition().equals(bme.database.filter.BZConditions.BETWEEN) || filter.getCondition().equals(bme.database.filter.BZConditions.NOT_BETWEEN)) {
										if (!ds.getRangetMode()) {
											ds.setRangeMode(true);
											filter.setValue(ds.getRange());
										}
									} else {
										if (ds.getRangetMode()) {
											ds.setRangeMode(false);
											filter.setValue(ds.getDouble());
										}
									}
								}
							}
						}
					}
				});
				condition_widget.setObjectSpinnerOnPreparePopupListener(new ObjectChipSpinner.ObjectSpinnerOnPreparePopupListener() {
					
					@Override
					public BZFilters onSetParentFilters() {
						return null;
					}
					
					@Override
					public BZFilters onGetOriginalParentFilters() {
						return null;
					}
					
					@Override
					public void onPreparePopupAdapter(BZNamedObjects adapter) {
						((SQLConditions)adapter).setMode(fieldType);
					}
				});
			}

			// The row's activated state shows whether the filter is active.
			convertView.setActivated(filter.getActive());
		}
	}

	@Override
	protected void updateFieldsParentView(ViewParent fieldsParent, String fieldName, Object fieldValue) {
		BZFilter filter = (BZFilter)fieldValue;
		// Looks up the toggle that initView registered; if none was registered for this key,
		// nothing happens.
		CheckBox cbActive = (CheckBox)getFieldsView(filter.getKey() + ACTIVE_CHECKPOX_POSTFIX);
		if (cbActive != null) {
			cbActive.setChecked(filter.getActive());
		}
	}

	public String getConditions() {
		return ((BZFilters)getEditable()).getConditions(getContext(), true);
	}

	public class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		
		private String mFieldName;

		public CheckBoxOnCheckedChangeListener(String fieldName) {
			mFieldName = fieldName;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// An IllegalArgumentException from these lookups is printed and swallowed, so the
			// toggle still changes without crashing.
			try {
				BZFilters filters = (BZFilters)getEditable();
				BZFilter filter = filters.getFilter(mFieldName);
				if (filter != null) {
					filter.setActive(isChecked);
				}
				View item = getFieldsLayoutView(mFieldName);
				if (item != null) {
					item.setActivated(isChecked);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

	}

	public class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		private String mFieldName;

		public SpinnerOnItemSelectedListener(String fieldName) {
			mFieldName = fieldName;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			ArrayAdapter adapter = (ArrayAdapter)parent.getAdapter();
			// Turns the displayed condition text back into a condition code.
			String condition = BZConditions.getCondition(getContext(), (String)adapter.getItem(position));
			BZFilters filters = (BZFilters)getEditable();
			BZFilter filter = filters.getFilter(mFieldName);
			if (filter != null) {
				if (!filter.getCondition().equals(condition)) {
					// A change from an empty condition is not marked as a user edit; only a change
					// from an existing condition is.
					if (!filter.getCondition().equals("")) {
						addUserModifiedFieldName(mFieldName);
						if (view != null) {
							((TextView)view).setTextColor(bme.ui.view.BZAppColors.ITEM_MODIFIED_COLOR);
						}
					}
					filter.setCondition(condition);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}

	public BZFilters getFilters() {
		return (BZFilters)getEditable();
	}

}
