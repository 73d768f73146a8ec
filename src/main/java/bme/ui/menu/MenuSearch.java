/*
 * Adds a filter action to an options menu and, when it is selected, toggles search mode on the
 * supplied view.
 */
package bme.ui.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.ISearchableView;
import bme.utils.android.BZTheme;

public class MenuSearch {
	
	/**
	 * R.string.menu_filter is both the item id and the title, so the selection handler can match
	 * it by id.
	 */
	public static void onCreateOptionsMenu(Context context, Menu paramMenu, int order, boolean shouldShowAsAction) {
	    MenuItem menuItem = paramMenu.add(0, R.string.menu_filter, order, R.string.menu_filter);
	    menuItem.setShowAsAction(shouldShowAsAction ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
		BZTheme.setIcon(menuItem,
			context, R.attr.ic_action_search
			, R.drawable.ic_action_search);
	}
	
	/**
	 * Returns true for the filter item even when searchableView is null; in that case nothing is
	 * toggled. Returns false for any other item.
	 */
	public static boolean onOptionsItemSelected(Context context, MenuItem item, ISearchableView searchableView) {
		boolean result = false;
		
		if (item.getItemId() == R.string.menu_filter) {
			if (searchableView != null) {
				searchableView.switchSearchMode();
			}
			
			result = true;
		}
		
		return result; 
	}
	
}
