/*
 * Runs the contextual action bar for multi-selection in an expandable list whose children can be
 * checked. Menu creation asks the adapter which operations its children allow, and each click
 * sends the checked child IDs or objects into a dialog or exchange step. Most of those steps end
 * the mode when they finish. Closing the mode clears the reference held in mActionMode and can
 * uncheck all children. CSV export may wait for a storage permission, so the activity must pass
 * its permission results to onRequestPermissionsResult. setAdapter must be called before the mode
 * is started, because onCreateActionMode reads the adapter straight away.
 */
package bme.activity.actions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.activity.dialogs.BaseBottomSheetDialog;
import bme.activity.dialogs.DeleteDialog;
import bme.activity.dialogs.FindReplaceDialog;
import bme.activity.dialogs.ObjectEditorDialog;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlexchange.Action;
import bme.database.sqlexchange.Actions;
import bme.ui.menu.MenuHelp;
import bme.ui.spinner.FiltersSpinner;
import bme.utils.android.BZTheme;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class ExpandedListActionMode implements ActionMode.Callback {

	/**
	 * Request code that links a storage-permission answer back to CSV export in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION_CODE_EXPORT_CSV = 4001;

	private PermissionableActivity		    mActivity;
	private IExpandableAdapter   mAdapter;

	/**
	 * Non-null only while the mode is shown, which is what isRunning and finish test.
	 */
	private ActionMode		    	        mActionMode;
	/**
	 * Starts as RESULT_CANCELED and is only changed through setResult; nothing in this class reads
	 * it.
	 */
	private int 					        mResult;

	/** When close, should we uncheck all children? Default value is True */
	private boolean mUncheckOnClose;

    /**
     * Receives the created menu and any click this class does not handle itself.
     */
    private ListActionMode.ActionModeListener mActionModeListener;

    public ExpandedListActionMode(
			PermissionableActivity     activity
	){
		mActivity 		= 	    activity;
		mResult         =       Activity.RESULT_CANCELED;
		mActionMode     =       null;
		mUncheckOnClose =       true;
	}

	public void setAdapter(IExpandableAdapter adapter){
		mAdapter = adapter;
	}

	public void setResult(int newResult){
		mResult = newResult;
	}

	@Override
	public boolean onCreateActionMode(
			ActionMode mode,
			Menu menu
	) {
		mActionMode = mode;
		// Always shown as actions
		MenuItem item;
		// Each action is added twice under the same item ID: once as an icon with a low order (7
		// to 30) and once with text at a higher order (100 to 600). Because the ID is the string
		// resource, both copies reach the same branch in onActionItemClicked.
		item = menu.add(0,
				R.string.menu_objects_actions_select_all,
				30,
				R.string.menu_objects_actions_select_all
		        );
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		BZTheme.setIcon(item, mActivity,
                R.attr.ic_action_content_select_all,
                R.drawable.ic_action_content_select_all);
		// Bulk editing is offered only when children are writable and the adapter allows mass
		// edits.
		if (!mAdapter.isChildrenReadOnly()
            && mAdapter.isChildrenMassEditable()
        ) {
            item = menu.add(0,
					R.string.menu_edit,
					20,
					R.string.menu_edit
            );
			BZTheme.setIcon(item, mActivity,
					R.attr.ic_action_content_create,
					R.drawable.ic_action_content_create);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        };
        if (mAdapter.isChildrenReplaceable()){
            item = menu.add(0,
					R.string.menu_find_replace,
					15,
                    R.string.menu_find_replace
            );
			BZTheme.setIcon(item, mActivity,
					R.attr.ic_action_find_replace,
					R.drawable.ic_action_find_replace);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        };

		item = menu.add(0,
				R.string.menu_delete,
				10,
				R.string.menu_delete
		        );
        BZTheme.setIcon(item, mActivity,
                R.attr.ic_action_delete,
                R.drawable.ic_action_delete);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0,
				R.string.menu_filter,
				7,
				R.string.menu_filter);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		BZTheme.setIcon(item, mActivity,
                R.attr.ic_action_content_filter_list,
                R.drawable.ic_action_content_filter_list);

        // Shown with text
		item = menu.add(0,
				R.string.menu_objects_actions_select_all,
				100,
				R.string.menu_objects_actions_select_all
		        );
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		BZTheme.setIcon(item, mActivity,
                R.attr.ic_action_content_select_all,
                R.drawable.ic_action_content_select_all);
		if (!mAdapter.isChildrenReadOnly()
            && mAdapter.isChildrenMassEditable()
        ) {
			item = menu.add(0,
					R.string.menu_edit,
					200,
					R.string.menu_edit
			);
			BZTheme.setIcon(item, mActivity,
					R.attr.ic_action_content_create,
					R.drawable.ic_action_content_create);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        };
        if (mAdapter.isChildrenReplaceable()){
			item = menu.add(0,
					R.string.menu_find_replace,
					210,
					R.string.menu_find_replace
			);
			BZTheme.setIcon(item, mActivity,
					R.attr.ic_action_find_replace,
					R.drawable.ic_action_find_replace);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        };

		item = menu.add(0,
				R.string.menu_delete,
				300,
				R.string.menu_delete
		        );
        BZTheme.setIcon(item, mActivity,
				R.attr.ic_action_delete,
                R.drawable.ic_action_delete);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		item = menu.add(0,
				R.string.menu_filter,
				400,
				R.string.menu_filter);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		BZTheme.setIcon(item, mActivity,
                R.attr.ic_action_content_filter_list,
                R.drawable.ic_action_content_filter_list);

        // Sharing needs writable children, while CSV export and the developer mail below are added
        // in every case. Share and export both use order 500.
        if (!mAdapter.isChildrenReadOnly()) {
			item = menu.add(0,
					R.string.menu_objects_actions_share,
					500,
					R.string.menu_objects_actions_share);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			BZTheme.setIcon(item, mActivity,
					R.attr.ic_action_social_share,
					R.drawable.ic_action_social_share);
		}

		menu.add(0,
				R.string.menu_objects_export_to_csv,
				500,
				R.string.menu_objects_export_to_csv
		).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0,
				R.string.menu_contacts_developers_send,
				600,
				R.string.menu_contacts_developers_send
		).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// The adapter adds its own items after the standard ones, and the optional listener runs
		// last, so both can see or change the full menu.
		mAdapter.onCreateActionMode(
				mActivity,
				mActionMode,
				menu
		);
		if (mActionModeListener!=null){
			mActionModeListener.onCreateActionMode(mActionMode, menu);
		};

		return true;
	}

	@Override
	public boolean onPrepareActionMode(
			ActionMode mode,
			Menu menu
	) {
		// Returning false tells the framework the menu was not changed, so items are built only
		// once, in onCreateActionMode.
		return false;
	}

	@Override
	public boolean onActionItemClicked(
			ActionMode mode,
			MenuItem menuItem
	) {
		// IDs not matched here belong to items added by the adapter or the listener. They are
		// passed first to the adapter and then to the listener.
		int menuId = menuItem.getItemId();
        if (menuId == R.string.menu_objects_actions_select_all) {
            mAdapter.setChildrenChecked(true);
        } else if (menuId == R.string.menu_edit) {
            editObjects();
        } else if (menuId == R.string.menu_find_replace) {
            findReplaceObjects();
        } else if (menuId == R.string.menu_delete) {
            deleteObjects();
        } else if (menuId == R.string.menu_objects_actions_share) {
            shareObjects();
        } else if (menuId == R.string.menu_filter) {
            filterObjectsDialog();
        } else if (menuId == R.string.menu_objects_export_to_csv) {
            exportObjects();
        } else if (menuId == R.string.menu_contacts_developers_send) {
			mailObjects(menuId);
		} else {
			mAdapter.onActionItemClicked(mode, menuItem, menuId);
			if (mActionModeListener!=null) {
				mActionModeListener.onActionItemClicked(mode, menuItem);
			}
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Unchecking can be turned off through setUncheckOnClose, for example to keep the
		// selection after the mode closes.
		if (mUncheckOnClose) {
			mAdapter.setChildrenChecked(false);
		};
		mActionMode = null;
	}

    /**
     * Does nothing when the mode is not running; the framework then calls onDestroyActionMode,
     * which clears mActionMode.
     */
    public void finish(){
		if (mActionMode != null) {
			mActionMode.finish();
		};
	}

	/**
	 * Builds an empty object of the adapter's class that carries the checked children's IDs. The
	 * editor dialog opens with stored field preferences, or defaults if none were saved. On
	 * confirm the object saves changes for all those IDs and the mode closes.
	 */
	public void editObjects(){
		final BZNamedObject bzObject = 
			(BZNamedObject)BZObject.getInstance(
				mAdapter.getObjectClassName()
			);
		;
		bzObject.setIDs(mAdapter.getCheckedChildrenIDs());
		// Remember field preferences
		BZFieldPreferences fieldPreferences = new BZFieldPreferences();
		boolean read = fieldPreferences.readFromPreferences(mActivity, bzObject);
		if (!read) {
			fieldPreferences.setObject(mActivity, bzObject);
		};
		ObjectEditorDialog objectEditor = new ObjectEditorDialog(mActivity);
		objectEditor.show(bzObject,
				mAdapter.getFilters(), 
				fieldPreferences,
				"editObjects",
				-1l,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bzObject.save(mAdapter.getDatabaseHelper(),false);
						ExpandedListActionMode.this.finish();
					}
				}

		);
	};
	
	public void findReplaceObjects(){
		// The checked IDs come back as a single object of the list's type, which the dialog acts
		// on as a group.
		final BZNamedObject bzObject = (BZNamedObject)mAdapter.getCheckedIdsAsObject();
		FindReplaceDialog findReplaceDialog = new FindReplaceDialog(bzObject);
		findReplaceDialog.show(mActivity, new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				ExpandedListActionMode.this.finish();
			}
		});
	};
	
	private void deleteObjects() {
		final BZNamedObject bzObject = (BZNamedObject) mAdapter
				.getCheckedIdsAsObject();
		DeleteDialog deleteDialog = new DeleteDialog(bzObject);
		// The mode closes whenever the dialog is dismissed, whether or not anything was deleted.
		deleteDialog.show(mActivity, new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
					ExpandedListActionMode.this.finish();
				}
		});
	}

	/** Put object to Exchange Actions
	 */
	private void putToActions(BZObject bzObject, Actions actions) {
            // Null entries are skipped. All fields are marked modified so the exchange record
            // carries the whole object, not just changed fields.
            if (bzObject != null) {
                final Action action = new Action(bzObject);
                action.setAllFieldsModified();
                actions.add(action);
            }
	};

	/**
	 * Queues each checked object together with its detail rows, loaded from the database first, as
	 * exchange actions. They are saved in one call. If nothing was collected, no save happens, the
	 * mode stays open and no toast appears.
	 */
	private void shareObjects(){
		final Actions actions
			= new Actions();

		for (BZObject bzObject : mAdapter.getCheckedObjects()) {

			putToActions(bzObject, actions);

			bzObject.instaniateDetails();
			bzObject.selectDetails(mAdapter.getDatabaseHelper());

			BZDetails details = bzObject.getDetails(false);
			if (details!=null) {
				for (BZObject object : details.getObjects()) {
					putToActions(object, actions);
				}
			}
		}

		if (actions.getCount()>0) {

			actions.save(mAdapter.getDatabaseHelper());
			this.finish();

			Toast toast = Toast.makeText(
					mActivity,
					R.string.message_exchange_share,
					Toast.LENGTH_LONG
			);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	};

	private void filterObjectsDialog(){
		// The combined filters are derived from the checked IDs, so applying them narrows the list
		// to what was selected.
		final String checkedIds = mAdapter.getCheckedChildrenIDs();
		final BZFilters filters = mAdapter.getCombinedFilters(checkedIds);
		View content = FiltersSpinner.getContentView(mActivity, filters);
		BaseBottomSheetDialog dialog = new BaseBottomSheetDialog(mActivity);

		dialog.setOnShowListener(
				new DialogInterface.OnShowListener(){
					@Override
					public void onShow(DialogInterface dialog) {
						BaseBottomSheetDialog d = (BaseBottomSheetDialog) dialog;
						// Expanding on show makes the whole filter view visible without a drag.
						d.setState(BottomSheetBehavior.STATE_EXPANDED);
					};
				}
		);
		dialog.setOnButtonClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Applying replaces the adapter's filters, updates the activity's date
						// range from them, reloads the data in the background with the sheet's
						// progress bar, and closes the mode.
						mAdapter.setFilters(filters);
						mActivity.applyRangeFromFilters(mAdapter.getFilters());
						ProgressBar progressBar = (ProgressBar) mActivity.findViewById(R.id.bottom_sheet_progress_bar);
						mAdapter.refreshDataAsync(progressBar);
						finish();
					}
				}
		);
		dialog.setCancelable(true);
		dialog.setContentView(content);
		dialog.show();
	};

	/**
	 * Only the first grant result is checked, and export runs only for the CSV request code.
	 */
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		if (requestCode==REQUEST_PERMISSION_CODE_EXPORT_CSV
				&& grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
			exportObjectsPermissionGranted();
		}
	}

	/**
	 * When requestPermission returns true, export runs at once. Otherwise it runs only if
	 * onRequestPermissionsResult later gets a grant for REQUEST_PERMISSION_CODE_EXPORT_CSV.
	 */
	private void exportObjects(){
        if (mActivity.requestPermission(
				"android.permission.WRITE_EXTERNAL_STORAGE",
				REQUEST_PERMISSION_CODE_EXPORT_CSV
		)) {
            exportObjectsPermissionGranted();
        }
	};

	private void exportObjectsPermissionGranted(){
		BZExpandableItems expandableItems = mAdapter.getExpandableItems();
		// Without expandable items there is nothing to write, so the menu item does nothing.
		if (expandableItems!=null){
			expandableItems.saveToFileFromMenu(mActivity, true);
		};
	};

	/**
	 * Writes the list title, a line break and then the same file output used for export into an
	 * in-memory string. That string becomes the body of an email built for this menu item. This
	 * uses a new DatabaseHelper rather than the adapter's.
	 */
	private void mailObjects(final int menuId){
		BZExpandableItems expandableItems = mAdapter.getExpandableItems();
		if (expandableItems!=null){
			// TODO Is global database Helper required ?
			DatabaseHelper databaseHelper = new DatabaseHelper(mActivity);
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			ArrayList<BZObject> readedObjects = new ArrayList<>();
			printWriter.print(expandableItems.getTitle(mActivity));
			printWriter.println("");
			expandableItems.saveToFile(mActivity, databaseHelper, printWriter, true, readedObjects);
			printWriter.close();
			String body = stringWriter.toString();
			MenuHelp.createEmailToDeveloper(mActivity,menuId,body);
		}
	};

	/**
	 * True from onCreateActionMode until onDestroyActionMode.
	 */
	public boolean isRunning(){
		return mActionMode != null;
	}

	public boolean isUncheckOnClose() {
		return mUncheckOnClose;
	}

	public void setUncheckOnClose(boolean uncheckOnClose) {
		this.mUncheckOnClose = uncheckOnClose;
	}

	public IExpandableAdapter getAdapter() {
		return mAdapter;
	}

	public PermissionableActivity getActivity() {
		return mActivity;
	}

	/**
	 * Replaces any earlier listener; pass null to stop the callbacks.
	 */
	public void setActionModeListener(ListActionMode.ActionModeListener actionModeListener) {
		this.mActionModeListener = actionModeListener;
	}

}
