/*
 * Builds an SQL query that groups transaction details by one dimension chosen by the mode
 * (budgets, budget types, accounts, currencies, budget items, projects, contractors, units or
 * periods), along with the fields of an additional period mode, and turns a tapped chart entry
 * into filters for a transaction list. setMode must run before getSelectQuery, because
 * afterModeChanged fills the prefix, id, name and join fields that the query splices into SELECT,
 * GROUP BY and ORDER BY. getCondition merges the WHERE parts. Subclasses supply aggregate columns,
 * restrictions and HAVING through the protected hooks. showTransactions packs
 * createTransactionsFilters and createCustomConditions into an Intent.
 */
package bme.database.basecharts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.chartsmp.BZBarEntry;
import bme.database.chartsmp.BZHideableEntry;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.TransactionTypes;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.Calendar;

public class BaseChartDataset
{
    /**
     * Mode values are string resource ids, so each mode is compared by int and can also serve as
     * its label's resource id.
     */
    public static final int MODE_TRANSACTIONS = R.string.bz_transactions;
    public static final int MODE_CURRENCIES = R.string.bz_currencies;
    public static final int MODE_ACCOUNTS = R.string.bz_accounts;
    public static final int MODE_BUDGETS = R.string.bz_budgets;
    public static final int MODE_BUDGET_TYPES = R.string.bz_budget_types;
    public static final int MODE_BUDGET_ITEMS = R.string.bz_budget_items;
    public static final int MODE_PROJECTS = R.string.bz_projects;
    public static final int MODE_CONTRACTORS = R.string.bz_contractors;
    public static final int MODE_UNITS = R.string.bz_units;
    /**
     * The period modes group by the global period ranges instead of by a table's rows.
     */
    public static final int MODE_PER_DAY = R.string.tab_planfact_days;
    public static final int MODE_PER_WEEK = R.string.tab_planfact_weeks;
    public static final int MODE_PER_MONTH = R.string.tab_planfact_months;
    public static final int MODE_PER_QUARTER = R.string.tab_planfact_quarters;
    public static final int MODE_PER_HALFYEAR = R.string.tab_planfact_six_months;
    public static final int MODE_PER_YEAR = R.string.tab_planfact_years;

    private String mFieldsPrefix;
    private String mJoin;
    private String mIdField;
    private String mNameField;
    /**
     * Rows are converted into the currency whose id is mCurrencyId, joined as CB; the value
     * expression and this rate expression are passed to the aggregate hooks. For example, with an
     * account currency rate of 2 and a target rate of 4, a value of 100 becomes 100 * 2 / 4 = 50.
     * A missing rate counts as 1.
     */
    private String mCurrenciesIdField = " CB.Currencies_ID";
    private String mCurrencyExpression = " * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)";
    private String mValueField = "TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate";

    /**
     * mPeriodFormatter serves the additional period split under alias Periods;
     * mGlobalPeriodFormatter serves the main mode's periods under alias GlobalPeriods.
     */
    private BZPeriodFormatter mPeriodFormatter = new BZPeriodFormatter();
    private BZPeriodFormatter mGlobalPeriodFormatter = new BZPeriodFormatter();

    private int mMode;
    /**
     * -1 means no additional periodical mode; the checks below test for -1 or for > 0.
     */
    private int mAdditionalPeriodicalMode = -1;

    private long mCurrencyId;
    /**
     * Master budget type; only values above 0 add budget type conditions and filters.
     */
    private long mBudgetTypeId;

    //region PROTECTED_FIELDS_GETTERS_AND_SETTERS
    protected int getLongIdIndex()
    {
        return 0;
    }
    protected int getStringNameIndex()
    {
        return 1;
    }
    protected int getFloatValueIndex()
    {
        return 3;
    }
    protected int getLongPeriodStartIndex() { return 4; }

    /**
     * Used when the additional mode is MODE_TRANSACTIONS: each transaction matches the period
     * whose start equals its exact time.
     */
    protected String getTransactionsJoinCondition()
    {
        return " AS Periods ON (T.Transactions_Time = Periods.RangeStart)";
    }

    /**
     * For real period modes, a transaction falls into every period whose inclusive range contains
     * its time.
     */
    protected String getPeriodicalJoinCondition()
    {
        return " AS Periods ON (T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd)";
    }

