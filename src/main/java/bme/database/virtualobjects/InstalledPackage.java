/*
 * A single installed-package entry whose rows come from InstalledPackages.setCursor instead of a
 * database table. It follows the same steps as ExchangeableTable: skip null, "-1" and "0"
 * conditions, otherwise fill a cursor filtered by the condition. It then stores the returned id
 * string through setIDs and exposes its code as the virtual id.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObject;

import java.util.LinkedHashMap;

public class InstalledPackage extends BZCodedObject
{
	@Override
	protected String getSelectQuery(long id)
	{
		// Gives the id as decimal text for getCursor to use as its id list.
		return String.valueOf(id);
	}
	
	@Override
	protected Cursor getCursor(DatabaseHelper db, String whereCondition, String[] selectionArgs)
	{
		MatrixCursor cur = null;
		
		// A null condition, "-1" or "0" returns a null cursor and leaves the ids unset.
		if(whereCondition != null && !whereCondition.equals("-1") && !whereCondition.equals("0"))
		{
			String[] columns = InstalledPackages.getColumns();
			cur = new MatrixCursor(columns);
			setIDs(InstalledPackages.setCursor(cur, db.getContext(), whereCondition, null));
		}	
		return cur;
	}

	public InstalledPackage()
	{
		setTableName("InstalledPackages");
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
		
		// Only "edit" gets a name field; other actions end with an empty map.
		if(sAction.equals("edit"))
		{
			fields.put("mName", context.getString(R.string.name));
		} 
		else if(sAction.equals("editObjects"))
		{
		}	
	}

	@Override
	public int getTypeTitleId()
	{
		return R.string.bz_exchangeable_tables;
	}

	@Override
	public String getVirtualID()
	{
		return getCode();
	}
}
