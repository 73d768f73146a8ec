/*
 * Base tree node for recurring-transaction reports that reads the PermanentTransactions table,
 * cannot be checked and is selected as a named object at once. It maps report filter keys to a SQL
 * column, table alias and localized label. It also narrows the condition for its children to rows
 * whose PermanentTransactions_Date equals this node's ID.
 */
package bme.database.transactionpermanentreports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;

public abstract class BasePermanentTransaction<ChildrensClass extends BZNamedObjects>
        extends BZExpandableItem
{
    public BasePermanentTransaction()
    {
        setTableName("PermanentTransactions");
    }

    @Override
    public boolean isCheckable()
    {
        return false;
    }

    @Override
    public boolean setupAdditionalFilter(Context context, BZFilter filter, BZFilters filters, BZObjects obj)
    {
        // Each known key is mapped to a column on an alias from the report query (A for accounts,
        // B for budgets). Unknown keys are left as they are, and the method returns true for every
        // key.
        if (filter.getKey().equals("mAccountsCurrency")) {
            filter.setFieldName("Currencies_ID");
            filter.setTableAlias("A");
            filter.setName(context.getString(R.string.bz_web_plan_fact_accounts_currency_name));
        }
        else if (filter.getKey().equals("mBudget"))
        {
            filter.setFieldName("Budgets_ID");
            filter.setTableAlias("B");
            filter.setName(context.getString(R.string.bz_budget));
        }
        else if (filter.getKey().equals("mBudgetType"))
        {
            filter.setFieldName("BudgetTypes_ID");
            filter.setTableAlias("B");
            filter.setName(context.getString(R.string.bz_budget_type));
        }
        else if (filter.getKey().equals("mTransactionsType_virtual")) {
            // The first WHEN also requires the master type to differ from the account's budget
            // type, so the second WHEN is reached only when they match. With no master default,
            // neither 3 nor 4 can occur, and the eliminable flag alone decides: a flag of 0 gives
            // 1.
            BZFilter buidgetTypeFilter = filters.getDefaultValue("masterBudgetTypeId");
            // 3 - foreign shared transaction, 4 - own shared transaction, otherwise eliminable flag + 1
            filter.setFieldName(
                    buidgetTypeFilter != null
                            ? " CASE" +
                            "    WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                            "        AND BTBI.BudgetTypes_MarkSharedTransactions = 1 " +
                            "       AND "+ buidgetTypeFilter.getValue() +" <> B.BudgetTypes_ID " +
                            "\tTHEN 3" +
                            "   WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                            "        AND BTBI.BudgetTypes_MarkSharedTransactions = 1 " +
                            "\tTHEN 4" +
                            "\tELSE BI.BudgetItems_Eliminable + 1 END"
                            : "\tBI.BudgetItems_Eliminable + 1");
            // The alias is left empty because the expression already qualifies every column with
            // BI, B or BTBI.
            filter.setTableAlias("");
            filter.setName(context.getString(R.string.bz_transaction_types));
        }
        return true;
    }

    @Override
    protected  String  getChildrenCondition(BZExpandableItems rootObject, String condition)
    {
        // Null and empty conditions are handled alike. For example, ID 5 with the condition "X"
        // gives "X AND T.PermanentTransactions_Date = 5", and a null condition gives just the date
        // term.
        if (condition == null ||
                condition.equals("")) {
            condition = "T.PermanentTransactions_Date = " + this.getID();
        }
        else {
            condition += " AND " + "T.PermanentTransactions_Date = " + this.getID();
        }
        return condition;
    }

    @Override
    public int getItemViewType() {
        // The layout resource ID doubles as the view type, so subclasses with different layouts
        // get different view types.
        return getFlexLayoutResource();
    }

    @Override
    public boolean getSelectAsNamedObjectOnTreeAtOnce() {
        return true;
    }

}
