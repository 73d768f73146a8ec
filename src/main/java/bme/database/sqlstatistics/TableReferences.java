/*
 * Lists the database tables that hold records referring to one chosen object, ordered by how many
 * rows refer to it. The select returns every table in sqlite_master. Each row becomes a
 * TableReference that names itself and counts references to the stored table and ids, and a table
 * with no referring rows yields null. The reference table and ids must be set, through
 * setReferenceObject or the two setters, before loading; the loaded list then drives
 * replaceRefrencesWith and hasReplaceableReferences.
 */
package bme.database.sqlstatistics;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class TableReferences extends BZCodedObjects {
    private String mReferenceTable;
    private String mReferenceIds;

    public TableReferences() {
        setTableName("TableReferences");
    }
    
    public void setReferenceObject(BZNamedObject refObject){
    	mReferenceTable = refObject.getTableName();
    	mReferenceIds = refObject.getIDs();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable filterObject, String queryName, String conditionSQLWhere){
		// Takes the ROWID and tbl_name of each sqlite_master entry of type table, aliased to the
		// TableReferences_ID and TableReferences_Code columns.
		return " SELECT    ROWID       AS TableReferences_ID,   SM.tbl_name AS TableReferences_Code  FROM sqlite_master SM WHERE type = 'table'";
	}

    @Override
    public int getTitleId() {
        return R.string.bz_objects;
    }
    
    @Override
    protected BZObject getObjectFromResultSet(Cursor c, DatabaseHelper databaseHelper,
				final String queryName, Boolean full) {
	    TableReference rowObject = (TableReference) super.getObjectFromResultSet(c, databaseHelper, queryName, full);
	    rowObject.updateName(databaseHelper.getContext());
	    // This uses the table and ids stored on this list, so they have to be set before the
	    // select runs.
	    rowObject.updateReferencesCount(databaseHelper.getContext(), mReferenceTable, mReferenceIds);
	    // Returns null for a table with no referring rows, and the object otherwise.
	    return rowObject.getRowsCount() == 0 ? null : rowObject;
	}
    
    @Override
	protected void afterSelect(DatabaseHelper databaseHelper, BZEditable filterObject, String queryName,
			String conditionSQLWhere, String[] selectionArgs, Boolean full, ArrayList<BZObject> objects,
			Hashtable<Long, BZObject> hashedObjects) {
		// Sorts by row count, highest first; equal counts compare as 0 and keep their order
		// because Collections.sort is stable.
		Collections.sort(getObjects(), new Comparator<BZObject>() {
			@Override
			public int compare(BZObject bzObject, BZObject bzObject1) {
				TableReference tr = (TableReference) bzObject;
				if(tr.getRowsCount() > ((TableReference) bzObject1).getRowsCount())
					return -1;
				else if(tr.getRowsCount() < ((TableReference) bzObject1).getRowsCount())
					return 1;
				else
					return 0;
			}
		});
	}

	public void setReferenceTable(String mainTable) {
		mReferenceTable = mainTable;
	}

	public void setReferenceIds(String mainIds) {
		mReferenceIds = mainIds;
	}

	public long replaceRefrencesWith(Context context,
			BZNamedObject destinationObject) {
		long res = 0;
		ContentResolver cr = context.getContentResolver();
		for(BZObject obj : getObjects()){
			TableReference tableReference = (TableReference) obj;
			// Skips the referenced table itself, so its self-references are not repointed, and
			// adds up each remaining table's update result.
			if(tableReference.getCode().equals(mReferenceTable)) continue;
			res += tableReference.replaceRefrencesWith(cr, destinationObject);
		}
		return res;
	}

	public boolean hasReplaceableReferences(){
		for(BZObject obj : getObjects()){
			TableReference tableReference = (TableReference) obj;
			// Returns true at the first listed table other than the referenced one; an empty list,
			// or one holding only that table, gives false.
			if(tableReference.getCode().equals(mReferenceTable)) continue;
			return true;
		}
		return false;
	}
}
