/*
 * Drives the contextual action bar for a list of selectable database objects. onCreateActionMode
 * builds the menu from what the adapter's object collection allows (read-only, deletable,
 * exchangeable) and then lets the adapter and an optional listener add their own items.
 * onActionItemClicked sends known item ids to local handlers and passes any other id on in the
 * same order. The live ActionMode is held from creation until onDestroyActionMode, and finish and
 * isRunning both depend on it. CSV export may wait on a storage permission whose result reaches
 * this class only through onRequestPermissionsResult.
 */
package bme.activity.actions;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.activity.dialogs.DeleteDialog;
import bme.activity.dialogs.FindReplaceDialog;
import bme.activity.dialogs.ObjectEditorDialog;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IListAdapter;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlexchange.Action;
import bme.database.sqlexchange.Actions;
import bme.ui.menu.MenuHelp;
import bme.utils.android.BZTheme;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class ListActionMode implements ActionMode.Callback {
    /**
     * Request code passed to requestPermission and checked in onRequestPermissionsResult, so a
     * permission result for any other request does not start the export.
     */
    private static final int REQUEST_PERMISSION_CODE_EXPORT_CSV = 2001;

    private PermissionableActivity mActivity;
    private IListAdapter mAdapter;
    private ActionMode mActionMode;
    private int mResult;

    /**
     * When true, ending the action mode unchecks every object in the adapter; set it false to keep
     * the selection after the mode closes.
     */
    private boolean mUncheckOnClose;
    /**
     * Optional; when null, the extra create and click callbacks are skipped.
     */
    private ActionModeListener mActionModeListener;

    public ListActionMode(PermissionableActivity activity) {
        mActivity = activity;
        mResult = 0;
        mActionMode = null;
        mUncheckOnClose = true;
    }

    /**
     * Must be set before the action mode starts, since onCreateActionMode and every handler read
     * mAdapter without a null check.
     */
    public void setAdapter(IListAdapter adapter) { mAdapter = adapter; }
    public void setResult(int result) { mResult = result; }

    /**
     * Each built-in action is added twice under the same item id: once at a low order with
     * SHOW_AS_ACTION_ALWAYS and once at a higher order with SHOW_AS_ACTION_WITH_TEXT, so
     * onActionItemClicked handles both entries alike. Edit and find-replace are added only when
     * the collection is not read-only, delete only when it is deletable, and share only when it is
     * exchangeable; CSV export and send-to-developers are always added.
     */
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        // Stored first so that isRunning turns true and the adapter and listener below get the
        // live mode.
        mActionMode = mode;
        MenuItem item;

        item = menu.add(0, R.string.menu_objects_actions_select_all, 30, R.string.menu_objects_actions_select_all);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);

        if (!mAdapter.getObjects().isReadOnly()) {
            // Иконка редактирования
            item = menu.add(0, R.string.menu_edit, 20, R.string.menu_edit);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Поиск и замена
            item = menu.add(0, R.string.menu_find_replace, 15, R.string.menu_find_replace);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_find_replace, R.drawable.ic_action_find_replace);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (mAdapter.getObjects().isDeletable()) {
            item = menu.add(0, R.string.menu_delete, 10, R.string.menu_delete);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_delete, R.drawable.ic_action_delete);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (mAdapter.getObjects().isExchangeable()) {
            item = menu.add(0, R.string.menu_objects_actions_share, 5, R.string.menu_objects_actions_share);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_social_share, R.drawable.ic_action_social_share);
        }

        item = menu.add(0, R.string.menu_objects_actions_select_all, 100, R.string.menu_objects_actions_select_all);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);

        if (!mAdapter.getObjects().isReadOnly()) {
            // Иконка редактирования
            item = menu.add(0, R.string.menu_edit, 200, R.string.menu_edit);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            // Поиск и замена
            item = menu.add(0, R.string.menu_find_replace, 210, R.string.menu_find_replace);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_find_replace, R.drawable.ic_action_find_replace);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (mAdapter.getObjects().isDeletable()) {
            item = menu.add(0, R.string.menu_delete, 200, R.string.menu_delete);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (mAdapter.getObjects().isExchangeable()) {
            item = menu.add(0, R.string.menu_objects_actions_share, 400, R.string.menu_objects_actions_share);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_social_share, R.drawable.ic_action_social_share);
        }

        item = menu.add(0, R.string.menu_objects_export_to_csv, 500, R.string.menu_objects_export_to_csv);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        item = menu.add(0, R.string.menu_contacts_developers_send, 600, R.string.menu_contacts_developers_send);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Загрузка остальных итемов в меню
        mAdapter.onCreateActionMode(mActivity, mActionMode, menu);
        // The adapter has already added its items above, so listener items come after both the
        // built-in and the adapter items.
        if (mActionModeListener != null)
            mActionModeListener.onCreateActionMode(mActionMode, menu);

        // Returning true lets the action mode start.
        return true;
    }

    /**
     * Item ids are the string resource ids used when the items were added in onCreateActionMode.
     * Any id not matched here goes first to the adapter and then to the listener, if one is set.
     * False is returned for every item.
     */
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.string.menu_objects_actions_select_all) {
            // Checks every object but leaves the mode open.
            mAdapter.setObjectsChecked(true);
        } else if (itemId == R.string.menu_edit) {
            editObjects();
        } else if (itemId == R.string.menu_find_replace) {
            findReplaceObjects();
        } else if (itemId == R.string.menu_delete) {
            deleteObjects();
        } else if (itemId == R.string.menu_objects_actions_share) {
            shareObjects();
        } else if (itemId == R.string.menu_objects_export_to_csv) {
            exportObjects();
        } else if (itemId == R.string.menu_contacts_developers_send) {
            mailObjects(itemId);
        } else {

            mAdapter.onActionItemClicked(mode, item, itemId);
            if (mActionModeListener != null)
                mActionModeListener.onActionItemClicked(mode, item);

        }

        return false;
    }

    /**
     * Turns each checked object into an Action with all fields marked modified and saves the batch
     * through the adapter's database helper. When nothing is checked, nothing is saved, no message
     * shows and the mode stays open; otherwise the mode closes before the centered toast appears.
     */
    private void shareObjects() {
        Actions actions = new Actions();
        for (int i = 0; i < mAdapter.getObjectsCount(); i++) {
            BZObject item = mAdapter.getObject(i);
            if (item.getChecked()) {
                Action action = new Action(item);
                action.setAllFieldsModified();
                actions.add(action);
            }
        }
        if (actions.getCount() > 0) {
            actions.save(mAdapter.getDatabaseHelper());
            this.finish();

            Toast toast = Toast.makeText(mActivity, R.string.message_exchange_share, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Only the first grant result is examined; an empty result array, as happens when the request
     * is interrupted, leaves the export undone.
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
     * Does nothing when the adapter has no collection.
     */
    private void exportObjectsPermissionGranted() {
        BZObjects objects = mAdapter.getObjects();
        if (objects != null)
            objects.saveToFileFromMenu(mActivity, true);
    }

    /**
     * Writes the collection title, a line break and then the collection's saved output into an
     * in-memory string, which becomes the body of a developer e-mail built for the clicked item
     * id. A new DatabaseHelper is created here instead of using the adapter's.
     */
    private void mailObjects(int itemID) {
        BZObjects objects = mAdapter.getObjects();
        if (objects == null) return;

        DatabaseHelper databaseHelper = new DatabaseHelper(mActivity);
        ArrayList<BZObject> unexportedObjects = new ArrayList<>();

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        printWriter.print(objects.getTitle(mActivity));
        printWriter.println("");
        objects.saveToFile(mActivity, databaseHelper, printWriter, true, unexportedObjects);

        // Closing flushes the PrintWriter so the whole text is in stringWriter before it is read.
        printWriter.close();

        MenuHelp.createEmailToDeveloper(mActivity, itemID, stringWriter.toString());
    }


    /**
     * Runs however the mode ends, including through finish. Clearing mActionMode makes isRunning
     * false and turns later finish calls into no-ops.
     */
    public void onDestroyActionMode(ActionMode mode) {
        if (mUncheckOnClose)
            mAdapter.setObjectsChecked(false);
        mActionMode = null;
    }

    /**
     * False reports that the menu was not changed; the menu is built only once, in
     * onCreateActionMode.
     */
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

    /**
     * Does nothing when no mode is running; otherwise ending the mode leads to
     * onDestroyActionMode.
     */
    public void finish() {
        if (mActionMode != null)
            mActionMode.finish();
    }

    /**
     * Creates one object of the adapter's class carrying the ids of all checked objects, so a
     * single editor dialog edits them together. Field preferences come from stored preferences
     * when readFromPreferences succeeds and are otherwise set from the object. The click listener
     * saves the object through the adapter's database helper and then closes the mode.
     */
    public void editObjects() {
        // The cast assumes the adapter's object class extends BZNamedObject.
        final BZNamedObject object = (BZNamedObject) BZObject.getInstance(mAdapter.getObjectClassName());
        object.setIDs(mAdapter.getCheckedObjectIDs());
        final BZFieldPreferences fieldPreferences = new BZFieldPreferences();
        if (!fieldPreferences.readFromPreferences(mActivity, object))
            fieldPreferences.setObject(mActivity, object);

        ObjectEditorDialog dialog = new ObjectEditorDialog(mActivity);

        dialog.show(object, mAdapter.getFilters(),
                    fieldPreferences, "editObjects", -1L,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            object.save(mAdapter.getDatabaseHelper(),false);
                            ListActionMode.this.finish();
                        }
                    });
    }

    /**
     * The dialog works on an object built from the checked ids; closing it in any way ends the
     * action mode.
     */
    public void findReplaceObjects() {
        FindReplaceDialog findReplaceDialog = new FindReplaceDialog((BZNamedObject) mAdapter.getCheckedIdsAsObject());
        findReplaceDialog.show(mActivity, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                ListActionMode.this.finish();
            }
        });

    }

    /**
     * Dismissing the dialog ends the action mode whether or not anything was deleted.
     */
    private void deleteObjects() {
        DeleteDialog deleteDialog = new DeleteDialog((BZNamedObject) mAdapter.getCheckedIdsAsObject());
        deleteDialog.show(mActivity, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                ListActionMode.this.finish();
            }
        });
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

    /**
     * Lets a host add menu items after the built-in and adapter items and receive clicks on ids
     * this class does not handle itself.
     */
    public interface ActionModeListener {
        void onCreateActionMode(ActionMode mode, Menu menu);
        void onActionItemClicked(ActionMode mode, MenuItem item);
    }

    public ActionModeListener getActionModeListener() {
        return mActionModeListener;
    }

    public void setActionModeListener(ActionModeListener actionModeListener) {
        mActionModeListener = actionModeListener;
    }
}
