/*
 * Builds the directories entry of the options menu and sends each choice to a screen by starting
 * an activity with Intent extras. onOptionsItemSelected fills a MenuItems list with sections and
 * click handlers, then shows it through MenuDialog. Each handler calls one of the open or list
 * helpers. These put the target class name under "className", plus an optional raw "sqlCondition"
 * string or a "parentFilters" BZFilters object, and start RangedReferenceActivity,
 * TransactionsActivity, PermanentTransactionsActivity or SettingsActivity. openTable maps a
 * table-name string onto the same helpers, and setupButton wires layout buttons to them.
 */
package bme.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import biz.velrilix.budgetlib.ChartActivity;
import biz.velrilix.budgetlib.PermanentTransactionsActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;
import biz.velrilix.budgetlib.SettingsActivity;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.BaseReportActivity;
import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.MenuDialog;
import bme.database.contentobjects.ShortMessages;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlexchange.Nodes;
import bme.database.sqlexchange.Scopes;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.ExchangeRatesSources;
import bme.database.sqlobjects.Locations;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.PermanentTypes;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.Reminders;
import bme.database.sqlobjects.SMSTunes;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Units;
import bme.database.sqlobjectsgroups.AccountGroups;
import bme.database.sqlobjectsgroups.ActionDays;
import bme.database.sqlobjectsgroups.AppNotificationDays;
import bme.database.sqlobjectsgroups.BudgetGroups;
import bme.database.sqlobjectsgroups.ConnectedTransactionDays;
import bme.database.sqlobjectsgroups.EnvelopeDays;
import bme.database.sqlobjectsgroups.EventDays;
import bme.database.sqlobjectsgroups.ListViewSettingsGroups;
import bme.database.virtualobjects.MenuItems;
import bme.utils.android.BZTheme;
import bme.utils.datetime.BZCalendar;

import java.util.Calendar;

public class MenuDirectories {

	/**
	 * Adds the directories entry, using its string resource id as the item id so
	 * onOptionsItemSelected can match it. SHOW_AS_ACTION_NEVER keeps it in the overflow list.
	 */
	public static void onCreateOptionsSubMenu(final Context context, final Menu menu, final int menuOrder) {
		MenuItem item;

		item = menu.add(0, R.string.menu_directories, menuOrder, R.string.menu_directories);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		BZTheme.setIcon(item, context, R.attr.ic_action_action_dashboard, R.drawable.ic_action_action_dashboard);
	}

	/**
	 * Adds the same entry with the same item id, but it may show on the action bar when there is
	 * room. Calling both methods on one menu would add two items that share one id.
	 */
	public static void onCreateOptionsMenu(final Context context, final Menu menu, final int menuOrder) {
		MenuItem item;

		item = menu.add(0, R.string.menu_directories, menuOrder, R.string.menu_directories);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		BZTheme.setIcon(item, context, R.attr.ic_action_action_dashboard, R.drawable.ic_action_action_dashboard);
	}

