/*
 * Maps one row of the Envelopes table, a numbered record sent from a source node to a target node
 * at a stored time, and answers queries about the envelope sequence between a pair of nodes.
 * Writing goes through getContentValues, which stores the time as a 14-digit yyyyMMddHHmmss
 * string. Reading starts in setCacheForColumnsIndexes, which caches the Time and Number column
 * positions in an EnvelopeIndexes object; the result-set setters then cast that object and read
 * from it. The sequence helpers build SQL by concatenating node IDs and run it through getCursor.
 * They close the cursor and call closeDatabase only when a cursor came back.
 */
package bme.database.sqlexchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.EnvelopeIndexes;
import bme.database.sqlbase.BZNamedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class Envelope extends BZNamedObject {

	/**
	 * Position of the envelope within one source-to-target direction; it stays 0 until setNumber
	 * assigns it.
	 */
	@Attribute
	private int mNumber;

	@Element
	private Calendar mDateTime;
	@Element
	private Node mSourceNode;
	@Element
	private Node mTargetNode;

	public Envelope() {
		setTableName("Envelopes");
		mDateTime = Calendar.getInstance();
		mSourceNode = new Node();
		mTargetNode = new Node();
		mNumber = 0;
	}

	/**
	 * With createNodes false both nodes stay null, so calls that read their IDs, such as setNumber
	 * or getLastSendDate, need them filled first.
	 */
	public Envelope(boolean createNodes) {
		setTableName("Envelopes");
		mDateTime = Calendar.getInstance();
		if (createNodes) {
			mSourceNode = new Node();
			mTargetNode = new Node();
		}
		mNumber = 0;
	}

	public Envelope(Node sourceNode, Node targetNode) {
		setTableName("Envelopes");
		mDateTime = Calendar.getInstance();
		mSourceNode = sourceNode;
		mTargetNode = targetNode;
		mNumber = 0;
	}

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap) {
		// Links each field to its column; the two node fields map to the foreign-key ID columns
		// rather than to node data.
		fieldsMap.put("mDateTime", "Envelopes_Time");
		fieldsMap.put("mSourceNode", "SourceNodes_ID");
		fieldsMap.put("mTargetNode", "TargetNodes_ID");
		fieldsMap.put("mNumber", "Envelopes_Number");
	}

	@Override
	protected void initFields(Context context, String screenMode,
			LinkedHashMap<String, String> fieldsMap) {
		fieldsMap.clear();
		// The map is cleared first, so only the edit screen exposes a field, the time, and every
		// other mode gets an empty map.
		if (screenMode.equals("edit")) {
			fieldsMap.put("mDateTime", context.getString(R.string.datetime));
		}

	}

	@Override
	protected void getContentValues(ContentValues cv) {
		// The fixed-width pattern puts the most significant digits first, so text order matches
		// time order, which the MAX and ORDER BY queries over Envelopes_Time rely on; Locale.US
		// keeps the digits ASCII whatever the device locale.
		SimpleDateFormat dateTimeDatabaseFmt = new SimpleDateFormat(
				"yyyyMMddHHmmss", Locale.US);

		super.getContentValues(cv);
		cv.put(mTableName + "_Time", dateTimeDatabaseFmt.format(mDateTime
				.getTime()));

	}

	@Override
	protected void getContentValues(ContentValues cv, ArrayList<String> fields) {
		SimpleDateFormat dateTimeDatabaseFmt = new SimpleDateFormat(
				"yyyyMMddHHmmss", Locale.US);

		super.getContentValues(cv, fields);

		// On a partial update the time is written only when it is listed among the changed fields
		// or the whole object is marked modified.
		if (fields.indexOf("mDateTime") != -1 || isAllFieldsModified()) {
			cv.put(mTableName + "_Time", dateTimeDatabaseFmt.format(mDateTime
					.getTime()));
		}

	}

	@Override
	protected String getSelectQuery(long id) {
		return "SELECT "
				+ "Envelopes_ID, "
				+ "  Envelopes_Time, "
				+ "  SourceNodes_ID, "
				+ "  TargetNodes_ID, "
				+ "  Envelopes_Number  " 
				+ "  FROM Envelopes "
				+ "WHERE Envelopes_ID = " + id;

	}

	public String getDateTimeAsString() {

		SimpleDateFormat dateTimeDatabaseFmt = new SimpleDateFormat(
				"yyyyMMddHHmmss", Locale.US);

		return (dateTimeDatabaseFmt.format(mDateTime.getTime()));

	}

	public Calendar getDateTime() {

		return (mDateTime);

	}

	public String getDateTime(Context context) {
		String result = "";

		// A null time yields an empty string instead of an exception.
		if (mDateTime != null) {
			int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
					| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
			result = DateUtils.formatDateTime(context,
					mDateTime.getTimeInMillis(), flags);
		}

		return (result);
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new EnvelopeIndexes();
	}

	@Override
	public void setCacheForColumnsIndexes(Cursor cursor,
			BZCursorColumnsIndexes indexes) {
		EnvelopeIndexes ownIndexes;

		super.setCacheForColumnsIndexes(cursor, indexes);

		if (!indexes.getInitialized()) {
			ownIndexes = (EnvelopeIndexes) indexes;
			// Own columns are looked up only while the indexes object reports it is not
			// initialized, after the base class has handled its own entries.
			ownIndexes.Time = cursor.getColumnIndex(mTableName + "_Time");
			ownIndexes.Number = cursor.getColumnIndex(mTableName + "_Number");
		}
	}

	@Override
	public void setAsNamedObjectFromResultSet(Cursor cursor,
			DatabaseHelper database) {
		EnvelopeIndexes indexes;

		super.setAsNamedObjectFromResultSet(cursor, database);

		indexes = (EnvelopeIndexes) getCursorColumnsIndexes();
		// Only the number is read here; the time is read only by setObjectFromResultSet.
		mNumber = cursor.getInt(indexes.Number);
	}

	@Override
	public void setObjectFromResultSet(Cursor cursor, DatabaseHelper database,
			Boolean isNested) {
		Date myDate;
		EnvelopeIndexes indexes;
		String timeString;

		super.setObjectFromResultSet(cursor, database, isNested);

		indexes = (EnvelopeIndexes) getCursorColumnsIndexes();
		timeString = cursor.getString(indexes.Time);

		// If parsing fails, the stack trace is printed and the envelope keeps this default, the
		// current moment.
		myDate = new Date();
		try {
			// Parsing uses the database helper's format rather than the local yyyyMMddHHmmss
			// pattern used for writing, so stored values round-trip only if the two agree.
			myDate = database.getDatabaseDateTimeFormat().parse(timeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		mDateTime.setTime(myDate);

	}

	public Node getSourceNode() {

		return (mSourceNode);

	}

	public Node getTargetNode() {

		return (mTargetNode);

	}

	public int getNumber() {
		return (mNumber);
	}

	/**
	 * The result is one past the highest envelope number for this exact source-to-target
	 * direction, so the numbers of one direction run 1, 2, 3; it is 1 when there is none.
	 */
	public int getNewNumber(DatabaseHelper database, Node sourceNode,
			Node targetNode) {
		String sqlQuery;
		Cursor cursor;
		int result = 1;

		sqlQuery = " SELECT MAX(E.Envelopes_Number)     "
				+ " FROM Envelopes E     " 
				+ "WHERE E.TargetNodes_ID = "
				+ targetNode.getID()
				+ "    \t\t\tAND E.SourceNodes_ID = "
				+ sourceNode.getID();

		// Node IDs are concatenated into the SQL, so no bind arguments are passed.
		cursor = getCursor(database, sqlQuery, new String[0]);

		// If no cursor comes back, the default of 1 stands and closeDatabase is not called.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0) + 1;
			} else {
				result = 1;
			}
			cursor.close();
			closeDatabase(database);
		}
		return (result);

	}

	public void setNumber(DatabaseHelper database) {

		mNumber = getNewNumber(database, mSourceNode, mTargetNode);

	}

	/**
	 * Функция ищет самый поздний конверт для указанной комбинации
	 * источник\адресат для создания следующего конверта. Если конвертов
	 * нет, берётся время узла-адресата.
	 * 
	 * @param database
	 * @return
	 */
	public String getLastSendDate(DatabaseHelper database) {
		String sqlQuery;
		Cursor cursor;
		// "0" is returned when no cursor or no row comes back; otherwise the result is the raw
		// stored text, not a parsed date.
		String result = "0";

		sqlQuery = " SELECT COALESCE(" + "( SELECT MAX(E.Envelopes_Time)     "
				+ " FROM Envelopes E     " 
				+ "WHERE E.TargetNodes_ID = "
				+ mTargetNode.getID() + "    \t\t\tAND E.SourceNodes_ID = "
				+ mSourceNode.getID() + "), "
				+ "(SELECT N.Nodes_Time     " 
				+ "FROM Nodes N     "
				+ "WHERE N.Nodes_ID = " + mTargetNode.getID() + ")"
				+ ") AS Envelopes_Time";

		cursor = getCursor(database, sqlQuery, new String[0]);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			} else {
				result = "0";
			}
			cursor.close();
			closeDatabase(database);
		}

		return (result);

	}

	public long getResponseEnvelopeID(DatabaseHelper database, Node sourceNode,
			Node targetNode) {
		long result;
		String sqlQuery;
		Cursor cursor;

		// Looks in the reverse direction, from targetNode back to sourceNode, and takes the
		// highest ID, the most recently inserted envelope given the AUTOINCREMENT key.
		sqlQuery = "SELECT MAX(E0.Envelopes_ID) "
				+ "FROM Envelopes E0 "
				+ "WHERE E0.SourceNodes_ID = " + targetNode.getID() + "   AND E0.TargetNodes_ID = "
				+ sourceNode.getID();

		cursor = getCursor(database, sqlQuery, new String[0]);

		// -1 is kept when no cursor or no row comes back.
		result = -1;
		if (cursor != null)
		{
			if (cursor.moveToFirst()) {
				result = cursor.getLong(0);
			}
			cursor.close();
			closeDatabase(database);
		}
		
		return(result);
		
	}
	
	public int getAppliedEnvelopeNumber(DatabaseHelper database, Node sourceNode,
			Node targetNode) {
		int result;
		String sqlQuery;
		Cursor cursor;

		// Same direction as given and without the increment used by getNewNumber: with envelopes 1
		// to 3 present this returns 3, where getNewNumber would return 4.
		sqlQuery = "SELECT MAX(E0.Envelopes_Number) "
				+ "FROM Envelopes E0 "
				+ "WHERE E0.SourceNodes_ID = " + sourceNode.getID() + "   AND E0.TargetNodes_ID = "
				+ targetNode.getID();

		cursor = getCursor(database, sqlQuery, new String[0]);

		result = -1;
		if (cursor != null)
		{
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			cursor.close();
			closeDatabase(database);
		}
		
		return(result);
	}

	public boolean checkIsAppliedEnvelopeNumberCorrect(DatabaseHelper database, Node sourceNode,
			Node targetNode, int envelopeNumber) {
		String sqlQuery;
		Cursor cursor;
		boolean result = false;

		// True when some envelope going back from targetNode to sourceNode has a larger ID than an
		// envelope numbered envelopeNumber going from sourceNode to targetNode, so a reply was
		// inserted after it. For example, if envelope 3 from A to B has ID 10, any B-to-A envelope
		// with ID 11 or more makes the result true.
		sqlQuery = ""
		+ "SELECT E0.Envelopes_Id "
		+ "FROM Envelopes E0  "
		+ "	  JOIN Envelopes EA "
		+ "      ON E0.Envelopes_ID > EA.Envelopes_ID "
		+ "        AND EA.Envelopes_Number = " +  envelopeNumber
		+ "        AND EA.SourceNodes_ID = " + sourceNode.getID()
		+ "        AND EA.TargetNodes_ID = " + targetNode.getID()
		+ "    WHERE E0.SourceNodes_ID = " + targetNode.getID() + " AND E0.TargetNodes_ID = " +  sourceNode.getID();
	
		
		cursor = getCursor(database, sqlQuery, new String[0]);

		result = false;
		if (cursor != null)
		{
			// Only whether a row exists matters; the selected IDs are never read.
			result = cursor.moveToFirst();
			cursor.close();
			closeDatabase(database);
		}
		
		return(result);

		
	}

	@Override
	protected String getSelectQueryWithCustomConditions(String conditions) {
		String result = null;

		if (mTableName != "") {
			result = "SELECT " + mIdFieldName + " " + "FROM " + mTableName;

			// Empty conditions select every row, and non-empty conditions are inserted as raw SQL.
			if (!conditions.isEmpty())
				result += " WHERE " + conditions;

			// Ordering by the autoincrement ID returns rows in insertion order.
			result += " ORDER BY " + mIdFieldName;

		}

		return (result);
	}

	@Override
	protected String getFlexSummary(Context context,
			FlexibleAdapter flexibleAdapter) {
		// List items show the envelope number as their summary text.
		return (String.valueOf(mNumber));
	}

	@Override
	public String getLongName(Context context) {
		
		// Only the time of day is formatted, not the date, and it is placed before the name.
		return DateUtils.formatDateTime(context, this.mDateTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME).concat(", ")
				.concat(getName());
				
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_envelope;
	}

}
