/*
 * Defines the summaries report by filling in the hooks of TotalsReportItems: its row class, export
 * file name, preference screen, empty-state layout and, above all, the SQL pieces. The restriction
 * and aggregate texts are spliced into an enclosing query and depend on its aliases T, A, BI, B,
 * BTBI, CTS and Periods. Renaming any of those aliases or the columns they qualify breaks both
 * texts together. When there are no rows, setupEmptyView turns the empty layout into a launcher
 * for directories, imports, help and settings.
 */
package bme.database.reports;

import android.content.Context;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItems;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjectsgroups.AccountGroups;
import bme.database.sqlobjectsgroups.BudgetGroups;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuImport;

/**
 * Each row's SQL sums fall into four groups. Actual transactions dated up to Periods.Now, with no
 * lower bound, form two start balances: one for budget items flagged income or outcome, one for
 * items flagged neither. Actual rows from RangeStart to Now are split by sign into own, foreign,
 * connected and excluded turnovers. Planned rows give in-range sums and future sums from Now to
 * RangeEnd. Transactions_FinalValue is a constant 0 column in the SQL.
 */
public class Summaries extends TotalsReportItems {
	/**
	 * Own turnovers skip eliminable items and need a matching budget type or a type that does not
	 * mark shared transactions; foreign ones need a differing type that does mark them.
	 */
	public Summaries() {
		// Set in the constructor so the flag holds before any other call reaches the instance.
		this.setSelectTreeAtOnce(true);
	}
	@Override
	public String getObjectClassName() {
		// Names Summary as the class each result row is built as, so its fields must match the
		// column aliases produced by the aggregate text.
		return Summary.class.getName();
	}
	@Override
	protected String getExportStableFileName() {
		// A fixed literal, so the export name stays the same whatever the language or the current
		// filter.
		return "Summaries";
	}
	@Override
	public int getGlobalPreferenceId() {
		// An XML preference resource, not a layout; it pairs with the true returned below, which
		// lets the report keep its settings in preferences.
		return R.xml.preferences_main_view_reports_summaries;
	}
	@Override
	public boolean isStoringSettingsInPreferenceSupported() {
		return true;
	}
	@Override
	public int getEmptyResourceId() {
		// Layout whose button ids setupEmptyView expects; every id used there must exist in this
		// layout.
		return R.layout.report_summaries_empty;
	}

	@Override
	public int getEmptyDescriptionResourceId() {
		// Text shown with the empty layout, reusing the shared totals-and-turnovers description.
		return R.string.content_totals_and_turnovers;
	}
	/**
	 * Binds each button by id through the menu helpers, so adding a button means adding it both to
	 * the layout and here. The directory buttons open budget groups, account groups and
	 * transactions. Four buttons start CSV, OFX and two SMS-based imports. The settings button
	 * uses the helper overload that takes no target class. Returns true for every call.
	 */
	@Override
	public boolean setupEmptyView(Context context, View emptyView)
	{
		// Each helper call needs the same context and the same inflated emptyView, since the
		// buttons are looked up inside that view.
		MenuDirectories.setupButton(context, emptyView, R.id.buttonBudgets, BudgetGroups.class);
		MenuDirectories.setupButton(context, emptyView, R.id.buttonAccounts, AccountGroups.class);
		MenuDirectories.setupButton(context, emptyView, R.id.buttonTransactions, Transactions.class);
		MenuImport.setupButton(context, emptyView, R.id.buttonCSVImport);
		MenuImport.setupButton(context, emptyView, R.id.buttonOFXImport);
		MenuImport.setupButton(context, emptyView, R.id.buttonSMSTunesImport);
		MenuImport.setupButton(context, emptyView, R.id.buttonSMSImport);
		MenuHelp.setupButton(context, emptyView, R.id.buttonHelp);
		MenuDirectories.setupButton(context, emptyView, R.id.buttonSettings);
		// Returns a constant rather than reporting whether each button was found.
		return true;
	}

