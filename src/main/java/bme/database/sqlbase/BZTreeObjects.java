/*
 * Keeps a flat list of self-referencing rows as an expandable tree. The table gets a Parent_ID
 * column that points back at the same table. buildTree hangs each item under the item its parent
 * id names and drops it from the top level, then removes sections left with no items. When footers
 * are supported, it also re-inserts each root's flat children right after that root. The bottom
 * sheet header adds expand-all and collapse-all buttons, and on an expandable adapter two
 * listeners keep their enabled states in step with whether any group is expanded or collapsed.
 */
package bme.database.sqlbase;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZAdapterAfterSelect;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZTreeObjectIndexes;
import bme.database.filter.BZFilters;
import bme.database.sqlflexible.BZSection;
import bme.utils.android.BZTheme;
import bme.utils.android.BZUi;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class BZTreeObjects extends BZExpandableItems {

    public BZTreeObjects()
    {
        setTreeBuilder(TreeBuilder.None);
        setUseDistinctIds(true);
    }

    public String getCreateTableQuery()
    {
        // The name column is required and holds at most 50 characters, and the code column is
        // optional. Parent_ID may be null, which makes the row a root; otherwise it names another
        // row of the same table.
        return "CREATE TABLE `" + mTableName + "`("
                + mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
                + ", " + getNameFieldName() + " VARCHAR(50) NOT NULL"
                + ", " + getCodeFieldName() + " VARCHAR(400) "
                + ", Parent_ID INTEGER REFERENCES " + mTableName
                + ")";
    }

    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new BZTreeObjectIndexes();
    }

    @Override
    protected void buildTree(DatabaseHelper dbHelper, List<BZObject> items, Hashtable<Long, BZObject> itemsByID, boolean supportFooters) {

        // Children are collected here and removed only after the loop, because removing from items
        // inside the for-each loop would invalidate its iterator.
        List<BZObject> childrenList = new ArrayList<BZObject>();

        for(BZObject item: items)
        {
            if (BZTreeObject.class.isAssignableFrom(item.getClass()))
            {
                // A parent id with no entry in itemsByID leaves the item at the top level. A
                // parent that is found is cast to BZTreeObject, so any item that is found as a
                // parent must be a tree object.
                BZObject parent = itemsByID.get(((BZTreeObject)item).getParentId());
                if (parent != null) {
                    ((BZTreeObject)parent).addChild(item);
                    item.setExpandableParent((BZExpandableItem)parent);
                    childrenList.add(item);
                }
            }
        }

        for(BZObject child: childrenList)
            items.remove(child);

        // Убираем пустые секции
        boolean emptySection = true;
        // Walks backwards so that removing index i leaves the lower, unvisited indices intact.
        // emptySection starts true, so a section at the very end is removed. Example: [S1, A, S2,
        // S3, B] keeps S3 because B follows it and drops S2 because S3 comes straight after it,
        // giving [S1, A, S3, B].
        for(int i = items.size() - 1; i >= 0; i--)
        {
            BZObject item = items.get(i);
            if (item instanceof BZSection)
            {
                if (emptySection)
                    items.remove(item);
                emptySection = true;
            }
            else
            {
                emptySection = false;
            }
        }

        // Вставляем все дочерние элементы сразу после их родителя
        if (supportFooters)
        {
            // Iterates a snapshot because the insertions change items. indexOf is taken on the
            // live list each time, since earlier insertions shift the parent's position.
            List<BZObject> copy_items = new ArrayList<>(items);
            for(BZObject item: copy_items)
            {
                if (BZTreeObject.class.isAssignableFrom(item.getClass()))
                {
                    ArrayList<BZObject> flat_children = ((BZTreeObject)item).getFlatChildren();
                    items.addAll(items.indexOf(item) + 1, flat_children);
                }
            }
        }

    }

    public void onGroupLongClick(Activity activity, View anchor, BZFilters filters,
                                 final String filterKey, final BZExpandableItems items,
                                 final BZExpandableItem parentDependent)
    {
        // Assumes the group is a BZTreeObject; groups that are not parents ignore the long click.
        if (((BZTreeObject)parentDependent).getIsParent())
            editObject(activity, filters, filterKey, parentDependent);
    }

    @Override
    public boolean isSectionsSupportedForFlexAdapter(String listTableName) {
        return true;
    }
    
    public void setupBottomSheetHeaderLayout(Context context, final BZFlexibleAdapter adapter, ViewGroup mBottomSheetHeader, BZFilters filters) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = inflater.inflate(R.layout.bottom_sheet_header_layout_tree_objects, mBottomSheetHeader, false);
        // The view is added by hand because inflate was called with attachToRoot false, which uses
        // the parent only for layout parameters.
        mBottomSheetHeader.addView(vi);

        final ImageButton expand_all = (ImageButton)vi.findViewById(R.id.expand_all);
        BZTheme.setImage(expand_all, context, R.attr.ic_action_navigation_expand_more, R.drawable.ic_action_navigation_expand_more);
        expand_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.expandAll();
            }
        });

        final ImageButton collapse_all = (ImageButton)vi.findViewById(R.id.collapse_all);
        BZTheme.setImage(collapse_all, context, R.attr.ic_action_navigation_expand_less, R.drawable.ic_action_navigation_expand_less);
        collapse_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.collapseAll();
            }
        });

        // Button states are synced only for an expandable adapter; with any other adapter their
        // enabled state is never changed here.
        if (adapter instanceof BZFlexibleExpandableAdapter) {
            final BZFlexibleExpandableAdapter expandableAdapter = (BZFlexibleExpandableAdapter)adapter; 
            expandableAdapter.setAfterSelectListener(new BZAdapterAfterSelect() {
                @Override
                public void afterSelect() {
                    BZExpandableItems treeItems = expandableAdapter.getExpandableItems();
                    // Any expanded group disables expand-all even when other groups are collapsed.
                    // Both buttons are disabled only when nothing is expanded or collapsed.
                    if (treeItems.isAnyExpanded()) {
                        BZUi.setImageButtonEnabled(expand_all, false);
                        BZUi.setImageButtonEnabled(collapse_all, true);
                    } else if (treeItems.isAnyCollapsed()) {
                        BZUi.setImageButtonEnabled(expand_all, true);
                        BZUi.setImageButtonEnabled(collapse_all, false);
                    } else {
                        BZUi.setImageButtonEnabled(expand_all, false);
                        BZUi.setImageButtonEnabled(collapse_all, false);
                    }
                }
            });

            expandableAdapter.setItemStateListener(new BZFlexibleExpandableAdapter.IItemStateListener() {
                @Override
                public void onExpand(BZExpandableItem item) {
                    // After an expand there is always something to collapse, so collapse-all is
                    // enabled; expand-all stays enabled only while some group is still collapsed.
                    BZUi.setImageButtonEnabled(collapse_all, true);
                    if (expandableAdapter.getExpandableItems().isAnyCollapsed())
                        BZUi.setImageButtonEnabled(expand_all, true);
                    else
                        BZUi.setImageButtonEnabled(expand_all, false);
                }

                @Override
                public void onCollapse(BZExpandableItem item) {
                    // After a collapse there is always something to expand, so expand-all is
                    // enabled; collapse-all stays enabled only while some group is still expanded.
                    BZUi.setImageButtonEnabled(expand_all, true);
                    if (expandableAdapter.getExpandableItems().isAnyExpanded())
                        BZUi.setImageButtonEnabled(collapse_all, true);
                    else
                        BZUi.setImageButtonEnabled(collapse_all, false);
                }
            });
        }
    }

    /**
     * Tree lists turn off range selection and list-view settings, offset their groups and use the
     * main view groups preference screen.
     */
    @Override
    public boolean isRangeSelectionSupported() { return false; }

    public boolean isListViewSettingsSupported() { return false; }

    public boolean applyOffsetForGroups() { return true; }

    public boolean isAfterSelectBulderSupported() { return true; }

    public int getGlobalPreferenceId() { return R.xml.preferences_main_view_groups; }
}
