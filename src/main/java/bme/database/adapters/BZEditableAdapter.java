/*
 * Builds and drives the editor form for one BZEditable object. Each row is inflated from the
 * object's field list, and its value widget is chosen by the field's runtime type and by the
 * object's per-field predicates (sound, icon, tagged, color, virtual and so on). Every row is
 * registered in mFieldsLayoutMap and every value widget in mFieldsViewsMap, so later calls such as
 * updateFieldsView, showSummary, setErrorForFieldsView or filterViews can find them by field name.
 * User edits come back through the inner listener classes. Each writes the value with
 * setFieldValue and then calls addUserModifiedFieldName, which marks the field, recolors it and
 * lets the object react in afterFieldChanged, with mAfterFieldChangedStarted guarding against
 * re-entry. The DatabaseHelper created in the constructor is shared with the spinners and closed
 * by onDestroy.
 */
package bme.database.adapters;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.ProActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.database.contentobjects.TaggableShortMessages;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZIconObject;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.Sortings;
import bme.ui.calendar.BaseDatesRangeSpinner;
import bme.ui.calendar.CalendarSpinner;
import bme.ui.calendar.DateViewPager;
import bme.ui.objectview.ContextListener;
import bme.ui.objectview.ObjectSpinner;
import bme.ui.objectview.ObjectsSpinner;
import bme.ui.objectview.SortingsSpinner;
import bme.ui.preferences.AppPreferences;
import bme.ui.spinner.ColorSpinner;
import bme.ui.spinner.DecimalSpinner;
import bme.ui.spinner.FiltersSpinner;
import bme.ui.spinner.IconSpinner;
import bme.ui.spinner.LockPatternSpinner;
import bme.ui.spinner.PermissionListener;
import bme.ui.spinner.RingtoneSpinner;
import bme.ui.spinner.TimeSpinner;
import bme.ui.tagview.EditableTagsView;
import bme.ui.tagview.TagsSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconCheckBox;
import bme.ui.view.IconTextView;
import bme.ui.view.ListViewExtrasLayout;
import bme.ui.view.TaggedTextArray;
import bme.utils.android.BZTheme;
import bme.utils.io.BZProfiles;
import bme.utils.math.BZDoubleRange;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Serves rows to a list through getCount, getItem and getView. The public getView(LayoutInflater,
 * ...) and the getSectionView overloads also let a caller build a row or a section header directly
 * by field name. getItemId returns 0 for every position, so positions are the only way to tell
 * rows apart.
 */
public class BZEditableAdapter extends BaseAdapter {

    /**
     * Holds at most one pending permission callback. A second request made before the result
     * arrives replaces the first, and onRequestPermissionsResult clears it after delivering once.
     */
    protected PermissionListener mPermissionListener;

    private Context mContext;
    private BZEditable mObject;
    private String mActivityID;
    /**
     * Maps a field key to its value widget. Time spinners are stored under "<field>#Time", and
     * icon rows also store their color spinner under the color field's own name. Insertion order
     * is kept, so notifyDataSetChanged and hasFocus visit widgets in creation order.
     */
    private LinkedHashMap<String, View> mFieldsViewsMap;
    /**
     * Maps a field name to the whole inflated row (caption, value, summary, buttons). Summaries,
     * captions and visibility changes are applied through this map, not through mFieldsViewsMap.
     */
    private LinkedHashMap<String, View> mFieldsLayoutMap;
    /**
     * Maps a section name to its header view. If two fields start a section with the same name,
     * the later header replaces the earlier one here.
     */
    private LinkedHashMap<String, View> mSectionsLayoutMap;
    private LayoutInflater mlayoutInflater;
    private BZFilters mParentFilters;
    private PagerAdapter mMasterAdapter;
    private DatabaseHelper mDatabaseHelper;
    private ToProOnCheckedChangeListener mToProOnCheckedChangeListener;
    private ToProOnClickListener mToProOnClickListener;
    /**
     * Re-entry guard for afterFieldChanged. While the object is reacting to one change, it may
     * update other fields through this adapter. Those nested addUserModifiedFieldName calls still
     * mark their fields, but they do not start another afterFieldChanged round.
     */
    private Boolean mAfterFieldChangedStarted;
    /**
     * Cached result of BZProfiles.getPackageId. 0 means not loaded yet, so a lookup that itself
     * returns 0 is repeated on every call.
     */
    private int mPackageId;
    /**
     * Used only for numbers shown in plain text views. DecimalSpinner widgets receive the raw int
     * or double instead.
     */
    private DecimalFormat mDecimalFormat;

    /**
     * Glyph prefixed to the caption or check-box text of fields that isUnavailableField reports
     * for the current package id. ICON_SEMILOCKED plays the same role for isSemiUnavailableField.
     */
    private static String ICON_LOCKED = "\uf023";
    private static String ICON_SEMILOCKED = "\uf13e";

    /**
     * Counter behind getViewId. It starts at 0, so the first id handed out is 1.
     */
    private int mViewId;



    /**
     * Field maps and the helper are created before initializeObject runs, so an override of that
     * method can already use them. The masterAdapter argument is only passed to initializeObject.
     * mMasterAdapter stays null until setMasterAdapter is called.
     */
    public BZEditableAdapter(Context context, BZEditable object, String ActivityID, BZFilters parentFilters, PagerAdapter masterAdapter) {
        super();
        mContext = context;
        mObject = object;
        mFieldsViewsMap = new LinkedHashMap<String, View>();
        mFieldsLayoutMap = new LinkedHashMap<String, View>();
        mSectionsLayoutMap = new LinkedHashMap<String, View>();
        mAfterFieldChangedStarted = false;
        mActivityID = ActivityID;
        mParentFilters = parentFilters;
        // One DatabaseHelper per adapter, handed to object and tags spinners and to the object's
        // own queries. It stays open until onDestroy.
        mDatabaseHelper = new DatabaseHelper(mContext);
        mViewId = 0;

        mDecimalFormat = DecimalSpinner.getDecimalFormat();

        // Called from the constructor, so an override of initializeObject runs before any field of
        // an extending class has been initialized.
        initializeObject(masterAdapter);
    }



    /**
     * Meant to run once rows have been created, so the object can reach views through
     * getFieldsView or getFieldsLayoutView. It does nothing without an object.
     */
    public void afterViewCreate() {
        if(mObject != null) {
            mObject.afterViewCreate(this);
        }
    }

    /**
     * Loads the editable field list for mActivityID into the object. Without an object nothing is
     * loaded, and getCount reports 0 rows.
     */
    protected void initializeObject(PagerAdapter masterAdapter) {
        if(mObject != null) {
            mObject.getEditableFields(mContext, mActivityID);
        }
    }

    /**
     * Closes the shared helper. Spinners that were given it through setDatabaseHelper should not
     * query after this.
     */
    public void onDestroy() {
        mDatabaseHelper.close();
    }

    /**
     * Listeners read mContext when they fire. ContextListener callbacks, toasts, ProActivity.show
     * and permission requests therefore use the context set here from then on.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Pre-increments, so successive calls return 1, 2, 3 and so on. The ids are unique within this
     * adapter, which lets RelativeLayout rules point at a widget, as the icon row does with
     * colorSpinner.getId().
     */
    protected int getViewId() {
        ++mViewId;
        return mViewId;
    }

    /**
     * Registering also applies the modified color right away. A field already in the object's
     * modified list shows as modified the moment its widget is created.
     */
    protected void addFieldsViewsEntry(String fieldName, View view) {
        mFieldsViewsMap.put(fieldName, view);
        setTextColor(fieldName, view);
    }

    /**
     * Recolors a field whose widget was registered earlier. The widget is looked up in
     * mFieldsViewsMap.
     */
    public void setTextColor(String fieldName) {
        setTextColor(fieldName, null);
    }

