/*
 * Builds a two-level financial report over transactions, grouping rows by one mode (a calendar
 * period, single transactions, or a reference kind such as budget, account, currency, contractor
 * or project) and optionally by a second children mode. getSelectQuery puts together one SQL
 * statement from a period join made by the period formatter, fixed joins over accounts, budgets,
 * currencies and budget items, the builder's grouping columns, and hooks that subclasses override
 * for aggregates and restrictions. afterSelect drops rows that fail the after-select filters and
 * loads folder rows, and buildTree hangs rows under those folders, rolls totals upward and prunes
 * empty folders and sections. Clicks on a row turn that row and its master into a filter set and
 * open the transactions, permanent-transactions or editor screens. The currency fields, set
 * through setCurrency, setCurrencyActive and setCurrencyRateCalculation, choose the currency mode
 * that the builder uses.
 */
package bme.database.basereports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.PermanentTransactionsActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.adapters.BZAdapterAfterSelect;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.basecharts.BZSeries;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ExpandableReportIndexes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlflexible.BZSection;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.RateCalculation;
import bme.database.virtualobjects.RateCalculations;
import bme.database.virtualobjects.Sorting;
import bme.database.virtualobjects.Sortings;
import bme.database.virtualobjects.TransactionTypes;
import bme.ui.help.HelpPopupWindow;
import bme.utils.android.BZTheme;
import bme.utils.android.BZUi;
import bme.utils.math.BZMath;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Report list whose mode decides both the grouping of the SQL query and the filters that are built
 * when a row is opened.
 */
public class ExpandableReportItems extends BZExpandableItems
{
	/**
	 * Mode values are string resource ids and are compared with ==, so every mode test below
	 * matches on the resource id itself.
	 */
	public static final int MODE_BUDGET_ITEMS = R.string.bz_budget_items;
	public static final int MODE_BUDGET_TYPES = R.string.bz_budget_types;

	/**
	 * These six period modes and MODE_TRANSACTIONS form the periodical set, tested by
	 * isModePeriodical and repeated inline in several methods.
	 */
	public static final int MODE_PER_DAY = R.string.tab_planfact_days;
	public static final int MODE_PER_WEEK = R.string.tab_planfact_weeks;
	public static final int MODE_PER_MONTH = R.string.tab_planfact_months;
	public static final int MODE_PER_QUARTER = R.string.tab_planfact_quarters;
	public static final int MODE_PER_HALFYEAR = R.string.tab_planfact_six_months;
	public static final int MODE_PER_YEAR = R.string.tab_planfact_years;
	public static final int MODE_TRANSACTIONS = R.string.bz_transactions;

	public static final int MODE_BUDGETS = R.string.bz_budgets;
	public static final int MODE_ACCOUNTS = R.string.bz_accounts;
	public static final int MODE_CURRENCIES = R.string.bz_currencies;
	public static final int MODE_CONTRACTORS = R.string.bz_contractors;

	public static final int MODE_PROJECTS = R.string.bz_projects;
	public static final int MODE_LOCATIONS = R.string.bz_locations;
	public static final int MODE_UNITS = R.string.bz_units;

	/**
	 * The report currency takes part only when mCurrencyActive is true and mCurrency is non-null
	 * and not empty; getCurrencyMode and getReportCurrencyJoin both check all three.
	 */
	private boolean mCurrencyActive;
	private Currency mCurrency;
	/**
	 * Only its id is read: TRANSACTION_RATE picks the transaction-rate mode, and any other id, or
	 * null, picks the current rate.
	 */
	private RateCalculation mCurrencyRateCalculation;

	/**
	 * Supplies the select columns, grouping, ordering, joins and the tree query; its mode is kept
	 * in step with this list by afterModeChanged and setCurrency.
	 */
	private ExpandableReportBuilder mExpandableReportBuilder;
	/**
	 * Builds the period join for the query and maps a period id back to its date range and display
	 * name; period ids are cast to int before being passed to it.
	 */
	private BZPeriodFormatter mPeriodFormatter;
	/**
	 * Folder rows loaded by the last selectTree call, keyed by id; buildSelectedTree looks up
	 * parents here, and selectTree clears it before it refills it.
	 */
	private Hashtable<Long, ExpandableReportItem> mTreeObjects;

	/**
	 * Returns true for the six calendar period modes and for MODE_TRANSACTIONS, and false for
	 * every reference mode.
	 */
	public static boolean isModePeriodical(int mode)
	{
		return (mode == ExpandableReportItems.MODE_PER_DAY
				|| mode == ExpandableReportItems.MODE_PER_WEEK
				|| mode == ExpandableReportItems.MODE_PER_MONTH
				|| mode == ExpandableReportItems.MODE_PER_QUARTER
				|| mode == ExpandableReportItems.MODE_PER_HALFYEAR
				|| mode == ExpandableReportItems.MODE_PER_YEAR
				|| mode == ExpandableReportItems.MODE_TRANSACTIONS);
	}

	/**
	 * Turns on select-tree-at-once, so getSelectQuery builds the period join at the finer of the
	 * two levels and getCurrencyMode never returns the budget-currency mode until that setting is
	 * changed.
	 */
	public ExpandableReportItems()
	{
		super();

		mPeriodFormatter = new BZPeriodFormatter();

		mExpandableReportBuilder = new ExpandableReportBuilder();
		mExpandableReportBuilder.setTablePrefix("Transactions");

		setUseDistinctIds(true);
		setSelectTreeAtOnce(true);

		mTreeObjects = new Hashtable<Long, ExpandableReportItem>();
	}

	/**
	 * Maps a reference mode to the entity class that ObjectEditorActivity edits; periodical modes
	 * and MODE_BUDGET_ITEMS's siblings not listed here get null, which hides the edit menu item
	 * and makes editObject and onGroupLongClick do nothing. It overloads Object.getClass() by its
	 * int parameter, so the no-argument getClass() still returns the runtime class.
	 */
	private Class getClass(int mode)
	{
		if (mode == MODE_BUDGET_TYPES)
		{
			return BudgetType.class;
		}
		if (mode == MODE_BUDGETS)
		{
			return Budget.class;
		}
		if (mode == MODE_ACCOUNTS)
		{
			return Account.class;
		}
		if (mode == MODE_CURRENCIES)
		{
			return Currency.class;
		}
		if (mode == MODE_BUDGET_ITEMS)
		{
			return BudgetItem.class;
		}
		if (mode == MODE_PROJECTS)
		{
			return Project.class;
		}
		if (mode == MODE_CONTRACTORS)
		{
			return Contractor.class;
		}
		if (mode == MODE_LOCATIONS)
		{
			return Location.class;
		}
		if (mode == MODE_UNITS)
		{
			return Unit.class;
		}
		return null;
	}

	/**
	 * Adds to result a filter that keeps only the transactions tied to entity id under the given
	 * mode; periodical modes match no branch and add nothing, since their restriction is the date
	 * range.
	 */
	private void addFilter(Context context, BZFilters result, int mode, long id)
	{
		if (mode == ExpandableReportItems.MODE_BUDGET_TYPES)
		{
			BudgetType budgetType = new BudgetType();
			budgetType.setID(id);

			// Budget types, budgets and accounts are filtered through an entity object carrying
			// only the id, while the later modes pass the raw id.
			result.addFilter("mBudgetType", true, BZConditions.IN, budgetType);
		}
		else if (mode == ExpandableReportItems.MODE_BUDGETS)
		{
			Budget budget = new Budget();
			budget.setID(id);

			result.addFilter("mBudget", true, BZConditions.IN, budget);
		}
		else if (mode == ExpandableReportItems.MODE_ACCOUNTS)
		{
			Account account = new Account(false);
			account.setID(id);

			result.addFilter("mAccount", true, BZConditions.IN, account);
		}
		else if (mode == ExpandableReportItems.MODE_CURRENCIES)
		{
			// Currencies have no direct field on the transaction, so a virtual filter labelled
			// with the currencies string compares the account currency column Currencies_ID for
			// equality with id.
			result.addFilter("#Virtual_mAccountsCurrency", context.getString(R.string.bz_currencies), "Currencies_ID", "C", true, BZConditions.EQUAL, id);
		}
		else if (mode == ExpandableReportItems.MODE_BUDGET_ITEMS)
		{
			result.addFilter("mBudgetItem", true, BZConditions.IN, id);
		}
		else if (mode == ExpandableReportItems.MODE_PROJECTS)
		{
			result.addFilter("mProject", true, BZConditions.IN, id);
		}
		else if (mode == ExpandableReportItems.MODE_CONTRACTORS)
		{
			result.addFilter("mContractor", true, BZConditions.IN, id);
		}
		else if (mode == ExpandableReportItems.MODE_LOCATIONS)
		{
			result.addFilter("mLocation", true, BZConditions.IN, id);
		}
		else if (mode == ExpandableReportItems.MODE_UNITS)
		{
			result.addFilter("mUnit", true, BZConditions.IN, id);
		}
	}

