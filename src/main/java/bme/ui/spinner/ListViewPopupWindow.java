/*
 * Shows a modal list popup of named objects, anchored to a view and backed by an adapter that is
 * created on the first setListClassName call. setQueryName has an effect only if it is called
 * before that first call, and show displays an empty popup until an adapter exists. Each show
 * applies the given filters and reloads the data, picks a single or multi row layout from the
 * selection mode, and in single mode scrolls to the selected id. The getters read names, checked
 * ids and objects through the adapter and return fallbacks when there is none.
 */
package bme.ui.spinner;

import android.content.Context;
import androidx.appcompat.widget.ListPopupWindow;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZNamedObjectsAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;

public class ListViewPopupWindow {
    /**
     * Selection mode values; the field starts at 0, which matches neither, and then the adapter's
     * drop-down layout is left unchanged.
     */
    static public int SELECTION_MODE_SINGLE = 1;
    static public int SELECTION_MODE_MULTIPLY = 2;

    private BZObjects mObjects;
    private Context mContext;
    private String mQueryName;
    private BZNamedObjectsAdapter mAdapter;
    private ListPopupWindow mPopupWindow;
    private int mSelectionMode;

    /**
     * An id of 0 or less means no row is preselected in single mode.
     */
    private long mSelectedID;

    public ListViewPopupWindow(Context context) {
        super();
        mContext = context;
        mPopupWindow = new ListPopupWindow(mContext);
        mObjects = null;
        mAdapter = null;
        mQueryName = "BZObjectAdapter";
    }

    private void showPopup(View anchorView, BZFilters filters){
        int selectedPosition = -1;

        if (mAdapter != null) {
            // Filters are applied and data is reloaded on every show, so the list reflects the
            // current filters and not those of the previous opening.
            mAdapter.setParentFilters(filters, false);
            mAdapter.refreshData();
            if (mSelectionMode == ListViewPopupWindow.SELECTION_MODE_SINGLE) {
                mAdapter.setDropDownViewResource(R.layout.spinner_multi_item_single);
                // getPositionByID supplies the row to scroll to; a negative result is not applied.
                if (mSelectedID > 0) selectedPosition = mAdapter.getObjects().getPositionByID(mSelectedID);
            } else if (mSelectionMode == ListViewPopupWindow.SELECTION_MODE_MULTIPLY)
                mAdapter.setDropDownViewResource(R.layout.spinner_multi_item_multi);
            mPopupWindow.setAdapter(mAdapter);
        }
        mPopupWindow.setAnchorView(anchorView);
        mPopupWindow.setModal(true);
        mPopupWindow.show();
        // Runs after show(), because ListPopupWindow applies a selection only while it is showing.
        // -1 is skipped.
        if(selectedPosition >= 0) mPopupWindow.setSelection(selectedPosition);
    }

    public void show(View anchorView,BZFilters filters) {
        // A null anchor makes show do nothing.
        if (anchorView != null) showPopup(anchorView, filters);
    }

    public ListPopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    public BZNamedObjectsAdapter getAdapter(){
        return mAdapter;
    }

    public void setQueryName(String name){
        mQueryName = name;
    }

    public void setListClassName(String className){
        // Only the first call creates the object list and adapter; later calls with another class
        // name are ignored.
        if(mObjects == null) {
            mObjects = BZObjects.getInstance(className);
            mAdapter = new BZNamedObjectsAdapter(mContext, mObjects, mQueryName,"");
        }
    }

    public BZNamedObject getObject(int position) {
        return mAdapter != null ? (BZNamedObject) mAdapter.getObjects().getObject(position)
                                :null;
    }

    public String getText(int position){
        return mAdapter != null ? ((BZNamedObject) mAdapter.getObjects().getObject(position)).getName()
                                : "";
    }

    public String getText(int filterDataValue, int filterDataType) {
        // Casts the adapter's objects to BZNamedObjects, so the list must be of that type for the
        // checked names to be read.
        return mAdapter != null ? ((BZNamedObjects)mAdapter.getObjects()).getCheckedNames(filterDataValue, filterDataType)
                                : "";
    }

    public String getCheckedIds() {
        // Returns "0" when no adapter has been created yet.
        return mAdapter != null ? mAdapter.getObjects().getCheckedIDs()
                                : "0";
    }

    public int getSelectionMode() {
        return mSelectionMode;
    }

    public void setSelectionMode(int selectionMode) {
        this.mSelectionMode = selectionMode;
    }

    public void setSelectedID(long _ID) {
        mSelectedID = _ID;
    }

    public long getSelectedID(){
        return mSelectedID;
    }

}
