/*
 * Root collection for recurring-transaction reports that builds one SQL query and selects its
 * whole tree at once. The query joins transactions, details, accounts, currencies, budgets and
 * lookup tables. Rows are split into active and inactive sections by comparing the end date with
 * today, then grouped under a composite type key and listed per transaction and detail. The WHERE
 * clause gets a budget-type restriction from onReadyGetCondition and can get a quick-search
 * condition over eight name and note columns. beforeActionButtonClick pre-fills a default account
 * in the filters.
 */
package bme.database.transactionpermanentreports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.virtualobjects.TransactionTypes;

public abstract class BasePermanentTransactions
        extends BZExpandableItems
{
    /**
     * These values are written into the SQL as section IDs and as the millions part of the
     * composite PermanentTypes_ID, so changing them changes both the grouping and the sort order.
     */
    public static int MODE_ACTIVE = 1;
    public static int MODE_INACTIVE = 2;

    public BasePermanentTransactions()
    {
        setTableName("PermanentTransactions");

        setTreeLevels(4);
        setChildrensMode(-1);
        setChildrensModeActive(false);
        setUseDistinctIds(true);

        setSelectTreeAtOnce(true);
    }

    @Override
    public String getVirtualField(String fieldName, String tbaleAlias)
    {
        // mNote maps to the header note joined by a space to the detail note, so one note filter
        // covers both tables. Every other name returns the alias argument.
        if (fieldName.equals("mNote"))
        {
            return "PermanentTransactions_Note || ' ' || PTD.PermanentTransactionDetails_Note";

        }

        return tbaleAlias;
    }

    @Override
    protected String getTableAliasForField(String fieldName)
    {
        // Detail-level foreign keys belong to the PTD alias, and all other fields are taken from
        // the header alias PT.
        if (fieldName.equals("BudgetItems_ID") ||
                fieldName.equals("Projects_ID") ||
                fieldName.equals("Units_ID")
                )
        {
            return "PTD";
        }
        return "PT";
    }

    @Override
    public void onReadyGetCondition(StringBuilder resultCondition, BZFilters filters)
    {
        // Only a positive master ID adds a restriction, joined with AND to any existing text. For
        // example, master 7 gives "B.BudgetTypes_ID = 7". When the virtual transaction-type filter
        // includes own shared transactions, it gives "(B.BudgetTypes_ID = 7 OR BI.BudgetTypes_ID =
        // 7)", which also keeps detail rows whose budget item belongs to type 7.
        long loadFilterId = getMasterId();
        if (loadFilterId > 0) {
            if (resultCondition.length() > 0) resultCondition.append(" AND ");
            if (TransactionTypes.containsOwnShared(TransactionTypes.getVirtualFilter(filters))) {

                resultCondition.append("(")
                        .append("B.BudgetTypes_ID = ").append(loadFilterId)
                        .append(" OR ")
                        .append("BI.BudgetTypes_ID = ").append(loadFilterId)
                        .append(")");
            }
            else {
                resultCondition.append("B.BudgetTypes_ID = ").append(loadFilterId);
            }
        }
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable virtualObject, String fields, String condition)
    {
        Context context = dbHelper.getContext();
        // The localized section labels are put into SQL string literals, so single quotes in them
        // are doubled first.
        CharSequence messageActive = context.getText(R.string.tab_permanent_transaction_active);
        CharSequence messageInactive = context.getText(R.string.tab_permanent_transaction_inactive);

        // A row is active when its end date, compared with today formatted as YYYYMMDD, is not
        // earlier. The composite PermanentTypes_ID is mode × 1000000 + currency × 1000 + type. For
        // example, active mode 1, currency 3 and type 12 give 1003012, so one permanent type
        // becomes separate nodes per section and currency. Keys stay distinct only while currency
        // and type IDs are below 1000. Of the three value columns, at most one gets a detail's
        // converted amount (value × rate), and all three are 0 when the detail has no budget item.
        String query = "SELECT \tCASE" +
                " \t\tWHEN PT.PermanentTransactions_EndDate >= strftime( '%Y%m%d', 'now', 'localtime')" +
                " \t\tTHEN " + MODE_ACTIVE +
                "\t\tELSE " + MODE_INACTIVE +
                "\tEND AS Sections_ID" +

                ", \tCASE" +
                " \t\tWHEN PT.PermanentTransactions_EndDate >= strftime( '%Y%m%d', 'now', 'localtime')" +
                " \t\tTHEN '" + messageActive.toString().replace("'", "''") + "'" +
                "\t\tELSE '" + messageInactive.toString().replace("'", "''") + "'" +
                "\tEND AS Sections_Name" +

                ", \tCASE" +
                " \t\tWHEN PT.PermanentTransactions_EndDate >= strftime( '%Y%m%d', 'now', 'localtime')" +
                " \t\tTHEN " + MODE_ACTIVE +
                "\t\tELSE " + MODE_INACTIVE +
                "\tEND * 1000000 + C.Currencies_ID * 1000 + PTS.PermanentTypes_ID AS PermanentTypes_ID" +


                ",  PTS.PermanentTypes_Name" +

                ",   C.Currencies_ID   AS CurrencyPermanentTransactions_ID" +
                ", C.Currencies_Name AS CurrencyPermanentTransactions_Name" +

                ", PT.PermanentTransactions_ID" +
                ", A.Accounts_Name AS PermanentTransactions_Name" +
                ", A.Accounts_Icon AS PermanentTransactions_Icon" +
                ", A.Accounts_IconColor AS PermanentTransactions_IconColor" +

                ", PTD.PermanentTransactionDetails_ID" +
                ",  A.Accounts_Name AS PermanentTransactionDetails_Name" +
                ", A.Accounts_Icon AS PermanentTransactionDetails_Icon" +
                ", A.Accounts_IconColor AS PermanentTransactionDetails_IconColor" +

                ",\tCASE" +
                " \t\tWHEN" +
                "              BI.BudgetItems_Eliminable = 0" +
                "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
                "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
                " \t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
                " \t\tELSE 0" +
                " \tEND" +
                "  AS PermanentTransactions_Value" +

                ", \tCASE" +
                " \t\tWHEN" +
                "              BI.BudgetItems_Eliminable = 1" +
                "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
                "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
                " \t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
                " \t\tELSE 0" +
                " \tEND" +
                "  AS PermanentTransactions_EliminableValue" +

                ", \tCASE" +
                " \t\tWHEN" +
                "              (BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
                "                  AND BTBI.BudgetTypes_MarkSharedTransactions = 1)" +
                " \t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
                " \t\tELSE 0" +
                " \tEND" +
                "  AS PermanentTransactions_ForeignValue" +

                ",  PT.PermanentTransactions_HasDetails AS IsSplit" +
                ", PT.PermanentTransactions_Planned" +

                " FROM PermanentTransactions PT" +
                " \tJOIN PermanentTypes PTS ON (PTS.PermanentTypes_ID = PT.PermanentTypes_ID)" +

                " JOIN Accounts A   ON (A.Accounts_ID = PT.Accounts_ID)" +
                " JOIN Currencies C ON (C.Currencies_ID = A.Currencies_ID)" +
                " JOIN Budgets B \t  ON (B.Budgets_ID = A.Budgets_ID)" +

                " JOIN PermanentTransactionDetails PTD" +
                " \t\tON (PTD.PermanentTransactions_ID = PT.PermanentTransactions_ID)" +

                " LEFT JOIN Projects P" +
                " \t\tON (P.Projects_ID = PTD.Projects_ID)" +

                " LEFT JOIN BudgetItems BI" +
                " \t\tON (BI.BudgetItems_ID = PTD.BudgetItems_ID)" +

                " LEFT JOIN Units U" +
                " \t\tON (U.Units_ID = PTD.Units_ID)" +

                "\tLEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +

                " LEFT JOIN Contractors CS" +
                "\tON (CS.Contractors_ID = PT.Contractors_ID)" +

                " LEFT JOIN Locations L" +
                "\tON (L.Locations_ID = PT.Locations_ID)";

        // A WHERE clause is added only for a non-empty condition, so without one the query selects
        // every row.
        if (condition != null &&
                !condition.isEmpty()) {
            query += " WHERE " + condition;
        }

        // ORDER BY 1 sorts on Sections_ID, which puts active (1) before inactive (2).
        query +=
                " ORDER BY 1";

        // Inside a section, types with longer periods (months, then days) come first, then
        // transactions by newest date. The IDs at the end keep the transaction and detail order
        // stable for the tree.
        query +=  ",  PTS.PermanentTypes_Months DESC" +
                ",   PTS.PermanentTypes_Days DESC" +

                ", PTS.PermanentTypes_ID" +

                ",  PT.PermanentTransactions_Date DESC" +
                ",  PT.PermanentTransactions_ID" +
                ", PTD.PermanentTransactionDetails_ID";
        return query;
    }

    public BZObjects getDummyChildsObject() { return new PermanentTransactions(); }

    protected String getExportStableFileName() { return "RecurringTransactions"; }

    public boolean isQuickSearchSupported() { return  true; }
    public boolean isQuickSearchFilterOnDataSelectingSupported() { return  true; }

    @Override
    public  String  getQuickSearchCondition()
    {
        // Returns null when the filter is empty. Otherwise it builds case-insensitive LIKE terms
        // joined by OR over eight columns, whose aliases must match the joins in getSelectQuery.
        String quickSearckFilter = this.getQuickSearchFilter();
        if (quickSearckFilter != null && !quickSearckFilter.isEmpty())
        {
            StringBuilder quickSearchCondition = new StringBuilder();
            BZConditions.addCaseInsensitiveCondition(quickSearchCondition, quickSearckFilter, BZConditions.LIKE, "PT", "PermanentTransactions_Note", "OR");
            BZConditions.addCaseInsensitiveCondition(quickSearchCondition, quickSearckFilter, BZConditions.LIKE, "PTD", "PermanentTransactionDetails_Note", "OR");
            BZConditions.addCaseInsensitiveCondition(quickSearchCondition, quickSearckFilter, BZConditions.LIKE, "A", "Accounts_Name", "OR");
            BZConditions.addCaseInsensitiveCondition(quickSearchCondition, quickSearckFilter, BZConditions.LIKE, "CS", "Contractors_Name", "OR");
            BZConditions.addCaseInsensitiveCondition(quickSearchCondition, quickSearckFilter, BZConditions.LIKE, "L", "Locations_Name", "OR");
            BZConditions.addCaseInsensitiveCondition(quickSearchCondition, quickSearckFilter, BZConditions.LIKE, "P", "Projects_Name", "OR");
            BZConditions.addCaseInsensitiveCondition(quickSearchCondition, quickSearckFilter, BZConditions.LIKE, "BI", "BudgetItems_Name", "OR");
            BZConditions.addCaseInsensitiveCondition(quickSearchCondition, quickSearckFilter, BZConditions.LIKE, "U", "Units_Name", "OR");
            return quickSearchCondition.toString();
        }
        return null;
    }

    public void beforeActionButtonClick(Context context, DatabaseHelper dbHelper, BZFilters filters)
    {
        if (filters != null)
        {
            // The budget type defaults to -1 when no mBudgetType filter is active. The frequently
            // used account is set as the mAccount default only when its ID is positive.
            long budgetTypeId = filters.getActiveFilterLongValue("mBudgetType", -1L);

            Account frequentlyUsedAccount = new Account(false);
            long frequentlyUsedAccountId =  frequentlyUsedAccount.getFrequentlyUsedAccountId(dbHelper, budgetTypeId);
            if (frequentlyUsedAccountId > 0)
            {
                filters.addDefaultValue("mAccount", Long.valueOf(frequentlyUsedAccountId), true);
            }
        }
    }
}
