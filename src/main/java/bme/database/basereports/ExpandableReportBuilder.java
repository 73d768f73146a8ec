/*
 * Builds SQL fragments for one level of an expandable report, and for an optional nested second
 * level, from a report type and a currency mode. setMode fills the column names, join clause,
 * hierarchy table and currency multiplier, and setTablePrefix supplies the alias base. Callers
 * then read the select list, the ORDER BY list, the joins, the value field and the currency
 * expression, and those getters take the attached child level into account. setMode must run
 * before any generation, because the generators call isEmpty on fields it assigns.
 */
package bme.database.basereports;

import biz.velrilix.budgetlib.R;

public class ExpandableReportBuilder {

    /**
     * addAsName appends this text plus a suffix, so prefix "L1_" gives aliases like "L1__ID"; a
     * null prefix prints as "null".
     */
    private String mTablePrefix;
    private String mValueField;
    /**
     * SQL appended after the value field, starting with " * " when amounts are converted, or a
     * single space when they are not.
     */
    private String mCurrencyExpression;
    private String mJoin;
    private String mJoinFieldsPrefix;
    private String mFieldsPrefix;
    private String mIdField;
    private String mNameField;
    /**
     * Hierarchical table read by getTreeQuery; an empty value marks a flat level.
     */
    private String mTreeFrom;
    private String mParentIdField;
    /**
     * Alias for icon columns when they come from a table other than the level's own, as with
     * transaction reports reading account icons.
     */
    private String mIconFieldsPrefix;
    private String mIconField;
    private String mIconColorField;
    /**
     * Each value starts with a space, so it lands right after the comma in generated lists.
     */
    private String mCurrenciesIdField;
    /**
     * Optional child level whose columns follow this level's in the select and ORDER BY lists.
     */
    private ExpandableReportBuilder mSecondaryLevelBuilder;