	/**
	 * Returns true only for the directories item, after showing the popup. Any other id returns
	 * false, so the caller can pass the item on. Handlers capture activity and compute date bounds
	 * inside onClick, so each range follows the moment of the tap, not the moment the menu was
	 * built.
	 */
	public static boolean onOptionsItemSelected(final Activity activity, final MenuItem item) {
		boolean result;
		result = true;

		if (item.getItemId() == R.string.menu_directories) {
			MenuItems menuItems = new MenuItems();

			menuItems.addSection(activity, R.string.menu_accounts_settings);
			menuItems.add(activity, R.string.bz_budget_types, R.attr.ic_action_account_tree, R.drawable.ic_action_account_tree, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openFlatDirectory(activity, BudgetTypes.class);
				}
			});
			menuItems.add(activity, R.string.bz_budgets, R.attr.ic_action_work_outline, R.drawable.ic_action_work_outline, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Null dates give an empty parentFilters set, so budgets, accounts and the
					// other grouped directories open with no date bound.
					openExpandableDirectory(activity, BudgetGroups.class, null, null);
				}
			});
			menuItems.add(activity, R.string.bz_accounts, R.attr.ic_action_payment, R.drawable.ic_action_payment, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openExpandableDirectory(activity, AccountGroups.class, null, null);
				}
			});
			menuItems.addSection(activity, R.string.menu_directories);
			menuItems.add(activity, R.string.bz_contractors, R.attr.ic_action_store, R.drawable.ic_action_store, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openExpandableDirectory(activity, Contractors.class, null, null);
				}
			});
			menuItems.add(activity, R.string.bz_budget_items, R.attr.ic_action_category, R.drawable.ic_action_category, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openExpandableDirectory(activity, BudgetItems.class, null, null);
				}
			});
			menuItems.add(activity, R.string.bz_projects, R.attr.ic_action_bookmark_border, R.drawable.ic_action_bookmark_border, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openExpandableDirectory(activity, Projects.class, null, null);
				}
			});
			menuItems.add(activity, R.string.bz_units, R.attr.ic_action_people, R.drawable.ic_action_people, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openExpandableDirectory(activity, Units.class, null, null);
				}
			});
			menuItems.add(activity, R.string.bz_locations, R.attr.ic_action_place, R.drawable.ic_action_place, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openExpandableDirectory(activity, Locations.class, null, null);
				}
			});
			menuItems.addSection(activity, R.string.bz_transactions);
			menuItems.add(activity, R.string.bz_permanent_transactions, R.attr.ic_action_push_pin, R.drawable.ic_action_push_pin, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					// true is the value compared in the planned-flag condition, so this list is
					// filtered on that flag. openTable passes null and gets no such condition.
					listPermanentTransactions(activity, true, null);
				}
			});
			menuItems.add(activity, R.string.bz_permanent_types, R.attr.ic_action_access_time, R.drawable.ic_action_access_time, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openFlatDirectory(activity, PermanentTypes.class);
				}
			});
			menuItems.add(activity, R.string.bz_connected_transactions, R.attr.ic_action_link, R.drawable.ic_action_link, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					Calendar startDate;
					Calendar endDate;

					// Limits connected transactions to the month that contains today, from its
					// first day's start to its last day's end.
					startDate = BZCalendar.getStartOfCurrentMonth();
					endDate = BZCalendar.getEndOfCurrentMonth();
					openExpandableDirectory(activity, ConnectedTransactionDays.class, startDate, endDate);
				}
			});
			menuItems.add(activity, R.string.bz_currencies, R.attr.ic_action_attach_money, R.drawable.ic_action_attach_money, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openFlatDirectory(activity, Currencies.class);
				}
			});
			menuItems.add(activity, R.string.bz_exchange_rates_sources, R.attr.ic_action_money, R.drawable.ic_action_money, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openFlatDirectory(activity, ExchangeRatesSources.class);
				}
			});
			menuItems.addSection(activity, R.string.menu_sms_import);
			menuItems.add(activity, R.string.bz_sms_tunes, R.attr.ic_action_rule, R.drawable.ic_action_rule, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openFlatDirectory(activity, SMSTunes.class);
				}
			});
			menuItems.add(activity, R.string.bz_sms_messages, R.attr.ic_action_sms, R.drawable.ic_action_sms, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					BZFilters filters;

					// SMS messages get a range from the start of the previous week to the end of
					// today. It goes as parentFilters to a flat directory rather than a grouped
					// one.
					filters = MenuDirectories.createAppNotificationsFilter(BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());
					MenuDirectories.openFlatDirectory(activity, ShortMessages.class, filters);
				}
			});
			menuItems.add(activity, R.string.bz_app_notifications, R.attr.ic_action_chat, R.drawable.ic_action_chat, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					Calendar startDate;
					Calendar endDate;

					// Uses the same previous-week-to-today range as SMS messages, but sends it
					// through the grouped-by-day directory.
					startDate = BZCalendar.getStartOfPreviousWeek();
					endDate = BZCalendar.getEndOfCurrentDay();
					openExpandableDirectory(activity, AppNotificationDays.class, startDate, endDate);
				}
			});
			menuItems.addSection(activity, R.string.menu_service);
			menuItems.add(activity, R.string.bz_listviewsettings, R.attr.ic_action_video_settings, R.drawable.ic_action_video_settings, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openExpandableDirectory(activity, ListViewSettingsGroups.class, null, null);
				}
			});
			menuItems.add(activity, R.string.bz_reminders, R.attr.ic_action_notifications, R.drawable.ic_action_notifications, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					openFlatDirectory(activity, Reminders.class);
				}
			});
			menuItems.add(activity, R.string.bz_events, R.attr.ic_action_developer_board, R.drawable.ic_action_developer_board, new OnClickListener() {
				@Override
				public void onClick(final View view) {
					Calendar startDate;
					Calendar endDate;

					// Events are limited to today only, from start of day to end of day.
					startDate = BZCalendar.getStartOfCurrentDay();
					endDate = BZCalendar.getEndOfCurrentDay();
					openExpandableDirectory(activity, EventDays.class, startDate, endDate);
				}
			});

			// The popup is anchored to the activity's content root view.
			MenuDialog.showPopup(activity, activity.findViewById(android.R.id.content), menuItems);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Maps a table name onto the screen that lists it and forwards sqlCondition as a raw filter
	 * string. Names are matched exactly and case-sensitively. An unknown name does nothing, and a
	 * null className throws NullPointerException. Detail tables open their parent lists.
	 * "Profiles" ignores sqlCondition and opens a preference screen.
	 */
	public static void openTable(final Context context, final String className, final String sqlCondition) {
		if (className.equals("BudgetTypes")) {
			openFlatDirectory(context, BudgetTypes.class, sqlCondition);
		} else if (className.equals("Budgets")) {
			openExpandableDirectory(context, BudgetGroups.class, sqlCondition);
		} else if (className.equals("Accounts")) {
			openExpandableDirectory(context, AccountGroups.class, sqlCondition);
		} else if (className.equals("Contractors")) {
			openExpandableDirectory(context, Contractors.class, sqlCondition);
		} else if (className.equals("BudgetItems")) {
			openExpandableDirectory(context, BudgetItems.class, sqlCondition);
		} else if (className.equals("Projects")) {
			openExpandableDirectory(context, Projects.class, sqlCondition);
		} else if (className.equals("Units")) {
			openExpandableDirectory(context, Units.class, sqlCondition);
		} else if (className.equals("Locations")) {
			openExpandableDirectory(context, Locations.class, sqlCondition);
		} else if (className.equals("Transactions")) {
			listTransactions(context, sqlCondition);
		} else if (className.equals("TransactionDetails")) {
			listTransactions(context, sqlCondition);
		} else if (className.equals("PermanentTransactions")) {
			// null skips the planned-flag condition, so only sqlCondition narrows the list.
			listPermanentTransactions(context, null, sqlCondition);
		} else if (className.equals("PermanentTransactionDetails")) {
			listPermanentTransactions(context, null, sqlCondition);
		} else if (className.equals("ListViewSettings")) {
			openExpandableDirectory(context, ListViewSettingsGroups.class, sqlCondition);
		} else if (className.equals("Reminders")) {
			openFlatDirectory(context, Reminders.class, sqlCondition);
		} else if (className.equals("Profiles")) {
			openPreference(context, R.xml.preferences_main_input_empty_values);
		} else if (className.equals("Actions")) {
			openExpandableDirectory(context, ActionDays.class, sqlCondition);
		} else if (className.equals("Envelopes")) {
			openExpandableDirectory(context, EnvelopeDays.class, sqlCondition);
		} else if (className.equals("Nodes")) {
			openFlatDirectory(context, Nodes.class, sqlCondition);
		} else if (className.equals("Scopes")) {
			openFlatDirectory(context, Scopes.class, sqlCondition);
		}
	}

	/**
	 * Returns an empty filter set for null. Otherwise it returns one EQUAL condition named
	 * mPlanned that holds the given Boolean; the remaining addFilter arguments are passed as they
	 * stand.
	 */
	@SuppressWarnings("boxing")
	private static BZFilters createPermanentTransactionsFilter(Boolean notPlanned) {
		BZFilters result;

		result = new BZFilters();
		if (notPlanned != null) {
			result.addFilter("mPlanned", "", "Transactions_Planned", "T", true, BZConditions.EQUAL, notPlanned);
		}
		return result;
	}

	/**
	 * Both Transactions and TransactionDetails arrive here, and both list Transactions with the
	 * raw condition. A null condition is still put as an extra.
	 */
	private static void listTransactions(final Context context, final String sqlFilter) {
		Intent dialogIntent;

		dialogIntent = new Intent(context, TransactionsActivity.class);
		dialogIntent.putExtra("className", Transactions.class.getName());
		dialogIntent.putExtra("sqlCondition", sqlFilter);
		context.startActivity(dialogIntent);
	}

	/**
	 * Sends both parentFilters and the raw sqlCondition, so a planned-flag filter and a SQL
	 * condition can narrow the same list.
	 */
	private static void listPermanentTransactions(final Context context, final Boolean notPlanned, final String sqlFilter) {
		Intent dialogIntent;

		dialogIntent = new Intent(context, PermanentTransactionsActivity.class);
		dialogIntent.putExtra("className", PermanentTransactions.class.getName());
		dialogIntent.putExtra("parentFilters", createPermanentTransactionsFilter(notPlanned));
		dialogIntent.putExtra("sqlCondition", sqlFilter);

		// When called from a report or chart activity, the id of its current view is forwarded as
		// viewId. Any other context sends no viewId. A null current view would make getId() throw.
		if (BaseReportActivity.class.isAssignableFrom(context.getClass())) {
			dialogIntent.putExtra("viewId", ((BaseReportActivity) context).getCurrentView().getId());
		} else if (ChartActivity.class.isAssignableFrom(context.getClass())) {
			dialogIntent.putExtra("viewId", ((ChartActivity) context).getCurrentView().getId());
		}
		context.startActivity(dialogIntent);
	}

	/**
	 * A null bound is left out, so null and null give an empty set. Both comparisons are
	 * inclusive, so entries exactly at the start or end instant are kept. The end condition is
	 * keyed mDateTime_01 rather than mDateTime, so the two entries carry different keys.
	 */
	private static BZFilters createRangeFilter(Calendar startDate, Calendar endDate) {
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

	/**
	 * These overloads differ only in extras: none, a raw sqlCondition, or a date-range
	 * parentFilters. All of them start RangedReferenceActivity.
	 */
	public static void openExpandableDirectory(final Context context, final Class<?> aClass) {
		Intent dialogIntent;

		dialogIntent = new Intent(context, RangedReferenceActivity.class);
		dialogIntent.putExtra("className", aClass.getName());
		context.startActivity(dialogIntent);
	}

	public static void openExpandableDirectory(final Context context, final Class<?> aClass, final String sqlFilter) {
		Intent dialogIntent;

		dialogIntent = new Intent(context, RangedReferenceActivity.class);
		dialogIntent.putExtra("className", aClass.getName());
		dialogIntent.putExtra("sqlCondition", sqlFilter);
		context.startActivity(dialogIntent);
	}

	/**
	 * A null start or end leaves that side open. A filters object is sent even when it is empty.
	 */
	public static void openExpandableDirectory(final Context context, final Class<?> aClass, Calendar startDate, Calendar endDate) {
		Intent dialogIntent;

		dialogIntent = new Intent(context, RangedReferenceActivity.class);
		dialogIntent.putExtra("className", aClass.getName());
		dialogIntent.putExtra("parentFilters", createRangeFilter(startDate, endDate));
		context.startActivity(dialogIntent);
	}

	/**
	 * Does the same as openExpandableDirectory with EventDays and the given range.
	 */
	public static void listEvents(final Context context, Calendar startDate, Calendar endDate) {
		Intent dialogIntent;

		dialogIntent = new Intent(context, RangedReferenceActivity.class);
		dialogIntent.putExtra("className", EventDays.class.getName());
		dialogIntent.putExtra("parentFilters", createRangeFilter(startDate, endDate));
		context.startActivity(dialogIntent);
	}

	/**
	 * Builds the same inclusive two-key date range as createRangeFilter. The SMS messages entry
	 * uses it before calling openFlatDirectory.
	 */
	@SuppressWarnings("boxing")
	private static BZFilters createAppNotificationsFilter(Calendar startDate, Calendar endDate) {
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

	/**
	 * Opens the main preferences under the widget settings title. In this class it is reached only
	 * through the settings button wired by setupButton.
	 */
	private static void editSettings(final Activity activity) {
		Intent mSettingsIntent;

		mSettingsIntent = new Intent(activity, SettingsActivity.class);
		mSettingsIntent.putExtra("titleId", R.string.widget_settings);
		mSettingsIntent.putExtra("preferencesResourceId", R.xml.preferences_main);
		activity.startActivity(mSettingsIntent);
	}

	/**
	 * Wires a button to open aClass for the current month. If buttonId is not found in rootView,
	 * nothing is wired. Transactions go to TransactionsActivity, and every other class goes to
	 * RangedReferenceActivity.
	 */
	public static void setupButton(final Context context, View rootView, final int buttonId, final Class<?> aClass) {
		final Button button;

		button = (Button) rootView.findViewById(buttonId);
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent dialogIntent;
					if (aClass == Transactions.class) {
						dialogIntent = new Intent(context, TransactionsActivity.class);
					} else {
						dialogIntent = new Intent(context, RangedReferenceActivity.class);
					}
					// Month bounds are read at click time, so a screen left open into a new month
					// opens that new month.
					dialogIntent.putExtra("parentFilters", MenuDirectories.createRangeFilter(BZCalendar.getStartOfCurrentMonth(), BZCalendar.getEndOfCurrentMonth()));
					dialogIntent.putExtra("className", aClass.getName());
					// From an Activity, the screen is started for result with
					// REQUEST_REFRESH_DATA, which comes back to the caller's onActivityResult. Any
					// other context simply starts it.
					if (Activity.class.isAssignableFrom(context.getClass())) {
						((Activity) context).startActivityForResult(dialogIntent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
					} else {
						context.startActivity(dialogIntent);
					}
				}
			});
		}
	}

	/**
	 * Acts only when the context is a RetainActivity and the id is buttonSettings. For any other
	 * id or context, the click does nothing.
	 */
	public static void setupButton(final Context context, android.view.View rootView, final int buttonId) {
		final Button button;

		button = (Button) rootView.findViewById(buttonId);
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (RetainActivity.class.isAssignableFrom(context.getClass())) {
						if (buttonId == R.id.buttonSettings) {
							editSettings((RetainActivity) context);
						}
					}
				}
			});
		}
	}

	/**
	 * Flat directories start the same RangedReferenceActivity as the expandable ones. The names
	 * differ only in which classes callers pass.
	 */
	public static void openFlatDirectory(final Context context, Class<?> aClass) {
		Intent dialogIntent;

		dialogIntent = new Intent(context, RangedReferenceActivity.class);
		dialogIntent.putExtra("className", aClass.getName());
		context.startActivity(dialogIntent);
	}

	/**
	 * Sends the given filters as parentFilters as they are; no date range is added here.
	 */
	public static void openFlatDirectory(final Context context, Class<?> aClass, BZFilters filters) {
		Intent dialogIntent;

		dialogIntent = new Intent(context, RangedReferenceActivity.class);
		dialogIntent.putExtra("className", aClass.getName());
		dialogIntent.putExtra("parentFilters", filters);
		context.startActivity(dialogIntent);
	}

	public static void openFlatDirectory(final Context context, Class<?> aClass, String sqlFilter) {
		Intent dialogIntent;

		dialogIntent = new Intent(context, RangedReferenceActivity.class);
		dialogIntent.putExtra("className", aClass.getName());
		dialogIntent.putExtra("sqlCondition", sqlFilter);
		context.startActivity(dialogIntent);
	}

	/**
	 * Opens SettingsActivity on the given preferences XML resource, always titled with the widget
	 * settings string.
	 */
	public static void openPreference(final Context context, final int resourceId) {
		Intent preferenceIntent;

		preferenceIntent = new Intent(context, SettingsActivity.class);
		preferenceIntent.putExtra("titleId", R.string.widget_settings);
		preferenceIntent.putExtra("preferencesResourceId", resourceId);
		context.startActivity(preferenceIntent);
	}
}
