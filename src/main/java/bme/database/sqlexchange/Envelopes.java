/*
 * Describes the Envelopes table as a collection: its CREATE TABLE statement, the EnvelopeIndexes
 * column cache it shares with Envelope, and the list query. The list query joins each envelope to
 * its source and target nodes under alias E. It supplies a display name and a day key for each row
 * and sorts the newest first.
 */
package bme.database.sqlexchange;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.EnvelopeIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;

public class Envelopes extends BZNamedObjects {

	public Envelopes() {
		setTableName("Envelopes");
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new EnvelopeIndexes();
	}

	@Override
	public String getCreateTableQuery() {
		// Deleting either node removes its envelopes through ON DELETE CASCADE; the time column
		// receives the 14-digit value that Envelope writes.
		return ("CREATE TABLE `" + mTableName + "`("
				+ mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ mTableName + "_Time    INTEGER NOT NULL, "
				+ mTableName + "_Number  INTEGER NOT NULL, "
				+ " SourceNodes_ID INTEGER NOT NULL REFERENCES Nodes ON DELETE CASCADE, "
				+ "  TargetNodes_ID INTEGER NOT NULL REFERENCES Nodes ON DELETE CASCADE  " + ")");
	}

	@Override
	protected String getSelectQuery(DatabaseHelper database,
			BZEditable container, String queryName,
			String condition) {

		String result;
		String tableAlias;

		tableAlias = getTableAliasForField("");

		// The name is the source node name, ' -> ', then the target node name. The first eight
		// characters of the time, its yyyyMMdd part, serve as both the ID and the name of the
		// row's day, so envelopes of one day share a key. The inner joins drop any envelope whose
		// node row is missing.
		result = "SELECT "
				+ " NDS.Nodes_Name || ' -> ' || NDT.Nodes_Name AS Envelopes_Name, " + tableAlias
				+ "." + mIdFieldName + ", "
				+ "   " + tableAlias + "." + mTableName + "_Time , "
				+ "   " + tableAlias + "." + mTableName + "_Number , "
				+ "   " + tableAlias + ".SourceNodes_ID, "
				+ tableAlias + ".TargetNodes_ID,"

		+ " 		SUBSTR(" + tableAlias + "." + mTableName + "_Time, 1, 8) AS EnvelopeDays_ID,"
				+ " 		SUBSTR(" + tableAlias + "." + mTableName + "_Time, 1, 8) AS EnvelopeDays_Name"

				+ " FROM " + mTableName + " " + tableAlias
				+ " 	JOIN Nodes NDS on (NDS.Nodes_ID = " + tableAlias + ".SourceNodes_ID)"
				+ " 	JOIN Nodes NDT on (NDT.Nodes_ID = " + tableAlias + ".TargetNodes_ID)";

		// A null or empty condition lists all envelopes; a condition must refer to envelope
		// columns through alias E.
		if (condition != null && !condition.isEmpty()) {
			result += " WHERE " + condition;
		}

		// Newest first; the ID breaks ties between envelopes with the same time.
		result += " ORDER BY " + tableAlias + "." + mTableName + "_Time DESC, " + tableAlias + "." + mIdFieldName + " DESC ";

		return (result);
	}

	@Override
	protected String getTableAliasForField(String fieldAlias) {
		// Every field resolves to alias E, whatever alias is passed in.
		return ("E");
	}

	@Override
	public int getTitleId() {
		return R.string.bz_envelopes;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

}
