/*
 * A single installed-package entry that builds its rows from an AppPackages helper. The helper is
 * created on first use and loaded with the requested id list. getCursor fills a cursor in
 * InstalledPackageV2s' column layout (id, code, name). In a list, bindViewHolder asks the owning
 * InstalledPackageV2s for the icon of this entry's code.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObject;
import bme.utils.android.AppPackages;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InstalledPackageV2 extends BZCodedObject
{
	/**
	 * Created on the first setCursor call and reused by later calls on the same object.
	 */
	private AppPackages mInstalledPackages;

	@Override
	protected String getSelectQuery(long id)
	{
		return String.valueOf(id);
	}

	/**
	 * The value order must match InstalledPackageV2s.getColumns: id, code, then title.
	 */
	public static void addCursorRow(MatrixCursor cur, long id, String sCode, String sTitle)
	{
		cur.addRow(new Object[] {id, sCode, sTitle});
	}

	public void setCursor(MatrixCursor cur, Context context, String sIDList)
	{
		if(mInstalledPackages == null)
			mInstalledPackages = new AppPackages(context);

		mInstalledPackages.loadPackages(sIDList);
		// Each map entry becomes one row: its Integer value is the id, its String key the code,
		// and the name is looked up by that id.
		for(final Map.Entry<String, Integer> entry : mInstalledPackages.getPackageIds().entrySet())
			addCursorRow(cur, entry.getValue(), entry.getKey(), mInstalledPackages.getName(entry.getValue()));
	}

	@Override
	protected Cursor getCursor(DatabaseHelper db, String whereCondition, String[] selectionArgs)
	{
		MatrixCursor cur = null;

		// A null condition, "-1" or "0" returns a null cursor. Unlike InstalledPackage, no setIDs
		// call follows the fill.
		if(whereCondition != null && !whereCondition.equals("-1") && !whereCondition.equals("0"))
		{
			String[] columns = InstalledPackageV2s.getColumns();
			cur = new MatrixCursor(columns);
			setCursor(cur, db.getContext(), whereCondition);
		}
		return cur;
	}
	
	public InstalledPackageV2()
	{
		setTableName("InstalledPackages");
	}

	@Override
	protected void closeDatabase(DatabaseHelper db){}

	@Override
	protected String getSelectQuery(String sWhereCondition)
	{
		return sWhereCondition;
	}

	@Override
	protected void initFields(Context context, String sAction, LinkedHashMap<String, String> fields)
	{
		fields.clear();
		
		if(sAction.equals("edit"))
		{
			fields.put("mName", context.getString(R.string.name));
		} 
		else if(sAction.equals("editObjects"))
		{
		}	
	}

	@Override
	public String translateIDTo()
	{
		return getCode();
	}

	@Override
	protected String getFlexSummary(Context context, FlexibleAdapter adapter)
	{
		// The summary line repeats the code, the same key setupIcon uses to find the icon.
		return getCode();
	}

	@Override
	public int getFlexLayoutResource()
	{
		return R.layout.flex_installed_package;
	}

	@Override
	public boolean hasPersistedId()
	{
		return false;
	}

	/**
	 * The icon view is optional in the layout. Both branches set visibility, because a recycled
	 * view would otherwise keep the visibility from the row it showed before.
	 */
	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
	{
		super.bindViewHolder(adapter, holder, position, payloads);
		ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.item_icon);
		if(imageView != null)
		{
			// Assumes the adapter is a BZFlexibleListAdapter whose objects are an
			// InstalledPackageV2s; any other adapter throws ClassCastException.
			InstalledPackageV2s objects = (InstalledPackageV2s) ((BZFlexibleListAdapter) adapter).getObjects();
			if(objects.setupIcon(imageView, getCode()))
				imageView.setVisibility(View.VISIBLE);
			else
				imageView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getTypeTitleId()
	{
		return R.string.bz_exchangeable_tables;
	}

	
}
