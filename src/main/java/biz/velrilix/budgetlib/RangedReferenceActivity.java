/*
 * Opens one list screen for whichever data class the caller names, built from the intent extras
 * "className", "sqlCondition" and "parentFilters". BZObjects.getInstance turns the name into an
 * object set, and the activity then builds either an expandable tree view or a flat list view,
 * depending on whether that set is a BZExpandableItems. Once the view exists, the options menu and
 * item clicks are handed to the object set behind the current view's adapter, and a completed
 * dialog reloads that view. Only the intent path adds a view, and pager tabs are hidden because
 * there is at most one page.
 */
package biz.velrilix.budgetlib;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import bme.activity.activities.BaseViewsActivity;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewsbase.PagerView;
import bme.activity.viewslist.BottomSheetListPagerView;
import bme.activity.viewslist.ListPagerView;
import bme.activity.viewslist.RangedExpandablePagerView;
import bme.activity.viewslist.SearchableListPagerView;
import bme.activity.viewslist.SettingsExpandablePagerView;
import bme.database.adapters.IExpandableAdapter;
import bme.database.adapters.IListAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZTreeObjects;
import bme.ui.preferences.BZAppPreferences;

import java.util.ArrayList;

public class RangedReferenceActivity extends BaseViewsActivity {
    @Override
    protected void createViews(ArrayList<ExportablePagerView> views, Intent intent) {
        views.add(createView(intent));
    }

    /**
     * Opening from a saved setting id adds no view, so this screen only works when it is started
     * with intent extras.
     */
    @Override
    protected void createViews(ArrayList<ExportablePagerView> views, long settingId) {
        // do nothing
    }

    /**
     * The cast assumes every view created here is a FilterablePagerView; the range is applied
     * before the general filters.
     */
    @Override
    protected void applyFilters(ExportablePagerView pagerView, BZFilters filters) {
        FilterablePagerView listPagerView = (FilterablePagerView)pagerView;

        listPagerView.setRange(filters);
        listPagerView.setFilters(filters);
    }

    @Override
    protected boolean showPagerTabs() {
        return false;
    }

    /**
     * Builds an empty expandable view whose id and caption come from the object set's title, so
     * each data class gets its own view id.
     */
    private RangedExpandablePagerView createExpandableView(BZObjects objects) {
        RangedExpandablePagerView pagerView = new SettingsExpandablePagerView(this);
        pagerView.setId(objects.getTitleId());
        pagerView.setCaption(objects.getTitle(this));
        pagerView.setSupportActionMode(true);

        return pagerView;
    }

    private ListPagerView createListView(BZObjects objects) {
        ListPagerView pagerView = new BottomSheetListPagerView(this);
        pagerView.setId(objects.getTitleId());
        pagerView.setCaption(objects.getTitle(this));
        pagerView.setSupportActionMode(true);

        return pagerView;
    }

    /**
     * If the items can build their tree after selection, the custom after-select builder is
     * chosen, and only tree-shaped subclasses also take the user preference for groups being
     * expanded on open. The adapter gets an empty query id and the caller's SQL condition. Parent
     * filters are attached after the adapter is created, and the initial filters are read from the
     * adapter only after that, so they reflect its state at that point.
     */
    private ExportablePagerView createExpandableView(BZExpandableItems expandableItems, BZFilters filters, String filterCondition) {
        if (expandableItems.isAfterSelectBulderSupported()) {
            expandableItems.setTreeBuilder(BZObjects.TreeBuilder.AfterSelectCustom);
            
            if (BZTreeObjects.class.isAssignableFrom(expandableItems.getClass()))
                expandableItems.setInitialExpanded(BZAppPreferences.getGroupsExpandedAtOpening(this));
        }

        RangedExpandablePagerView pagerView = createExpandableView(expandableItems);
        IExpandableAdapter adapter = pagerView.instantiateAdapter(expandableItems, "", filterCondition);
        adapter.setParentFilters(filters);

        pagerView.setInitialFilters(adapter.getFilters());

        return pagerView;
    }

    /**
     * Unlike the expandable path, the parent filters go straight into the adapter's constructor
     * call rather than being set afterwards.
     */
    private ExportablePagerView createListView(BZNamedObjects namedObjects, BZFilters filters, String filterCondition) {
        ListPagerView pagerView = createListView(namedObjects);
        IListAdapter adapter = pagerView.instantiateAdapter(namedObjects, filters, "", filterCondition);
        pagerView.setInitialFilters(adapter.getFilters());

        return pagerView;
    }

    /**
     * The runtime class decides the view type: any BZExpandableItems gets the tree view, and
     * everything else is cast to BZNamedObjects, so a class that is neither fails here with a
     * ClassCastException. The window title is then taken from the view's caption.
     */
    private ExportablePagerView createView(Intent intent) {
        String className = intent.getStringExtra("className");
        String sqlCondition = intent.getStringExtra("sqlCondition");
        BZFilters filters = intent.getParcelableExtra("parentFilters");

        BZObjects objects = BZObjects.getInstance(className);
        ExportablePagerView view = BZExpandableItems.class.isAssignableFrom(objects.getClass())
                ? createExpandableView((BZExpandableItems)objects, filters, sqlCondition)
                : createListView((BZNamedObjects)objects, filters, sqlCondition);
        setTitle(view.getCaption());

        return view;
    }

    /**
     * Menu items come from the object set behind the current view's adapter; when there is no
     * view, adapter or object set, only the base menu remains. It always returns true, so the menu
     * is always shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        ExportablePagerView pagerView = getCurrentView();
        if (pagerView != null) {
            if (pagerView instanceof RangedExpandablePagerView) {
                IExpandableAdapter adapter = ((RangedExpandablePagerView)pagerView).getAdapter();
                if (adapter != null) {
                    BZExpandableItems expandableItems = adapter.getExpandableItems();
                    if (expandableItems != null)
                        expandableItems.onCreateOptionsMenu(this, menu, 30);
                }
            } else {
                // Any view that is not a RangedExpandablePagerView is assumed to be a
                // SearchableListPagerView.
                IListAdapter adapter = ((SearchableListPagerView)pagerView).getAdapter();
                if (adapter != null) {
                    BZObjects objects = adapter.getObjects();
                    if (objects != null)
                        objects.onCreateOptionsMenu(this, menu, 30);
                }
            }
        }

        return true;
    }

    /**
     * The object set gets the first chance to handle a click, and the base activity handles it
     * only when the object set did not consume it, or when no object set is reachable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        ExportablePagerView pagerView = getCurrentView();
        if (pagerView != null) {
            if (pagerView instanceof RangedExpandablePagerView) {
                IExpandableAdapter adapter = ((RangedExpandablePagerView)pagerView).getAdapter();
                if (adapter != null) {
                    BZExpandableItems expandableItems = adapter.getExpandableItems();
                    if (expandableItems != null)
                        result = expandableItems.onOptionsItemSelected(this, item);
                }
            } else {
                IListAdapter adapter = ((SearchableListPagerView)pagerView).getAdapter();
                if (adapter != null) {
                    BZObjects objects = adapter.getObjects();
                    if (objects != null)
                        result = objects.onOptionsItemSelected(this, item);
                }
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The object passed in is ignored, and the whole current view reloads its data.
     */
    @Override
    public void refreshOnDialogComplete(Object object) {
        PagerView pagerView = getCurrentView();
        if (pagerView != null)
            pagerView.refreshData();
    }

}
