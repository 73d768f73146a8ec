/*
 * Drives the contextual action bar for an object field in an editor, offering to create, edit or
 * list objects of that field's type. The caller must pass in the object, the
 * AutoCompleteObjectView and the field key through the setters before the mode starts, because
 * onCreateActionMode reads mObject and the three actions read mView and mObject. Each action
 * builds an Intent carrying a class name, adds the view's common filters when there are any, and
 * lets the view's MultiSpinnerListener adjust the intent. It then starts ObjectEditorActivity or
 * NamedObjectsActivity. mActionMode is non-null only between onCreateActionMode and
 * onDestroyActionMode, and isRunning and finish rely on that.
 */
package bme.activity.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.ui.spinner.MultiSpinner;
import bme.ui.textview.AutoCompleteObjectView;
import bme.utils.android.BZTheme;

public class ObjectEditorObjectActionMode implements ActionMode.Callback {

	private Activity mActivity;
	/**
	 * Held from onCreateActionMode until onDestroyActionMode; null means no mode is showing.
	 */
	private ActionMode mActionMode;
	private BZNamedObject mObject;
	private String mFieldKey;
	private AutoCompleteObjectView mView;
	
	public ObjectEditorObjectActionMode(Activity activity) {
		mActivity = activity;
		mActionMode = null;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mActionMode = mode;
		// A read-only object gets only the list action here; new and edit are added only when the
		// object can be changed.
		if (!mObject.isReadOnly()) {
			// The string resource id doubles as the item id, and onActionItemClicked compares
			// against it.
			MenuItem item = menu.add(Menu.NONE, R.string.menu_new, 10, R.string.menu_new);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
			BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_add, R.drawable.ic_action_content_add);
	
			item = menu.add(Menu.NONE, R.string.menu_edit, 20, R.string.menu_edit);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
			BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
		}	
		MenuItem item = menu.add(Menu.NONE, R.string.context_menu_editor_spinner_list, 30, R.string.context_menu_editor_spinner_list);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		BZTheme.setIcon(item, mActivity, R.attr.ic_action_action_view_list, R.drawable.ic_action_action_view_list);

		// Adds the same actions a second time, with the same ids and order values, but marked to
		// stay in the overflow menu instead of the bar; a click on either copy reaches the same
		// branch in onActionItemClicked because both share an id.
		if (!mObject.isReadOnly()) {
			item = menu.add(Menu.NONE, R.string.menu_new, 10, R.string.menu_new);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
			BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_add, R.drawable.ic_action_content_add);
	
			item = menu.add(Menu.NONE, R.string.menu_edit, 20, R.string.menu_edit);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
			BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
		}
		item = menu.add(Menu.NONE, R.string.context_menu_editor_spinner_list, 30, R.string.context_menu_editor_spinner_list);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
		BZTheme.setIcon(item, mActivity, R.attr.ic_action_action_view_list, R.drawable.ic_action_action_view_list);
		
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed, so the items built in
		// onCreateActionMode stay as they are.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int itemID = item.getItemId();
		if (itemID == R.string.menu_new) {
			newObject();
		} else if (itemID == R.string.menu_edit) {
			editObject();
		} else if (itemID == R.string.context_menu_editor_spinner_list) {
			listObject();
		} else if (itemID == R.string.context_menu_editor_spinner_hide_keyboard) {
			hideKeyboard();
		}
		// Returns false after every action, so the mode is not finished here and stays open.
		return false;
	}

	protected void hideKeyboard() {
		// Hides the soft keyboard using the window token of the activity's content view; if the
		// service or the view is missing, nothing happens.
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (imm != null) {
	    	View w = mActivity.findViewById(android.R.id.content);
	    	if (w != null)
	    		imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
	    }
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mActionMode = null;
	}

	/**
	 * Ends the mode if one is showing; onDestroyActionMode then clears mActionMode.
	 */
	public void finish() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}
	public boolean isRunning() {
		return mActionMode != null;
	}
	
    public void newObject() {
        Intent intent = new Intent(mActivity, ObjectEditorActivity.class);
        intent.putExtra("className", mObject.getClass().getName());
        // Passes -1 rather than an object's ID, unlike editObject, which passes mObject.getID().
        intent.putExtra("objectID", (long)-1);
        intent.putExtra("activityID", "edit");
        BZFilters filters = mView.getCommonFilters(true);
        if (filters != null) {
        	// When the typed text differs from the current object's trimmed name, it is sent as
        	// the default mName of the new object. For example, a name of "Food " with typed text
        	// "Foods" gives a default of "Foods", while typed text "Food" adds nothing. This
        	// happens only when filters exist, since the default is stored in them.
        	String newName = mView.getTextWithoutIcon();
        	if (!newName.equals(mObject.getName().trim()))
        		filters.addDefaultValue("mName", newName, true);
        	intent.putExtra("parentFilters", filters);
        }
        MultiSpinner.MultiSpinnerListener listener = mView.getMultiSpinnerListener();
    	if (listener != null) {
    		// The listener is called even when filters is null, and then receives null.
    		listener.onNewObject(intent, filters);
    	}
        intent.putExtra("viewName", mFieldKey);
        intent.putExtra("requestCode", ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
        // Started for a result under REQUEST_REFRESH_SPINNER, with the field key and the same code
        // also put in the intent as viewName and requestCode; editObject and listObject use
        // startActivity and get no result back.
        mActivity.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
    }
	
    public void editObject() {
        Intent intent = new Intent(mActivity, ObjectEditorActivity.class);
        intent.putExtra("className", mObject.getClass().getName());
        intent.putExtra("objectID", mObject.getID());
        intent.putExtra("activityID", "edit");
        BZFilters filters = mView.getCommonFilters(true);
        if (filters != null) {
        	intent.putExtra("parentFilters", filters);
        }
        MultiSpinner.MultiSpinnerListener listener = mView.getMultiSpinnerListener();
    	if (listener != null) {
    		listener.onEditObject(intent, filters);
    	}
        mActivity.startActivity(intent);
    }

    public void listObject() {
        Intent intent = new Intent(mActivity, NamedObjectsActivity.class);
        // Uses the object's list class name rather than its own class name.
        intent.putExtra("className", mObject.getListClassName());
        // Asks for common filters with false, where newObject and editObject pass true.
        BZFilters filters = mView.getCommonFilters(false);
        if (filters != null) {
        	intent.putExtra("parentFilters", filters);
        }
        MultiSpinner.MultiSpinnerListener listener = mView.getMultiSpinnerListener();
    	if (listener != null) {
    		listener.onListObjects(intent, filters);
    	}
        mActivity.startActivity(intent);
    }
	
	public void setObject(BZNamedObject object) {
		mObject = object;
	}
	
	public void setAutoCompleteObjectView(AutoCompleteObjectView view) {
		mView = view;
	}

	public void setFieldKey(String fieldKey) {
		mFieldKey = fieldKey;
	}

	/**
	 * Accepts only an ObjectEditorActivity, while the constructor accepts any Activity.
	 */
	public void setActivity(ObjectEditorActivity activity) {
		mActivity = activity;
	}
}
