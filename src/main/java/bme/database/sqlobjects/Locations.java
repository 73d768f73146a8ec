/*
 * Defines the Locations table and its list query for the tree of locations. getCreateTableQuery
 * builds the schema, with Parent_ID pointing back into the same table. getSelectQuery returns all
 * rows, or those matching a caller's WHERE clause, with parents first. Every field uses the L
 * alias.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNotableObjects;

public class Locations extends BZNotableObjects {

	//Table 
	final public static String TABLE_NAME = "Locations";
	
	public Locations() {
		super();
		setTableName(TABLE_NAME);
	}
	
	@Override
	public String getCreateTableQuery() {
		// Parent_ID references this same table and forms the tree; IsParent, Archived and IsHidden
		// default to 0.
		return 	"CREATE TABLE `" + mTableName + "`(" + mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
	            getNameFieldName() + " VARCHAR(50) NOT NULL, " +
	            getCodeFieldName() + " VARCHAR(400), " +
	            "Parent_ID INTEGER REFERENCES " + mTableName + ", " +
	            mTableName + "_IsParent INTEGER DEFAULT 0 , " +
	            mTableName + "_Archived INTEGER DEFAULT 0 , " +
	            mTableName + "_" + "IsHidden" + " INTEGER DEFAULT 0 , " +
	            mTableName + "_Note TEXT , " +
	            mTableName + "_UUID TEXT, " +
	            "Nodes_ID INTEGER REFERENCES Nodes " +
	            ")";
	}

	@Override
	protected String getSelectQuery(DatabaseHelper anHelper, BZEditable anEditedObjects, String aSectionField, String aWhere) {
		if (aWhere != null && !aWhere.isEmpty()) {
			// The caller's clause is wrapped in parentheses after "1 = 1 AND", so an OR inside it
			// cannot widen the filter.
			return "SELECT L." + mTableName + "_ID,   L.Locations_UUID, \tL.Parent_ID,  \tL.Locations_IsParent,  \tL.Locations_Name,  \tL.Locations_Code,  \tL.Locations_Archived, \tL.Locations_IsHidden, \tL.Locations_Note" + " FROM " + mTableName + " L " + " WHERE 1 = 1  AND (" + aWhere + ")" + " ORDER BY L.Locations_IsParent DESC, L.Locations_Archived, " + getNameFieldName();
		}
		// Rows sort parents first (IsParent DESC), then unarchived before archived, then by name.
		return "SELECT L." + mTableName + "_ID,   L.Locations_UUID, \tL.Parent_ID,  \tL.Locations_IsParent,  \tL.Locations_Name,  \tL.Locations_Code,  \tL.Locations_Archived, \tL.Locations_IsHidden, \tL.Locations_Note" + " FROM " + mTableName + " L " + " WHERE 1 = 1 " + " ORDER BY L.Locations_IsParent DESC, L.Locations_Archived, " + getNameFieldName();
	}

	@Override
	protected String getTableAliasForField(String anEditedFieldName) {
		// The single alias L serves every field.
		return "L";
	}

	@Override
	public int getTitleId() {
		return R.string.bz_locations;
	}
}
