/*
 * A single exchangeable-table entry, loaded from ExchangeableTables' fixed list rather than from a
 * table. getCursor passes its condition to ExchangeableTables.setCursor as an id list. It then
 * stores the ids of the matched rows through setIDs. The entry exposes its code, the table name,
 * as its outside id, and it reports no persisted id.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObject;

import java.util.Calendar;
import java.util.LinkedHashMap;

public class ExchangeableTable extends BZCodedObject
{
	@Override
	protected String getSelectQuery(long id)
	{
		// Gives the id as decimal text, e.g. 4 becomes "4", which getCursor can use as its id
		// list.
		return String.valueOf(id);
	}
	
	@Override
	protected Cursor getCursor(DatabaseHelper db, String whereCondition, String[] selectionArgs)
	{
		MatrixCursor cur = null;
		
		// A null condition, "-1" or "0" returns a null cursor and leaves the ids unset. Otherwise,
		// "4" yields only the Accounts row and setIDs("4").
		if(whereCondition != null && !whereCondition.equals("-1") && !whereCondition.equals("0"))
		{
			String[] columns = ExchangeableTables.getColumns();
			cur = new MatrixCursor(columns);
			setIDs(ExchangeableTables.setCursor(cur, db.getContext(), whereCondition));
		}	
		return cur;
	}
	
	public ExchangeableTable()
	{
		setTableName("ExchangeableTables");
	}
	
	public ExchangeableTable(Calendar calendar)
	{
		super();	
		
		setTableName("ExchangeableTables");
	}
	
	@Override
	protected void closeDatabase(DatabaseHelper db){}

	@Override
	protected String getSelectQuery(String sWhereCondition)
	{
		return sWhereCondition;
	}

	@Override
	protected void initFields(Context context, String sAction, LinkedHashMap<String, String> fields)
	{
		fields.clear();
		
		// Only "edit" gets a field, the name. "editObjects" and every other action leave the map
		// empty after the clear.
		if(sAction.equals("edit"))
		{
			fields.put("mName", context.getString(R.string.name));
		} 
		else if(sAction.equals("editObjects"))
		{
		}	
	}

	@Override
	public boolean hasPersistedId()
	{
		return false;
	}

	@Override
	public int getTypeTitleId()
	{
		return R.string.bz_exchangeable_tables;
	}

	@Override
	public String translateIDTo()
	{
		// Returns the code instead of the number, e.g. "Accounts" for id 4.
		return getCode();
	}
}
