/*
 * Base class for objects edited field by field in an editor screen. Subclass hooks fill an ordered
 * map of field keys to captions and a map of section captions, and field values are read and
 * written by reflection using those keys. It keeps three lists of modified field names, copies
 * values from another object or from a filter set, and fills defaults from filters or from
 * database lookups. It can also apply dependent new values, either silently or after a
 * confirmation dialog. Methods that walk mFields see nothing until getEditableFields has run at
 * least once, so callers must populate the fields first.
 */
package bme.database.sqlbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.cursoradapter.widget.CursorAdapter;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.DetailsEditorDialog;
import bme.activity.dialogs.NewValuesDialog;
import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlflexible.BZSection;
import bme.database.sqlobjects.Profile;
import bme.database.virtualnewvalues.BaseNewValue;
import bme.database.virtualnewvalues.NewValues;
import bme.ui.objectview.SpinnerListener;
import bme.ui.view.IconTextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BZEditable {
	/** виды активностей, в которых может использоваться редактируемый объект */
	public static final String ACTIVITY_EDIT = "edit";
	public static final String ACTIVITY_TRANSFER = "transfer";
	public static final String ACTIVITY_EXPORT = "export";
	public static final String ACTIVITY_EDIT_OBJECTS = "editObjects";

	/**
	 * Only POSTFIX_TIME is stripped by the lookups below, so a key such as "date#Time" reaches the
	 * same Java field as "date"; POSTFIX_DATE is not stripped anywhere in this class.
	 */
	public static final String POSTFIX_DATE = "#Date";
	public static final String POSTFIX_TIME = "#Time";

	/**
	 * Each of the three lists holds field names without duplicates, checked by a linear indexOf;
	 * the lists are filled independently, so a name can sit in one list and not in another.
	 */
	private ArrayList<String> mModifiedFields = new ArrayList<String>();
	private ArrayList<String> mUserModifiedFields = new ArrayList<String>();
	private ArrayList<String> mParentModifiedFields = new ArrayList<String>();

	/**
	 * Reflection lookups keyed by the name after the postfix is stripped; only successful lookups
	 * are stored, so an unknown name is searched again on every call.
	 */
	private LinkedHashMap<String, Field> mCachedFields = new LinkedHashMap<String, Field>();
	/**
	 * Field key to caption; insertion order sets the positions used by getEditableFieldsKey,
	 * getEditableFieldsName and getEditableFieldsIndex.
	 */
	private LinkedHashMap<String, String> mFields = new LinkedHashMap<String, String>();
	/**
	 * Field key to the caption of the section that starts at that field; fields inside a section
	 * have no entry of their own.
	 */
	private LinkedHashMap<String, String> mSections = new LinkedHashMap<String, String>();
	private boolean mDefaultValuesApplied = false;

	public BZEditable() {
	}

	static public String TAGS_DELIMITER_V1 = ",";

	static public int TAGS_DELIMITER_VERSION = 2;


	public boolean isModified() {
		return mModifiedFields.size() > 0;
	}

	/**
	 * Returns the live list, so a caller that changes it changes this object's modification state.
	 */
	public ArrayList<String> getModifiedFields() {
		return mModifiedFields;
	}

	public void setUserModifiedField(String field) {
		// Date and time editors of one field report the same name, for example "date#Time" becomes
		// "date", so the field is counted once.
		if (field.endsWith(BZEditable.POSTFIX_TIME)) field = field.substring(0, field.length() - BZEditable.POSTFIX_TIME.length());
		addModifiedField(field);
		addUserModifiedField(field);
	}

	public void addModifiedField(String field) {
		if (mModifiedFields.indexOf(field) == -1) mModifiedFields.add(field);
	}

	public boolean isModifiedField(String field) {
		return mModifiedFields.indexOf(field) != -1;
	}

	public void clearModifiedField() {
		mModifiedFields.clear();
	}

	public void addUserModifiedField(String field) {
		if (mUserModifiedFields.indexOf(field) == -1) mUserModifiedFields.add(field);
	}

	public boolean isUserModifiedField(String field) {
		return mUserModifiedFields.indexOf(field) != -1;
	}

	public void clearUserModifiedField() {
		mUserModifiedFields.clear();
	}

	public void addParentModifiedField(String field) {
		if (mParentModifiedFields.indexOf(field) == -1) mParentModifiedFields.add(field);
	}

	public boolean isParentModifiedField(String field) {
		return mParentModifiedFields.indexOf(field) != -1;
	}

	public void clearParentModifiedField() {
		mParentModifiedFields.clear();
	}

	public void setSections(HashMap<String, String> sections) {
		mSections.clear();
		mSections.putAll(sections);
	}

	public LinkedHashMap<String, String> getSections() {
		return mSections;
	}

	/**
	 * The hooks write into the same maps on each call, and nothing is cleared first, so repeated
	 * calls overwrite entries under the same keys. The live mFields map is returned.
	 */
	public LinkedHashMap<String, String> getEditableFields(Context context, String activity) {
		initFields(context, activity, mFields);
		initSections(context, activity, mSections);

		return mFields;
	}

	protected void initFields (Context context, String activity, LinkedHashMap<String, String> fields) {
	}

	protected void initSections (Context context, String activity, LinkedHashMap<String, String> sections) {
	}

	/**
	 * Walks from the runtime class up to, but not including, Object, using getDeclaredField so
	 * private fields at each level are found. The first match wins, so a subclass field hides a
	 * superclass field of the same name. The result is made accessible once and cached.
	 */
	private Field getAbstractField (String field) {
		Field fd = mCachedFields.get(field);
		if (fd == null) {
			Class<?> cla = this.getClass();
			while (cla != Object.class && fd == null) {
				try {
					fd = cla.getDeclaredField(field);
				} catch (NoSuchFieldException e) {
				}
				cla = cla.getSuperclass();
			}
			if (fd != null) {
				if (!fd.isAccessible()) fd.setAccessible(true);
				mCachedFields.put(field, fd);
			}
		}
		return fd;
	}

	public Field getField (String field) {
		if (field.endsWith(BZEditable.POSTFIX_TIME)) field = field.substring(0, field.length() - BZEditable.POSTFIX_TIME.length());

		return getAbstractField (field);
	}

	/**
	 * A null field gives null, and access errors are printed and also give null, so a null result
	 * can mean either case. Primitive values come back boxed.
	 */
	public Object getFieldValue (Field field) {
		Object value = null;

		if (field != null) {
			if (!field.isAccessible()) field.setAccessible(true);
			try {
				value = field.get(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			};
		}

		return value;
	}

	/**
	 * Lookup errors are printed rather than thrown, and a name with no matching field yields null.
	 */
	protected Object getAbstractFieldValue (String field) {
		Field fd = null;
		try {
			fd = getField (field);
		} catch (Exception e) {
			e.printStackTrace();
		};

		Object result = null;
		if (fd != null) result = getFieldValue (fd);

		return result;
	}

	public Object getFieldValue (String field) {
		if (field.endsWith (BZEditable.POSTFIX_TIME)) field = field.substring(0, field.length() - BZEditable.POSTFIX_TIME.length());

		return getAbstractFieldValue (field);
	}

	protected Class<?> getAbstractFieldType(String field) {
		Field fd = null;
		try {
			fd = getField (field);
		} catch (Exception e) {
			e.printStackTrace();
		};

		Class<?> result = null;
		if (fd != null) result = fd.getType();

		return result;
	}

	/**
	 * No postfix stripping is needed here because getField already strips it.
	 */
	public Class<?> getFieldType(String field) {
		return getAbstractFieldType (field);
	}

	/**
	 * When the name matches no field, getField returns null and fd.set throws
	 * NullPointerException. The last catch prints it and the write does not happen. A value of the
	 * wrong type is printed the same way.
	 */
	protected void setAbstractFieldValue (String field, Object value) {
		try {
			Field fd = getField (field);
			fd.set(this, value);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setFieldValue (String field, Object value) {
		setAbstractFieldValue (field, value);
	}


	protected int getAbstractFieldsCount() {
		return mFields.size();
	}

	public int getEditableFieldsCount() {
		return getAbstractFieldsCount();
	};

	public LinkedHashMap<String, String> getFields() {
		return mFields;
	}

	/**
	 * Counts entries until position is reached. If position is past the end, the loop finishes on
	 * the last key, for example keys a,b,c with position 5 give "c". An empty map gives "". The
	 * activity argument is not used.
	 */
	public String getEditableFieldsKey (int position, String activity) {
		String key = "";
		int posCur = 0;
		for (Map.Entry<String, String> entry : mFields.entrySet()) {
			key = entry.getKey();
			if (posCur == position) break;
			posCur++;
		}
		return key;
	}

	/**
	 * Same walk as getEditableFieldsKey but returns the caption. A position past the end yields
	 * the last caption.
	 */
	public String getEditableFieldsName (int position, String activity) {
		String name = "";
		int posCur = 0;
		for (Map.Entry<String, String> entry : mFields.entrySet()) {
			name = entry.getValue();
			if (posCur == position) break;
			posCur++;
		}
		return name;
	}

	public boolean getEditableFieldExists (String key) {
		return mFields.containsKey(key);
	}

	public String getEditableFieldsName(String key, String activity) {
		String name = mFields.get(key);
		if (name == null) name = "";
		return name;
	}

	/**
	 * Linear search over the ordered keys; returns -1 when the key is absent.
	 */
	public int getEditableFieldsIndex (String key, String activity) {
		int index = -1;
		int posCur = 0;
		for (Map.Entry<String, String> entry : mFields.entrySet()) {
			if (key.equals(entry.getKey())) {
				index = posCur;
				break;
			}
			posCur++;
		}
		return index;
	}

	public int getSectionLayoutId() {
		return R.layout.objecteditor_captionitem;
	}

	// section of the field itself, or else of the nearest preceding field that starts a section
	public String getIndirectSectionsName(String key) {
		// Example: fields a,b,c,d with sections {b:"Main"}. Key "b" finds "Main" directly, "c"
		// inherits "Main" from b, and "a" gets null because no section has started yet. A key not
		// in mFields also gives null.
		String name = mSections.get(key);
		if (name == null) {
			String lastsection = null;
			for (Map.Entry<String, String> entry : mFields.entrySet()) {
				String value = mSections.get (entry.getKey());
				if (value != null) lastsection = value;
				if (entry.getKey().equals (key)) {
					name = lastsection;
					break;
				};
			}
		}
		return name;
	}

	/**
	 * Direct lookup only, so fields inside a section return null here, unlike
	 * getIndirectSectionsName.
	 */
	public String getSectionsName(String key, String activity) {
		return mSections.get(key);
	}

	public String getTypeTitle(Context context) {
		return context.getString(getTypeTitleId());
	}

	public int getTypeTitleId() {
		return R.string.bz_object;
	}

	public String getDefaultEditableField() {
		return null;
	}

	public String getTagDelimiter(String fieldName) {
		return TAGS_DELIMITER_V1;
	}

	public String getTagDelimiterV2(String fieldName) {
		return null;
	}

	public void clearKeyFields () {
	}



	public void split(BZEditable object, Context context, String activity, DetailsEditorDialog detailsEditor) {
		copyFrom (object, context, activity);
	}

	/**
	 * Copies declared fields from the runtime class of object and then its superclasses, including
	 * classStopCopy and stopping at its superclass. For example, with classStopCopy = BZEditable,
	 * classCur is Object and the walk ends after BZEditable. When classStopCopy is Object, the
	 * walk runs up to Object. Because of the do-while, the runtime class is always processed.
	 */
	public void copyFrom(BZEditable object, Class<?> classStopCopy) {
		Class<?> classCur = classStopCopy == Object.class ? classStopCopy : classStopCopy.getSuperclass();

		Class<?> originalClass = object.getClass();
		do {
			Field[] fields = originalClass.getDeclaredFields();// включает в себя и private, но не включает поля предков
			for (Field fld : fields) {
				// Only final fields are skipped, so non-final static fields such as
				// TAGS_DELIMITER_V1 are also rewritten with the source's value.
				if (Modifier.isFinal(fld.getModifiers())) continue;

				fld.setAccessible(true);
				Object value = object.getFieldValue(fld);
				// Only non-null values of primitive, String, Boolean or direct Number subclass
				// types (Long, Integer, Double and similar) are copied. References to other
				// objects, dates and lists are left untouched.
				if (value != null && (fld.getType().isPrimitive() || fld.getType().equals(String.class) || fld.getType().getSuperclass().equals(Number.class) || fld.getType().equals(Boolean.class))) {
					try {
						fld.set(this, value);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}

			}

			originalClass = originalClass.getSuperclass();
		} while (originalClass != Object.class && originalClass != classCur);
	}

	/**
	 * Walks the source's editable fields and writes each one into the existing value of the
	 * same-named field here. BZObject targets take an ID from a Long, an ID list from a String, or
	 * the ID of another BZObject. Calendar and Date targets are changed in place, so their
	 * instances are kept; any other value is replaced.
	 */
	public void copyFrom(BZEditable object, Context context, String activity) {
		if (object != null) {

			// The check uses the runtime class, so any BZFilters subclass takes the filter path.
			boolean isFilters = BZFilters.class.isAssignableFrom(object.getClass());

			if (object != null) {
				for (Map.Entry<String, String> entry : object.getEditableFields(context, activity).entrySet()) {
					String field = entry.getKey();

					Object value;
					// An inactive filter counts as no value, leaving the target field unchanged.
					if (isFilters) {
						BZFilter filter = ((BZFilters)object).getFilter(field);
						if (filter.getActive()) {
							value = filter.getValue();
						}
						else value = null;
					}
					else value = object.getFieldValue(field);

					if (value != null) {
						Object fieldValue = this.getFieldValue(field);
						// A target field whose current value is null is skipped, so it stays null
						// even when the source has a value.
						if (fieldValue != null) {
							boolean isBZObjectClass = BZObject.class.isAssignableFrom(fieldValue.getClass());
							Class<?> valueClass = value.getClass();
							if (isBZObjectClass) {
								if (Long.class.isAssignableFrom(valueClass)) {
									((BZObject)fieldValue).setID((long) value);
								} else if (String.class.isAssignableFrom(valueClass)) {
									((BZObject)fieldValue).setIDs((String) value);
								} else {
									// From a filter set only the first of the source's IDs is
									// used. From a plain object the ID is copied, and the full ID
									// list is copied too when the source has one.
									if (isFilters) {
										((BZObject)fieldValue).setID (((BZObject) value).getFirstOfIDs());
									}
									else {
										((BZObject)fieldValue).setID (((BZObject) value).getID());
										if (((BZObject) value).hasIDs()) ((BZObject)fieldValue).setIDs(((BZObject) value).getIDs());
									}
								}
							} else if (Calendar.class.isAssignableFrom(valueClass)) {
								((Calendar) fieldValue).setTime(((Calendar) value).getTime());
							} else if (Date.class.isAssignableFrom(valueClass)) {
								((Date) fieldValue).setTime(((Date) value).getTime());
							} else this.setFieldValue(field, value);
						}
					}
				}
			}

			// Runs after the field copy so subclasses can copy detail data using the fields
			// already set.
			copyDetailsFrom(object, context, activity);
		}
	}
	protected void copyDetailsFrom (BZEditable object, Context context, String activity) {
	}

	public BZDetails getDetails(DatabaseHelper databaseHelper) {
		return null;
	};

	public BZDetails getDetails(boolean onlyParentSelectable) {
		return null;
	};

	public boolean getHasDetails() {
		return false;
	}

	public boolean isDetailsModified() {
		return false;
	}

	public void instaniateDetails() {
	}

	public void setDetailsModified(Context context, String activity) {

	}

	public boolean fieldHasDefaultValue (String field) {
		return true;
	}

	public boolean getDefaultValuesApplied () {
		return mDefaultValuesApplied;
	}

	public void setDefaultValuesApplied (boolean value) {
		mDefaultValuesApplied = value;
	}

	/**
	 * The databaseHelper must be non-null because its context is passed on; objectAdapter is not
	 * used by this base version.
	 */
	public void setDefaultValues(BZEditableAdapter objectAdapter, DatabaseHelper databaseHelper, BZFilters filterOnOpen) {
		setDefaultValuesFromFilters (filterOnOpen, databaseHelper.getContext());

		mDefaultValuesApplied = true;
	}

	/**
	 * Appending "," before split does not create a trailing element, because split drops trailing
	 * empty strings; "3,9" gives ["3","9"] and returns 9. An empty string returns -1.
	 */
	private long getLastOfIDs (String ids) {
		long result = -1;
		if (!ids.isEmpty()) {
			String[] idsArray = (ids + ",").split(",");
			if (idsArray.length > 0) {
				result = Long.valueOf(idsArray[idsArray.length - 1]);
			}
		}
		return result;
	}
	// first id of a comma-separated list; a leading 0 falls back to the second id
	private long getFirstOfIDs (String ids) {
		// Traces: "4,12" gives 4; "0,12" gives 0 and then falls to 12; "0" stays 0 because there
		// is only one element; "" gives -1; a non-numeric first element prints the error and keeps
		// -1.
		long result = -1;
		if (!ids.isEmpty()) {
			String[] idsArray = (ids + ",").split(",");
			if (idsArray.length > 0) {
				try {
					result = Long.valueOf(idsArray[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (idsArray.length > 1 && result == 0) {
				try {
					result = Long.valueOf(idsArray[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * For each editable field, an active filter on that field wins; otherwise the filter set's
	 * default-value entry is tried. Only an active filter with a non-null value is used. BZObject
	 * targets get a single ID, and a string of IDs contributes its first usable one. Other field
	 * types are replaced through setFieldValue rather than changed in place.
	 */
	private void setDefaultValuesFromFilters (BZFilters filters, Context context) {
		if (filters != null) {
			for (Map.Entry<String, String> entry : mFields.entrySet()) {
				String field = entry.getKey();

				BZFilter filter = filters.getFilter(field);
				if (filter == null || !filter.getActive()) filter = filters.getDefaultValue(field);
				if (filter != null && filter.getActive()) {
					Object value = filter.getValue();
					if (value != null) {

						Object fieldValue = this.getFieldValue(field);
						if (fieldValue != null) {
							boolean isBZObjectClass =  BZObject.class.isAssignableFrom(fieldValue.getClass());
							Class<?> valueClass = value.getClass();
							if (isBZObjectClass) {
								if (Long.class.isAssignableFrom(valueClass)) {
									((BZObject)fieldValue).setID((long) value);
								} else if (String.class.isAssignableFrom(valueClass)) {
									((BZObject)fieldValue).setID (getFirstOfIDs((String)value));
								} else {
									((BZObject)fieldValue).setID (((BZObject)value).getFirstOfIDs());
								}
							}
							else {
								this.setFieldValue(field, value);
							}
						}

						// This is a one-shot marker. The field is recorded as modified by the
						// user, then the filter's condition is changed to DEFAULT_VALUE on the
						// caller's filter set, so later applications do not mark the field again.
						// It runs whenever the filter value is non-null, even if the target field
						// was null.
						if (BZFilter.DEFAULT_VALUE_USER_MODIFIED.equals(filter.getCondition())) {
							addModifiedField(field);
							addUserModifiedField(field);
							filter.setCondition (BZFilter.DEFAULT_VALUE);
						}
					}
				}
			}

			// Detail data is copied from the filter set with an empty activity name.
			copyDetailsFrom(filters, context, "");
		}
	}

	/**
	 * Only non-multi-object BZObject fields that allow a default and hold a value are handled.
	 * When the ID is not positive, the profile's empty-object ID is tried first. If the ID is
	 * still not positive, a database search runs with conditions from the filter, refined for the
	 * field; with no filter the conditions string is empty.
	 */
	public void setDefaultValuesForEmpty (DatabaseHelper databaseHelper, BZFilters filter) {
		for (Map.Entry<String, String> entry : mFields.entrySet()) {
			String field = entry.getKey();
			Object fieldValue = this.getFieldValue(field);
			if (!this.isMultiObjectField (field)
					&& fieldHasDefaultValue (field)
					&& fieldValue != null
					&& BZObject.class.isAssignableFrom(fieldValue.getClass())) {
				BZObject nValue = (BZObject) fieldValue;
				if (nValue.getID() <= 0) {
					if (Profile.hasEmptyObjectId(nValue)) Profile.setEmptyObjectId(databaseHelper, nValue);
					if (nValue.getID() <= 0) {
						String conditions = "";
						if (filter != null) {
							BZFilters fieldFilter = improveParentFiltersForField(databaseHelper, field, filter);
							conditions = fieldFilter.getConditions(databaseHelper.getContext(), false);
						}
						nValue.findByCondition(databaseHelper, conditions);
					}
				}
				// Runs for every qualifying BZObject field, including ones that already had a
				// positive ID.
				setDependendDefaultValues(databaseHelper, field);
			}
		}
	}

	public BZFilters improveParentFiltersForField (DatabaseHelper databaseHelper, String field, BZFilters filter) {
		return improveParentFilters(databaseHelper, field, filter);
	}

	/**
	 * The base version returns the given filter set unchanged.
	 */
	protected BZFilters improveParentFilters (DatabaseHelper databaseHelper, String field, BZFilters filter) {
		return filter;
	}


	protected void setDependendDefaultValues(DatabaseHelper databaseHelper, String field) {
	}



	public void setModified(Context context, String activity) {
		// Fills the field map first if it is still empty, so every editable field can be marked.
		if (mFields.isEmpty()) getEditableFields(context, activity);
		for (Map.Entry<String, String> entry : mFields.entrySet()) {
			addModifiedField(entry.getKey());
			addUserModifiedField(entry.getKey());
		}
		setDetailsModified(context, activity);
	}

	public boolean setupListIntent(Intent intent, Context context) {
		return false;
	}

	public String getFieldsHelpLink (Context context, String field) {
		String help = null;

		// The base resource ID is -1, so the method returns null unless a subclass supplies a
		// positive resource ID. The result is an HTML anchor whose link text is the help caption.
		int resId = getFieldsHelpResourceId (field);
		if (resId > 0) {
			Resources res = context.getResources();
			String url = res.getString(resId);
			String linkText = res.getString(R.string.context_menu_group_help);
			help = "<a href='" + url + "'> " + linkText + " </a>";
		}

		return help;
	}
	protected int getFieldsHelpResourceId (String field) {
		return -1;
	}

	public boolean isDateOnlyField(String field) {
		return false;
	}

	public boolean isTaggedField(String field) {
		return false;
	}

	public boolean isEditableTagsField(String field) {
		return false;
	}

	public boolean isSoundUriField(String field) {
		return false;
	}

	public boolean isButtonField(String field) {
		return false;
	}

	public boolean isPasswordField(String field) {
		return false;
	}

	public boolean isLockPatternField(String field) {
		return false;
	}

	public boolean isIconField(String field) {
		return false;
	}

	public boolean isIconColorField(String field) {
		return false;
	}

	public String getIconColorField(String field) {
		return null;
	}

	public String getFieldFixedIcon (String field) {
		return "";
	}

	public boolean isMultiObjectField(String field) {
		return false;
	}

	public boolean isColorField(String field) {
		return false;
	}

	public boolean isTextObjectsField(String field) {
		return false;
	}

	public BZNamedObject getTextObject(String field) {
		return null;
	}

	public boolean isAutoCompleteField (String field) {
		return false;
	}
	public boolean isImageSwitchableField(String field) {
		return false;
	}

	public boolean onOptionsItemSelected (Activity activity, MenuItem item, BZEditableAdapter objectAdapter) {
		return false;
	}

	public void autoCompleteFieldClicked(BZEditableAdapter objectArrayAdapter, String field, int position, long value) {
	}

	public void afterFieldChanged(BZEditableAdapter objectAdapter, String field) {
	}

	public String getCustomTaggedSpinnerText(String field, DatabaseHelper databaseHelper) {
		return null;
	}
	public boolean getEditableFieldRequired(String field) {
		return false;
	};

	public void setupVirtualValue (DatabaseHelper databaseHelper, Context context, IconTextView view) {
	}

	public boolean isVirtualField (String field) {
		return false;
	};

	public boolean getFieldEnabled (String field, DatabaseHelper databaseHelper) {
		// A field is enabled only when neither the whole object nor that field is read-only.
		return !isReadOnly() && !isReadOnlyField (field, databaseHelper);
	};

	public boolean isReadOnly () {
		return false;
	};

	public boolean isHiddenField (String field) {
		return false;
	};

	public boolean isReadOnlyField (String field, DatabaseHelper databaseHelper) {
		return false;
	};

	public boolean getFieldVisibility (String field, boolean defaultValue) {
		return defaultValue;
	}

	public void openLink (Activity activity) {
	}

	public CursorAdapter getAutoCompleteAdapterForField (Context context, String field) {
		return null;
	}

	public String getAutoCompleteFieldRequiredPermission (String field) {
		return null;
	}

	public boolean isUnavailableField (int position, String field) {
		return false;
	}

	public boolean isSemiUnavailableField (int position, String field) {
		return false;
	}

	public int getCustomLeftGapSteps() {
		return 0;
	};

	public boolean isLinked() {
		return false;
	};

	public void afterNewObjectInitializedInEditor (BZEditableAdapter objectAdapter) {
	}

	public void afterSelectExistedObjectInEditor (BZEditableAdapter objectAdapter, BZFilters filterOnOpen) {
	}

	public void afterViewCreate (BZEditableAdapter objectAdapter) {
	}

	public SpinnerListener getMultiSpinnerListener () {
		return null;
	}

	public boolean isFieldParentSelectable (String field) {
		return true;
	}

	public void onRefreshOptionsMenu (Menu menu) {
	};

	public void onCreateOptionsMenu (Context context, Menu menu, int mode) {
	};
	public void setupButton (Context context, ImageView icon, String field, BZEditableAdapter objectAdapter) {
	};

	public boolean isEmpty() {
		return false;
	}

	public void setupInfoButton (Context context, ImageButton infoButton) {
		infoButton.setVisibility(View.GONE);
	}

	public void setupCalculatorHints (DatabaseHelper databaseHelper, ArrayList<Double> result) {
	}

	public void setupSectionView (LayoutInflater inflater, String section, View layout) {
	};

	public void activityResult (BZEditableAdapter objectAdapter, Intent data) {
	}

	public void split (BZEditableAdapter objectAdapter, DetailsEditorDialog detailsEditor) {
	}

	public boolean isListViewExtrasField (String field) {
		return false;
	};

	public String getFieldPreferencesKey () {
		// The key uses the runtime simple class name, so each subclass gets its own key, and
		// classes with the same simple name in different packages share one.
		return "settings_object_fields_" + getClass().getSimpleName();
	};

	protected boolean applyNewValue (BZEditableAdapter objectAdapter, BaseNewValue newValue) {
		boolean result;
		String field = newValue.getFieldKey();
		result = newValue.applyNewValue(objectAdapter.getDatabaseHelper());
		// The editor views are refreshed only for values owned by this object. Values owned by
		// another object change that object's data but leave the shown fields alone.
		if (result && newValue.getOwner().equals (this)) {
			objectAdapter.updateFieldsView(field, newValue.getNewValue());
			objectAdapter.setTextColor(field);
		}

		return result;
	};

	protected void applyNewValues(BZEditableAdapter objectAdapter, NewValues newValues) {
		for (BZObject object : newValues.getObjects()) {
			// Only entries still checked in the dialog are applied.
			if (object.getChecked()) applyNewValue(objectAdapter, (BaseNewValue) object);
		}
	}

	/**
	 * Values whose old value is empty are applied at once without asking, since nothing would be
	 * overwritten. They are returned so the caller can drop them from the list shown to the user.
	 * Section entries are skipped.
	 */
	protected ArrayList<BaseNewValue> applyDefaultValues (BZEditableAdapter objectAdapter, NewValues newValues) {
		ArrayList<BaseNewValue> removedList = new ArrayList<>();
		DatabaseHelper databaseHelper = objectAdapter.getDatabaseHelper();

		for (BZObject object : newValues.getObjects()) {
			if (object instanceof BZSection) continue;
			BaseNewValue newValue = (BaseNewValue) object;
			if (newValue.isOldValueEmpty()) {
				newValue.applyNewValue(databaseHelper);
				removedList.add(newValue);
			}
		}

		return removedList;
	}

	private void showApplyNewValuesDialog(final BZEditableAdapter objectAdapter, final NewValues newValues, int messageResId) {
		// The listener applies the checked values when the dialog's confirm view is clicked.
		NewValuesDialog.showAtBottom(objectAdapter.getContext(), newValues, messageResId, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyNewValues(objectAdapter, newValues);
			}
		});
	}


	protected void previewApplyNewValues(BZEditableAdapter objectAdapter, NewValues newValues) {
		previewApplyNewValues(objectAdapter, newValues, R.string.message_transaction_change_dependend_values);
	}
	protected void previewApplyNewValues(BZEditableAdapter objectAdapter, NewValues newValues, int messageResId) {
		// Example: with three new values, two of which have an empty old value, those two are
		// applied immediately and removed. The dialog then shows only the remaining one,
		// pre-checked.
		ArrayList<BaseNewValue> removeList = applyDefaultValues(objectAdapter, newValues);
		for (Object object : removeList) newValues.remove((BZObject) object) ;

		// Sections emptied by the removal are dropped, so the dialog shows no empty headings; when
		// nothing remains, no dialog is shown.
		newValues.removeEmptySections();

		if (newValues.getCount() > 0) {
			newValues.setObjectsChecked(true);
			showApplyNewValuesDialog(objectAdapter, newValues, messageResId);
		}
	}
}