    /**
     * Acts only when fieldName is in the object's modified list. It colors the value widget (text
     * view, or the current page of a date pager) and then the R.id.field_name caption inside the
     * field's row. When view is null, the registered widget is used.
     */
    private void setTextColor(String fieldName, View view) {
        if(mObject.getModifiedFields().indexOf(fieldName) >= 0) {
            if(view == null) {
                view = mFieldsViewsMap.get(fieldName);
            }
            if(view != null) {
                if(TextView.class.isAssignableFrom(view.getClass())) {
                    ((TextView)view).setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);
                } else if(DateViewPager.class.isAssignableFrom(view.getClass())) {
                    // A date pager has no text of its own. The color goes to the spinner on its
                    // current page, and nothing happens when no page is current.
                    BaseDatesRangeSpinner spinner = ((DateViewPager)view).getCurrentSpinner();
                    if(spinner != null)
                        spinner.setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);
                }
            }
            // The caption lives in the row, not in the value widget, so it is found through
            // mFieldsLayoutMap. This applies even when a widget was passed in.
            view = mFieldsLayoutMap.get(fieldName);
            if(view != null) {
                view = view.findViewById(R.id.field_name);
                if(view != null) {
                    if (TextView.class.isAssignableFrom(view.getClass()))
                        ((TextView) view).setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);
                }
            }
        }
    }

    /**
     * Resolves the field's widget and hands its direct parent to the overridable variant. A field
     * with no registered widget is ignored.
     */
    public void updateFieldsParentView(String fieldName, Object value) {
        View view = mFieldsViewsMap.get(fieldName);
        if(view != null) {
            updateFieldsParentView(view.getParent(), fieldName, value);
        }
    }


    /**
     * Overridable hook. Here it does nothing.
     */
    protected void updateFieldsParentView(ViewParent parent, String fieldName, Object value) {

    }



    /**
     * Pushes a value into the registered widget by its kind: date pager, time spinner, icon check
     * box, or any other text view. A field without a widget, or with another widget kind, is
     * ignored. value must match the widget, for example a Calendar for dates and a Boolean for
     * check boxes.
     */
    public void updateFieldsView(String fieldName, Object value) {
        View view = mFieldsViewsMap.get(fieldName);
        if(view != null) {
            if(DateViewPager.class.isAssignableFrom(view.getClass())) {
                // Only a CalendarSpinner page takes a single date. Other page kinds keep their own
                // range, but the time part below is still updated.
                if(CalendarSpinner.class.isAssignableFrom(((DateViewPager)view).getCurrentSpinner().getClass())) {
                    ((DateViewPager)view).setDate((Calendar) value);
                }
                if(!mObject.isDateOnlyField(fieldName)) {
                    // For a field "Start" this recurses with "Start#Time", so the TimeSpinner
                    // registered under that key receives the same Calendar. Date-only fields
                    // registered no such spinner.
                    updateFieldsView(fieldName + "#Time", value);
                }
            } else if(TimeSpinner.class.isAssignableFrom(view.getClass())) {
                ((TimeSpinner) view).setDate((Calendar) value);
            } else if(IconCheckBox.class.isAssignableFrom(view.getClass())) {
                ((IconCheckBox) view).setChecked((Boolean) value);
            } else if(TextView.class.isAssignableFrom(view.getClass())) {
                // setText calls getClass on value, so null must not reach here for a text widget.
                setText((TextView)view, value);
            }
        }
    }

    /**
     * Overridable hook. Here it does nothing.
     */
    protected void updateView(View fieldView, String fieldName, Object value) {

    }

    /**
     * Enables or disables only the value widget. The caption and the rest of the row are left as
     * they are.
     */
    public void setFieldViewEnabled(String fieldName, boolean enabled) {
        View view = mFieldsViewsMap.get(fieldName);
        if(view != null) {
            view.setEnabled(enabled);
        }
    }



    /**
     * An id of 0 or below clears the error. A positive id shows that string as the widget's error.
     * Non-text widgets are ignored.
     */
    public void setErrorForFieldsView(String fieldName, int errorStringID) {
        View view = mFieldsViewsMap.get(fieldName);
        if(view != null && TextView.class.isAssignableFrom(view.getClass())) {
            TextView textView = (TextView)view;
            if(textView != null) {
                if(errorStringID > 0) {
                    textView.setError(mContext.getText(errorStringID));
                } else {
                    textView.setError(null);
                }
            }
        }
    }

    /**
     * Sets the error text and also toasts it. The toast only appears when the field is not focused
     * and had no error before, so repeating an error on an already-flagged field does not toast
     * again.
     */
    public void setErrorForFieldsView(String fieldName, String errorString, int extraStringID) {
        View view = mFieldsViewsMap.get(fieldName);
        if(view != null && TextView.class.isAssignableFrom(view.getClass())) {
            TextView textView = (TextView)view;

            CharSequence oldError = textView.getError();
            String newError = errorString;
            if(extraStringID > 0) {
                // Example: errorString "Too long" with an extra id whose text is "Max 20" gives
                // the error "Too long\nMax 20".
                newError = errorString.concat("\n").concat(mContext.getString(extraStringID));
            }
            textView.setError(newError);

            // A focused text view already displays its error popup, so the centered long toast is
            // only used to make the error visible for an unfocused field.
            if(!textView.isFocused()) {
                if(oldError == null) {
                    Toast toast = Toast.makeText(mContext, newError, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    /**
     * A positive errorStringID goes through the toasting variant. Anything else clears the error
     * without a toast.
     */
    public void setErrorForFieldsView(String fieldName, int errorStringID, int extraStringID) {
        if(errorStringID > 0)
            setErrorForFieldsView(fieldName, mContext.getString(errorStringID), extraStringID);
        else {
            View view = mFieldsViewsMap.get(fieldName);
            if (view != null && TextView.class.isAssignableFrom(view.getClass())) {
                TextView textView = (TextView) view;
                if (textView != null)
                    textView.setError(null);
            }
        }
    }

    public View getFieldsView(String fieldName) {
        return mFieldsViewsMap.get(fieldName);
    }

    public View getFieldsLayoutView(String fieldName) {
        return mFieldsLayoutMap.get(fieldName);
    }

    /**
     * The view must already have a parent, because that parent is cast and checked. When the
     * parent is a CardView, both card and view are animated, so hiding a field does not leave an
     * empty card behind.
     */
    private void setVisibilityWithDecoration(View view, int visibility) {
        View parentView = (View)view.getParent();
        if(CardView.class.isAssignableFrom(parentView.getClass())) {
            setVisibility(parentView, visibility);
            setVisibility(view, visibility);
        } else {
            setVisibility(view, visibility);
        }
    }

    /**
     * Shows or hides every section header with the scale animation. Field rows are not touched.
     */
    public void setSectionsVisibility(int visibility) {
        for(LinkedHashMap.Entry<String, View> entry : mSectionsLayoutMap.entrySet()) {
            View layout = entry.getValue();
            setVisibilityWithDecoration(layout, visibility);
        }
    }

    /**
     * Fields listed in filter get visibilityToGo, and every other field row is forced visible. A
     * section header stays visible only when a field counted as shown maps to it through
     * getIndirectSectionsName. Example: with filter ["Note"] and GONE, a section whose only field
     * is Note loses its header, while with VISIBLE it keeps it.
     */
    public void setVisibility(ArrayList<String> filter, int visibilityToGo) {
        ArrayList<String> sectionHeaders = new ArrayList<>();

        for(LinkedHashMap.Entry<String, View> entry : mFieldsLayoutMap.entrySet()) {
            View layout = entry.getValue();
            if(filter.contains(entry.getKey())) {
                setVisibilityWithDecoration(layout, visibilityToGo);
                if(visibilityToGo == View.VISIBLE) {
                    String sectionHeader = mObject.getIndirectSectionsName(entry.getKey());
                    if(sectionHeader != null)
                        sectionHeaders.add(sectionHeader);
                }
            } else {
                setVisibilityWithDecoration(layout, View.VISIBLE);
                String sectionHeader = mObject.getIndirectSectionsName(entry.getKey());
                if(sectionHeader != null)
                    sectionHeaders.add(sectionHeader);
            }
        }

        // Headers whose name was not collected above are hidden, so sections with no visible field
        // disappear.
        for(LinkedHashMap.Entry<String, View> entry : mSectionsLayoutMap.entrySet()) {
            View layout = entry.getValue();
            if(sectionHeaders.contains(entry.getKey())) {
                setVisibilityWithDecoration(layout, View.VISIBLE);
            } else {
                setVisibilityWithDecoration(layout, View.GONE);
            }
        }
    }

    /**
     * Case-insensitive substring match on each field's caption. Example: "am" matches a caption
     * "Amount" but not "Date". Matching rows are shown, others hidden, and a section header is
     * kept only when one of its fields matched. filterValue must not be null.
     */
    public void filterViews(String filterValue) {
        ArrayList<String> sectionHeaders = new ArrayList<>();

        String lowerFilterValue = filterValue.toLowerCase();
        for(LinkedHashMap.Entry<String, View> entry : mFieldsLayoutMap.entrySet()) {
            View layout = entry.getValue();
            // The caption comes from getEditableFieldsName with an empty activity id, not from
            // mActivityID.
            if(mObject.getEditableFieldsName(entry.getKey(), "").toLowerCase().contains(lowerFilterValue)) {
                setVisibilityWithDecoration(layout, View.VISIBLE);
                String sectionHeader = mObject.getIndirectSectionsName(entry.getKey());
                if(sectionHeader != null)
                    sectionHeaders.add(sectionHeader);
            } else {
                setVisibilityWithDecoration(layout, View.GONE);
            }
        }

        for(LinkedHashMap.Entry<String, View> entry : mSectionsLayoutMap.entrySet()) {
            View layout = entry.getValue();
            if(sectionHeaders.contains(entry.getKey())) {
                setVisibilityWithDecoration(layout, View.VISIBLE);
            } else {
                setVisibilityWithDecoration(layout, View.GONE);
            }
        }
    }

    /**
     * Reverses filterViews and setVisibility(filter, ...): every header and every field row
     * becomes visible again, with the same animation.
     */
    public void unfilterViews() {
        for(LinkedHashMap.Entry<String, View> entry : mSectionsLayoutMap.entrySet()) {
            View layout = entry.getValue();
            setVisibilityWithDecoration(layout, View.VISIBLE);
        }
        for(LinkedHashMap.Entry<String, View> entry : mFieldsLayoutMap.entrySet()) {
            View layout = entry.getValue();
            setVisibilityWithDecoration(layout, View.VISIBLE);
        }
    }

    /**
     * Marks a field of a nested object, not of mObject, so no recoloring happens here.
     * afterFieldChanged on the nested object runs only when calledFromKeyAdapterOnly is true, and
     * never while another change is being processed.
     */
    public void addNestedModifiedFieldName(BZObject nestedObject, String fieldName, boolean calledFromKeyAdapterOnly) {
        if(fieldName.endsWith("#Time")) {
            // Strips a trailing "#Time" so the real field is marked. "Start#Time" (10 characters)
            // minus 5 gives "Start".
            fieldName = fieldName.substring(0, fieldName.length() - "#Time".length());
        }
        nestedObject.addModifiedField(fieldName);
        if(calledFromKeyAdapterOnly) {
            if (!mAfterFieldChangedStarted) {
                mAfterFieldChangedStarted = true;
                nestedObject.afterFieldChanged(this, fieldName);
                mAfterFieldChangedStarted = false;
            }
        }
    }

    /**
     * Marks an mObject field as modified without recording it as user-modified, then recolors it
     * and lets the object react. Nested calls during afterFieldChanged only mark and recolor.
     */
    public void addNestedModifiedFieldName(String fieldName) {
        if(fieldName.endsWith("#Time")) {
            fieldName = fieldName.substring(0, fieldName.length() - "#Time".length());
        }
        mObject.addModifiedField(fieldName);
        setTextColor(fieldName, null);
        if(!mAfterFieldChangedStarted) {
            mAfterFieldChangedStarted = true;
            mObject.afterFieldChanged(this, fieldName);
            mAfterFieldChangedStarted = false;
        }
    }

    /**
     * Same as the two-argument form, with the widget to recolor found through mFieldsViewsMap.
     */
    public void addUserModifiedFieldName(String fieldName) {
        addUserModifiedFieldName(fieldName, null);
    }

    /**
     * Used by every edit listener. It records the field both as modified and as user-modified,
     * recolors it (the given view, or the registered one when view is null), and runs
     * afterFieldChanged unless a change is already being processed.
     */
    public void addUserModifiedFieldName(String fieldName, View view) {
        if(fieldName.endsWith("#Time")) {
            fieldName = fieldName.substring(0, fieldName.length() - "#Time".length());
        }
        mObject.addModifiedField(fieldName);
        mObject.addUserModifiedField(fieldName);
        setTextColor(fieldName, view);
        if(!mAfterFieldChangedStarted) {
            mAfterFieldChangedStarted = true;
            mObject.afterFieldChanged(this, fieldName);
            mAfterFieldChangedStarted = false;
        }
    }

    /**
     * Overridable hook. It is called at the end of createFieldsLayoutView, only for fields with a
     * non-null value, after the value widget has been wired. Here it does nothing.
     */
    protected void initView(View createdView, String fieldName, Object fieldValue) {
    }

    /**
     * Overridable hook. Here it returns null.
     */
    protected BZObject getEditableObject() {
        return null;
    }

    /**
     * Chooses the row layout. This body returns the string item layout for every field, so every
     * value id that createFieldsLayoutView looks up must exist in whatever layout is returned.
     */
    protected int getLayoutID(Class<?> fieldClass, BZEditable object, String fieldName) {
        return R.layout.objecteditor_stringitem;
    }

    /**
     * A bare text row for list use. The height of 64 and the left padding of 72 are raw pixels,
     * because AbsListView.LayoutParams and setPadding take pixel values.
     */
    public TextView getGenericView() {
        AbsListView.LayoutParams layout = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                64);

        TextView genericView = new TextView(mContext);
        genericView.setLayoutParams(layout);
        genericView.setPadding(72, 0, 0, 0);

        return genericView;
    }

    /**
     * Used only by notifyDataSetChanged, with packed true. Packed dates show abbreviated weekday
     * and month plus the year and no time, while packed false shows only the time. Icon objects
     * keep their icon, and everything else uses toString. value must not be null.
     */
    private void setText(TextView textView, Object value, boolean packed) {
        if(Calendar.class.isAssignableFrom(value.getClass())) {
            if(packed) {
                textView.setText(DateUtils.formatDateTime(mContext, ((Calendar) value).getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH));
            } else {
                textView.setText(DateUtils.formatDateTime(mContext, ((Calendar) value).getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
            }
        } else if(IconTextView.class.isAssignableFrom(textView.getClass()) && BZIconObject.class.isAssignableFrom(value.getClass())) {
            BZIconObject iconObject = (BZIconObject)value;
            ((IconTextView) textView).setIconText(iconObject.getIcon(), iconObject.getIconColor(), 0, iconObject.toString());
        } else {
            textView.setText(value.toString());
        }
    }

    /**
     * Full rendering used by updateFieldsView. Dates include the time, weekday and year. Icon
     * objects show icon, color and text. Numbers go to a DecimalSpinner as raw values or are
     * formatted with mDecimalFormat for plain text. value must not be null.
     */
    private void setText(TextView textView, Object value) {
        if(Calendar.class.isAssignableFrom(value.getClass())) {
            textView.setText(DateUtils.formatDateTime(mContext, ((Calendar) value).getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY));
        } else if(IconTextView.class.isAssignableFrom(textView.getClass()) && BZIconObject.class.isAssignableFrom(value.getClass())) {
            BZIconObject iconObject = (BZIconObject)value;
            ((IconTextView) textView).setIconText(iconObject.getIcon(), iconObject.getIconColor(), 0, iconObject.toString());
        } else if (Double.class.isAssignableFrom(value.getClass()) || value.getClass().equals(double.class)) {
            if (DecimalSpinner.class.isAssignableFrom(textView.getClass())) {
                ((DecimalSpinner) textView).setDouble((double)value);
            } else {
                textView.setText(mDecimalFormat.format(value));
            }
        } else if(Integer.class.isAssignableFrom(value.getClass()) || value.getClass().equals(int.class)) {
            if(DecimalSpinner.class.isAssignableFrom(textView.getClass())) {
                ((DecimalSpinner) textView).setInteger((int)value);
            } else {
                textView.setText(mDecimalFormat.format(value));
            }
        } else {
            textView.setText(value.toString());
        }
    }

    /**
     * Unlike the filters, sortings and color variants, this does not check for a missing view, so
     * the layout must contain actualREsourceID. The tag carries the field name, and the fresh id
     * keeps it distinct from other rows.
     */
    private EditText createEditText(View view, ViewGroup parent, final String fieldName, int actualREsourceID) {
        EditText editText = (EditText) view.findViewById(actualREsourceID);
        editText.setTag(fieldName);
        editText.setId(getViewId());
        addFieldsViewsEntry(fieldName, editText);

        return editText;
    }

    /**
     * Returns null when the layout has no such view. The caller checks before configuring it.
     */
    private FiltersSpinner createFiltersSpinner(View view, ViewGroup parent, final String fieldName, int actualREsourceID) {
        FiltersSpinner taskSpinner = (FiltersSpinner) view.findViewById(actualREsourceID);
        if(taskSpinner != null) {
            taskSpinner.setTag(fieldName);
            taskSpinner.setId(getViewId());
            addFieldsViewsEntry(fieldName, taskSpinner);
        }

        return taskSpinner;
    }

    /**
     * Returns null when the layout has no such view. The caller checks before configuring it.
     */
    private SortingsSpinner createSortingsSpinner(View view, ViewGroup parent, final String fieldName, int actualREsourceID) {
        SortingsSpinner sortingOrderSpinner = (SortingsSpinner) view.findViewById(actualREsourceID);
        if(sortingOrderSpinner != null) {
            sortingOrderSpinner.setTag(fieldName);
            sortingOrderSpinner.setId(getViewId());
            addFieldsViewsEntry(fieldName, sortingOrderSpinner);
        }

        return sortingOrderSpinner;
    }

    private AutoCompleteTextView createAutoCompleteTextView(View view, ViewGroup parent, final String fieldName, int actualREsourceID) {
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view.findViewById(actualREsourceID);
        autoCompleteTextView.setTag(fieldName);
        autoCompleteTextView.setId(getViewId());
        addFieldsViewsEntry(fieldName, autoCompleteTextView);

        return autoCompleteTextView;
    }

    /**
     * For fields available in the current package, a tap anywhere on the row is forwarded to the
     * spinner, so the whole row opens its editor.
     */
    private DecimalSpinner createDecimalSpinner(final View view, ViewGroup parent, final String fieldName, int actualREsourceID) {
        final DecimalSpinner spinner = (DecimalSpinner) view.findViewById(actualREsourceID);
        spinner.setTag(fieldName);
        spinner.setId(getViewId());
        addFieldsViewsEntry(fieldName, spinner);

        if (!mObject.isUnavailableField(getPackageId(), fieldName)) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickView) {
                    spinner.performClick();
                }
            });
        }

        return spinner;
    }

    /**
     * Used for virtual double fields. The text is filled by the object's setupVirtualValue and no
     * edit listener is attached.
     */
    private IconTextView createVirtualTextView(View view, ViewGroup parent, final String fieldName, int actualREsourceID) {
        IconTextView text = (IconTextView) view.findViewById(actualREsourceID);
        text.setTag(fieldName);
        text.setId(getViewId());
        addFieldsViewsEntry(fieldName, text);

        return text;
    }

    private RingtoneSpinner createSoundSpinner(View view, ViewGroup parent, final String fieldName, int actualREsourceID) {
        RingtoneSpinner ringtoneSpinner = (RingtoneSpinner) view.findViewById(actualREsourceID);
        ringtoneSpinner.setTag(fieldName);
        ringtoneSpinner.setId(getViewId());
        addFieldsViewsEntry(fieldName, ringtoneSpinner);

        return ringtoneSpinner;
    }

    private LockPatternSpinner createLockPatternSpinner(View view, ViewGroup parent, final String fieldName, int actualREsourceID) {
        LockPatternSpinner lockPatternSpinner = (LockPatternSpinner) view.findViewById(actualREsourceID);
        lockPatternSpinner.setTag(fieldName);
        lockPatternSpinner.setId(getViewId());
        addFieldsViewsEntry(fieldName, lockPatternSpinner);

        return lockPatternSpinner;
    }

    private IconSpinner createIconSpinner(View view, ViewGroup parent, final String fieldName, int actualREsourceID) {
        IconSpinner spinner = (IconSpinner) view.findViewById(actualREsourceID);
        spinner.setTag(fieldName);
        spinner.setId(getViewId());
        addFieldsViewsEntry(fieldName, spinner);

        return spinner;
    }


    /**
     * Themes an optional image in the row. Rows without that view are left alone, and the result
     * is null.
     */
    private ImageView setImage(View view, int viewId, int styleAttr, int defStyleRes) {
        ImageView imageView = (ImageView)view.findViewById(viewId);
        if(imageView != null) {
            BZTheme.setImage(imageView, mContext, styleAttr, defStyleRes);
        }
        return imageView;
    }

    /**
     * Returns null for a null field name or a missing view. It is registered under the field name
     * given here, which for icon rows is the color field, not the icon field.
     */
    private ColorSpinner createColorSpinner(View view, ViewGroup parent, final String fieldName, int actualREsourceID) {
        ColorSpinner colorSpinner = null;

        if(fieldName != null) {
            colorSpinner = (ColorSpinner) view.findViewById(actualREsourceID);
            if(colorSpinner != null) {
                colorSpinner.setTag(fieldName);
                colorSpinner.setId(getViewId());
                addFieldsViewsEntry(fieldName, colorSpinner);
            }
        }

        return colorSpinner;
    }

    /**
     * Lazily loads and caches the package id used by the availability checks.
     */
    private int getPackageId() {
        if(mPackageId == 0) {
            mPackageId = BZProfiles.getPackageId(mContext);
        }
        return mPackageId;
    }

    /**
     * One shared instance serves all locked captions, since the listener has no per-field state.
     */
    private ToProOnClickListener getToProOnClickListener() {
        if(mToProOnClickListener == null) {
            mToProOnClickListener = new ToProOnClickListener();
        }
        return mToProOnClickListener;
    }

    /**
     * One shared instance serves all locked check boxes.
     */
    private ToProOnCheckedChangeListener getToProOnCheckedChangeListener() {
        if(mToProOnCheckedChangeListener == null) {
            mToProOnCheckedChangeListener = new ToProOnCheckedChangeListener();
        }
        return mToProOnCheckedChangeListener;
    }
    
    /**
     * Appends the object's HTML help snippet after the caption text, separated by a space. It must
     * run after the caption is set, since it concatenates with getText. LinkMovementMethod makes
     * links in the snippet clickable. On API N and later the legacy HTML mode flag is passed
     * explicitly.
     */
    private void setHelpLink(TextView captionTextView, String fieldName) {
        String helpLink = mObject.getFieldsHelpLink(mContext, fieldName);
        if(helpLink != null) {
            captionTextView.setMovementMethod(LinkMovementMethod.getInstance());
            Spanned helpLinkSpan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(helpLink, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(helpLink);
            captionTextView.setText(TextUtils.concat(TextUtils.concat(captionTextView.getText(), " "), helpLinkSpan));
        }
    }

    /**
     * Lets the object configure the row's optional R.id.button image. Rows without that view are
     * skipped.
     */
    private void setupButton(View view, final String fieldName) {
        ImageView buttonImageView = (ImageView)view.findViewById(R.id.button);
        if(buttonImageView != null) {
            mObject.setupButton(mContext, buttonImageView, fieldName, this);
        }
    }

    /**
     * Builds one row. It inflates the layout chosen by getLayoutID, registers the row, fills the
     * caption, and then creates the value widget by the field's type, wiring a listener that
     * writes edits back into mObject. A new row is inflated on every call, and the field's map
     * entries are replaced by the new views.
     */
    private View createFieldsLayoutView(final String fieldName, String actualFieldName, LayoutInflater layoutInflater, ViewGroup parent) {
        Object fieldValue = null;
        Class<?> fieldClass = null;
        // With a null or empty field name both value and type stay null. getLayoutID then receives
        // a null class, and no value widget is built.
        if(fieldName != null && !fieldName.isEmpty()) {
            fieldValue = mObject.getFieldValue(fieldName);
            fieldClass = mObject.getFieldType(fieldName);
        }

        // attachToRoot is false, so the parent only supplies layout params, and the list adds the
        // row itself.
        View createdView = layoutInflater.inflate(getLayoutID(fieldClass, mObject, fieldName), parent, false);

        createdView.setId(getViewId());

        // Registered before anything else, so summary, visibility and caption coloring work even
        // for rows whose value turns out to be null.
        mFieldsLayoutMap.put(fieldName, createdView);

        setupButton(createdView, fieldName);

        // Plain boolean fields show their caption on the check box itself
        if(fieldClass != null && fieldClass.equals(Boolean.class) && !mObject.isImageSwitchableField(fieldName)) {

        } else {
            // Hidden fields keep their row but lose the caption. A row without R.id.field_name
            // skips captioning entirely.
            View textView = createdView.findViewById(R.id.field_name);
            if(textView != null) {
                if(mObject.isHiddenField(fieldName)) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                }
                if (IconTextView.class.isAssignableFrom(textView.getClass())) {
                    String icon = null;
                    // A locked field (ICON_LOCKED) is checked before a semi-locked one
                    // (ICON_SEMILOCKED). Either way the caption becomes a button that opens
                    // ProActivity. An available field passes a null icon and keeps its plain
                    // caption.
                    if (mObject.isUnavailableField(getPackageId(), fieldName)) {
                        icon = ICON_LOCKED;
                        ((IconTextView) textView).setOnClickListener(getToProOnClickListener());
                        ((IconTextView) textView).setBackgroundResource(R.drawable.rect_button_no_bounds_selector);
                    } else if (mObject.isSemiUnavailableField(getPackageId(), fieldName)) {
                        icon = ICON_SEMILOCKED;
                        ((IconTextView) textView).setOnClickListener(getToProOnClickListener());
                        ((IconTextView) textView).setBackgroundResource(R.drawable.rect_button_no_bounds_selector);
                    }
                    ((IconTextView) textView).setIconText(icon, 0, 0, actualFieldName);
                    ((IconTextView) textView).setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
                    // The help link is appended after setIconText, so it ends up after the icon
                    // and the caption.
                    setHelpLink((IconTextView)textView, fieldName);
                } else {
                    ((TextView) textView).setText(actualFieldName);
                    setHelpLink((TextView)textView, fieldName);
                }
            }
        }

        // A null value leaves the row with just its caption. No value widget is registered, no
        // listener is attached, and initView is skipped.
        if(fieldValue != null) {
            if(String.class.isAssignableFrom(fieldClass)) {
                // String fields are tested in a fixed order: sound, lock pattern, icon, tagged,
                // editable tags, autocomplete, list view extras, text objects, and finally a plain
                // EditText. The first predicate that matches decides, so a field flagged for two
                // kinds gets the earlier one.
                if(mObject.isSoundUriField(fieldName)) {
                    RingtoneSpinner ringtoneSpinner = createSoundSpinner(createdView, parent, fieldName, R.id.field_value_sound_uri);
                    ringtoneSpinner.setMediaPath((String) fieldValue);
                    ringtoneSpinner.setOnItemsSelectedListener(new CustomRingtoneSpinnerOnItemsSelectedListener(fieldName));
                } else if(mObject.isLockPatternField(fieldName)) {
                    LockPatternSpinner lockPatternSpinner = createLockPatternSpinner(createdView, parent, fieldName, R.id.field_value_lock_pattern);
                    lockPatternSpinner.setLockPattern((String)fieldValue, false);
                    lockPatternSpinner.setOnSelectedListener(new CustomLockPatternSpinnerOnSelectedListener(fieldName));
                    setImage(createdView, R.id.buttonMenu, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
                } else if(mObject.isIconField(fieldName)) {
                    setImage(createdView, R.id.buttonColorMenu, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
                    setImage(createdView, R.id.buttonMenu, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
                    // The icon's color lives in a separate int field named by getIconColorField.
                    // When there is no such field, the color defaults to 0 and no color spinner is
                    // created.
                    String colorFieldName = mObject.getIconColorField(fieldName);
                    int color = 0;
                    if(colorFieldName != null) {
                        color = (int) mObject.getFieldValue(colorFieldName);
                    }
                    IconSpinner iconSpinner = createIconSpinner(createdView, parent, fieldName, R.id.field_value_icon);
                    iconSpinner.setIcon((String)fieldValue, color, 0);
                    iconSpinner.setOnItemSelectedListener(new CustomIconSpinnerListener(fieldName, colorFieldName));
                    if(colorFieldName != null) {
                        // The color spinner is registered under the color field's name, so one row
                        // holds two entries in mFieldsViewsMap. Its listener needs the icon field
                        // name to recolor the icon spinner.
                        ColorSpinner colorSpinner = createColorSpinner(createdView, parent, colorFieldName, R.id.field_value_color);
                        colorSpinner.setBackgroundColor(color);
                        colorSpinner.setColorSpinnerListener(new CustomIconColorSpinnerListener(colorFieldName, fieldName));
                        ImageButton button = (ImageButton)createdView.findViewById(R.id.buttonMenu);
                        if(button != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
                            // The color spinner's id, assigned just above, lets the clear button
                            // be placed to its left. That only works because the id is unique
                            // within this adapter.
                            params.addRule(RelativeLayout.LEFT_OF, colorSpinner.getId());
                        }
                    }
                } else if(mObject.isTaggedField(fieldName)) {
                    // The value view gets a fresh id and is registered whatever its class. It is
                    // only configured when it is a TagsSpinner.
                    View tagsSpinner = (View)createdView.findViewById(R.id.field_value_string);
                    tagsSpinner.setId(getViewId());
                    addFieldsViewsEntry(fieldName, tagsSpinner);
                    if(TagsSpinner.class.isAssignableFrom(tagsSpinner.getClass())) {
                        TagsSpinner tagsSpinnerObject = (TagsSpinner)tagsSpinner;
                        String text = fieldValue.toString();
                        tagsSpinnerObject.setTagPattern(mObject.getTagDelimiterV2(fieldName));
                        tagsSpinnerObject.setText(text);
                        tagsSpinnerObject.setCaption(actualFieldName);
                        tagsSpinnerObject.setListClassName(TaggableShortMessages.class.getName());
                        // Only messages from the last 365 days
                        tagsSpinnerObject.setListCustomCondition(" Date > " + (System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 365));
                        tagsSpinnerObject.setEditDialogMessageText(actualFieldName);
                        // Text-mode text comes first from the object. If the object gives none,
                        // the parent filters' "TaggedSpinnerTextModeText" default switches the
                        // spinner to TEXT mode. With neither, the spinner keeps its default mode.
                        String customSpinnerText = mObject.getCustomTaggedSpinnerText(fieldName, mDatabaseHelper);
                        if(customSpinnerText == null) {
                            if(mParentFilters != null) {
                                BZFilter filter = mParentFilters.getDefaultValue("TaggedSpinnerTextModeText");
                                if(filter != null) {
                                    tagsSpinnerObject.setMode(TagsSpinner.Mode.TEXT);
                                    tagsSpinnerObject.setTextModeText((String) filter.getValue());
                                }
                            }
                        } else {
                            tagsSpinnerObject.setMode(TagsSpinner.Mode.TEXT);
                            tagsSpinnerObject.setTextModeText(customSpinnerText);
                        }

                        tagsSpinnerObject.setTagsViewListener(new CustomTagsSpinnerListener(fieldName));
                    }
                }  else if(mObject.isEditableTagsField(fieldName)) {
                    View tagsSpinner = (View)createdView.findViewById(R.id.field_value_string);
                    tagsSpinner.setId(getViewId());
                    addFieldsViewsEntry(fieldName, tagsSpinner);
                    EditableTagsView editableTagsView = (EditableTagsView)tagsSpinner;
                    String text = fieldValue.toString();
                    editableTagsView.setTagPattern(mObject.getTagDelimiterV2(fieldName));
                    editableTagsView.setText(text);
                    editableTagsView.setEditDialogMessageText(actualFieldName);
                    editableTagsView.setTagsViewListener(new CustomTagsSpinnerListener(fieldName));
                } else if(mObject.isAutoCompleteField(fieldName)) {
                    // The text is set before the watcher is added, so showing the stored value
                    // does not mark the field as modified.
                    final AutoCompleteTextView autoCompleteTextView = createAutoCompleteTextView(createdView, parent, fieldName, R.id.field_value_string);
                    autoCompleteTextView.setText(fieldValue.toString());
                    // Suggestions start after a single typed character.
                    autoCompleteTextView.setThreshold(1);
                    autoCompleteTextView.setAdapter(mObject.getAutoCompleteAdapterForField(mContext, fieldName));
                    autoCompleteTextView.addTextChangedListener(new EditTextOnChanged(fieldName));
                    autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // A picked suggestion is reported to the object with its position and
                            // id. The typed text itself reaches the object through
                            // EditTextOnChanged.
                            mObject.autoCompleteFieldClicked(BZEditableAdapter.this, fieldName, i, l);
                        }
                    });
                    final String autoCompleteFieldRequiredPermission;
                    // Fields that need a permission ask for it each time they gain focus. The
                    // parked listener shows the soft keyboard once the result arrives, whether or
                    // not it was granted. Request code 1 is used, and nothing is requested when
                    // the context is not a PermissionableActivity.
                    if((autoCompleteFieldRequiredPermission = mObject.getAutoCompleteFieldRequiredPermission(fieldName)) != null) {
                        autoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if(hasFocus) {
                                    mPermissionListener = new PermissionListener() {
                                        @Override
                                        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                                            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(autoCompleteTextView, InputMethodManager.SHOW_IMPLICIT);
                                        }
                                    };
                                    if(PermissionableActivity.class.isAssignableFrom(mContext.getClass())) {
                                        ((PermissionableActivity) mContext).requestPermission(autoCompleteFieldRequiredPermission, 1);
                                    }
                                }
                            }
                        });
                    }
                }  else if(mObject.isListViewExtrasField(fieldName)) {
                    ListViewExtrasLayout listViewExtrasLayout = (ListViewExtrasLayout)createdView.findViewById(R.id.field_value_string);
                    listViewExtrasLayout.setId(getViewId());
                    addFieldsViewsEntry(fieldName, listViewExtrasLayout);
                    // This branch casts mObject to ListViewSetting, so only objects of that type
                    // may report list view extras fields.
                    listViewExtrasLayout.setObject((ListViewSetting)mObject);
                    listViewExtrasLayout.setExtras((String)fieldValue);
                    listViewExtrasLayout.setupContentView(getContext(), getDatabaseHelper());
                    listViewExtrasLayout.setKey(fieldName);
                    listViewExtrasLayout.setListViewExtrasLayoutListener(new ListViewExtrasLayout.ListViewExtrasLayoutListener() {
                        @Override
                        public void onChange(String extras, String fieldName) {
                            // The callback stores the extras string under the field name it
                            // receives, which is the key set by setKey above.
                            mObject.setFieldValue(fieldName, extras);
                            addUserModifiedFieldName(fieldName);
                        }
                    });
                } else if(mObject.isTextObjectsField(fieldName)) {
                    final View nestedSpinner = (View)createdView.findViewById(R.id.field_value_object);
                    nestedSpinner.setId(getViewId());

                    String fieldValueString = (String)fieldValue;
                    // The field's string holds the selected ids. They are loaded into the object
                    // returned by getTextObject before it is given to the spinner. Selections are
                    // written back as ids by TextObjectsObjectsSpinnerOnItemsSelectedListener.
                    BZNamedObject object = mObject.getTextObject(fieldName);
                    final ObjectsSpinner objectSpinner = (ObjectsSpinner)nestedSpinner;

                    object.setIDs(fieldValueString);
                    objectSpinner.setDatabaseHelper(mDatabaseHelper);
                    objectSpinner.setCaption(actualFieldName);
                    objectSpinner.setObject(object);
                    objectSpinner.setContextListener(new ContextListener() {
                        @Override
                        public Context onGetActualContext() {
                            return mContext;
                        }
                    });
                    objectSpinner.setOnItemsSelectedListener(new TextObjectsObjectsSpinnerOnItemsSelectedListener(fieldName));
                    objectSpinner.setViewName(fieldName);
                    addFieldsViewsEntry(fieldName, objectSpinner);

                    // Only available fields make the whole row open the multi-select popup on tap.
                    if (!mObject.isUnavailableField(getPackageId(), fieldName)) {
                        createdView.setClickable(true);
                        createdView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickView) {
                                objectSpinner.performClick();
                            }
                        });
                    }
                } else {
                    final EditText editText = createEditText(createdView, parent, fieldName, R.id.field_value_string);
                    editText.setText(fieldValue.toString());

                    // Masks the displayed text only. The stored value and the watcher still see
                    // the plain string.
                    if(mObject.isPasswordField(fieldName)) {
                        editText.setTransformationMethod(new PasswordTransformationMethod());
                    }

                    // The watcher is attached after setText, so loading the stored value does not
                    // mark the field as modified.
                    editText.addTextChangedListener(new EditTextOnChanged(fieldName));
                }
            } else if(Integer.class.isAssignableFrom(fieldClass) || fieldClass.equals(int.class)) {
                // Int fields are either a color swatch or a number editor. The color value is
                // passed as the swatch background.
                if(mObject.isColorField(fieldName)) {
                    ColorSpinner spinner = createColorSpinner(createdView, parent, fieldName, R.id.field_value_color);
                    spinner.setBackgroundColor((int)fieldValue);
                    spinner.setColorSpinnerListener(new CustomColorSpinnerListener(fieldName));
                    setImage(createdView, R.id.buttonMenu, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
                } else {
                    DecimalSpinner spinner = createDecimalSpinner(createdView, parent, fieldName, R.id.field_value_number);
                    spinner.setVibration(AppPreferences.getCalculatorVibration(mContext));
                    spinner.setCaption(actualFieldName);
                    spinner.setInteger((int) fieldValue);
                    spinner.setOnReadyListener(new FieldDecimalSpinnerOnReadyListener(fieldName));
                    // Number spinners ask whether any field widget in this adapter has focus,
                    // through the adapter's hasFocus.
                    spinner.setDecimalSpinnerFocusListener(new DecimalSpinner.DecimalSpinnerFocusListener() {
                        @Override
                        public boolean hasParentFocus() {
                            return BZEditableAdapter.this.hasFocus();
                        }
                    });
                }
            } else if(Double.class.isAssignableFrom(fieldClass) || fieldClass.equals(double.class)) {
                DecimalSpinner spinner = null;
                // Virtual fields get read-only text from setupVirtualValue and no spinner. spinner
                // then stays null, so calculator hints are skipped for them.
                if(mObject.isVirtualField(fieldName)) {
                    IconTextView text = createVirtualTextView(createdView, parent, fieldName, R.id.field_value_virtual);
                    mObject.setupVirtualValue(getDatabaseHelper(), getContext(), text);
                } else {
                    spinner = createDecimalSpinner(createdView, parent, fieldName, R.id.field_value_number);
                    spinner.setVibration(AppPreferences.getCalculatorVibration(mContext));
                    spinner.setCaption(actualFieldName);
                    spinner.setDouble((double) fieldValue);
                    spinner.setOnReadyListener(new FieldDecimalSpinnerOnReadyListener(fieldName));
                    spinner.setDecimalSpinnerFocusListener(new DecimalSpinner.DecimalSpinnerFocusListener() {
                        @Override
                        public boolean hasParentFocus() {
                            return BZEditableAdapter.this.hasFocus();
                        }
                    });
                }
                // Calculator hints are computed on demand by the object each time the spinner
                // prepares them.
                if(spinner != null) {
                    spinner.setDecimalSpinnerHintsListener(new DecimalSpinner.DecimalSpinnerHintsListener() {
                        @Override
                        public void onPrepareHints(ArrayList<Double> hints) {
                            mObject.setupCalculatorHints(mDatabaseHelper, hints);
                        }
                    });
                }
            } else if(BZDoubleRange.class.isAssignableFrom(fieldClass)) {
                // Range fields use the same number spinner in range mode.
                // FieldDecimalSpinnerOnReadyListener then stores the spinner's range when it
                // differs.
                DecimalSpinner spinner = createDecimalSpinner(createdView, parent, fieldName, R.id.field_value_number);
                spinner.setVibration(AppPreferences.getCalculatorVibration(mContext));
                spinner.setCaption(actualFieldName);
                spinner.setRange((BZDoubleRange) fieldValue);
                spinner.setOnReadyListener(new FieldDecimalSpinnerOnReadyListener(fieldName));
                spinner.setDecimalSpinnerFocusListener(new DecimalSpinner.DecimalSpinnerFocusListener() {
                    @Override
                    public boolean hasParentFocus() {
                        return BZEditableAdapter.this.hasFocus();
                    }
                });
                spinner.setDecimalSpinnerHintsListener(new DecimalSpinner.DecimalSpinnerHintsListener() {
                    @Override
                    public void onPrepareHints(ArrayList<Double> hints) {
                        mObject.setupCalculatorHints(mDatabaseHelper, hints);
                    }
                });
            } else if(Boolean.class.isAssignableFrom(fieldClass)) {
                // Image-switchable booleans get a SwitchCompat and no lock handling. All other
                // booleans get an IconCheckBox that carries the caption, which is why the caption
                // branch above was skipped for them.
                if(mObject.isImageSwitchableField(fieldName)) {
                    SwitchCompat checkBox = (SwitchCompat)createdView.findViewById(R.id.field_value_boolean);
                    checkBox.setId(getViewId());
                    // The checked state is set before the listener is attached, so the initial
                    // value does not mark the field as modified.
                    checkBox.setChecked((boolean)fieldValue);
                    checkBox.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(fieldName));
                    addFieldsViewsEntry(fieldName, checkBox);
                } else {
                    IconCheckBox checkBox = (IconCheckBox) createdView.findViewById(R.id.field_value_boolean);
                    checkBox.setId(getViewId());
                    checkBox.setChecked((Boolean) fieldValue);
                    String checkBoxIcon = null;
                    // A locked check box gets the ToPro listener, which flips the box straight
                    // back and opens ProActivity, so the value never changes. Available ones write
                    // through CheckBoxOnCheckedChangeListener.
                    if (mObject.isUnavailableField(getPackageId(), fieldName)) {
                        checkBox.setOnCheckedChangeListener(getToProOnCheckedChangeListener());
                        checkBoxIcon = ICON_LOCKED;
                    } else {
                        checkBox.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(fieldName));
                    }
                    checkBox.setIconText(checkBoxIcon, 0, 0, actualFieldName);
                    addFieldsViewsEntry(fieldName, checkBox);
                }
            } else if(Calendar.class.isAssignableFrom(fieldClass) || Date.class.isAssignableFrom(fieldClass)) {
                // "<field>#Date" and "<field>#Time" are extra keys recorded as user-modified
                // alongside the real field. This lets the date part and the time part be told
                // apart. Only "#Time" also gets a widget entry.
                String dateFieldName = fieldName + "#Date";
                // The time spinner always needs a Date, so a Calendar value is converted with
                // getTime. A Date value is used as is.
                Date dateValue = Calendar.class.isAssignableFrom(fieldClass) ? ((Calendar)fieldValue).getTime() : (Date)fieldValue;

                DateViewPager dateSpinner = (DateViewPager)createdView.findViewById(R.id.field_value_date);
                dateSpinner.setId(getViewId());
                if(Calendar.class.isAssignableFrom(fieldClass)) {
                    dateSpinner.setDate((Calendar) fieldValue);
                } else {
                    dateSpinner.setDate((Date) fieldValue);
                }
                dateSpinner.setTag(fieldName);
                // The same field is watched twice: once for a pick in a page's range spinner, and
                // once for a page swipe in the pager.
                dateSpinner.setDatesRangeSpinnerListener(new CustomDatesRangeSpinnerListener(fieldName, dateFieldName, fieldValue, dateSpinner));
                dateSpinner.addOnPageChangeListener(new CustomOnPageChangeListener(fieldName, dateFieldName, fieldValue, dateSpinner));
                addFieldsViewsEntry(fieldName, dateSpinner);

                TimeSpinner timeSpinner = (TimeSpinner)createdView.findViewById(R.id.field_value_time);
                // Date-only fields hide the time spinner as INVISIBLE, so it keeps its space. It
                // gets no id, tag, listener or map entry.
                if(mObject.isDateOnlyField(fieldName)) {
                    timeSpinner.setVisibility(View.INVISIBLE);
                } else {
                    String timeFieldName = fieldName + "#Time";
                    timeSpinner.setId(getViewId());
                    timeSpinner.setDate(dateValue);
                    timeSpinner.setTag(timeFieldName);
                    // The listener receives the original field value. A Calendar is adjusted in
                    // place, while a Date field is replaced with a new Date.
                    timeSpinner.setOnItemsSelectedListener(new CustomTimeSpinnerOnItemSelectedListener(fieldName, timeFieldName, fieldValue));
                    addFieldsViewsEntry(timeFieldName, timeSpinner);
                }
            } else if(BZFilters.class.isAssignableFrom(fieldClass)) {
                BZFilters taskList = (BZFilters) fieldValue;
                FiltersSpinner taskSpinner = createFiltersSpinner(createdView, parent, fieldName, R.id.field_value_filter);
                if(taskSpinner != null) {
                    taskSpinner.setFilter(taskList);
                    // Filters are edited inside the spinner. On ready, only the modified marking
                    // happens, with the spinner passed in for recoloring.
                    taskSpinner.setFiltersSpinnerOnReadyListener(new FiltersSpinner.FiltersSpinnerOnReadyListener() {
                        @Override
                        public void onReady(FiltersSpinner spinner) {
                            addUserModifiedFieldName(fieldName, spinner);
                        }
                    });
                }
            } else if(Sortings.class.isAssignableFrom(fieldClass)) {
                Sortings sortingOrders = (Sortings) fieldValue;
                // An empty sortings list hides the whole row instead of showing an empty spinner.
                if (sortingOrders == null || sortingOrders.getCount() <= 0) {
                    createdView.setVisibility(View.GONE);
                } else {
                    SortingsSpinner sortingOrderSpinner = createSortingsSpinner(createdView, parent, fieldName, R.id.field_value_sorting);
                    if(sortingOrderSpinner != null) {
                        sortingOrderSpinner.setDatabaseHelper(mDatabaseHelper);
                        sortingOrderSpinner.setSortings(sortingOrders);
                        sortingOrderSpinner.setOnItemsChangedListener(new SortingsSpinner.SortingOrderSpinnerOnItemsChangedListener() {
                            @Override
                            public void onItemsChanged(SortingsSpinner sortingOrderSpinner, Sortings object) {
                                addUserModifiedFieldName(fieldName, sortingOrderSpinner);
                            }
                        });
                    }
                }
            } else if(BZObject.class.isAssignableFrom(fieldClass)) {
                // A BZObject field is shown by an ObjectSpinner (single object) or an
                // ObjectsSpinner (several). Any other view class keeps its new id but is neither
                // configured nor registered.
                final View nestedSpinner = (View)createdView.findViewById(R.id.field_value_object);
                nestedSpinner.setId(getViewId());
                if(ObjectSpinner.class.isAssignableFrom(nestedSpinner.getClass())) {
                    BZNamedObject bZObject = (BZNamedObject)fieldValue;
                    final ObjectSpinner objectSpinner = (ObjectSpinner)nestedSpinner;
                    // Only fields without a default value may be cleared to nothing.
                    if(!mObject.fieldHasDefaultValue(fieldName)) {
                        objectSpinner.setCanClear(true);
                    }
                    objectSpinner.setFixedIcon(mObject.getFieldFixedIcon(fieldName));
                    if(mObject.isFieldParentSelectable(fieldName)) {
                        objectSpinner.setParentSelectable(true);
                    }
                    // An object known only by id (ID > 0 and not yet loaded) is filled from the
                    // database before display, so the spinner can show its name.
                    if(bZObject.getID() > 0 && !bZObject.getSelectedFromDB())
                        bZObject.selectAsNamedObject(mDatabaseHelper, bZObject.getID());
                    objectSpinner.setCaption(actualFieldName);
                    objectSpinner.setObject(bZObject);
                    objectSpinner.setObjectSpinnerOnPreparePopupListener(new ObjectSpinner.ObjectSpinnerOnPreparePopupListener() {
                        @Override
                        public BZFilters onSetParentFilters() {
                            // Called each time the popup opens, so the filters reflect the
                            // object's current values. The unmodified parent filters stay
                            // available through onGetOriginalParentFilters.
                            return mObject.improveParentFiltersForField(mDatabaseHelper, fieldName, mParentFilters);
                        }

                        @Override
                        public BZFilters onGetOriginalParentFilters() {
                            return mParentFilters;
                        }

                        @Override
                        public void onPreparePopupAdapter(BZNamedObjects nestedObjects) {

                        }
                    });
                    objectSpinner.setContextListener(new ContextListener() {
                        @Override
                        public Context onGetActualContext() {
                            return mContext;
                        }
                    });
                    // The listener holds the same object the spinner shows. A selection is copied
                    // into it, and the field keeps that object.
                    objectSpinner.setOnItemSelectedListener(new ObjectSpinnerOnItemSelectedListener(objectSpinner, fieldName, bZObject));
                    objectSpinner.setMultiSpinnerListener(mObject.getMultiSpinnerListener());
                    objectSpinner.setViewName(fieldName);
                    addFieldsViewsEntry(fieldName, objectSpinner);

                    // For available fields, tap and long tap anywhere on the row are forwarded to
                    // the spinner. Locked fields keep only the caption's ProActivity button.
                    if (!mObject.isUnavailableField(getPackageId(), fieldName)) {
                        createdView.setClickable(true);
                        createdView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickView) {
                                objectSpinner.performClick();
                            }
                        });
                        createdView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View longClickView) {
                                objectSpinner.performLongClick();
                                return true;
                            }
                        });
                    }
                }  else if(ObjectsSpinner.class.isAssignableFrom(nestedSpinner.getClass())) {
                    // The multi-object variant mirrors the single one but receives the database
                    // helper. It does not load by id, has no clear, parent or fixed-icon options,
                    // and has no long-click forwarding.
                    BZNamedObject bZObject = (BZNamedObject)fieldValue;
                    final ObjectsSpinner objectsSpinner = (ObjectsSpinner)nestedSpinner;
                    objectsSpinner.setDatabaseHelper(mDatabaseHelper);
                    objectsSpinner.setCaption(actualFieldName);
                    objectsSpinner.setObject(bZObject);
                    objectsSpinner.setObjectSpinnerOnPreparePopupListener(new ObjectsSpinner.ObjectSpinnerOnPreparePopupListener() {
                        @Override
                        public BZFilters onSetParentFilters() {
                            return mObject.improveParentFiltersForField(mDatabaseHelper, fieldName, mParentFilters);
                        }

                        @Override
                        public BZFilters onGetOriginalParentFilters() {
                            return mParentFilters;
                        }

                        @Override
                        public void onPreparePopupAdapter(BZNamedObjects nestedObjects) {

                        }
                    });
                    objectsSpinner.setContextListener(new ContextListener() {
                        @Override
                        public Context onGetActualContext() {
                            return mContext;
                        }
                    });
                    objectsSpinner.setOnItemsSelectedListener(new ObjectsSpinnerOnItemsSelectedListener(fieldName));
                    objectsSpinner.setMultiSpinnerListener(mObject.getMultiSpinnerListener());
                    objectsSpinner.setViewName(fieldName);
                    addFieldsViewsEntry(fieldName, objectsSpinner);

                    if (!mObject.isUnavailableField(getPackageId(), fieldName)) {
                        createdView.setClickable(true);
                        createdView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickView) {
                                objectsSpinner.performClick();
                            }
                        });
                    }
                }
            }

            // Runs last, after the value widget has been created, registered and wired.
            initView(createdView, fieldName, fieldValue);
        }

        return createdView;
    }

    /**
     * Lazily fetched from the context current at first use and cached afterwards.
     */
    private LayoutInflater getlayoutInflater() {
        if(mlayoutInflater == null) {
            mlayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        return mlayoutInflater;
    }

    /**
     * Returns null when the field does not start a section. Otherwise it inflates the caption
     * layout, registers it by section name, and then lets the object add its own content. A null
     * inflater falls back to the cached one.
     */
    public View getSectionView(LayoutInflater inflater, String fieldName, View convertView, ViewGroup parent) {
        View sectionLayout = null;
        String sectionName = mObject.getSectionsName(fieldName, mActivityID);
        if(sectionName != null) {
            if(inflater == null) {
                inflater = getlayoutInflater();
            }

            sectionLayout = inflater.inflate(R.layout.objecteditor_captionitem, parent, false);
            mSectionsLayoutMap.put(sectionName, sectionLayout);

            ((TextView)sectionLayout.findViewById(R.id.field_name)).setText(sectionName);

            mObject.setupSectionView(inflater, fieldName, sectionLayout);
        }
        return sectionLayout;
    }

    /**
     * List variant. It takes the layout from getSectionLayoutId and does not call
     * setupSectionView. The field at position is resolved with the "edit" key list.
     */
    public View getSectionView(int position, View convertView, ViewGroup parent) {
        View sectionLayout = null;
        String fieldName = mObject.getEditableFieldsKey(position, "edit");
        String sectionName = mObject.getSectionsName(fieldName, mActivityID);
        if(sectionName != null) {
            LayoutInflater inflater = getlayoutInflater();
            sectionLayout = inflater.inflate(mObject.getSectionLayoutId(), parent, false);
            mSectionsLayoutMap.put(sectionName, sectionLayout);

            ((TextView)sectionLayout.findViewById(R.id.field_name)).setText(sectionName);
        }
        return sectionLayout;
    }

    /**
     * Caption and field name are resolved separately for the same position. convertView is not
     * reused, so every call builds a fresh row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String viewName = getItem(position).toString();
        String fieldName = mObject.getEditableFieldsKey(position, "edit");
        return getView(getlayoutInflater(), fieldName, viewName, convertView, parent);
    }

    public View getView(LayoutInflater layoutInflater, String fieldName, String actualFieldName, View convertView, ViewGroup parent) {
        return createFieldsLayoutView(fieldName, actualFieldName, layoutInflater, parent);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // 0 rows when there is no object.
        return mObject != null ? mObject.getEditableFieldsCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        // The row's caption for mActivityID. getView shows it through toString.
        return mObject.getEditableFieldsName(position, mActivityID);
    }

    public int getPosition(String fieldName) {
        return mObject.getEditableFieldsIndex(fieldName, mActivityID);
    }

    public BZEditable getEditable() {
        return mObject;
    }

    public LinkedHashMap<String, String> getFields() {
        return mObject.getFields();
    }

    public String getFieldCaption(String fieldName) {
        return mObject.getEditableFieldsName(fieldName, "edit");
    }

    public boolean getEditableFieldExists(String fieldName) {
        return mObject.getEditableFieldExists(fieldName);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        if(mPermissionListener != null) {
            mPermissionListener.onRequestPermissionsResult(requestCode,  permissions,
                    grantResults);
            mPermissionListener = null;
        }
    }

    /**
     * Drops all modified markers and key fields, so the object is treated as new when saved.
     * Colors already applied to the widgets are not reset here.
     */
    public void setAsNew() {
        mObject.clearModifiedField();
        mObject.clearKeyFields();
    }

    public String getTitle() {
        return mObject.getTypeTitle(mContext);
    }

    public Context getContext() {
        return mContext;
    }

    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    public BZFilters getParentFilters() {
        return mParentFilters;
    }

    public String getActivityID() {
        return mActivityID;
    }

    public void setMasterAdapter(PagerAdapter masterAdapter) {
        mMasterAdapter = masterAdapter;
    }

    public PagerAdapter getMasterAdapter() {
        return mMasterAdapter;
    }

    /**
     * Assumes the editable is a BZObject. It reloads the object by its own id, then rewrites the
     * text widgets from the fresh values without rebuilding rows.
     */
    public void refreshObject() {
        BZObject object = (BZObject)mObject;
        object.selectID(getDatabaseHelper(), object.getID());
        notifyDataSetChanged();
    }

    /**
     * Only ObjectSpinner widgets reload from the database. Other widgets and unknown names are
     * ignored.
     */
    public void refreshSpinnerValue(String fieldName) {
        View nestedSpinner = mFieldsViewsMap.get(fieldName);
        if(nestedSpinner != null && ObjectSpinner.class.isAssignableFrom(nestedSpinner.getClass())) {
            ((ObjectSpinner) nestedSpinner).refreshValue(mDatabaseHelper);
        }
    }

    /**
     * Only ObjectSpinner widgets take the time-based update. Other widgets and unknown names are
     * ignored.
     */
    public void updateSpinnerValue(String fieldName, long timeInMillis) {
        View nestedSpinner = mFieldsViewsMap.get(fieldName);
        if(nestedSpinner != null && ObjectSpinner.class.isAssignableFrom(nestedSpinner.getClass())) {
            ((ObjectSpinner) nestedSpinner).updateValue(mDatabaseHelper, timeInMillis);
        }
    }

    /**
     * The value reaches the object only through the widget. For an EditText with an
     * EditTextOnChanged watcher, setText runs the watcher, which stores the string. The explicit
     * call then marks the field in any case.
     */
    public void updateStringValue(String fieldName, String string) {
        updateFieldsView(fieldName, string);
        addUserModifiedFieldName(fieldName);
    }

    @Override
    public void notifyDataSetChanged() {
        for(LinkedHashMap.Entry<String, View> entry : mFieldsViewsMap.entrySet()) {
            Object fieldValue = mObject.getFieldValue(entry.getKey());
            // Every registered text field view with a value is rewritten in place from the
            // object's current values, using the packed format. super is not called, so the list
            // does not run getView again.
            View view = entry.getValue();
            if(fieldValue == null || !TextView.class.isAssignableFrom(view.getClass())) {
                continue;
            }
            TextView textView = (TextView)view;

            setText(textView, fieldValue, true);
        }
    }

    /**
     * True when any registered widget, or one of its children, holds focus. DecimalSpinner uses
     * this through hasParentFocus.
     */
    public boolean hasFocus() {
        boolean hasFocus = false;
        for(LinkedHashMap.Entry<String, View> entry : mFieldsViewsMap.entrySet()) {
            View view = entry.getValue();
            if(view.hasFocus()) {
                hasFocus = true;
                break;
            }
        }
        return hasFocus;
    }

    /**
     * Scales the view to 1 for VISIBLE and to 0 otherwise, over 300 ms. A view being shown is made
     * visible first so the grow is seen. A view being hidden keeps its visibility until the
     * animation ends, so the shrink is seen first.
     */
    public void setVisibility(View currentActionLayout, int visibility) {
        float scale = 0;
        if(visibility == View.VISIBLE) {
            scale = 1;
            currentActionLayout.setVisibility(visibility);
        }
        final int viewVisibility = visibility;
        final View view = currentActionLayout;
        // Example: hiding a visible row animates scale 1 to 0 and only then sets GONE. Showing a
        // GONE row sets VISIBLE at scale 0 and grows it to 1.
        currentActionLayout.animate().scaleX(scale).scaleY(scale).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(viewVisibility);
            }
        });
    }

    public void hideSummary(String fieldName) {
        hideSummary(fieldName, R.id.field_summary);
    }

    /**
     * Hides the row's summary view. The view must be an IconTextView, and missing rows or views
     * are ignored.
     */
    public void hideSummary(String fieldName, int viewID) {
        View layoutView = mFieldsLayoutMap.get(fieldName);
        if(layoutView != null) {
            IconTextView summaryView = (IconTextView)layoutView.findViewById(viewID);
            if(summaryView != null) {
                // Platforms older than ICE_CREAM_SANDWICH hide the view directly. Newer ones use
                // the scale animation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    summaryView.setVisibility(View.GONE);
                } else {
                    setVisibility(summaryView, View.GONE);
                }
            }
        }
    }

    /**
     * Sets visibility at once, with no animation, on any view inside the field's row.
     */
    public void setViewVisibility(String fieldName, int viewID, int visibility) {
        View layoutView = mFieldsLayoutMap.get(fieldName);
        if(layoutView != null) {
            View view = layoutView.findViewById(viewID);
            if(view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Replaces the image of a view inside the field's row. A missing row or view is ignored.
     */
    public void setDrawable(String fieldName, int viewID, Drawable drawable) {
        View layoutView = mFieldsLayoutMap.get(fieldName);
        if(layoutView != null) {
            ImageView imageView = (ImageView)layoutView.findViewById(viewID);
            if(imageView != null)
                imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Themes the row's R.id.button image from a style attribute, with defStyleRes as the fallback
     * resource.
     */
    public void setDrawable(String fieldName, int styleAttr, int defStyleRes) {
        View layoutView = mFieldsLayoutMap.get(fieldName);
        if(layoutView != null) {
            ImageView button = (ImageView)layoutView.findViewById(R.id.button);
            if(button != null)
                BZTheme.setImage(button, getContext(), styleAttr, defStyleRes);
        }
    }

    public void showSummary(String fieldName, String summary) {
        showSummary(fieldName, null, summary);
    }

    public void showSummary(String fieldName, String icon, String summary) {
        showSummary(fieldName, R.id.field_summary, icon, summary);
    }

    public void showSummary(String fieldName, int viewID, String icon, String summary) {
        showSummary(fieldName, viewID, icon, summary, BZAppColors.SECONDARY_TEXT_COLOR);
    }

    /**
     * Without an icon, only the text is set. With one, the icon is drawn in the secondary color
     * whatever textColor is, and textColor then applies to the text. The summary is then revealed,
     * animated on newer platforms.
     */
    public void showSummary(String fieldName, int viewID, String icon, String summary, int textColor) {
        View layoutView = mFieldsLayoutMap.get(fieldName);
        if(layoutView != null) {
            IconTextView summaryView = (IconTextView) layoutView.findViewById(viewID);
            if(summaryView != null) {
                if(icon == null) {
                    summaryView.setText(summary);
                } else {
                    summaryView.setIconText(icon, BZAppColors.SECONDARY_TEXT_COLOR, -1, summary);
                }
                summaryView.setTextColor(textColor);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    summaryView.setVisibility(View.VISIBLE);
                } else {
                    setVisibility(summaryView, View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns the row's current visibility. INVISIBLE also stands for an unknown field, since no
     * row is found.
     */
    public int getVisibility(String fieldName) {
        View layoutView = mFieldsLayoutMap.get(fieldName);
        int visibility = View.INVISIBLE;
        if(layoutView != null) {
            visibility = layoutView.getVisibility();
        }

        return visibility;
    }

    /**
     * GONE becomes VISIBLE, and anything else (VISIBLE or INVISIBLE) becomes GONE. It returns the
     * new value, or INVISIBLE for an unknown field. Example: a visible row returns GONE and starts
     * shrinking.
     */
    public int changeVisibility(String fieldName) {
        View layoutView = mFieldsLayoutMap.get(fieldName);
        int visibility = View.INVISIBLE;
        if(layoutView != null) {
            visibility = layoutView.getVisibility();
            visibility = visibility == View.GONE ? View.VISIBLE : View.GONE;
            setVisibilityWithDecoration(layoutView, visibility);
        }

        return visibility;
    }

    /**
     * Animated, and including a CardView parent. Unknown fields are ignored.
     */
    public void setVisibility(String fieldName, int visibility) {
        View layoutView = mFieldsLayoutMap.get(fieldName);
        if(layoutView != null) {
            setVisibilityWithDecoration(layoutView, visibility);
        }
    }

    public boolean getFieldVisibility(String fieldName, boolean savedVisibility) {
        return mObject.getFieldVisibility(fieldName, savedVisibility);
    }

    public boolean getFieldEnabled(String fieldName) {
        return mObject.getFieldEnabled(fieldName, mDatabaseHelper);
    }

    /**
     * Writes tag edits back as text built with the spinner's tag pattern. An unchanged string is
     * neither stored nor marked.
     */
    public class CustomTagsSpinnerListener implements EditableTagsView.TagsViewListener {
        private String mFieldName;

        public CustomTagsSpinnerListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onTagsChanged(EditableTagsView spinner, TaggedTextArray taggedText) {
            String dataString = taggedText.toString(spinner.getTagPattern());
            // Stored as a String. If the field held a different type, equals is false and the
            // value is always written.
            if(!dataString.equals(mObject.getFieldValue(mFieldName))) {
                mObject.setFieldValue(mFieldName, dataString);
                addUserModifiedFieldName(mFieldName);
            }
        }

        @Override
        public boolean onRequirePermission(final EditableTagsView spinner) {
            boolean granted = false;

            if(spinner.getMode() == TagsSpinner.Mode.LIST) {
                // The spinner receives the permission result later, through the adapter's
                // onRequestPermissionsResult.
                mPermissionListener = new PermissionListener() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                           int[] grantResults) {
                        spinner.onRequestPermissionsResult(requestCode, permissions,
                                grantResults);
                    }
                };
                if (PermissionableActivity.class.isAssignableFrom(mContext.getClass())) {
                    // The activity's return value is passed on as the answer. A context that is
                    // not a PermissionableActivity yields false.
                    granted = ((PermissionableActivity) mContext).requestMultiplyPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
                }
            } else {
                granted = true;
            }

            return granted;
        }
    }

    /**
     * Opens ProActivity for any tapped locked or semi-locked caption.
     */
    private class ToProOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ProActivity.show(mContext);
        }
    }

    /**
     * Undoes the toggle by setting the opposite state, then opens ProActivity, so a locked check
     * box keeps its stored value.
     */
    public class ToProOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            buttonView.setChecked(!isChecked);
            ProActivity.show(mContext);
        }

    }



    /**
     * Writes the new checked state and marks the field.
     */
    public class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private String mFieldName;

        public CheckBoxOnCheckedChangeListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // An IllegalArgumentException from setFieldValue is printed and swallowed. The field
            // is then not marked modified.
            try {
                mObject.setFieldValue(mFieldName, isChecked);
                addUserModifiedFieldName(mFieldName);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Only afterTextChanged acts. The other two callbacks are required by TextWatcher.
     */
    public class EditTextOnChanged implements TextWatcher {
        private String mFieldName;

        public EditTextOnChanged(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String dataString = s.toString();
            // Compares with the stored value so a setText that leaves the text unchanged does not
            // mark the field.
            if(!dataString.equals(mObject.getFieldValue(mFieldName))) {
                mObject.setFieldValue(mFieldName, dataString);
                addUserModifiedFieldName(mFieldName);
            }
        }

    }

    /**
     * Keeps the field's own object, the one the spinner was created with, and copies each
     * selection into it.
     */
    public class ObjectSpinnerOnItemSelectedListener implements ObjectSpinner.ObjectSpinnerOnItemSelectedListener {
        private BZNamedObject mSpinnerObject;
        private String mFieldName;
        private ObjectSpinner mView;


        public ObjectSpinnerOnItemSelectedListener(ObjectSpinner view, String fieldName, BZNamedObject spinnerObject) {
            mSpinnerObject = spinnerObject;
            mFieldName = fieldName;
            mView = view;
        }

        @Override
        public void onItemSelected(ObjectSpinner spinner, BZNamedObject object) {
            // The field keeps its object instance and takes over the selected object's named data.
            mSpinnerObject.copyAsNamedObject(object);
            addUserModifiedFieldName(mFieldName, mView);
        }

    }

    /**
     * Only marks the field. The selection itself is held by the spinner's object.
     */
    public class ObjectsSpinnerOnItemsSelectedListener implements ObjectsSpinner.ObjectSpinnerOnItemsSelectedListener {
        protected String mFieldName;

        public ObjectsSpinnerOnItemsSelectedListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onItemsSelected(ObjectsSpinner spinner, BZNamedObject object) {
            addUserModifiedFieldName(mFieldName, spinner);
        }

    }

    /**
     * Used for text-objects fields, whose value is a string of selected ids rather than an object.
     */
    public class TextObjectsObjectsSpinnerOnItemsSelectedListener extends ObjectsSpinnerOnItemsSelectedListener {

        public TextObjectsObjectsSpinnerOnItemsSelectedListener(String fieldName) {
            super(fieldName);
        }

        @Override
        public void onItemsSelected(ObjectsSpinner spinner, BZNamedObject object) {
            // The selection is stored as an id list before the field is marked modified.
            mObject.setFieldValue(mFieldName, object.getIDs());
            super.onItemsSelected(spinner, object);
        }

    }

    /**
     * mValue is the field value captured when the row was built.
     */
    public class CustomTimeSpinnerOnItemSelectedListener implements TimeSpinner.TimeSpinnerOnItemSelectedListener {
        private String mFieldName;
        private Object mValue;
        private final String mVirtualFieldName;

        public CustomTimeSpinnerOnItemSelectedListener(String fieldName, String virtualFieldName, Object value) {
            mFieldName = fieldName;
            mVirtualFieldName = virtualFieldName;
            mValue = value;
        }

        @Override
        public void onItemSelected(View view, Calendar calendar, int hours, int minutes) {
            // A Calendar field is changed in place (hour and minute only, date kept). A Date field
            // is replaced by the spinner's calendar time.
            if(Calendar.class.isAssignableFrom(mValue.getClass())) {
                ((Calendar)mValue).set(Calendar.HOUR_OF_DAY, hours);
                ((Calendar)mValue).set(Calendar.MINUTE, minutes);
            } else {
                mObject.setFieldValue(mFieldName, calendar.getTime());
            }
            addUserModifiedFieldName(mFieldName, view);
            // Besides the real field, "<field>#Time" is recorded as user-modified, so the time
            // part can be recognised as edited.
            mObject.addUserModifiedField(mVirtualFieldName);
        }
    }

    /**
     * Handles a date picked inside a page's range spinner. Only the start of the picked range is
     * used.
     */
    public class CustomDatesRangeSpinnerListener implements BaseDatesRangeSpinner.DatesRangeSpinnerListener {
        private String mFieldName;
        private Object mValue;
        private DateViewPager mDateSpinner;

        private final String mVirtualFieldName;

        public CustomDatesRangeSpinnerListener(String fieldName, String virtualFieldName, Object value, DateViewPager dateSpinner) {
            mFieldName = fieldName;
            mValue = value;
            mDateSpinner = dateSpinner;
            mVirtualFieldName = virtualFieldName;
        }

        @Override
        public void onReady(BaseDatesRangeSpinner spinner) {
            Calendar calendar = spinner.getRangeStart();

            // For a Calendar field, only year, month and day are set, so an earlier time edit
            // survives. A Date field is replaced by the range start's full time.
            if(Calendar.class.isAssignableFrom(mValue.getClass())) {
                ((Calendar)mValue).set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            } else {
                mObject.setFieldValue(mFieldName, calendar.getTime());
            }
            // Marking happens only when the pager has a current spinner, which is also the widget
            // recolored.
            BaseDatesRangeSpinner currentSpinner = mDateSpinner.getCurrentSpinner();
            if(currentSpinner != null) {
                addUserModifiedFieldName(mFieldName, currentSpinner);
                mObject.addUserModifiedField(mVirtualFieldName);
            }
        }
    }

    /**
     * Treats a page swipe in the date pager as a new date, taken from the start of the newly
     * selected page's range.
     */
    public class CustomOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private String mFieldName;
        private Object mValue;
        private DateViewPager mDateSpinner;
        private final String mVirtualFieldName;

        public CustomOnPageChangeListener(String fieldName, String virtualFieldName, Object value, DateViewPager dateSpinner) {
            mFieldName = fieldName;
            mValue = value;
            mDateSpinner = dateSpinner;
            mVirtualFieldName = virtualFieldName;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Acts only when the pager reports getNotifyDataSetChanged, so other page changes do
            // not touch the field.
            if(mDateSpinner.getNotifyDataSetChanged()) {
                BaseDatesRangeSpinner spinner = mDateSpinner.getSpinner(position);

                if(spinner != null) {
                    Calendar calendar = spinner.getRangeStart();

                    if (Calendar.class.isAssignableFrom(mValue.getClass())) {
                        ((Calendar) mValue).set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    } else {
                        mObject.setFieldValue(mFieldName, calendar.getTime());
                    }
                    addUserModifiedFieldName(mFieldName, spinner);
                    mObject.addUserModifiedField(mVirtualFieldName);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Stores spinner results by the field's declared type. Each branch writes and marks only when
     * the spinner value differs from the stored one.
     */
    public class FieldDecimalSpinnerOnReadyListener implements DecimalSpinner.DecimalSpinnerListener {
        private String mFieldName;
        private Class<?> mFieldType;

        public FieldDecimalSpinnerOnReadyListener(String fieldName) {
            mFieldName = fieldName;
            // The field type is read once, when the listener is created, and does not follow later
            // changes.
            mFieldType = mObject.getFieldType(mFieldName);
        }

        @Override
        public void onReady(DecimalSpinner spinner) {
            if(Double.class.isAssignableFrom(mFieldType) || mFieldType.equals(double.class)) {
                if(spinner.getRangetMode()) {
                    BZDoubleRange range = spinner.getRange();
                    // In range mode a double field is compared with its value when that value is a
                    // range, and otherwise with range (0, 0). Example: a field holding 5.0
                    // compared with spinner range (1, 2) differs, so the range object is stored.
                    BZDoubleRange fieldValue = mObject.getFieldValue(mFieldName) instanceof BZDoubleRange ? (BZDoubleRange)mObject.getFieldValue(mFieldName) : new BZDoubleRange(0, 0);
                    if(!range.equals(fieldValue)) {
                        mObject.setFieldValue(mFieldName, range);
                        addUserModifiedFieldName(mFieldName);
                    }
                } else {
                    Double value = spinner.getDouble();
                    if(!value.equals(mObject.getFieldValue(mFieldName))) {
                        mObject.setFieldValue(mFieldName, value);
                        addUserModifiedFieldName(mFieldName);
                    }
                }
            } else if(BZDoubleRange.class.isAssignableFrom(mFieldType)) {
                BZDoubleRange range = spinner.getRange();
                if(!range.equals(mObject.getFieldValue(mFieldName))) {
                    mObject.setFieldValue(mFieldName, range);
                    addUserModifiedFieldName(mFieldName);
                }
            } else if(Integer.class.isAssignableFrom(mFieldType) || mFieldType.equals(int.class)) {
                // Boxed Integer comparison. A stored value of another numeric class never equals
                // it, so the value is then written again.
                Integer value = spinner.getInteger();
                if(!value.equals(mObject.getFieldValue(mFieldName))) {
                    mObject.setFieldValue(mFieldName, value);
                    addUserModifiedFieldName(mFieldName);
                }
            }
        }
    }

    /**
     * Stores the picked sound path or URI and marks the field, recoloring the spinner.
     */
    public class CustomRingtoneSpinnerOnItemsSelectedListener implements RingtoneSpinner.RingtoneSpinnerOnItemSelectedListener {
        private String mFieldName;

        public CustomRingtoneSpinnerOnItemsSelectedListener(String fieldName) {
            this.mFieldName = fieldName;
        }

        @Override
        public void onItemSelected(View view, String uri) {
            mObject.setFieldValue(mFieldName, uri);
            addUserModifiedFieldName(mFieldName, view);
        }

    }

    /**
     * Stores the string the lock pattern spinner reports and marks the field. The spinner gets the
     * adapter's current context on demand.
     */
    public class CustomLockPatternSpinnerOnSelectedListener implements LockPatternSpinner.LockPatternSpinnerOnSelectedListener {
        private String mFieldName;

        public CustomLockPatternSpinnerOnSelectedListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onSelected(View view, String uri) {
            mObject.setFieldValue(mFieldName, uri);
            addUserModifiedFieldName(mFieldName, view);
        }

        @Override
        public Context onGetContext() {
            return mContext;
        }

    }

    /**
     * Stores the picked color in the color field. It then recolors the icon spinner, which is
     * looked up under the icon field's name and skipped if missing.
     */
    public class CustomIconColorSpinnerListener implements ColorSpinner.ColorSpinnerListener {
        private String mFieldName;
        private String mIconFieldName;

        public CustomIconColorSpinnerListener(String fieldName, String iconFieldName) {
            mFieldName = fieldName;
            mIconFieldName = iconFieldName;
        }

        @Override
        public void onItemSelected(View view, int i) {
            mObject.setFieldValue(mFieldName, i);
            addUserModifiedFieldName(mFieldName, view);
            IconSpinner iconSpinner = (IconSpinner)mFieldsViewsMap.get(mIconFieldName);
            if(iconSpinner != null) {
                iconSpinner.setIconForegroundColor(i);
            }
        }

        @Override
        public void onPrepareColorSet(ColorSpinner.ColorsAdapter adapter) {

        }
    }

    /**
     * Stores the picked color in a plain color field and marks it.
     */
    public class CustomColorSpinnerListener implements ColorSpinner.ColorSpinnerListener {
        private String mFieldName;

        public CustomColorSpinnerListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onItemSelected(View view, int i) {
            mObject.setFieldValue(mFieldName, i);
            addUserModifiedFieldName(mFieldName, view);
        }

        @Override
        public void onPrepareColorSet(ColorSpinner.ColorsAdapter adapter) {

        }

    }

    /**
     * Stores the picked icon string. The color field name passed in is not kept, so color changes
     * reach the icon only through CustomIconColorSpinnerListener.
     */
    public class CustomIconSpinnerListener implements IconSpinner.IconSpinnerListener {
        private String mFieldName;

        public CustomIconSpinnerListener(String fieldName, String iconColorFieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onItemSelected(View view, String character) {
            mObject.setFieldValue(mFieldName, character);
            addUserModifiedFieldName(mFieldName, view);
        }

        @Override
        public void onPrepareIconSet(IconSpinner.CharactersAdapter adapter) {
            ((BZIconObject)mObject).prepareIconSet(adapter);
        }

    }

}
