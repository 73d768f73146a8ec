/*
 * Holds one release-notes entry for a flexible list. Its code is the version header line and its
 * name gathers the note lines that follow that header. Rows use the simple item layout and cannot
 * be checked. Binding shows the code next to a fixed icon in the modified-item color.
 */
package bme.database.virtualobjects;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZCodedObject;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public class Version extends BZCodedObject{
	/**
	 * Icon glyph drawn in the item_code view in front of the version code.
	 */
	private static String NEW_VERSION_ICON = "\uf110";

	public Version() {
		super();
		setTableName("Versions");
	}
	
	/**
	 * Builds the name one note line at a time. The first call stores the line as it is, and later
	 * calls add the platform line separator before the new line, so "a" then "b" gives "a",
	 * separator, "b". If the stored name is an empty string, no separator is added before the next
	 * line.
	 */
	public void addName(String line) {
		if (mName == null)
			mName = line;
		else {
			if (!mName.isEmpty())
				mName = mName.concat(System.getProperty("line.separator"));
			mName = mName.concat(line);
		}
	}

	@Override
	protected String getSelectQuery(String code) {
		// The select query is simply the code value itself.
		return code;
	}

	@Override
	protected String getSelectQuery(long code) {
		return String.valueOf(code);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
		super.bindViewHolder(adapter, holder, position, payloads);
		IconTextView itv= (IconTextView)holder.itemView.findViewById(R.id.item_code);
		// The -1 argument and the code are passed through unchanged to the icon view, which draws
		// the icon in ITEM_MODIFIED_COLOR.
		itv.setIconText(NEW_VERSION_ICON, BZAppColors.ITEM_MODIFIED_COLOR, -1, getCode());
	}

	@Override
	protected boolean isFlexArchived() {
		return true;
	}

	@Override
	public int getLayoutRes() {
		return R.layout.flex_item_simple;
	}

	@Override
	public int getFlexLayoutResource() {
		return R.layout.flex_version_object;
	}
	
	@Override
	public boolean isCheckable() {
		return false;
	}
}
