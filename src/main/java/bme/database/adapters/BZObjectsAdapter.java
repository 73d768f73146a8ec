/*
 * Adapts a BZObjects collection to Android list views and loads its rows from the database on
 * first use. Constructors store the objects, query ID and custom condition, build the filters from
 * a sample object, then call init(), which creates the DatabaseHelper and marks data as not yet
 * loaded. The first getCount() or any refresh queries through getSimpleObjects with the parent
 * filters, query ID and the combined WHERE condition, then lets the collection react. Check state
 * lives on the objects and changes through toggles, bulk setters and a shared checkbox listener,
 * with optional callbacks fired after each refresh.
 */
package bme.database.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.material.chip.ChipGroup;
import androidx.appcompat.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.ObjectEditorActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.viewsbase.PagerView;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlflexible.BZSection;

import java.text.DecimalFormat;

/**
 * Список объектов.
 *
 */
public class BZObjectsAdapter extends BaseAdapter implements IListAdapter {
    /**
     * Layout resource IDs for rows and drop-down rows; -1 until a setter assigns one.
     */
    private int defaultItemResourceID;
    private int defaultDropDownResourceID;

    //<editor-fold desc="private private variables">
    private String mObjectClassName;
    /**
     * Контекст.
     */
    protected Context mContext;

    protected BZObjects mObjects;
    /**
     * Lazy-load flag: false until the first query, so getCount() fetches data only once unless a
     * refresh runs again.
     */
    private boolean mObjectsSelected;
    /**
     * Фильтры
     */
    private BZFilters mParentFilters;
    /**
     * Caller-supplied SQL fragment, placed before the filter conditions in getCondition().
     */
    private String mCustomCondition;
    private String mQueryID;
    private BZFilters mFilters;
    /**
     * Работа с фиксацией в БД.
     */
    protected DatabaseHelper dbHelper;
    // Действие после выбора записи.
    private BZObjectsAdapterAfterSelect mAfterSelect;
    /**
     * Second after-refresh callback, kept apart from mAfterSelect so that setupActionsMode()
     * replacing mAfterSelect does not drop it.
     */
    private BZObjectsAdapterAfterSelect mAfterSelectCustom;
    // Действия по изменению чекбокса.
    private BZObjectsAdapterOnItemCheckChangedListener mOnItemCheckToggled;
    private CheckBoxOnCheckedChangeListener mCheckBoxOnChangeListener;
    private DecimalFormat mCurrencyFormat;
    //</editor-fold>

    //<editor-fold desc="constructors">
    /**
     * Создает пустой список объектов.
     *
     * @param pContext Контекст.
     */
    public BZObjectsAdapter(Context pContext) {
        // Sets only the context and resource defaults; objects, filters, query, condition,
        // checkbox listener and DatabaseHelper stay null here.
        mContext = pContext;

        defaultItemResourceID = -1;
        defaultDropDownResourceID = -1;
        mObjectClassName = "";
    }

    /**
     * Создает список объектов.
     *
     * @param pContext         Контекст.
     * @param pParentFilters   Фильтры.
     * @param pObjects         Объекты.
     * @param pQueryID         ID запроса.
     * @param pCustomCondition Условие.
     */
    public BZObjectsAdapter(Context pContext, BZFilters pParentFilters,
                            BZObjects pObjects, String pQueryID, String pCustomCondition) {
        mContext = pContext;
        mObjects = pObjects;

        defaultItemResourceID = -1;
        defaultDropDownResourceID = -1;
        mObjectClassName = "";

        mCustomCondition = pCustomCondition;
        mQueryID = pQueryID;

        // mFilters must exist before setParentFilters(), because initFilters() writes into it.
        mFilters = new BZFilters();
        mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();

        // The mapping listener comes from an overridable factory; the base version returns null,
        // and the setter skips a null collection.
        setObjectMappingListener(createObjectMappingListener());
        setParentFilters(pParentFilters, true);

        init();
    }

