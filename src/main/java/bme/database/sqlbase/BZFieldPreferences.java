/*
 * Keeps an ordered list of field keys, each with a visibility flag, for choosing and ordering the
 * fields of an editable object. setObject seeds the list from the object's "edit" fields, all
 * marked visible. readFromPreferences then overlays a JSON array stored under the object's
 * field-preferences key: it updates visibility, reorders known keys and appends unknown ones.
 * saveToPreferences writes the current list back as JSON. Positions from getKeyPosition, and those
 * used by move and insertAfter, all index this one list.
 */
package bme.database.sqlbase;

import android.content.Context;

import bme.ui.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BZFieldPreferences {
	ArrayList<BZFieldPreference> mPreferences;

	public BZFieldPreferences() {
		mPreferences = new ArrayList<>();
	}

	/**
	 * Appends one visible entry per key of the "edit" field map, in that map's iteration order.
	 * Existing entries are not checked, so calling it again appends the same keys a second time.
	 */
	private void copyFromObject(Context context, BZEditable object) {
		Map<String, String> fields = object.getEditableFields(context, "edit");
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			BZFieldPreference preference = new BZFieldPreference(entry.getKey(), true);
			mPreferences.add(preference);
		}
	}

	public void setObject(Context context, BZEditable object) {
		copyFromObject(context, object);
	}

	public JSONArray toJSONArray() throws JSONException {
		JSONArray array = new JSONArray();
		for (BZFieldPreference preference : mPreferences) {
			JSONObject jsonObject = preference.toJSON();
			array.put(jsonObject);
		}
		return array;
	}

	public int getCount() {
		return mPreferences.size();
	}

	public BZFieldPreference getPreference(int position) {
		return mPreferences.get(position);
	}

	public String getKey(int position) {
		return mPreferences.get(position).getKey();
	}

	/**
	 * Linear search. An absent key returns the list size, one past the last index, not -1; for
	 * example, three entries and a missing key give 3.
	 */
	public int getKeyPosition(String key) {
		int position = 0;
		for (BZFieldPreference preference: mPreferences) {
			if(preference.getKey().equals(key))
				return position;
			position++;
		}
		return position;
	}

	/**
	 * Swaps the two entries rather than shifting the ones between them. With A,B,C, move(0,2)
	 * gives C,B,A, not B,C,A. If either index is at or past the size, nothing changes.
	 */
	public void move(int from, int to) {
		if(from < mPreferences.size() && to < mPreferences.size()) {
			Collections.swap(mPreferences, from, to);
		}
	}

	/**
	 * Returns false when nothing is stored under the object's field-preferences key; otherwise
	 * returns whatever fromJSONString reports.
	 */
	public boolean readFromPreferences(Context context, BZObject object) {
		String jsonString = AppPreferences.getStringValue(context, object.getFieldPreferencesKey(), "");
		if(jsonString != null && !jsonString.isEmpty())
			return fromJSONString(jsonString);
		else
			return false;
	}

	/**
	 * A JSONException while building the array is only printed, and in that case nothing is
	 * written.
	 */
	public void saveToPreferences(Context context, BZObject object) {
		JSONArray array = null;
		try {
			array = toJSONArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(array != null) {
			String jsonString = array.toString();
			AppPreferences.setStringValue(context, object.getFieldPreferencesKey(), jsonString);
		}
	}

	/**
	 * Reads each element as an object with "mKey" and "mVisible". For a key already in the list,
	 * it sets the flag and swaps that entry to the element's index. An unknown key is appended.
	 * Returns false if the string is not a JSON array or an element is not an object. An element
	 * missing either property is skipped and leaves the result unchanged.
	 */
	public boolean fromJSONString(String jsonString) {
		JSONArray array = null;
		try {
			array = new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		boolean result = array != null;
		if(array != null) {
			for (int index = 0; index < array.length(); index++) {
				JSONObject jsonObject = null;
				try {
					jsonObject = array.getJSONObject(index);
				} catch (JSONException e) {
					result = false;
					e.printStackTrace();
				}
				if(jsonObject != null) {
					try {
						String key = jsonObject.getString("mKey");
						boolean visible = jsonObject.getBoolean("mVisible");
						BZFieldPreference preference = findPreference(key);
						if(preference != null) {
							preference.setVisible(visible);
							int prevPosition = mPreferences.indexOf(preference);
							// Because move checks bounds, an array index at or past the current
							// list size leaves this entry where it is.
							if(prevPosition != index) {
								move(prevPosition, index);
							}
						} else {
							preference = new BZFieldPreference(key, visible);
							mPreferences.add(preference);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	private BZFieldPreference findPreference(String key) {
		BZFieldPreference findPreference = null;
		for (BZFieldPreference fieldPreference: mPreferences) {
			if(fieldPreference.getKey().equals(key)) {
				findPreference = fieldPreference;
				break;
			}
		}
		return findPreference;
	}

	/**
	 * If afterKey is absent, getKeyPosition returns the size, and min clamps size+1 back to size,
	 * so the new entry is appended. For example, with four entries and afterKey at 1, the new
	 * entry goes in at index 2.
	 */
	public void insertAfter(String afterKey, String insertKey, boolean visible) {
		int prevPosition = getKeyPosition(afterKey);
		BZFieldPreference preference = new BZFieldPreference(insertKey, visible);
		mPreferences.add(Math.min(prevPosition + 1, mPreferences.size()), preference);
	}

}
