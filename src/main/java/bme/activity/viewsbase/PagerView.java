/*
 * Base class for one page of a pager. It holds a caption, a context, a numeric id and an
 * action-mode flag, and builds its content view lazily from the layout resource that a subclass
 * returns. Most lifecycle, sorting, settings and action-mode methods are empty hooks for
 * subclasses. By default refreshDataAsync just calls refreshData on the calling thread and ignores
 * the progress bar.
 */
package bme.activity.viewsbase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.Sortings;

import org.json.JSONObject;

public abstract class PagerView {
    private CharSequence mCaption;
    private Context mContext;
    private View mContentView;
    private long mId;
    boolean mSupportActionMode;

    protected abstract int getContentResource(Context context);

    public PagerView(Context context) {
        this.mContext = context;
        this.mSupportActionMode = false;
    }

    public void startActionMode() {
    }

    public boolean isRunningActionMode() {
        return false;
    }

    public void finishActionMode() {
    }

    public void hideActionMode() {
    }

    public void setSupportActionMode(boolean isSupported) {
        this.mSupportActionMode = isSupported;
    }

    public boolean isSupportActionMode() {
        return mSupportActionMode;
    }

    public void setCaption(CharSequence caption) {
        this.mCaption = caption;
    }

    /**
     * Resolves the text once, from the context held at the time of the call; a later setContext
     * does not update it.
     */
    public void setCaption(int resourceId) {
        this.mCaption = mContext.getText(resourceId);
    }

    public CharSequence getCaption() {
        return mCaption;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getId() {
        return this.mId;
    }

    /**
     * Inflates once and caches the result, so setupContentView runs only on that first build and a
     * later setContext does not rebuild the view.
     */
    public View getContentView() {
        if (mContentView == null) {
            mContentView = View.inflate(mContext, getContentResource(mContext), null);
            setupContentView(mContentView);
        }
        return mContentView;
    }

    protected void setupContentView(View contentView) {
    }

    public void refreshData() {
    }

    public void refreshDataAsync(ProgressBar progressBar) {
        refreshData();
    }

    /**
     * The layout must contain a view with android.R.id.list, because the lookup result is used
     * without a null check. A child is returned only when that view is a RecyclerView whose layout
     * manager has at least one child, and that first child must be a ViewGroup; otherwise the
     * result is null.
     */
    public ViewGroup getFirstVisibleView() {
        View listViewBase = getContentView().findViewById(android.R.id.list);
        if (RecyclerView.class.isAssignableFrom(listViewBase.getClass())) {
            RecyclerView listView = (RecyclerView) listViewBase;
            if (listView.getLayoutManager().getChildCount() > 0) {
                return (ViewGroup) listView.getLayoutManager().getChildAt(0);
            }
        }
        return null;
    }

    public void loadSettings(DatabaseHelper genericDbHelper, ListViewSetting localSetting, BZFilters filters, JSONObject tableSettings, Sortings settingSorting) {
    }

    /**
     * Default result is true; BarChartView returns false after it has handled the press itself.
     */
    public boolean onBackPressed() {
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void setDefaultSortings(Sortings sortings) {

    }

    public void setSortings(Sortings sortings) {

    }

    public void sortData(Sortings sortings) {

    }
}
