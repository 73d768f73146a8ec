/*
 * Runs a contextual action bar over a PlainListAdapter that offers select-all and otherwise hands
 * off to an optional ActionModeListener. Create and click events are handled here first and then
 * forwarded to the listener, so the owner can add its own items and react to them. When the mode
 * closes, it unchecks every object in the adapter unless setUncheckOnClose(false) was called. For
 * that reason, setAdapter must be called before select-all is pressed or the mode is destroyed.
 */
package bme.activity.actions;

import android.app.Activity;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.activity.viewsplainlist.PlainListAdapter;
import bme.utils.android.BZTheme;

public class PlainListActionMode implements ActionMode.Callback {

    private static final int REQUEST_PERMISSION_CODE_EXPORT_CSV = 2001;

	private PermissionableActivity mActivity;
	private ActionMode mActionMode;
	private PlainListAdapter mAdapter;
    private boolean mUncheckOnClose;
    /**
     * Starts as RESULT_CANCELED; only setResult changes it.
     */
    private int mResult;
    private ActionModeListener mActionModeListener;

    public PlainListActionMode(PermissionableActivity activity) {
		mActivity = activity;
        mResult = Activity.RESULT_CANCELED;
		mActionMode = null;
		mUncheckOnClose = true;
	}

    public void setAdapter(PlainListAdapter adapter) {
        mAdapter = adapter;
    }

    public void setResult(int result) {
		mResult = result;
    }

    @Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mActionMode = mode;

		MenuItem item = menu.add(Menu.NONE, R.string.menu_objects_actions_select_all, 30, R.string.menu_objects_actions_select_all);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);

		// Select-all is added twice with one id: once always on the bar at order 30, and once at
		// order 100 shown with text. Both copies reach the same branch.
		item = menu.add(Menu.NONE, R.string.menu_objects_actions_select_all, 100, R.string.menu_objects_actions_select_all);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);
		
		if (mActionModeListener != null) {
			mActionModeListener.onCreateActionMode(mode, menu);
		}
		return true;
	}

	@Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int itemID = item.getItemId();
		if (itemID == R.string.menu_objects_actions_select_all) {
            mAdapter.setObjectsChecked(true);
		}
		// Every click, select-all included, is passed to the listener after the adapter has been
		// updated.
		if (mActionModeListener != null) {
			mActionModeListener.onActionItemClicked(mode, item);
		}
        return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// With the default of true, leaving the mode clears all checks; false leaves the adapter's
		// checks as they were.
		if (mUncheckOnClose) {
            mAdapter.setObjectsChecked(false);
		}
		mActionMode = null;
	}

    public void finish() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }
	public boolean isRunning() {
		return mActionMode != null;
	}

	public boolean isUncheckOnClose() {
		return mUncheckOnClose;
	}

	public void setUncheckOnClose(boolean uncheckOnClose) {
		this.mUncheckOnClose = uncheckOnClose;
	}
	
	public ActionModeListener getActionModeListener() {
		return mActionModeListener;
	}

	public void setActionModeListener(ActionModeListener actionModeListener) {
		this.mActionModeListener = actionModeListener;
	}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Implemented by the owner to add menu items when the mode is created and to handle clicks;
     * both callbacks run after this class's own handling.
     */
    public interface ActionModeListener {
		void onCreateActionMode(ActionMode mode, Menu menu);
		void onActionItemClicked(ActionMode mode, MenuItem item);
	}
}
