/*
 * Models a node in a self-referencing table that has a Parent_ID column and a <table>_IsParent
 * flag column. It loads both values from cursors and builds SQL conditions for its children. It
 * also walks the table recursively, downward to collect descendant ids and upward to collect the
 * named ancestor chain. The downward walk feeds the parent-picker filters, which exclude the node
 * and its folder descendants. The upward walk feeds the ancestor chips drawn in bindViewHolder.
 * The UI members choose folder icons, layouts and typefaces for parent nodes, lock the parent flag
 * while children exist, and offer the chosen parent's values for this node when mParent changes.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZTreeObjectIndexes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.virtualnewvalues.NewValues;
import bme.database.xmlbase.XMLNamedObject;
import bme.ui.chipgroup.HintsChipGroup;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.simpleframework.xml.Element;

public class BZTreeObject extends BZExpandableItem<BZTreeObjects> {
    public static final String ICON_FOLDER = "\uF114";
    public static final String ICON_FOLDER_EXPANDED = "\uF115";

    /**
     * The parent is serialized through the XMLNamedObject type and may be absent from the XML.
     */
    @Element (type = XMLNamedObject.class, required = false)
    private BZTreeObject mParent;
    @Element (required = false)
    private Boolean mIsParent;

    /**
     * Filled only from the cursor's Parent_ID column and kept separate from mParent. The ancestor
     * walk and the chip display read this value, not mParent.
     */
    private long mParentId;

    public BZTreeObject() {
        super();

        mParent = instaniateParent();

        mIsParent = false;
    }

    /**
     * Passing false leaves mParent null. instaniateParent depends on this, because a parent built
     * with the default constructor would build its own parent, and so on without end.
     */
    public BZTreeObject(boolean instantiateParent) {
        super();

        if (instantiateParent) {
            mParent = instaniateParent();
        }

        mIsParent = false;
    }


    public BZTreeObject(String name) {
        super(name);

        mParent = instaniateParent();

        mIsParent = false;
    }

    @Override
    protected void initFields(final Context context, final String mode, final LinkedHashMap<String, String> fields) {
        fields.clear();

        if (mode.equals("edit")) {
            fields.put("mIsParent", context.getString(R.string.parent));
        }
    }

    @Override
    public boolean isImageSwitchableField(final String fieldKey) {
        return (fieldKey.equals("mIsParent"));
    }

    @Override
    protected BZTreeObjects instaniateChildren() {
        return new BZTreeObjects();
    }

    /**
     * With base "Deleted = 0" and id 12 the result is "Deleted = 0 AND  Parent_ID = 12". An empty
     * base gives " Parent_ID = 12".
     */
    @Override
    protected String getChildrenCondition(final BZExpandableItems childrenSource, final String baseCondition) {
        String newCondition = baseCondition;

        if (!newCondition.equals("")) {
            newCondition = newCondition + " AND ";
        }

        newCondition = newCondition + " Parent_ID = " + getID();

        return newCondition;
    }

    /**
     * Recreates the parent lazily, for example after construction with instantiateParent false.
     */
    @Override
    protected void initNestedObjectsOnDemand() {
        if (mParent == null) {
            mParent = instaniateParent();
        }
    }

    protected BZTreeObject instaniateParent() {
        return new BZTreeObject(false);
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> dbFieldsMap) {
        super.initDBFieldsMap(dbFieldsMap);

        dbFieldsMap.put("mParent", "Parent_ID");
        // The flag column name depends on the table. For a table named Groups the column is
        // Groups_IsParent.
        dbFieldsMap.put("mIsParent", getTableName()  + "_IsParent");
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new BZTreeObjectIndexes();
    }

    @Override
    public void setCacheForColumnsIndexes(final Cursor cursor, final BZCursorColumnsIndexes cacheIndexes) {
        super.setCacheForColumnsIndexes(cursor, cacheIndexes);

        if (!cacheIndexes.getInitialized()) {
            BZTreeObjectIndexes treeObjectIndexes = (BZTreeObjectIndexes) cacheIndexes;

            treeObjectIndexes.ParentId = cursor.getColumnIndex("Parent_ID");
            treeObjectIndexes.IsParent = cursor.getColumnIndex(getTableName() + "_IsParent");
        }
    }

    /**
     * Only the integer 1 counts as a parent. Any other stored value, including 0, gives false.
     */
    protected void setTreeValuesFromResultSet(final Cursor cursor) {
        BZTreeObjectIndexes cursorColumnsIndexes = (BZTreeObjectIndexes) getCursorColumnsIndexes();

        if (cursorColumnsIndexes.ParentId >= 0) {
            mParentId = cursor.getLong(cursorColumnsIndexes.ParentId);
        }

        if (cursorColumnsIndexes.IsParent >= 0) {
            mIsParent = (cursor.getInt(cursorColumnsIndexes.IsParent) == 1) ? true : false;
        }
    }

    @Override
    public void setObjectFromResultSet(final Cursor cursor, final DatabaseHelper databaseHelper, final Boolean isNested) {
        super.setObjectFromResultSet(cursor, databaseHelper, isNested);

        setTreeValuesFromResultSet(cursor);
    }

    @Override
    public void setAsNamedObjectFromResultSet(final Cursor cursor, final DatabaseHelper databaseHelper) {
        super.setAsNamedObjectFromResultSet(cursor, databaseHelper);

        setTreeValuesFromResultSet(cursor);
    }

    public long getParentId() {
        return mParentId;
    }

    /**
     * Performs a depth-first walk down the tree and appends each child id to a comma-separated
     * list. checkedIds stops an id from being listed twice and stops Parent_ID cycles from
     * recursing forever. The walk descends only into children flagged as parents. With
     * isParentsOnly set, only flagged rows are collected at all. For example, node 1 with children
     * 2 (a parent) and 3, where 2 has child 4, gives "2,4,3" when the cursor returns 2 before 3.
     */
    private void putChildrenIds(final Context context,
                                final long baseId,
                                final boolean isParentsOnly,
                                final StringBuilder childrenIds,
                                final HashSet<Long> checkedIds) {
        String condition;
        Cursor cursor;
        long childId;
        boolean hasParent;

        condition = " SELECT T." + getIdFieldName() + "        ,T." + getTableName() + "_IsParent "
                  + "  FROM " + getTableName() + " T "
                  + "  WHERE T.Parent_ID = " + baseId;

        if (isParentsOnly) {
            condition = condition + "    AND T. " + getTableName() + "_IsParent = 1";
        }

        cursor = getCursor(context, condition, new String[0]);

        // A null cursor adds nothing, and this level of the walk simply ends.
        if (cursor != null) {
            if (cursor.moveToFirst()) do {
                childId = cursor.getLong(0);
                hasParent = (cursor.getInt(1) == 1) ? true : false;

                if (!checkedIds.contains(childId)) {
                    checkedIds.add(childId);

                    if (childrenIds.length() > 0) {
                        childrenIds.append(",");
                    }

                    childrenIds.append(childId);

                    if (hasParent) {
                        putChildrenIds(context, childId, isParentsOnly, childrenIds, checkedIds);
                    }
                }
            } while (cursor.moveToNext());

            cursor.close();
        }
    }

    /**
     * With includeCurrent set, the node's own id goes first and is marked as checked, so a cycle
     * back to it cannot add it again. With no children and includeCurrent unset, the result is the
     * empty string.
     */
    public String getChildrenIds(final DatabaseHelper databaseHelper, final boolean isParentsOnly, final boolean includeCurrent) {
        StringBuilder childrenIds = new StringBuilder();
        HashSet<Long> checkedIds = new HashSet<>();

        if (includeCurrent) {
            childrenIds.append(getID());
            checkedIds.add(getID());
        }

        putChildrenIds(databaseHelper.getContext(), getID(), isParentsOnly, childrenIds, checkedIds);

        return childrenIds.toString();
    }

    /**
     * This overload handles several starting ids. The first level matches Parent_ID against the
     * whole list with IN, and each deeper level goes through the single-id overload.
     */
    private void putChildrenIds(final Context context,
                                final String baseIds,
                                final boolean isParentsOnly,
                                final StringBuilder childrenIds,
                                final HashSet<Long> checkedIds) {
        String condition;
        Cursor cursor;
        long childId;
        boolean hasParent;

        condition = " SELECT T." + getIdFieldName() + "        ,T." + getTableName() + "_IsParent "
                + "  FROM " + getTableName() + " T "
                + "  WHERE T.Parent_ID IN (" + baseIds + ")";

        if (isParentsOnly) {
            condition = condition + "    AND T. " + getTableName() + "_IsParent = 1";
        }

        cursor = getCursor(context, condition, new String[0]);

        if (cursor != null) {
            if (cursor.moveToFirst()) do {
                childId = cursor.getLong(0);
                hasParent = (cursor.getInt(1) == 1) ? true : false;

                if (!checkedIds.contains(childId)) {
                    checkedIds.add(childId);

                    if (childrenIds.length() > 0) {
                        childrenIds.append(",");
                    }

                    childrenIds.append(childId);

                    if (hasParent) {
                        putChildrenIds(context, childId, isParentsOnly, childrenIds, checkedIds);
                    }
                }
            } while (cursor.moveToNext());

            cursor.close();
        }
    }

    /**
     * getIDs is split on commas and each trimmed part is parsed. A part that is not a number makes
     * Long.parseLong throw NumberFormatException. Without includeCurrent, the starting ids are not
     * marked as checked, so a starting id that is a child of another starting id shows up in the
     * result.
     */
    public String getMultiObjectChildrenIds(final Context context, final boolean isParentsOnly, final boolean includeCurrent) {
        StringBuilder childrenIds = new StringBuilder();
        HashSet<Long> checkedIds = new HashSet<>();

        if (includeCurrent) {
            childrenIds.append(getIDs());
            for (String id : getIDs().split(",")) {
                checkedIds.add(Long.parseLong(id.trim()));
            }
        }

        putChildrenIds(context, getIDs(), isParentsOnly, childrenIds, checkedIds);

        return childrenIds.toString();
    }

    /**
     * Returns true as soon as any row names this node as its parent. The database is closed only
     * when a cursor was obtained.
     */
    private boolean hasChildren(final DatabaseHelper databaseHelper) {
        boolean hasChildren;
        String condition;
        Cursor cursor;

        hasChildren = false;

        condition = " SELECT T." + getIdFieldName() + "        ,T." + getTableName() + "_IsParent "
                + "  FROM " + getTableName() + " T "
                + "  WHERE T.Parent_ID = " + getID();

        cursor = getCursor(databaseHelper, condition, new String[0]);

        if (cursor != null) {
            hasChildren = cursor.moveToFirst();

            cursor.close();

            closeDatabase(databaseHelper);
        }

        return hasChildren;
    }

    /**
     * Walks upward from baseParentId. The method recurses on that row's Parent_ID before storing
     * the row, so the LinkedHashMap receives ancestors from the root downward. The walk stops when
     * no row matches, as with Parent_ID 0, or when a parent id has already been checked. For the
     * chain 10→5→3→0 with includeCurrent, the map order is 10, 3, 5.
     */
    private void putParents(final DatabaseHelper databaseHelper,
                            final long baseParentId,
                            final HashMap<Long, String> parents,
                            final HashSet<Long> checkedIds) {
        Cursor cursor;
        String condition;
        long parentId;
        String parentName;

        condition = " SELECT T.Parent_ID "
                  + "       ,T." + getNameFieldName() + " "
                  + "  FROM " + getTableName() + " T "
                  + "  WHERE T." + getIdFieldName() + " = " + baseParentId;

        cursor = getCursor(databaseHelper, condition, new String[0]);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                 parentId = cursor.getLong(0);
                 parentName = cursor.getString(1);

                 if (!checkedIds.contains(parentId)) {
                     checkedIds.add(parentId);

                     putParents(databaseHelper, parentId, parents, checkedIds);

                     parents.put(baseParentId, parentName);
                 }
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
    }

    /**
     * mParentId must already have been loaded from a cursor, or the walk starts at 0 and finds
     * nothing. The declared HashMap is a LinkedHashMap, so the insertion order shown in putParents
     * is kept.
     */
    public HashMap<Long, String> getParentsMap(final DatabaseHelper databaseHelper, final boolean includeCurrent) {
        HashSet<Long> checkedIds = new HashSet<Long>();
        HashMap<Long, String> parents = new LinkedHashMap<>();

        if (includeCurrent) {
            parents.put(getID(), getName());
            checkedIds.add(getID());
        }

        putParents(databaseHelper, mParentId, parents,checkedIds);

       return parents;
    }

    @Override
    public boolean setupAdditionalFilter(final Context context, final BZFilter mainFilter, final BZFilters additionalFilters, final BZObjects objects) {
        boolean isHandled = false;

        // "#mId1" is the id filter added in improveParentFilters. It gets the list's table alias,
        // and the return value reports whether this key was matched.
        if (mainFilter.getKey().equals("#mId1"))
        {
            mainFilter.setTableAlias(objects.getTableAliasForField(""));

            isHandled = true;
        }

        return isHandled;
    }

    @Override
    protected BZFilters improveParentFilters(final DatabaseHelper databaseHelper, final String fieldKey, final BZFilters parentFilters) {
        BZFilters outerFilters = new BZFilters();

        // The parent picker offers only rows flagged as parents and leaves out this node and its
        // folder descendants, so no node can be placed under itself. For node 1 with folder
        // descendants 2 and 4, the filter is NOT_IN "1,2,4". For any other field, an empty filter
        // set is returned.
        if (fieldKey.equals("mParent")) {
            outerFilters.addFilter("mIsParent", "", getTableName() + "_IsParent", "", true, BZConditions.EQUAL, true);
            outerFilters.addFilter("#mId1", "", getIdFieldName(), "", true, BZConditions.NOT_IN, getChildrenIds(databaseHelper, true, true));
        }

        return outerFilters;
    }

    @Override
    public int getLayoutRes() {
        if (mIsParent) {
            return R.layout.flex_item_group_tree_directory;
        } else {
            return getFlexChildLayoutResource();
        }
    }

    @Override
    public boolean getIsParent() {
        return mIsParent;
    }

    @Override
    protected int getNameTypefaceStyle(final Context context) {
        int typefaceStyle = 0;

        // Parent nodes take bold, italic, both or neither from preferences, and neither gives
        // style 0.
        if (mIsParent) {
            boolean isBoldTypeface = BZAppPreferences.getGroupsIsTypefaceBold(context);
            boolean isItalicTypeface = BZAppPreferences.getGroupsIsTypeFaceItalic(context);

            if (isBoldTypeface && isItalicTypeface) {
                typefaceStyle = Typeface.BOLD_ITALIC;
            } else if (isBoldTypeface) {
                typefaceStyle = Typeface.BOLD;
            } else if (isItalicTypeface) {
                typefaceStyle = Typeface.ITALIC;
            }
        } else {
            typefaceStyle = super.getNameTypefaceStyle(context);
        }

        return typefaceStyle;
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, final RecyclerView.ViewHolder holder, final int position, final List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);

        BZObjects baseObjects;
        DatabaseHelper databaseHelper;
        HintsChipGroup parentsChipGroup;
        BZExpandableViewHolder baseHolder;
        BZExpandableItem parent;

        // Both adapter kinds supply the displayed objects and the DatabaseHelper. The plain-list
        // branch also hides the action button.
        if (adapter instanceof BZFlexibleExpandableAdapter) {
            BZFlexibleExpandableAdapter expandableListAdapter = (BZFlexibleExpandableAdapter) adapter;
            baseObjects = expandableListAdapter.getExpandableItems();
            databaseHelper = expandableListAdapter.getDatabaseHelper();

            baseHolder = (BZExpandableViewHolder) holder;
            if (baseHolder.mFlipView != null) {
                baseHolder.mFlipView.setVisibility(View.VISIBLE);
            }
        } else {
            BZFlexibleListAdapter listAdapter = (BZFlexibleListAdapter) adapter;
            baseObjects = listAdapter.getObjects();
            databaseHelper = listAdapter.getDatabaseHelper();

            baseHolder = (BZExpandableViewHolder) holder;
            if (baseHolder.mFlipView != null) {
                baseHolder.mFlipView.setVisibility(View.VISIBLE);
            }
            if (baseHolder.mActionButton != null) {
                baseHolder.mActionButton.setVisibility(View.GONE);
            }
        }

        parentsChipGroup = (HintsChipGroup) baseHolder.getContentView().findViewById(R.id.item_parentschipgroup);

        if (parentsChipGroup != null) {
            // Ancestor chips appear when the node has a parent that is missing from the displayed
            // objects, because the tree cannot show that link itself. Otherwise a section chip
            // appears only when the section differs from the expandable parent's section.
            if ((mParentId != 0) && (baseObjects.getObjectByID(mParentId) == null)) {
                parentsChipGroup.showParents(this, databaseHelper);

                parentsChipGroup.setVisibility(View.VISIBLE);
            } else {
                parent = getExpandableParent();

                if (parent != null) {
                    if (getSectionId() != parent.getSectionId()) {
                        parentsChipGroup.showSection(this, databaseHelper);

                        parentsChipGroup.setVisibility(View.VISIBLE);
                    } else {
                        parentsChipGroup.setVisibility(View.GONE);
                    }
                } else {
                    parentsChipGroup.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public String getIcon() {
        // A parent node shows the folder glyph, with the expanded variant while its children are
        // open.
        if (mIsParent) {
            if (isExpanded()) {
                return ICON_FOLDER_EXPANDED;
            } else {
                return ICON_FOLDER;
            }
        } else {
            return super.getIcon();
        }
    }

    @Override
    public boolean fieldHasDefaultValue(final String fieldKey) {
        // Every field reports a default value except mParent.
        return !(fieldKey.equals("mParent"));
    }

    @Override
    public boolean isReadOnlyField(final String fieldKey, final DatabaseHelper databaseHelper) {
        boolean isReadOnly = false;

        // The parent flag becomes read-only while any row references this node, so a node that has
        // children cannot be switched to a leaf.
        if (fieldKey.equals("mIsParent")) {
            isReadOnly = hasChildren(databaseHelper);
        }

        return isReadOnly;
    }

    @Override
    public void afterFieldChanged(final BZEditableAdapter adapter, final String key) {
        // Does nothing when hasIDs() is true.
        if (hasIDs()) return;

        // The first test is already implied by the second, so this branch runs only for mParent. A
        // parent with a positive id is reloaded first, and then a NewValues set is built from the
        // parent and this node. The listener keeps mIsParent and mParent out of the preview before
        // previewApplyNewValues shows it with the message_modify text.
        if (!key.equals("mIsParent") && key.equals("mParent")) {
            if ((mParent != null) && (mParent.getID() > 0)) {
                mParent.selectID(adapter.getDatabaseHelper(), mParent.getID());

                NewValues newValues = new NewValues();

                newValues.add(
                        adapter.getContext(),
                        adapter.getActivityID(),
                        adapter.getDatabaseHelper(),
                        mParent,
                        this,
                        new NewValues.NewValuesListener() {
                            @Override
                            public boolean previewNewValue(final String key) {
                                return (!key.equals("mIsParent")) && (!key.equals("mParent"));
                            }
                        }
                );

                previewApplyNewValues(adapter, newValues, R.string.message_modify);
            }
        }
    }

    @Override
    public int getChildLayoutResource() {
        return R.layout.flex_named_tree_child_object;
    }

    @Override
    public int getGroupLayoutResource() {
        return R.layout.flex_named_tree_group_object;
    }
}
