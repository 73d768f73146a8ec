/*
 * Represents one saved list-view setup: which list view to open, a period with an optional fixed
 * start and day and month offsets, filters and sortings, and a JSON extras string. Fields map to
 * ListViewSettings columns in initDBFieldsMap. Rows are loaded through getSelectQuery and
 * setAsNamedObjectFromResultSet, and the @Element annotations serialize the object to XML.
 * getFilters turns the period settings into concrete start and end dates and writes them into the
 * shared mFilters before returning it. The editor hooks set labels, defaults, visibility and
 * read-only state, while the menu, shortcut and run-button code launch the list view's activity
 * with this setting's ID.
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.graphics.drawable.IconCompat;
import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.ProActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ListViewSettingsIndexes;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.virtualobjects.ListView;
import bme.database.virtualobjects.ListViews;
import bme.database.virtualobjects.Period;
import bme.database.virtualobjects.Periods;
import bme.database.virtualobjects.Sortings;
import bme.database.xmlbase.XMLNamedObject;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.utils.android.BZTheme;
import bme.utils.datetime.BZCalendar;
import bme.utils.io.BZProfiles;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;

public class ListViewSetting extends BZNamedObject {

    /**
     * Stored in the database only as its ID (ListViews_ID) and serialized to XML as a named
     * object; the row loader sets just its ID.
     */
    @Element(required = false, type = XMLNamedObject.class)
    private ListView mListView;

    /**
     * Like mListView, kept only as an ID (Periods_ID); that ID selects which period start and end
     * getFilters computes.
     */
    @Element(required = false, type = XMLNamedObject.class)
    private Period mPeriod;

    /**
     * Written as CDATA in XML; holds the "mDateTime" and "mDateTime_01" filters that getFilters
     * fills in.
     */
    @Element(data = true, required = false)
    private BZFilters mFilters;

    @Element(data = true, required = false)
    private Sortings mSortings;

    /**
     * Raw JSON text; getExtras parses it again on every call.
     */
    @Element(required = false)
    private String mExtras;

    /**
     * Boxed, but getFilters unboxes it, so it has to stay non-null; both constructors set it to
     * false.
     */
    @Element(required = false)
    private Boolean mUseFixedPeriodStart;

    /**
     * Used as the period start only while mUseFixedPeriodStart is true; getFilters works on a
     * clone of it.
     */
    @Element(required = false)
    private Calendar mFixedPeriodStart;

    /**
     * Days added to the period start in getFilters; a negative value moves the start earlier.
     */
    @Element(required = false)
    private int mPeriodStartOffset;

    @Element(required = false)
    private int mPeriodEndOffset;

    /**
     * Months added to the period start, applied after the day offset.
     */
    @Element(required = false)
    private int mPeriodStartMonthsOffset;

    @Element(required = false)
    private int mPeriodEndMonthsOffset;

    /**
     * Both constructors set the same defaults: empty nested objects, empty extras, no fixed start,
     * and a fixed start at the start of the current day; the four offsets stay at 0.
     */
    public ListViewSetting() {
        super();
        setTableName(ListViewSettings.TABLE_NAME);
        mListView = new ListView();
        mPeriod = new Period();
        mFilters = new BZFilters();
        mSortings = new Sortings();
        mExtras = "";
        mUseFixedPeriodStart = false;
        mFixedPeriodStart = BZCalendar.getStartOfCurrentDay();
    }

    public ListViewSetting(String aName) {
        super(aName);
        setTableName(ListViewSettings.TABLE_NAME);
        mListView = new ListView();
        mPeriod = new Period();
        mFilters = new BZFilters();
        mSortings = new Sortings();
        mExtras = "";
        mUseFixedPeriodStart = false;
        mFixedPeriodStart = BZCalendar.getStartOfCurrentDay();
    }

    @Override
    protected String getSelectQuery(long anID) {
        if (!mTableName.isEmpty()) {
            // Selects the single row whose ID equals anID, with the ID appended directly to the
            // SQL text; an empty table name yields null instead.
            return "SELECT  LVS.ListViewSettings_ID,  LVS.ListViewSettings_UUID,  LVS.ListViewSettings_Name,  LVS.ListViews_ID,  LVS.Periods_ID,  LVS.ListViewSettings_Filters,  LVS.ListViewSettings_Sortings,  LVS.ListViewSettings_Extras,  ListViewSettings_UseFixedPeriodStart,  ListViewSettings_FixedPeriodStart,  ListViewSettings_PeriodStartOffset,  ListViewSettings_PeriodEndOffset,  ListViewSettings_PeriodStartMonthsOffset,  ListViewSettings_PeriodEndMonthsOffset FROM ListViewSettings LVS WHERE LVS.ListViewSettings_ID = " + anID;
        } else {
            return null;
        }
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> anIncomeMap) {
        super.initDBFieldsMap(anIncomeMap);

        // Object fields map to their ID columns, so only the referenced IDs of the list view and
        // the period are persisted.
        anIncomeMap.put("mListView", "ListViews_ID");
        anIncomeMap.put("mPeriod", "Periods_ID");
        anIncomeMap.put("mFilters", "ListViewSettings_Filters");
        anIncomeMap.put("mSortings", "ListViewSettings_Sortings");
        anIncomeMap.put("mExtras", "ListViewSettings_Extras");
        anIncomeMap.put("mUseFixedPeriodStart", "ListViewSettings_UseFixedPeriodStart");
        anIncomeMap.put("mFixedPeriodStart", "ListViewSettings_FixedPeriodStart");
        anIncomeMap.put("mPeriodStartOffset", "ListViewSettings_PeriodStartOffset");
        anIncomeMap.put("mPeriodEndOffset", "ListViewSettings_PeriodEndOffset");
        anIncomeMap.put("mPeriodStartMonthsOffset", "ListViewSettings_PeriodStartMonthsOffset");
        anIncomeMap.put("mPeriodEndMonthsOffset", "ListViewSettings_PeriodEndMonthsOffset");
    }

    @Override
    protected void initFields(Context aContext, String activity, LinkedHashMap<String, String> anIncomeMap) {
        // The map is cleared and super is not called, so only these labels remain, kept in this
        // insertion order by the LinkedHashMap; for "editObjects" the map ends up empty.
        anIncomeMap.clear();
        if (activity.equals("edit")) {
            anIncomeMap.put("mName", aContext.getString(R.string.name));
            anIncomeMap.put("mExtras", aContext.getString(R.string.bz_listviewsettings_shortcut));
            anIncomeMap.put("mFilters", aContext.getString(R.string.menu_filter));
            anIncomeMap.put("mSortings", aContext.getString(R.string.menu_sorting_order));
            anIncomeMap.put("mPeriod", aContext.getString(R.string.bz_listviewsettings_period));
            anIncomeMap.put("mUseFixedPeriodStart", aContext.getString(R.string.bz_listviewsettings_use_fixed_period_start));
            anIncomeMap.put("mFixedPeriodStart", aContext.getString(R.string.bz_listviewsettings_fixed_period_start));
            // Start and end offsets share the same labels; initSections attaches distinct section
            // titles to mPeriodStartOffset and mPeriodEndOffset to tell the two pairs apart.
            anIncomeMap.put("mPeriodStartOffset", aContext.getString(R.string.bz_listviewsettings_period_offset));
            anIncomeMap.put("mPeriodStartMonthsOffset", aContext.getString(R.string.bz_listviewsettings_period_offset_months));
            anIncomeMap.put("mPeriodEndOffset", aContext.getString(R.string.bz_listviewsettings_period_offset));
            anIncomeMap.put("mPeriodEndMonthsOffset", aContext.getString(R.string.bz_listviewsettings_period_offset_months));
            anIncomeMap.put("mListView", aContext.getString(R.string.bz_listviewsetting));
        } else if (activity.equals("editObjects")) {
        }
    }

    @Override
    protected void initSections(Context aContext, String activity, LinkedHashMap<String, String> anIncomeMap) {
        // The section titles are keyed to the day-offset field of each pair and are added for any
        // activity value.
        anIncomeMap.put("mPeriodStartOffset", aContext.getString(R.string.bz_listviewsettings_section_start_offset));
        anIncomeMap.put("mPeriodEndOffset", aContext.getString(R.string.bz_listviewsettings_section_end_offset));
    }

    public ListView getListView() {
        return mListView;
    }

    public void setListView(ListView aListView) {
        mListView = aListView;
    }

    /**
     * Only an existing filter is changed: it gets the date and is switched on, while an unknown
     * name is ignored.
     */
    private void setFilterCalendarValue(BZFilters anistingFilters, String aFilterName, Calendar aValue) {
        BZFilter tmpDateFilter = anistingFilters.getFilter(aFilterName);
        if (tmpDateFilter != null) {
            tmpDateFilter.setValue(aValue);
            tmpDateFilter.setActive(true);
        }
    }

    /**
     * Mutates aValue in place, days first and then months; a zero offset skips its add call.
     * Example: 0 days and -1 months on a start falling on the 15th gives the 15th of the previous
     * month.
     */
    private void applyPeriodOffset(Calendar aValue, int aSDays, int aMonths) {
        if (aSDays != 0) {
            aValue.add(Calendar.DATE, aSDays);
        }
        if (aMonths != 0) {
            aValue.add(Calendar.MONTH, aMonths);
        }
    }

    public BZFilters getFilters() {
        Calendar tmpPeriodStart;
        // The start comes from the cloned fixed date or from the period, while the end always
        // comes from the period; each then gets its own day and month offsets. Example: end
        // offsets of -1 day and 0 months end the range one day before the period's computed end.
        if (mUseFixedPeriodStart) {
            // копия, чтобы смещение не накапливалось в сохранённом значении
            tmpPeriodStart = mFixedPeriodStart != null ? (Calendar) mFixedPeriodStart.clone() : null;
        } else {
            tmpPeriodStart = Period.getPeriodStart((int) mPeriod.getID());
        }
        Calendar tmpPeriodEnd = Period.getPeriodEnd((int) mPeriod.getID());
        applyPeriodOffset(tmpPeriodStart, mPeriodStartOffset, mPeriodStartMonthsOffset);
        applyPeriodOffset(tmpPeriodEnd, mPeriodEndOffset, mPeriodEndMonthsOffset);

        // "mDateTime" receives the start and "mDateTime_01" the end; the same mFilters instance is
        // changed and returned on every call, so callers share it.
        setFilterCalendarValue(mFilters, "mDateTime", tmpPeriodStart);
        setFilterCalendarValue(mFilters, "mDateTime_01", tmpPeriodEnd);
        return mFilters;
    }

    public Sortings getSortings() {
        return mSortings;
    }

    /**
     * Returns null, after printing the stack trace, when mExtras does not parse as JSON.
     */
    public JSONObject getExtras() {
        JSONObject result = null;
        try {
            result = new JSONObject(mExtras);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setExtras(String aExtras) {
        mExtras = aExtras;
    }

    public Boolean getUseFixedPeriodStart() {
        return mUseFixedPeriodStart;
    }

    public Calendar getFixedPeriodStart() {
        return mFixedPeriodStart;
    }

    public int getPeriodStartOffset() {
        return mPeriodStartOffset;
    }

    public int getPeriodEndOffset() {
        return mPeriodEndOffset;
    }

    @Override
    public void afterSelectExistedObjectInEditor(BZEditableAdapter anAdapter, BZFilters anIncomeParams) {
        // The base handling runs first; the rest acts only when the caller passed a "selectedID"
        // default.
        super.afterSelectExistedObjectInEditor(anAdapter, anIncomeParams);

        if (anIncomeParams != null) {
            BZFilter tmpSelFilter = anIncomeParams.getDefaultValue("selectedID");
            if (tmpSelFilter != null) {
                Long tmpSelectedID = -5L;
                if (tmpSelFilter != null) {
                    tmpSelectedID = (Long) tmpSelFilter.getValue();
                }
                // Sortings are loaded from the "mSortings" default only while the list is empty,
                // so sortings that are already loaded are never overwritten here.
                if (mSortings.getCount() == 0) { // сортировка ещё не загружена
                    BZFilter tmpDefObjects = anIncomeParams.getDefaultValue("mSortings");
                    if (tmpDefObjects != null) {
                        String tmpObjectsJSON = (String) tmpDefObjects.getValue();
                        mSortings.fromJSONString(tmpObjectsJSON);
                    }
                    // For the selected setting, mSortings is flagged as modified in both the
                    // adapter and the object; for any other setting every sorting is unchecked.
                    if (tmpSelectedID == getID()) {
                        anAdapter.addNestedModifiedFieldName("mSortings");
                        addUserModifiedField("mSortings");
                    } else {
                        mSortings.setObjectsChecked(false);
                    }
                }
            }
        }
    }

    @Override
    public void setDefaultValues(BZEditableAdapter anAdapter, DatabaseHelper anHelper, BZFilters anIncomeParams) {
        // anIncomeParams is dereferenced with no null check, so callers have to pass it.
        super.setDefaultValues(anAdapter, anHelper, anIncomeParams);

        // Each default applies only when the caller supplied it: filters are parsed from a string,
        // sortings from JSON, and extras are copied as raw text.
        BZFilter tmpFilters = anIncomeParams.getDefaultValue("mFilters");
        if (tmpFilters != null) {
            String tmpFiltersString = (String) tmpFilters.getValue();
            mFilters.fromString(tmpFiltersString);
        }

        BZFilter tmpSortings = anIncomeParams.getDefaultValue("mSortings");
        if (tmpSortings != null) {
            String tmpSortingsJSON = (String) tmpSortings.getValue();
            mSortings.fromJSONString(tmpSortingsJSON);
        }

        BZFilter tmpExtras = anIncomeParams.getDefaultValue("mExtras");
        if (tmpExtras != null) {
            mExtras = (String) tmpExtras.getValue();
        }

        if (mPeriod.getID() <= 0) { // по умолчанию текущий месяц
            mPeriod.setID(Periods.CURRENT_MONTH);
        }
    }

    @Override
    public boolean getFieldVisibility(String aFieldName, boolean aValue) {
        // Every field except mExtras keeps the visibility passed in; mExtras follows whether the
        // list view has extras, and keeps the passed value when mListView is null.
        boolean tmpResult = aValue;
        if (aFieldName.equals("mExtras")) {
            if (mListView != null) {
                tmpResult = mListView.hasExtras();
            }
        }
        return tmpResult;
    }

    @Override
    public boolean isListViewExtrasField(String aFieldName) {
        return aFieldName.equals("mExtras");
    }

    @Override
    public boolean isReadOnlyField(String aTheFieldName, DatabaseHelper anHelper) { //перед редактированием проверка, а можно ли поле редактировать
        // Only the list view field is read-only; the period, filters, offsets and the other fields
        // stay editable.
        return aTheFieldName.equals("mListView");
    }

    //Options Menu
    @Override
    public void onCreateOptionsMenu(Context anActivity, Menu aMenu, int aListType) {
        // The same item ID is added twice: at order 5 always shown as an action, and at order 60
        // kept in the overflow. Both reach the same branch in onOptionsItemSelected.
        MenuItem item = aMenu.add(Menu.NONE, R.string.menu_create_shortcut, 5, R.string.menu_create_shortcut);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(item, anActivity, R.attr.ic_action_add_location, R.drawable.ic_action_add_location);
        item = aMenu.add(Menu.NONE, R.string.menu_create_shortcut, 60, R.string.menu_create_shortcut);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        BZTheme.setIcon(item, anActivity, R.attr.ic_action_add_location, R.drawable.ic_action_add_location);
    }

    @Override
    protected Class<?> getActivityClassForShortcut() {
        // Shortcuts and the run button both open the activity class chosen by the list view.
        return mListView.getActivityClass();
    }

    public Class<?> getActivityClass() {
        return mListView.getActivityClass();
    }

    public int getListViewDrawableAttrResource() {
        return mListView.getListViewDrawableAttrResource();
    }

    public int getListViewDrawableResource() {
        return mListView.getListViewDrawableResource();
    }

    @Override
    protected int getIconResForShortcut() {
        return R.mipmap.ic_report_launcher;
    }

    @Override
    protected String getObjectClassForShortcut() {
        return null;
    }

    @Override
    public void createShortcut(Activity anActivity, String aShortcutExtraKey, IconCompat anIcon) {
        // Uses the name from getNameForShortcut as the shortcut label.
        createShortcut(anActivity, aShortcutExtraKey, anIcon, getNameForShortcut(anActivity));
    }

    @Override
    public boolean onOptionsItemSelected(Activity anActivity, MenuItem anItem, BZEditableAdapter anAdapter) {
        // Handle item selection
        boolean tmpResult = true;
        if (anItem.getItemId() == R.string.menu_create_shortcut) {
            // An unsaved setting is saved first so it has a database ID to put into the shortcut
            // extra.
            if (getID() <= 0) {
                save(new DatabaseHelper(anActivity));
            }
            // When BZProfiles reports package ID 1, ProActivity is shown instead of a shortcut
            // being created.
            if (BZProfiles.getPackageId(anActivity) == 1) {
                ProActivity.show(anActivity);
            } else {
                // This is the same extra key the run button puts in bindViewHolder.
                final String tmpDB_ID_Extra = "listViewSettingsID";
                createShortcut(anActivity, tmpDB_ID_Extra);
            }
        } else {
            // Any other menu item is left unhandled by returning false.
            tmpResult = false;
        }
        return tmpResult;
    }

    //---------- Section process -----------
    @Override
    public String getSectionName(Context anActivity) {
        // The section ID comes from the ListViews_ID column, which the list query aliases as
        // Sections_ID, and is used as the key into the list-view names.
        return (String) ListViews.getListViewNames(anActivity).get(getSectionId());
    }

    @Override
    protected String formatSectionName(Context anActivity) {
        // Does the same ID-to-name lookup through the list view object instead of the static name
        // table.
        return mListView.getNameByID(anActivity, getSectionId());
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_listviewsetting;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        BZNamedViewHolder viewHolder = (BZNamedViewHolder) holder;
        View contentView = viewHolder.getContentView();
        Context context = holder.itemView.getContext();
        // Each row's run button opens the list view's activity and passes this setting's ID.
        ImageButton button = (ImageButton) contentView.findViewById(R.id.item_run);
        BZTheme.setImage(button, context, R.attr.ic_action_play_circle_outline, R.drawable.ic_action_play_circle_outline);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View aView) {
                        Class activity = getActivityClassForShortcut();
                        Intent intent = new Intent(context, activity);
                        intent.putExtra("listViewSettingsID", getID());
                        // FLAG_ACTIVITY_NEW_TASK is added unless the context is a
                        // PermissionableActivity, because Android needs a new task when an
                        // activity is started from a non-activity context.
                        if (!(PermissionableActivity.class).isAssignableFrom(context.getClass())) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                });
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new ListViewSettingsIndexes();
    }

    @Override
    public void setCacheForColumnsIndexes(Cursor anResultSet, BZCursorColumnsIndexes anIndexes) { //индексы колонок получим один раз
        super.setCacheForColumnsIndexes(anResultSet, anIndexes);
        // The index is looked up only while the shared indexes object is not yet initialized, so
        // it is resolved once per cursor; getColumnIndex gives -1 when the column is missing.
        if (!anIndexes.getInitialized()) {
            ((ListViewSettingsIndexes) anIndexes).ListView = anResultSet.getColumnIndex("ListViews_ID");
        }
    }

    @Override
    public void setAsNamedObjectFromResultSet(Cursor anResultSet, DatabaseHelper anHelper) {
        super.setAsNamedObjectFromResultSet(anResultSet, anHelper);
        // Only the list view ID is read here, and the index check skips it when the query had no
        // ListViews_ID column.
        if (((ListViewSettingsIndexes) getCursorColumnsIndexes()).ListView >= 0) {
            mListView.setID(anResultSet.getLong(((ListViewSettingsIndexes) getCursorColumnsIndexes()).ListView));
        }
    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_named_listviewsetting;
    }

}
