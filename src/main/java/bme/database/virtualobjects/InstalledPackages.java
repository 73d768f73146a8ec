/*
 * Lists installed Android apps as rows of a MatrixCursor, in place of a database table. getCursor
 * pulls an optional name filter out of the query text and passes it to setCursor. setCursor
 * gathers apps from the PackageManager, either every installed app sorted by label or only the
 * comma-separated package names given. Each app then goes through addCursorRow, which decides
 * whether the app becomes a row and appends its package name to a comma-joined result string.
 * getCheckedIDs builds the same kind of comma list from the checked loaded objects.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.ISQLQueryCustomFilterListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstalledPackages extends BZVirualCodedObjects {

	public static String setCursor(MatrixCursor mc, final Context context ,String not_hide, String filter) {
		String res= "";
		final PackageManager pm = context.getPackageManager();
        // get a list of installed apps.
        List<ApplicationInfo> packages;
        // With a package list, apps appear in list order and unknown names are skipped. Without
        // one, every installed app is read.
        if (not_hide != null && !not_hide.isEmpty()) {
        	// to preserve order
        	packages = new ArrayList<>();
	        for (String id: not_hide.split(",")) {
				try {
					packages.add(pm.getApplicationInfo(id, 0));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			packages = pm.getInstalledApplications(0);

            // Sorts by label with String.compareTo, so the order is case-sensitive and uppercase
            // labels come before lowercase ones.
            Collections.sort(packages, new Comparator<ApplicationInfo>() {
                @Override
                public int compare(ApplicationInfo o1, ApplicationInfo o2) {
                    String str1 = o1.loadLabel(pm).toString();
                    String str2 = o2.loadLabel(pm).toString();
                    return str1.compareTo(str2);
                }
            });
		}

        for (ApplicationInfo packageInfo : packages) {
            // The row ID is the app's uid, and apps that share a uid get the same ID.
            res = addCursorRow(mc, res, packageInfo.uid, packageInfo.packageName.toString(), packageInfo.loadLabel(pm).toString(), not_hide, filter);
        }

		return res;
	}

	/**
	 * Returns res extended by codeString when a row is added, for example "a.b" then "a.b,c.d".
	 * Otherwise res comes back unchanged. The filter is compared against lower-cased text, so it
	 * must already be lower case.
	 */
	public static String addCursorRow(MatrixCursor mc, String res, long id, String codeString, String nameAsString, String not_hide, String filter) {
		if (not_hide == null) {
			if (filter == null ||
					(codeString.toLowerCase().contains(filter) ||
							nameAsString.toLowerCase().contains(filter))) {
				mc.addRow(new Object[]{id, codeString, nameAsString});

                if (!res.isEmpty())
					res += ",";
                res += codeString;
            }
		}
		else if ((","+not_hide+",").contains((","+codeString+","))) {
			mc.addRow(new Object[] { id, codeString, nameAsString});

			if (!res.isEmpty())
				res+=",";
			res+=codeString;
		}

		return res;
	}

	/**
	 * The listener is dropped, because filtering comes only from the query text read in getCursor.
	 */
	@Override
	public void setSQLQueryCustomFilterListener(ISQLQueryCustomFilterListener listener) {
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
	
	@Override
	protected String getTableAliasForField(String fieldName) {
		return "";
	}
	
	public InstalledPackages() {
		super();
		setTableName("InstalledPackages");
	}

	@Override
	protected String getSelectQuery(DatabaseHelper db, BZEditable field, String columns, String conditionSQLWhere) {
		// The WHERE text is appended only so that getCursor can find a %…% filter in it.
		if (conditionSQLWhere!=null)
			return "SELECT * from InstalledPackages "+conditionSQLWhere;
		return "SELECT * from InstalledPackages ";
	}

	@Override
	protected Cursor getCursor(DatabaseHelper db, String query, String[] selectionArgs) {

		String[] columnNames = getColumns();
		MatrixCursor mc = new MatrixCursor(columnNames);

		String filter = null;
		// The filter is the text between the first pair of percent signs in query, lower-cased:
		// "%Mail%" gives "mail". Without a match every app is listed.
		Pattern regex = Pattern.compile("%(.*?)%");
		Matcher matcher = regex.matcher(query);
		if (matcher.find()) {
			filter = matcher.group(1).toLowerCase();
		}

		// selectionArgs is ignored; every installed app is checked against the filter.
		setCursor(mc, db.getContext(), null, filter);

		return mc;
	}

	@Override
	protected void closeDatabase(DatabaseHelper dbHelper) {
	}

	@Override
	public String getCheckedIDs() {
		StringBuilder res = new StringBuilder();
		
		for (BZObject obj:mObjects) {
			if (obj.getChecked()) {
				if (res.length()>0)
					res.append(",");
				res.append(((InstalledPackage)obj).getCode());
			}
		}
		
		return res.toString();
	}

	@Override
	public int getTitleId() {
		return R.string.bz_exchangeable_tables;
	}

	/**
	 * The column order must match the id, code, name order of the values in addCursorRow.
	 */
	public static String[] getColumns() {
		return new String[] {
				"InstalledPackages_ID",
				"InstalledPackages_Code",
				"InstalledPackages_Name"
		};
	}
}
