/*
 * Holds the filter conditions used to narrow database queries for a record type, plus a separate
 * list of default values, and turns the active conditions into SQL condition text joined with AND.
 * init builds the filters from an object's editable fields. It takes value, active flag and
 * condition from an optional template set, and adds an end-date filter and a weekday filter for
 * every date field. Callers then edit filters through the BZEditable field accessors or the add
 * and copy methods, which all match filters by key, and finally call getConditions or the
 * getActive readers. The set round-trips through a Parcel (filters, default values and sections,
 * in that order) and through a JSON array of filters.
 */
package bme.database.filter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExchangeable;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZTreeObject;
import bme.database.virtualobjects.WeekDay;
import bme.utils.math.BZDoubleRange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BZFilters extends BZEditable implements Parcelable{

	/**
	 * Suffixes appended to a date field's key to form the keys of its companion filters: key +
	 * "_01" holds the upper bound of the date range and key + "_02" the weekday set. init creates
	 * both alongside the lower-bound filter, which keeps the bare key.
	 */
	private static String END_DATE_POSTFIX = "_01";
	private static String WEEK_DAY_POSTFIX = "_02";
	/**
	 * Built lazily by getDateFormat and reused, so getConditions and getActiveFilterValue render a
	 * date with the same yyyyMMddHHmmss pattern.
	 */
	private SimpleDateFormat mDateFormat;
	/**
	 * Only stored and returned here; nothing in this class reads it when building conditions.
	 */
	private String mCustomOrder;
	public static final Parcelable.Creator<BZFilters> CREATOR = new Parcelable.Creator<BZFilters>() {
        public BZFilters createFromParcel(Parcel in) {
            return new BZFilters(in);
        }

        public BZFilters[] newArray(int size) {
        	return new BZFilters[size];
        }
    };
	
	/**
	 * Query filters, matched by key with the first match winning; insertion order is the order in
	 * which getConditions writes clauses and getName writes names.
	 */
	private ArrayList<BZFilter> mFilters = new ArrayList<BZFilter>();
	/**
	 * Default values kept apart from the query filters. Their condition holds a marker
	 * (DEFAULT_VALUE or DEFAULT_VALUE_USER_MODIFIED) rather than an SQL operator, and
	 * getConditions never reads this list.
	 */
	private ArrayList<BZFilter> mDefaultValues = new ArrayList<BZFilter>();
	
	public BZFilters(){
		
	}
	
	/**
	 * Locale.US keeps the digits independent of the device locale; a time of 14:05:09 ends the
	 * string with 140509.
	 */
	private SimpleDateFormat getDateFormat(){
		if(mDateFormat == null) mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		return mDateFormat;
	}
		
	/**
	 * Builds the filters in recreate mode; an exception from init is only printed, leaving
	 * whatever filters were added before it.
	 */
	public BZFilters(Context context, BZObject object, BZObjects objects, BZFilters templateFilters){
		try {
			init(context, object, objects, templateFilters, true);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must read the data in the same order writeToParcel writes it.
	 */
	public BZFilters(Parcel in) {
		init(in);
	}
	
	public ArrayList<BZFilter> getFilters(){
		return mFilters;
	}

	public ArrayList<BZFilter> getDefaultValues(){
		return mDefaultValues;
	}
	
	/**
	 * Tags the stored value with DEFAULT_VALUE_USER_MODIFIED instead of DEFAULT_VALUE, so the two
	 * kinds can be told apart by their condition.
	 */
	public BZFilter addUserModifiedDefaultValue(String key, Object value, boolean active){
		return addDefaultValue(key, value, active, BZFilter.DEFAULT_VALUE_USER_MODIFIED);
	}

	public BZFilter addDefaultValue(String key, Object value, boolean active){
		return addDefaultValue(key, value, active, BZFilter.DEFAULT_VALUE);
	}

	public BZFilter addDefaultValue(String key, Object value){
		return addDefaultValue(key, value, false);
	}

	/**
	 * Upsert by key into mDefaultValues: a new entry gets an empty name, field name and alias,
	 * while an existing entry keeps those and only has its active flag, condition and value
	 * replaced.
	 */
	public BZFilter addDefaultValue(String key, Object value, boolean active, String condition){
		BZFilter filter = getDefaultValue(key);
		if(filter == null){
			filter = new BZFilter(key, "", "", "", active, condition, value);
			mDefaultValues.add(filter);
		} else {
			filter.setActive(active);
			filter.setCondition(condition);
			filter.setValue(value);
		}
		return filter;
	}	
	
	/**
	 * Copies only active filters whose condition is EQUAL or IN. Each one goes through addFilter,
	 * so a key that already exists here is updated rather than duplicated.
	 */
	public void copyDistinctFilterFrom(BZFilters filters){
		Boolean active;
		String condition;
		for(BZFilter filter:filters.getFilters()){
			active = filter.getActive();
			if(active){
				condition = filter.getCondition();
				if(condition.equals(BZConditions.EQUAL) || condition.equals(BZConditions.IN)) addFilter(filter);
			}
		}
	}
	
	/**
	 * Uses the two-argument overload, so every copied entry arrives inactive with the plain
	 * DEFAULT_VALUE marker, whatever the source entry's flag or marker was.
	 */
	public void copyDefaultValuesFrom(BZFilters filters){
		for(BZFilter filter:filters.getDefaultValues()){
			addDefaultValue(filter.getKey(), filter.getValue());
		}
	}

	/**
	 * Returns a new set built from this one's filters. Each non-date filter's value is merged with
	 * the field of the same key from every object in the list, and this set's own filters are left
	 * unchanged.
	 */
	public BZFilters combineWith(BZObjects objects){
		BZFilters res = new BZFilters();
		BZFilter result;
		for(BZFilter filter:mFilters){
			// The date range pair is copied as it is, so the period is not merged with the
			// objects' values.
			if(filter.getKey().equals("mDateTime") || filter.getKey().equals("mDateTime_01")){
				result = new BZFilter(filter.getKey(),  filter.getName(),  filter.getFieldName(), filter.getTableAlias(), filter.getActive(), filter.getCondition(), filter.getValue());
			} else {
				result = new BZFilter(filter);
				String valueKey = filter.getKey();
				for(BZObject object:objects.getObjects()){
					Object value = object.getFieldValue(valueKey);
					if(value != null) result.combineWith(value);
				}
				// The condition is re-derived from the class of the merged value, and later checks
				// win. Example: a BZObject value yields IN, a String yields LIKE, and a class that
				// matches none keeps the copied condition.
				Class<?> type = result.getValueClass();
				if(type != null){
					String resultCondition = null;
					if(String.class.isAssignableFrom(type)) resultCondition = BZConditions.LIKE;
					if(Boolean.class.isAssignableFrom(type)) resultCondition = BZConditions.EQUAL;
					if(Integer.class.isAssignableFrom(type)) resultCondition = BZConditions.EQUAL;
					if(Double.class.isAssignableFrom(type)) resultCondition = BZConditions.EQUAL;
					if(BZObject.class.isAssignableFrom(type)) resultCondition = BZConditions.IN;
					if(resultCondition != null) result.setCondition(resultCondition);
				}
			}
			res.addFilter(result);
		}
		return res;
	}
	
	/**
	 * Merges each filter's value with the object's field of the same key directly on this set's
	 * own filters, then adds them by key to a fresh set, which copies them.
	 */
	public BZFilters combineWith(BZObject object){
		BZFilters res = new BZFilters();
		for(BZFilter filter:mFilters){
			String valueKey = filter.getKey();
			Object value = object.getFieldValue(valueKey);
			if(value != null) filter.combineWith(value);
			res.addFilter(filter);
		}
		return res;
	}
	
	/**
	 * Overwrites only inactive filters, and only when the other set has the same key, so active
	 * filters keep their settings. A null source does nothing.
	 */
	public void setInactiveFrom(BZFilters filters){
		if(filters == null) return;
		BZFilter paramFilter;
		for(BZFilter filter:mFilters){
			if(!filter.getActive()){
				paramFilter = filters.getFilter(filter.getKey());
				if(paramFilter != null) filter.copyFrom(paramFilter);
			}
		}
	}
	
	/**
	 * Merges by key through addFilter: missing keys are appended as copies, and existing keys take
	 * the source's active flag, condition and value.
	 */
	public void copyFrom(BZFilters filters){
		if(filters == null) return;
		for(BZFilter filter:filters.getFilters()){
			addFilter(filter);
		}
	}
	
	/**
	 * A missing key gets a new BZFilter built from the argument's fields, so later flag changes on
	 * the argument do not reach this set. An existing key keeps its name, field name and alias. A
	 * null argument returns null.
	 */
	public BZFilter addFilter(BZFilter filter){
		BZFilter res = null;
		if(filter != null){
			res = getFilter(filter.getKey());
			if(res == null){
				res = new BZFilter(filter.getKey(), filter.getName(), filter.getFieldName(), filter.getTableAlias(), filter.getActive(), filter.getCondition(), filter.getValue());
				mFilters.add(res);
			} else {
				res.setActive(filter.getActive());
				res.setCondition(filter.getCondition());
				res.setValue(filter.getValue());
			}
		}
		return res;
	}
	
	/**
	 * Short form for filters with no column binding; a new filter here has an empty field name, so
	 * getConditions skips it.
	 */
	public BZFilter addFilter(String key, Boolean active, String condition, Object value){
		BZFilter filter = getFilter(key);
		if(filter == null){
			filter = new BZFilter(key, "", "", "", active, condition, value);
			mFilters.add(filter);
		} else {
			filter.setActive(active);
			filter.setCondition(condition);
			filter.setValue(value);
		}
		return filter;
	}	
	
	/**
	 * On update the field name is not replaced; only the name, alias, active flag, condition and
	 * value are.
	 */
	public BZFilter addFilter(String key, String name, String fieldName, String tableAlias, Boolean active, String condition, Object value){
		BZFilter filter = getFilter(key);
		if(filter == null){
			filter = new BZFilter(key, name, fieldName, tableAlias, active, condition, value, null);
			mFilters.add(filter);
		} else {
			filter.setName(name);
			filter.setTableAlias(tableAlias);
			filter.setActive(active);
			filter.setCondition(condition);
			filter.setValue(value);
		}
		return filter;
	}	

	/**
	 * Same as the previous overload, but it also stores the Context on the filter, whether new or
	 * updated.
	 */
	public BZFilter addFilter(String key, String name, String fieldName, String tableAlias, Boolean active, String condition, Object value, Context context){
		BZFilter filter = getFilter(key);
		if(filter == null){
			filter = new BZFilter(key, name, fieldName, tableAlias, active, condition, value, context);
			mFilters.add(filter);
		} else {
			filter.setName(name);
			filter.setTableAlias(tableAlias);
			filter.setActive(active);
			filter.setCondition(condition);
			filter.setValue(value);
			filter.setContext(context);
		}
		return filter;
	}	
	
	/**
	 * Returns false when init throws NoSuchFieldException, and true otherwise.
	 */
	public boolean initializeFilter(Context context, BZObject object, BZObjects objects, BZFilters templateFilters, boolean recreate){
		try {
			init(context, object, objects, templateFilters, recreate);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * The order of steps matters. mFilters is cleared first, the field filters are built, then
	 * object-specific and template-only filters are added, and read-only fields come last. Each
	 * step adds by key, so a later step can update a filter that an earlier step created.
	 */
	private void init(Context context, BZObject object, BZObjects objects, BZFilters templateFilters, boolean recreate) throws NoSuchFieldException{
		mFilters.clear();
		
		LinkedHashMap<String, String> fields = object.getEditableFields(context, "edit"); 
		setSections(object.getSections());
		BZFilter filter, currentFilter;
		String key, dbFieldName, dbRealFieldName, value, condition, tableAlias;
		Object fieldValue, paramValue, clonedFilterValue;
		Boolean active;
		for(Map.Entry<String, String> field:fields.entrySet()){
			clonedFilterValue = null;
			key = field.getKey();
			dbFieldName = object.getDBFieldName(key);
			// Falls back to the filters-specific column name; a field whose name is empty under
			// both is left out of the filter set.
			if(dbFieldName == null || dbFieldName.equals("")) dbFieldName = object.getDBFiltersFieldName(key);
			if(!dbFieldName.equals("")){
				fieldValue = object.getFieldValue(key);
				paramValue = null;
				condition = "";
				active = false;
				// The template supplies the value, active flag and condition for the same key;
				// without one, the filter starts inactive and its condition is chosen below.
				if(templateFilters != null){
					filter = templateFilters.getFilter(key);
					if(filter != null){
						paramValue = filter.getValue();
						active = filter.getActive();
						condition = filter.getCondition();
					}
				}
				if(paramValue != null){
					// A template may hold only an ID, as a Long, for an object-valued field. The
					// ID is written into the object's current field value, which then becomes the
					// filter value.
					if((BZObject.class.isAssignableFrom(fieldValue.getClass())) && (Long.class.isAssignableFrom(paramValue.getClass()))){
						((BZObject)fieldValue).setID((Long)paramValue);
						clonedFilterValue = fieldValue;
					} else {
						clonedFilterValue = paramValue;
					}
				} else {
					// Without a template value, date fields start at the current month's first day
					// instead of the record's own date.
					if(Calendar.class.isAssignableFrom(fieldValue.getClass()) || Date.class.isAssignableFrom(fieldValue.getClass())){
						// default start: beginning of the current month
						Calendar calFieldValue = Calendar.getInstance();
						calFieldValue.set(Calendar.DATE,calFieldValue.getActualMinimum(Calendar.DATE));
						calFieldValue.set(Calendar.HOUR_OF_DAY, calFieldValue.getActualMinimum(Calendar.HOUR_OF_DAY));
						calFieldValue.set(Calendar.MINUTE, 0);
			    		calFieldValue.set(Calendar.SECOND,0);
			    		calFieldValue.set(Calendar.MILLISECOND,0);
						clonedFilterValue = calFieldValue;
						// Keeps the filter value's class the same as the field's, Calendar or
						// Date, because getConditions formats those two classes in separate
						// branches.
						if(!Calendar.class.isAssignableFrom(fieldValue.getClass())) clonedFilterValue = calFieldValue.getTime();
						condition = ">=";
					} else {
						clonedFilterValue = fieldValue;
					}
				}
				// A template condition wins. Otherwise the condition is picked by the class of the
				// field value, with the last match winning; for example, a BZObject gets IN.
				if(condition.isEmpty()){
					Class<?> type = fieldValue.getClass();
					if(String.class.isAssignableFrom(type)) condition = BZConditions.LIKE;
					if(Boolean.class.isAssignableFrom(type)) condition = BZConditions.EQUAL;
					if(Integer.class.isAssignableFrom(type)) condition = BZConditions.EQUAL;
					if(Double.class.isAssignableFrom(type)) condition = BZConditions.EQUAL;
					if(BZObject.class.isAssignableFrom(type)) condition = BZConditions.IN;
				}
				value = field.getValue();
				// The column may be mapped through objects to a virtual field, and the alias is
				// looked up under that mapped name.
				dbRealFieldName = objects.getVirtualField(key, dbFieldName);
				tableAlias = objects.getAlias(dbRealFieldName);
				addFilter(key, value, dbRealFieldName, tableAlias, active, condition, clonedFilterValue, context);
				// Every date field gets an upper-bound companion under key + "_01" that reuses the
				// field's display name; it uses the unmapped column name and that column's alias.
				if(Calendar.class.isAssignableFrom(fieldValue.getClass()) || Date.class.isAssignableFrom(fieldValue.getClass())){
					currentFilter = null;
					if(templateFilters != null) currentFilter = templateFilters.getFilter(key + END_DATE_POSTFIX); 
					if(currentFilter != null){
						paramValue = currentFilter.getValue();
						active = currentFilter.getActive();
						condition = currentFilter.getCondition();
					} else {
						// default end: end of the current month
						Calendar calTo = Calendar.getInstance();
						calTo.set(Calendar.DATE,calTo.getActualMaximum(Calendar.DATE));
						// getActualMaximum of HOUR_OF_DAY is 23, so with the next steps the bound
						// is 23:59:59.999 on the last day of the month, matched with "<=".
						calTo.set(Calendar.HOUR_OF_DAY, calTo.getActualMaximum(Calendar.HOUR_OF_DAY));
						calTo.set(Calendar.MINUTE, 59);
						calTo.set(Calendar.SECOND, 59);
						calTo.set(Calendar.MILLISECOND, 999);
						paramValue = calTo;
						if(!Calendar.class.isAssignableFrom(fieldValue.getClass())) paramValue = calTo.getTime();
						condition = "<=";
					}
					addFilter(key + END_DATE_POSTFIX, field.getValue(), dbFieldName, objects.getAlias(dbFieldName), active, condition, paramValue, context);
				}
				// A second companion under key + "_02" filters by weekday; without a template it
				// starts inactive with a fresh WeekDay value and the IN condition.
				if(Calendar.class.isAssignableFrom(fieldValue.getClass()) || Date.class.isAssignableFrom(fieldValue.getClass())){
					currentFilter = null;
					if(templateFilters != null) currentFilter = templateFilters.getFilter(key + WEEK_DAY_POSTFIX); 
					if(currentFilter != null){
						paramValue = currentFilter.getValue();
						active = currentFilter.getActive();
						condition = currentFilter.getCondition();
					} else {
						paramValue = new WeekDay();
						active = false;
						condition = BZConditions.IN;
					}
					// substr slices the stored text into year, month and day, joined with dashes,
					// so SQLite's strftime can parse it; '%w' counts from 0 on Sunday, hence the
					// trailing + 1.
					String weekDayField = objects.getAlias(dbFieldName).concat(".").concat(dbFieldName);
					// weekday number (1..7) of a yyyyMMdd... stored date
					weekDayField = "strftime('%w',substr("+weekDayField+", 1, 4) || '-' || substr("+weekDayField+", 5, 2) || '-' || substr("+weekDayField+", 7, 2)) + 1";
					value = ((WeekDay)paramValue).getTypeTitle(context);
					// The whole expression becomes the field name and the alias is empty, so
					// getConditions writes it as it is, with no alias prefix.
					addFilter(key + WEEK_DAY_POSTFIX, value, weekDayField, "", active, condition, paramValue, context);
				}
			}
		}
		// Types implementing BZExchangeable add their own filters to this set at this point, after
		// the field filters exist.
		if(BZExchangeable.class.isAssignableFrom(object.getClass())) ((BZExchangeable)object).addFilterFields(context, this, objects, templateFilters);
		//restore filters not related to the object's fields
		BZFilter f;
		// recreate restores every template filter this set lacks, but only those that the object's
		// setupAdditionalFilter accepts.
		if(recreate){
			if(templateFilters != null){
				for(BZFilter filter1:templateFilters.getFilters()){
					f = getFilter(filter1.getKey());
					if(f == null){
						if(object.setupAdditionalFilter(context, filter1, templateFilters, objects)) addFilter(filter1);
					}
				}	        
			}
		} else {
			// Otherwise only ID filters (keys starting with "#mId") bound to this object's ID
			// column, and "#Virtual_" filters, are carried over from the template.
			if(templateFilters != null){
				String filterKey;
				String idFieldName;
				for(BZFilter filter1:templateFilters.getFilters()){
					filterKey = filter1.getKey();
					if(filterKey.startsWith("#mId")){
						idFieldName = filter1.getFieldName();
						if(idFieldName != null && idFieldName.equals(object.getIdFieldName()) && getFilter(filterKey) == null) addFilter(filter1);
						break;
					}
					if(filterKey.startsWith("#Virtual_") && getFilter(filterKey) == null) addFilter(filter1);
				}	        
			}
		}
		// Read-only fields get filters with the alias AGGREGATE, which getConditions writes only
		// when asked for the aggregate part. Without a template they start inactive, with EQUAL
		// and the field's current value.
		if(object.addReadOnlyFieldsOnFilterInitialization()){
	    	String realKey;
	    	BZFilter templateFilter;
	    	for(Map.Entry<String, String> currentField:fields.entrySet()){
	    		realKey = currentField.getKey();
	    		dbFieldName = object.getReadOnlyDBFieldName(realKey);
	    		if(dbFieldName == null || dbFieldName.isEmpty()) continue;
	    		paramValue = object.getFieldValue(realKey);
	    		active = false;
	    		condition = BZConditions.EQUAL;
				templateFilter = null;
	    		if(templateFilters != null) templateFilter = templateFilters.getFilter(realKey);
	    		if(templateFilter != null){
		    		paramValue = templateFilter.getValue();
		    		active = templateFilter.getActive();
		    		condition = templateFilter.getCondition();
	    		}
	    		addFilter(realKey, currentField.getValue(), dbFieldName, BZFilter.AGGREGATE, active, condition, paramValue, context);
	    	}
		}
	}
	
	/**
	 * Reads the two counted lists and then the bundle, in writeToParcel's order; a bundle without
	 * sections leaves the sections unset.
	 */
	private void init(Parcel in){
		int len = in.readInt();
		BZFilter filter;
		for(int i=0; i<len;i++){
			filter = (BZFilter)in.readParcelable(BZFilter.class.getClassLoader());
			mFilters.add(filter);
		}
		len = in.readInt();
		for(int i=0; i<len;i++){
			filter = (BZFilter)in.readParcelable(BZFilter.class.getClassLoader());
			mDefaultValues.add(filter);
		}
		Bundle bundle = in.readBundle();
		HashMap<String, String> sections = (HashMap<String, String>)bundle.getSerializable("sections");
		if(sections != null) setSections(sections);
	}
	
	/**
	 * Removes the first default value with this key, if there is one.
	 */
	public void deleteDefaultValue(String key){
		BZFilter filter = getDefaultValue(key);
		if(filter != null) mDefaultValues.remove(filter);
	}

	public BZFilter getDefaultValue(String key){
		for(BZFilter filter:mDefaultValues){
			if(filter.getKey().equals(key)) return filter;
		}
		return null;
	}

	/**
	 * Linear scan that returns the first filter with an equal key, or null.
	 */
	public synchronized BZFilter getFilter(String key){
		BZFilter defaultFilter = null;
		for(BZFilter filter:mFilters){
			if(filter.getKey().equals(key)){
				defaultFilter = filter;
				break;
			}
		}
		return defaultFilter;
	}

    /**
     * Edit mode lists every query filter, and any other mode lists only the active ones. Both skip
     * entries marked DEFAULT_VALUE and map each filter's key to its name as a label.
     */
    @Override
    protected void initFields(Context context, String mode, LinkedHashMap<String, String> fields){
		fields.clear();
		if(mode.equals("edit")){
	    	for(BZFilter filter:mFilters){
	    		if(!filter.getCondition().equals(BZFilter.DEFAULT_VALUE)) fields.put(filter.getKey(), filter.getName());
	    	}
		} else {
	    	for(BZFilter filter:mFilters){
	    		if((!filter.getCondition().equals(BZFilter.DEFAULT_VALUE))&&(filter.getActive())) fields.put(filter.getKey(), filter.getName());
	    	}
		}
    }  

	/**
	 * Field values are the filter values, so editing this object through the BZEditable machinery
	 * edits filter values by key; unknown keys read as null.
	 */
	@Override
	protected Object getAbstractFieldValue(String key) {
		BZFilter filter = getFilter(key);
		return filter != null?filter.getValue():null;
	}
	
	/**
	 * The type is taken from the current value, so a null value gives a null type.
	 */
	@Override
	protected Class<?> getAbstractFieldType(String key) {
		Object value = getAbstractFieldValue(key);
		return value != null?value.getClass():null;
	}

	/**
	 * Unknown keys are ignored, and the active flag is left alone, unlike in
	 * setFieldValueAndActivate.
	 */
	@Override
	protected void setAbstractFieldValue(String key, Object value) {
		BZFilter filter = getFilter(key);
		if(filter != null) filter.setValue(value);
	}

	/**
	 * Sets the value and also switches the filter on; unknown keys are ignored.
	 */
	public void setFieldValueAndActivate(String key, Object value){
		BZFilter filter = getFilter(key);
		if(filter != null){
			filter.setValue(value);
			filter.setActive(true);
		}		
	}
	
	@Override
	protected int getAbstractFieldsCount() {
		return mFilters.size();
	}

	/**
	 * Appends the extra condition with AND. Example: base "a" and extra "b" give "a AND b", and
	 * base "" gives "b". A null or empty extra returns the base unchanged.
	 */
	public String getConditions(Context context, boolean emptyAlias, String aggregateCondition){
		String res = getConditions(context, emptyAlias);
		if((aggregateCondition != null) && (!aggregateCondition.isEmpty())){
			if(!res.isEmpty()) res += " AND ";
			res += aggregateCondition; 
		}
		return res;
	}
	
	public String getConditions(Context context, boolean emptyAlias){
		return getConditions(context, emptyAlias, false);
	}
	
	/**
	 * Builds one clause per qualifying filter and joins the clauses with AND. getAggregate true
	 * keeps only filters whose alias is AGGREGATE and false keeps the rest, so one set yields two
	 * disjoint condition strings.
	 */
	public String getConditions(Context context, boolean emptyAlias, boolean getAggregate){
		StringBuilder res = new StringBuilder();
		String condition;
		String filedName;
		String tableAlias;
		Object value;
		Class<?> type;
		for(BZFilter filter:mFilters){
        	// Filters are skipped, in this order, for a default-value marker, the wrong aggregate
        	// group, an inactive flag, an empty field name, or isActiveInContext returning false;
        	// a null from isActiveInContext counts as active.
        	if(filter.getCondition().equals(BZFilter.DEFAULT_VALUE)) continue;
        	if(getAggregate != BZFilter.AGGREGATE.equals(filter.getTableAlias())) continue;
        	if(!filter.getActive()) continue;
        	filedName = filter.getFieldName();
        	if((filedName == null) || (filedName.isEmpty())) continue;
        	if((filter.isActiveInContext() != null)&&(filter.isActiveInContext() == false)) continue;
        	if(res.length() > 0) res.append(" AND ");
        	condition = filter.getCondition();
        	value = filter.getValue();
        	type = value.getClass();
        	// A String value under LIKE or NOT LIKE expands into case variants taken from
        	// BZConditions; every other case gets null and takes the single-clause branch.
        	String[] filterValues = getCaseInsensitiveOptions(condition, value, type);
        	if(filterValues != null){
        		res.append("(");
        		int itemsCount = 0;
        		for(String filterValue : filterValues){
        			// LIKE variants are joined with OR, so a match in any case passes; NOT LIKE
        			// variants are joined with AND, so no case may match. Example: two variants
        			// under LIKE give a bracketed "X OR Y".
        			if(itemsCount > 0){
        				if(condition.equals(BZConditions.LIKE)){
        					res.append(" OR ");
        				} else {
        					res.append(" AND ");
        				}
        			}
        			res.append(BZConditions.getFieldsFirstSurround(condition));
        			// The alias prefix is written only when the alias is non-empty and emptyAlias
        			// is true.
        			if(!filter.getTableAlias().isEmpty() && (emptyAlias == true)){
        				res.append(filter.getTableAlias());
        				res.append(".");
        			}
        			res.append(filter.getFieldName());
        			res.append(BZConditions.getFieldsLastSurround(condition));
        			res.append(" ");
        			res.append(condition);
        			res.append(" ");
        			res.append(BZConditions.getConditionsQuote(condition));
        			res.append(BZConditions.getConditionsFirstSurround(condition));
        			// The case variants already have their double quotes doubled.
        			res.append(filterValue);
        			res.append(BZConditions.getConditionsLastSurround(condition));
        			res.append(BZConditions.getConditionsQuote(condition));
        			itemsCount++;
        		}
        		res.append(")");
        	} else {
	        	// Remembers where this clause starts, so the mParent NOT IN case below can insert
	        	// an opening bracket before it.
	        	int filterStart = res.length();
	        	res.append(BZConditions.getFieldsFirstSurround(condition));
	        	tableAlias = filter.getTableAlias();
	        	if(!tableAlias.isEmpty() && (emptyAlias == true)){
	        		res.append(filter.getTableAlias());
	        		res.append(".");
	        	}
	        	res.append(filter.getFieldName());
	        	res.append(BZConditions.getFieldsLastSurround(condition));
	        	res.append(" ");
	        	res.append(condition);
	        	res.append(" ");
	        	
	        	// String values go through quoteLiteral between the condition's quote and surround
	        	// marks; numbers are written bare, and booleans as 1 or 0.
	        	if(String.class.isAssignableFrom(type)){
	            	res.append(BZConditions.getConditionsQuote(condition));
	            	res.append(BZConditions.getConditionsFirstSurround(condition));
	            	res.append(quoteLiteral(value.toString()));
	            	res.append(BZConditions.getConditionsLastSurround(condition));
	            	res.append(BZConditions.getConditionsQuote(condition));
	        	} else if(Integer.class.isAssignableFrom(type)) res.append(value.toString());
	        	else if(Long.class.isAssignableFrom(type)) res.append(value.toString());
	        	else if(Double.class.isAssignableFrom(type)) res.append(value.toString());
	        	else if(BZDoubleRange.class.isAssignableFrom(type)) res.append(((BZDoubleRange)value).toSQLCondition());
	        	else if(Boolean.class.isAssignableFrom(type)) res.append(((Boolean)value)?1:0);
	        	else if(Calendar.class.isAssignableFrom(type)) {
	        		// Written as epoch milliseconds or as a yyyyMMddHHmmss number, depending on
	        		// the filter's isTimeInMillis flag.
	        		if(filter.isTimeInMillis()){
		        		res.append(((Calendar)value).getTimeInMillis());
	        		} else {
	        			res.append(getDateFormat().format(((Calendar)value).getTime()));
	        		}
	        	}
	        	else if(Date.class.isAssignableFrom(type)) {
	        		if(filter.isTimeInMillis()){
		        		res.append(((Date)value).getTime());
	        		} else {
	        			res.append(getDateFormat().format(((Date)value)));
	        		}
	        	}
	        	else if(BZObject.class.isAssignableFrom(type)){
	            	// Object values are written as IDs inside the condition's surround marks.
	            	res.append(BZConditions.getConditionsFirstSurround(condition));
		     		// Tree objects under IN or NOT IN expand to their child IDs. A NOT IN on
		     		// mParent also matches rows whose parent is NULL; the two are bracketed so the
		     		// OR does not override the other conditions.
		     		if(BZTreeObject.class.isAssignableFrom(type) && ((condition.equals(BZConditions.IN))||(condition.equals(BZConditions.NOT_IN)))){
		     			// getMultiObjectChildrenIds is told whether the filter is on mParent, and
		     			// the IDs it returns stand in for the object's own IDs.
		     			boolean isParentField = filter.getKey().equals("mParent");
		     			res.append(((BZTreeObject)value).getMultiObjectChildrenIds(context, isParentField, true));
		     			res.append(BZConditions.getConditionsLastSurround(condition));
		     			if((isParentField)&&(condition.equals(BZConditions.NOT_IN))){
		     				res.insert(filterStart, "(");
		     				res.append(" OR ");
		     				if(!tableAlias.isEmpty() && (emptyAlias == true)){
		     					res.append(tableAlias);
		     					res.append(".");
		     				}
		     				res.append(filter.getFieldName());
		     				res.append(" IS NULL)");
		     			}
		     		} else {
		     			// Any other object, or a tree object under a condition other than IN and
		     			// NOT IN, contributes the IDs from getIDs.
		     			res.append(((BZObject)value).getIDs());
		     			res.append(BZConditions.getConditionsLastSurround(condition));
		     		}
	        	}
        	}
		}
		return res.toString();
	}

	/**
	 * Doubles the double quotes the value is written between, so a"b becomes a""b. Null stays
	 * null.
	 */
	private static String quoteLiteral(String text) {
		return text == null ? null : text.replace("\"", "\"\"");
	}

	/**
	 * Returns null for anything except a String value under LIKE or NOT LIKE.
	 */
	private String[] getCaseInsensitiveOptions(String condition, Object value, Class<?> type) {
		if((condition.equals(BZConditions.LIKE)) || (condition.equals(BZConditions.NOT_LIKE)))
			if((String.class.isAssignableFrom(type)))
				return BZConditions.getCaseInsensitiveOptions(value.toString());
		return null;
	}

	/**
	 * Returns the default when the key is missing or inactive; otherwise it returns the value cast
	 * to Calendar.
	 */
	public Calendar getActiveCalendarValue(String key, Calendar defaultValue){
		BZFilter filter = getFilter(key);
    	if((filter != null)&&(filter.getActive())) return (Calendar)filter.getValue();
    	return defaultValue;
	}
	
	/**
	 * Renders the active value as text in the same form getConditions uses: booleans as 1 or 0,
	 * dates as yyyyMMddHHmmss, and any other class as a BZObject's IDs. Missing or inactive keys
	 * return the default.
	 */
	public String getActiveFilterValue(String key, String defaultValue){
		BZFilter filter = getFilter(key);
    	if((filter != null)&&(filter.getActive())){
    		Object value = filter.getValue();
    		Class<?> type = value.getClass();
        	if(String.class.isAssignableFrom(type)) defaultValue = value.toString();
        	else if(Integer.class.isAssignableFrom(type)) defaultValue = value.toString();
        	else if(Long.class.isAssignableFrom(type)) defaultValue = value.toString();
        	else if(Double.class.isAssignableFrom(type)) defaultValue = value.toString();
        	else if(Boolean.class.isAssignableFrom(type)) defaultValue = String.valueOf(((Boolean)value)?1:0);
        	else if(Calendar.class.isAssignableFrom(type)) defaultValue = getDateFormat().format(((Calendar)value).getTime());
        	else if(Date.class.isAssignableFrom(type)) defaultValue = getDateFormat().format(((Date)value));
        	else defaultValue = ((BZObject)value).getIDs();    
    	}
    	return defaultValue;
	}

	/**
	 * String, Double, Boolean and date values leave the default in place. An Integer or Long is
	 * returned as a long, and a BZObject gives its ID, or its first listed ID when that ID is zero
	 * or negative.
	 */
	public long getActiveFilterLongValue(String key, long defaultValue){
		BZFilter filter = getFilter(key);
    	if((filter != null)&&(filter.getActive())){
    		Object value = filter.getValue();
    		Class<?> type = value.getClass();
        	if(!String.class.isAssignableFrom(type)){
	        	if(Integer.class.isAssignableFrom(type)) defaultValue = ((Integer)value).longValue();
	        	else if(Long.class.isAssignableFrom(type)) defaultValue = (Long)value;
	        	else if(!Double.class.isAssignableFrom(type) && !Boolean.class.isAssignableFrom(type)
	        			&& !Calendar.class.isAssignableFrom(type) && !Date.class.isAssignableFrom(type)){
	        		BZObject bzobject = (BZObject)value;
	        		defaultValue = bzobject.getID();
	        		if(defaultValue <= 0) defaultValue = bzobject.getFirstOfIDs();
	        	}
        	}
    	}
    	return defaultValue;
	}

	/**
	 * Editing a field switches its filter on, and the adapter refreshes the field's parent view
	 * only when the flag actually changed.
	 */
	@Override
	public void afterFieldChanged(BZEditableAdapter adapter, String fieldKey) {
		BZFilter filter = getFilter(fieldKey);
		if(!filter.getActive()){
			filter.setActive(true);
			adapter.updateFieldsParentView(fieldKey, filter);
		}
	}

	/**
	 * Returns the previous value of the flag, or false when the key is unknown.
	 */
	public boolean setActive(String key, boolean active){
		boolean res = false;
		BZFilter filter = getFilter(key);
		if(filter != null){
			res = filter.getActive();
			filter.setActive(active);
		}
		return res;
	}

	/**
	 * A string that is not a JSON array leaves the filters unchanged. Otherwise all filters are
	 * replaced by the entries that parse, and entries that fail are skipped. Default values and
	 * sections are not touched.
	 */
	public void fromString(String value){
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(value);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(jsonArray == null) return;
		mFilters.clear();
		for(int i=0; i<jsonArray.length(); i++){
			JSONObject jObject = null;
			try {
				jObject = jsonArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(jObject == null) continue;
			BZFilter filter = null;
			try {
				filter = new BZFilter(jObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(filter == null) continue;
			mFilters.add(filter);			
		}
	}

	/**
	 * Returns null if building the JSON fails.
	 */
	@Override
	public String toString(){
		String res = null;
		try {
			res = toJSONArray().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Filters whose toJSON returns null are left out, so fromString on the result restores only
	 * the rest.
	 */
	public JSONArray toJSONArray() throws JSONException{
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject;
		for(BZFilter filter:mFilters){
			jsonObject = filter.toJSON();
			if(jsonObject != null) jsonArray.put(jsonObject);
		}
		return jsonArray;
	}
	
	/**
	 * Joins the names of active filters with "; ", leaving out the date range pair. Example:
	 * active filters named A and B give "A; B".
	 */
	public String getName(){
		StringBuilder res = new StringBuilder();
		for(BZFilter filter:mFilters){
        	if(filter.getActive() && !filter.getKey().equals("mDateTime") && !filter.getKey().equals("mDateTime_01")){
        		if(res.length() > 0) res.append("; ");
        		res.append(filter.getName());
        	}
		}
		return res.toString();
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match init(Parcel): the filter count and items, the default-value count
	 * and items, then a bundle holding the sections map.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mFilters.size());
		for (BZFilter filter : mFilters) {
			dest.writeParcelable(filter, 0);
		}
		dest.writeInt(mDefaultValues.size());
		for (BZFilter filter : mDefaultValues) {
			dest.writeParcelable(filter, 0);
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("sections", getSections());
		dest.writeBundle(bundle);
	}

	@Override
	public int getTypeTitleId() {
		return R.string.menu_filter;
	}

	/**
	 * Copies one filter's state by key, and only when both sets have that key.
	 */
	public void copyFrom(BZFilters filters, String filterKey) {
		BZFilter currentFilters = filters.getFilter(filterKey); 
		if(currentFilters != null){
			BZFilter myFilter = getFilter(filterKey); 
			if(myFilter != null) myFilter.copyFrom(currentFilters);
		}
	}

	/**
	 * When this set lacks the key, the result is true only if the other set lacks it too;
	 * otherwise valueEquals decides.
	 */
	public boolean filterEquals(BZFilters oldFilters, String filterKey) {
		BZFilter myFilter = getFilter(filterKey); 
		BZFilter oldFilter = oldFilters.getFilter(filterKey);
		if(myFilter == null){
			return myFilter == oldFilter;
		}
		return myFilter.valueEquals(oldFilter);
	}

	/**
	 * Unknown keys count as inactive.
	 */
	public boolean isActive(String filterKey) {
		BZFilter filter = getFilter(filterKey);
		return filter != null?filter.getActive():false;
	}

	public void setCustomOrder(String customOrder) {
		mCustomOrder = customOrder;
	}
	
	public String getCustomOrder(){
		return mCustomOrder;
	}

	/**
	 * For the mParent key, adds an active EQUAL filter on mIsParent with the value true unless the
	 * given set already has an mParent filter. A null set is replaced by a new one.
	 */
	@Override
	protected BZFilters improveParentFilters(DatabaseHelper dbh, String filterKey, BZFilters filters) {
		if(filterKey.equals("mParent")){
			if(filters == null) filters = new BZFilters();
			if(filters.getFilter(filterKey) == null){
				filters.addFilter("mIsParent", true, BZConditions.EQUAL, true);
			}
		}
		return filters;
	}

	@Override
	public int getSectionLayoutId() {
		return R.layout.filterseditor_captionitem;
	}

	/**
	 * Returns false for every key.
	 */
	@Override
	public boolean isIconField(String key) {
		return false;
	}

}
