/*
 * Lists the activity's saved list-view settings in a bottom sheet, either to create shortcuts for
 * the checked rows or to pick one setting to run. The constructor binds one list adapter to the
 * ListViewSettings rows whose ListViews_ID lies in the range ListViews gives for the calling
 * activity's class; createShortcut and runShortcut both reuse that adapter. Results go to the
 * ShortcutCreateDialogResult listener: runShortcut reports the first checked id, createShortcut
 * reports -1 after creating shortcuts, and only createShortcut reports a cancel.
 */
package bme.activity.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZAdapterOnItemCheckChangedListener;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlflexible.BZSection;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.ListViewSettings;
import bme.database.virtualobjects.ListViews;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class ShortcutCreateDialog {

    private Activity mContext;
    private AlertDialog mDialog;
    BZFlexibleListAdapter mAdapter;
    ShortcutCreateDialogResult mShortcutCreateDialogResult;

    public interface ShortcutCreateDialogResult{
        void onReady(ShortcutCreateDialog sender, long selectedSetId);
        void onCancel(ShortcutCreateDialog sender);
    }
    public  ShortcutCreateDialog(Activity context){
        mContext = context;

        ListViewSettings objects = new ListViewSettings();
        // The range is inclusive at both ends, e.g. min 3 and max 5 gives ListViews_ID >= 3 AND
        // ListViews_ID <= 5.
        mAdapter = new BZFlexibleListAdapter(context, null, objects,
                "", "ListViews_ID >= " + ListViews.getListViewMinId(context.getClass()) + " AND ListViews_ID <= " + ListViews.getListViewMaxId(context.getClass()));
    }

    /**
     * Section headers are skipped. For each checked row, one reused ListViewSetting is reloaded
     * from the database by that row's id before createShortcut is called, so each shortcut is
     * built from the stored row.
     */
    private void createShortcuts(){
        BZObjects objects = mAdapter.getObjects();
        ListViewSetting checkedObject = new ListViewSetting();
        for (int i = 0; i < objects.getCount(); i++) {
            if (!(objects.getObject(i) instanceof BZSection)){
                ListViewSetting object = (ListViewSetting) objects.getObject(i);
                if (object.getChecked()){
                    checkedObject.selectID(mAdapter.getDatabaseHelper(), object.getID());
                    checkedObject.createShortcut(mContext, "listViewSettingsID");
                }
            }
        }
    }

    public void runShortcut(){
        final BaseBottomSheetDialog dialog = new BaseBottomSheetDialog(mContext);
        dialog.setTitle(mContext.getTitle() + " - " + mContext.getResources().getString(R.string.menu_run_shortcut));
        View view = View.inflate(mContext, R.layout.recycle_list_view, null);
        View listView = view.findViewById(android.R.id.list);
        // A click first clears the rows through setObjectsChecked(false), then flips the clicked
        // one.
        mAdapter.setupListView(view, listView, new BZFlexibleAdapter.BZFlexibleAdapterClickListener() {
            @Override
            public boolean onClick(View view, BZNamedObject object) {
                mAdapter.setObjectsChecked(false);
                object.setChecked(!object.getChecked());
                return false;
            }

            @Override
            public boolean onLongClick(View view, BZNamedObject object) {
                return false;
            }
        }, new BZAdapterOnItemCheckChangedListener() {
            @Override
            public void onItemCheckChanged(BZObject object, boolean checked) {
                if (checked) {
                    mAdapter.setObjectsChecked(false, object);
                }
            }
        });

        mAdapter.refreshData();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ((BaseBottomSheetDialog) dialogInterface).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mShortcutCreateDialogResult != null) {
                    // Only the first checked row is reported.
                    long selectedSetID = mAdapter.getFirstCheckedID();
                    mShortcutCreateDialogResult.onReady(ShortcutCreateDialog.this, selectedSetID);
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.show();
    }
    public void createShortcut(){
        final BaseBottomSheetDialog dialog = new BaseBottomSheetDialog(mContext);
        dialog.setTitle(mContext.getTitle() + " - " + mContext.getResources().getString(R.string.menu_create_shortcut));
        View view = View.inflate(mContext, R.layout.recycle_list_view, null);
        View listView = view.findViewById(android.R.id.list);
        // No click or check listeners are passed, unlike in runShortcut, so no single-choice rule
        // is applied here.
        mAdapter.setupListView(view, listView, null, null);
        mAdapter.refreshData();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ((BaseBottomSheetDialog) dialogInterface).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createShortcuts();
                // -1 is reported because this path has no single selected setting.
                if (mShortcutCreateDialogResult != null)
                    mShortcutCreateDialogResult.onReady(ShortcutCreateDialog.this, -1);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mShortcutCreateDialogResult != null)
                    mShortcutCreateDialogResult.onCancel(ShortcutCreateDialog.this);
            }
        });
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.show();
    }

    public void setShortcutCreateDialogResult(ShortcutCreateDialogResult mShortcutCreateDialogResult) {
        this.mShortcutCreateDialogResult = mShortcutCreateDialogResult;
    }
}
