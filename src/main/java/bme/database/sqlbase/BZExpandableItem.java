/*
 * Models a tree node whose direct children live in a lazily created list; it loads those children
 * from the database and binds itself into a RecyclerView row. Subclasses supply the child list
 * factory and the SQL condition for children, and may supply a totals object and per-child
 * accumulation. Every path that adds children first creates the list through
 * instaniateChildrenOnDemand. Most of these paths also point each child's expandable parent back
 * at this item. When loaded row by row from a cursor, addChildFromResultSet copies the parent
 * list's mode, folder, level and master-id settings onto the child list before building children.
 * bindViewHolder reads the mode and period formatter from the enclosing list, recomputes checked
 * totals, and wires click, long-click, flip and expand handlers that notify the adapter and then
 * refresh parent rows.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.filter.BZFilters;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.sqlflexible.BZExpandableHeader;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * ChildrensClass is the list type holding this item's direct children; it can itself hold
 * expandable items, which is how deeper levels of the tree are formed.
 */
public abstract class BZExpandableItem<ChildrensClass extends BZNamedObjects> extends BZExpandableHeader {

  public BZExpandableItem() {
    super();
  }

  public BZExpandableItem(String name) {
    super(name);
  }

  /**
   * Callback that receives the item whose children should be selected; it is stored by
   * setOnSelectChildren.
   */
  public interface onSelectChildrenListener {
    void selectChildren(BZExpandableItem item);
  }

  private onSelectChildrenListener mOnSelectChildren;

  /**
   * For an item whose children are flat, holds the IDs of its children seen in cursor rows,
   * whether they were placed beside it in the parent's list or not admitted at all.
   */
  private ArrayList<Long> mFlatChildrenIds = new ArrayList<>();

  /**
   * Stays null until the first call to instaniateChildrenOnDemand. hasChildren,
   * getExpandableChildrenCount, putChildrenToPersistedCheckedIds, getChildObjectByID and
   * saveObjectStatesBeforeSelect test for null instead of creating it.
   */
  private ChildrensClass mChildren;

  /**
   * Created during field initialization, before any subclass constructor body runs, so an override
   * of instaniateTotals cannot rely on subclass fields; a null result turns evaluateCheckedValues
   * into a no-op.
   */
  private ExpandableReportTotals mCheckedTotals = instaniateTotals();

  /**
   * Most public methods dereference mChildren right after this call, so the factory is expected to
   * return a list.
   */
  protected void instaniateChildrenOnDemand() {
    if (mChildren == null)
      mChildren = instaniateChildren();
  }

  /**
   * Does not create the list; it reports false both when the list was never created and when it is
   * empty.
   */
  public boolean hasChildren() {
    if (mChildren == null)
      return false;
    return (mChildren.getCount() > 0);
  }

  public ChildrensClass getChildren() {
    instaniateChildrenOnDemand();
    return mChildren;
  }

  /**
   * Walks depth first in pre-order, adding each child followed by its own descendants. For
   * example, if A holds B (which holds C) and D, the result is B, C, D, and A itself is excluded.
   */
  protected void addFlatChildren(ArrayList<BZObject> result) {
    if (mChildren != null) {
      for (BZObject object : mChildren.getObjects()) {
        result.add(object);
        if (BZExpandableItem.class.isAssignableFrom(object.getClass()))
          ((BZExpandableItem) object).addFlatChildren(result);
      }
    }
  }

  public ArrayList<BZObject> getFlatChildren() {
    ArrayList<BZObject> result = new ArrayList<>();
    addFlatChildren(result);
    return result;
  }

