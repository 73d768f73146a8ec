/*
 * Adds an exchange submenu and handles its items. Directory items open through MenuDirectories
 * with a range from the start of the previous week to the end of today. The exchange-now item runs
 * a DataExchange read/write at once. Items use their string resource ids as item ids, and
 * onOptionsItemSelected compares against those ids.
 */
package bme.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlexchange.Nodes;
import bme.database.sqlobjectsgroups.ActionDays;
import bme.database.sqlobjectsgroups.EnvelopeDays;
import bme.database.sqlobjectsgroups.EventDays;
import bme.service.exchange.DataExchange;
import bme.utils.datetime.BZCalendar;

import java.util.Calendar;

public class MenuExchange {

	/**
	 * Order values 10 to 50 fix the item order. The actions item is added only when applicationId
	 * equals one fixed id, so other builds never show it. The submenu itself has item id 0.
	 */
	public static void onCreateOptionsMenu(Context context, final Menu menu, final int menuOrder, final String applicationId) {
		SubMenu submenu;

		submenu = menu.addSubMenu(0, 0, menuOrder, R.string.menu_exchange);
		submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuHelper.setSubmenuIcon(context, submenu);

		submenu.add(0, R.string.bz_nodes, 10, R.string.bz_nodes).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		submenu.add(0, R.string.menu_exchange_now, 20, R.string.menu_exchange_now).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		submenu.add(0, R.string.bz_envelopes, 30, R.string.bz_envelopes).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		if (applicationId.equals("biz.velrilix.budget")) {
			submenu.add(0, R.string.bz_actions, 40, R.string.bz_actions).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		submenu.add(0, R.string.bz_events, 50, R.string.bz_events).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@SuppressWarnings("boxing")
	public static boolean onOptionsItemSelected(final Activity activity, final MenuItem item) {
		boolean result;

		result = true;

		// Returns false for any unlisted id, including the submenu's own id 0, so the caller can
		// try other handlers.
		if (item.getItemId() == R.string.bz_nodes) {
			MenuDirectories.openFlatDirectory(activity, Nodes.class);
		} else if (item.getItemId() == R.string.bz_envelopes) {
			MenuDirectories.openExpandableDirectory(activity, EnvelopeDays.class, BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());
		} else if (item.getItemId() == R.string.bz_actions) {
			MenuDirectories.openExpandableDirectory(activity, ActionDays.class, BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());
		} else if (item.getItemId() == R.string.bz_events) {
			MenuDirectories.openExpandableDirectory(activity, EventDays.class, BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());
		} else if (item.getItemId() == R.string.menu_exchange_now) {
			DataExchange exchange;

			// A new DataExchange is built for each tap, bound to this activity, so no exchange
			// object is reused between taps from this menu.
			exchange = new DataExchange(activity);
			exchange.readWrite(true, null);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Builds an inclusive date range in the same shape as MenuDirectories.createRangeFilter. Null
	 * bounds are dropped, and the end condition is keyed mDateTime_01.
	 */
	@SuppressWarnings("boxing")
	private static BZFilters createFilter(Calendar startDate, Calendar endDate) {
		BZFilters result;

		result = new BZFilters();
		if (startDate != null) {
			result.addFilter("mDateTime", true, BZConditions.GREATER_OR_EQUAL, startDate);
		}
		if (endDate != null) {
			result.addFilter("mDateTime" + "_01", true, BZConditions.LESS_OR_EQUAL, endDate);
		}
		return result;
	}
}
