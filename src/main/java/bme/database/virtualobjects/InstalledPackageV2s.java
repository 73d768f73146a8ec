/*
 * Lists the packages known to an AppPackages helper as read-only rows with id, code and name.
 * getCursor creates the helper on first use, loads either every package or only the ids after a
 * "#IDS#" prefix, and writes one row per entry. translateIDFrom and setupIcon use the same helper,
 * so they depend on getCursor having run first.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.ImageView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.utils.android.AppPackages;

import java.util.Map;

public class InstalledPackageV2s extends BZVirualCodedObjects
{
	/**
	 * Set by initInstalledPackages inside getCursor; translateIDFrom and setupIcon read it without
	 * a null check.
	 */
	private AppPackages mInstalledPackages;

	public static void addCursorRow(MatrixCursor cur, long id, String sCode, String sTitle)
	{
		cur.addRow(new Object[] {id, sCode, sTitle});
	}

	private void initInstalledPackages(Context context)
	{
		if(mInstalledPackages == null)
			mInstalledPackages = new AppPackages(context);
	}

	/**
	 * Uses whatever the helper last loaded, so the helper must already be loaded before this call.
	 */
	public void setCursor(MatrixCursor cur)
	{
		for(final Map.Entry<String, Integer> entry : mInstalledPackages.getPackageIds().entrySet())
			addCursorRow(cur, entry.getValue(), entry.getKey(), mInstalledPackages.getName(entry.getValue()));
	}
	
	@Override
	protected Cursor getCursor(DatabaseHelper db, String query, String[] selectionArgs)
	{
		initInstalledPackages(db.getContext());

		// A query of "#IDS#" followed by an id list limits loading to those ids. For example,
		// "#IDS#3,7" loads "3,7" once the five-character prefix is dropped. Any other value loads
		// all packages.
		if(query != null && !query.isEmpty() && query.startsWith("#IDS#"))
		{
			String sIDs = query.substring(5);
			mInstalledPackages.loadPackages(sIDs);
		}
		else
			mInstalledPackages.loadPackages();

		String[] columns = getColumns();
		final MatrixCursor cur = new MatrixCursor(columns);

		setCursor(cur);

		return cur;
	}
	
	public InstalledPackageV2s()
	{
		setTableName("InstalledPackages");
	}

	@Override
	protected long translateIDFrom(String table)
	{
		// Converts a package code back to its numeric id through the helper.
		return mInstalledPackages.getId(table);
	}
	
	@Override
	protected String getSelectQuery(DatabaseHelper db, BZEditable owner_object, String orderBy, String order)
	{
		// Returns the order argument as the query text, or "" when it is null; getCursor reads a
		// "#IDS#" prefix from such text.
		return (order != null) ? order : "";
	}

	@Override
	protected String getTableAliasForField(String field)
	{
		return "";
	}
	
	@Override
	protected void closeDatabase(DatabaseHelper db)	{}
	
	@Override
	public int getTitleId()
	{
		return R.string.bz_app_packages;
	}

	@Override
	public boolean isReadOnly()
	{
		return true;
	}

	@Override
	protected boolean requireIdsTranslation()
	{
		return true;
	}

	@Override
	public boolean isFlexibleQuickSearchUsed()
	{
		return true;
	}

	/**
	 * Returns the helper's result, which InstalledPackageV2 uses to show or hide the icon view.
	 */
	public boolean setupIcon(ImageView imageView, String sPackageName)
	{
		return mInstalledPackages.setupIcon(imageView, sPackageName);
	}

	/**
	 * Also used by InstalledPackageV2, so both classes build cursors with the same three columns.
	 */
	public static String[] getColumns()
	{
		return new String[] {"InstalledPackages_ID", "InstalledPackages_Code", "InstalledPackages_Name"};
	}
}
