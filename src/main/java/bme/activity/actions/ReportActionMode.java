/*
 * Drives the contextual action bar for an expandable report, where selection applies to child
 * rows. The menu offers select-all, CSV export and sending to the developers. onActionItemClicked
 * also handles a filter id, which opens a bottom sheet of filters combined from the adapter's
 * filters and the checked children; confirming it reloads the report and closes the mode. The live
 * ActionMode is kept from onCreateActionMode until onDestroyActionMode, and CSV export may wait
 * for a storage permission result passed to onRequestPermissionsResult.
 */
package bme.activity.actions;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.view.ActionMode;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.activity.dialogs.BaseBottomSheetDialog;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.ui.menu.MenuHelp;
import bme.ui.spinner.FiltersSpinner;
import bme.utils.android.BZTheme;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class ReportActionMode implements ActionMode.Callback {
    /**
     * Differs from the list action mode's code, so a forwarded result starts only this class's
     * export.
     */
    private static final int REQUEST_PERMISSION_CODE_EXPORT_CSV = 1001;

    private PermissionableActivity mActivity;
    private IExpandableAdapter mAdapter;
    private ActionMode mActionMode;
    private int mResult;

    /**
     * When true, ending the mode unchecks every child row.
     */
    private boolean mUncheckOnClose;

    public ReportActionMode(PermissionableActivity activity) {
        mActivity = activity;
        mResult = 0;
        mActionMode = null;
        mUncheckOnClose = true;
    }

    /**
     * Must be set before the mode starts, since the handlers use mAdapter without a null check.
     */
    public void setAdapter(IExpandableAdapter adapter) { mAdapter = adapter; }
    public void setResult(int result) { mResult = result; }

    /**
     * Select-all is added twice under one id, as an always-shown icon at order 30 and as a text
     * entry at order 100; export and send use orders 500 and 600. Unlike the list action mode, no
     * adapter or listener gets to add items here.
     */
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        mActionMode = mode;
        MenuItem item;

        item = menu.add(0, R.string.menu_objects_actions_select_all, 30, R.string.menu_objects_actions_select_all);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);

        item = menu.add(0, R.string.menu_objects_actions_select_all, 100, R.string.menu_objects_actions_select_all);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);

        menu.add(0, R.string.menu_objects_export_to_csv, 500, R.string.menu_objects_export_to_csv).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.string.menu_contacts_developers_send, 600, R.string.menu_contacts_developers_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    /**
     * Ids not matched here are ignored, and false is returned for every item.
     */
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.string.menu_objects_actions_select_all) {
            // Checks every child row; the mode stays open.
            mAdapter.setChildrenChecked(true);
        } else if (itemId == R.string.menu_filter) {
            filterObjectsDialog();
        } else if (itemId == R.string.menu_objects_export_to_csv) {
            exportObjects();
        } else if (itemId == R.string.menu_contacts_developers_send) {
            mailObjects(itemId);
        }

        return false;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

    /**
     * Runs however the mode ends; clearing mActionMode makes isRunning false and turns finish into
     * a no-op.
     */
    public void onDestroyActionMode(ActionMode mode) {
        if (mUncheckOnClose)
            mAdapter.setChildrenChecked(false);
        mActionMode = null;
    }

    public void finish() {
        if (mActionMode != null)
            mActionMode.finish();
    }

    /**
     * Combines the adapter's filters with an SQL selection of the checked child ids and shows them
     * in a bottom sheet that opens fully expanded. Pressing its button replaces the adapter's
     * filters, updates the activity's range from them, reloads the data asynchronously with the
     * progress bar found in the activity, and ends the mode. Cancelling leaves both the filters
     * and the mode as they were.
     */
    private void filterObjectsDialog() {
        // Selection text built by the adapter from the checked children and fed to
        // getCombinedFilters.
        String selectionSQL = mAdapter.getCheckedChildrenIDs();
        final BZFilters filters = mAdapter.getCombinedFilters(selectionSQL);

        View contentView = FiltersSpinner.getContentView(mActivity, filters);

        final BaseBottomSheetDialog bottomSheetDialog = new BaseBottomSheetDialog(mActivity);

        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((BaseBottomSheetDialog)dialog).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        bottomSheetDialog.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.setFilters(filters);

                // The range is read back through getFilters, so it reflects what the adapter now
                // holds.
                mActivity.applyRangeFromFilters(mAdapter.getFilters());

                ProgressBar progressBar = (ProgressBar) mActivity.findViewById(R.id.bottom_sheet_progress_bar);
                mAdapter.refreshDataAsync(progressBar);

                finish();
            }
        });

        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setContentView(contentView);
        bottomSheetDialog.show();
    }

    /**
     * Only the first grant result is checked; an empty array leaves the export undone.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CODE_EXPORT_CSV
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            exportObjectsPermissionGranted();
        }
    }

    /**
     * If requestPermission returns true, the export runs at once. Otherwise it runs only when
     * onRequestPermissionsResult receives this request code with the permission granted.
     */
    private void exportObjects() {
        if (mActivity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_EXPORT_CSV)) {
            exportObjectsPermissionGranted();
        }
    }

    /**
     * Does nothing when the adapter has no expandable items.
     */
    private void exportObjectsPermissionGranted() {
        BZExpandableItems expandableItems = mAdapter.getExpandableItems();
        if (expandableItems != null)
            expandableItems.saveToFileFromMenu(mActivity, true);
    }

    /**
     * Writes the title line and the items' saved output into memory and hands the text to a
     * developer e-mail for the clicked item id; it returns early when there are no items.
     */
    private void mailObjects(int itemID) {
        BZExpandableItems expandableItems = mAdapter.getExpandableItems();
        if (expandableItems == null) return;

        DatabaseHelper databaseHelper = new DatabaseHelper(mActivity);
        ArrayList<BZObject> unexportedObjects = new ArrayList<>();

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        printWriter.print(expandableItems.getTitle(mActivity));
        printWriter.println("");
        expandableItems.saveToFile(mActivity, databaseHelper, printWriter, true, unexportedObjects);

        printWriter.close();

        MenuHelp.createEmailToDeveloper(mActivity, itemID, stringWriter.toString());
    }

    /**
     * True between onCreateActionMode and onDestroyActionMode.
     */
    public boolean isRunning() { return mActionMode != null; }

    public boolean isUncheckOnClose() {
        return mUncheckOnClose;
    }

    public void setUncheckOnClose(boolean uncheckOnClose) {
        mUncheckOnClose = uncheckOnClose;
    }
}