	/**
	 * Builds the filter set handed to the transactions screen for one child row under its master.
	 * It copies the incoming filters, sets the date range, the planned and sign filters, then the
	 * master and child entity filters, the currency, the master budget type, and finally switches
	 * dates off when applyDates is false. Example: mode MODE_BUDGET_ITEMS under parent mode
	 * MODE_PER_MONTH takes the date range from the parent formatter for the master's period id,
	 * then adds a budget item filter on the child id.
	 */
	protected BZFilters createTransactionsFilters(Context context, BZFilters sqlConditions, BZExpandableItems parentExpandableItems,
												  BZExpandableItem master, BZExpandableItem child, boolean actual, boolean planned, boolean applyDates, int currencyValueSign)
	{
		BZFilters result = new BZFilters();

		// A null master becomes -1, so the later masterId > 0 test skips the parent entity filter.
		long masterId = master == null ? -1 : master.getID();
		long childId = child.getID();
		// The child must be an ExpandableReportItem; its currency is used only in the DO_NOT_CAST
		// branch below.
		Currency currency = ((ExpandableReportItem) child).getCurrency();
		int parentMode = parentExpandableItems.getMode();
		int mode = getMode();

		if (sqlConditions != null)
		{
			result.copyFrom(sqlConditions);
		}

		// Получаем периоды используемые в родительском каталоге или в его дочерних элементах (диаграмма на месяц и месяца в списке)
		if (mode == ExpandableReportItems.MODE_PER_DAY
				|| mode == ExpandableReportItems.MODE_PER_WEEK
				|| mode == ExpandableReportItems.MODE_PER_MONTH
				|| mode == ExpandableReportItems.MODE_PER_QUARTER
				|| mode == ExpandableReportItems.MODE_PER_HALFYEAR
				|| mode == ExpandableReportItems.MODE_PER_YEAR
				|| mode == ExpandableReportItems.MODE_TRANSACTIONS
				|| parentMode == ExpandableReportItems.MODE_PER_DAY
				|| parentMode == ExpandableReportItems.MODE_PER_WEEK
				|| parentMode == ExpandableReportItems.MODE_PER_MONTH
				|| parentMode == ExpandableReportItems.MODE_PER_QUARTER
				|| parentMode == ExpandableReportItems.MODE_PER_HALFYEAR
				|| parentMode == ExpandableReportItems.MODE_PER_YEAR
				|| parentMode == ExpandableReportItems.MODE_TRANSACTIONS)
		{
			// Найдём дату начала и конца периода указанного в childId или masterId и добавим их в список свойств с высшим приоритетом
			if (applyDates)
			{
				Calendar startRangeCalendar;
				Calendar endRangeCalendar;

				if (mode == ExpandableReportItems.MODE_PER_DAY
						|| mode == ExpandableReportItems.MODE_PER_WEEK
						|| mode == ExpandableReportItems.MODE_PER_MONTH
						|| mode == ExpandableReportItems.MODE_PER_QUARTER
						|| mode == ExpandableReportItems.MODE_PER_HALFYEAR
						|| mode == ExpandableReportItems.MODE_PER_YEAR
						|| mode == ExpandableReportItems.MODE_TRANSACTIONS)
				{
					// When the tree is read at once, the parent list ran the combined query and
					// built the periods, so its formatter resolves the child's period id;
					// otherwise this list's own formatter does.
					BZPeriodFormatter periodFormatter = parentExpandableItems.getSelectTreeAtOnce() ? parentExpandableItems.getPeriodFormatter() : mPeriodFormatter;

					startRangeCalendar = periodFormatter.getStartDateOfRange((int) childId, mode);
					endRangeCalendar = periodFormatter.getEndDateOfRange((int) childId, mode);
				}
				else
				{
					// Only the parent level is periodical here, so the range comes from the
					// master's period id under the parent's mode.
					startRangeCalendar = parentExpandableItems.getPeriodFormatter().getStartDateOfRange((int) masterId, parentMode);
					endRangeCalendar = parentExpandableItems.getPeriodFormatter().getEndDateOfRange((int) masterId, parentMode);
				}

				// mDateTime is the lower date bound and mDateTime_01 the upper one; an active user
				// bound narrows the period but never widens it.
				BZFilter fromDate = sqlConditions != null ? sqlConditions.getFilter("mDateTime") : null;
				if (fromDate != null && fromDate.getActive())
				{
					// Возьмем более позднюю дату начала периода
					Calendar date = (Calendar) fromDate.getValue();
					// Example: period 1–31 January with an active user start of 10 January gives a
					// start of 10 January; a user start of 1 December leaves 1 January.
					if (date.after(startRangeCalendar))
					{
						startRangeCalendar = date;
					}
				}
				BZFilter toDate = sqlConditions != null ? sqlConditions.getFilter("mDateTime_01") : null;
				if (toDate != null && toDate.getActive())
				{
					// Возьмем более раннюю дату окончания периода
					Calendar date = (Calendar) toDate.getValue();
					// Likewise the earlier end wins, so a user end of 20 January cuts a January
					// period to 1–20 January.
					if (date.before(endRangeCalendar))
					{
						endRangeCalendar = date;
					}
				}
				// Заполним периоды найденными датами
				result.addFilter("mDateTime", true, BZConditions.GREATER_OR_EQUAL, startRangeCalendar);
				result.addFilter("mDateTime_01", true, BZConditions.LESS_OR_EQUAL, endRangeCalendar);
			}
		}
		else if (sqlConditions != null)
		{
			if (applyDates)
			{
				// With neither level periodical, the user's own date filters are carried over
				// unchanged.
				result.addFilter(sqlConditions.getFilter("mDateTime"));
				result.addFilter(sqlConditions.getFilter("mDateTime_01"));
			}
		}

		// Параметр определяющий планируемую операцию
		if (!actual || !planned)
		{
			// The filter is added only when exactly one kind is wanted: actual=true, planned=false
			// gives mPlanned = false; both true adds nothing; both false also yields mPlanned =
			// false.
			result.addFilter("mPlanned", true, BZConditions.EQUAL, planned);
		}
		// Параметр определяющий фильтр по знаку суммы операции
		if (currencyValueSign != 0)
		{
			// A positive sign keeps incomes (value > 0), a negative sign keeps expenses (value <
			// 0), and zero adds no filter.
			if (currencyValueSign > 0)
			{
				result.addFilter("mCurrencyValue", true, BZConditions.GREATER, 0);
			}
			else
			{
				result.addFilter("mCurrencyValue", true, BZConditions.LESS, 0);
			}
		}
		// A periodical parent mode passes through addFilter without effect, because its
		// restriction was already applied as dates.
		if (masterId > 0)
		{
			// Родительский отбор (добавим или заменим переданный filter)
			addFilter(context, result, parentMode, masterId);
		}

		// Текущий
		addFilter(context, result, mode, childId);

		// Для режима ExpandableReportBuilder.CurrencyMode.DO_NOT_CAST для разных валют используем разные отборы для получения операций
		if (getCurrencyMode() == ExpandableReportBuilder.CurrencyMode.DO_NOT_CAST
				&& mode != ExpandableReportItems.MODE_BUDGETS && mode != ExpandableReportItems.MODE_ACCOUNTS)
		{
			// Установить в отборе валюту операции
			result.addFilter("mCurrency", true, BZConditions.IN, currency);
		}

		// The master budget type id is always passed as a default value; the budget type filter is
		// added only when neither level already filters by budget type and the transaction-type
		// filter does not contain own/shared types, which createCustomConditions handles with an
		// OR condition instead.
		if (getMasterId() > 0)
		{
			result.addDefaultValue("masterBudgetTypeId", getMasterId());
			// Дополнительно сузим с учетом текущего режима список и установим родительское условие
			if (mode != MODE_BUDGET_TYPES
					&& parentMode != MODE_BUDGET_TYPES
					&& !TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(result)))
			{
				BudgetType budgetType0 = new BudgetType();
				budgetType0.setID(getMasterId());

				result.addFilter("mBudgetType", true, BZConditions.IN, budgetType0);
			}
		}

