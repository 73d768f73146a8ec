/*
 * Adds an icon string and an icon colour to an archivable object, stored in columns named after
 * the table plus "_Icon" and "_IconColor". Subclasses opt in: the fields are initialised and put
 * in the DB fields map only when hasIcon returns true, and put in the read-only map only when
 * hasReadOnlyIcon does. Cursor loading first caches both column indexes in
 * setCacheForColumnsIndexes, then setIconFromResultSet reads only the columns that were found. The
 * text colours are derived from the icon colour: darker under the light theme, lighter otherwise.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZIconObjectIndexes;
import bme.ui.menu.MenuView;
import bme.ui.spinner.IconSpinner;
import bme.ui.view.BZAppColors;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BZIconObject extends BZArchivableObject {
	@Element(required = false)
	private String mIcon;
	@Element(required = false)
	private Integer mIconColor;

	private String mIconFieldName;
	private String mIconColorFieldName;

	public BZIconObject() {
		// hasIcon is an overridable call, so a subclass override decides whether the empty
		// defaults are set.
		if(hasIcon()) {
            mIcon = "";
            mIconColor = 0;
		}
	}

	public BZIconObject(String tableName) {
		super(tableName);
		if(hasIcon()) {
            mIcon = "";
            mIconColor = 0;
		}
	}

	/**
	 * This constructor sets neither field, so both stay null; getIconColor and the text colour
	 * methods turn a null colour into 0.
	 */
	public BZIconObject(long id) {
		super(id);
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		this.mIcon = icon;
	}
	
	public int getIconColor() {
		if(mIconColor == null)
			return 0;
		else
			return mIconColor;
	}

	/**
	 * Passes factor 0.6 to the theme-dependent darker or lighter helper, against 0.8 in
	 * getTextSecondaryColor. Returns 0 when no colour is set.
	 */
	protected int getTextPrimaryColor() {
		if(mIconColor == null) {
			return 0;
		} else {
			if (BZAppColors.THEME == MenuView.THEME_LIGHT) {
				return BZAppColors.getDarkerColor(mIconColor, 0.6f);
			} else {
				return BZAppColors.getLighterColor(mIconColor, 0.6f);
			}
		}
	}

	public int getTextSecondaryColor() {
		if(mIconColor == null) {
			return 0;
		} else {
			if (BZAppColors.THEME == MenuView.THEME_LIGHT) {
				return BZAppColors.getDarkerColor(mIconColor, 0.8f);
			} else {
				return BZAppColors.getLighterColor(mIconColor, 0.8f);
			}
		}
	}

	public void setIconColor(int iconColor) {
		this.mIconColor = iconColor;
	}

	@Override
	public boolean isIconField(String field) {
		return field.equals("mIcon");
	}

	@Override
	public boolean isIconColorField(String field) {
		return field.equals("mIconColor");
	}

	@Override
	protected void setTableName(String tableName) {
		// The column names are built before delegating. For example, table "T" gives "T_Icon" and
		// "T_IconColor".
		mIconFieldName = tableName.concat("_Icon");
		mIconColorFieldName = tableName.concat("_IconColor");
		super.setTableName(tableName);
	}

	@Override
	protected void initFields(Context context, String activity, LinkedHashMap<String, String> map) {
		super.initFields(context, activity, map);
	}

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> map) {
		super.initDBFieldsMap(map);
		if(hasIcon()) {
			map.put("mIcon", mIconFieldName);
			map.put("mIconColor", mIconColorFieldName);
		}
	}

	@Override
	protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> map) {
		super.initDBReadOnlyFieldsMap(map);
		if(hasReadOnlyIcon()) {
			map.put("mIcon", mIconFieldName);
			map.put("mIconColor", mIconColorFieldName);
		}
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new BZIconObjectIndexes();
	}

	@Override
	protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes indexes) {
		super.setCacheForColumnsIndexes(cursor, indexes);
		// Indexes are filled only while the cache is uninitialised. getColumnIndex gives -1 for a
		// column the cursor lacks, and setIconFromResultSet checks for that.
		if(!indexes.getInitialized()) {
			final BZIconObjectIndexes iconObjectIndexes = (BZIconObjectIndexes) indexes;
			iconObjectIndexes.Icon = cursor.getColumnIndex(mIconFieldName);
			iconObjectIndexes.IconColor = cursor.getColumnIndex(mIconColorFieldName);
		}
	}

	@Override
	public void copyAsNamedObject(BZObject object) {
		super.copyAsNamedObject(object);
		// The cast is unconditional, so the source must be a BZIconObject. A null source colour is
		// copied as 0, because getIconColor converts it.
		BZIconObject iconObject = (BZIconObject) object;
		mIcon = iconObject.getIcon();
		mIconColor = iconObject.getIconColor();
	}

	protected void setIconFromResultSet(Cursor resultSet) {
		BZIconObjectIndexes indexes = (BZIconObjectIndexes) getCursorColumnsIndexes();
		if(indexes.Icon >= 0)
			mIcon = resultSet.getString(indexes.Icon);
		if(indexes.IconColor >= 0)
			mIconColor = resultSet.getInt(indexes.IconColor);
	}

    @Override
    public void setAsNamedObjectFromResultSet(Cursor resultSet, DatabaseHelper helper) {
        super.setAsNamedObjectFromResultSet(resultSet, helper);
		setIconFromResultSet(resultSet);
    }

	public void prepareIconSet(IconSpinner.CharactersAdapter adapter) {
	}

	/**
	 * Ignores its argument and names mIconColor for every field.
	 */
	@Override
	public String getIconColorField(String field) {
		return "mIconColor";
	}

	protected boolean hasFlipViewIcon() {
		return true;
	}

	protected boolean hasIcon() {
		return false;
	}

	protected boolean hasReadOnlyIcon() {
		return false;
	}
}
