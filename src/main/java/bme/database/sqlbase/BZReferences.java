package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import biz.velrilix.budgetlib.DatabaseProvider;

import java.util.ArrayList;

public class BZReferences {


	private String mTableName;
	private long mID;
	private ArrayList<String> mIgnoredTables;
	private ArrayList<BZReference> mReferences;

	BZReferences(String tableName, long ID) {
		mTableName = tableName;
		mID = ID;
		mIgnoredTables = new ArrayList<>();
		mReferences = new ArrayList<>();
	}

	public BZReferences(BZObject bzObject) {
		mTableName = bzObject.getTableName();
		mID = bzObject.getID();
		mIgnoredTables = new ArrayList<>();
		mReferences = new ArrayList<>();
	}

	/**
	 * The SQL goes in as the selection string. The params array is passed as both projection and
	 * selection arguments, with an empty sort order.
	 */
	private Cursor getCursor(Context context, String query, String[] params) {
		Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);
		Cursor cursor = context.getContentResolver().query(
				uri,
				params,
				query,
				params,
				"");
		return cursor;
	}

	private long getReferencesCount(Context context, String tableName, String field) {
		long count = 0;
		// The ID is appended as a number. COUNT yields one row, so the loop leaves that single
		// value in count.
		String query = "select COUNT(ROWID) from " + tableName + " WHERE " + field + " = " + mID;
		Cursor cursor = getCursor(context, query, new String[0]);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					count = cursor.getLong(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return count;
	}

	private void findReferences(Context context, String tableName) {
		String query = "PRAGMA foreign_key_list(" + tableName + ")";
		Cursor cursor = getCursor(context, query, new String[0]);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int tableIndex = cursor.getColumnIndex("table");
				int keyIndex = cursor.getColumnIndex("from");
				int onDeleteIndex = cursor.getColumnIndex("on_delete");
				do {
					String table = cursor.getString(tableIndex);
					// Only the referenced table name is compared, so a key to any column of this
					// table is counted.
					if (mTableName.equals(table)) {
						long references_count = getReferencesCount(context, tableName, cursor.getString(keyIndex));
						if (references_count > 0) {
							BZReference reference = new BZReference(tableName, cursor.getString(keyIndex), cursor.getString(onDeleteIndex), references_count);
							mReferences.add(reference);
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	public boolean refreshStatistics(Context context) {
		// Cleared first so that a repeated refresh replaces the earlier results rather than adding
		// to them. A null cursor leaves the list empty, and the method returns true in every case.
		mReferences.clear();
		String query = "select tbl_name from sqlite_master where type = 'table'";
		Cursor cursor = getCursor(context, query, new String[0]);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int tableIndex = cursor.getColumnIndex("tbl_name");
				do {
					String table = cursor.getString(tableIndex);
					if (!mIgnoredTables.contains(table)) {
						findReferences(context, table);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return true;
	}

	public void addIgnoredTable(String tableName) {
		mIgnoredTables.add(tableName);
	}

	public ArrayList<BZReference> getReferences() {
		return mReferences;
	}

	/**
	 * A null action sums every reference. For example, with 3 CASCADE rows and 2 SET NULL rows,
	 * getCount("CASCADE") is 3 and getCount(null) is 5.
	 */
	public long getCount(String onDelete) {
		long count = 0;
		for (BZReference reference: mReferences) {
			if (onDelete != null) {
				if (onDelete.equals(reference.getOnDelete()))
					count += reference.getCount();
			} else
				count += reference.getCount();
		}
		return count;
	}
}
