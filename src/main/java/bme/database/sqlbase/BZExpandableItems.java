/*
 * Holds a list of expandable group objects, each owning a children collection, and walks that
 * structure to check, count, sort, expand, summarize and delete children. Fields keep the display
 * mode, children mode, folder flags, nesting level and tree depth for this collection. The tree
 * builder setting picks how children are loaded: row by row through addChildFromResultSet, after
 * the background select through SelectInBackground (eagerly or on demand), or in afterSelect
 * through buildTree and minimizeTree. When no groups are loaded, a lazily created dummy group and
 * its children collection answer child-level questions such as class name and edit rights.
 * setTreeBuilder needs to run before a select, because the select hooks and the object mapping
 * listener depend on it.
 */
package bme.database.sqlbase;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlflexible.BZExpandableHeaders;
import bme.database.sqlflexible.BZSection;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.RateCalculation;
import bme.database.virtualobjects.Sortings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class BZExpandableItems extends BZExpandableHeaders {

    /**
     * Set to true by setDefaultModes; this class only exposes it through getShowFolders.
     */
    private boolean mShowFolders;
    /**
     * Current display mode; setMode runs afterModeChanged only when the value really changes, and
     * minimizeTree passes it to accumulateParentTotals.
     */
    private int mMode;
    /**
     * Passed to each group's addChildFromResultSet during at-once loading; a value of 0 makes
     * afterNewObjectWhenReadingFromResultSet give new objects the table name "Secondary".
     */
    private int mChildrensMode;
    private BZExpandableItem<?> mDummyGroup;
    /**
     * Cached children collection taken from the dummy group when that group has no children yet;
     * it is built once and reused afterwards.
     */
    private BZObjects mDummyChilds;
    /**
     * Nesting depth of this collection, 0 at the root. At-once loading adds children only while
     * mLevel < mTreeLevels - 1; with the default of 2 levels, level 0 loads children and level 1
     * (1 < 1 is false) does not.
     */
    private int mLevel;
    /**
     * Starts as null, which matches no branch in the select hooks, so no tree is built until
     * setTreeBuilder is called.
     */
    private BZObjects.TreeBuilder mTreeBuilder;
    private int mTreeLevels = 2;

    /**
     * Value 0 means not loaded yet; see getProfileCurrencyId.
     */
    private long mProfileCurrencyId;

    public BZExpandableItems(String tableName) {
        super(tableName);
    }

    public BZExpandableItems() {
    }

    /**
     * Loads the profile currency once and caches it; if the profile returns 0, the query runs
     * again on every call.
     */
    public long getProfileCurrencyId(DatabaseHelper dbHelper){
        if(mProfileCurrencyId == 0){
            Profile profile = new Profile();
            mProfileCurrencyId = profile.getCurrencyId(dbHelper);
        }
        return mProfileCurrencyId;
    }

    public boolean applyOffsetForGroups(){
        return false;
    }

    /**
     * Adds each checked top-level object, then lets every expandable group's children add theirs;
     * when those children are also BZExpandableItems this recurses through the whole tree.
     */
    @Override
    protected void putCheckedObjects(ArrayList<BZObject> array) {
        for(BZObject cur : mObjects) {
            if(cur.getChecked())
                cur.putToCheckedObjects(array);
            if(BZExpandableItem.class.isAssignableFrom(cur.getClass())){
                BZObjects items = ((BZExpandableItem)cur).getChildren();
                if(items != null)
                    items.putCheckedObjects(array);
            }
        }
    }

    /**
     * Builds a comma-separated ID list in tree order, for example "5,7,9" for checked group 5 with
     * checked children 7 and 9. Child strings are appended only when non-empty, so an unchecked
     * branch never leaves an empty item between commas.
     */
    public String getCheckedIDs() {
        StringBuilder result = new StringBuilder();
        for(BZObject cur : mObjects) {
            if(cur.getChecked()) {
                if (result.length() > 0)
                    result.append(",");
                result.append(cur.getID());
            }
            // Если в группе лежат другие группы, то рассмотриваем и их
            if(BZExpandableItem.class.isAssignableFrom(cur.getClass())){
                BZObjects items = ((BZExpandableItem)cur).getChildren();
                if(items != null) {
                    String values = items.getCheckedIDs();
                    if (!values.isEmpty()) {
                        if (result.length() > 0)
                            result.append(",");
                        result.append(values);
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * Adds up the checked children of every expandable group that has a children collection, plus
     * one for each such group that is itself checked. For example, a checked group with two
     * checked children gives 3. Checked top-level objects without a children collection are not
     * counted.
     */
    public int getCheckedCount(){
        // считаем только по детям. При множественном выборе групп это не решение,
        // но в данный момент это не выбирается.
        int result = 0;
        for(BZObject cur : mObjects) {
            if(BZExpandableItem.class.isAssignableFrom(cur.getClass())){
                BZNamedObjects items = ((BZExpandableItem)cur).getChildren();
                if(items != null) {
                    result += items.getCheckedCount();
                    // но если категорию можно занулить, то ее тоже посчитаем
                    if(cur.getChecked())
                        ++result;
                }
            }
        }
        return result;
    }

    /**
     * Casts every top-level object to BZExpandableItem and reads its children count, so every
     * entry must be an expandable item with a non-null children collection.
     */
    public int getChildrenCount(){
        int result = 0;
        for(BZObject cur : mObjects)
            result += ((BZExpandableItem)cur).getChildren().getCount();
        return result;
    }

    /**
     * Returns the first expandable item in the list. If the list has entries but none is
     * expandable it returns null, and the cached dummy is created only when the list is empty.
     */
    public BZExpandableItem<?> getDummyGroupObject(){
        if(mObjects.size() > 0){
            for(int i = 0; i< mObjects.size(); i++)
                if(BZExpandableItem.class.isAssignableFrom(mObjects.get(i).getClass()))
                    return (BZExpandableItem<?>)mObjects.get(i);
            return null;
        }
        if(mDummyGroup == null)
            mDummyGroup = (BZExpandableItem<?>) createObject();
        return mDummyGroup;
    }

    @SuppressWarnings("unused")
    public BZObjects instaniateChildren(){
        return getDummyGroupObject().instaniateChildren();
    }

    /**
     * Prefers the first group's real children when it has any, otherwise returns a collection
     * built once from the dummy group. Callers such as the isChildren… checks and
     * deleteCheckedChildren depend on this for the child type.
     */
    public BZObjects getDummyChildsObject(){
        BZExpandableItem<?> dummy = getDummyGroupObject();
        BZObjects result;
        if(dummy.getChildren().getCount() > 0)
            result = dummy.getChildren();
        else{
            if(mDummyChilds == null)
                mDummyChilds = dummy.instaniateChildren();
            result = mDummyChilds;
        }
        return result;
    }
    public String getChildsClassName(){
        return getDummyChildsObject().getObjectClassName();
    }

    /**
     * Flips the checked state of one child and returns the new state; false is returned both for
     * an unchecked child and for out-of-range indices.
     */
    public boolean toggleObject(int group, int child){
        if(group < mObjects.size()){
            BZExpandableItem<?> parent = (BZExpandableItem<?>)mObjects.get(group);
            if(child < parent.getChildren().getCount()){
                BZObject object = parent.getChildren().getObject(child);
                object.setChecked(!object.getChecked());
                return object.getChecked();
            }
        }
        return false;
    }

    public boolean isChildrenExchangeable(){
        return getDummyChildsObject().isExchangeable();
    }

    public boolean isChildrenReplaceable(){
        return getDummyChildsObject().isReplaceable();
    }

    public boolean isChildrenReadOnly(){
        return getDummyChildsObject().isReadOnly();
    }

    public boolean isChildrenMassEditable(){
        return getDummyChildsObject().isMassEditable();
    }


    /**
     * Deletes through the child-type collection, using the IDs from getCheckedIDs (which may
     * include checked groups) and the count from getCheckedCount.
     */
    public boolean deleteCheckedChildren(DatabaseHelper dbHelper){
        return getDummyChildsObject().deleteObjects(dbHelper, getCheckedIDs(), getCheckedCount());
    }

    /**
     * Starts as true; this class only stores and returns it.
     */
    private boolean mChildrensModeActive = true;

    public boolean getChildrensModeActive(){
        return mChildrensModeActive;
    }

    public void setChildrensModeActive(boolean childrensModeActive){
        mChildrensModeActive = childrensModeActive;
    }

    protected int getDefaultMode(){
        return 0;
    }

    protected int getDefaultChildrensMode(){
        return 0;
    }

    /**
     * Section header objects are never checked. Other checkable groups are set and report the
     * change to the adapter, then their children are set, and nested BZExpandableItems repeat the
     * walk.
     */
    public void setChidrenChecked(BZFlexibleExpandableAdapter adapter, boolean checked){
        for(BZObject group : mObjects){
            // В сгруппированных объектах есть также и секции с заголовками, их нельзя отмечать.
            // Поэтому в указанном случае идем глубже. В зависимости от других условий вносимых в isCheckable().
            if(!(group instanceof BZSection) && group.isCheckable()){
                group.setChecked(checked);
                group.itemCheckChanged(adapter);
            }
            if(BZExpandableItem.class.isAssignableFrom(group.getClass())){
                BZObjects items = ((BZExpandableItem)group).getChildren();
                items.setObjectsChecked(adapter, checked);
                if(BZExpandableItems.class.isAssignableFrom(items.getClass()))
                    ((BZExpandableItems)items).setChidrenChecked(adapter, checked);
            }
        }
    }
    /**
     * Unlike the adapter overload, this leaves the groups themselves unchanged and casts every
     * object to BZExpandableItem, so sections without that type would fail here.
     */
    public void setChidrenChecked(boolean checked){
        for(BZObject group : mObjects){
            BZObjects items = ((BZExpandableItem<?>)group).getChildren();
            items.setObjectsChecked(checked);
            if(items instanceof BZExpandableItems)
                ((BZExpandableItems) items).setChidrenChecked(checked);
        }
    }

    /**
     * Uses setMode, so afterModeChanged fires only if the default differs from the current mode;
     * the children mode is assigned directly, without a hook.
     */
    public void setDefaultModes(){
        setMode(getDefaultMode());
        mChildrensMode = getDefaultChildrensMode();
        mShowFolders = true;
        mChildrenShowFolders = true;
    }
    /**
     * Stores the mode without calling afterModeChanged.
     */
    public void setModeNoAfterChanged(int mode){
        mMode = mode;
    }
    public void setMode(int mode){
        if(mMode != mode){
            mMode = mode;
            afterModeChanged(mode);
        }
    }

    protected void afterModeChanged(int mode){}

    public int getMode(){
        return mMode;
    }

    public int getChildrensMode() {
        return mChildrensMode;
    }
    public void setChildrensMode(int childrensMode) {
        mChildrensMode = childrensMode;
    }

    /**
     * Returns true here; subclasses return false for tables that must always show everything.
     */
    public boolean isRangeSelectionSupported(){
        // В некоторых таблицах по ссылкам надо всегда показывать все, а не только за период.
        // Для таких таблиц в наследниках переопределяем как false;
        return true;
    }

    public boolean isStoringSettingsInPreferenceSupported(){
        // В некоторых таблицах по ссылкам настройки не хранятся - только в селекторе во время работы.
        return false;
    }

    /**
     * Returns -1 here; subclasses may supply a resource ID.
     */
    public int getEmptyDescriptionResourceId(){
        return -1;
    }

    public int getEmptyResourceId(){
        return R.layout.flex_empty_view;
    }

    public boolean setupEmptyView(Context context, View view) {return false;}

    @SuppressWarnings("unused")
    public void onGroupLongClick(Activity activity, View view, BZFilters filters,
                                 String filterKey, BZExpandableItems items, BZExpandableItem category){}

    public void onChildClick(Activity activity, View view, BZFilters filters,
                             String filterKey, BZExpandableItems items, BZExpandableItem category,
                             BZExpandableItem currentChild){}

    /**
     * The default long click toggles the child's checked state; the other click handlers here do
     * nothing.
     */
    public void onChildLongClick(Activity activity, View view, BZFilters filters,
                                 String filterKey, BZExpandableItems items, BZExpandableItem category,
                                 BZExpandableItem currentChild){
        currentChild.setChecked(!currentChild.getChecked());
    }


    public int getEmptyFilterResourceId(){
        return -1;
    }
    public void setupEmptyFilterView(Context context, View view) {}

    public void setupFromParentList(BZObjects listView){}

    /**
     * Builds a sample child object from the child-type collection and initializes the filter from
     * it; nothing happens when createObject returns null.
     */
    public void initializeFilter(Context context, BZFilters filter, BZFilters parentFilter, boolean loadFromPreferences){
        BZObjects childs = getDummyChildsObject();
        BZObject object = childs.createObject();
        if(object != null) {
            filter.initializeFilter(context, object, childs, parentFilter, loadFromPreferences);
        }
    }

    public boolean applyDefaultFilterState(BZFilter cur){ return false;}

    public boolean getCurrencyActive(){
        return false;
    }
    public long getCurrencyId(){
        return -1;
    }
    public Currency getCurrency(){
        return null;
    }
    public void setCurrency(Currency currency){}

    public long getCurrencyRateCalculationId(){
        return -1;
    }
    public RateCalculation getCurrencyRateCalculation(){
        return null;
    }
    public void setCurrencyRateCalculation(RateCalculation calculation){}

    public void setCurrencyActive(boolean active){
    }

    public BZPeriodFormatter getPeriodFormatter(){
        return null;
    }

    /**
     * Groups that have children come before groups without them, and ties are ordered by name; for
     * example, A without children and B with children sort as B, A. Each group's children are then
     * sorted the same way.
     */
    public void sortByName() {
        Collections.sort(getObjects(), new Comparator<BZObject>() {
            public int compare(BZObject b1, BZObject b2) {
                int result = 0;
                boolean h1 = ((BZExpandableItem) b1).hasChildren();
                boolean h2 = ((BZExpandableItem) b2).hasChildren();
                if (h1 != h2) {
                    result = h1 ? -1 : 1;
                }
                if(result == 0)
                    result = ((BZNamedObject)b1).getName().compareTo(((BZNamedObject)b2).getName());
                return result;
            }
        });
        // Сортировки применяем и к дочерним объектам.
        for(BZObject parent : getObjects()){
            ((BZExpandableItem)parent).getChildren().sortByName();
        }
    }

    /**
     * An empty list is left as it is. With checked sorting fields, the superclass sorts the groups
     * and each children collection is sorted by the same fields; otherwise name order is used. The
     * method returns true in every case.
     */
    @Override
    public boolean sortByFields(Sortings sortings) {
        if(getObjects().size() > 0) {
            if(hasCheckedSortingFields(sortings)){
                super.sortByFields(sortings);
                // Сортировки применяем и к дочерним объектам.
                for(BZObject parent : getObjects()){
                    ((BZExpandableItem)parent).getChildren().sortByFields(sortings);
                }
            }
            else
                sortByName();
        }
        return true;
    }

    /**
     * The first group's names are appended without a header or divider, because the builder is
     * still empty at that point. Later groups get "Name: " when withHeaders is true, or else the
     * divider. If the first group adds no names, the next one also gets no prefix.
     */
    public String getChildrenNames(int limit, boolean withHeaders, String divider){
        StringBuilder result = new StringBuilder();
        for(BZObject cur : getObjects()) {
            if(result.length() > 0){
                if(withHeaders) {
                    result.append(((BZNamedObject) cur).getName());
                    result.append(": ");
                }
                else
                    result.append(divider);
            }
            result.append(((BZExpandableItem)cur).getChildren().getNames(limit));
        }

        return result.toString();
    }

    /**
     * Lets each object add its own summary text to the shared builder.
     */
    protected void putNotificationSummary(Context context, DatabaseHelper dbHelper, StringBuilder result){
        for(BZObject cur : getObjects()) {
            ((BZNamedObject)cur).putNotificationSummary(context, dbHelper, result);
        }
    }

    /**
     * Opens a new DatabaseHelper for each call and skips groups that have no children.
     */
    public String getNotificationSummary(Context context){
        StringBuilder result = new StringBuilder();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        for(BZObject cur : getObjects()) {
            // в категории вставляем доп. символ, только если она не пустая.
            BZExpandableItem group = ((BZExpandableItem)cur);
            if(group.getChildren().getCount() > 0)
                group.putNotificationSummary(context, dbHelper, result);
        }
        return result.toString();
    }

    /**
     * Hook that does nothing here; subclasses can roll a child's values into its parent.
     */
    protected void accumulateParentTotals(BZExpandableItem parent, DatabaseHelper dbHelper, BZObject object){

    }

    /**
     * Passed to every group's addChildFromResultSet during at-once loading.
     */
    private long mMasterId;

    public void setMasterId(long masterId){
        mMasterId = masterId;
    }

    public long getMasterId(){
        return mMasterId;
    }

    /**
     * Calls beforeActionButtonClick first. If the children form a tree, the new object is created
     * through this collection; otherwise it is created through the child collection.
     */
    public void actionButtonClick(Context context, DatabaseHelper dbHelper, BZFilters parentFilter){
        BZObjects child = getDummyChildsObject();
        if(child != null) {
            beforeActionButtonClick(context, dbHelper, parentFilter);

            // Если у детей древовидная структура, то добавлять отдельно по кругу не надо
            if(BZTreeObjects.class.isAssignableFrom(child.getClass())){
                newObject(context, dbHelper, parentFilter);
            }
            else
                child.newObject(context, dbHelper, parentFilter);
        }
    }

    /**
     * After the superclass fills the background list, each group loads its children. With
     * OnSelectReqursive they load now; with OnSelectReqursiveOnDemand each group gets a listener
     * that captures the helper, master and conditions and calls back later. The master must be a
     * BZFilters, because it is cast at call time, and args is not passed on to children.
     */
    protected void SelectInBackground(final DatabaseHelper dbHelper, final BZEditable master, final String startCondition,
                                      final String condition, final String[] args, final Boolean showReadOnly){
        super.SelectInBackground(dbHelper, master, startCondition, condition, args, showReadOnly);
        // Теперь для загруженных групп загружаем дочерние
        // Если установлен пересчет "по требованию", то в ExpandableItem
        // устанавливаем специальный интерфейс для вызова этой же процедуры.
        if(mTreeBuilder ==BZObjects.TreeBuilder.OnSelectReqursive ||
           mTreeBuilder ==BZObjects.TreeBuilder.OnSelectReqursiveOnDemand) {
            for (BZObject obj : getBackgroundObjects()) {
                BZExpandableItem group = (BZExpandableItem) obj;
                if (mTreeBuilder == BZObjects.TreeBuilder.OnSelectReqursiveOnDemand) {
                    group.setOnSelectChildren(new BZExpandableItem.onSelectChildrenListener() {
                        @Override
                        public void selectChildren(BZExpandableItem group) {
                            group.selectChildren(dbHelper, BZExpandableItems.this,
                                    (BZFilters) master, startCondition, condition);
                        }
                    });
                } else
                    group.selectChildren(dbHelper, this,
                            (BZFilters) master, startCondition, condition);
            }
        }
    }

    // Возможность сразу при чтении данных заполнять дочерние объекты.
    // Для таблиц, где размер данных не так велик.
    @Override
    protected void addChildFromResultSet(final BZObject group, final Cursor cursor, final DatabaseHelper dbHelper, final String tableName,
                  final Boolean showReadOnly, final BZObjects storageObjects) {
        // Only at-once loading reads children from the same cursor, and only while the level limit
        // allows another level below this one.
        if(mTreeBuilder == BZObjects.TreeBuilder.OnSelectAtOnce) {
            // если вложенных уровней не хватает, то не грузим
            if (mLevel < mTreeLevels - 1) {
                // Children reuse this collection's mapping listener so their rows are mapped in
                // the same way.
                if (getObjectMappingListener() != null)
                    ((BZExpandableItem) group).getChildren().setObjectMappingListener(getObjectMappingListener());
                ((BZExpandableItem) group).addChildFromResultSet(cursor, dbHelper, tableName, showReadOnly,
                        mChildrensMode, mChildrenShowFolders, true, mLevel, mMasterId, storageObjects);
            }
        }
    }

    /**
     *  Созданиe иерархии
     */
    protected void buildTree(DatabaseHelper dbHelper, List<BZObject> resultList, Hashtable<Long, BZObject> all, boolean selectNamesOnly){

    }
    /**
     * Returns false here, so afterSelect skips minimizeTree unless a subclass enables it.
     */
    protected boolean minifyTree(){
        return false;
    }

    /**
     * Returns null here, which makes minimizeTree only recurse without creating any folder.
     */
    protected ArrayList<BZObject> getMinimizedObjects(DatabaseHelper dbHelper, BZObject parent, List<BZObject> objects){
        return null;
    }

    /**
     * Moves the returned elements into a new named folder only when there are more than one and
     * fewer than the whole list; for example, 4 out of 10 produce a folder and leave a list of 7.
     * The folder is added to the list before the moves, so the recursive pass below also handles
     * its children.
     */
    protected void minimizeTree(DatabaseHelper dbHelper, String unresolved, BZExpandableItem unresolvedParent, List<BZObject> resultList){
        ArrayList<BZObject> unresolvedElements = getMinimizedObjects(dbHelper, unresolvedParent, resultList);
        if(unresolvedElements != null && unresolvedElements.size() < resultList.size() && unresolvedElements.size() > 1) {
            // The folder is created from this collection's object class so it can sit next to the
            // real groups.
            BZExpandableItem<?> unresolvedItem  = (BZExpandableItem<?>) BZObject.getInstance(getObjectClassName());
            unresolvedItem.setName(unresolved);
            unresolvedItem.setExpandableParent(unresolvedParent);
            unresolvedItem.setIsParent(true);
            unresolvedItem.setupMinimizedFolder(dbHelper, this, unresolvedParent);

            resultList.add(unresolvedItem);
            for (BZObject obj : unresolvedElements) {
                unresolvedItem.addChild(obj);
                obj.setExpandableParent(unresolvedItem);
                resultList.remove(obj);
                // Для итоговой стоимости корректируем сумму в итоге у группы
                unresolvedItem.accumulateParentTotals(dbHelper, null, obj, getMode());
            }
        }
        // Repeats the minimizing for every nested BZExpandableItems children collection, with that
        // item as the folder parent.
        for (BZObject obj : resultList) {
            if (BZExpandableItem.class.isAssignableFrom(obj.getClass())) {
                BZExpandableItem item = (BZExpandableItem) obj;
                BZNamedObjects children = (BZNamedObjects) item.getChildren();
                if (children != null) {
                    if (children.getCount() > 0) {
                        // Если есть подчиненные группы, то и к ним применяем.
                        if (BZExpandableItems.class.isAssignableFrom(children.getClass()))
                            ((BZExpandableItems) children).minimizeTree(dbHelper, unresolved, item, children.getObjects());
                    }
                }
            }
        }
    }

    /**
     * Root entry point: the folder label comes from the interface_other string resource, and there
     * is no parent.
     */
    protected void minimizeTree(DatabaseHelper dbHelper, List<BZObject> resultList){
        String unresolved = dbHelper.getContext().getString(R.string.interface_other);
        minimizeTree(dbHelper, unresolved, null, resultList);
    }

    /**
     * For AfterSelectCustom, AfterSelectCustomFlat and OnSelectAtOnce, builds the hierarchy from
     * the loaded rows. The flat variant passes selectNamesOnly as true and is never minimized; the
     * other two are minimized only when minifyTree allows it.
     */
    protected void afterSelect(DatabaseHelper dbHelper, BZEditable master, String startCondition, String condition, String[] args,
                               Boolean showReadOnly, ArrayList<BZObject> backgroundObjects, Hashtable<Long, BZObject> allElements){
        super.afterSelect(dbHelper, master, startCondition,  condition, args, showReadOnly, backgroundObjects, allElements);

        if(mTreeBuilder == BZObjects.TreeBuilder.AfterSelectCustom ||
            mTreeBuilder == BZObjects.TreeBuilder.AfterSelectCustomFlat ||
            mTreeBuilder == BZObjects.TreeBuilder.OnSelectAtOnce) {
            buildTree(dbHelper, backgroundObjects, allElements, mTreeBuilder == BZObjects.TreeBuilder.AfterSelectCustomFlat);
            // Затем минимизация (если информация доступна - зависит от минимизатора)
            if (mTreeBuilder != BZObjects.TreeBuilder.AfterSelectCustomFlat && minifyTree())
                minimizeTree(dbHelper, backgroundObjects);
        }
    }

    /**
     * The list filled by the background select, which the select hooks walk before it is
     * published.
     */
    public ArrayList<BZObject> getBackgroundObjects(){
        return mBackgroundObjects;
    }
    public boolean getSelectTreeAtOnce(){
        return mTreeBuilder == BZObjects.TreeBuilder.OnSelectAtOnce;
    }
    /**
     * Switching off selects None, which clears the mapping listener.
     */
    public void setSelectTreeAtOnce(boolean value){
        if(value)
            setTreeBuilder(BZObjects.TreeBuilder.OnSelectAtOnce);
        else
            setTreeBuilder(BZObjects.TreeBuilder.None);

    }

    /**
     * Each builder installs a matching row mapper. OnSelectAtOnce maps objects flagged by
     * getSelectAsNamedObjectOnTreeAtOnce, and level-0 objects when more than one tree level is
     * set, as named objects only; all other rows get full fields. Nested mappings only take the
     * property type ID as the child ID.
     */
    public void setTreeBuilder(BZObjects.TreeBuilder treeBuilder){
        mTreeBuilder = treeBuilder;
        if(mTreeBuilder == BZObjects.TreeBuilder.OnSelectAtOnce){
            setObjectMappingListener(new BZObjectMappingListener(){
                @Override
                public void onMap(BZObject object, Cursor cursor, DatabaseHelper dbHelper, boolean showReadOnly) {
                    if(object.getSelectAsNamedObjectOnTreeAtOnce())
                        object.setAsNamedObjectFromResultSet(cursor, dbHelper);
                    else {
                        // Для корневых и нижнего уровня грузим всю информацию
                        // C точки зрения производительности здесь не все так однозначно.
                        if (mLevel == 0 && mTreeLevels > 1)
                            object.setAsNamedObjectFromResultSet(cursor, dbHelper);
                        else
                            object.setAsObjectFromResultSet(cursor, dbHelper, showReadOnly);

                    }
                }
                @Override
                public void onMapNested(final BZObject nested, final DatabaseHelper dbHelper,
                                        final String tableName, final BZObject child,
                                        final long propertyTypeId, final boolean allLinks) {
                    child.setID(propertyTypeId);
                }
            });
        }
        else {
            // The AfterSelectCustom variants always read only name-level data, because buildTree
            // arranges the objects afterwards.
            if(mTreeBuilder == BZObjects.TreeBuilder.AfterSelectCustom ||
               mTreeBuilder == BZObjects.TreeBuilder.AfterSelectCustomFlat){
                setObjectMappingListener(new BZObjectMappingListener(){
                    @Override
                    public void onMap(BZObject objects, Cursor cursor, DatabaseHelper dbHelper, boolean showReadOnly) {
                        objects.setAsNamedObjectFromResultSet(cursor, dbHelper);
                    }
                    @Override
                    public void onMapNested(final BZObject nested, final DatabaseHelper dbHelper,
                                            final String tableName, final BZObject child,
                                            final long propertyTypeId, final boolean allLinks) {
                        child.setID(propertyTypeId);
                    }
                });

            } else {
                // With any other builder, rows are mapped without a listener.
                setObjectMappingListener(null);
            }
        }
    }

    /**
     * During at-once loading with children mode 0, a newly read object is relabelled as a
     * "Secondary" table.
     */
    protected void afterNewObjectWhenReadingFromResultSet(BZObject object){
        if(mTreeBuilder == BZObjects.TreeBuilder.OnSelectAtOnce) {
            // Это может быть элементом нижнего уровня без дочерних, тогда тип таблицы переопределяем
            if (mChildrensMode == 0)
                object.setTableName("Secondary");
        }
    }

    public void setLevel(int level){
        mLevel = level;
    }

    public int getTreeLevels(){
        return mTreeLevels;
    }
    public void setTreeLevels(int treeLevels){
        mTreeLevels = treeLevels;
    }

    public int getLevel(){
        return mLevel;
    }

    /**
     * Counts the groups this call switched from collapsed to expanded, plus the count from each
     * item's own expandAll; groups without children are skipped and add nothing.
     */
    public int expandAll(){
        // Теперь надо развернуть все подчиненные объекты. Ведь свернули почти всю иерархию.
        int result = 0;
        for(BZObject object : mObjects){
            if(BZExpandableItem.class.isAssignableFrom(object.getClass())){
                BZExpandableItem item = (BZExpandableItem)object;
                if(item.getChildren().getCount() > 0){
                    if(!item.isExpanded()){
                        ++result;
                        item.setExpanded(true);
                    }
                    result += item.expandAll();
                }
            }
        }
        return result;
    }

    /**
     * For each top group with children, expands everything below it; when that expanded anything,
     * the group itself is then collapsed, so only deeper levels stay open.
     */
    public void expandChildren(){
        // Это, когда нижний уровень надо развернуть. Ведь свернули почти всю иерархию.
        for(BZObject object : mObjects){
            if(BZExpandableItem.class.isAssignableFrom(object.getClass())){
                BZExpandableItem item = (BZExpandableItem)object;
                if(item.getChildren().getCount() > 0)
                    if(item.expandAll() > 0)
                        item.setExpanded(false);
            }
        }
    }

    public void setShowFolders(boolean value){
        mShowFolders = value;
    }

    public boolean getShowFolders(){
        return mShowFolders;
    }
    /**
     * Set to true by setDefaultModes and passed to each group's addChildFromResultSet during
     * at-once loading.
     */
    private boolean mChildrenShowFolders;
    public void setChildrenShowFolders(boolean value){
        mChildrenShowFolders = value;
    }

    public boolean getChildrenShowFolders(){
        return mChildrenShowFolders;
    }
}