    /**
     * Runs two independent chains. The first picks the currency column and multiplier, and the two
     * CAST_TO_REPORT_CURRENCY modes win there over any report type. The second picks alias,
     * columns and join by report type. Icon, tree and parent fields are cleared first; other
     * fields keep earlier values when no branch of the second chain matches.
     */
    public void setMode(int pReportType, CurrencyMode pCurrencyMode) {
        mIconFieldsPrefix = "";
        mIconField = "";
        mIconColorField = "";
        mTreeFrom = "";
        mParentIdField = "";

        // В зависимости от режима, умножаем стоимость на коэффициент пересчёта
        if (pCurrencyMode == CurrencyMode.CAST_TO_REPORT_CURRENCY_TRANSACTIONS_RATE) {

            mCurrenciesIdField = " CR.Currencies_ID";

            // The first matching WHEN wins, so an amount already in both the report and the
            // account currency uses its stored rate before the cross-rate in ELSE, and the
            // zero-rate branch comes before any division by CR.Currencies_Rate.
            mCurrencyExpression = " * " +

                    "\t\t\t\tCASE " +

                    "\t\t\t\t\tWHEN T.Currencies_ID = CR.Currencies_ID AND T.Currencies_ID = A.Currencies_ID" +
                    "\t\t\t\t\tTHEN T.Transactions_CurrencyRate" +

                    "\t\t\t\t\tWHEN T.Currencies_ID = CR.Currencies_ID " +
                    "\t\t\t\t\tTHEN 1 " +


                    "\t\t\t\t\tWHEN T.Currencies_ID = T2.Currencies_ID AND A2.Currencies_ID = CR.Currencies_ID " +
                    "\t\t\t\t\tTHEN T2.Transactions_CurrencyRate" +

                    "\t\t\t\t\tWHEN CR.Currencies_Rate = 0 " +
                    "\t\t\t\t\tTHEN 0 " +

                    "\t\t\t\t\tWHEN T.Currencies_ID = A.Currencies_ID AND T.Currencies_ID = T2.Currencies_ID" +
                    "\t\t\t\t\tTHEN T2.Transactions_CurrencyRate * C2.Currencies_Rate / CR.Currencies_Rate " +

                    "\t\t\t\t\tELSE T.Transactions_CurrencyRate * C.Currencies_Rate / CR.Currencies_Rate  " +
                    "\t\t\t\tEND ";


        } else if (pCurrencyMode == CurrencyMode.CAST_TO_REPORT_CURRENCY_CURRENT_RATE) {

            mCurrenciesIdField = " CR.Currencies_ID";

            // In ELSE, the transaction rate 1, C rate 90 and report rate 1 give 1 * 90 / 1 = 90; a
            // report rate of 0 gives 0 instead.
            mCurrencyExpression = " * "
                    + "\t\t\t\tCASE "
                    + "\t\t\t\t\tWHEN C.Currencies_ID = CR.Currencies_ID"
                    + "\t\t\t\t\tTHEN T.Transactions_CurrencyRate"

                    + "\t\t\t\t\tWHEN CR.Currencies_Rate = 0 "
                    + "\t\t\t\t\tTHEN 0 "

                    + "\t\t\t\t\tELSE T.Transactions_CurrencyRate * C.Currencies_Rate / CR.Currencies_Rate  "
                    + "\t\t\t\tEND ";

        } else if (pReportType == R.string.bz_budgets) { // Отчёт по бюджетам

            // Reached only when the currency mode is neither CAST_TO_REPORT_CURRENCY value, so
            // budget reports then convert through the CB rate into each budget's currency.
            mCurrenciesIdField = " B.Currencies_ID";

            mCurrencyExpression = " * "

                    + "\t\t\t\tCASE "

                    + "\t\t\t\t\tWHEN T.Currencies_ID = B.Currencies_ID AND T.Currencies_ID = A.Currencies_ID"
                    + "\t\t\t\t\tTHEN T.Transactions_CurrencyRate"

                    + "\t\t\t\t\tWHEN T.Currencies_ID = B.Currencies_ID "
                    + "\t\t\t\t\tTHEN 1 "

                    + "\t\t\t\t\tWHEN CB.Currencies_Rate = 0 "
                    + "\t\t\t\t\tTHEN 0 "

                    + "\t\t\t\t\tELSE T.Transactions_CurrencyRate * C.Currencies_Rate / CB.Currencies_Rate  "
                    + "\t\t\t\tEND ";


        } else if (pReportType == R.string.bz_accounts) {
            // Для отчёта по Счетам пересчёт на валюту режима не нужен
            mCurrenciesIdField = " A.Currencies_ID";
            mCurrencyExpression = " * T.Transactions_CurrencyRate";


        } else if (pReportType == R.string.bz_currencies) { // Отчёт по валютам
            mCurrenciesIdField = " A.Currencies_ID";
            mCurrencyExpression = " * T.Transactions_CurrencyRate";
        } else if (pReportType == R.string.tab_planfact_days
                || pReportType == R.string.tab_planfact_weeks
                || pReportType == R.string.tab_planfact_months
                || pReportType == R.string.tab_planfact_quarters
                || pReportType == R.string.tab_planfact_six_months
                || pReportType == R.string.tab_planfact_years
        ) { // Отчёты по План-фактам

            mCurrenciesIdField = " B.Currencies_ID";

            mCurrencyExpression = " * "

                    + "\t\t\t\tCASE "

                    + "\t\t\t\t\tWHEN T.Currencies_ID = B.Currencies_ID AND T.Currencies_ID = A.Currencies_ID"
                    + "\t\t\t\t\tTHEN T.Transactions_CurrencyRate"

                    + "\t\t\t\t\tWHEN T.Currencies_ID = B.Currencies_ID "
                    + "\t\t\t\t\tTHEN 1 "

                    + "\t\t\t\t\tWHEN CB.Currencies_Rate = 0 "
                    + "\t\t\t\t\tTHEN 0 "

                    + "\t\t\t\t\tELSE T.Transactions_CurrencyRate * C.Currencies_Rate / CB.Currencies_Rate  "
                    + "\t\t\t\tEND ";

        } else { // Все остальные отчёты - в валюте транзакции, без пересчёта

            mCurrenciesIdField = " T.Currencies_ID";
            // A single space, so appending it after the value field leaves the SQL unchanged.
            mCurrencyExpression = " ";

        }

        //
        //  Поле с исходной суммой в валюте счёта берём здесь
        //
        mValueField = "TD.TransactionDetails_CurrencyValue";


        //
        //  Поля уровня отчёта
        //
        if (pReportType == R.string.bz_budgets) { // Отчёт по бюджетам
            mFieldsPrefix = "B.";
            mIdField = "Budgets_ID";
            mNameField = "Budgets_Name";
            mJoinFieldsPrefix = "";
            mJoin = "";
            mIconField = "Budgets_Icon";
            mIconColorField = "Budgets_IconColor";

        } else if (pReportType == R.string.bz_budget_types) { // Отчёт по типам бюджетов
            // Budget types are reached through the budget row, hence the join prefix B. and the
            // join on BudgetTypes_ID.
            mFieldsPrefix = "BT.";
            mIdField = "BudgetTypes_ID";
            mNameField = "BudgetTypes_Name";
            mJoinFieldsPrefix = "B.";
            mJoin = "\t\tJOIN BudgetTypes BT ON (B.BudgetTypes_ID = BT.BudgetTypes_ID) ";

        } else if (pReportType == R.string.bz_accounts) { // Отчёт по счетам
            mFieldsPrefix = "A.";
            mIdField = "Accounts_ID";
            mNameField = "Accounts_Name";
            mJoinFieldsPrefix = "";
            mJoin = "";
            mIconField = "Accounts_Icon";
            mIconColorField = "Accounts_IconColor";

        } else if (pReportType == R.string.bz_currencies) { // Отчёт по валютам
            mFieldsPrefix = "C.";
            mIdField = "Currencies_ID";
            mNameField = "Currencies_Name";
            mJoinFieldsPrefix = "";
            mJoin = "";

        } else if (pReportType == R.string.bz_budget_items) { // Отчёт по статьям бюджетов
            mFieldsPrefix = "BI.";
            mIdField = "BudgetItems_ID";
            mNameField = "BudgetItems_Name";
            mJoinFieldsPrefix = "";
            mJoin = "";
            mTreeFrom = "BudgetItems";
            mParentIdField = "Parent_ID";

        } else if (pReportType == R.string.bz_projects) { // Отчёт по проектам
            mFieldsPrefix = "P.";
            mIdField = "Projects_ID";
            mNameField = "Projects_Name";
            mJoinFieldsPrefix = "TD.";
            mJoin = "  JOIN Projects P ON (TD.Projects_ID = P.Projects_ID)";
            mTreeFrom = "Projects";
            mParentIdField = "Parent_ID";

        } else if (pReportType == R.string.bz_contractors) { // Отчёт по контрагентам
            mFieldsPrefix = "CS.";
            mIdField = "Contractors_ID";
            mNameField = "Contractors_Name";
            mJoinFieldsPrefix = "T.";
            mJoin = "  JOIN Contractors CS ON (T.Contractors_ID = CS.Contractors_ID)";
            mTreeFrom = "Contractors";
            mParentIdField = "Parent_ID";

        } else if (pReportType == R.string.bz_locations) { // Отчёт по местам
            mFieldsPrefix = "L.";
            mIdField = "Locations_ID";
            mNameField = "Locations_Name";
            mJoinFieldsPrefix = "T.";
            mJoin = "  JOIN Locations L ON (T.Locations_ID = L.Locations_ID)";
            mTreeFrom = "Locations";
            mParentIdField = "Parent_ID";

        } else if (pReportType == R.string.bz_units) { // Отчёт по единицам измерения
            mFieldsPrefix = "U.";
            mIdField = "Units_ID";
            mNameField = "Units_Name";
            mJoinFieldsPrefix = "TD.";
            mJoin = "\t\tJOIN Units U ON (TD.Units_ID = U.Units_ID)";
            mTreeFrom = "Units";
            mParentIdField = "Parent_ID";

        } else if (pReportType == R.string.bz_transactions) { // Отчёт по операциям
            // Groups by period rows from the Periods alias, while the icons come from the account
            // through mIconFieldsPrefix.
            mFieldsPrefix = "Periods.";
            mIdField = "RangeID";
            mNameField = "RangeStart";
            mJoinFieldsPrefix = "";
            mJoin = "";
            mIconFieldsPrefix = "A.";
            mIconField = "Accounts_Icon";
            mIconColorField = "Accounts_IconColor";
            // mParentIdField не заполняем
        } else if (pReportType == R.string.tab_planfact_days
                || pReportType == R.string.tab_planfact_weeks
                || pReportType == R.string.tab_planfact_months
                || pReportType == R.string.tab_planfact_quarters
                || pReportType == R.string.tab_planfact_six_months
                || pReportType == R.string.tab_planfact_years
        ) { // Отчёты по План-фактам
            mFieldsPrefix = "Periods.";
            mIdField = "RangeID";
            // RangeID serves as both id and name here, and the icon fields stay empty, so addField
            // leaves them out.
            mNameField = "RangeID";
            mJoinFieldsPrefix = "";
            mJoin = "";
        }
    }