    /**
     * Создает список объектов.
     *
     * @param pContext         Контекст.
     * @param pObjects         Объекты.
     * @param pQueryID         ID запроса.
     * @param pCustomCondition Условие.
     */
    public BZObjectsAdapter(Context pContext, BZObjects pObjects, String pQueryID, String pCustomCondition) {
        mContext = pContext;
        mObjects = pObjects;

        defaultItemResourceID = -1;
        defaultDropDownResourceID = -1;
        mObjectClassName = "";

        // Same as the previous constructor, but without parent filters, so mParentFilters stays
        // null and initFilters() is not run.
        mCustomCondition = pCustomCondition;
        mQueryID = pQueryID;

        mFilters = new BZFilters();
        mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();

        setObjectMappingListener(createObjectMappingListener());
        init();
    }

    /**
     * Rebuilds mFilters from a freshly created sample object of the collection's type; nothing
     * happens when there is no collection or createObject() returns null.
     */
    private void initFilters(BZFilters pParentFilters, boolean pUseFiltersFromCategory) {
        if (mObjects != null) {
            BZObject sampleObject = mObjects.createObject();
            if (sampleObject != null)
                mFilters.initializeFilter(mContext, sampleObject, mObjects, pParentFilters, pUseFiltersFromCategory);
        }
    }
    //</editor-fold>

    //<editor-fold desc="getters and setters">
    @Override
    public long getItemId(int pIndex) {
        // Uses the object's database ID as the adapter item ID, not its position.
        return mObjects.getObject(pIndex).getID();
    }

    public void setObjectClassName(String pValue) {
        mObjectClassName = pValue;
    }

    @Override
    public String getObjectClassName() {
        // An empty override falls through to the collection's own class name.
        if (mObjectClassName.isEmpty())
            return mObjects.getObjectClassName();
        else
            return mObjectClassName;
    }

    @Override
    public BZObjects getObjects() {
        return mObjects;
    }

    @Override
    public String getObjectsAlias(String objectClassName) {
        return mObjects.getAlias(objectClassName);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Выполняется каждый раз после получения данных.
     */
    protected void afterDataRetrieved() {
        // Called after every query, whether lazy or a refresh, so the collection can update
        // derived state for the new data.
        if (mObjects != null)
            mObjects.afterAdapterChanged(mContext);
    }

    @Override
    public int getCount() {
        // Loads data on the first call only; later calls just report the cached size until
        // refreshNoNotify() reloads.
        if (!mObjectsSelected) {
            // Получаем данные только если требуется.
            mObjects.getSimpleObjects(dbHelper, mParentFilters, mQueryID, getCondition());
            mObjectsSelected = true;
            afterDataRetrieved();
        }
        return this.mObjects.getCount();
    }

    @Override
    public int getCount(Class<?> pClass) {
        return this.mObjects.getCount(pClass);
    }

    @Override
    public int getCheckedCount() {
        return mObjects.getCheckedCount();
    }

    @Override
    public void setupActionsMode(PagerView pagerView, View view) {
        ((ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> pAdapterView, View pSelectedView, int pPosition, long pID) {
                // In action mode a click toggles the row and ends action mode once no rows remain
                // checked; outside action mode both branches also toggle the row.
                if (pagerView.isRunningActionMode()) {
                    toggleObject(pPosition);
                    if (getCheckedObjectsCount() == 0)
                        pagerView.finishActionMode();
                } else {
                    if (isReadOnly())
                        toggleObject(pPosition);
                    else
                        toggleObject(pPosition);
                }
            }
        });
        // Replaces any existing mAfterSelect; after each refresh it ends action mode if the reload
        // left nothing checked.
        setAfterSelectListener(new BZObjectsAdapterAfterSelect() {
            @Override
            public void afterSelect() {
                if ((getCheckedObjectsCount() == 0) && pagerView.isRunningActionMode()) {
                    pagerView.finishActionMode();
                }
            }
        });
    }

    @Override
    public int getObjectsCount() {
        // Goes through getCount(), so asking for the count can trigger the first database load.
        return this.getCount();
    }

