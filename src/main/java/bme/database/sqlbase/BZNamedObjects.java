/*
 * Collection of named objects whose table holds an id and a non-null "_Name" column, selected
 * under alias "NMO" and ordered by name. It builds display strings from the loaded objects:
 * comma-joined names, names of checked objects, and a regex alternation of names. It sorts by name
 * when field sorting reports failure, finds an object by exact name and opens ObjectEditorActivity
 * to edit one. Each item in the list is cast to BZNamedObject. After save and after delete it
 * broadcasts a views refresh.
 */
package bme.database.sqlbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZNamedObjectIndexes;
import bme.database.filter.BZFilters;
import bme.database.virtualobjects.Sortings;
import bme.utils.appwidgets.Messages;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BZNamedObjects extends BZSectionableObjects {

	public static String QUERY_DROPDOWN = "BZObjectAdapter";
	public static String QUERY_NAMEDOBJECTS = "QUERY_NAMEDOBJECTS";
	private String mNameFieldName;

	public BZNamedObjects() {
	}

	public BZNamedObjects(String tableName) {
		super(tableName);
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new BZNamedObjectIndexes();
	}

	@Override
	public String getCreateTableQuery() {
		return "CREATE TABLE `" + mTableName + "`(" +
				mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				mNameFieldName + " VARCHAR(50) NOT NULL " +
				")";
	}

	@Override
	protected void setTableName(String tableName) {
		super.setTableName(tableName);
		mNameFieldName = tableName.concat("_Name");
	}

	@Override
	protected String getSelectQuery(DatabaseHelper helper, BZEditable parentObject, String alias, String sqlConition) {
		// getTableAliasForField ignores its argument, so the query reads "SELECT NMO.<id>,
		// NMO.<name> FROM <table> NMO".
		String alias_NamedObject = getTableAliasForField("");
		String query = "SELECT " +
						alias_NamedObject + "." + mIdFieldName + ", " + alias_NamedObject + "." + mNameFieldName +
				" FROM " + mTableName + " " + alias_NamedObject;
		if(sqlConition != null && !sqlConition.isEmpty())
			query += " WHERE " + sqlConition;
		// ORDER BY uses the bare name column without the alias.
		query += " ORDER BY " + mNameFieldName;
		return query;
	}

	/**
	 * Starts with withValue, then adds "(name)" for each object, with "|" before it whenever the
	 * builder is already non-empty. For example, withValue "" and names A,B give "(A)|(B)", and
	 * withValue "x" gives "x|(A)|(B)". Names are inserted unescaped, so any regex characters in
	 * them act as regex syntax.
	 */
	public String getGroupedForRegexpNames(String withValue) {
		StringBuilder builder = new StringBuilder();
		builder.append(withValue);
		for (BZObject bzObject: mObjects) {
			if(builder.length() > 0)
				builder.append("|");
			BZNamedObject namedObject = (BZNamedObject) bzObject;
			builder.append("(" + namedObject.mName + ")");
		}
		return builder.toString();
	}

	public String getNameFieldName() {
		return mNameFieldName;
	}

	/**
	 * Joins with ", " the names of checked objects, each formatted with checkedMask; returns an
	 * empty string when none is checked.
	 */
	public String getCheckedNames(int checkedMask, int defaultMask) {
		StringBuilder stringBuilder = new StringBuilder();
		for (BZObject bzObject: mObjects) {
			if(bzObject.getChecked()) {
				if(stringBuilder.length() > 0)
					stringBuilder.append(", ");
				BZNamedObject namedObject = (BZNamedObject) bzObject;
				stringBuilder.append(namedObject.getName(checkedMask));
			}
		}
		return stringBuilder.toString();
	}

	public String getNames(int mask) {
		StringBuilder stringBuilder = new StringBuilder();
		for (BZObject bzObject: mObjects) {
			if(stringBuilder.length() > 0)
				stringBuilder.append(", ");
			BZNamedObject namedObject = (BZNamedObject) bzObject;
			stringBuilder.append(namedObject.getName(mask));
		}
		return stringBuilder.toString();
	}

	/**
	 * Compares getName values with String.compareTo, which is case-sensitive, so "Z" sorts before
	 * "a".
	 */
	public void sortByName() {
		List<BZObject> objects = getObjects();
		Collections.sort(objects, new Comparator<BZObject>() {
			public int compare(BZObject o1, BZObject o2) {
				BZNamedObject namedObjectLeft = (BZNamedObject) o1;
				BZNamedObject namedObjectRight = (BZNamedObject) o2;
				return namedObjectLeft.getName().compareTo(namedObjectRight.getName());
			}
		});
	}

	/**
	 * An empty list counts as sorted without calling super. If super returns false, name order is
	 * applied, but false is still returned.
	 */
	@Override
	public boolean sortByFields(Sortings sortings) {
		boolean sorted = true;
		List<BZObject> objects = getObjects();
		if(objects.size() > 0) {
			sorted = super.sortByFields(sortings);
			if(!sorted) {
				sortByName();
			}
		}
		return sorted;
	}

	protected String getEditorObjectClassName() {
		return getObjectClassName();
	}

	/**
	 * Sends the editor class name, object id, parent filters and activity id "edit"; sqlCondition
	 * is added only when it is non-null.
	 */
	public void editObject(Activity activity, BZFilters parentFilters, String sqlCondition, BZObject bzObject) {
		Intent intent = new Intent(activity, ObjectEditorActivity.class);
		intent.putExtra("className", getEditorObjectClassName());
		intent.putExtra("objectID", bzObject.getID());
		intent.putExtra("parentFilters", parentFilters);
		intent.putExtra("activityID", "edit");
		if (sqlCondition != null)
			intent.putExtra("sqlCondition", sqlCondition);
		activity.startActivity(intent);

	}

	protected void putNotificationSummary(Context context, DatabaseHelper helper, StringBuilder summary) {
		for (BZObject object: getObjects()) {
			if(summary.length() > 0)
				summary.append(", ");
			BZNamedObject namedObject = (BZNamedObject) object;
			summary.append(namedObject.getName(context));
		}
	}

	/**
	 * Exact, case-sensitive match; the first matching object wins. A null name, or no match,
	 * returns null.
	 */
	public BZObject getObjectByName(String checkName) {
		if (checkName != null) {
			for (BZObject object : mObjects) {
				if (checkName.equals(((BZNamedObject) object).getName())) {
					return object;
				}
			}
		}
		return null;
	}

	@Override
	public boolean matchQuickSearchFilterOnDataLoading(Cursor cursor, BZCursorColumnsIndexes binder, String quickSearchFilter, boolean match) {
		// Applies only when supported and when match is still true. It lowercases the cursor's
		// Name column and tests whether it contains getQuickSearchFilter(); in every other case
		// match is returned unchanged.
		if(isQuickSearchFilterOnDataLoadingSupported() && match)
			return cursor.getString(((BZNamedObjectIndexes) binder).Name).toLowerCase().contains(getQuickSearchFilter());
		return match;
	}

	@Override
	public void afterSave(DatabaseHelper helper) {
		Messages.sendViewsRefresh(helper.getContext());
	}

	@Override
	protected void afterDelete(DatabaseHelper helper, boolean success) {
		Messages.sendViewsRefresh(helper.getContext());
	}

	/**
	 * Every field maps to the single alias used in getSelectQuery.
	 */
	@Override
	protected String getTableAliasForField(String field) {
		return "NMO";
	}

	@Override
	public int getTitleId() {
		return R.string.bz_namedobjects;
	}

	@Override
	public boolean isQuickSearchSupported() {
		return true;
	}

}
