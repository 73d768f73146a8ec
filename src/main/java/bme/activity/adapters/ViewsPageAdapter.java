/*
 * Pages a ViewPager over a list of PagerView objects. Each PagerView is the page key and its
 * content view is the page view. It also keeps a current position that callers set and read,
 * separate from the ViewPager itself. Lookups by id or class and broadcasts for action mode,
 * context and data refresh iterate over the same list.
 */
package bme.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import bme.activity.viewsbase.PagerView;
import bme.database.adapters.DatabaseHelper;
import bme.ui.objectview.ObjectSpinner;

import java.util.List;

public class ViewsPageAdapter<ViewClass extends PagerView> extends PagerAdapter {

    /**
     * Held by reference, not copied, so add also changes the caller's list and setViews replaces
     * it outright.
     */
    List<ViewClass> mViews = null;
    private int mViewPagerCurrentItem;

    private boolean mRefreshRequired;

    public ViewsPageAdapter(List<ViewClass> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mViews.get(position).getCaption();
    }

    /**
     * Returns the view's current index, or POSITION_NONE for a view no longer in the list, which
     * makes the ViewPager destroy that page.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = mViews.indexOf(object);
        if (index < 0) return POSITION_NONE;
        return index;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are PagerViews, so a page matches when its content view equals the given view.
        return ((ViewClass) object).getContentView().equals(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewClass viewClass = mViews.get(position);
        // Each content view is inserted at child index 0 of the container, and the PagerView is
        // returned as the key.
        container.addView(viewClass.getContentView(), 0);
        return viewClass;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        container.removeView(((ViewClass)object).getContentView());
    }

    /**
     * Returns the first matching index; when nothing matches it also returns 0, the same as a
     * match at the first position.
     */
    public int getViewPositionById(long viewClassId) {
        int position = 0;
        int index = 0;
        for (ViewClass viewClassItem : mViews) {
            if (viewClassItem.getId() == viewClassId) {
                position = index;
                break;
            }
            index++;
        }
        return position;
    }

    /**
     * Returns the first view with the id, or null when none matches.
     */
    public ViewClass getViewById(long viewClassId) {
        for (ViewClass viewClassItem : mViews) {
            if (viewClassItem.getId() == viewClassId) {
                return viewClassItem;
            }
        }
        return null;
    }

    /**
     * Exact class comparison, so subclasses of the requested class do not match.
     */
    public ViewClass getViewByClass(Class<?> viewClass) {
        for (ViewClass viewClassItem : mViews) {
            if (viewClassItem.getClass() == viewClass) {
                return viewClassItem;
            }
        }
        return null;
    }

    /**
     * Uses the stored position, which starts at 0; an out-of-range value yields null.
     */
    public ViewClass getCurrentView() { return getView(getViewPagerPosition()); }

    public ViewClass getView(int position) {
        if(position >=0 && position < mViews.size())
            return mViews.get(position);
        else {
            return null;
        }
    }

    public void finishActionMode(){
        for(ViewClass item: mViews){
                item.finishActionMode();
        }
    }

    public void hideActionMode() {
        for(ViewClass item: mViews){
            item.hideActionMode();
        }
    }

    public void setViewsContext(Context context) {
        for(ViewClass item: mViews){
            item.setContext(context);
        }
    }

    public void setViewPagerPosition(int viewPagerPosition) {
        mViewPagerCurrentItem = viewPagerPosition;
    }

    public int getViewPagerPosition() { return mViewPagerCurrentItem; }

    /**
     * Unlike getViewPositionById, it keeps scanning, so the last match wins. The position is
     * unchanged when no id matches.
     */
    public void setViewPagerPositionById(long viewClassId) {
        int index = 0;
        for (ViewClass viewClassItem : mViews) {
            if (viewClassItem.getId() == viewClassId) {
                mViewPagerCurrentItem = index;
            }
            index++;
        }
    }

    public void add(ViewClass viewClass) {
        mViews.add(viewClass);
    }

    public void setViews(List<ViewClass> views) {
        mViews = views;
    }

    public boolean getRefreshRequired() { return mRefreshRequired; }
    public void setRefreshRequired(boolean refreshRequired) { mRefreshRequired = refreshRequired; }

    /**
     * Null entries in the list are skipped.
     */
    public void refreshViews() {
        for (ViewClass viewClassItem : mViews) {
            if (viewClassItem != null) {
                viewClassItem.refreshData();
            }
        }
    }

    /**
     * Updates the spinner only on the current page, and only if the resource id resolves to an
     * ObjectSpinner. Each call creates a new DatabaseHelper.
     */
    public void updateSpinnerValue(Context context, int resourceId, long value) {
        ViewClass viewClass = getCurrentView();
        if (viewClass != null) {
            View view = viewClass.getContentView().findViewById(resourceId);
            if (view != null
                    && ObjectSpinner.class.isAssignableFrom(view.getClass()))
            {
                DatabaseHelper dbHelper = new DatabaseHelper(context);
                ((ObjectSpinner) view).updateValue(dbHelper, value);
            }
        }
    }
}
