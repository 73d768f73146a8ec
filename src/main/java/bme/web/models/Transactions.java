/*
 * Supplies a per-detail transaction listing for a web table. initFields maps result aliases to
 * localized captions, and getSelectQuery returns one row per transaction detail with its names and
 * amounts. getColumnPropertyValue and valueRequireQuotes give per-column settings keyed on the
 * same aliases. The time column is emitted as a dateTimeParser call so that, left unquoted, it is
 * written out as an expression rather than a string. Rows are neither grouped nor converted into
 * the budget currency.
 */
package bme.web.models;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilters;
import bme.web.datasets.JSONTableDataset;

import java.util.LinkedHashMap;

public class Transactions extends JSONTableDataset
{
    /**
     * TransactionsCurrencies_Name is the transaction's own currency. The account and budget
     * currency names are folded into Accounts_Name and Budgets_Name instead.
     */
    @Override
    protected void initFields(Context context, LinkedHashMap<String, String> fields)
    {
        fields.put("Transactions_ID", context.getString(R.string.transaction_number));
        fields.put("Transactions_Time", context.getString(R.string.datetime));

        fields.put("Transactions_CurrencyValue", context.getString(R.string.transaction_currency_value));
        fields.put("TransactionsCurrencies_Name", context.getString(R.string.transaction_currency));

        fields.put("Transactions_CurrencyRate", context.getString(R.string.transaction_currency_rate));
        fields.put("Transactions_Value", context.getString(R.string.transaction_value));

        fields.put("Accounts_Name", context.getString(R.string.bz_account));
        fields.put("Budgets_Name", context.getString(R.string.bz_budget));
        fields.put("BudgetItems_Name", context.getString(R.string.bz_budget_item));
        fields.put("Projects_Name", context.getString(R.string.bz_project));
        fields.put("Contractors_Name", context.getString(R.string.bz_contractor));
        fields.put("Units_Name", context.getString(R.string.bz_unit));

        fields.put("Transactions_Planned", context.getString(R.string.transaction_planned));
        fields.put("Transactions_Eliminable", context.getString(R.string.budgetitems_eliminable));
        fields.put("Transactions_Note", context.getString(R.string.note));
    }

    /**
     * Returns a webix column setting for an alias, or null when the property or column has none.
     * sortData sorts the ID as a number and the time as a date; every other column sorts as a
     * string. The three amount columns are right-aligned and use webix number formatting.
     */
    @Override
    protected String getColumnPropertyValue(String columnName, String property)
    {
        if (property.equals("sortData"))
        {
            return (columnName.equals("Transactions_ID") ? "int" :
                (columnName.equals("Transactions_Time") ? "date" : "string"));
        }
        else if (property.equals("css"))
        {
            if (columnName.equals("Transactions_CurrencyValue") || columnName.equals("Transactions_CurrencyRate") ||
                    columnName.equals("Transactions_Value"))
            {
                return "column_rightalign";
            }
            else
                return null;
        }
        else if (property.equals("format"))
        {
            if (columnName.equals("Transactions_CurrencyValue") || columnName.equals("Transactions_CurrencyRate") ||
                    columnName.equals("Transactions_Value"))
            {
                return "webix.i18n.numberFormat";
            }
            else if (columnName.equals("Transactions_Time"))
            {
                return "webix.i18n.fullDateFormatStr";
            }
            else
                return null;
        }
        else if (property.equals("content"))
        {
            // The _Name check runs first, so every alias ending in _Name,
            // TransactionsCurrencies_Name included, gets a select filter. Transactions_Planned and
            // Transactions_Eliminable get no header filter.
            if (columnName.endsWith("_Name"))
                return "selectFilter";
            else if (columnName.equals("Transactions_Note"))
                return "textFilter";
            else if (columnName.equals("Transactions_CurrencyValue") || columnName.equals("Transactions_CurrencyRate") ||
                    columnName.equals("Transactions_Value"))
                return "numberFilter";
            else if (columnName.equals("Transactions_Time"))
                return "dateFilter";
        }

        // Reached for an unknown property or for a column with no content filter.
        return null;
    }

    @Override
    protected boolean valueRequireQuotes(String columnName, int columnType)
    {
        // The time column holds a dateTimeParser(...) expression, not a plain string
        if (columnName.equals("Transactions_Time"))
            return false;
        else
            return super.valueRequireQuotes(columnName, columnType);
    }

    /**
     * Transactions_Time is read as YYYYMMDDhhmmss text and rebuilt as dateTimeParser("YYYY-MM-DD
     * hh:mm:ss"), which is why valueRequireQuotes skips quoting it. Transactions_Value is the
     * detail currency value times the transaction rate only, so value 5 at rate 2 gives 10.
     */
    @Override
    protected String getSelectQuery(String columns, String where)
    {
        // The one-row subquery joined on 1 = 1 exposes getMasterId() as Masters.ID on each row
        // without changing the row count. The BudgetTypes join adds no output column, but as an
        // inner join it drops details whose budget item has no matching type. Both aliases stay
        // usable in the where text.
        String query = " SELECT " +
            "    T.Transactions_ID, " +
            "'dateTimeParser(\"'" +
            "  || substr(T.Transactions_Time, 1, 4) " +
            "  || '-'" +
            "  || substr(T.Transactions_Time, 5, 2)" +
            "  || '-'" +
            "  || substr(T.Transactions_Time, 7, 2) " +
            "  || ' '" +
            "  || substr(T.Transactions_Time, 9, 2) " +
            "  || ':'" +
            "  || substr(T.Transactions_Time, 11, 2)" +
            "  || ':'" +
            "  || substr(T.Transactions_Time, 13, 2)" +
            "  || '\")' AS Transactions_Time, "+
            "    TD.TransactionDetails_CurrencyValue AS Transactions_CurrencyValue, " +
            "	T.Transactions_CurrencyRate, " +
            "    TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate AS Transactions_Value, " +
            " " +
            "	T.Transactions_Note,   " +
            "	T.Transactions_Planned, " +
            "	B.Budgets_Name || ', ' || CB.Currencies_Name AS Budgets_Name, " +
            "	A.Accounts_Name || ', ' || C.Currencies_Name AS Accounts_Name, " +
            "	P.Projects_Name, " +
            "	CS.Contractors_Name, " +
            "	BI.BudgetItems_Name, " +
            "	U.Units_Name, " +
            "	CT.Currencies_Name AS TransactionsCurrencies_Name, " +
            "	BI.BudgetItems_Eliminable AS Transactions_Eliminable " +
            " FROM Transactions T " +
            "	JOIN Currencies CT ON (T.Currencies_ID = CT.Currencies_ID) " +
            "	JOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
            "	JOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
            "	JOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
            "	JOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) " +
            "	JOIN TransactionDetails TD ON (TD.Transactions_ID = T.Transactions_ID) " +
            "	JOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID) " +
            "	JOIN Projects P ON (TD.Projects_ID = P.Projects_ID) " +
            "	JOIN Units U ON (TD.Units_ID = U.Units_ID) " +
            "	JOIN Contractors CS ON (T.Contractors_ID = CS.Contractors_ID)" +
            "	JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID) " +
            "   JOIN " +
            "       ( " +
            "   SELECT " + getMasterId() + " AS ID " +
            "       ) AS Masters ON (1 = 1) " +
            " ";

        // The where text is raw SQL and is appended last, as nothing else follows it.
        if (where != null && !where.isEmpty())
            query += " WHERE " + where;

        return query;
    }

    /**
     * Adds nothing, so the filter set is left as received.
     */
    @Override
    protected void initFilters(BZFilters filters) {

    }

}
