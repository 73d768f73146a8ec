/*
 * Base for rows of the transaction report tree, stored in the Transactions table unless a subclass
 * constructor names another. It builds the SQL condition that ties a row's children to it through
 * the date column. It also maps report filter keys to the column, table alias and label the filter
 * query uses, turning the transaction-type key into a SQL expression instead of a plain column.
 * Its OFX export, fixing and connecting methods do nothing and return zero here.
 */
package bme.database.transactionreports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.formats.ofx.OFXDocument;

public abstract class BaseTransaction<ChildrensClass extends BZNamedObjects> extends BZExpandableItem {

    /**
     * Runs before any subclass constructor, so a subclass that calls setTableName afterwards
     * replaces this name.
     */
    public BaseTransaction() {
        setTableName("Transactions");
    }

    public void putToOFXDocument(OFXDocument doc, DatabaseHelper dbHelper, BZObjectMappingListener changesListener, boolean empty_name) {
    }

    @Override
    public int getItemViewType() {
        // Uses the layout resource id as the view type, so rows sharing a layout share a view
        // type.
        return getFlexLayoutResource();
    }

    @Override
    public boolean isCheckable() {
        return false;
    }

    @Override
    public boolean getSelectAsNamedObjectOnTreeAtOnce() {
        return true;
    }

    @Override
    protected String getChildrenCondition(BZExpandableItems parentExpandableItems, String addCondition) {
        String condition;
        // A null or empty extra condition yields only the date clause; e.g. extra "X = 1" and ID 5
        // give "X = 1 AND T.Transactions_Date = 5".
        if (addCondition != null && !addCondition.equals("")) {
            condition = addCondition + " AND ";
        } else {
            condition = "";
        }
        condition += "T.Transactions_Date = " + this.getID();

        return condition;
    }

    @Override
    public boolean setupAdditionalFilter(Context context, BZFilter curr_bzFilter, BZFilters filters, BZObjects referencesObjects) {

        // Keys not matched below leave the filter unchanged, and the method returns true in every
        // case.
        if (curr_bzFilter.getKey().equals("mAccountsCurrency")) {
            curr_bzFilter.setFieldName("Currencies_ID");
            curr_bzFilter.setTableAlias("A");
            curr_bzFilter.setName(context.getString(R.string.bz_web_plan_fact_accounts_currency_name));
        } else if (curr_bzFilter.getKey().equals("mBudget")) {
            curr_bzFilter.setFieldName("Budgets_ID");
            curr_bzFilter.setTableAlias("B");
            curr_bzFilter.setName(context.getString(R.string.bz_budget));
        } else if (curr_bzFilter.getKey().equals("mBudgetType")) {
            curr_bzFilter.setFieldName("BudgetTypes_ID");
            curr_bzFilter.setTableAlias("B");
            curr_bzFilter.setName(context.getString(R.string.bz_budget_type));
        } else if (curr_bzFilter.getKey().equals("mTransactionsType_virtual")) {

            BZFilter masterBudgetFilterType = filters.getDefaultValue("masterBudgetTypeId");
            String filterString;
            // Shared transactions of another budget type are marked as types 3 and 4
            if (null != masterBudgetFilterType) {
                // The master budget type value is inserted as literal SQL text. Take a row whose
                // budget item's type differs from its budget's type, with marking on: it gets 3
                // when the master type also differs from the budget's type, and 4 when the master
                // type equals it. Every other row gets Eliminable plus one.
                filterString = " CASE" +
                        "    WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
                        "         AND BTBI.BudgetTypes_MarkSharedTransactions = 1" +
                        "        AND " + masterBudgetFilterType.getValue() + " <> B.BudgetTypes_ID" +
                        " \tTHEN 3" +
                        "   WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
                        "         AND BTBI.BudgetTypes_MarkSharedTransactions = 1" +
                        " \tTHEN 4" +
                        "\tELSE BI.BudgetItems_Eliminable + 1 END";
            } else {
                filterString = "\tBI.BudgetItems_Eliminable + 1";
            }
            curr_bzFilter.setFieldName(filterString);
            // The alias is blank because the expression names its own aliases BI, B and BTBI.
            curr_bzFilter.setTableAlias("");
            curr_bzFilter.setName(context.getString(R.string.bz_transaction_types));
        }

        return true;

    }

    public void fixTransaction(DatabaseHelper dbHelper) {
    }

    public int connectTransactions(DatabaseHelper dbHelper, boolean useExcludedBudgets) {
        return 0;
    }

    public int disconnectTransactions(DatabaseHelper dbHelper, boolean useExcludedBudgets) {
        return 0;
    }


}
