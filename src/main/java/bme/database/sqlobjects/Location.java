/*
 * Models a location row in the Locations tree: a notable, archivable named object with a code, a
 * parent and a hidden flag. The constructors set the table name and the hidden flag.
 * initDBFieldsMap and initFields add the hidden column and editor labels on top of the base class,
 * and getSelectQuery loads one row by ID. Parent and child objects are created as Location and
 * Locations instances. getPreviousLocationId finds the location of the latest non-planned
 * transaction at or before a given time.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNotableObject;
import bme.database.sqlbase.BZTreeObject;
import bme.database.sqlbase.BZTreeObjects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.simpleframework.xml.Element;

public class Location extends BZNotableObject {

	//Table
	final public static String TABLE_NAME = "Locations";

	/**
	 * Persisted in the Locations_IsHidden column and optional in XML.
	 */
	@Element(required = false)
	private Boolean mIsHidden; // скрыто/не скрыто

	public Location() {
		super();
		setTableName(TABLE_NAME);
		mIsHidden = false;
	}

	public Location(String aName) {
		super(aName);
		setTableName(TABLE_NAME);
		mIsHidden = false;
	}

	public Location(String aName, boolean isHidden) {
		super(aName);
		setTableName(TABLE_NAME);
		mIsHidden = isHidden;
	}

	public Location(boolean isHidden) {
		super(isHidden);
		setTableName(TABLE_NAME);
		mIsHidden = false;
	}

	public Location(String aName, BZTreeObject aParent) {
		super(aName);
		setTableName(TABLE_NAME);
		// The parent is assigned through setFieldValue under the "mParent" key rather than by a
		// direct field write.
		setFieldValue("mParent", aParent);
		mIsHidden = false;
	}

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> anIncomeMap) {
		super.initDBFieldsMap(anIncomeMap);

		anIncomeMap.put("mIsHidden", "Locations_IsHidden");
	}

	@Override
	protected void initFields(Context aContext, String activity, LinkedHashMap<String, String> anIncomeMap) {
		// Super runs first and its entries are kept; these labels are added to them or replace
		// them.
		super.initFields(aContext, activity, anIncomeMap);
		if (activity.equals("edit")) {
			anIncomeMap.put("mName", aContext.getString(R.string.name));
			anIncomeMap.put("mCode", aContext.getString(R.string.code_sms_key));
			anIncomeMap.put("mParent", aContext.getString(R.string.parent));

			anIncomeMap.put("mIsHidden", aContext.getString(R.string.hidden));
			anIncomeMap.put("mArchived", aContext.getString(R.string.archived));
			anIncomeMap.put("mNote", aContext.getString(R.string.note));
		} else if (activity.equals("editObjects")) {
			// The multi-object editor offers only the parent, hidden and archived fields.
			anIncomeMap.put("mParent", aContext.getString(R.string.parent));

			anIncomeMap.put("mIsHidden", aContext.getString(R.string.hidden));
			anIncomeMap.put("mArchived", aContext.getString(R.string.archived));
		}
	}

	@Override
	protected String getSelectQuery(long anID) {
		if (!mTableName.isEmpty()) {
			// The IsHidden and Note column names are built from mTableName, which the constructors
			// set to "Locations", so they match the other L.Locations_ columns.
			return "SELECT L.Locations_ID, " +
					"  L.Locations_UUID, " +
					"\tL.Parent_ID, " +
					" \tL.Locations_IsParent, " +
					" \tL.Locations_Name, " +
					" \tL.Locations_Code, " +
					" \tL.Locations_Archived, " +
					"\tL." + mTableName + "_" + "IsHidden" + ", " +
					"\tL." + mTableName + "_" + "Note" +
					" FROM " + mTableName + " L" +
					" " + " WHERE L.Locations_ID = " + anID;
		}
		return null;
	}

	@Override
	public boolean isTaggedField(String aFieldName) {
		// Only the code field counts as tagged.
		return aFieldName.equals("mCode");
	}

	@Override
	public boolean isEmpty() {
		return mIsHidden;
	}

	@Override
	protected BZTreeObject instaniateParent() {
		// Parents are built with the boolean constructor.
		return new Location(false);
	}

	@Override
	protected BZTreeObjects instaniateChildren() {
		return new Locations();
	}

	/**
	 * Returns the Locations_ID of the newest non-planned transaction whose time is at or before
	 * anEffectiveTime, or -1 when there is none or no cursor comes back.
	 */
	public long getPreviousLocationId(DatabaseHelper anHelper, Date anEffectiveTime) {
		long tmpResultID = -1;
		// The time is formatted as yyyyMMddHHmmss digits with Locale.US and compared as a number,
		// so larger values are later times.
		SimpleDateFormat tmpDTFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		String tmpQuery = "SELECT T.Locations_ID AS Locations_ID," +
				"\t\tT.Transactions_Time " +
				" FROM Transactions T" +
				" WHERE T.Transactions_Time <= " + tmpDTFormat.format(anEffectiveTime) + " " +
				"\t\tAND T.Transactions_Planned = 0" +
				" ORDER BY T.Transactions_Time DESC" +
				" LIMIT 1";
		Cursor tmpResultSet = getCursor(anHelper, tmpQuery, new String[0]);
		if (tmpResultSet != null) {
			if (tmpResultSet.moveToFirst()) {
				tmpResultID = tmpResultSet.getLong(0);
			}
			// The cursor and the database are closed only when a cursor was returned.
			tmpResultSet.close();
			closeDatabase(anHelper);
		}
		return tmpResultID;
	}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_location;
	}

	@Override
	protected boolean isArchivable() {
		return true;
	}
}
