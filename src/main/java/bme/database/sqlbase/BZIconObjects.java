/*
 * Collection counterpart for icon objects. It names its icon column after the table plus "_Icon"
 * and creates a table holding only an autoincrement id and that one-character column. Its select
 * reads those two columns, with a WHERE clause added only for a non-empty condition.
 */
package bme.database.sqlbase;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZIconObjectIndexes;

public class BZIconObjects extends BZArchivableObjects {
	private String mIconFieldName;

	public BZIconObjects() {
	}

	public BZIconObjects(String tableName) {
		super(tableName);
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new BZIconObjectIndexes();
	}

	@Override
	public String getCreateTableQuery() {
		return "CREATE TABLE `" + mTableName + "`(" +
				mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				mIconFieldName + " VARCHAR(1) " +
				" )";
	}

	@Override
	protected void setTableName(String tableName) {
		// The icon column name is set after delegating. getCreateTableQuery and getSelectQuery
		// both read it, so they need setTableName to have run first.
		super.setTableName(tableName);
		mIconFieldName = tableName.concat("_Icon");
	}

	@Override
	protected String getSelectQuery(DatabaseHelper helper, BZEditable parentObject, String alias, String sqlConition) {
		String query = "SELECT " +
				mIdFieldName + ", "
				+ mIconFieldName +
				" FROM " + mTableName;
		if(sqlConition != null && !sqlConition.isEmpty())
			query += " WHERE " + sqlConition;
		return query;
	}

	public String getIconFieldName() {
		return mIconFieldName;
	}

}
