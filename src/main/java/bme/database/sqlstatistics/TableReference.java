package bme.database.sqlstatistics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZReference;
import bme.database.virtualobjects.BZTables;
import bme.ui.view.BZAppColors;
import bme.utils.strings.BZParser;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TableReference extends BZCodedObject {
	/**
	 * Holds one entry per foreign key of this table that targets the referenced table, is not ON
	 * DELETE CASCADE, and has at least one matching row; it is rebuilt on every count update.
	 */
	private ArrayList<BZReference> mReferences;
	/**
	 * Number of distinct rows matching any kept key; it stays 0 until counted, and also when no
	 * key matches.
	 */
	private long mCount;
	
	/**
	 * Target table and comma-separated id list from the last count update, reused verbatim inside
	 * IN (...) by the preview and replace methods.
	 */
	private String mReferencedTable;
	private String mReferencedIds;

	public TableReference() {
		setTableName("TableReferences");
		mReferences = new ArrayList<BZReference>();
	}

	public long getRowsCount() {
		return mCount;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	protected void initFields(Context context, String screenMode,
			LinkedHashMap<String, String> fields) {
		fields.clear();
		// Only the edit screen lists name, code and row count; any other mode leaves the field map
		// empty.
		if (screenMode.equals("edit")) {
			fields.put("mName", context.getString(R.string.name));
			fields.put("mCode", context.getString(R.string.code));
			fields.put("mRowsCount", context.getString(R.string.count));
        }
	}
	
	@Override
	protected int getFlexNameColor(Context context, boolean isBold) {
		// When this table is the referenced table itself, meaning it refers to its own rows, its
		// name is drawn in the negative-amount color.
		if (getCode().equals(mReferencedTable)) 
			return BZAppColors.NEGATIVE_AMOUNT_COLOR;
		else return super.getFlexNameColor(context, isBold);
	}
	

	@Override
	protected String getFlexSummary(Context context,
			FlexibleAdapter adapter) {
		return String.valueOf(getRowsCount());
	}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_objects;
	}

	@Override
	public void updateName(Context context) {
		String name = getCode();
		String localName = BZTables.getLocalName(context, getCode());
		// A code containing Details shows the localized table name followed by the
		// transaction-has-details label; any other code shows just the localized name.
		if(name.contains("Details")){
			name = localName + ", " + context.getString(R.string.transaction_has_details);
		} else 
			name = localName;
		setName(name);
	}

	public void updateReferencesCount(Context context, String mainTable,
			String mainIds) {
		updateReferencesCount(context, mainTable, mainIds, getCode());
	}

	/**
	 * Обновляет количество записей, ссылающихся на входной набор данных из данной таблицы,
	 * и информацию о всех ссылках
	 */
	private void updateReferencesCount(Context context, String tableWithKeys,
			String tableIds, String fromTable) {
		// State is reset first, so a table with no foreign keys or no matches ends with a zero
		// count and an empty reference list.
		mReferences.clear();
		mReferencedTable = tableWithKeys;
		mReferencedIds = tableIds;
		mCount = 0;
		String query = "PRAGMA foreign_key_list(" + fromTable + ")";
		Cursor c = getCursor(context, query, new String[0]);
		if (c != null) {
			if (c.moveToFirst()) {
				int tableColumn = c.getColumnIndex("table");
				int fromColumn = c.getColumnIndex("from");
				int cascadeColumn = c.getColumnIndex("on_delete");
				StringBuilder query2 = new StringBuilder();
				long allLinks = 0;
				do {
					String tableName = c.getString(tableColumn);
					// Only keys whose parent table equals the target are used; keys to other
					// tables are passed over.
					if (tableWithKeys.equals(tableName)) {
						String foreignKey = c.getString(fromColumn);
						String cascade = c.getString(cascadeColumn);
						// Cascading keys are skipped entirely: they are not counted, not added to
						// the combined condition and not kept.
						if (cascade.equals("CASCADE")) continue;
						// Conditions are joined by OR so that a row matching two keys counts once;
						// for example, keys A and B with ids "5,7" give "A IN (5,7) OR B IN
						// (5,7)".
						if(query2.length() != 0) query2.append(" OR ");
						query2.append(foreignKey);
						query2.append(" IN (");
						query2.append(tableIds);
						query2.append(")");
						// The per-key count decides whether the key is kept, while the sum in
						// allLinks only decides whether the combined query runs.
						long count = getKeyReferencesCount(context, tableIds,
								fromTable, foreignKey);
						if (count > 0) {
							BZReference ref = new BZReference(fromTable,
									foreignKey, cascade, count);
							mReferences.add(ref);
							allLinks += count;
						}
					}
				} while (c.moveToNext());
				// mCount is the distinct row count, not the sum: a row matching both keys adds 2
				// to allLinks but only 1 to mCount.
				if (allLinks > 0) {
					mCount = getKeyReferencesCount(context, fromTable,
							query2.toString());
				}
			}
			c.close();
		}
	}

	private long getKeyReferencesCount(Context context, String keys,
			String table, String column) {
		// For example, keys "3,4" and column C give the condition "C IN (3,4)".
		String condition = column + " IN (" + keys + ")";
		return getKeyReferencesCount(context, table, condition);
	}

	private long getKeyReferencesCount(Context context, String tableName,
			String condition) {
		String query = "select COUNT(ROWID) from " + tableName + " WHERE "
				+ condition;
		long count = 0;

		Cursor cursor = getCursor(context, query, new String[0]);

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				// COUNT yields a single row; count keeps the last value read and stays 0 if the
				// cursor is null or empty.
				do {
					count = cursor.getLong(0);
				} while (cursor.moveToNext());
			}

			cursor.close();
		}
		return count;
	}

	/**
	 * Возвращает условие where для выборки записей данной таблицы, ссылающихся на входной набор данных
	 */
	public String getPreviewCondition(){
		// Columns are qualified with the alias "CS" for Contractors, or with
		// BZParser.getUpperChars of the code otherwise; an empty alias leaves them unqualified.
		String alias = getCode().equals("Contractors") ? "CS" : BZParser.getUpperChars(getCode());
		StringBuilder whereCondition = new StringBuilder();
		// Built from the keys kept by the last count update, so a table with no kept references
		// yields an empty string.
		for(BZReference reference : mReferences){
			if(whereCondition.length() > 0) whereCondition.append(" OR ");
			if(!alias.isEmpty())whereCondition.append(alias).append(".");	
			whereCondition.append(reference.getForeignKey());
			whereCondition.append(" IN (");
			whereCondition.append(mReferencedIds);
			whereCondition.append(")");
		}
		return whereCondition.toString();
	}

	public long replaceRefrencesWith(ContentResolver cr,
			BZObject destinationObject) {
		ContentValues cv = new ContentValues();
		Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), getCode());
		// Each kept key is set to the destination id through this table's content provider URI,
		// for rows whose key is in the stored id list; the value returned is the last update's
		// result, or -1 when there are no references.
		long res = -1;
		for(BZReference reference : mReferences){
			cv.clear();
			cv.put(reference.getForeignKey(), destinationObject.getID());
			res = cr.update(uri, cv, reference.getForeignKey() + " IN (" + mReferencedIds + ")", null);
		}
		return res;
	}

}