  /**
   * Before querying, copies the parent list's children mode, folder display and master ID onto the
   * child list when that list is expandable, so the subclass condition and the list see the same
   * settings as their parent.
   */
  public void selectChildren(DatabaseHelper pContext, BZExpandableItems parentList,
                             BZFilters filter, String sort, String sql) {
    instaniateChildrenOnDemand();
    if (BZExpandableItems.class.isAssignableFrom(mChildren.getClass())) {
      ((BZExpandableItems) mChildren).setMode(parentList.getChildrensMode());
      ((BZExpandableItems) mChildren).setShowFolders(parentList.getChildrenShowFolders());
      ((BZExpandableItems) mChildren).setMasterId(parentList.getMasterId());
    }
    mChildren.getSimpleObjects(pContext, filter, sort, getChildrenCondition(parentList, sql));
    // Links every object now in the list to this item, which getExpandableParentOfLevel and the
    // binding code later rely on.
    for (BZObject object : mChildren.getObjects())
      object.setExpandableParent(this);
  }

  /**
   * Loads children only while the list is empty, so repeated calls reuse the loaded list; a query
   * that returns nothing is run again on every call.
   */
  public int getChildrenCount(DatabaseHelper pContext, BZExpandableItems parentList,
                              BZFilters filter, String sort, String sql) {
    instaniateChildrenOnDemand();
    if (mChildren.getCount() == 0) {
      if (BZExpandableItems.class.isAssignableFrom(mChildren.getClass())) {
        ((BZExpandableItems) mChildren).setMode(parentList.getChildrensMode());
        ((BZExpandableItems) mChildren).setShowFolders(parentList.getChildrenShowFolders());
        ((BZExpandableItems) mChildren).setMasterId(parentList.getMasterId());
      }
      mChildren.getSimpleObjects(pContext, filter, sort, getChildrenCondition(parentList, sql));
      for (BZObject object : mChildren.getObjects())
        object.setExpandableParent(this);
    }
    return mChildren.getCount();
  }

  /**
   * Writes this item through the superclass first, then its children, so each child's output
   * follows its parent.
   */
  @Override
  public void saveToFile(Context context, DatabaseHelper db, BZObjectMappingListener mapping,
                         PrintWriter printwriter, boolean showProperties, DecimalFormat numberFormat, ArrayList<BZObject> allObjects) {
    super.saveToFile(context, db, mapping, printwriter, showProperties, numberFormat, allObjects);
    instaniateChildrenOnDemand();
    if (mChildren.getCount() > 0)
      mChildren.saveToFile(context, db, printwriter, showProperties, allObjects);
  }

  /**
   * Unlike addChild, this also links the object back to this item as its expandable parent.
   */
  public void add(BZObject object) {
    instaniateChildrenOnDemand();
    mChildren.add(object);
    object.setExpandableParent(this);
  }

  /**
   * True when this item is checked or when at least one direct child is counted by
   * getCheckedCount; creating the list first avoids a null dereference.
   */
  @Override
  public boolean getCheckedOrChildrenChecked() {
    instaniateChildrenOnDemand();
    return super.getCheckedOrChildrenChecked() || mChildren.getCheckedCount() > 0;
  }

  /**
   * Resets the totals, then for each child that is checked or has checked descendants, recomputes
   * that child's own totals first when it has children, counts it, and lets evaluateChildTotals
   * add its values. With children X checked, Y unchecked and Z holding one checked child, mCount
   * ends at 2.
   */
  public void evaluateCheckedValues() {
    if (mCheckedTotals != null) {
      mCheckedTotals.init();
      ChildrensClass expandableChildren = getChildren();
      for (BZObject o : expandableChildren.getObjects()) {
        if (o.getCheckedOrChildrenChecked()) {
          if (BZExpandableItem.class.isAssignableFrom(o.getClass())) {
            BZExpandableItem childItem = (BZExpandableItem) o;
            if (childItem.getChildren().getCount() > 0)
              childItem.evaluateCheckedValues();
          }
          mCheckedTotals.mCount++;
          evaluateChildTotals(expandableChildren, o, mCheckedTotals);
        }
      }
    }
  }

  public ExpandableReportTotals getCheckedTotals() {
    return mCheckedTotals;
  }

