/*
 * Read-only named object holding a table name and its row count. The edit screen shows the name
 * and count, and list rows use the count as their summary.
 */
package bme.database.sqlstatistics;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;

public class TableStatistic extends BZNamedObject {
	/**
	 * Filled in by the loader after the row is read, so it stays 0 until then.
	 */
	private long mRowsCount;

	public TableStatistic() {
		setTableName("TableStatistics");
	}

	public TableStatistic(String tableName) {
		super(tableName);
		setTableName("TableStatistics");
	}

	public long getRowsCount() {
		return mRowsCount;
	}

	public void setRowsCount(long rowsCount) {
		this.mRowsCount = rowsCount;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_objects;
	}

	@Override
	protected void initFields(Context context, String screenMode,
			LinkedHashMap<String, String> fields) {
		fields.clear();
		// Only the edit screen lists fields; any other mode leaves the map empty.
		if (screenMode.equals("edit")) {
			fields.put("mName", context.getString(R.string.name));
			fields.put("mRowsCount", context.getString(R.string.count));
		}
	}

	@Override
	protected String getFlexSummary(Context context,
			FlexibleAdapter adapter) {
		return String.valueOf(getRowsCount());
	}
}