    /**
     * The prefix argument is never read, so the alias is always this builder's mTablePrefix plus
     * the suffix.
     */
    private void addAsName(StringBuilder pStringBuilder, String pPrefix,
                           String pSuffix) {
        pStringBuilder.append(" AS ");
        pStringBuilder.append(mTablePrefix);
        pStringBuilder.append(pSuffix);
    }


    /**
     * Skips null or empty names, so optional columns drop out. A comma is added only when the
     * builder already holds text, which also lets the child level continue the parent's list.
     */
    private void addField(StringBuilder pStringBuilder, String pPrefix, String pName, boolean pAddAs,
                          String pAsSuffix) {
        if (pName != null && !pName.isEmpty()) {
            if (pStringBuilder.length() > 0) {
                pStringBuilder.append(",");
            }
            pStringBuilder.append(pPrefix);
            pStringBuilder.append(pName);
            if (pAddAs) {
                addAsName(pStringBuilder, mTablePrefix, pAsSuffix);
            }
        }

    }

    /**
     * Generates this level's columns and then one child level's columns into a single list. With
     * budgets mode, prefix "L1_" and pAddAs true, the list starts "B.Budgets_ID AS
     * L1__ID,B.Budgets_Name AS L1__Name,0 AS L1__Parent_ID".
     */
    public String getSelectQueryStatement(boolean pAddAs) {
        StringBuilder selectStatementBuilder = new StringBuilder();
        generateSelectQueryStatement(selectStatementBuilder, pAddAs);
        if (mSecondaryLevelBuilder != null) {
            mSecondaryLevelBuilder.generateSelectQueryStatement(selectStatementBuilder, pAddAs);
        }
        return selectStatementBuilder.toString();
    }