    private String getGlobalPeriodJoin(Context context, BZFilters filters, String customCondition)
    {
        //Without an additional periodical mode transactions are bound to the global periods by their time
        String globalPeriodsCondition = mAdditionalPeriodicalMode == -1
            ? "AS GlobalPeriods ON (T.Transactions_Time BETWEEN GlobalPeriods.RangeStart AND GlobalPeriods.RangeEnd)"
            : "AS GlobalPeriods ON (1 = 1)";

        // In MODE_TRANSACTIONS the global periods come from the transactions join; any other mode,
        // period or not, goes through getPeriodicalJoin with the current mode. Both receive the
        // same condition text that ends up in WHERE.
        return getMode() == MODE_TRANSACTIONS
            ? (mGlobalPeriodFormatter.getTransactionsJoin(context, filters, getMastersJoin(), customCondition, globalPeriodsCondition, false))
            : (mGlobalPeriodFormatter.getPeriodicalJoin(context, getMode(), filters, getMastersJoin(), customCondition, globalPeriodsCondition));
    }

    /**
     * One-row derived table exposing mBudgetTypeId as Masters.ID. Joining it ON (1 = 1) adds the
     * column without multiplying rows.
     */
    private String getMastersJoin()
    {
        return "     JOIN        ( SELECT " + mBudgetTypeId + " AS ID"
            + "        ) AS Masters ON (1 = 1) ";
    }

    /**
     * Joins the non-empty parts with AND in this order: custom condition, restrictions, filter
     * conditions, master budget type. For example, "T.x = 1", an empty restriction, filters "A.y =
     * 2" and budget type 5 give "T.x = 1 AND A.y = 2 AND B.BudgetTypes_ID = 5". With no parts the
     * result is empty, and getSelectQuery then adds no WHERE.
     */
    protected String getCondition(Context context, BZFilters filters, String customCondition, String restrictions)
    {
        StringBuilder condition = new StringBuilder();

        // Hooks run around the whole build, so subclasses can adjust the filters before they are
        // read and restore them afterwards.
        beforeGetCondition(filters);

        if(customCondition != null && !customCondition.equals(""))
        {
            condition.append(customCondition);
        }

        if(restrictions != null && !restrictions.equals(""))
        {
            if(condition.length() > 0)
            {
                condition.append(" AND ");
            }
            condition.append(restrictions);
        }

        if(filters != null)
        {
            String filterValues = filters.getConditions(context, true);
            if(!filterValues.equals(""))
            {
                if(condition.length() > 0)
                {
                    condition.append(" AND ");
                }
                condition.append(filterValues);
            }
        }

        if(mBudgetTypeId > 0)
        {
            if(condition.length() > 0)
            {
                condition.append(" AND ");
            }

            // When the virtual transaction-type filter contains the own-shared type, a row matches
            // on either the account budget's type or the budget item's type.
            if(TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(filters)))
            {
                condition.append("(")
                    .append("B.BudgetTypes_ID = ").append(mBudgetTypeId)
                    .append(" OR ")
                    .append("BI.BudgetTypes_ID = ").append(mBudgetTypeId)
                    .append(")");
            }
            else
            {
                condition.append("B.BudgetTypes_ID = ").append(mBudgetTypeId);
            }
        }

        afterGetCondition(filters);

