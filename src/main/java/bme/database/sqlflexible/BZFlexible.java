/*
 * A base list item that gives default answers to the flexible adapter's item interface. It has no
 * layout and no view holder, is selectable, checkable and swipeable but not draggable, starts
 * enabled and visible, and takes one grid span. Subclasses supply the view parts. The two state
 * hooks at the end do nothing here, and BZExpandableHeader overrides them to carry its expanded
 * flag across a reload.
 */
package bme.database.sqlflexible;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObjects;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.HashMap;
import java.util.List;

public class BZFlexible extends BZEditable implements IFlexible {

    @Override
    public int getLayoutRes() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return null;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {

    }

    @Override
    public void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * The argument is ignored, so isSelectable keeps returning true. The draggable and swipeable
     * setters below behave the same way.
     */
    @Override
    public void setSelectable(boolean selectable) {
    }

    public boolean isCheckable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Enabled and, further down, hidden are the only properties here backed by a stored field; the
     * other getters return constants.
     */
    boolean mEnabled = true;

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public void setDraggable(boolean draggable) {
    }

    @Override
    public boolean isSwipeable() {
        return true;
    }

    @Override
    public void setSwipeable(boolean swipeable) {
    }

    @Override
    public boolean isHidden() {
        return mHidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    boolean mHidden = false;

    @Override
    public void onViewAttached(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public void onViewDetached(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        return 1;
    }

    /**
     * The view type equals the layout resource, so items with the same layout share one view type.
     * With the default of 0, every item that keeps the base layout falls into a single type.
     */
    @Override
    public int getItemViewType() {
        return getLayoutRes();
    }

    @Override
    public boolean shouldNotifyChange(IFlexible newItem) {
        // Always asks the adapter to rebind on a change, without comparing against newItem.
        return true;
    }

    @Override
    public String getBubbleText(int position) {
        return null;
    }

    /**
     * No-op hooks called around a reload, so items without expandable state leave the map
     * untouched.
     */
    protected void saveObjectStatesBeforeSelect(HashMap<Long, Boolean> aExpandedState) {
    }

    public void restoreObjectStatesAfterSelect(HashMap<Long, Boolean> aExpandedState, BZObjects aObjects) {
    }

}
