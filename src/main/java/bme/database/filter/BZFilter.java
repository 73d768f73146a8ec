/*
 * Models one query filter: a key, a display name, a column name, a table alias, an active flag, a
 * condition code and a typed value, which can be saved to JSON and to an Android Parcel and
 * rebuilt from either. The copy, JSON and Parcel constructors each read a value class name and
 * branch on it. BZObject values are re-created by reflection and carry only their ID list,
 * Calendar and Date values travel as epoch milliseconds, and other types are stored directly.
 * writeToParcel and the Parcel constructor must keep the same field order. getChipName turns the
 * value and condition into styled chip text, loading named objects through the given
 * DatabaseHelper.
 */
package bme.database.filter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BZFilter implements Parcelable {
    public static String DEFAULT_VALUE = "DV";
    public static String DEFAULT_VALUE_USER_MODIFIED = "DV-UM";
    public static String AGGREGATE = "#AGGREGATE";

    private String mKey;
    private String mName;
    private String mFieldName;
    private String mTableAlias;
    private String mCondition;
    /**
     * The runtime class of this value decides how it is serialized, copied, combined, tested for
     * emptiness and labelled; it may be null.
     */
    private Object mValue;
    private Context mContext = null;

    /**
     * Boxed flag; writeToParcel stores it as the int 1 or 0.
     */
    private Boolean mActive;

    /**
     * No constructor sets this field, and JSON, Parcel, copyFrom and the copy constructor do not
     * carry it, so it stays null until setActiveInContext is called.
     */
    private Boolean mActiveInContext;

    public BZFilter(String key, String name, String fieldName, String tableAlias, Boolean active, String condition, Object value) {
        mKey = key;
        mName = name;
        mFieldName = fieldName;
        mTableAlias = tableAlias;
        mActive = active;
        mCondition = condition;
        mValue = value;
        mContext = null;
    }

    /**
     * Same as the constructor above, but it also keeps the given Context.
     */
    public BZFilter(String key, String name, String fieldName, String tableAlias, Boolean active, String condition, Object value, Context context) {
        mKey = key;
        mName = name;
        mFieldName = fieldName;
        mTableAlias = tableAlias;
        mActive = active;
        mCondition = condition;
        mValue = value;
        mContext = context;
    }

    /**
     * Builds a blank filter of the same shape as the source. Key, names, alias and condition are
     * copied, active is forced to false, and the value becomes a fresh default of the source
     * value's class. The source value must be non-null, because getValueClassName dereferences it.
     */
    public BZFilter(BZFilter filter) {
        mKey = filter.getKey();
        mName = filter.getName();
        mFieldName = filter.getFieldName();
        mTableAlias = filter.getTableAlias();
        mActive = false;
        mCondition = filter.getCondition();
        // If the class cannot be loaded, the stack trace is printed and mValue stays null.
        String valueClassName = filter.getValueClassName();
        Class<?> valueClass = null;
        try {
            valueClass = Class.forName(valueClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (valueClass != null) {
            // BZObject is tested first, so BZObject subclasses get a new no-argument instance with
            // no IDs instead of falling through to a later branch.
            if (BZObject.class.isAssignableFrom(valueClass)) {
                try {
                    mValue = valueClass.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (String.class.isAssignableFrom(valueClass)) {
                mValue = "";
            } else if (Integer.class.isAssignableFrom(valueClass)) {
                mValue = 0;
            } else if (Long.class.isAssignableFrom(valueClass)) {
                mValue = 0L;
            } else if (Double.class.isAssignableFrom(valueClass)) {
                mValue = 0.0d;
            } else if (Boolean.class.isAssignableFrom(valueClass)) {
                mValue = false;
            } else if (Calendar.class.isAssignableFrom(valueClass)) {
                // Calendar and Date defaults hold the current time, not zero.
                mValue = Calendar.getInstance();
            } else if (Date.class.isAssignableFrom(valueClass)) {
                mValue = new Date();
            } else {
                // Types without a default share the source's value object by reference.
                mValue = filter.getValue();
            }
        }
    }

    /**
     * Reads the keys written by toJSON. getString, getBoolean and the other getters throw
     * JSONException when a key is missing, so JSON from a filter with a null value, for which
     * toJSON returns null, cannot be read back.
     */
    public BZFilter(JSONObject jsonObject) throws JSONException {
        mKey = jsonObject.getString("mKey");
        mName = jsonObject.getString("mName");
        mFieldName = jsonObject.getString("mFieldName");
        mTableAlias = jsonObject.getString("mTableAlias");
        mActive = jsonObject.getBoolean("mActive");
        mCondition = jsonObject.getString("mCondition");
        String valueClassName = jsonObject.getString("mValueClassName");
        Class<?> valueClass = null;
        try {
            valueClass = Class.forName(valueClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (valueClass != null) {
            if (BZObject.class.isAssignableFrom(valueClass)) {
                try {
                    // The new instance gets its IDs from the string that toJSON produced with
                    // getIDs.
                    mValue = valueClass.newInstance();
                    ((BZObject)mValue).setIDs(jsonObject.getString("mValue"));
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (String.class.isAssignableFrom(valueClass)) {
                mValue = jsonObject.getString("mValue");
            } else if (Integer.class.isAssignableFrom(valueClass)) {
                mValue = jsonObject.getInt("mValue");
            } else if (Long.class.isAssignableFrom(valueClass)) {
                mValue = jsonObject.getLong("mValue");
            } else if (Double.class.isAssignableFrom(valueClass)) {
                mValue = jsonObject.getDouble("mValue");
            } else if (Boolean.class.isAssignableFrom(valueClass)) {
                mValue = jsonObject.getBoolean("mValue");
            } else if (Calendar.class.isAssignableFrom(valueClass)) {
                // The stored long is epoch milliseconds; for example 86400000 gives a Calendar one
                // day after the epoch, in the device's default time zone.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(jsonObject.getLong("mValue"));
                mValue = calendar;
            } else if (Date.class.isAssignableFrom(valueClass)) {
                Date date = new Date();
                date.setTime(jsonObject.getLong("mValue"));
                mValue = date;
            } else {
                // Any unlisted class falls back to the value's string form, so the rebuilt value's
                // type can differ from the saved one.
                mValue = jsonObject.getString("mValue");
            }
        }
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing either method alone
     * misaligns every later read.
     */
    public BZFilter(Parcel in) {
        mKey = in.readString();
        mName = in.readString();
        mFieldName = in.readString();
        mTableAlias = in.readString();
        mActive = (in.readInt() == 1);
        mCondition = in.readString();
        String valueClassName = in.readString();
        Class<?> valueClass = null;
        try {
            // A null class name means writeToParcel had a null value; the else branch then reads
            // the null written after it, keeping the parcel position aligned.
            if (valueClassName != null) {
                valueClass = Class.forName(valueClassName);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (valueClass != null) {
            if (BZObject.class.isAssignableFrom(valueClass)) {
                try {
                    // The ID string read here is the one writeToParcel wrote with getIDs, right
                    // after the class name.
                    mValue = valueClass.newInstance();
                    ((BZObject)mValue).setIDs(in.readString());
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (Calendar.class.isAssignableFrom(valueClass)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(in.readLong());
                mValue = calendar;
            } else {
                // Integer, String, Double, Date and similar values use Parcel's generic readValue,
                // which pairs with writeValue in writeToParcel.
                mValue = in.readValue(valueClass.getClassLoader());
            }
        } else {
            mValue = in.readValue(null);
        }
    }

    public String getKey() {
        return mKey;
    }

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public void setFieldName(String value) {
        mFieldName = value;
    }

    public synchronized Boolean getActive() {
        return mActive;
    }

    public void setActive(Boolean value) {
        mActive = value;
    }

    public String getCondition() {
        return mCondition;
    }

    public String getConditionPresentation(Context context) {
        // The condition code is turned into readable text by BZConditions.
        return BZConditions.getPresentation(context, mCondition);
    }

    public void setCondition(String value) {
        mCondition = value;
    }

    /**
     * Returns null when there is no value; getValueClassName below does no null check, so callers
     * must ensure a value is present.
     */
    public Class<?> getValueClass() {
        if (mValue != null) {
            return mValue.getClass();
        }
        return null;
    }

    public String getValueClassName() {
        return mValue.getClass().getName();
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    public void setTableAlias(String tableAlias) {
        mTableAlias = tableAlias;
    }

    public String getTableAlias() {
        return mTableAlias;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns null when the value is null, so a filter without a value produces no JSON. The keys
     * match the field names that the JSON constructor reads back.
     */
    public JSONObject toJSON() throws JSONException {
        if (mValue != null) {
            Class<?> valueClass = mValue.getClass();
            JSONObject result = new JSONObject();

            result.put("mKey", mKey);
            result.put("mName", mName);
            result.put("mFieldName", mFieldName);
            result.put("mTableAlias", mTableAlias);
            result.put("mActive", mActive);
            result.put("mCondition", mCondition);
            result.put("mValueClassName", getValueClassName());
            // BZObject values keep only their ID string, and Calendar and Date keep epoch
            // milliseconds, which mirrors the branches in the JSON constructor.
            if (BZObject.class.isAssignableFrom(valueClass)) {
                result.put("mValue", ((BZObject)mValue).getIDs());
            } else if (Calendar.class.isAssignableFrom(valueClass)) {
                result.put("mValue", ((Calendar)mValue).getTimeInMillis());
            } else if (Date.class.isAssignableFrom(valueClass)) {
                result.put("mValue", ((Date)mValue).getTime());
            } else {
                result.put("mValue", mValue);
            }

            return result;
        }

        return null;
    }

    /**
     * Android uses this factory to rebuild filters and filter arrays from a Parcel, through the
     * Parcel constructor.
     */
    public static final Creator<BZFilter> CREATOR = new Creator<BZFilter>() {
        @Override
        public BZFilter createFromParcel(Parcel in) {
            return new BZFilter(in);
        }

        @Override
        public BZFilter[] newArray(int size) {
            return new BZFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are always written, in the same order the Parcel constructor reads them.
        dest.writeString(mKey);
        dest.writeString(mName);
        dest.writeString(mFieldName);
        dest.writeString(mTableAlias);
        dest.writeInt(mActive ? 1 : 0);
        dest.writeString(mCondition);
        // A null value is written as a null class name followed by a null value, so the reader
        // always consumes two entries.
        if (mValue != null) {
            dest.writeString(getValueClassName());

            Class<BZObject> bzObjectClass = BZObject.class;
            Class<?> valueClass = mValue.getClass();
            // Only the IDs of a BZObject go into the parcel, and the reader re-creates the object
            // by class name.
            if (bzObjectClass.isAssignableFrom(valueClass)) {
                dest.writeString(((BZObject)mValue).getIDs());
            } else if (Calendar.class.isAssignableFrom(valueClass)) {
                dest.writeLong(((Calendar)mValue).getTimeInMillis());
            } else {
                dest.writeValue(mValue);
            }
        } else {
            dest.writeString(null);
            dest.writeValue(null);
        }
    }

    /**
     * Overwrites this filter with the other's fields, including its active flag. The value is the
     * same object reference, so changes to a shared BZObject show in both filters. The Context and
     * mActiveInContext are left unchanged.
     */
    public void copyFrom(BZFilter other) {
        mKey = other.getKey();
        mName = other.getName();
        mFieldName = other.getFieldName();
        mTableAlias = other.getTableAlias();
        mActive = other.getActive();
        mCondition = other.getCondition();
        mValue = other.getValue();
    }

    /**
     * Merges a new value into this filter. With no current value the object is adopted as is.
     * Calendar and Date inputs are ignored. A BZObject value gains the ID of a BZObject or a Long;
     * for example combineWith(5L) adds ID 5. Any other input leaves a BZObject value unchanged and
     * replaces a non-BZObject value. The object must be non-null once a value is set, because its
     * class is read.
     */
    public void combineWith(Object object) {
        if (mValue == null) {
            mValue = object;
            return;
        }

        Class<?> objectClass = object.getClass();
        if (Calendar.class.isAssignableFrom(objectClass) || Date.class.isAssignableFrom(objectClass)) {
            return;
        }

        if (BZObject.class.isAssignableFrom(mValue.getClass())) {
            if (BZObject.class.isAssignableFrom(objectClass)) {
                ((BZObject)mValue).addToIDs(((BZObject)object).getID());
            } else if (Long.class.isAssignableFrom(objectClass)) {
                ((BZObject)mValue).addToIDs((long)object);
            }
        } else {
            mValue = object;
        }
    }

    public boolean isTimeInMillis() {
        // Decided only by the column name: a name containing "InMillis", such as "startInMillis",
        // gives true, and a null name gives false.
        return mFieldName != null ? mFieldName.contains("InMillis") : false;
    }

    public Boolean isActiveInContext() {
        return mActiveInContext;
    }

    public void setActiveInContext(Boolean activeInContext) {
        mActiveInContext = activeInContext;
    }

    /**
     * A null value and a BZObject without IDs count as empty; so do an empty String and a Double
     * or Integer equal to 0. A Boolean is never empty, so false still counts as a set filter.
     */
    public boolean isEmpty() {
        if (mValue != null) {
            Class<?> valueClass = mValue.getClass();
            if (BZObject.class.isAssignableFrom(valueClass)) {
                return !((BZObject)mValue).hasIDs();
            } else if (Boolean.class.isAssignableFrom(valueClass)) {
                return false;
            } else if (String.class.isAssignableFrom(valueClass)) {
                return ((String)mValue).isEmpty();
            } else if (Double.class.isAssignableFrom(valueClass)) {
                return (double)mValue == 0;
            } else if (Integer.class.isAssignableFrom(valueClass)) {
                return (int)mValue == 0;
            } else {
                // values of any other type count as empty
                return true;
            }
        }

        return true;
    }

    /**
     * Builds text made of the icon string, then a space and the title when the title is non-empty.
     * Only the first str.length() characters get the icon font and the secondary text colour. For
     * example, a one-character icon with title "Cash" gives six characters, with both spans
     * covering index 0 to 1.
     */
    private CharSequence makeIconText(Context context, String str, String title, String iconFontName) {
        Typeface font = BZAssetManager.createTypeface(context, iconFontName);
        int fontLength = str.length();
        String totalText = !title.isEmpty() ? str.concat(" ").concat(title) : str;
        Spannable spannableName = new SpannableString(totalText);

        spannableName.setSpan(new BZTypefaceSpan(font), 0, fontLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableName.setSpan(new ForegroundColorSpan(BZAppColors.SECONDARY_TEXT_COLOR), 0, fontLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableName;
    }

    /**
     * Picks the chip label from the value, falling back to the filter name. Named objects are
     * loaded from the database, so this can run queries. A Boolean value or a non-positive
     * condition then gets an icon prefix from makeIconText.
     */
    public CharSequence getChipName(DatabaseHelper helper) {
        String chipName = getName();
        boolean isBoolean = false;

        if (mValue != null) {
            Class<BZNamedObject> namedObjectClass = BZNamedObject.class;
            Class<?> valueClass = mValue.getClass();
            if (namedObjectClass.isAssignableFrom(valueClass)) {
                BZNamedObject namedObject = (BZNamedObject)mValue;
                // A value with an ID list is resolved through selectIDs and takes that object's
                // name. A single positive ID is loaded as a named object and shown by its flex
                // long name. Otherwise the chip shows the empty-set sign followed by the filter
                // name in brackets.
                if (namedObject.hasIDs()) {
                    namedObject.selectIDs(helper);
                    chipName = namedObject.getName();
                } else if ((namedObject.getID() > 0)) {
                    namedObject.selectAsNamedObject(helper, namedObject.getID());
                    chipName = ((BZNamedObject)mValue).getFlexLongName(helper.getContext());
                } else {
                    chipName = "∅" + " (" + getName() + ")";
                }
            } else if (Boolean.class.isAssignableFrom(valueClass)) {
                isBoolean = true;
            } else if (String.class.isAssignableFrom(valueClass)) {
                if (((String)mValue).isEmpty()) {
                    chipName = "∅" + " (" + getName() + ")";
                } else {
                    chipName = (String)mValue;
                }
            } else if (Double.class.isAssignableFrom(valueClass)) {
                // Numbers show with the filter name, for example a value of 2.5 with name "Amount"
                // gives "2.5 (Amount)".
                chipName = mValue + " (" + getName() + ")";
            } else if (Integer.class.isAssignableFrom(valueClass)) {
                chipName = mValue + " (" + getName() + ")";
            }
        }

        CharSequence result = chipName;
        if (isBoolean) {
            boolean boolValue = (Boolean)mValue;
            // A NOT_EQUAL condition flips the shown state, so "not equal to true" appears as
            // unchecked.
            if (BZConditions.NOT_EQUAL.equals(mCondition)) {
                boolValue = !boolValue;
            }
            // checked / unchecked box glyphs of the icon font
            if (boolValue) {
                result = makeIconText(helper.getContext(), "\uf046", chipName, BZAssetManager.AWESOME_FONT);
            } else {
                result = makeIconText(helper.getContext(), "\uf096", chipName, BZAssetManager.AWESOME_FONT);
            }
        } else if (!BZConditions.isPositive(mCondition)) {
            result = makeIconText(helper.getContext(), BZConditions.getShortPresentation(mCondition), chipName, BZAssetManager.MATH_FONT);
        }

        return result;
    }

    public boolean isBoolean() {
        if (mValue != null) {
            if (Boolean.class.isAssignableFrom(mValue.getClass())) {
                return true;
            }
        }
        return false;
    }

    public void switchCondition() {
        // BZConditions supplies the opposite condition code, so a second call normally restores
        // the first.
        mCondition = BZConditions.getOpposite(mCondition);
    }

    public boolean valueEquals(BZFilter other) {
        if (other == null) {
            return false;
        }

        // Two null values are equal, a null value never equals a non-null one, and otherwise the
        // value class's own equals decides. A null other filter gives false.
        return (mValue == null) ? (mValue == other.getValue()) : mValue.equals(other.getValue());
    }
}