		// Runs last, so even date filters copied from the caller end up inactive; the
		// permanent-transactions menu entry relies on this.
		if (!applyDates)
		{
			result.setActive("mDateTime", false);
			result.setActive("mDateTime_01", false);
		}
		return result;
	}

	/**
	 * Opens the editor on the clicked row's entity using this list's mode; periodical modes have
	 * no entity class, so nothing happens.
	 */
	@Override
	public void editObject(Activity theActivity, BZFilters parentFilters, String sqlConditions, BZObject theObject)
	{
		Class objectClass = getClass(getMode());
		if (objectClass != null)
		{
			Intent objectEditorIntent = new Intent(theActivity, ObjectEditorActivity.class);

			objectEditorIntent.putExtra("className", objectClass.getName());
			objectEditorIntent.putExtra("objectID", theObject.getID());
			objectEditorIntent.putExtra("activityID", "edit");

			theActivity.startActivity(objectEditorIntent);
		}
	}

	/**
	 * Returns a SQL condition matching rows whose budget or budget item belongs to the master
	 * budget type, or null when the own/shared case is absent. Example: master id 5 gives "(
	 * B.BudgetTypes_ID = 5   OR BI.BudgetTypes_ID = 5)".
	 */
	protected String createCustomConditions(BZFilters sqlConditions)
	{
		String result = null;
		if (TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(sqlConditions)))
		{
			long rootId = getMasterId();
			result = " ( B.BudgetTypes_ID = " + rootId
					+ " "
					+ "  OR BI.BudgetTypes_ID = " + rootId + ")";
		}
		return result;
	}

	/**
	 * Shared path of every transactions-opening action: builds the filters, puts them and the
	 * custom condition into the intent, and starts the screen for a result with
	 * REQUEST_REFRESH_DATA.
	 */
	private void showTransactions(Class<?> activityClass, String className, Activity theActivity, BZFilters parentFilters,
								  BZExpandableItems parentExpandableItems, BZExpandableItem master, BZExpandableItem child, boolean applyDates,
								  boolean actual, boolean planned, int currencyValueSign)
	{
		// Выведем список соответствующих операций согласно периоду и переданным параметрам
		Intent transactionsObjectIntent = new Intent(theActivity, activityClass);
		// Теперь собираем и оправляем в окно операций

		// Определяем список свойств родительской позиции
		BZFilters currentOuter = createTransactionsFilters(theActivity, parentFilters, parentExpandableItems,
				master, child, actual, planned, applyDates, currencyValueSign);

		transactionsObjectIntent.putExtra("className", className);
		transactionsObjectIntent.putExtra("parentFilters", currentOuter);
		transactionsObjectIntent.putExtra("sqlCondition", createCustomConditions(parentFilters));

		theActivity.startActivityForResult(transactionsObjectIntent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
	}

	/**
	 * Opens the editor on a new transaction (objectID -1) with the parent filters as defaults, and
	 * preselects the account that getFrequentlyUsedAccountId returns for the master budget type
	 * when it is positive. When parentFilters is non-null, that default is added to the caller's
	 * own filter object.
	 */
	@Override
	public void actionButtonClick(Context context, DatabaseHelper databaseHelper, BZFilters parentFilters)
	{
		BZFilters actionFilters = parentFilters != null ? parentFilters : new BZFilters();

		Account account = new Account(false);
		long accountId = account.getFrequentlyUsedAccountId(databaseHelper, getMasterId());

		if (accountId > 0)
		{
			actionFilters.addDefaultValue("mAccount", accountId, true);
		}

		Intent objectEditorIntent = new Intent(context, ObjectEditorActivity.class);

		objectEditorIntent.putExtra("className", Transaction.class.getName());
		objectEditorIntent.putExtra("objectID", -1L);
		objectEditorIntent.putExtra("activityID", "edit");
		objectEditorIntent.putExtra("parentFilters", actionFilters);

		// Only an Activity can start for a result; any other context starts the editor without a
		// result callback.
		if (Activity.class.isAssignableFrom(context.getClass()))
		{
			((Activity) context).startActivityForResult(objectEditorIntent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
		}
		else
		{
			context.startActivity(objectEditorIntent);
		}
	}

	/**
	 * Default action for a tapped row: reads the active mPlanned filter to decide between actual
	 * and planned transactions, lets the two subclass hooks adjust that choice, then opens the
	 * transactions screen with dates applied.
	 */
	public void showTransactions(Activity theActivity, View theView, BZFilters parentFilters, BZExpandableItems parentExpandableItems,
								 BZExpandableItem master, BZExpandableItem child, int currencyValueSign)
	{
		boolean actual = true;
		boolean planned = true;

		BZFilter plannedFilter;
		if (parentFilters != null && (plannedFilter = parentFilters.getFilter("mPlanned")) != null &&
				plannedFilter.getActive())
		{
			// Example: mPlanned with value true and condition NOT_EQUAL gives planned = false and
			// actual = true; with no active mPlanned filter both stay true.
			planned = (boolean) plannedFilter.getValue();
			if (plannedFilter.getCondition() == BZConditions.NOT_EQUAL)
			{
				planned = !planned;
			}
			actual = !planned;
		}

		Class activityClass = TransactionsActivity.class;
		String className = Transactions.class.getName();

		actual = canShowActualTransactionsOnDefaultAction(actual, parentFilters);
		planned = canShowPlannedTransactionsOnDefaultAction(planned, parentFilters);

		showTransactions(activityClass, className, theActivity, parentFilters, parentExpandableItems,
				master, child, true, actual, planned, currencyValueSign);
	}

	/**
	 * Long-press menu. Item ids are the string resource ids of their labels, with order 1 to 5:
	 * the actual entry appears only when actual transactions are allowed, the planned and
	 * permanent entries only when planned ones are, edit only for reference modes, and help only
	 * when the master supports context help.
	 */
	private void showPopupMenu(final Activity theActivity, View theView, final BZFilters parentFilters,
							   final String sqlConditions, final BZExpandableItems parentExpandableItems,
							   final BZExpandableItem master, final BZExpandableItem child)
	{
		// Same actual/planned reading as in the public showTransactions, without the subclass
		// hooks.
		boolean actual = true;
		boolean planned = true;

		BZFilter plannedFilter;
		if (parentFilters != null && (plannedFilter = parentFilters.getFilter("mPlanned")) != null &&
				plannedFilter.getActive())
		{
			planned = (boolean) plannedFilter.getValue();
			if (plannedFilter.getCondition() == BZConditions.NOT_EQUAL)
			{
				planned = !planned;
			}
			actual = !planned;
		}

		PopupMenu popupMenu = new PopupMenu(theActivity, theView);

		Menu theMenu = popupMenu.getMenu();
		if (actual)
		{
			theMenu.add(0, R.string.context_menu_planned_transactions_actual, 1, R.string.context_menu_planned_transactions_actual);
		}
		if (planned)
		{
			theMenu.add(0, R.string.context_menu_planned_transactions_planned, 2, R.string.context_menu_planned_transactions_planned);
			theMenu.add(0, R.string.context_menu_planned_transactions_permanent, 3, R.string.context_menu_planned_transactions_permanent);
		}

		Class objectClass = getClass(getMode());
		if (objectClass != null)
		{
			theMenu.add(0, R.string.menu_edit, 4, R.string.menu_edit);
		}

		if (master != null && master.getContextHelpSupported())
		{
			theMenu.add(0, R.string.context_menu_help, 5, R.string.context_menu_help);
		}

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				int itemItemId = item.getItemId();
				if (itemItemId == R.string.context_menu_planned_transactions_actual)
				{
					// Each entry forces its own actual/planned pair and sign 0 instead of the
					// values read from the filters.
					showTransactions(TransactionsActivity.class, Transactions.class.getName(), theActivity,
							parentFilters, parentExpandableItems, master, child, true, true, false, 0);
				}
				else if (itemItemId == R.string.context_menu_planned_transactions_planned)
				{
					showTransactions(TransactionsActivity.class, Transactions.class.getName(), theActivity,
							parentFilters, parentExpandableItems, master, child, true, false, true, 0);
				}
				else if (itemItemId == R.string.context_menu_planned_transactions_permanent)
				{
					// Permanent transactions are opened without date limits because applyDates is
					// false.
					showTransactions(PermanentTransactionsActivity.class, PermanentTransactions.class.getName(), theActivity,
							parentFilters, parentExpandableItems, master, child, false, false, true, 0);
				}
				else if (itemItemId == R.string.menu_edit)
				{
					editObject(theActivity, parentFilters, sqlConditions, child);
				}
				else if (itemItemId == R.string.context_menu_help)
				{
					HelpPopupWindow helpPopup = new HelpPopupWindow(theActivity);

					// Show anchored to the clicked view
					helpPopup.show((ViewGroup) theView);
				}
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * A tap opens transactions with no sign filter (0).
	 */
	@Override
	public void onChildClick(Activity theActivity, View theView, BZFilters parentFilters, String sqlConditions,
							 BZExpandableItems parentExpandableItems, BZExpandableItem master, BZExpandableItem child)
	{
		showTransactions(theActivity, theView, parentFilters, parentExpandableItems, master, child, 0);
	}

	@Override
	public void onChildLongClick(Activity theActivity, View theView, BZFilters parentFilters, String sqlConditions,
								 BZExpandableItems parentExpandableItems, BZExpandableItem master, BZExpandableItem child)
	{
		showPopupMenu(theActivity, theView, parentFilters, sqlConditions, parentExpandableItems, master, child);
	}

	/**
	 * Edits the group row's entity using the parent list's mode, since the group belongs to that
	 * level.
	 */
	@Override
	public void onGroupLongClick(Activity theActivity, View theView, BZFilters parentFilters, String sqlConditions,
								 BZExpandableItems parentExpandableItems, BZExpandableItem parent)
	{
		Class objectClass = getClass(parentExpandableItems.getMode());
		if (objectClass != null)
		{
			Intent objectEditorIntent = new Intent(theActivity, ObjectEditorActivity.class);

			objectEditorIntent.putExtra("className", objectClass.getName());
			objectEditorIntent.putExtra("objectID", parent.getID());
			objectEditorIntent.putExtra("activityID", "edit");

			theActivity.startActivity(objectEditorIntent);
		}
	}

	/**
	 * Adds Currencies as CR, fixed to the report currency id, only when the report currency is
	 * active and set; otherwise returns an empty string and CR is not available to the query.
	 */
	protected String getReportCurrencyJoin()
	{
		if (mCurrencyActive && mCurrency != null && !mCurrency.isEmpty())
		{
			return " JOIN Currencies AS CR "
					+ "ON (CR.Currencies_ID = " + mCurrency.getID() + ")";
		}
		return "";
	}

	/**
	 * The union lists each link in both directions, so a transaction joins its partner whether it
	 * was the start or the end of the link. Example: a link from A to B yields rows (A, B) and (B,
	 * A). In transaction-rate mode the partner transaction, its account and currency are also
	 * joined as T2, A2 and C2.
	 */
	protected String getConnectedTransactionsJoin(ExpandableReportBuilder.CurrencyMode currencyMode)
	{
		String result;

		if (currencyMode == ExpandableReportBuilder.CurrencyMode.CAST_TO_REPORT_CURRENCY_TRANSACTIONS_RATE)
		{
			result = " LEFT JOIN ( "
					+ "SELECT"
					+ "    CT.ConnectedTransactions_ID,"
					+ "    CT.StartTransactions_ID,"
					+ "    CT.EndTransactions_ID "
					+ "FROM ConnectedTransactions CT "
					+ "UNION ALL "
					+ "SELECT"
					+ "    CT.ConnectedTransactions_ID,"
					+ "    CT.EndTransactions_ID,"
					+ "    CT.StartTransactions_ID "
					+ "FROM ConnectedTransactions CT"
					+ ") CTS "
					+ "ON (CTS.StartTransactions_ID = T.Transactions_ID) "
					+ " LEFT JOIN Transactions T2 ON T2.Transactions_ID = CTS.EndTransactions_ID"
					+ " LEFT JOIN Accounts A2 ON A2.Accounts_ID = T2.Accounts_ID"
					+ " LEFT JOIN Currencies C2 ON C2.Currencies_ID = A2.Currencies_ID"
			;
		}
		else
		{
			result = " LEFT JOIN ( "
					+ "SELECT"
					+ "    CT.ConnectedTransactions_ID,"
					+ "    CT.StartTransactions_ID,"
					+ "    CT.EndTransactions_ID "
					+ "FROM ConnectedTransactions CT "
					+ "UNION ALL "
					+ "SELECT"
					+ "    CT.ConnectedTransactions_ID,"
					+ "    CT.EndTransactions_ID,"
					+ "    CT.StartTransactions_ID "
					+ "FROM ConnectedTransactions CT"
					+ ") CTS "
					+ "ON (CTS.StartTransactions_ID = T.Transactions_ID) "
			;
		}

		return result;
	}

	/**
	 * In MODE_TRANSACTIONS each period row stands for one transaction, matched by id.
	 */
	protected String getTransactionsJoinCondition()
	{
		return " AS Periods ON (T.Transactions_ID = Periods.RangeID)";
	}

	/**
	 * In the calendar modes a transaction falls into every period whose range contains its time,
	 * bounds included.
	 */
	protected String getPeriodicalJoinCondition()
	{
		return " AS Periods ON (T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd)";
	}

	/**
	 * Hook for extra joins, empty at this level; it is appended after the builder's join.
	 */
	protected String getSQLQueryJoin()
	{
		return "";
	}

	/**
	 * Budget item, project and unit ids are read from TransactionDetails (TD), and every other
	 * field from Transactions (T).
	 */
	@Override
	protected String getTableAliasForField(String fieldName)
	{
		if (fieldName.equals("BudgetItems_ID")
				|| fieldName.equals("Projects_ID")
				|| fieldName.equals("Units_ID"))
		{
			return "TD";
		}
		return "T";
	}

	/**
	 * Appends the master budget type restriction, joined with AND to any existing text; nothing is
	 * added when there is no master id. Example: master 7 with own/shared types gives
	 * "(B.BudgetTypes_ID = 7 OR BI.BudgetTypes_ID = 7)", otherwise "B.BudgetTypes_ID = 7".
	 */
	@Override
	public void onReadyGetCondition(StringBuilder condition, BZFilters filters)
	{
		long rootId = getMasterId();
		if (rootId > 0)
		{
			if (condition.length() > 0)
			{
				condition.append(" AND ");
			}

			if (TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(filters)))
			{
				condition.append("(");

				condition.append("B.BudgetTypes_ID = "); // Отборы по бюджетам
				condition.append(rootId);

				condition.append(" OR ");

				condition.append("BI.BudgetTypes_ID = "); // Отборы по статьям бюджетов
				condition.append(rootId);

				condition.append(")");
			}
			else
			{
				condition.append("B.BudgetTypes_ID = "); // Отборы по бюджетам
				condition.append(rootId);
			}
		}
	}

	/**
	 * Joins the subclass restrictions and the given condition with AND, skipping whichever is
	 * empty. Example: "X" and "Y" give "X AND  Y"; an empty restriction and "Y" give " Y".
	 * getSQLQueryRestrictions must not return null.
	 */
	private String getWhereCondition(String condition)
	{
		String result = getSQLQueryRestrictions();
		if (condition != null && !condition.isEmpty())
		{
			if (!result.isEmpty())
			{
				result += " AND ";
			}
			result += " " + condition;
		}
		return result;
	}

	/**
	 * Picks the finer of the two levels, checked from transactions through day, week, month,
	 * quarter and half-year to year. Example: MODE_PER_MONTH with children MODE_PER_DAY gives
	 * MODE_PER_DAY; MODE_BUDGETS with children MODE_PER_MONTH gives MODE_PER_MONTH. It falls back
	 * to mode when neither level is periodical or the children mode is off.
	 */
	private int getMinimalMode(int mode, int childrenMode)
	{
		int result;

		if (getChildrensModeActive())
		{
			if (mode == ExpandableReportItems.MODE_TRANSACTIONS
					|| childrenMode == ExpandableReportItems.MODE_TRANSACTIONS)
			{
				result = ExpandableReportItems.MODE_TRANSACTIONS;
			}
			else if (mode == ExpandableReportItems.MODE_PER_DAY
					|| childrenMode == ExpandableReportItems.MODE_PER_DAY)
			{
				result = ExpandableReportItems.MODE_PER_DAY;
			}
			else if (mode == ExpandableReportItems.MODE_PER_WEEK
					|| childrenMode == ExpandableReportItems.MODE_PER_WEEK)
			{
				result = ExpandableReportItems.MODE_PER_WEEK;
			}
			else if (mode == ExpandableReportItems.MODE_PER_MONTH
					|| childrenMode == ExpandableReportItems.MODE_PER_MONTH)
			{
				result = ExpandableReportItems.MODE_PER_MONTH;
			}
			else if (mode == ExpandableReportItems.MODE_PER_QUARTER
					|| childrenMode == ExpandableReportItems.MODE_PER_QUARTER)
			{
				result = ExpandableReportItems.MODE_PER_QUARTER;
			}
			else if (mode == ExpandableReportItems.MODE_PER_HALFYEAR
					|| childrenMode == ExpandableReportItems.MODE_PER_HALFYEAR)
			{
				result = ExpandableReportItems.MODE_PER_HALFYEAR;
			}
			else if (mode == ExpandableReportItems.MODE_PER_YEAR
					|| childrenMode == ExpandableReportItems.MODE_PER_YEAR)
			{
				result = ExpandableReportItems.MODE_PER_YEAR;
			}
			else
			{
				result = mode;
			}
		}
		else
		{
			result = mode;
		}
		return result;
	}

	/**
	 * A one-row derived table exposing the master id as Masters.ID; joined ON (1 = 1), it adds
	 * that column to every row without multiplying them.
	 */
	private String getMastersJoin()
	{
		return "     JOIN        "
				+ "( SELECT " + getMasterId() + " AS ID        "
				+ ") AS Masters ON (1 = 1) "
				;
	}

	/**
	 * Builds SELECT columns and aggregates, FROM the transaction joins, the
	 * connected-transactions, report-currency, master and period joins, the builder's join and the
	 * subclass join, then WHERE, GROUP BY, HAVING and ORDER BY, in that order.
	 */
	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, final BZEditable parentFilters, String tableName, String sqlCondition)
	{
		String periodsSelect;
		String query;
		String result;

		// Добавим условие
		String sqlCondition_1 = getWhereCondition(sqlCondition);
		// Built once and passed both into the period join and into the FROM clause.
		String masterSelect = getMastersJoin();

		// Reading the tree at once uses a single period join at the finer level for both levels
		// and attaches the builder's secondary level for the children mode.
		if (getSelectTreeAtOnce())
		{
			int minimalMode = getMinimalMode(getMode(), getChildrensMode());

			if (minimalMode == ExpandableReportItems.MODE_TRANSACTIONS)
			{
				periodsSelect = mPeriodFormatter.getTransactionsJoin(databaseHelper.getContext(), (BZFilters) parentFilters, masterSelect,
						sqlCondition_1, getTransactionsJoinCondition(), true);
			}
			else
			{
				periodsSelect = mPeriodFormatter.getPeriodicalJoin(databaseHelper.getContext(), minimalMode, (BZFilters) parentFilters, masterSelect,
						sqlCondition_1, getPeriodicalJoinCondition());
			}

			if (getChildrensModeActive())
			{
				mExpandableReportBuilder.attachSecondaryLevel(getChildrensMode(), "Secondary", getCurrencyMode());
			}
			else
			{
				mExpandableReportBuilder.detachSecondaryLevel();
			}
		}
		else
		{
			if (getMode() == ExpandableReportItems.MODE_TRANSACTIONS)
			{
				periodsSelect = mPeriodFormatter.getTransactionsJoin(databaseHelper.getContext(), (BZFilters) parentFilters, masterSelect,
						sqlCondition_1, getTransactionsJoinCondition(), true);
			}
			else
			{
				periodsSelect = mPeriodFormatter.getPeriodicalJoin(databaseHelper.getContext(), getMode(), (BZFilters) parentFilters, masterSelect,
						sqlCondition_1, getPeriodicalJoinCondition());
			}

			// A per-level read uses only this list's mode, so any secondary level left over from
			// an earlier query is detached.
			mExpandableReportBuilder.detachSecondaryLevel();
		}

		query = "SELECT "
				+ mExpandableReportBuilder.getSelectQueryStatement(true)
				+ ", "
				+ getSQLQueryAggregates(parentFilters,
				mExpandableReportBuilder.getValueField(), mExpandableReportBuilder.getCurrencyExpression())
				+ " FROM Transactions T"
				+ "\t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) "
				+ "\t\tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) "
				+ "\t\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) "
				+ "\t\tJOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) "
				+ "\t\tJOIN TransactionDetails TD ON (T.Transactions_ID = TD.Transactions_ID)"
				+ "\t\tJOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID)"
				+ "\t\tJOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)"
				+ getConnectedTransactionsJoin(getCurrencyMode())
				+ getReportCurrencyJoin()
				+ masterSelect
				+ periodsSelect
				+ mExpandableReportBuilder.getJoin()
				+ getSQLQueryJoin()
		;

		// Добавим условие
		if (!sqlCondition_1.equals(""))
		{
			// The same condition also went into the period join through getWhereCondition.
			query += " WHERE " + sqlCondition_1;
		}

		// SELECT uses the builder's statement with true and GROUP BY the same statement with
		// false.
		query += " GROUP BY " + mExpandableReportBuilder.getSelectQueryStatement(false);

		// Условия HAVING: ограничения по агрегатам и условия фильтров
		String havingStatement = getSQLQueryAggregatesRestrictions(databaseHelper.getContext(), parentFilters,
				mExpandableReportBuilder.getValueField(), mExpandableReportBuilder.getCurrencyExpression());
		// parentFilters is cast to BZFilters here and above, so a different BZEditable would fail
		// at this point.
		String filterStatement = ((BZFilters) parentFilters).getConditions(databaseHelper.getContext(), false, true);

		// Example: aggregate restrictions "S > 0" and filter conditions "F" give "(S > 0) AND
		// (F)"; if only one of them is non-empty it is used alone.
		if (havingStatement.isEmpty())
		{
			havingStatement = filterStatement;
		}
		else if (!filterStatement.isEmpty())
		{
			havingStatement = "(" + havingStatement + ")" + " AND " + "(" +filterStatement+ ")";
		}

		if (!havingStatement.equals(""))
		{
			query += " HAVING " + havingStatement;
		}

		// Задём сортировку
		query += " ORDER BY ";
		query += mExpandableReportBuilder.getOrderByStatement();

		result = query;

		return result;
	}

	/**
	 * Cast to the report currency when it is active and set, at the transaction rate only for
	 * TRANSACTION_RATE and at the current rate otherwise, including a null calculation. Without a
	 * report currency, per-level reads use the budget-currency mode, and reading the tree at once
	 * keeps DO_NOT_CAST.
	 */
	private ExpandableReportBuilder.CurrencyMode getCurrencyMode()
	{
		ExpandableReportBuilder.CurrencyMode result = ExpandableReportBuilder.CurrencyMode.DO_NOT_CAST;

		if (mCurrencyActive && mCurrency != null && !mCurrency.isEmpty())
		{
			if (mCurrencyRateCalculation != null)
			{
				if (mCurrencyRateCalculation.getID() == RateCalculations.CURRENT_RATE)
				{
					result = ExpandableReportBuilder.CurrencyMode.CAST_TO_REPORT_CURRENCY_CURRENT_RATE;
				}
				else if (mCurrencyRateCalculation.getID() == RateCalculations.TRANSACTION_RATE)
				{
					result = ExpandableReportBuilder.CurrencyMode.CAST_TO_REPORT_CURRENCY_TRANSACTIONS_RATE;
				}
				else
				{
					result = ExpandableReportBuilder.CurrencyMode.CAST_TO_REPORT_CURRENCY_CURRENT_RATE;
				}
			}
			else
			{
				result = ExpandableReportBuilder.CurrencyMode.CAST_TO_REPORT_CURRENCY_CURRENT_RATE;
			}
		}
		else if (!getSelectTreeAtOnce())
		{
			result = ExpandableReportBuilder.CurrencyMode.CAST_TO_BUDGET_CURRENCY_FOR_BUDGET_MODE;
		}

		return result;
	}

	/**
	 * Keeps the builder's mode in step with this list.
	 */
	@Override
	protected void afterModeChanged(int mode)
	{
		mExpandableReportBuilder.setMode(mode, getCurrencyMode());
	}

	/**
	 * Falls back to the fields prefix when the builder has no join prefix.
	 */
	public String getMasterChildJoinPrefix()
	{
		return mExpandableReportBuilder.getJoinFieldsPrefix().isEmpty()
				? mExpandableReportBuilder.getFieldsPrefix()
				: mExpandableReportBuilder.getJoinFieldsPrefix();
	}

	/**
	 * Hook for aggregate columns, empty at this level.
	 */
	protected String getSQLQueryAggregates(BZEditable parentFilters, String valueField, String currenciesIdField)
	{
		String result = "";

		return result;
	}

	/**
	 * Hook for WHERE restrictions, empty at this level; getWhereCondition needs a non-null result.
	 */
	protected String getSQLQueryRestrictions()
	{
		String result = "";

		return result;
	}

	public String getIdField()
	{
		return mExpandableReportBuilder.getIdField();
	}

	public String getCurrenciesIdField()
	{
		return mExpandableReportBuilder.getCurrenciesIdField();
	}

	public String getCurrencyExpression()
	{
		return mExpandableReportBuilder.getCurrencyExpression();
	}

	/**
	 * Hook for HAVING restrictions on aggregates, empty at this level.
	 */
	protected String getSQLQueryAggregatesRestrictions(Context context, BZEditable parentFilters, String valueField, String currenciesId)
	{
		String result = "";

		return result;
	}

	/**
	 * Periodical rows get their name from the formatter using the row id as a period id; other
	 * rows use the item's own long name.
	 */
	protected String getLongName(Context context, ExpandableReportItem<?> expandableItem, int mode)
	{
		if (mode == ExpandableReportItems.MODE_PER_DAY
				|| mode == ExpandableReportItems.MODE_PER_WEEK
				|| mode == ExpandableReportItems.MODE_PER_MONTH
				|| mode == ExpandableReportItems.MODE_PER_QUARTER
				|| mode == ExpandableReportItems.MODE_PER_HALFYEAR
				|| mode == ExpandableReportItems.MODE_PER_YEAR
				|| mode == ExpandableReportItems.MODE_TRANSACTIONS)
		{
			return mPeriodFormatter.getLongName(context, (int) expandableItem.getID(), mode);
		}
		else
		{
			return expandableItem.getLongName(context);
		}
	}

	public String getPeriodRangeString(int mode)
	{
		return mPeriodFormatter.getPeriodRangeString(mode);
	}

	@Override
	public BZPeriodFormatter getPeriodFormatter()
	{
		return mPeriodFormatter;
	}

	/**
	 * When the tree is read at once, the list counts as periodical if either level is periodical.
	 */
	protected boolean isModePeriodical()
	{
		if (getSelectTreeAtOnce())
		{
			return (isModePeriodical(getMode()) || isModePeriodical(getChildrensMode()));
		}
		else
		{
			return isModePeriodical(getMode());
		}
	}

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance()
	{
		return new ExpandableReportIndexes();
	}

	/**
	 * Combines the record id with the currency id so one entity shown in several currencies gets
	 * separate ids. Example: record 12 with currency 3 gives 120003; ids stay distinct while
	 * currency ids are below 10000.
	 */
	@Override
	protected long getComplexIdFromResultSet(long recordID, Cursor resultSet)
	{
		long result = (recordID * 10000) + resultSet.getLong(((ExpandableReportIndexes) mCursorColumnsIndexes).Currency);
		return result;
	}

	/**
	 * A fresh ExpandableReportIndexes is set before each read, because getComplexIdFromResultSet
	 * casts mCursorColumnsIndexes to that type.
	 */
	@Override
	protected void beforeGetObjectsFromResultSet()
	{
		super.beforeGetObjectsFromResultSet();
		mCursorColumnsIndexes = getColumnsIndexesInstance();
	}

	/**
	 * In periodical modes a sort by mName becomes a sort by mID, copied into a new Sortings so the
	 * passed list is left unchanged; the other sortings keep their order. Other modes return the
	 * input as is.
	 */
	@Override
	protected Sortings prepareSortingFields(Sortings orderByFieldName)
	{
		int mode = getMode();

		if (mode == ExpandableReportItems.MODE_PER_DAY
				|| mode == ExpandableReportItems.MODE_PER_WEEK
				|| mode == ExpandableReportItems.MODE_PER_MONTH
				|| mode == ExpandableReportItems.MODE_PER_QUARTER
				|| mode == ExpandableReportItems.MODE_PER_HALFYEAR
				|| mode == ExpandableReportItems.MODE_PER_YEAR
				|| mode == ExpandableReportItems.MODE_TRANSACTIONS)
		{
			Sortings sortings = new Sortings();

			for (BZObject sortingBase : orderByFieldName.getObjects())
			{
				Sorting sorting = (Sorting) sortingBase;

				if (sorting.getCode().equals("mName"))
				{
					sorting = new Sorting();
					sorting.copyAsNamedObject(sortingBase);
					sorting.setCode("mID");
					sortings.add(sorting);
				}
				else
				{
					sortings.add(sortingBase);
				}
			}

			orderByFieldName = sortings;
		}

		return orderByFieldName;
	}

	@Override
	public void sortByName()
	{
		int mode = getMode();

		if (mode == ExpandableReportItems.MODE_PER_DAY
				|| mode == ExpandableReportItems.MODE_PER_WEEK
				|| mode == ExpandableReportItems.MODE_PER_MONTH
				|| mode == ExpandableReportItems.MODE_PER_QUARTER
				|| mode == ExpandableReportItems.MODE_PER_HALFYEAR
				|| mode == ExpandableReportItems.MODE_PER_YEAR
				|| mode == ExpandableReportItems.MODE_TRANSACTIONS)
		{
			// Periodical rows are ordered by ascending id, and each row's children are then sorted
			// by their own sortByName.
			Collections.sort(getObjects(), new Comparator<BZObject>()
			{
				@Override
				public int compare(BZObject object1, BZObject object2)
				{
					return BZMath.compare(object1.getID(), object2.getID());
				}
			});

			for (BZObject object : getObjects())
			{
				((BZExpandableItem) object).getChildren().sortByName();
			}
		}
		else
		{
			super.sortByName();
		}
	}

	/**
	 * Runs the builder's tree query and turns each row (id, parent id, name in columns 0 to 2)
	 * into a folder item that is appended to objects and registered in childs' tree map. Folders
	 * take the parent row's currency, or else the active report currency, or else the profile's
	 * currency. An empty query or a null cursor leaves the tree map untouched.
	 */
	public void selectTree(DatabaseHelper databaseHelper, List<BZObject> objects, ExpandableReportItems childs, ExpandableReportBuilder squareBuilder, ExpandableReportItem parent)
	{
		String treeQuery = squareBuilder.getTreeQuery();

		if (!treeQuery.isEmpty())
		{
			Cursor resultSet = getCursor(databaseHelper, treeQuery, new String[] {});

			if (resultSet != null)
			{
				Currency parentCurrency = null;

				if (parent != null)
				{
					parentCurrency = parent.getCurrency();
				}
				else
				{
					if (mCurrencyActive)
					{
						parentCurrency = mCurrency;
					}

					if (parentCurrency == null)
					{
						Profile profile = new Profile();
						long currencyId = profile.getCurrencyId(databaseHelper);
						parentCurrency = new Currency();
						parentCurrency.selectAsNamedObject(databaseHelper, currencyId);
					}
				}

				// Folders from an earlier read are dropped only once the new query has returned a
				// cursor.
				childs.clearTreeObjects();

				if (resultSet.moveToFirst())
				{
					do
					{
						long id = resultSet.getLong(0);
						long parentId = resultSet.getLong(1);
						String name = resultSet.getString(2);

						// Folder items are created from this list's object class name, so they
						// have the same type as data rows.
						ExpandableReportItem child = (ExpandableReportItem) BZObject.getInstance(getObjectClassName());

						child.setID(id);
						child.setParentID(parentId);
						child.setIsParent(true);
						child.setName(name);
						child.setExpandableParent(parent);
						child.setCurrency(parentCurrency);

						objects.add(child);

						childs.putTreeObject(child);

					}
					while (resultSet.moveToNext());
				}

				resultSet.close();
			}
		}
	}

	private void clearTreeObjects()
	{
		mTreeObjects.clear();
	}

	private void putTreeObject(ExpandableReportItem item)
	{
		mTreeObjects.put(item.getID(), item);
	}

	/**
	 * Filters first, so folders are loaded only when rows remain: top-level folders come from this
	 * list's builder, and children folders from the secondary builder for each row whose children
	 * list is an ExpandableReportItems.
	 */
	@Override
	protected void afterSelect(DatabaseHelper databaseHelper, BZEditable parentFilters, String tableName, String sqlCondition, String[] selectionArgs,
							   Boolean forEditional, ArrayList<BZObject> objects, Hashtable<Long, BZObject> objectsHashed)
	{
		applyAfterSelectFilter(objects, objectsHashed, parentFilters);
		if (objects.size() > 0)
		{
			if (getShowFolders())
			{
				// Получение дерева объектов для отображения (папок контрагентов, местоположения и пр.)
				selectTree(databaseHelper, objects, this, mExpandableReportBuilder, null);
			}
			if (getChildrensModeActive() && getChildrenShowFolders())
			{
				for (BZObject object : objects)
				{
					ExpandableReportItem expandableItem = (ExpandableReportItem) object;
					BZNamedObjects childs = expandableItem.getChildren();

					// Получение дерева объектов для отображения (папок контрагентов, местоположения и пр.)
					if (ExpandableReportItems.class.isAssignableFrom(childs.getClass()))
					{
						selectTree(databaseHelper, childs.getObjects(), (ExpandableReportItems) childs,
								mExpandableReportBuilder.getSecondaryLevelBuilder(), expandableItem);
					}
				}
			}
		}

		super.afterSelect(databaseHelper, parentFilters, tableName, sqlCondition, selectionArgs, forEditional,
				objects, objectsHashed);
	}

	/**
	 * Removes the objects that fail their after-select filter from both the list and the hash by
	 * id; removal is deferred to a second loop because the list cannot change while it is being
	 * iterated. Non-BZFilters parent filters are passed as null.
	 */
	protected void applyAfterSelectFilter(ArrayList<BZObject> objects, Hashtable<Long, BZObject> objectsHashed,
										  BZEditable parentFilters)
	{
		ArrayList<BZObject> removingObjects = new ArrayList<BZObject>();
		BZFilters filters = BZFilters.class.isAssignableFrom(parentFilters.getClass()) ? (BZFilters) parentFilters : null;

		for (BZObject object : objects)
		{
			if (!object.matchAfterSelectFilter(filters))
			{
				removingObjects.add(object);
			}
		}

		// Удаляем найденные объекты из списка и кеша
		for (BZObject object : removingObjects)
		{
			objects.remove(object);

			objectsHashed.remove(object.getID());
		}
	}

	/**
	 * Forwards with this list's mode.
	 */
	@Override
	protected void accumulateParentTotals(BZExpandableItem child, DatabaseHelper databaseHelper, BZObject itsFilter)
	{
		accumulateParentTotals((ExpandableReportItem) child, databaseHelper, itsFilter, getMode());
	}

	/**
	 * Adds the child's values into the child itself, then into each folder above it. The id set
	 * stops a cycle: with parents A then B then A, both A and B are summed once and the walk ends.
	 */
	protected void accumulateParentTotals(ExpandableReportItem child, DatabaseHelper databaseHelper, BZObject itsFilter, int mode)
	{
		// Суммируем в первом родителе
		child.accumulateParentTotals(databaseHelper, null, itsFilter, mode);

		ExpandableReportItem parent = (ExpandableReportItem) child.getExpandableParent();

		// Для случаев зацикливаний делаем справочник обработанных элементов
		HashSet<Long> passedIds = new HashSet<Long>();

		while (parent != null && parent.getIsParent() && !passedIds.contains(((BZObject) parent).getID()))
		{
			passedIds.add(((BZObject) parent).getID());

			parent.accumulateParentTotals(databaseHelper, null, itsFilter, mode);
			parent = (ExpandableReportItem) parent.getExpandableParent();
		}
	}

	/**
	 * Hangs each row under its folder, adding its totals up the chain and taking it out of the
	 * flat list, then prunes folders that got nothing, drops sections that have no rows after
	 * them, and for a flat list inserts each parent's children right after it.
	 */
	protected void buildSelectedTree(DatabaseHelper databaseHelper, List<BZObject> objects, Hashtable<Long, ExpandableReportItem> childsHashed, boolean flatList, int mode)
	{
		ArrayList<BZObject> removingObjects = new ArrayList<BZObject>();
		ArrayList<BZExpandableItem> changedParents = new ArrayList<BZExpandableItem>();
		for (BZObject object : objects)
		{
			if (ExpandableReportItem.class.isAssignableFrom(object.getClass()))
			{
				ExpandableReportItem theChild = (ExpandableReportItem) object;

				ExpandableReportItem theParent = null;

				// Если нарсли "детишку" поищем ему "папаньку"
				if (!theChild.getIsParent())
				{
					// Является детишкой, найдем для него обычного парентика из справочника
					theParent = childsHashed.get(object.getID());
				}

				if (theParent == null)
				{
					// Если дальше по справочнику не нашли поищем по ParentIds
					theParent = childsHashed.get(theChild.getParentId());
				}

				if (theParent != null)
				{
					theParent.addChild(object);

					// Устанавливаем режим дочерних объектов в соответствии с текущим режимом
					if (BZExpandableItems.class.isAssignableFrom(theParent.getChildren().getClass()))
					{
						((BZExpandableItems) theParent.getChildren()).setModeNoAfterChanged(mode);
					}

					object.setExpandableParent(theParent);

					// A folder counts as changed when it received any row or sub-folder; the
					// pruning below keeps only those.
					changedParents.add(theParent);

					accumulateParentTotals(theParent, databaseHelper, object, mode);
					removingObjects.add(object);
				}
			}
		}

		for (BZObject object : removingObjects)
		{
			objects.remove(object);
		}

		// Удалим пустые папки
		for (ExpandableReportItem parent : childsHashed.values())
		{
			if (!changedParents.contains(parent))
			{
				ExpandableReportItem theParent = (ExpandableReportItem) parent.getExpandableParent();
				if (theParent != null)
				{
					theParent.getChildren().remove(parent);

					// Если у родителя больше нет дочерних, то и он тоже более не нужен
					while (theParent.getIsParent() && theParent.getChildren().getCount() == 0)
					{
						ExpandableReportItem nextParent = (ExpandableReportItem) theParent.getExpandableParent();

						if (nextParent == null)
						{
							objects.remove(theParent);
							break;
						}
						else
						{
							nextParent.getChildren().remove(theParent);
							theParent = nextParent;
						}
					}
				}
				else
				{
					objects.remove(parent);
				}
			}
		}

		// Удалим разделы, за которыми нет элементов
		{
			// Scans backwards so a section is removed when nothing, or another section, comes
			// after it. Example: [S1, a, S2, S3, b, S4] becomes [S1, a, S3, b].
			boolean sectionPassed = true;
			for (int i = objects.size() - 1; i >= 0; i--)
			{
				BZObject object = objects.get(i);
				if (object instanceof BZSection)
				{
					if (sectionPassed)
					{
						objects.remove(object);
					}
					sectionPassed = true;
				}
				else
				{
					sectionPassed = false;
				}
			}
		}

		// Для плоского списка вставим дочерние элементы сразу после родителя
		if (flatList)
		{
			// Iterates a copy because children are inserted into objects; indexOf finds the
			// parent's first occurrence.
			for (BZObject object : new ArrayList<BZObject>(objects))
			{
				if (ExpandableReportItem.class.isAssignableFrom(object.getClass()))
				{
					ExpandableReportItem parent = (ExpandableReportItem) object;

					ArrayList<BZObject> children = parent.getFlatChildren();

					objects.addAll(objects.indexOf(object) + 1, children);
				}
			}
		}
	}

	/**
	 * Builds the children lists first, each with its own tree map and mode, and then the top level
	 * from this list's folders.
	 */
	@Override
	protected void buildTree(DatabaseHelper databaseHelper, List<BZObject> objects, Hashtable<Long, BZObject> objectsHashed, boolean flatList)
	{
		if (objects.size() > 0)
		{
			if (getChildrenShowFolders())
			{
				// Пройдемся по списку позиции и вытащим дочерние списки и выставим в них режим по текущему режиму позиции
				for (BZObject object : objects)
				{
					BZNamedObjects currentChild = ((ExpandableReportItem) object).getChildren();
					if (ExpandableReportItems.class.isAssignableFrom(currentChild.getClass()))
					{
						ExpandableReportItems childItems = (ExpandableReportItems) currentChild;
						// Собираем дерево для переданного списка позиций и установленных parent-параметров
						buildSelectedTree(databaseHelper, childItems.getObjects(), childItems.getTreeObjects(),
								flatList, childItems.getMode());
					}
				}
			}
			if (getShowFolders())
			{
				// Собираем дерево для переданного списка позиций и установленных parent-параметров
				buildSelectedTree(databaseHelper, objects, mTreeObjects, flatList, getMode());
			}
		}
	}

	/**
	 * Lets a parent list reach a child list's tree map in buildTree.
	 */
	private Hashtable<Long, ExpandableReportItem> getTreeObjects()
	{
		return mTreeObjects;
	}

	/**
	 * Adds the expand-all and collapse-all buttons and keeps their enabled state in step with the
	 * adapter. After a select: any expanded row gives collapse on and expand off, otherwise any
	 * collapsed row gives the reverse, otherwise both are off. Expanding enables collapse and
	 * enables expand only while some row is still collapsed, and collapsing is symmetric.
	 */
	@Override
	public void setupBottomSheetHeaderLayout(final Context context, final BZFlexibleAdapter adapter, ViewGroup mBottomSheetLayout, BZFilters parentFilters)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerLayout = inflater.inflate(R.layout.bottom_sheet_header_layout_tree_objects, mBottomSheetLayout, false);
		mBottomSheetLayout.addView(headerLayout);

		final ImageButton expandAllButton = (ImageButton) headerLayout.findViewById(R.id.expand_all);
		BZTheme.setImage(expandAllButton, context, R.attr.ic_action_navigation_expand_more, R.drawable.ic_action_navigation_expand_more);
		expandAllButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				adapter.expandAll();
			}
		});
		final ImageButton collapseAllButton = (ImageButton) headerLayout.findViewById(R.id.collapse_all);
		BZTheme.setImage(collapseAllButton, context, R.attr.ic_action_navigation_expand_less, R.drawable.ic_action_navigation_expand_less);
		collapseAllButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				adapter.collapseAll();
			}
		});

		if (adapter instanceof BZFlexibleExpandableAdapter)
		{
			final BZFlexibleExpandableAdapter expandableAdapter = (BZFlexibleExpandableAdapter) adapter;
			expandableAdapter.setAfterSelectListener(new BZAdapterAfterSelect()
			{
				@Override
				public void afterSelect()
				{
					BZExpandableItems expadableItems = expandableAdapter.getExpandableItems();

					if (expadableItems.isAnyExpanded())
					{
						BZUi.setImageButtonEnabled(expandAllButton, false);
						BZUi.setImageButtonEnabled(collapseAllButton, true);
					}
					else if (expadableItems.isAnyCollapsed())
					{
						BZUi.setImageButtonEnabled(expandAllButton, true);
						BZUi.setImageButtonEnabled(collapseAllButton, false);
					}
					else
					{
						BZUi.setImageButtonEnabled(expandAllButton, false);
						BZUi.setImageButtonEnabled(collapseAllButton, false);
					}
				}
			});

			expandableAdapter.setItemStateListener(new BZFlexibleExpandableAdapter.IItemStateListener()
			{
				@Override
				public void onExpand(BZExpandableItem expandableItem)
				{
					BZUi.setImageButtonEnabled(collapseAllButton, true);

					if (expandableAdapter.getExpandableItems().isAnyCollapsed())
					{
						BZUi.setImageButtonEnabled(expandAllButton, true);
					}
					else
					{
						BZUi.setImageButtonEnabled(expandAllButton, false);
					}
				}

				@Override
				public void onCollapse(BZExpandableItem expandableItem)
				{
					BZUi.setImageButtonEnabled(expandAllButton, true);

					if (expandableAdapter.getExpandableItems().isAnyExpanded())
					{
						BZUi.setImageButtonEnabled(collapseAllButton, true);
					}
					else
					{
						BZUi.setImageButtonEnabled(collapseAllButton, false);
					}
				}
			});
		}
	}

	/**
	 * Changing the currency can change the currency mode, so the builder's mode is reset; the
	 * active flag and rate setters do not do this, so they must be set before the currency for the
	 * builder to see the final mode.
	 */
	@Override
	public void setCurrency(Currency currency)
	{
		mCurrency = currency;
		mExpandableReportBuilder.setMode(getMode(), getCurrencyMode());
	}

	@Override
	public void setCurrencyRateCalculation(RateCalculation currencyRateCalculation)
	{
		mCurrencyRateCalculation = currencyRateCalculation;
	}

	@Override
	public void setCurrencyActive(boolean currencyActive)
	{
		mCurrencyActive = currencyActive;
	}

	@Override
	public long getCurrencyId()
	{
		// -1 when no currency is set.
		return mCurrency != null ? mCurrency.getID() : -1;
	}

	@Override
	public long getCurrencyRateCalculationId()
	{
		return mCurrencyRateCalculation != null ? mCurrencyRateCalculation.getID() : -1;
	}

	@Override
	public boolean getCurrencyActive()
	{
		return mCurrencyActive;
	}

	@Override
	public Currency getCurrency()
	{
		return mCurrency;
	}

	@Override
	public RateCalculation getCurrencyRateCalculation()
	{
		return mCurrencyRateCalculation;
	}

	/**
	 * Copies the parent's currency settings, setting the currency last so that the builder mode is
	 * computed from all three.
	 */
	@Override
	public void setupFromParentList(BZObjects parentList)
	{
		ExpandableReportItems parentListVirtualAmountAndProfit = (ExpandableReportItems) parentList;

		setCurrencyRateCalculation(parentListVirtualAmountAndProfit.getCurrencyRateCalculation());
		setCurrencyActive(parentListVirtualAmountAndProfit.getCurrencyActive());
		setCurrency(parentListVirtualAmountAndProfit.getCurrency());
	}

	/**
	 * A children mode means two tree levels; otherwise one.
	 */
	@Override
	public void setChildrensModeActive(boolean childrensModeActive)
	{
		super.setChildrensModeActive(childrensModeActive);
		if (childrensModeActive)
		{
			setTreeLevels(2);
		}
		else
		{
			setTreeLevels(1);
		}
	}

	@Override
	public boolean applyOffsetForGroups()
	{
		return true;
	}

	/**
	 * Chart hooks return null at this level.
	 */
	public List getChartEntries(Context context)
	{
		return null;
	}

	public List<BZSeries> getChartSeries(Context context)
	{
		return null;
	}

	public List<BZSeries> getDetailChartSeries(Context context, ExpandableReportItem selectedItem)
	{
		return null;
	}

	/**
	 * Hooks that let subclasses change the actual and planned choice made by the public
	 * showTransactions; here they return the input unchanged.
	 */
	protected boolean canShowActualTransactionsOnDefaultAction(boolean actual, BZFilters parentFilters)
	{
		return actual;
	}

	protected boolean canShowPlannedTransactionsOnDefaultAction(boolean planned, BZFilters parentFilters)
	{
		return planned;
	}
}