    @Override
    public BZObject getItem(int pIndex) {
        return mObjects.getObject(pIndex);
    }

    @Override
    public BZObject getObject(int index) {
        return getItem(index);
    }

    //</editor-fold>

    //<editor-fold desc="public public methods">
    protected void init() {
        // Resetting the flag here makes the next getCount() run the query with the current
        // filters.
        dbHelper = new DatabaseHelper(this.mContext);
        mObjectsSelected = false;
    }

    /**
     * Обновляет информацию о список получает данные из БД.
     */
    protected void refreshNoNotify() {
        // Получаем данные.
        mObjects.getSimpleObjects(dbHelper, mParentFilters, mQueryID, getCondition());
        mObjectsSelected = true;
        afterDataRetrieved();
        if (mAfterSelect != null)
            mAfterSelect.afterSelect();
        if (mAfterSelectCustom != null)
            mAfterSelectCustom.afterSelect();
    }

    protected void refresh() {
        refreshNoNotify();
        // Notifies after the reload, so views redraw against the new data and not the old.
        notifyDataSetChanged();
    }

    public int getPosition(BZObject pObject) {
        return mObjects.getPosition(pObject);
    }

    public int getPositionByID(long pOID) {
        return mObjects.getPositionByID(pOID);
    }

    public void setItemViewResource(int pID) {
        defaultItemResourceID = pID;
    }

    public void setDropDownViewResource(int pID) {
        defaultDropDownResourceID = pID;
    }

    public int getItemViewResource() {
        return defaultItemResourceID;
    }

    public int getDropDownViewResource() {
        return defaultDropDownResourceID;
    }

    @Override
    public DatabaseHelper getDatabaseHelper() {
        return dbHelper;
    }

    /**
     * Приводит в актуальное состояние информацию без oповещения.
     */
    public void refreshDataNoNotify() {
        refreshNoNotify();
    }

    /**
     * Приводит в актуальное состояние информацию.
     */
    @Override
    public void refreshData() {
        refresh();
    }

    @Override
    public void refreshData(boolean pParentChanged) {
        // The parent-changed flag is ignored; this always does a full synchronous refresh.
        refreshData();
    }

    @Override
    public void refreshDataAsync(ProgressBar pProgressBar) {
        // Runs synchronously on the calling thread; the progress bar is not used.
        refreshData();
    }

    @Override
    public boolean deleteCheckedObjects() {
        return mObjects.deleteCheckedObjects(dbHelper);
    }

    @Override
    public String getCheckedObjectIDs() {
        return mObjects.getCheckedIDs();
    }

    public long getFirstCheckedID() {
        return mObjects.getFirstCheckedID();
    }

    @Override
    public int getCheckedObjectsCount() {
        return mObjects.getCheckedCount();
    }

    /**
     * Applies the value to every object except pObjectToSkip, as the collection defines it, then
     * redraws.
     */
    public void setObjectsChecked(Boolean pValue, BZObject pObjectToSkip) {
        mObjects.setObjectsChecked(pValue, pObjectToSkip);
        notifyDataSetChanged();
    }

    @Override
    public void setObjectsChecked(Boolean pValue) {
        mObjects.setObjectsChecked(pValue);
        notifyDataSetChanged();
    }

    @Override
    public void toggleObject(BZObject pObject) {
        pObject.setChecked(!pObject.getChecked());
        notifyDataSetChanged();
    }

    @Override
    public boolean toggleObject(int pIndex) {
        // Returns the new checked state, or false when no object is found or the row is a
        // BZSection, whose check state is never changed.
        boolean result = false;
        BZObject object = mObjects.getObject(pIndex);
        if ((object != null) && (!BZSection.class.isAssignableFrom(object.getClass()))) {
            object.setChecked(!object.getChecked());
            result = object.getChecked();
            notifyDataSetChanged();
        }
        return result;
    }

    public BZFilters getParentFilters() {
        return this.mParentFilters;
    }

