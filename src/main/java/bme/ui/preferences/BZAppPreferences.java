/*
 * Keeps a process-wide, lazily filled cache of display and report settings read through
 * AppPreferences. Each getter checks its own static field, loads the value from AppPreferences
 * with the given Context only when the field is null, stores it, and returns the stored value. A
 * null field therefore means "not loaded yet". onSharedPreferenceChanged sets every cached field
 * back to null, so the next call to any getter reads the current stored setting again. No call
 * order is required: any getter may be called first.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;

public class BZAppPreferences {

    /**
     * Public and mutable, with no lazy loading. onSharedPreferenceChanged does not reset it, so a
     * value assigned here stays until the process ends.
     */
    public static int CURRENCY_RATE_SIGNIFICANT_DIGITS = 10;

    /**
     * Each field below caches the result of one getter. They are boxed types so that null can mean
     * "not loaded", which a primitive boolean could not express.
     */
    private static Boolean TRANSACTIONS_SHOW_ACCOUNTS_NAME;
    /**
     * One DecimalFormat instance is handed to every caller until the next reset. A change any
     * caller makes to it is seen by all others.
     */
    private static DecimalFormat MONEY_FORMAT;
    private static Boolean REPORT_SUMMARY_ACTUAL_VISIBLE;
    private static Boolean REPORT_SUMMARY_PLAN_VISIBLE;
    private static Boolean REPORT_SUMMARY_FUTURE_PLAN_VISIBLE;
    private static Boolean REPORT_SUMMARY_TRANSVERS_VISIBLE;
    private static Boolean REPORT_SUMMARY_EXCLUDED_VISIBLE;
    private static Boolean REPORT_SUMMARY_FOREIGN_VISIBLE;
    private static Boolean REPORT_SUMMARY_SHOW_BALANCE_AHEAD;
    private static Boolean REPORT_SUMMARY_AVAILABLE_BALANCE_INDICATOR_VISIBLE;
    private static Boolean REPORT_SUMMARY_PLAN_VS_ACTUALS_INDICATOR_VISIBLE;
    private static Boolean REPORT_TRANSACTIONTOTAL_ACTUAL_VISIBLE;
    private static Boolean REPORT_TRANSACTIONTOTAL_PLAN_VISIBLE;
    private static Boolean REPORT_TRANSACTIONTOTAL_TRANSVERS_VISIBLE;
    private static Boolean REPORT_TRANSACTIONTOTAL_EXCLUDED_VISIBLE;
    private static Boolean REPORT_TRANSACTIONTOTAL_FOREIGN_VISIBLE;
    private static Boolean REPORT_PLANFACT_PLAN_VS_ACTUALS_INDICATOR_VISIBLE;
    private static Boolean REPORT_PLANFACTTOTALS_PLAN_VS_ACTUALS_INDICATOR_VISIBLE;
    private static String ACTION_BUTTON_ANIMATION;
    private static Boolean ACTION_BUTTON_SHOW_ON_SCROLLING_UP;
    private static String INTERFACE;
    private static Boolean HEADINGS_COLORED;
    private static Boolean GROUPS_BOLD;
    private static Boolean GROUPS_ITALIC;
    private static Boolean GROUPS_ITEMS_OFFSET;
    private static Boolean GROUPS_IS_VISIBLE_FOR_TRANSACTIONS;
    private static Boolean GROUPS_IS_EXPANDED_AT_OPENING;

    /**
     * Lazy-load pattern shared by every getter in this class. The first call reads AppPreferences
     * and stores the result. Later calls return the stored value and never use their Context
     * argument. Example: the first call loads true, a second call with another Context still
     * returns true, and after onSharedPreferenceChanged the next call reads AppPreferences again.
     * If AppPreferences returns null, the field stays null and every call queries it again.
     */
    public static Boolean getReportSummaryActualVisible(Context context) {

        if (REPORT_SUMMARY_ACTUAL_VISIBLE == null)
            REPORT_SUMMARY_ACTUAL_VISIBLE = AppPreferences.getReportSummaryActualVisible(context);

        return REPORT_SUMMARY_ACTUAL_VISIBLE;
    }

    public static Boolean getReportSummaryPlanVisible(Context context) {

        if (REPORT_SUMMARY_PLAN_VISIBLE == null)
            REPORT_SUMMARY_PLAN_VISIBLE = AppPreferences.getReportSummaryPlanVisible(context);

        return REPORT_SUMMARY_PLAN_VISIBLE;
    }

    public static Boolean getReportSummaryFuturePlanVisible(Context context) {

        if (REPORT_SUMMARY_FUTURE_PLAN_VISIBLE == null)
            REPORT_SUMMARY_FUTURE_PLAN_VISIBLE = AppPreferences
                    .getReportSummaryFuturePlanVisible(context);

        return REPORT_SUMMARY_FUTURE_PLAN_VISIBLE;
    }

    public static Boolean getReportSummaryExcludedVisible(Context context) {

        if (REPORT_SUMMARY_EXCLUDED_VISIBLE == null)
            REPORT_SUMMARY_EXCLUDED_VISIBLE = AppPreferences
                    .getReportSummaryExcludedVisible(context);

        return REPORT_SUMMARY_EXCLUDED_VISIBLE;
    }

    public static Boolean getReportSummaryForeignVisible(Context context) {

        if (REPORT_SUMMARY_FOREIGN_VISIBLE == null)
            REPORT_SUMMARY_FOREIGN_VISIBLE = AppPreferences.getReportSummaryForeignVisible(context);

        return REPORT_SUMMARY_FOREIGN_VISIBLE;
    }

    /**
     * The cache field is named TRANSVERS, but it serves this Transfers getter.
     * onSharedPreferenceChanged resets it under the same name.
     */
    public static Boolean getReportSummaryTransfersVisible(Context context) {

        if (REPORT_SUMMARY_TRANSVERS_VISIBLE == null)
            REPORT_SUMMARY_TRANSVERS_VISIBLE = AppPreferences
                    .getReportSummaryTransfersVisible(context);

        return REPORT_SUMMARY_TRANSVERS_VISIBLE;
    }

    public static Boolean getReportSummaryShowBalanceAhead(Context context) {

        if (REPORT_SUMMARY_SHOW_BALANCE_AHEAD == null)
            REPORT_SUMMARY_SHOW_BALANCE_AHEAD = AppPreferences
                    .getReportSummaryShowBalanceAhead(context);

        return REPORT_SUMMARY_SHOW_BALANCE_AHEAD;
    }

    public static Boolean getReportSummaryAvailableBalanceIndicatorVisible(Context context) {

        if (REPORT_SUMMARY_AVAILABLE_BALANCE_INDICATOR_VISIBLE == null)
            REPORT_SUMMARY_AVAILABLE_BALANCE_INDICATOR_VISIBLE = AppPreferences
                    .getReportSummaryAvailableBalanceIndicatorVisible(context);

        return REPORT_SUMMARY_AVAILABLE_BALANCE_INDICATOR_VISIBLE;
    }

    public static Boolean getReportSummaryPlanActualsIndicatorVisible(Context context) {

        if (REPORT_SUMMARY_PLAN_VS_ACTUALS_INDICATOR_VISIBLE == null)
            REPORT_SUMMARY_PLAN_VS_ACTUALS_INDICATOR_VISIBLE = AppPreferences
                    .getReportSummaryPlanActualsIndicatorVisible(context);

        return REPORT_SUMMARY_PLAN_VS_ACTUALS_INDICATOR_VISIBLE;
    }

    public static Boolean getReportTransactionTotalActualVisible(Context context) {

        if (REPORT_TRANSACTIONTOTAL_ACTUAL_VISIBLE == null)
            REPORT_TRANSACTIONTOTAL_ACTUAL_VISIBLE = AppPreferences
                    .getReportTransactionTotalActualVisible(context);

        return REPORT_TRANSACTIONTOTAL_ACTUAL_VISIBLE;
    }

    public static Boolean getReportTransactionTotalPlanVisible(Context context) {

        if (REPORT_TRANSACTIONTOTAL_PLAN_VISIBLE == null)
            REPORT_TRANSACTIONTOTAL_PLAN_VISIBLE = AppPreferences
                    .getReportTransactionTotalPlanVisible(context);

        return REPORT_TRANSACTIONTOTAL_PLAN_VISIBLE;
    }

    public static Boolean getReportTransactionTotalExcludedVisible(Context context) {

        if (REPORT_TRANSACTIONTOTAL_EXCLUDED_VISIBLE == null)
            REPORT_TRANSACTIONTOTAL_EXCLUDED_VISIBLE = AppPreferences
                    .getReportTransactionTotalExcludedVisible(context);

        return REPORT_TRANSACTIONTOTAL_EXCLUDED_VISIBLE;
    }

    public static Boolean getReportTransactionTotalForeignVisible(Context context) {

        if (REPORT_TRANSACTIONTOTAL_FOREIGN_VISIBLE == null)
            REPORT_TRANSACTIONTOTAL_FOREIGN_VISIBLE = AppPreferences
                    .getReportTransactionTotalForeignVisible(context);

        return REPORT_TRANSACTIONTOTAL_FOREIGN_VISIBLE;
    }

    public static Boolean getReportTransactionTotalTransfersVisible(Context context) {

        if (REPORT_TRANSACTIONTOTAL_TRANSVERS_VISIBLE == null)
            REPORT_TRANSACTIONTOTAL_TRANSVERS_VISIBLE = AppPreferences
                    .getReportTransactionTotalTransfersVisible(context);

        return REPORT_TRANSACTIONTOTAL_TRANSVERS_VISIBLE;
    }

    /**
     * The AppPreferences method called here is spelled getReportPlaFact...; that spelling is the
     * name to use when following this value to its source.
     */
    public static Boolean getReportPlanFactPlanActualsIndicatorVisible(Context context) {

        if (REPORT_PLANFACT_PLAN_VS_ACTUALS_INDICATOR_VISIBLE == null)
            REPORT_PLANFACT_PLAN_VS_ACTUALS_INDICATOR_VISIBLE = AppPreferences
                    .getReportPlaFactPlanActualsIndicatorVisible(context);

        return REPORT_PLANFACT_PLAN_VS_ACTUALS_INDICATOR_VISIBLE;
    }

    /**
     * Kept in its own field, separate from the plan-fact flag above, so the two values load and
     * reset independently.
     */
    public static Boolean getReportPlanFactTotalsPlanActualsIndicatorVisible(Context context) {

        if (REPORT_PLANFACTTOTALS_PLAN_VS_ACTUALS_INDICATOR_VISIBLE == null)
            REPORT_PLANFACTTOTALS_PLAN_VS_ACTUALS_INDICATOR_VISIBLE = AppPreferences
                    .getReportPlaFactTotalsPlanActualsIndicatorVisible(context);

        return REPORT_PLANFACTTOTALS_PLAN_VS_ACTUALS_INDICATOR_VISIBLE;
    }

    /**
     * The cache field name uses the plural Accounts; the AppPreferences source method uses the
     * singular AccountName.
     */
    public static Boolean getTransactionsShowAccountsName(Context context) {

        if (TRANSACTIONS_SHOW_ACCOUNTS_NAME == null)
            TRANSACTIONS_SHOW_ACCOUNTS_NAME = AppPreferences
                    .getTransactionsShowAccountName(context);

        return TRANSACTIONS_SHOW_ACCOUNTS_NAME;
    }

    /**
     * The format is built or fetched by AppPreferences only on the first call after a reset. After
     * that, every caller shares the same cached object.
     */
    public static DecimalFormat getMoneyFormat(Context context) {

        if (MONEY_FORMAT == null) MONEY_FORMAT = AppPreferences.getMoneyFormat(context);

        return MONEY_FORMAT;
    }

    public static Boolean getActionButtonShowOnScrollingUp(Context context) {

        if (ACTION_BUTTON_SHOW_ON_SCROLLING_UP == null)
            ACTION_BUTTON_SHOW_ON_SCROLLING_UP = AppPreferences
                    .getActionButtonShowOnScrollingUp(context);

        return ACTION_BUTTON_SHOW_ON_SCROLLING_UP;
    }

    /**
     * The String getters use the same null test as the Boolean ones. An empty string counts as
     * loaded and is cached.
     */
    public static String getActionButtonAnimation(Context context) {

        if (ACTION_BUTTON_ANIMATION == null)
            ACTION_BUTTON_ANIMATION = AppPreferences.getActionButtonAnimation(context);

        return ACTION_BUTTON_ANIMATION;
    }

    /**
     * Loaded once and then reused until the next preference change clears it.
     */
    public static String getInterface(Context context) {

        if (INTERFACE == null)
            INTERFACE = AppPreferences.getInterface(context);

        return INTERFACE;
    }

    public static Boolean getHeadingsColored(Context context) {

        if (HEADINGS_COLORED == null)
            HEADINGS_COLORED = AppPreferences.getHeadingsColored(context);

        return HEADINGS_COLORED;
    }

    public static Boolean getGroupsIsTypefaceBold(Context context) {

        if (GROUPS_BOLD == null)
            GROUPS_BOLD = AppPreferences.getGroupsIsTypefaceBold(context);

        return GROUPS_BOLD;
    }

    public static Boolean getGroupsIsTypeFaceItalic(Context context) {

        if (GROUPS_ITALIC == null)
            GROUPS_ITALIC = AppPreferences.getGroupsIsTypeFaceItalic(context);

        return GROUPS_ITALIC;
    }

    public static Boolean getGroupsItemsIsOffsetApplied(Context context) {

        if (GROUPS_ITEMS_OFFSET == null)
            GROUPS_ITEMS_OFFSET = AppPreferences.getGroupsItemsIsOffsetApplied(context);

        return GROUPS_ITEMS_OFFSET;
    }

    /**
     * The getter and the source method have different names (getIsGroups... here,
     * getGroupsVisible... in AppPreferences). Use both names when searching for usages.
     */
    public static Boolean getIsGroupsVisibleForTransactions(Context context) {

        if (GROUPS_IS_VISIBLE_FOR_TRANSACTIONS == null)
            GROUPS_IS_VISIBLE_FOR_TRANSACTIONS = AppPreferences.getGroupsVisibleForTransactions(context);

        return GROUPS_IS_VISIBLE_FOR_TRANSACTIONS;
    }

    public static Boolean getGroupsExpandedAtOpening(Context context) {

        if (GROUPS_IS_EXPANDED_AT_OPENING == null)
            GROUPS_IS_EXPANDED_AT_OPENING = AppPreferences.getGroupsExpandedAtOpening(context);

        return GROUPS_IS_EXPANDED_AT_OPENING;
    }

    /**
     * Both parameters are ignored. Any change to any key clears the whole cache instead of only
     * the matching entry, so no mapping from keys to fields needs to be kept. A new cached setting
     * added to this class needs its own null assignment here, or it will keep returning a stale
     * value after the user changes it.
     */
    public static void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                 String key) {

        TRANSACTIONS_SHOW_ACCOUNTS_NAME = null;

        MONEY_FORMAT = null;

        REPORT_SUMMARY_ACTUAL_VISIBLE = null;
        REPORT_SUMMARY_PLAN_VISIBLE = null;
        REPORT_SUMMARY_FUTURE_PLAN_VISIBLE = null;
        REPORT_SUMMARY_TRANSVERS_VISIBLE = null;
        REPORT_SUMMARY_EXCLUDED_VISIBLE = null;
        REPORT_SUMMARY_FOREIGN_VISIBLE = null;
        REPORT_SUMMARY_SHOW_BALANCE_AHEAD = null;
        REPORT_SUMMARY_AVAILABLE_BALANCE_INDICATOR_VISIBLE = null;
        REPORT_SUMMARY_PLAN_VS_ACTUALS_INDICATOR_VISIBLE = null;

        REPORT_TRANSACTIONTOTAL_ACTUAL_VISIBLE = null;
        REPORT_TRANSACTIONTOTAL_PLAN_VISIBLE = null;
        REPORT_TRANSACTIONTOTAL_TRANSVERS_VISIBLE = null;
        REPORT_TRANSACTIONTOTAL_EXCLUDED_VISIBLE = null;
        REPORT_TRANSACTIONTOTAL_FOREIGN_VISIBLE = null;

        REPORT_PLANFACT_PLAN_VS_ACTUALS_INDICATOR_VISIBLE = null;
        REPORT_PLANFACTTOTALS_PLAN_VS_ACTUALS_INDICATOR_VISIBLE = null;

        ACTION_BUTTON_ANIMATION = null;
        ACTION_BUTTON_SHOW_ON_SCROLLING_UP = null;

        INTERFACE = null;
        HEADINGS_COLORED = null;
        GROUPS_BOLD = null;
        GROUPS_ITALIC = null;
        GROUPS_ITEMS_OFFSET = null;
        GROUPS_IS_VISIBLE_FOR_TRANSACTIONS = null;
        GROUPS_IS_EXPANDED_AT_OPENING = null;
    }
}
