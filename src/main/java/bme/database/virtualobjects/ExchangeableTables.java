/*
 * Lists twelve fixed tables that can be exchanged, each id being its position in TABLES plus one.
 * getId and getCode convert between a table name and that id. setCursor fills a three-column
 * MatrixCursor (id, code, localized name), optionally keeping only rows named in a filter list. It
 * returns the comma-joined ids it added. The single-entry ExchangeableTable calls setCursor with
 * its condition as the filter, and getCursor here calls it with no filter.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;

public class ExchangeableTables extends BZVirualCodedObjects
{	
	/**
	 * The trailing comments give each entry's id, which is its index plus one.
	 */
	public final static String[] TABLES = new String[12];
	static
	{
		TABLES[0] = "Transactions";			// 1
		TABLES[1] = "PermanentTransactions";// 2
		TABLES[2] = "BudgetTypes";			// 3
		TABLES[3] = "Accounts";				// 4
		TABLES[4] = "BudgetItems";			// 5
		TABLES[5] = "Contractors";			// 6
		TABLES[6] = "Projects";				// 7
		TABLES[7] = "Units";			    // 8
		TABLES[8] = "Currencies";			// 9
		TABLES[9] = "SMSTunes";				// 10
		TABLES[10] = "Budgets";				// 11
		TABLES[11] = "Locations";			// 12
	}
	
	/**
	 * The loop does not stop at a match, so the last match wins. An unknown or null name returns
	 * 0, e.g. "Units" gives 8 and "Foo" gives 0.
	 */
	public static int getId(String sTableName)
	{
		int id = 0;
		
		for(int nIndex = 0; nIndex < TABLES.length; nIndex++)
		{
			if(TABLES[nIndex].equals(sTableName))
				id = nIndex + 1;
		}	
		return id;
	}
	
	/**
	 * Valid only for ids 1 to 12; 0 or 13 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getCode(int nId)
	{		
		return TABLES[nId - 1];
	}
	
	public static String[] getColumns()
	{
		return new String[] {"ExchangeableTables_ID", "ExchangeableTables_Code", "ExchangeableTables_Name"};
	}
	
	/**
	 * With a filter, a row is kept when its table name or its id appears as a whole word in
	 * sIDList. For example, id 1 is dropped for "11" because "\b1\b" needs a word boundary between
	 * the two 1s, but "Transactions,11" keeps both rows 1 and 11. A skipped row returns sIDs
	 * unchanged; an added row appends its id after a comma.
	 */
	public static String addCursorRow(MatrixCursor cur, String sIDs, long id, String table, String sName, String sIDList)
	{
		if(sIDList != null)
		{
			String sName_ID = ".*\\b" + table + "\\b.*";
			String sID = ".*\\b" + String.valueOf(id) + "\\b.*";
			if(!sIDList.matches(sName_ID) && !sIDList.matches(sID))
				return sIDs;
		}

		cur.addRow(new Object[] {id, table, sName});
		
		if(!sIDs.isEmpty())
			sIDs = sIDs + ",";
		return sIDs + id;
	}
	
	/**
	 * Rows are added in display order, not id order: with a null filter the result is
	 * "1,2,3,11,4,5,6,7,8,12,9,10".
	 */
	public static String setCursor(MatrixCursor cur, Context context, String sIDList)
	{
		String sIDs = "";
		sIDs = addCursorRow(cur, sIDs, 1, TABLES[0], context.getString(R.string.bz_transactions), sIDList);
		sIDs = addCursorRow(cur, sIDs, 2, TABLES[1], context.getString(R.string.bz_permanent_transactions), sIDList);
		sIDs = addCursorRow(cur, sIDs, 3, TABLES[2], context.getString(R.string.bz_budget_types), sIDList);
		sIDs = addCursorRow(cur, sIDs, 11, TABLES[10], context.getString(R.string.bz_budgets), sIDList);
		sIDs = addCursorRow(cur, sIDs, 4, TABLES[3], context.getString(R.string.bz_accounts), sIDList);
		sIDs = addCursorRow(cur, sIDs, 5, TABLES[4], context.getString(R.string.bz_budget_items), sIDList);		
		sIDs = addCursorRow(cur, sIDs, 6, TABLES[5], context.getString(R.string.bz_contractors), sIDList);
		sIDs = addCursorRow(cur, sIDs, 7, TABLES[6], context.getString(R.string.bz_projects), sIDList);
		sIDs = addCursorRow(cur, sIDs, 8, TABLES[7], context.getString(R.string.bz_units), sIDList);
		sIDs = addCursorRow(cur, sIDs, 12, TABLES[11], context.getString(R.string.bz_locations), sIDList);
		sIDs = addCursorRow(cur, sIDs, 9, TABLES[8], context.getString(R.string.bz_currencies), sIDList);
		sIDs = addCursorRow(cur, sIDs, 10, TABLES[9], context.getString(R.string.bz_sms_tunes), sIDList);
		
		return sIDs;
	}
	
	@Override
	protected Cursor getCursor(DatabaseHelper db, String query, String[] selectionArgs)
	{
		final String[] columns = getColumns();
		final MatrixCursor cur = new MatrixCursor(columns);
		// A null filter makes addCursorRow keep all twelve rows; the query argument is ignored.
		setCursor(cur, db.getContext(), null);
		return cur;
	}
	
	public ExchangeableTables()
	{
		setTableName("ExchangeableTables");
	}

	@Override
	protected long translateIDFrom(String table)
	{
		// Maps a table code back to its id through getId, giving 0 for unknown names.
		return getId(table);
	}

	@Override
	protected String getSelectQuery(DatabaseHelper db, BZEditable owner_object, String orderBy, String order)
	{
		return "SELECT * from ExchangeableTables";
	}

	@Override
	protected String getTableAliasForField(String field)
	{
		return "";
	}
	
	@Override
	protected void closeDatabase(DatabaseHelper db)	{}
	
	@Override
	public int getTitleId()
	{
		return R.string.bz_exchangeable_tables;
	}

	@Override
	public boolean isReadOnly()
	{
		return true;
	}

	@Override
	protected boolean requireIdsTranslation()
	{
		return true;
	}
}