    public void setParentFilters(BZFilters pFilters, boolean pUseFiltersFromCategory) {
        // Also rebuilds mFilters from the new parents; pUseFiltersFromCategory is passed through
        // to the filter initialisation.
        this.mParentFilters = pFilters;
        initFilters(pFilters, pUseFiltersFromCategory);
    }

    /**
     * Возвращает строку с SQL условием фильра (для подстановки в WHERE).
     *
     * @return Строка с SQL условием фильра.
     */
    protected String getCondition() {

        // Joins the custom condition and the filter conditions with AND, skipping empty parts.
        // Example: custom "a = 1" and filters "b = 2" give "a = 1 AND b = 2"; an empty custom
        // gives "b = 2"; both empty give "".
        StringBuilder result = new StringBuilder();

        if (mCustomCondition != null && !mCustomCondition.equals(""))
            result.append(mCustomCondition);

        // getConditions must not return null here, since equals() is called on its result.
        String filtersCondition = mFilters.getConditions(mContext, true);
        if (!filtersCondition.equals("")) {
            if (mCustomCondition != null && !mCustomCondition.equals(""))
                result.append(" AND ");
            result.append(filtersCondition);
        }

        return result.toString();
    }

    /**
     * Возвращает дополнительное условие для фильтрации.
     *
     * @return Дополнительное условие для фильтрации.
     */
    public String getCustomCondition() {
        return this.mCustomCondition;
    }

    /**
     * Устанавливает дополнительное условие для фильтрации.
     *
     * @param value Дополнительное условие для фильтрации.
     */
    @Override
    public void setCustomCondition(String value) {
        // Takes effect only on the next query, through getCondition(); nothing is reloaded here.
        this.mCustomCondition = value;
    }

    @Override
    public BZFilters getFilters() {
        return mFilters;
    }

    @Override
    public void setFilters(BZFilters pFilters) {
        // Replaces the filter set without reloading; call a refresh for the new filters to apply.
        this.mFilters = pFilters;
    }

    public BZObjectsAdapterOnItemCheckChangedListener getOnItemCheckToggled() {
        return mOnItemCheckToggled;
    }

    @Override
    public void setOnItemCheckToggled(BZObjectsAdapterOnItemCheckChangedListener pValue) {
        this.mOnItemCheckToggled = pValue;
    }

    /**
     * Возвращает действие после выбора записи.
     *
     * @return Действие после выбора записи.
     */
    @Override
    public BZObjectsAdapterAfterSelect getAfterSelectListener() {
        return mAfterSelect;
    }

    /**
     * Устанавливает действие после выбора записи.
     *
     * @param afterSelect Действие после выбора записи.
     */
    @Override
    public void setAfterSelectListener(BZObjectsAdapterAfterSelect afterSelect) {
        this.mAfterSelect = afterSelect;
    }

    //</editor-fold>

    //<editor-fold desc="getters">
    public CheckBoxOnCheckedChangeListener getCheckBoxOnCheckedChangeListener() {
        return mCheckBoxOnChangeListener;
    }

    public BZObjectMappingListener getObjectMappingListener() {
        // Reads through the collection, unlike the setter, which tolerates a null collection.
        return mObjects.getObjectMappingListener();
    }

    public void setObjectMappingListener(BZObjectMappingListener pObjectMappingListener) {
        if (mObjects != null)
            mObjects.setObjectMappingListener(pObjectMappingListener);
    }
    //</editor-fold>

    //<editor-fold desc="public public types">
    public interface BZObjectsAdapterAfterSelect {
        public void afterSelect();
    }

    public interface BZObjectsAdapterOnItemCheckChangedListener {
        public void onItemCheckChanged(BZObject object, boolean value);
    }
    //</editor-fold>

