/*
 * Base for records whose table has a BudgetTypes_ID column, adding a lookup of that value from the
 * object's own row.
 */
package bme.database.sqlobjects;

import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNotableObject;

public class BudgetTypableObject extends BZNotableObject {
	public BudgetTypableObject( boolean initFlagsAfterCreation ) {
		super(initFlagsAfterCreation);
	}
	
	public BudgetTypableObject( String tableName ) {
		super(tableName);
	}
	
	public BudgetTypableObject() {
		super();
	}
	
	/**
	 * Reads the row whose id column equals getID(). Returns 0 when there is no cursor or no row,
	 * and closes the database only when a cursor was obtained.
	 */
	public long getBudgetTypeId(DatabaseHelper databaseHelper){

		long budgetTypeId = 0;

		Cursor cursor = getCursor(
				databaseHelper,
				  "SELECT T.BudgetTypes_ID"
				+ " FROM " + mTableName + " T"
				+ "	 WHERE " + mIdFieldName + " = " + String.valueOf( getID() ),
				new String[]{}
		);
		if(cursor != null){
			if( cursor.moveToFirst() )
				budgetTypeId = cursor.getLong( 0 );

			cursor.close();
			closeDatabase(databaseHelper);
		}

		return budgetTypeId;
	}
}