  /**
   * Hook for subclasses to add a child's values to the totals; the base adds nothing, and
   * evaluateCheckedValues ignores the returned value.
   */
  protected double evaluateChildTotals(ChildrensClass expandableChildren, BZObject child, ExpandableReportTotals totals) {
    return 1;
  }

  protected abstract ChildrensClass instaniateChildren();

  protected ExpandableReportTotals instaniateTotals() {
    return null;
  }

  /**
   * Returns the SQL condition that restricts a child query to this item's children, given the
   * parent list and the caller's SQL.
   */
  protected abstract String getChildrenCondition(BZExpandableItems parentList, String sql);

  @SuppressWarnings("SimplifiableIfStatement")
  @Override
  public boolean equals(Object o) {
    // Items match when they share a runtime class and ID. When both child lists exist, the lists
    // must also share a class, the same mode when they are expandable, and the very same
    // expandable parent instance.
    boolean result = (getClass() == o.getClass());
    if (result)
      result = (getID() == ((BZObject) o).getID());

    if (result && mChildren != null && ((BZExpandableItem) o).mChildren != null) {

      result = (mChildren.getClass() == ((BZExpandableItem) o).mChildren.getClass());

      if (result && BZExpandableItems.class.isAssignableFrom(mChildren.getClass()))
        result = (((BZExpandableItems) mChildren).getMode() == ((BZExpandableItems) ((BZExpandableItem) o).getChildren()).getMode());

      if (!result)
        return false;

      result = (getExpandableParent() == ((BZObject) o).getExpandableParent());
    } else if (!result)
      return false;
    else
      result = (mChildren == ((BZExpandableItem) o).mChildren);

    return result;
  }

  /**
   * Creates the list if needed so the adapter always receives the live child list rather than a
   * copy.
   */
  @Override
  public List getSubItems() {
    instaniateChildrenOnDemand();
    if (mChildren != null)
      return mChildren.getObjects();
    else
      return null;
  }

  /**
   * Handles one cursor row. It finds or builds this row's child, then places the row's grandchild
   * either under that child or, for flat children, beside it in this list, and finally passes the
   * row to accumulateParentTotals.
   */
  public void addChildFromResultSet(Cursor resultset, DatabaseHelper databaseHelper, String adapterSort, Boolean materializeArchieved,
                                    int parentMode,
                                    boolean childrenShowFolders, boolean selectTreeAtOnce, int parentLevel, long masterId,
                                    BZObjects parentList) {
    instaniateChildrenOnDemand();
    if (mChildren != null) {

      if (BZExpandableItems.class.isAssignableFrom(mChildren.getClass())) {
        BZExpandableItems childList = (BZExpandableItems) mChildren;
        childList.setMode(parentMode);
        childList.setShowFolders(childrenShowFolders);
        childList.setSelectTreeAtOnce(selectTreeAtOnce);
        // Each nested list sits one level below its parent; getExpansionLevel later subtracts this
        // one again.
        childList.setLevel(parentLevel + 1);
        childList.setMasterId(masterId);
        childList.setupFromParentList(parentList);
      }

      // The hash lookup lets several rows that share the same child reuse a single object. For
      // example, rows (A,1) and (A,2) build A once, and both rows reach the grandchild step.
      BZObject child = mChildren.getHashedObject(resultset);

      boolean isNewChild = (child == null);
      if (isNewChild) {
        child = mChildren.getObjectFromResultSet(resultset, databaseHelper, adapterSort, materializeArchieved);
        mChildren.add(child);

        child.setExpandableParent(this);
        mChildren.putHashedObject(child);
        // Restores the checked and expanded states saved before the reselect, only for newly built
        // children, so reused children keep their current state.
        parentList.restoreCheckedState(child);
        parentList.restoreObjectStatesAfterSelect(child);
      }

      if (BZExpandableItem.class.isAssignableFrom(child.getClass())) {
        BZExpandableItem childItem = (BZExpandableItem) child;
        // Non-flat children receive the grandchild nested under them through the child list.
        if (!childItem.getIsChildrensFlat())
          mChildren.addChildFromResultSet(child, resultset, databaseHelper, adapterSort, materializeArchieved, parentList);
        else if (childItem.getIsFlatChildAdmitted(resultset, isNewChild)) {
          // For a flat child, the grandchild is built by the child's own list but added to this
          // list, parented to this item, with its ID recorded on the child.
          BZObject grandChild = childItem.getChildren().getObjectFromResultSet(resultset, databaseHelper, adapterSort, materializeArchieved);
          mChildren.add(grandChild);
          grandChild.setExpandableParent(this);
          childItem.getFlatChildrenIds().add(grandChild.getID());
        } else {
          // A row that is not admitted contributes only its grandchild ID, so the child still
          // knows about it without showing it.
          long grandchildid = childItem.getChildren().getObjectIdFromResultSet(resultset);
          childItem.getFlatChildrenIds().add(grandchildid);
        }
      }

      accumulateParentTotals(databaseHelper, resultset, child, parentMode);

    }
  }

