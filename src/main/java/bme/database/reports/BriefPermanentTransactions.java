/*
 * Builds the grouped SQLite query behind the permanent transaction report and draws each group
 * row. Each result row is one permanent type within one budget. The row is placed in an active or
 * inactive section by comparing the transaction end date with today, and all amounts are converted
 * into the budget currency. The column aliases must match the read-only field map of
 * BriefPermanentTransaction, which receives each row. When a group is drawn, the item first
 * evaluates its checked children, and then its description and its income and outcome sums are
 * written into the group layout.
 */
package bme.database.reports;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.ui.view.BZAppColors;

import java.text.DecimalFormat;

public class BriefPermanentTransactions extends BZExpandableItems {
    /**
     * These section ids are written into the query as Sections_ID and compared with getSectionId
     * in BriefPermanentTransaction.getChildrenCondition, so both sides depend on these values. The
     * lower value also sorts first.
     */
    public static int MODE_ACTIVE = 1;
    public static int MODE_INACTIVE = 2;

    public BriefPermanentTransactions() {
        super();

        setTableName("PermanentTypes");
    }

    @Override
    protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable editable, String groupCondition,
                                    String havingCondition) {
        Context context = databaseHelper.getContext();

        // Localized section titles are placed inside single quotes in the query and returned as
        // Sections_Name.
        CharSequence sectionActive = context.getText(R.string.tab_permanent_transaction_active);
        CharSequence sectionInActive = context.getText(R.string.tab_permanent_transaction_inactive);

        // Each detail amount is converted as currency value × transaction rate × account currency
        // rate ÷ budget currency rate, with a missing currency rate taken as 1; for example 10 × 2
        // × 3 ÷ 1.5 = 40. The income and outcome sums take (1 - eliminable) times the positive or
        // negative amounts. The eliminable maximum takes the eliminable share of the absolute
        // amount, and the max value takes the largest absolute amount. The max income never falls
        // below 0 and the min outcome never rises above 0, because the other rows contribute 0.
        String selectQuery = "SELECT " +
                "\tCASE " +
                "\t\tWHEN PT.PermanentTransactions_EndDate >= strftime( '%Y%m%d', 'now', 'localtime') " +
                "\t\tTHEN " + MODE_ACTIVE +
                "\t\tELSE " + MODE_INACTIVE +
                "\tEND As Sections_ID, " +
                "\tCASE " +
                "\t\tWHEN PT.PermanentTransactions_EndDate >= strftime( '%Y%m%d', 'now', 'localtime') " +
                "\t\tTHEN '" + sectionActive.toString() + "'" +
                "\t\tELSE '" + sectionInActive.toString() + "'" +
                "\tEND As Sections_Name, " +

                " PTS.PermanentTypes_ID, " +
                " PTS.PermanentTypes_Name, " +
                "  PTS.PermanentTypes_Days, " +
                "  PTS.PermanentTypes_Months, " +
                " PTS.PermanentTypes_WeekDays, " +
                " B.Budgets_ID, " +
                " B.Budgets_Name, " +
                " CB.Currencies_ID, " +
                " CB.Currencies_Name, " +
                " COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) AS Currencies_Rate, " +

                " SUM( " +
                "\tCASE " +
                "\t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                "\t\tTHEN (1 - BI.BudgetItems_Eliminable) * PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                "\t\tELSE 0 " +
                "\tEND ) AS PermanentTypes_IncomeValue, " +
                " SUM( " +
                "\tCASE " +
                "\t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) < 0 " +
                "\t\tTHEN (1 - BI.BudgetItems_Eliminable) * PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                "\t\tELSE 0 " +
                "\tEND ) AS PermanentTypes_OutcomeValue, " +

                " MAX( " +
                "\tCASE " +
                "\t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                "\t\tTHEN (BI.BudgetItems_Eliminable) * PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                "\t\tELSE (- BI.BudgetItems_Eliminable) * PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                "\tEND ) AS PermanentTypes_MaxEliminableValue, " +

                " MAX( " +
                "\tCASE " +
                "\t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                "\t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                "\t\tELSE - PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                "\tEND ) AS PermanentTypes_MaxValue, " +

                " MAX( " +
                "\tCASE " +
                "\t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                "\t\tTHEN (1 - BI.BudgetItems_Eliminable) * PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                "\t\tELSE 0 " +
                "\tEND ) AS PermanentTypes_MaxIncomeValue, " +
                " MIN( " +
                "\tCASE " +
                "\t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) < 0 " +
                "\t\tTHEN (1 - BI.BudgetItems_Eliminable) * PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                "\t\tELSE 0 " +
                "\tEND ) AS PermanentTypes_MinOutcomeValue " +

                " FROM PermanentTransactions PT " +
                " \t\tJOIN PermanentTypes PTS ON (PTS.PermanentTypes_ID = PT.PermanentTypes_ID)" +
                " JOIN Accounts A" +
                "    ON (A.Accounts_ID = PT.Accounts_ID)" +
                " JOIN Currencies C" +
                "  ON (C.Currencies_ID = A.Currencies_ID)" +
                " JOIN Budgets B" +
                " \t   ON (B.Budgets_ID = A.Budgets_ID)" +
                "\tJOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID)" +

                "  JOIN PermanentTransactionDetails PTD" +
                " \t\tON (PTD.PermanentTransactions_ID = PT.PermanentTransactions_ID)" +
                " LEFT JOIN Projects P" +
                " \t\tON (P.Projects_ID = PTD.Projects_ID)" +
                " LEFT JOIN BudgetItems BI" +
                " \t\tON (BI.BudgetItems_ID = PTD.BudgetItems_ID)" +
                " LEFT JOIN Units U" +
                " \t\tON (U.Units_ID = PTD.Units_ID)" +
                " LEFT JOIN Contractors CS" +
                "\t\tON (CS.Contractors_ID = PT.Contractors_ID)";

        // Если задан критерий отбора, то добавим его к запросу
        if (havingCondition != null && !havingCondition.isEmpty())
            selectQuery += " WHERE " + havingCondition;

        // Positions 1 and 2 group by the computed section id and name. A type and budget can
        // therefore appear in both sections when it has both current and ended transactions. Only
        // types with at least one transaction that has details appear, because those joins are
        // inner. The incoming condition was applied as WHERE above, before grouping, so it filters
        // detail rows rather than groups.
        selectQuery += "" +
                " GROUP BY" +
                "    1" +
                ", 2" +
                ", \tPTS.PermanentTypes_ID" +
                ",\tPTS.PermanentTypes_Name" +
                ",\tPTS.PermanentTypes_Days" +
                ",\tPTS.PermanentTypes_Months" +
                "  " +
                " , B.Budgets_ID" +
                " ,   B.Budgets_Name" +
                " ,   CB.Currencies_ID" +
                " ,   CB.Currencies_Name ";

        // Sorting by column 1 lists section 1 before section 2, and then lists types with larger
        // month and day counts first.
        selectQuery += " ORDER BY" +
                "   1" +
                ",   PTS.PermanentTypes_Months DESC" +
                ",   PTS.PermanentTypes_Days DESC";

        return selectQuery;
    }

    @Override
    public void onReadyGetCondition(StringBuilder filter, BZFilters filters) {
        // Отбор по типу бюджета
        long budgetTypeId = getMasterId();
        if (budgetTypeId > 0) {
            if (filter.length() > 0) filter.append(" AND ");
            filter.append("B.BudgetTypes_ID = ").append(budgetTypeId);
        }
    }

    @Override
    public void setupGroupViewItem(BZExpandableListAdapter expandableListAdapter, int groupPosition, View convertView, BZNamedObject item, int position) {
        // Стандартная настройка
        super.setupGroupViewItem(expandableListAdapter, groupPosition, convertView, item, position);

        // Расстановка значений
        DecimalFormat df = expandableListAdapter.getMoneyFormat();
        BriefPermanentTransaction briefPermanentTransaction = (BriefPermanentTransaction) item;
        // Must run before the value getters below, which read the checked totals whenever some
        // children are checked.
        briefPermanentTransaction.evaluateCheckedValues();

        TextView tv = (TextView) convertView.findViewById(R.id.group_desc);
        // The description is the budget name and the currency name, separated by a comma.
        tv.setText(briefPermanentTransaction.getDescription());
        tv.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);

        tv = (TextView) convertView.findViewById(R.id.textViewOutcomeValue);
        tv.setText(df.format(briefPermanentTransaction.getOutcomeValue()));
        tv.setTextColor(BZAppColors.OUTCOME_TEXT_COLOR);

        tv = (TextView) convertView.findViewById(R.id.textViewIncomeValue);
        tv.setText(df.format(briefPermanentTransaction.getIncomeValue()));
        tv.setTextColor(BZAppColors.INCOME_TEXT_COLOR);
    }

    @Override
    public int getGroupViewItemResource() {
        return R.layout.permanent_transactions_group;
    }

    @Override
    public int getTitleId() {
        return R.string.bz_permanent_types;
    }

    @Override
    protected String getTableAliasForField(String fieldName) {
        return "PT";
    }
}
