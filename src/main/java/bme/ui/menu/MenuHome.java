/*
 * Adds a home action that always shows in the action bar and, when picked, returns to
 * BudgetActivity.
 */
package bme.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.R;

import bme.utils.android.BZTheme;

public class MenuHome {
	public static void onCreateOptionsMenu(Context context, Menu menu, int menuItemId, boolean isGrouped) {
		MenuItem item = menu.add(0, R.string.menu_home, menuItemId, R.string.menu_home);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		BZTheme.setIcon(item, context, R.attr.ic_action_home, R.drawable.ic_action_home);
	}

	public static boolean onOptionsItemSelected(Context context, MenuItem item) {
		boolean retValue = false;

		if (item.getItemId() == R.string.menu_home) {
			Intent refresh = new Intent(context, BudgetActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a BudgetActivity already in the task and finishes
			// the activities above it, rather than stacking a new copy.
			refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(refresh);
			retValue = true;
		}

		return retValue;
	}
}