	@Override
	protected int getDefaultChildrensMode() {
		// The default grouping mode is identified by a string resource id, R.string.bz_accounts,
		// so rows are first split by accounts.
		return R.string.bz_accounts;
	}
	@Override
	protected String getSQLQueryRestrictions() {
		// The parentheses keep the archived check applied to both branches; without them, planned
		// rows in range would pass even for archived accounts. For example, an actual transaction
		// dated before RangeStart still passes and can reach only the two start-value columns,
		// while a planned transaction dated after RangeEnd is dropped here. Every planned row that
		// is kept lies inside the range.
		return "A.Accounts_Archived = 0"
				+ "  AND (T.Transactions_Planned = 0"
				+ " OR T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd)";
	}
	@Override
	protected String getSQLQueryAggregatesRestrictions(Context context, BZEditable parentFilters, String valueField, String currenciesId) {
		// Adds no condition of its own, so the aggregate columns are limited only by the
		// restriction text above and by their own CASE conditions.
		return "";
	}
	@Override
	protected boolean canShowPlannedTransactionsOnDefaultAction(boolean isPlannedTransaction, BZFilters filterValue) {
		// Returns false whatever the transaction kind or filter value, so the default action here
		// never turns on planned transactions.
		return false;
	}
	/**
	 * valueField and currenciesIdField are spliced verbatim before and after the value columns, so each
	 * must be a SQL fragment that still parses in every spot where it lands. The fragment also
	 * relies on the aliases T, BI, B, BTBI, CTS and Periods from the enclosing query. In the two
	 * start columns, when the spliced value and the raw Transactions_Value differ by 0.02 or more
	 * in either direction, the rounded expression is used; a gap of 2.507 takes the rounded form,
	 * while a gap of 0.004 keeps the raw value.
	 */
	@Override
	protected String getSQLQueryAggregates(BZEditable parentFilters, String valueField, String currenciesIdField) {
		// Start balances, actual turnovers split by kind, planned and future planned values
		return " SUM(" +
				" 	CASE" +
				" 		WHEN T.Transactions_Planned = 0 AND T.Transactions_Time <= Periods.Now " +
				"             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)" +
				" 	THEN CASE" +
				" 		WHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02" +
				" 			OR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02" +
				" 		THEN round(" + valueField + ",2)" + currenciesIdField + "" +
				" 		ELSE T.Transactions_Value " + currenciesIdField + "" +
				" 	END" +
				" 			ELSE 0" +
				" 		END ) AS Transactions_StartValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN T.Transactions_Planned = 0 AND T.Transactions_Time <= Periods.Now " +
				"             AND (BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0)" +
				" 	THEN CASE" +
				" 		WHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02" +
				" 			OR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02" +
				" 		THEN round(" + valueField + ",2)" + currenciesIdField + "" +
				" 		ELSE T.Transactions_Value " + currenciesIdField + "" +
				" 	END" +
				" 			ELSE 0" +
				" 		END ) AS Transactions_AvailableStartValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " > 0"
				+ " AND BI.BudgetItems_Eliminable = 0"
				+ " AND T.Transactions_Planned = 0"
				+ " AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)"
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID"
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0)"
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_IncomeValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " < 0 "
				+ " AND BI.BudgetItems_Eliminable = 0 "
				+ " AND T.Transactions_Planned = 0 "
				+ " AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)"
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID"
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0)"
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_OutcomeValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " > 0"
				+ " AND T.Transactions_Planned = 0"
				+ " AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)"
				+ "             AND BI.BudgetTypes_ID <> B.BudgetTypes_ID"
				+ "             AND BTBI.BudgetTypes_MarkSharedTransactions = 1"
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_ForeignIncomeValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " < 0 "
				+ " AND T.Transactions_Planned = 0 "
				+ " AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)"
				+ "             AND BI.BudgetTypes_ID <> B.BudgetTypes_ID"
				+ "             AND BTBI.BudgetTypes_MarkSharedTransactions = 1"
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_ForeignOutcomeValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " > 0"
				+ "          AND BI.BudgetItems_Eliminable = 1"
				+ "          AND T.Transactions_Planned = 0"
				+ "          AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)"
				+ "             AND CTS.ConnectedTransactions_ID IS NOT NULL"
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID"
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0)"
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_ConnectedIncomeValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " < 0 "
				+ "              AND BI.BudgetItems_Eliminable = 1 "
				+ "               AND T.Transactions_Planned = 0 "
				+ "              AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)"
				+ "             AND CTS.ConnectedTransactions_ID IS NOT NULL"
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID"
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0)"
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_ConnectedOutcomeValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " > 0"
				+ " AND BI.BudgetItems_Eliminable = 1"
				+ " AND T.Transactions_Planned = 0"
				+ " AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)"
				+ "             AND CTS.ConnectedTransactions_ID IS NULL"
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID"
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0)"
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_ExcludedIncomeValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " < 0 "
				+ " AND BI.BudgetItems_Eliminable = 1 "
				+ " AND T.Transactions_Planned = 0 "
				+ " AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)"
				+ "             AND CTS.ConnectedTransactions_ID IS NULL"
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID"
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0)"
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_ExcludedOutcomeValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " > 0"
				+ " AND T.Transactions_Planned = 1 "
				+ " AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)"
				+ "             AND CTS.ConnectedTransactions_ID IS NULL "
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_PlannedIncomeValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " < 0 "
				+ " AND T.Transactions_Planned = 1 "
				+ " AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) "
				+ "             AND CTS.ConnectedTransactions_ID IS NULL "
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_PlannedOutcomeValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " > 0"
				+ " AND T.Transactions_Planned = 1 "
				+ " AND T.Transactions_Time BETWEEN Periods.Now AND Periods.RangeEnd "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) "
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_FuturePlannedIncomeValue," +
				" SUM(" +
				" 	CASE" +
				" 		WHEN " + valueField + currenciesIdField + " < 0 "
				+ " AND T.Transactions_Planned = 1 "
				+ " AND T.Transactions_Time BETWEEN Periods.Now AND Periods.RangeEnd "
				+ "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) "
				+ " 			THEN " + valueField + currenciesIdField +
				"			ELSE 0" +
				" 		END ) AS Transactions_FuturePlannedOutcomeValue," +
				" 0 AS Transactions_FinalValue";
	}
}