        return condition.toString();
    }

    /**
     * No-op here; a subclass hook called before the condition is built.
     */
    protected void beforeGetCondition(BZFilters filters) {}

    protected void afterGetCondition(BZFilters filters) {}

    /**
     * Subclass hooks. Restrictions join the WHERE condition, aggregates become select columns
     * after Currencies_ID, and aggregate restrictions become the HAVING clause. All are empty by
     * default.
     */
    protected String getSQLQueryRestrictions()
    {
        return "";
    }
    protected String getSQLQueryAggregates(BZFilters filters, String valueField, String currencyExpression)
    {
        return "";
    }
    protected String getSQLQueryAggregatesRestrictions(BZFilters filters, String valueField, String currencyExpression)
    {
        return "";
    }
    //endregion

    public String exportRestrictions(Context context, BZFilters filters, String customCondition)
    {
        // Returns the same WHERE text that getSelectQuery uses, without the WHERE keyword.
        return getCondition(context, filters, customCondition, getSQLQueryRestrictions());
    }

    protected String getSelectQuery(Context context, BZFilters filters, String customCondition)
    {
        // The condition is built once and reused for both period joins and for WHERE, so all three
        // see identical filtering.
        String condition = getCondition(context, filters, customCondition, getSQLQueryRestrictions());

        // An additional mode of MODE_TRANSACTIONS binds periods by exact time; any other value,
        // including -1, goes through the range-based periodical join.
        String periodicalJoin = mAdditionalPeriodicalMode == MODE_TRANSACTIONS
            ? mPeriodFormatter.getTransactionsJoin(context, filters, getMastersJoin(), condition, getTransactionsJoinCondition(), false)
            : mPeriodFormatter.getPeriodicalJoin(context, mAdditionalPeriodicalMode, filters, getMastersJoin(), condition, getPeriodicalJoinCondition());
        //region <SELECT>
        String query = "SELECT " + mFieldsPrefix + mIdField + " AS Transactions_ID, "
            + mFieldsPrefix + mNameField + " AS Transactions_Name, "
            + mCurrenciesIdField + " AS Currencies_ID, "
            + getSQLQueryAggregates(filters, mValueField, mCurrencyExpression)
            + mPeriodFormatter.getPeriodicalFields(mAdditionalPeriodicalMode, filters, "Periods")
            + " FROM Transactions T"
            + "\t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) "
            + "\t\tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) "
            + "\t\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) "
            + "\t\tJOIN Currencies CB ON (CB.Currencies_ID = " + mCurrencyId + ") "
            + "\t\tJOIN TransactionDetails TD ON (T.Transactions_ID = TD.Transactions_ID)"
            + "\t\tJOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID)"
            + "\t\tJOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)"
            + "     JOIN        ( SELECT " + mBudgetTypeId + " AS ID"
            + "        ) AS Masters ON (1 = 1) "
            + "\t\t"
            + periodicalJoin
            + getGlobalPeriodJoin(context, filters, condition)
            + mJoin;
        //endregion
        //region <WHERE T>
        if(condition != null && !condition.isEmpty())
        {
            // WHERE is added only for a non-empty condition; an empty string would produce invalid
            // SQL.
            query += " WHERE " + condition;
        }
        //endregion
        //region <GROUP BY>
        query += " GROUP BY " + mFieldsPrefix + mIdField  + "  , " + mFieldsPrefix + mNameField + "  , " + mCurrenciesIdField + mPeriodFormatter.getPeriodicalFields(mAdditionalPeriodicalMode, filters, "Periods");
        //endregion
        //region <SUBGROUP BY HAVING>
        String restrictions = getSQLQueryAggregatesRestrictions(filters, mValueField, mCurrencyExpression);
        // HAVING is appended only when a subclass returns aggregate restrictions.
        if(!restrictions.equals(""))
        {
            query += " HAVING " + restrictions;
        }
        //endregion
        //region <ORDER BY>
        query += " ORDER BY " + mFieldsPrefix + mNameField + "  , " + mFieldsPrefix + mIdField + mPeriodFormatter.getPeriodicalFields(mAdditionalPeriodicalMode, filters, "Periods");
        //endregion

        return query;
    }

    public BZPeriodFormatter getPeriodFormatter()
    {
        return mPeriodFormatter;
    }

    public BZPeriodFormatter getGlobalPeriodFormatter()
    {
        return mGlobalPeriodFormatter;
    }

    public int getMode()
    {
        return mMode;
    }
    public void setMode(int mode)
    {
        // afterModeChanged runs only on a real change. Setting the same mode again keeps the
        // current fields, and a first call with a nonzero resource id always triggers it, because
        // mMode starts at 0.
        if(mMode != mode)
        {
            mMode = mode;
            afterModeChanged(mode);
        }
    }

    /**
     * Does not rebuild anything; the value is read when the next query or filter set is built.
     */
    public void setAdditionalPeriodicalMode(int periodicalMode)
    {
        mAdditionalPeriodicalMode = periodicalMode;
    }

    public int getAdditionalPeriodicalMode()
    {
        return mAdditionalPeriodicalMode;
    }

    /**
     * Sets the table alias, id field, name field and any extra join for the mode. Budgets,
     * accounts, currencies and budget items need no extra join because the base query already
     * joins their tables. A mode not listed here leaves the previous fields in place.
     */
    protected void afterModeChanged(int mode)
    {
        if(mode == MODE_BUDGETS)
        {
            mFieldsPrefix = "B.";
            mIdField = "Budgets_ID";
            mNameField = "Budgets_Name";
            mJoin = "";
        }
        else if(mode == MODE_BUDGET_TYPES)
        {
            mFieldsPrefix = "BT.";
            mIdField = "BudgetTypes_ID";
            mNameField = "BudgetTypes_Name";
            mJoin = "\t\tJOIN BudgetTypes BT ON (B.BudgetTypes_ID = BT.BudgetTypes_ID) ";
        }
        else if(mode == MODE_ACCOUNTS)
        {
            mFieldsPrefix = "A.";
            mIdField = "Accounts_ID";
            mNameField = "Accounts_Name";
            mJoin = "";
        }
        else if(mode == MODE_CURRENCIES)
        {
            mFieldsPrefix = "C.";
            mIdField = "Currencies_ID";
            mNameField = "Currencies_Name";
            mJoin = "";
        }
        else if(mode == MODE_BUDGET_ITEMS)
        {
            mFieldsPrefix = "BI.";
            mIdField = "BudgetItems_ID";
            mNameField = "BudgetItems_Name";
            mJoin = "";
        }
        else if(mode == MODE_PROJECTS)
        {
            mFieldsPrefix = "P.";
            mIdField = "Projects_ID";
            mNameField = "Projects_Name";
            mJoin = "  JOIN Projects P ON (TD.Projects_ID = P.Projects_ID)";
        }
        else if(mode == MODE_CONTRACTORS)
        {
            mFieldsPrefix = "CS.";
            mIdField = "Contractors_ID";
            mNameField = "Contractors_Name";
            mJoin = "  JOIN Contractors CS ON (T.Contractors_ID = CS.Contractors_ID)";
        }
        else if(mode == MODE_UNITS)
        {
            mFieldsPrefix = "U.";
            mIdField = "Units_ID";
            mNameField = "Units_Name";
            mJoin = "\t\tJOIN Units U ON (TD.Units_ID = U.Units_ID)";
        }
        else if(mode == MODE_TRANSACTIONS)
        {
            // Groups by global period, with the range start as the name, so ordering by name runs
            // in time order.
            mFieldsPrefix = "GlobalPeriods.";
            mIdField = "RangeID";
            mNameField = "RangeStart";
            mJoin = "";
        }
        else if(mode == MODE_PER_DAY ||
            mode == MODE_PER_WEEK ||
            mode == MODE_PER_MONTH ||
            mode == MODE_PER_QUARTER ||
            mode == MODE_PER_HALFYEAR ||
            mode == MODE_PER_YEAR)
        {
            // Period modes use RangeID as both id and name, so rows sort by range id.
            mFieldsPrefix = "GlobalPeriods.";
            mIdField = "RangeID";
            mNameField = "RangeID";
            mJoin = "";
        }
    }

    public String getIdField()
    {
        return mIdField;
    }

    public String getCurrenciesIdField()
    {
        return mCurrenciesIdField;
    }

    public String getCurrencyExpression()
    {
        return mCurrencyExpression;
    }

    public void setCurrencyId(long currencyId)
    {
        mCurrencyId = currencyId;
    }

    public long getCurrencyId()
    {
        return mCurrencyId;
    }

    public void setBudgetTypeId(long budgetTypeId)
    {
        mBudgetTypeId = budgetTypeId;
    }

    /**
     * Starts from a copy of referenceFilters and adds: the date range of the tapped period when
     * dates are shown, the planned flag, a filter on the tapped dimension value, the master budget
     * type and an optional sign filter. The entry's data string carries the id written by
     * createEntry.
     */
    protected BZFilters createTransactionsFilters(Context context, BZFilters referenceFilters, Entry entry, boolean onlyPlanned, boolean showDates, int filteredValue)
    {
        BZFilters filters = new BZFilters();
        if(referenceFilters != null)
        {
            filters.copyFrom(referenceFilters);
        }

        String identifier = (String)entry.getData();
        if(mMode == MODE_TRANSACTIONS || mMode == MODE_PER_DAY || mMode == MODE_PER_WEEK || mMode == MODE_PER_MONTH || mMode == MODE_PER_QUARTER || mMode == MODE_PER_HALFYEAR || mMode == MODE_PER_YEAR)
        {
            if(showDates)
            {
                // In period modes the data string is a range id; a non-numeric string throws
                // NumberFormatException.
                int rangeID = Integer.valueOf(identifier);
                // Uses the global formatter when there is no additional period, because the range
                // id then refers to a global period.
                BZPeriodFormatter.BZRange range = (mAdditionalPeriodicalMode == -1 ? mGlobalPeriodFormatter : mPeriodFormatter).getRange(rangeID); //Intersect period dates with dates filter from header
                if(range != null)
                {
                    Calendar periodStart = range.getStart();
                    Calendar periodEnd = range.getEnd();

                    Calendar userDateStart = filters.getActiveCalendarValue("mDateTime", null);
                    Calendar userDateEnd = filters.getActiveCalendarValue("mDateTime_01", null);

                    // Intersects the period with the user's date filter. For example, period Jan 1
                    // to Jan 31 and user range Jan 10 to Feb 15 give Jan 10 to Jan 31. A null user
                    // bound leaves the period bound as is.
                    periodStart = userDateStart != null && userDateStart.after(periodStart) ? userDateStart : periodStart;
                    periodEnd = userDateEnd != null && userDateEnd.before(periodEnd) ? userDateEnd : periodEnd;

                    filters.addFilter("mDateTime", true, BZConditions.GREATER_OR_EQUAL, periodStart);
                    filters.addFilter("mDateTime_01", true, BZConditions.LESS_OR_EQUAL, periodEnd);
                }
            }
        }
        else
        {
            if(showDates)
            {
                // Excludes -1; mode values are resource ids and so positive.
                if(mAdditionalPeriodicalMode > 0) //Only for periods
                {
                    // The range id comes from a BZBarEntry or BZHideableEntry when the entry is
                    // one, otherwise from the x value truncated to int.
                    int rangeID = BZBarEntry.class.isAssignableFrom(entry.getClass())
                        ? ((BZBarEntry)entry).getRangeID()
                        : BZHideableEntry.class.isAssignableFrom(entry.getClass()) ? ((BZHideableEntry)entry).getRangeID() : (int)entry.getX();
                    BZPeriodFormatter.BZRange range = mPeriodFormatter.getRange(rangeID); //Intersect period dates with dates filter from header
                    if(range != null)
                    {
                        Calendar periodStart = range.getStart();
                        Calendar periodEnd = range.getEnd();

                        Calendar userDateStart = filters.getActiveCalendarValue("mDateTime", null);
                        Calendar userDateEnd = filters.getActiveCalendarValue("mDateTime_01", null);

                        periodStart = userDateStart != null && userDateStart.after(periodStart) ? userDateStart : periodStart;
                        periodEnd = userDateEnd != null && userDateEnd.before(periodEnd) ? userDateEnd : periodEnd;

                        filters.addFilter("mDateTime", true, BZConditions.GREATER_OR_EQUAL, periodStart);
                        filters.addFilter("mDateTime_01", true, BZConditions.LESS_OR_EQUAL, periodEnd);
                    }
                }
                else
                {
                    // Without a period split, the user's own date filters are copied as they are;
                    // this branch needs referenceFilters to be non-null.
                    filters.addFilter(referenceFilters.getFilter("mDateTime"));
                    filters.addFilter(referenceFilters.getFilter("mDateTime_01"));
                }
            }
        }

        filters.addFilter("mPlanned", true, BZConditions.EQUAL, onlyPlanned);

        // The entry's data string goes to setIDs of the object matching the mode, and most modes
        // filter with IN. Currencies use a virtual filter on C.Currencies_ID with EQUAL.
        if(mMode == MODE_BUDGET_ITEMS)
        {
            BudgetItem budgetItem = new BudgetItem();
            budgetItem.setIDs(identifier);
            filters.addFilter("mBudgetItem", true, BZConditions.IN, budgetItem);
        }
        else if(mMode == MODE_PROJECTS)
        {
            Project project = new Project();
            project.setIDs(identifier);
            filters.addFilter("mProject", true, BZConditions.IN, project);
        }
        else if(mMode == MODE_CONTRACTORS)
        {
            Contractor contractor = new Contractor();
            contractor.setIDs(identifier);
            filters.addFilter("mContractor", true, BZConditions.IN, contractor);
        }
        else if(mMode == MODE_UNITS)
        {
            Unit unit = new Unit();
            unit.setIDs(identifier);
            filters.addFilter("mUnit", true, BZConditions.IN, unit);
        }
        else if(mMode == MODE_ACCOUNTS)
        {
            Account account = new Account();
            account.setIDs(identifier);
            filters.addFilter("mAccount", true, BZConditions.IN, account);
        }
        else if(mMode == MODE_CURRENCIES)
        {
            Currency currency = new Currency();
            currency.setIDs(identifier);
            filters.addFilter("#Virtual_mAccountsCurrency", context.getString(R.string.bz_currencies), "Currencies_ID", "C", true, BZConditions.EQUAL, currency);
        }
        else if(mMode == MODE_BUDGETS)
        {
            Budget budget = new Budget();
            budget.setIDs(identifier);
            filters.addFilter("mBudget", true, BZConditions.IN, budget);
        }
        else if(mMode == MODE_BUDGET_TYPES)
        {
            BudgetType budgetType = new BudgetType();
            budgetType.setIDs(identifier);
            filters.addFilter("mBudgetType", true, BZConditions.IN, budgetType);
        }

        if(mBudgetTypeId > 0)
        {
            // The master budget type is always recorded as a default value. The extra budget type
            // filter is skipped in budget type mode, where the entry already set mBudgetType, and
            // for own-shared rows, which createCustomConditions handles with an OR condition.
            filters.addDefaultValue("masterBudgetTypeId", mBudgetTypeId);

            if(mMode != MODE_BUDGET_TYPES && !TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(filters)))
            {
                BudgetType budgetType = new BudgetType();
                budgetType.setID(mBudgetTypeId);
                filters.addFilter("mBudgetType", true, BZConditions.IN, budgetType);
            }
        }

        if(!showDates)
        {
            // Runs after all date filters were added, so hidden dates stay inactive even when
            // copied from the reference filters.
            filters.setActive("mDateTime", false);
            filters.setActive("mDateTime_01", false);
        }

        // A negative filteredValue keeps only detail values below 0, a positive one only values
        // above 0, and 0 adds no filter.
        if(filteredValue < 0)
        {
            filters.addFilter("mCurrencyValue", context.getString(R.string.transaction_currency_value), "TransactionDetails_CurrencyValue", "TD", true, BZConditions.LESS, 0);
        }
        else if(filteredValue > 0)
        {
            filters.addFilter("mCurrencyValue", context.getString(R.string.transaction_currency_value), "TransactionDetails_CurrencyValue", "TD", true, BZConditions.GREATER, 0);
        }

        return filters;
    }

    /**
     * Only for own-shared transaction types, appends the budget-or-item type condition with AND.
     * For example, "X" and budget type 5 give "X AND  (B.BudgetTypes_ID = 5 OR BI.BudgetTypes_ID =
     * 5)". A null input starts from an empty string; otherwise the input is returned unchanged,
     * null included.
     */
    protected String createCustomConditions(String customConditions, BZFilters filters)
    {
        if(TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(filters)))
        {
            if(customConditions == null)
            {
                customConditions = "";
            }
            else if(!customConditions.isEmpty())
            {
                customConditions += " AND ";
            }
            customConditions += " (B.BudgetTypes_ID = " + mBudgetTypeId + " OR BI.BudgetTypes_ID = " + mBudgetTypeId + ")";
        }

        return customConditions;
    }

    public void showTransactions(Class<?> activityClass, String additionalContext, Context context, BZFilters filters, String customConditions, Entry entry, Highlight highlight, boolean showDatesFilter, boolean onlyPlanned, int filteredValue)
    {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("className", additionalContext);
        // The new filters are built from the caller's filters, while createCustomConditions reads
        // the caller's original filters.
        intent.putExtra("parentFilters", createTransactionsFilters(context, filters, entry, onlyPlanned, showDatesFilter, filteredValue));
        intent.putExtra("sqlCondition", createCustomConditions(customConditions, filters));
        // An Activity context starts the list for a result under REQUEST_REFRESH_DATA; any other
        // context uses a plain startActivity.
        if(Activity.class.isAssignableFrom(context.getClass()))
        {
            ((Activity)context).startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        }
        else
        {
            context.startActivity(intent);
        }
    }
}