  /**
   * Hooks with defaults: children are nested rather than flat, and every flat child row is
   * admitted.
   */
  public boolean getIsChildrensFlat() {
    return false;
  }

  public boolean getIsParent() {
    return false;
  }

  public void setIsParent(boolean isParent) {
  }

  public boolean getIsFlatChildAdmitted(Cursor resultset, boolean isNewChild) {
    return true;
  }

  @Override
  public int getExpansionLevel() {
    // Returns the child list's level minus one, clamped at zero. When addChildFromResultSet was
    // given parentLevel 2, the child list level is 3, so this returns 2.
    instaniateChildrenOnDemand();
    if (BZExpandableItems.class.isAssignableFrom(mChildren.getClass())) {
      int result = ((BZExpandableItems) mChildren).getLevel() - 1;
      if (result < 0)
        result = 0;
      return result;
    } else
      return super.getExpansionLevel();
  }

  protected void accumulateParentTotals(DatabaseHelper databaseHelper, Cursor resultset, BZObject object, int mode) {
  }

  /**
   * Counts without creating the list, so it returns 0 for an item whose children were never
   * created.
   */
  @Override
  public int getExpandableChildrenCount() {
    return mChildren != null ? mChildren.getCount()
        : 0;
  }

  @Override
  public int getLayoutRes() {
    // Uses the group layout only when there is at least one child; an empty child list renders as
    // a plain child row.
    ChildrensClass children = getChildren();
    if (children == null)
      return getFlexChildLayoutResource();
    else {
      if (children.getCount() > 0)
        return R.layout.flex_item_group;
      else
        return getFlexChildLayoutResource();
    }
  }

  protected int getFlexChildLayoutResource() {
    return R.layout.flex_item_child;
  }

  @Override
  public int getFlexLayoutResource() {
    // Same choice as getLayoutRes, but through overridable hooks that by default both return the
    // same layout.
    ChildrensClass children = getChildren();
    if (children == null)
      return getChildLayoutResource();
    else {
      if (children.getCount() > 0)
        return getGroupLayoutResource();
      else
        return getChildLayoutResource();
    }
  }

  public int getChildLayoutResource() {
    return R.layout.flex_namedobject;
  }

  public int getGroupLayoutResource() {
    return R.layout.flex_namedobject;
  }

