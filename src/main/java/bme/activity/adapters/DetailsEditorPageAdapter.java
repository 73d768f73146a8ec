/*
 * Pages a pager over the detail rows of one master object and builds an editor view for each
 * detail only when its page is needed. The constructor first tops the details up with empty rows.
 * It then builds one filter set and one field-preference set from the master, and every page's
 * editor shares them. A view cache, sized to the detail count, is filled by instantiateItem and
 * cleared by destroyItem. The per-position helpers reach an editor adapter only for pages that are
 * currently built, and tab caption changes are passed on to an optional listener.
 */
package bme.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.viewpager.widget.PagerAdapter;

import bme.database.adapters.BZObjectAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZDetail;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DetailsEditorPageAdapter extends PagerAdapter {
    /**
     * Target number of empty detail rows to have after construction.
     */
    private static int EMPTY_ITEMS = 50;
    private Context mContext;
    private BZObject mMasterObject;
    private BZDetails mDetails;
    private BZFilters mParentFilters;
    private String mActivityID;
    private DecimalFormat mDecimalFormat;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds one slot per detail position, which is null until its page is built and null again
     * after destroyItem. It is sized once in the constructor, so positions past that size are
     * never cached.
     */
    private ArrayList<ObjectEditorView> mViews;
    private BZFieldPreferences mFieldPreferences;
    private BaseAdapter mMasterAdapter;
    private DetailsEditorPageAdapterListener mDetailsEditorPageAdapterListener;

    public interface DetailsEditorPageAdapterListener {
        void updateTabCaption(CharSequence tabCaption);
    }

    public DetailsEditorPageAdapter(Context context, BZObject master, BZDetails details, String activityId) {
        mContext = context;
        mMasterObject = master;
        mDetails = details;
        mActivityID = activityId;

        // Adds only the shortfall: with 3 empty details already present, 50 - 3 = 47 more are
        // added, giving 50 empty rows in total.
        mDetails.addEmptyObjects(EMPTY_ITEMS - details.getEmptyCount(), master);

        mParentFilters = new BZFilters();
        // One filter set, built from the master and its details, is shared by every page's editor.
        mParentFilters.initializeFilter(mContext, mMasterObject, mDetails, null, true);

        mDecimalFormat = new DecimalFormat("0.00");

        mFieldPreferences = new BZFieldPreferences();
        // Saved preferences for the master's type are used when they can be read; otherwise
        // defaults are taken from the master object. Without a master, the preferences stay as
        // constructed.
        if (mMasterObject != null)
            if (!mFieldPreferences.readFromPreferences(context, mMasterObject))
                mFieldPreferences.setObject(context, mMasterObject);

        mViews = new ArrayList<>();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Must run after the details are topped up, because getCount reads the detail count.
        for (int i = 0; i < getCount(); i ++)
            mViews.add(null);
    }

    @Override
    public int getCount() {
        return mDetails.getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The detail computes its own title from the master and the two-decimal format.
        BZDetail detail = (BZDetail) mDetails.getObject(position);
        return detail.getName(mMasterObject, mDecimalFormat);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The pager's keys are the ObjectEditorView instances returned by instantiateItem, and a
        // page matches when its root view is the given view.
        return ((ObjectEditorView) object).getView() == view;
    }

    public ObjectEditorView getView(int position) {
        return position < mViews.size() ? mViews.get(position) : null;
    }

    /**
     * Always builds a fresh dialog-style editor for the detail at position and stores it in the
     * cache, replacing any view already cached in that slot.
     */
    public ObjectEditorView getItem(ViewGroup viewGroup, int position) {
        ObjectEditorView view = new ObjectEditorDialogView(mContext);
        view.setObject(mContext, mDetails.getObject(position), mActivityID, mParentFilters, this);
        view.createView(mLayoutInflater, viewGroup, null, mFieldPreferences);
        if (position < mViews.size())
            mViews.set(position, view);
        return view;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        // A cached view is returned without being added to the container again; only a newly built
        // view is inserted, at index 0.
        ObjectEditorView view = getView(position);
        if (view == null) {
            view = getItem(viewGroup, position);
            viewGroup.addView(view.getView(), 0);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object object) {
        viewGroup.removeView(((ObjectEditorView) object).getView());
        // Clearing the slot makes the next instantiateItem for this position build a new view.
        if (position < mViews.size())
            mViews.set(position, null);
    }

    /**
     * Returns null when the page at position has not been built or has been destroyed.
     */
    public BZObjectAdapter getObjectAdapter(int position) {
        ObjectEditorView view = getView(position);
        if (view != null)
            return view.getAdapter();
        else
            return null;
    }

    public void setMasterAdapter(BaseAdapter adapter) {
        mMasterAdapter = adapter;
    }

    public BaseAdapter getMasterAdapter() {
        return mMasterAdapter;
    }

    public void updateSpinnerValue(int position, String field, long id) {
        // Ids of zero or below are ignored, and so are positions whose page is not built.
        if (id > 0) {
            BZObjectAdapter adapter = getObjectAdapter(position);
            if (adapter != null)
                adapter.updateSpinnerValue(field, id);
        }
    }

    public void showDefaultFieldEditor(int position) {
        BZObjectAdapter adapter = getObjectAdapter(position);
        if (adapter != null)
            adapter.showDefaultFieldEditor();
    }

    public void setDetailsEditorPageAdapterListener(DetailsEditorPageAdapterListener detailsEditorPageAdapterListener) {
        mDetailsEditorPageAdapterListener = detailsEditorPageAdapterListener;
    }

    public void updateTabCaption(String formattedTabCaption) {
        // Does nothing until a listener is set.
        if (mDetailsEditorPageAdapterListener != null)
            mDetailsEditorPageAdapterListener.updateTabCaption(formattedTabCaption);
    }

    public DecimalFormat getDecimalFormat() {
        return mDecimalFormat;
    }
}
