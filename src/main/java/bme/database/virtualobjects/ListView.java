/*
 * Represents one report or list view, whose rows come from the in-memory names that ListViews
 * registers rather than from a database. getCursor turns an ID list into matching name rows. The
 * object's ID range picks the activity that shows it, and the extras layout and icons are looked
 * up in ListViews by the same ID.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.ChartActivity;
import biz.velrilix.budgetlib.ExpandableReportActivity;
import biz.velrilix.budgetlib.PermanentTransactionsActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListView extends BZNamedObject {
	public ListView() {
		super();
		setTableName("ListViews");
	}
	
	@Override
	protected String getSelectQuery(String IDs) {
		return IDs;
	}
	
	@Override
	protected String getSelectQuery(long ID) {
		// For example, 1001 becomes "1001", which getCursor then matches against the registered
		// IDs.
		return String.valueOf(ID);
	}

	@Override
	protected Cursor getCursor(DatabaseHelper db, String selection, String[] selectionArgs) {
		Cursor res = null;

		// selection holds the wanted IDs as text; null or "-1" yields a null cursor. Matching is by
		// whole ID, so ID 1 does not match when selection holds "1001".
		if (selection != null && !selection.equals("-1")) {
			String[] columnNames = new String[] {
					"ListViews_ID",
					"ListViews_Name"
			};

			MatrixCursor mc = new MatrixCursor(columnNames);

			HashMap<Long, String> hash = ListViews.getListViewNames(db.getContext());
			// Any run of non-digits acts as a separator, so "1, 1001" gives "1" and "1001".
			List<String> wanted = Arrays.asList(selection.split("\\D+"));
			// Rows follow the registration order of ListViews, not the order of the IDs in
			// selection.
			for (Map.Entry<Long, String> entry:hash.entrySet()) {
				String Key = String.valueOf(entry.getKey());
				if (wanted.contains(Key)) {
					mc.addRow(new Object[] { entry.getKey(), entry.getValue()});
				}
			}

			res = mc;
		}

		return res;
	}

	@Override
	protected void closeDatabase(DatabaseHelper dbHelper) {
	}

	public String getNameByID(Context context, long ID) {
		// Returns null for an ID that is not registered.
		return ListViews.getListViewNames(context).get(ID);
	}

	@Override
	public int getTypeTitleId() {
		return R.string.menu_reports;	
	}

	@Override
	protected void initFields(Context context, String type, LinkedHashMap<String, String> Fields) {
		Fields.clear();

		// Only the "edit" type exposes a field, the name. "editObjects" and any other type leave
		// Fields empty.
		if (type.equals("edit")) {
			Fields.put("mName", context.getString(R.string.name));
		} else if (type.equals("editObjects")) {
		}
	}

	public Class<?> getActivityClass() {
		// The ranges match ListViews.getListViewMinId and getListViewMaxId. For example, 5 opens
		// ExpandableReportActivity and 1002 opens ChartActivity, while 10000 and IDs above 10002
		// give null.
		long ID = getID();
		if (ID < 1000)
			return ExpandableReportActivity.class;
		else if (ID < 10000)
			return ChartActivity.class;
		else if (ID == 10001)
			return TransactionsActivity.class;
		else if (ID == 10002)
			return PermanentTransactionsActivity.class;
		return null;
	}

	public boolean hasExtras() {
		// getExtrasLayoutId returns -1 when there is no extras layout, so ID 10001 has none and
		// every ID below 10000 has one.
		return getExtrasLayoutId() > 0;
	}

	public int getExtrasLayoutId() {
		return ListViews.getExtrasLayoutId(getID());
	}

    public int getListViewDrawableAttrResource() {
        return ListViews.getListViewDrawableAttrResource(getID());
    }

    public int getListViewDrawableResource() {
        return ListViews.getListViewDrawableResource(getID());
    }

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> Fields) {
		super.initDBFieldsMap(Fields);
	}
}