  @Override
  public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
    // Prepares the content view before the holder is created, so the holder wraps a fully set-up
    // view.
    setupContentView(view, adapter);
    return new ViewHolder(view, adapter);
  }

  static class ViewHolder extends BZExpandableViewHolder {
    public ViewHolder(View view, FlexibleAdapter adapter) {
      super(view, adapter, true);
    }
  }

  /**
   * List-aware hooks for name, first letter and icon color; by default they ignore the list, mode
   * and formatter and use the plain variants.
   */
  public String getLongName(Context context, DatabaseHelper databaseHelper,
                            BZExpandableItems items, int mode, BZPeriodFormatter formatter) {
    return getLongName(context);
  }

  /**
   * A non-null result replaces the plain long name and is shown as-is, without the name icon or
   * typeface style.
   */
  protected CharSequence getExtendedLongName(Context context, DatabaseHelper databaseHelper,
                                             BZExpandableItems items, int mode, BZPeriodFormatter formatter) {
    return null;
  }

  protected String getFirstLetterOfName(Context context, String longname, BZExpandableItems items, int mode, BZPeriodFormatter formatter) {
    return getFirstLetterOfName(context, longname);
  }

  protected int getIconColorForLetter(BZExpandableItems items, int mode, BZPeriodFormatter formatter) {
    return BZAppColors.FLIPVIEW_BACKGROUND;
  }

  protected void setExpandedImageForButton(ImageButton button, Context context) {
    BZTheme.setImage(button, context, R.attr.ic_action_navigation_expand_less, R.drawable.ic_action_navigation_expand_less);
  }

  protected void setCollapsedImageForButton(ImageButton button, Context context) {
    BZTheme.setImage(button, context, R.attr.ic_action_navigation_expand_more, R.drawable.ic_action_navigation_expand_more);
  }

  public boolean updateRequiredAfterChildCheckChanged() {
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void bindViewHolder(final FlexibleAdapter adapter, RecyclerView.ViewHolder holder, final int position, List payloads) {

    // Flat list adapters get the superclass binding; everything below assumes the adapter is a
    // BZFlexibleExpandableAdapter.
    if (BZFlexibleListAdapter.class.isAssignableFrom(adapter.getClass())) {
      super.bindViewHolder(adapter, holder, position, payloads);
      return;
    }

    final BZExpandableViewHolder viewHolder = (BZExpandableViewHolder) holder;
    final Context context = holder.itemView.getContext();
    View content = viewHolder.getContentView();

    BZFlexibleExpandableAdapter expandableAdapter = (BZFlexibleExpandableAdapter) adapter;
    BZExpandableItems rootList = expandableAdapter.getExpandableItems();
    // Names and colors are computed against the list that directly holds this item: the nearest
    // parent's child list, or the root list for top-level items.
    BZExpandableItem immediateParent = getExpandableParentOfLevel();
    BZExpandableItems localList = immediateParent == null ? expandableAdapter.getExpandableItems()
        : (BZExpandableItems) immediateParent.getChildren();

    // When the whole tree was selected at once, the root formatter applies to every level;
    // otherwise each level uses its own list's formatter.
    BZPeriodFormatter formatter = (rootList.getSelectTreeAtOnce() ? rootList.getPeriodFormatter() : localList.getPeriodFormatter());

    String longName = null;
    CharSequence extendedLongName = getExtendedLongName(context, expandableAdapter.getDatabaseHelper(), localList, localList.getMode(), formatter);
    if (extendedLongName != null)
      longName = extendedLongName.toString();
    else
      longName = getLongName(context, expandableAdapter.getDatabaseHelper(), localList, localList.getMode(), formatter);

    if (viewHolder.mName != null) {

      if (extendedLongName == null) {
        String nameIcon = getFlexNameIcon(context, adapter, isExpanded());
        viewHolder.mName.setIconTypefaceName(getIconTypefaceName());
        viewHolder.mName.setIconText(nameIcon, BZAppColors.SECONDARY_TEXT_COLOR, -1, longName );

        // For NORMAL, Typeface.create derives the plain variant from the current typeface, so a
        // recycled row that was bold becomes plain again.
        int style = getNameTypefaceStyle(context);
        if (style == Typeface.NORMAL)
          viewHolder.mName.setTypeface(Typeface.create(viewHolder.mName.getTypeface(), style));
        else
          viewHolder.mName.setTypeface(viewHolder.mName.getTypeface(), style);

      } else
        viewHolder.mName.setText(extendedLongName);

      // Color priority: the holder's main color first; then, only when there is no flip view, the
      // primary color for items with an icon color when headings are colored, and otherwise the
      // name color for the archived state.
      if (viewHolder.mTextMainColor != 0)
        viewHolder.mName.setTextColor(viewHolder.mTextMainColor);
      else if (viewHolder.mFlipView == null) {
        if ((getIconColor() != 0) && BZAppPreferences.getHeadingsColored(context)) {
          viewHolder.mName.setTextColor(getTextPrimaryColor());
        } else {
          viewHolder.mName.setTextColor(getFlexNameColor(context, isFlexArchived()));
        }
      }
    }

    if (viewHolder.mSummary != null) {

      String summaryIcon = getFlexSummaryIcon(context, adapter);


      String summary = getFlexSummary(context, adapter);
      // An empty or null summary hides both the text and its bottom bar, so a recycled row does
      // not show stale text.
      if ((summary == null) || summary.isEmpty()) {
        viewHolder.mSummary.setVisibility(View.GONE);
        if (viewHolder.mSummaryBottomLayout != null)
          viewHolder.mSummaryBottomLayout.setVisibility(View.GONE);
      } else {
        viewHolder.mSummary.setCollapsedLines(5);
        // Collapsed at five lines. The expanded state is kept in mSummaryExpanded, so a rebind
        // restores what the user last chose.
        viewHolder.mSummary.setExpanded(mSummaryExpanded);
        viewHolder.mSummary.setVisibility(View.VISIBLE);
        viewHolder.mSummary.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        if (summaryIcon.isEmpty())
          viewHolder.mSummary.setText(summary);
        else {
          viewHolder.mSummary.setIconText(summaryIcon, BZAppColors.SECONDARY_TEXT_COLOR, -1, summary);
        }
        if (viewHolder.mSummaryBottomLayout != null) {
          // The expandable state is known only after layout, so the toggle is set up in a posted task
          viewHolder.mSummaryBottomLayout.post(new Runnable() {
            @Override
            public void run() {
              // The bar and its button appear only when the summary reports that it can expand;
              // both toggle the text and swap the arrow to match the new state.
              if (viewHolder.mSummary.getExpandable()) {
                viewHolder.mSummaryBottomLayout.setVisibility(View.VISIBLE);
                View.OnClickListener listener = new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    mSummaryExpanded = viewHolder.mSummary.changeExpanded();
                    if (viewHolder.mSummary.getExpanded())
                      BZTheme.setImage(viewHolder.mSummaryBottomButton, context, R.attr.ic_action_navigation_expand_less, R.drawable.ic_action_navigation_expand_less);
                    else
                      BZTheme.setImage(viewHolder.mSummaryBottomButton, context, R.attr.ic_action_navigation_expand_more, R.drawable.ic_action_navigation_expand_more);
                  }
                };
                viewHolder.mSummaryBottomLayout.setOnClickListener(listener);
                if (viewHolder.mSummaryBottomButton != null)
                  viewHolder.mSummaryBottomButton.setOnClickListener(listener);
                if (viewHolder.mSummary.getExpanded())
                  BZTheme.setImage(viewHolder.mSummaryBottomButton, context, R.attr.ic_action_navigation_expand_less, R.drawable.ic_action_navigation_expand_less);
                else
                  BZTheme.setImage(viewHolder.mSummaryBottomButton, context, R.attr.ic_action_navigation_expand_more, R.drawable.ic_action_navigation_expand_more);
              } else
                viewHolder.mSummaryBottomLayout.setVisibility(View.GONE);
            }
          });
        }
      }
    }

    // Totals are recomputed on every bind, so a row redrawn after a child's check change shows
    // current values.
    evaluateCheckedValues();


    content.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // A row with children passes the click to the holder; only leaf rows consult the adapter's
        // click listener.
        if (getChildren().getCount() > 0) {
          viewHolder.onClick(v);
        } else {

          BZFlexibleAdapter.BZFlexibleAdapterClickListener clickListener = ((BZFlexibleExpandableAdapter) adapter).getOnClickListener();
          boolean consumeClick = (clickListener != null) && clickListener.onClick(v, (BZExpandableItem) BZExpandableItem.this);

          // The listener returning true means it handled the click. The flip view, adapter, item,
          // activation and parent rows are then brought in line with the resulting checked state,
          // in that order.
          if (consumeClick) {
            if (viewHolder.mFlipView != null)
              viewHolder.mFlipView.flip(getChecked());

            ((BZFlexibleExpandableAdapter) adapter).onItemCheckChanged(BZExpandableItem.this, getChecked());

            itemCheckChanged(((BZFlexibleExpandableAdapter) adapter));

            toggleActivation(adapter, viewHolder, position);

            updateParents(adapter);


          }

        }

      }
    });


    // Runs the same update sequence as a consumed click, but also for rows with children, and
    // always consumes the long press.
    content.setOnLongClickListener(new View.OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {

        BZFlexibleAdapter.BZFlexibleAdapterClickListener clickListener = ((BZFlexibleExpandableAdapter) adapter).getOnClickListener();
        boolean consumeClick = (clickListener != null) && clickListener.onLongClick(v, (BZExpandableItem) BZExpandableItem.this);

        if (consumeClick) {
          if (viewHolder.mFlipView != null)
            viewHolder.mFlipView.flip(getChecked());

          ((BZFlexibleExpandableAdapter) adapter).onItemCheckChanged(BZExpandableItem.this, getChecked());

          itemCheckChanged(((BZFlexibleExpandableAdapter) adapter));

          toggleActivation(adapter, viewHolder, position);

          updateParents(adapter);
        }

        return true;
      }
    });


    if (viewHolder.mActionButton != null) {

      // Checks mChildren directly rather than through getChildren, so the button shows only for
      // items whose children are already loaded and not empty.
      boolean onActionEnabled = (mChildren != null) && (mChildren.getCount() != 0);

      if (onActionEnabled) {

        viewHolder.mActionButton.setVisibility(View.VISIBLE);

        if (isExpanded())
          setExpandedImageForButton(viewHolder.mActionButton, context);
        else
          setCollapsedImageForButton(viewHolder.mActionButton, context);

        viewHolder.mActionButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            viewHolder.onClick(v);
          }
        });
      } else
        viewHolder.mActionButton.setVisibility(View.GONE);
    }

    // Expansion payloads are forwarded so the adapter can react to this item opening or closing.
    if (payloads.contains(Payload.EXPANDED)) {
      ((BZFlexibleExpandableAdapter) adapter).onExpand(BZExpandableItem.this);
    }
    if (payloads.contains(Payload.COLLAPSED)) {
      ((BZFlexibleExpandableAdapter) adapter).onCollapse(BZExpandableItem.this);
    }


    if (viewHolder.mFlipView != null) {

      // Restores the flip side from the checked state, because a recycled holder may show the
      // previous item's side.
      viewHolder.mFlipView.flipSilently(getChecked());

      toggleActivation(adapter, viewHolder, position);

      // Checkable rows invert the flipped side on click and store that as the checked state; other
      // rows clear the listener so a recycled holder drops the previous item's handler.
      if (isCheckable()) {

        viewHolder.mFlipView.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            boolean checked = !viewHolder.mFlipView.isFlipped();
            viewHolder.mFlipView.flip(checked);

            setChecked(checked);
            ((BZFlexibleExpandableAdapter) adapter).onItemCheckChanged(BZExpandableItem.this, checked);

            itemCheckChanged(((BZFlexibleExpandableAdapter) adapter));

            toggleActivation(adapter, viewHolder, position);

            updateParents(adapter);

          }
        });
      } else {
        viewHolder.mFlipView.setOnClickListener(null);
      }
      IconTextView frontView = (IconTextView) viewHolder.mFlipView.getFrontTextView();
      frontView.setIconTypefaceName(getIconTypefaceName());
      // Uses the item's icon when there is a non-empty one, otherwise the first letter from the
      // list-aware hook; without a flip-view icon, the plain first letter is used.
      if (hasFlipViewIcon()) {

        if ( (getIcon() != null) && !getIcon().isEmpty()) {
          frontView.setIcon(getIcon(), Color.WHITE, 0);
        } else {
          frontView.setText(getFirstLetterOfName(context, longName, localList, localList.getMode(), formatter));
          frontView.setTextColor(Color.WHITE);
        }

      } else {
        frontView.setText(getFirstLetterOfName(context, longName));
        frontView.setTextColor(Color.WHITE);
      }
      // The item's own icon color wins; otherwise the list-aware hook chooses one, which defaults
      // to the shared flip-view background.
      if (getIconColor() != 0) {
        viewHolder.mFlipView.setChildBackgroundColor(0, getIconColor());
      } else {

        int color = getIconColorForLetter(localList, localList.getMode(), formatter);
        viewHolder.mFlipView.setChildBackgroundColor(0, color);
      }
    }

  }

  private void updateParents(FlexibleAdapter adapter) {
    // Refreshes the item at the sticky position first, then lets the adapter update this item's
    // ancestors so their totals and check marks follow the change.
    IFlexible parent = adapter.getItem(adapter.getStickyPosition());
    if (parent != null) {
      adapter.updateItem(parent);
    }
    ((BZFlexibleExpandableAdapter) adapter).updateParents(this);
  }

  /**
   * No-op hook that subclasses may override.
   */
  public void setupMinimizedFolder(DatabaseHelper databaseHelper, BZExpandableItems adapterReference, BZExpandableItem localParent) {
  }

  public void setOnSelectChildren(onSelectChildrenListener onSelectChildren) {
    mOnSelectChildren = onSelectChildren;
  }

  public ArrayList<Long> getFlatChildrenIds() {
    return mFlatChildrenIds;
  }

  @Override
  protected boolean hasReadOnlyIcon() {
    return true;
  }

  /**
   * Appends this item's summary first, then the summary of each direct child; every child must be
   * a BZNamedObject for the cast.
   */
  @Override
  public void putNotificationSummary(Context context, DatabaseHelper databaseHelper, StringBuilder notificationText) {
    super.putNotificationSummary(context, databaseHelper, notificationText);
    instaniateChildrenOnDemand();
    for (BZObject object : mChildren.getObjects())
      ((BZNamedObject) object).putNotificationSummary(context, databaseHelper, notificationText);
  }

  /**
   * Unlike add, this does not set the object's expandable parent.
   */
  public void addChild(BZObject object) {
    instaniateChildrenOnDemand();
    mChildren.add(object);
  }

  @Override
  public void putChildrenToPersistedCheckedIds(Hashtable<Long, BZObject> checkedIds) {
    // Does nothing when children were never created.
    if (mChildren != null)
      mChildren.updatePersistedCheckedIds(checkedIds);
  }

  @Override
  public BZObject getChildObjectByID(long id, Class<?> type) {
    // Searches only when the child list exists; returns null otherwise.
    if (mChildren != null)
      return mChildren.getObjectByID(id, type);
    else
      return null;
  }

  /**
   * Reads mChildren without creating it, so the children must already exist; non-expandable child
   * lists contribute 0.
   */
  public int expandAll() {
    int result = 0;
    if (BZExpandableItems.class.isAssignableFrom(mChildren.getClass()))
      result += ((BZExpandableItems) mChildren).expandAll();
    return result;
  }

  @Override
  protected void saveObjectStatesBeforeSelect(HashMap<Long, Boolean> persistedStatesMap) {
    super.saveObjectStatesBeforeSelect(persistedStatesMap);
    // Saves the children's expanded states after the item's own, so the restore after reselect
    // covers them too.
    if (mChildren != null)
      mChildren.saveObjectsExpandedMode(persistedStatesMap);
  }

}
