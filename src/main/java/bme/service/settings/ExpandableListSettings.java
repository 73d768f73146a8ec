/*
 * Remembers which groups of an expandable list are expanded, as a comma-separated list of IDs
 * stored in SharedPreferences under the key "mExpandedIds". The preferences file name comes from
 * the constructor or setSettingsName, and it must be set before read or save. read loads the IDs
 * and records whether the key existed at all. expand then collapses every group whose ID is not in
 * the list. When the key has never been saved, expand leaves all groups as they are.
 */
package bme.service.settings;

import android.content.Context;
import android.content.SharedPreferences;

import bme.database.adapters.IExpandableAdapter;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;

import java.util.ArrayList;

public class ExpandableListSettings {

	private static String DEFAULT_SETTINGS_NAME = "ExpandableList";
    /**
     * Kept free of duplicates by addExpandedId and splitExpandableIds, and in insertion order,
     * which is the order save writes.
     */
    ArrayList<Long> mExpandableIds;
    /**
     * True when the key has never been stored, which differs from a stored empty list: an empty
     * list collapses every group.
     */
    private boolean mHasNoIds;
    private String mSettingsName;

    /**
     * A null name falls back to "ExpandableList".
     */
    public ExpandableListSettings(String customName) {
		if (customName == null) {
			mSettingsName = DEFAULT_SETTINGS_NAME;
		}
		else {
			mSettingsName = customName;
		}
        mExpandableIds = new ArrayList<Long>();
    }

	/***
	 * Read settings of the object.
	 * @param context - current activity
	 */
	public void read(Context context) {
        SharedPreferences settings = context.getSharedPreferences(mSettingsName, Context.MODE_PRIVATE);
		if (settings.contains("mExpandedIds")) {
	        String stringIds = settings.getString("mExpandedIds", "");
	        try {
				splitExpandableIds(stringIds);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mHasNoIds = false;
		}
		else {
			mHasNoIds = true;
		}
	}

	private void splitExpandableIds(String stringIds) {
		mExpandableIds.clear();
		if (stringIds != null) {
			if (!stringIds.isEmpty()) {
				String[] ids = stringIds.split(",");
				long longId;
				for (String id : ids) {
					// Entries equal to "0" are dropped, and repeated IDs are kept once; "3,0,5,3"
					// gives [3, 5].
					if (!"0".equals(id)) {
						longId = Long.valueOf(id).longValue();
						if (!mExpandableIds.contains(longId)) {
							mExpandableIds.add(Long.valueOf(longId));
						}
					}
				}
			}
		}
	}

	/**
	 * Joins the IDs with commas and no trailing separator, so [3, 5] is stored as "3,5" and an
	 * empty list as "".
	 */
	private String getStringOfExpandableIds() {
		StringBuilder strBuilder = new StringBuilder();
		for (Long id : mExpandableIds) {
			if (strBuilder.length() > 0) {
				strBuilder.append(",");
			}
			strBuilder.append(id);
		}
		return strBuilder.toString();
	}

	public void addExpandedId(long id) {
		if (!mExpandableIds.contains(id)) {
			mExpandableIds.add(id);
		}
	}

	public void removeExpandedId(long id) {
		// Boxing to Long makes this call remove(Object) by value; passing the long would pick
		// remove(int) and treat the ID as an index.
		mExpandableIds.remove(Long.valueOf(id));
	}

	/***
	 * Store settings of the object.
	 * @param context - current activity
	 */
	public void save(Context context) {
		String stringIds = getStringOfExpandableIds();

        SharedPreferences settings = context.getSharedPreferences(mSettingsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("mExpandedIds", stringIds);
        // commit writes synchronously, so a following read on any instance with the same name sees
        // the new list.
        editor.commit();
	}

	public void expand(IExpandableAdapter iAdapter, BZObjects objects) {
		if (!mHasNoIds) {
			for (BZObject object : objects.getObjects()) {
				if (!mExpandableIds.contains(object.getID())) {
					iAdapter.collapseGroup(object);
				}
			}
		}
	}

	public void setSettingsName(String prefix, long directionID) {
		// The name becomes the prefix, an underscore and the ID; prefix "List" with ID 2 gives
		// "List_2".
		mSettingsName = prefix.concat("_").concat(String.valueOf(directionID));
	}
}
