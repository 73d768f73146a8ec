/*
 * Stands for one day of the week, with no database table behind it. getCursor builds an in-memory
 * two-column cursor (ID, Name) for the requested day numbers. Rows follow the locale's week order,
 * starting at the calendar's first day. Names come from the helper's date-format symbols, with the
 * first letter capitalized. Only the "edit" view type has a field, the name.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import java.util.Calendar;
import java.util.LinkedHashMap;

public class WeekDay extends BZNamedObject {
	public WeekDay() {
		super();
		setTableName("WeekDays");
	}

	public WeekDay(Calendar calendar) {
		super();
		setTableName("WeekDays");
	}
	
	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> fields) {
		super.initDBFieldsMap(fields);
	}

	@Override
	protected String getSelectQuery(String id) {
		return id;
	}

	@Override
	protected String getSelectQuery(long id) {
		return String.valueOf(id);
	}
	
	@Override
	public int getTypeTitleId() {
		return R.string.bz_dayofweek;
	}
	
	@Override
	protected Cursor getCursor(DatabaseHelper helper, String ids, String[] selectionArgs) { 
		// A null id string or "-1" yields no cursor at all, rather than an empty one.
		if (ids == null || ids.equals("-1"))
			return null;
		String[] columns = new String[] {
									    "WeekDays_ID",
									    "WeekDays_Name"
							    	};
	    MatrixCursor matrixCursor = new MatrixCursor(columns); 
    	Object[] row = new Object[2];
	    // The loop walks seven positions starting at the first day of the week and wraps any value
	    // above 7 back by 7. With first day 2, i runs from 2 to 8 and l becomes 2, 3, 4, 5, 6, 7,
	    // 1.
	    int j = Calendar.getInstance().getFirstDayOfWeek();
	    String day;
		String[] days = helper.getDateFormatSymbols().getWeekdays();
	    for (int i = j; i < 7+j; i++) {
	    	int l = i;
	    	if (l > 7)
	    		l -= 7;
	    	// This is a plain substring test on the id string. With ids "1,3", days 1 and 3 match,
	    	// and any digit found anywhere in the string selects that day.
	    	if (ids.contains(String.valueOf(l))) {
	    		day = days[l];
		    	// The length check skips empty names so that substring(0, 1) is not called on
		    	// them.
		    	if (day.length() > 0)
		       		day = day.substring(0, 1).toUpperCase() + day.substring(1);
				// The same row array is filled and added again on each pass.
				row[0] = l;
				row[1] = day;
				matrixCursor.addRow(row);
	    	}
		}
		return matrixCursor;
	}

	@Override
	protected void closeDatabase(DatabaseHelper helper) {
		// nothing to close, no db used
	}

	@Override
	protected void initFields(
			Context context,
			String viewType,
			LinkedHashMap<String, String>fields) {
		fields.clear();
		// fields is cleared first, so "editObjects" and any other view type end up with no fields.
		if (viewType.equals("edit")) {
			fields.put("mName", context.getString(R.string.name));
		} else 
		if (viewType.equals("editObjects")) {
		}
	}
}