    private void generateSelectQueryStatement(StringBuilder pStringBuilder, boolean pAddAs) {
        addField(pStringBuilder, mFieldsPrefix, mIdField, pAddAs, "_ID");
        addField(pStringBuilder, mFieldsPrefix, mNameField, pAddAs, "_Name");

        // Flat levels get a literal 0 only in aliased form, so aliased lists always carry a
        // _Parent_ID column; unaliased lists omit it.
        if (mParentIdField.isEmpty()) {
            if (pAddAs)
                addField(pStringBuilder, "", "0", pAddAs, "_Parent_ID");
        } else {
            addField(pStringBuilder, mFieldsPrefix, mParentIdField, pAddAs, "_Parent_ID");
        }
        if (mIconFieldsPrefix.isEmpty()) {
            addField(pStringBuilder, mFieldsPrefix, mIconField, pAddAs, "_Icon");
            addField(pStringBuilder, mFieldsPrefix, mIconColorField, pAddAs, "_IconColor");
        } else {
            addField(pStringBuilder, mIconFieldsPrefix, mIconField, pAddAs, "_Icon");
            addField(pStringBuilder, mIconFieldsPrefix, mIconColorField, pAddAs, "_IconColor");
        }
        addField(pStringBuilder, "", mCurrenciesIdField, pAddAs, "_Currencies_ID");

    }