    //<editor-fold desc="inner inner types">
    public class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        public CheckBoxOnCheckedChangeListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton pCompoundButton, boolean pValue) {
            // The tag identifies the row object, so a recycled view updates whichever object it
            // was last bound to.
            BZObject object = (BZObject) pCompoundButton.getTag();
            if (object != null)
                object.setChecked(pValue);
            // The callback fires even when the tag is null, passing a null object. No
            // notifyDataSetChanged() is called, since the checkbox already shows the new state.
            if (mOnItemCheckToggled != null)
                mOnItemCheckToggled.onItemCheckChanged(object, pValue);
        }
    }
    //</editor-fold>

    //<editor-fold desc="protected protected methods">
    protected BZObjectMappingListener createObjectMappingListener() {
        // Hook for subclasses; the base adapter installs no mapping listener.
        return null;
    }
    //</editor-fold>

    public DecimalFormat getCurrencyFormat() {
        // Created lazily and cached; it always shows six fraction digits, so 1.5 formats as
        // "1.500000".
        if (mCurrencyFormat == null)
            mCurrencyFormat = new DecimalFormat("0.000000");
        return mCurrencyFormat;
    }

    @Override
    public boolean isReadOnly() {
        // With no collection the adapter counts as read-only.
        return mObjects != null ? mObjects.isReadOnly() : true;
    }

    @Override
    public void filter(String pQuery) {
    }

    @Override
    public void unfilter() {
    }

    @Override
    public void actionButtonClick() {
        // Opens the editor for this adapter's class with objectID -1 and passes the adapter's own
        // filters under the "parentFilters" key.
        Intent editIntent = new Intent(mContext, ObjectEditorActivity.class);
        editIntent.putExtra("className", getObjectClassName());
        editIntent.putExtra("objectID", -1L);
        editIntent.putExtra("activityID", "edit");
        editIntent.putExtra("parentFilters", getFilters());
        // Only an Activity context can receive REQUEST_REFRESH_DATA back; any other context starts
        // the editor with no result.
        if (Activity.class.isAssignableFrom(mContext.getClass()))
            ((Activity) mContext).startActivityForResult(editIntent,
                    ActivityRequestCodes.REQUEST_REFRESH_DATA);
        else
            mContext.startActivity(editIntent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public boolean isQuickSearchSupported() {
        return false;
    }

    @Override
    public void setupActions(ChipGroup pViewParent) {
    }

    public String getQueryID() {
        return mQueryID;
    }

    @Override
    public void setupListView(View pList,
                              BZFlexibleAdapter.BZFlexibleAdapterClickListener pOnItemClick,
                              BZObjectsAdapterOnItemCheckChangedListener pOnItemCheckChanged) {
        // Assumes pList is a ListView and binds this adapter to it before adding any listeners.
        ListView listView = (ListView) pList;
        listView.setAdapter(this);
        if (pOnItemClick != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> pAdapterView, View pSelectedView, int pPosition, long pID) {
                    // Assumes every row object is a BZNamedObject; any other type fails the cast
                    // on click.
                    BZNamedObject item = (BZNamedObject) getItem(pPosition);
                    pOnItemClick.onClick(pSelectedView, item);
                }
            });
        }
        // A null check listener leaves any earlier one in place rather than clearing it.
        if (pOnItemCheckChanged != null) {
            setOnItemCheckToggled(pOnItemCheckChanged);
        }
    }

    @Override
    public void onCreateActionMode(Context pContext, ActionMode pMode, Menu pActiionMenu) {
        // Action-mode menu creation and clicks are handed to the collection; with no collection
        // they do nothing.
        if (mObjects != null)
            mObjects.onCreateActionMode(pContext, pMode, pActiionMenu);
    }

    @Override
    public void onActionItemClicked(ActionMode pMode, MenuItem pMenuItem, int pItemID) {
        if (mObjects != null)
            mObjects.onActionItemClicked(getContext(), pMode, pMenuItem, pItemID);
    }

    @Override
    public void setAfterSelectCustom(BZObjectsAdapterAfterSelect pSelectAfterCustom) {
        // Runs after mAfterSelect at the end of each refreshNoNotify().
        mAfterSelectCustom = pSelectAfterCustom;
    }
}
