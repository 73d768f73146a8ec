/*
 * Adds a reports action to an options menu and, when it is chosen, shows a popup of report and
 * chart entries. Each entry launches ExpandableReportActivity or ChartActivity with a filter set.
 * When setupRange is true, an entry takes its date range from the caller's active date filters,
 * falling back to the current month. It then builds a fresh filter set with createChartFilter and
 * applies setInactiveFrom with the caller's filters. Otherwise it passes the caller's filters and
 * custom SQL condition through unchanged. Every launch carries a title id and, when the caller is
 * a report or chart activity, the id of its current view.
 */
package bme.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import biz.velrilix.budgetlib.ChartActivity;
import biz.velrilix.budgetlib.ExpandableReportActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.BaseReportActivity;
import bme.activity.dialogs.MenuDialog;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.reports.Debts;
import bme.database.reports.PaymentSchedules;
import bme.database.reports.PlanFactTotals;
import bme.database.reports.PlanFactTurnovers;
import bme.database.reports.PlanTotalTurnovers;
import bme.database.reports.TotalTurnovers;
import bme.database.reports.Turnovers;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.MenuReportItems;
import bme.database.virtualobjects.TransactionType;
import bme.database.virtualobjects.WeekDay;
import bme.utils.android.BZTheme;
import bme.utils.datetime.BZCalendar;

import java.util.Calendar;

/**
 * Stateless holder of static menu helpers; callers invoke onCreateOptionsMenu when building the
 * menu and onOptionsItemSelected when an item is picked.
 */
public class MenuReports {