    /**
     * Orders by name and then currency, then recurses into the child, so child columns come after
     * the parent's.
     */
    private void generateOrderByStatement(StringBuilder pStringBuilder) {

        addField(pStringBuilder, mFieldsPrefix, mNameField, false, "");
        addField(pStringBuilder, "", mCurrenciesIdField, false, "");

        if (mSecondaryLevelBuilder != null) {
            mSecondaryLevelBuilder.generateOrderByStatement(pStringBuilder);
        }
    }

    public String getOrderByStatement() {
        StringBuilder orderByStatementBuilder = new StringBuilder();
        generateOrderByStatement(orderByStatementBuilder);
        if (mSecondaryLevelBuilder != null) {
            mSecondaryLevelBuilder.generateOrderByStatement(orderByStatementBuilder);
        }
        return orderByStatementBuilder.toString();
    }


    public String getTablePrefix() {
        return mTablePrefix;
    }

    public void setTablePrefix(String tablePrefix) {
        this.mTablePrefix = tablePrefix;
    }

    /**
     * With a child attached, the child's value field and currency expression replace this level's;
     * both getters look only one level down.
     */
    public String getValueField() {
        return (mSecondaryLevelBuilder != null)
                ? mSecondaryLevelBuilder.mValueField
                : mValueField;
    }

    public String getCurrencyExpression() {
        return (mSecondaryLevelBuilder != null)
                ? mSecondaryLevelBuilder.mCurrencyExpression
                : mCurrencyExpression;
    }

    /**
     * Joins the child's clause recursively after this level's, with a space between them, so an
     * empty join adds only spacing.
     */
    public String getJoin() {
        String join = mJoin;
        if (mSecondaryLevelBuilder != null) {
            join = join.concat(" ").concat(mSecondaryLevelBuilder.getJoin());
        }
        return join;
    }

    public String getTreeFrom() {
        return mTreeFrom;
    }

    public String getJoinFieldsPrefix() {
        return mJoinFieldsPrefix;
    }

    public String getFieldsPrefix() {
        return mFieldsPrefix;
    }

    public String getIdField() {
        return mIdField;
    }


    /**
     * Reuses an existing child instead of replacing it, and sets its prefix and then its mode.
     * detachSecondaryLevel returns every getter to single-level output.
     */
    public void attachSecondaryLevel(int pReportType, String pTablePrefix, CurrencyMode pCurrencyMode) {
        if (mSecondaryLevelBuilder == null) {
            mSecondaryLevelBuilder = new ExpandableReportBuilder();
        }
        mSecondaryLevelBuilder.setTablePrefix(pTablePrefix);
        mSecondaryLevelBuilder.setMode(pReportType, pCurrencyMode);
    }

    public void detachSecondaryLevel() {
        mSecondaryLevelBuilder = null;
    }


    /**
     * For Projects this selects Projects_ID AS Id, Parent_ID and Projects_Name AS Name from
     * Projects where Projects_IsParent = 1.
     */
    public String getTreeQuery() {

        // Запрос дерева строится только для иерархических справочников
        if (!mTreeFrom.isEmpty()) {
            return " SELECT T." + mIdField + " AS Id, " +
                    "       T.Parent_ID, " +
                    "        T." + mNameField + " AS Name   " +
                    "FROM " + mTreeFrom + " T " +
                    "  WHERE T." + mTreeFrom + "_IsParent = 1";
        } else {
            return "";
        }
    }

    public String getCurrenciesIdField() {
        return mCurrenciesIdField;
    }

    public ExpandableReportBuilder getSecondaryLevelBuilder() {
        return mSecondaryLevelBuilder;
    }


    /**
     * setMode tests only the two CAST_TO_REPORT_CURRENCY values; the other two fall through to the
     * per-report-type currency rules.
     */
    public enum CurrencyMode {
        CAST_TO_BUDGET_CURRENCY_FOR_BUDGET_MODE,
        CAST_TO_REPORT_CURRENCY_TRANSACTIONS_RATE,
        CAST_TO_REPORT_CURRENCY_CURRENT_RATE,
        DO_NOT_CAST
    }

}
