/*
 * Lists all seven week days as a read-only virtual collection with no database. It uses the same
 * in-memory two-column cursor as WeekDay, without filtering by id. The first row is the calendar's
 * first day of the week.
 */
package bme.database.virtualobjects;

import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;

import java.util.Calendar;

public class WeekDays extends BZVirualNamedObjects {

	public WeekDays() {
		super();
		setTableName("WeekDays");
	}
	
	@Override
	protected String getSelectQuery(DatabaseHelper helper, BZEditable editable, String queryName,
			String selection) {
		// The query string is returned so the base class has one, but getCursor below never reads
		// its query argument.
		return "SELECT * from WeekDays";
	}

	@Override
	protected void closeDatabase(DatabaseHelper helper) {
		// nothing to close, no db used
	}

	@Override
	protected Cursor getCursor(DatabaseHelper helper, String query,
			String[] selectionArgs) {
		String[] columns = new String[] {
									    "WeekDays_ID",
									    "WeekDays_Name"
							    	};
	    MatrixCursor matrixCursor = new MatrixCursor(columns); 
    	Object[] row = new Object[2];
	    int j = Calendar.getInstance().getFirstDayOfWeek();
	    String day;
		String[] days = helper.getDateFormatSymbols().getWeekdays();
	    // The index is wrapped into the range 1 to 7. With first day 2, the rows come out in the
	    // order 2, 3, 4, 5, 6, 7, 1, and each row holds the day number and its capitalized name.
	    for (int i = j; i < 7+j; i++) {
	    	int l = i;
	    	if (l > 7)
	    		l -= 7;
			day = days[l];
	    	if (day.length() > 0)
	       		day = day.substring(0, 1).toUpperCase() + day.substring(1);
			row[0] = l;
			row[1] = day;
			matrixCursor.addRow(row);
		}
		return matrixCursor;
	}
	
	@Override
	public int getTitleId() {
		return R.string.bz_dayofweek;
	}
	
	@Override
	protected String getTableAliasForField(String fieldName) {
		return "";
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