	/**
	 * R.string.menu_reports serves as both the item id and the title, which is how
	 * onOptionsItemSelected recognises this item later. shouldShowAsAction chooses between always
	 * showing the item in the action bar and never doing so. The icon is set from a theme
	 * attribute together with a drawable.
	 */
	public static void onCreateOptionsMenu(Context context, Menu paramMenu, int order, boolean shouldShowAsAction) {
		MenuItem menuItem = paramMenu.add(0, R.string.menu_reports, order, R.string.menu_reports);
	    menuItem.setShowAsAction(shouldShowAsAction ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
		BZTheme.setIcon(menuItem,
			context, R.attr.ic_action_action_trending_up
			, R.drawable.ic_action_action_trending_up);
	}
	
	/**
	 * Uses no custom condition and sets setupRange to true, so every entry builds its own date
	 * range and filter set.
	 */
	public static boolean onOptionsItemSelected(final Activity context, MenuItem item, final BZFilters filters) {
		return onOptionsItemSelected(context, item, filters, null, true /*setupRange*/);
	}
	
	/**
	 * Returns true only for the reports item, after building and showing the popup; any other item
	 * returns false so the caller can try other handlers. The entries' listeners run later, on
	 * click, which is why activity, filters, customCondition and setupRange are final and
	 * captured.
	 */
	public static boolean onOptionsItemSelected(final Activity activity, MenuItem item, final BZFilters filters, final String customCondition, final boolean setupRange) {
		boolean result = false;
		
		// Used as the line chart's currencyValue; with zero, createChartFilter adds an inactive
		// EQUAL 0 currency-value filter instead of an active less-than or greater-than one.
		final int NO_CURRENCY_VALUE = 0;
		
		if (item.getItemId() == R.string.menu_reports) {
			final MenuReportItems menuPopup = new MenuReportItems();
			
			menuPopup.addSection(activity, R.string.menu_reports);

			menuPopup.add(activity, R.string.menu_charts_payments_schedule, R.attr.ic_action_schedule, R.drawable.ic_action_schedule, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This entry ignores setupRange, customCondition and the caller's date
					// filters. Its range runs from the start of today to the end of the day two
					// weeks ahead, so when invoked on the 10th of a month it ends on the 24th.
					Calendar dateFrom = BZCalendar.getStartOfCurrentDay();
					Calendar dateTo = BZCalendar.getEndOfCurrentDay();
					dateTo.add(Calendar.WEEK_OF_YEAR, 2);
					viewExpandableReport(activity, R.string.menu_charts_payments_schedule, PaymentSchedules.class, dateFrom, dateTo, null, false /*transactionFlag*/, filters);
				}
			});
			
			menuPopup.add(activity, R.string.menu_charts_plan_fact, R.attr.ic_action_compare_arrows, R.drawable.ic_action_compare_arrows, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (setupRange) {
						// Reads the caller's active lower and upper date filter values, using the
						// current month's first and last moments when they are not active.
						Calendar dateFrom = filters.getActiveCalendarValue("mDateTime", BZCalendar.getStartOfCurrentMonth());
						Calendar dateTo = filters.getActiveCalendarValue("mDateTime_01", BZCalendar.getEndOfCurrentMonth());
						// Because planned is null, the planned filter is added inactive;
						// transactionFlag true makes the transaction-type filter active.
						viewExpandableReport(activity, R.string.menu_charts_plan_fact, PlanFactTurnovers.class, dateFrom, dateTo, null, true /*transactionFlag*/, filters);
					} else {
						// Without range setup, no new filter set is built; the caller's filters
						// and SQL condition go through as they are.
						viewExpandableReport(activity, R.string.menu_charts_plan_fact, PlanFactTurnovers.class, customCondition, filters);
					}
				}
			});		
			
			menuPopup.add(activity, R.string.menu_charts_turnovers, R.attr.ic_action_shopping_cart, R.drawable.ic_action_shopping_cart, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (setupRange) {
						Calendar dateFrom = filters.getActiveCalendarValue("mDateTime",
								BZCalendar.getStartOfCurrentMonth());
						Calendar dateTo = filters.getActiveCalendarValue("mDateTime_01",
								BZCalendar.getEndOfCurrentMonth());
						// planned false adds an active filter keeping only rows whose planned flag
						// is false.
						viewExpandableReport(activity, R.string.menu_charts_turnovers, Turnovers.class, dateFrom, dateTo, false, true/*transactionFlag*/, filters);						
					} else {
						viewExpandableReport(activity, R.string.menu_charts_turnovers, Turnovers.class, customCondition, filters);						
					}
				}
			});		

			menuPopup.add(activity, R.string.menu_charts_totals_and_turnovers, R.attr.ic_action_account_balance_wallet, R.drawable.ic_action_account_balance_wallet, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (setupRange) {
						Calendar dateFrom = filters.getActiveCalendarValue("mDateTime", BZCalendar.getStartOfCurrentMonth());
						Calendar dateTo = filters.getActiveCalendarValue("mDateTime_01", BZCalendar.getEndOfCurrentMonth());
						// Unlike Turnovers, transactionFlag is false here, so the transaction-type
						// filter is added but left inactive.
						viewExpandableReport(activity, R.string.menu_charts_totals_and_turnovers, TotalTurnovers.class, dateFrom, dateTo, false, false /*transactionFlag*/, filters);						
					} else {
						viewExpandableReport(activity, R.string.menu_charts_totals_and_turnovers, TotalTurnovers.class, customCondition, filters);						
					}
				}
			});					

			menuPopup.add(activity, R.string.menu_charts_planned_totals_and_turnovers, R.attr.ic_action_account_balance, R.drawable.ic_action_account_balance, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (setupRange) {
						Calendar dateFrom = filters.getActiveCalendarValue("mDateTime",
								BZCalendar.getStartOfCurrentMonth());
						Calendar dateTo = filters.getActiveCalendarValue("mDateTime_01",
								BZCalendar.getEndOfCurrentMonth());
						// Both the planned filter (null) and the transaction-type filter (false)
						// are left inactive for this report.
						viewExpandableReport(activity, R.string.menu_charts_planned_totals_and_turnovers, PlanTotalTurnovers.class, dateFrom, dateTo, null, false/*transactionFlag*/, filters);						
					} else {
						viewExpandableReport(activity, R.string.menu_charts_planned_totals_and_turnovers, PlanTotalTurnovers.class, customCondition, filters);						
					}
				}
			});
			
			menuPopup.add(activity, R.string.menu_charts_fact_totals, R.attr.ic_action_receipt_long, R.drawable.ic_action_receipt_long, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (setupRange) {
						Calendar dateFrom = filters.getActiveCalendarValue("mDateTime",
								BZCalendar.getStartOfCurrentMonth());
						Calendar dateTo = filters.getActiveCalendarValue("mDateTime_01",
								BZCalendar.getEndOfCurrentMonth());
						// The planned flag is restricted to false and the transaction-type filter
						// is active.
						viewExpandableReport(activity, R.string.menu_charts_fact_totals, Debts.class, dateFrom, dateTo, false, true /*transactionFlag*/, filters);						
					} else {
						viewExpandableReport(activity, R.string.menu_charts_fact_totals, Debts.class, customCondition, filters);						
					}
				}
			});					

			menuPopup.add(activity, R.string.menu_charts_plan_fact_totals, R.attr.ic_action_fact_check, R.drawable.ic_action_fact_check, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (setupRange) {
						Calendar dateFrom = filters.getActiveCalendarValue("mDateTime",
								BZCalendar.getStartOfCurrentMonth());
						Calendar dateTo = filters.getActiveCalendarValue("mDateTime_01",
								BZCalendar.getEndOfCurrentMonth());
						// The planned filter is inactive because planned is null, while the
						// transaction-type filter is active.
						viewExpandableReport(activity, R.string.menu_charts_plan_fact_totals, PlanFactTotals.class, dateFrom, dateTo, null, true /*transactionFlag*/, filters);						
					} else {
						viewExpandableReport(activity, R.string.menu_charts_plan_fact_totals, PlanFactTotals.class, customCondition, filters);						
					}
				}
			});							
			
			menuPopup.add(activity, R.string.menu_charts_pie, R.attr.ic_action_content_pie_chart, R.drawable.ic_action_content_pie_chart, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (setupRange) {
						Calendar dateFrom = filters.getActiveCalendarValue("mDateTime",
								BZCalendar.getStartOfCurrentMonth());
						Calendar dateTo = filters.getActiveCalendarValue("mDateTime_01",
								BZCalendar.getEndOfCurrentMonth());
						// currencyValue -1 makes createChartFilter add an active currency-value
						// LESS 0 filter; planned false restricts to unplanned rows.
						viewChart(activity, R.string.menu_charts_pie, dateFrom, dateTo, -1 /*currencyValue*/, false /*planned*/, true /*transactionFlag*/, filters);
					} else {
						viewChart(activity, R.string.menu_charts_pie, filters);						
					}
				}
			});

			menuPopup.add(activity, R.string.menu_charts_bar, R.attr.ic_action_content_bar_chart, R.drawable.ic_action_content_bar_chart, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (setupRange) {
						Calendar dateFrom = filters.getActiveCalendarValue("mDateTime",
								BZCalendar.getStartOfCurrentMonth());
						Calendar dateTo = filters.getActiveCalendarValue("mDateTime_01",
								BZCalendar.getEndOfCurrentMonth());
						// show at least the two months before the end month
						if (dateFrom != null) {
							// If dateFrom is later than this bound it is moved back to it, while
							// an earlier dateFrom is kept. For example, a range that covers only
							// March becomes January through March. A null dateFrom is passed on,
							// and createChartFilter then substitutes an inactive current-month
							// start.
							Calendar changedDateFrom = BZCalendar.getStartOfMonth(dateTo, -2);
							if (dateFrom.after(changedDateFrom)) {
								dateFrom = changedDateFrom;
							}
						}
						viewChart(activity, R.string.menu_charts_bar, dateFrom, dateTo, -1 /*currencyValue*/, false /*planned*/, true /*transactionFlag*/, filters);
					} else {
						viewChart(activity, R.string.menu_charts_bar, filters);						
					}
				}
			});	
			
			menuPopup.add(activity, R.string.menu_charts_line_plan_fact, R.attr.ic_action_content_line_chart, R.drawable.ic_action_content_line_chart, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (setupRange) {
						Calendar dateFrom = filters.getActiveCalendarValue("mDateTime",
								BZCalendar.getStartOfCurrentMonth());
						Calendar dateTo = filters.getActiveCalendarValue("mDateTime_01",
								BZCalendar.getEndOfCurrentMonth());
						// With NO_CURRENCY_VALUE, a null planned and a false transactionFlag, the
						// currency-value, planned and transaction-type filters are all added
						// inactive.
						viewChart(activity, R.string.menu_charts_line_plan_fact, dateFrom, dateTo, NO_CURRENCY_VALUE /*currencyValue*/, null /*planned*/, false /*transactionFlag*/, filters);
					} else {
						viewChart(activity, R.string.menu_charts_line_plan_fact, filters);						
					}
				}
			});				
			    			    						
			// Appended after the built-in entries, so these items always follow them in the popup.
			menuPopup.addReportEditions(activity);
			
			// The popup is anchored to the activity's root content view.
			MenuDialog.showPopup(activity, activity.findViewById(android.R.id.content), menuPopup);
			result = true;
		}		
		
		return result; 
	}	
	
	/**
	 * Builds the standard filter set shared by reports and charts. A non-null date bound becomes
	 * an active filter; a null one becomes an inactive filter set to the current month's start or
	 * end. Day of week, budget type, budget and account filters are always added, all inactive.
	 * The remaining field filters are added only when all is true. transactionValue decides
	 * whether the transaction-type filter is active. Public, so other callers can build the same
	 * set.
	 */
	public static BZFilters createChartFilter(Context context
			, int currencyValue
			, Boolean planned
			, Calendar dateFrom
			, Calendar dateTo
			, boolean all
			, boolean transactionValue) {
		
		BZFilters chartFilter = new BZFilters();

		if (dateFrom != null) {
			chartFilter.addFilter("mDateTime", context.getString(R.string.date), "Transactions_Time", "T", true, BZConditions.GREATER_OR_EQUAL, dateFrom);
		} else {
			Calendar defaultDate = BZCalendar.getStartOfCurrentMonth();
			chartFilter.addFilter("mDateTime", context.getString(R.string.date), "Transactions_Time", "T", false, BZConditions.GREATER_OR_EQUAL, defaultDate);
		}

		if (dateTo != null) {
			chartFilter.addFilter("mDateTime_01", context.getString(R.string.date), "Transactions_Time", "T", true, BZConditions.LESS_OR_EQUAL, dateTo);
		} else {
			Calendar defaultDate = BZCalendar.getEndOfCurrentMonth();
			chartFilter.addFilter("mDateTime_01", context.getString(R.string.date), "Transactions_Time", "T", false, BZConditions.LESS_OR_EQUAL, defaultDate);
		}

		// The substr positions treat the first eight characters of Transactions_Time as year,
		// month and day, and join them with dashes into a date that strftime accepts. SQLite's
		// '%w' gives 0 for Sunday through 6 for Saturday; adding one maps this to 1..7.
		chartFilter.addFilter("mDateTime_02", context.getString(R.string.bz_dayofweek)
					, "strftime('%w',substr(T.Transactions_Time, 1, 4) || '-' || substr(T.Transactions_Time, 5, 2) || '-' || substr(T.Transactions_Time, 7, 2)) + 1"
					, "", false, BZConditions.IN, new WeekDay());

		
		chartFilter.addFilter("mBudgetType", context.getString(R.string.bz_budget_type), "BudgetTypes_ID", "B", false, BZConditions.IN, new BudgetType());
		chartFilter.addFilter("mBudget", context.getString(R.string.bz_budget), "Budgets_ID", "B", false, BZConditions.IN, new Budget());
		chartFilter.addFilter("mAccount", context.getString(R.string.bz_account), "Accounts_ID", "A", false, BZConditions.IN, new Account());

		if (all) {
			chartFilter.addFilter("mBudgetItem", context.getString(R.string.bz_budget_item), "BudgetItems_ID", "TD", false, BZConditions.IN, new BudgetItem());
			chartFilter.addFilter("mContractor", context.getString(R.string.bz_contractor), "Contractors_ID", "T", false, BZConditions.IN, new Contractor());
			chartFilter.addFilter("mProject", context.getString(R.string.bz_project), "Projects_ID", "TD", false, BZConditions.IN, new Project());
			chartFilter.addFilter("mUnit", context.getString(R.string.bz_unit), "Units_ID", "TD", false, BZConditions.IN, new Unit());
			chartFilter.addFilter("mLocation", context.getString(R.string.bz_location), "Locations_ID", "T", false, BZConditions.IN, new Location());
			chartFilter.addFilter("mCurrency", context.getString(R.string.bz_currency), "Currencies_ID", "C", false, BZConditions.IN, new Currency());

			// The sign of currencyValue picks the filter. Negative gives an active LESS 0,
			// positive gives an active GREATER 0, and zero gives an inactive EQUAL 0. So -1 and -5
			// yield the same filter.
			if (currencyValue < 0) {
				chartFilter.addFilter("mCurrencyValue", context.getString(R.string.transaction_currency_value), "TransactionDetails_CurrencyValue", "TD", 
						true, BZConditions.LESS, 0 );
			} else if (currencyValue > 0) {
				chartFilter.addFilter("mCurrencyValue", context.getString(R.string.transaction_currency_value), "TransactionDetails_CurrencyValue", "TD", 
						true, BZConditions.GREATER, 0 );
			} else {
				chartFilter.addFilter("mCurrencyValue", context.getString(R.string.transaction_currency_value), "TransactionDetails_CurrencyValue", "TD", 
						false, BZConditions.EQUAL, 0 );
			}

			// A non-null planned becomes an active equality on Transactions_Planned; null gives an
			// inactive filter with value false.
			if (planned != null) {
				chartFilter.addFilter("mPlanned", context.getString(R.string.transaction_planned), "Transactions_Planned", "T", 
						true, BZConditions.EQUAL, planned );
			} else {
				chartFilter.addFilter("mPlanned", context.getString(R.string.transaction_planned), "Transactions_Planned", "T", 
						false, BZConditions.EQUAL, false );
			}
				
			// The matched text is the transaction note, followed by a space and the detail note
			// only when the detail note is non-empty. This avoids a trailing space. The LIKE
			// filter starts inactive with an empty pattern.
			chartFilter.addFilter("mNote", context.getString(R.string.note)
					, "Transactions_Note || " +
							"CASE WHEN TD.TransactionDetails_Note <> '' THEN ' ' || TD.TransactionDetails_Note ELSE '' END"
					, "T", false, BZConditions.LIKE, "" );
		}
 
		TransactionType transactionType = new TransactionType();
		// When hasMarkSharedTransactions is true for the database, type ids 1 and 3 are
		// preselected; otherwise only 1. A new DatabaseHelper is created on every call.
		if (new BudgetTypes().hasMarkSharedTransactions(new DatabaseHelper(context))) {
			transactionType.setIDs("1,3");
		} else {
			transactionType.setIDs("1");
		}

		// The CASE returns 3 when several conditions all hold: the budget item's budget type
		// differs from the budget's, the item's budget type marks shared transactions, Masters.ID
		// differs from the budget's type, and the item is not eliminable. It returns 4 when the
		// same holds except the Masters condition. Otherwise it returns BudgetItems_Eliminable
		// plus one, so an eliminable value of 0 maps to 1. Whether the filter is active comes from
		// transactionValue.
		chartFilter.addFilter("mTransactionsType_virtual", context.getString(R.string.bz_transaction_types)
				, " CASE" +
				"    WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
				"         AND BTBI.BudgetTypes_MarkSharedTransactions = 1" +
				"        AND Masters.ID <> B.BudgetTypes_ID " +
				"\t\t AND BI.BudgetItems_Eliminable = 0" +
				"\tTHEN 3" +
				"   WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
				"         AND BTBI.BudgetTypes_MarkSharedTransactions = 1 " +
				"\t\t AND BI.BudgetItems_Eliminable = 0" +
				"\tTHEN 4" +
				"\tELSE BI.BudgetItems_Eliminable + 1" +
				" END"
				, "", transactionValue, BZConditions.IN, transactionType);			
		
		return chartFilter; 
	}

	/**
	 * Always passes currencyValue 0 and all true, so the currency-value filter is inactive and
	 * every field filter is present.
	 */
	private static void viewExpandableReport(Context context, int titleId, Class<?> tabularReportClazz, Calendar dateFrom,
			Calendar dateTo, Boolean planned, boolean transactionFlag, BZFilters filters) {
		
		BZFilters chartFilter = createChartFilter(context, 0 /*currencyValue*/, planned, dateFrom, dateTo, true /*all*/, transactionFlag);
		
		// With null filters, the freshly built set is sent as it is.
		if (filters != null) {
			chartFilter.setInactiveFrom(filters);
		}
		
		Intent intent=new Intent(context, ExpandableReportActivity.class);
		intent.putExtra("className", tabularReportClazz.getName());
		intent.putExtra("Filters", chartFilter);
		intent.putExtra("titleId", titleId);
		
		// isAssignableFrom also matches subclasses; a context of any other type sends no viewId
		// extra.
		if (BaseReportActivity.class.isAssignableFrom(context.getClass())) {
			intent.putExtra("viewId", ((BaseReportActivity)context).getCurrentView().getId());
		} else if (ChartActivity.class.isAssignableFrom(context.getClass())) {
			intent.putExtra("viewId", ((ChartActivity)context).getCurrentView().getId());
		}
		
		context.startActivity(intent);
	}

	/**
	 * Sends the caller's filters as they are, possibly null, along with the raw condition under
	 * sqlCondition; no date range or new filter set is built.
	 */
	private static void viewExpandableReport(Context context, int titleId, Class<?> tabularReportClazz, String condition,
			BZFilters filters) {

		Intent intent=new Intent(context, ExpandableReportActivity.class);
		intent.putExtra("className", tabularReportClazz.getName());
		intent.putExtra("sqlCondition", condition);
		intent.putExtra("Filters", filters);
		intent.putExtra("titleId", titleId);
		
		if (BaseReportActivity.class.isAssignableFrom(context.getClass())) {
			intent.putExtra("viewId", ((BaseReportActivity)context).getCurrentView().getId());
		} else if (ChartActivity.class.isAssignableFrom(context.getClass())) {
			intent.putExtra("viewId", ((ChartActivity)context).getCurrentView().getId());
		}
		
		context.startActivity(intent);
	}

	/**
	 * Same flow as the ranged viewExpandableReport, except that currencyValue is chosen by the
	 * caller and no report class name is sent, since ChartActivity is the target.
	 */
	private static void viewChart(Context context, int titleId, 
			Calendar dateFrom, Calendar dateTo, int currencyValue, Boolean planned, boolean transactionFlag, BZFilters filters) {
		
   	    BZFilters chartFilter = createChartFilter(context, currencyValue, planned, dateFrom, dateTo, true /*all*/, transactionFlag);
   	    
		if (filters != null) {
			chartFilter.setInactiveFrom(filters);
		}
   	    		
   	    Intent intent = new Intent(context, ChartActivity.class);
   	    intent.putExtra("Filters", chartFilter);
   	    intent.putExtra("titleId", titleId);
 
		if (BaseReportActivity.class.isAssignableFrom(context.getClass())) {
			intent.putExtra("viewId", ((BaseReportActivity)context).getCurrentView().getId());
		} else if (ChartActivity.class.isAssignableFrom(context.getClass())) {
			intent.putExtra("viewId", ((ChartActivity)context).getCurrentView().getId());
		}
   	    
   	    context.startActivity(intent);
	}

	/**
	 * Sends the caller's filters unchanged, with no new filter set; viewId is handled as in the
	 * other launchers.
	 */
	private static void viewChart(Context context, int titleId, BZFilters filters) {
		
   	    Intent intent = new Intent(context, ChartActivity.class);
   	    intent.putExtra("Filters", filters);
   	    intent.putExtra("titleId", titleId);
 
		if (BaseReportActivity.class.isAssignableFrom(context.getClass())) {
			intent.putExtra("viewId", ((BaseReportActivity)context).getCurrentView().getId());
		} else if (ChartActivity.class.isAssignableFrom(context.getClass())) {
			intent.putExtra("viewId", ((ChartActivity)context).getCurrentView().getId());
		}
   	    
   	    context.startActivity(intent);
	}

}
