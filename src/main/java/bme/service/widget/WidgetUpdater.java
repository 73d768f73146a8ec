/*
 * Rebuilds every placed home-screen widget of one provider class from its saved per-widget
 * settings and the budget database. run walks the widget ids. For each widget it reads the
 * settings, turns the chosen id lists into three filter sets, loads aggregated figures into a
 * shared FactBriefItems, fills a RemoteViews layout with amounts, drawn glyph bitmaps and four
 * click intents, and pushes the layout to AppWidgetManager. Theme colors, the money format, one
 * DatabaseHelper and one Account are prepared once per pass and shared by all widgets; the helper
 * is closed only after the loop. Subclasses change the provider class, settings name, layout,
 * sizes and visible sections through the protected hooks.
 */
package bme.service.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;
import biz.velrilix.budgetlib.WidgetSettingsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.reports.FactBriefItem;
import bme.database.reports.FactBriefItems;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Events;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.EventTypes;
import bme.database.virtualobjects.Period;
import bme.ui.menu.MenuView;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZAssetManager;
import bme.utils.android.BZPackages;
import bme.utils.datetime.BZCalendar;
import bme.utils.io.BZProfiles;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Each run() call refreshes every widget of getWidgetClass() in one pass rather than a single
 * widget.
 */
public class WidgetUpdater implements Runnable {
    /**
     * Reloaded from preferences at the start of every run and shared by all widgets in that pass;
     * it formats the balance, both turnover values and the currency long name.
     */
    private DecimalFormat mMoneyFormat;
    /**
     * The only source of resources, preferences, database access and event logging for both run
     * and the log hooks.
     */
    private Context mContext;

    public WidgetUpdater(Context context) {
        mContext = context;
    }

    /**
     * Hook: the provider component whose widget ids run collects, so each subclass refreshes only
     * the instances of its own provider.
     */
    protected Class<?> getWidgetClass() {
        return WidgetProvider.class;
    }

    /**
     * Writes a start event only when the "log_details_appwidget" log section is enabled; the ids
     * are rendered with Arrays.toString, for example [3, 7], and a pass with no widgets logs [].
     */
    protected void beforeUpdate(int[] appWidgetIds) {
        if(Events.getLogSection(mContext, "log_details_appwidget")) {
            String message = String.format(mContext.getString(R.string.events_widget_updating_started), Arrays.toString(appWidgetIds));
            Event.write(mContext, message, EventTypes.EVENTTYPE_APPWIDGET);
        }
    }

    /**
     * Same gating as beforeUpdate; run calls it after every widget has been pushed and the shared
     * database helper has been closed.
     */
    protected void afterUpdate(int[] appWidgetIds) {
        if(Events.getLogSection(mContext, "log_details_appwidget")) {
            String message = String.format(mContext.getString(R.string.events_widget_updating_finished), Arrays.toString(appWidgetIds));
            Event.write(mContext, message, EventTypes.EVENTTYPE_APPWIDGET);
        }
    }

    @Override
    public void run() {
        Context context = mContext;
        long periodId;
        int packageId, appTheme, widgetID;
        int[] widgetIds;
        String accountIds, transactionTypeIds, budgetTypeIds, budgetIds, budgetItemIds, contractorIds, projectIds, unitIds, name;
        Boolean isPlanned = false;
        BZFilters accountFilter, transactionsFilter, accountValueFilter;
        FactBriefItems items;
        RemoteViews widgetViews ;
        Intent launchIntent1,launchIntent2,launchIntent3,launchIntent4;
        double defaultValue = 0;
        Bitmap fontBitmap;
        Account account = new Account();
        Profile activeProfile;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Read once per pass, so a changed money format appears on the next refresh of all
        // widgets.
        mMoneyFormat = BZAppPreferences.getMoneyFormat(mContext);

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        activeProfile = new Profile();
        items = new FactBriefItems();
        packageId = BZProfiles.getPackageId(context);
        // The active profile must be loaded before the loop because its currency is the fallback
        // for every widget whose own currency setting is not positive.
        activeProfile.findByCondition(dbHelper, "Profiles_Active = 1");
        appTheme = MenuView.getTheme(context);
        // Theme and colors are set before any view is built because every color and background
        // resource used below is read from the static BZAppColors values loaded here.
        MenuView.setTheme(context);
        BZAppColors.loadThemeColors(context, appTheme);

        // Only instances of the hook's provider class; an empty array skips the loop, yet both log
        // hooks and the helper close still run.
        widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getWidgetClass()));

        beforeUpdate(widgetIds);

        for (int widgetId : widgetIds) {
            // A new settings object per widget, keyed by getSettingsName() and the widget id, so
            // no value carries over from the previous widget.
            WidgetSettingsProvider settings = new WidgetSettingsProvider(getSettingsName());
            settings.read(context, widgetId);
            accountIds = settings.getAccountIds();
            int fontSize = settings.getFontSize();

            // With package id 1 only the account ids from settings are used: every other
            // constraint is cleared, the period id is fixed at 1 and no default amount applies.
            // Any other package id reads all constraints from settings.
            if (packageId == 1) {
                budgetItemIds = contractorIds = projectIds = unitIds = name = transactionTypeIds = null;
                periodId = 1;
                defaultValue = 0;

                budgetTypeIds = budgetIds = null;
            } else {
                budgetTypeIds = settings.getBudgetTypeIds();
                budgetIds = settings.getBudgetIds();
                budgetItemIds = settings.getBudgetItemsIds();
                contractorIds = settings.getContractorsIds();
                projectIds = settings.getProjectsIds();
                unitIds = settings.getUnitIds();
                name = settings.getName();
                transactionTypeIds = settings.getTransactionTypeIds();
                periodId = settings.getPeriodId();
                defaultValue = settings.getDefaultAmount();
            }

            // Period 0 adds no date bounds, so this set constrains only by ids and the planned
            // flag; it is the one used to load the balance and turnover totals.
            accountFilter = createAccountFilter(context, budgetTypeIds, budgetIds,
                    accountIds, budgetItemIds, contractorIds, projectIds, unitIds,
                    0, isPlanned, 0);

            // Same constraints plus the date bounds of periodId; it becomes the parentFilters of
            // the transactions list opened from the turnovers area.
            transactionsFilter = createAccountFilter(context, budgetTypeIds, budgetIds,
                    accountIds, budgetItemIds, contractorIds, projectIds, unitIds,
                    0, isPlanned, periodId);

            // Becomes the parentFilters of the new-transaction editor: one account when set, the
            // id lists except budget types, budgets and account ids, and a date window from the
            // start of the previous week to the end of today.
            accountValueFilter = createAccountFilter(context, settings.getAccountId(), budgetItemIds,
                    contractorIds, projectIds, unitIds,
                    0, isPlanned, BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());

            // A zero default amount counts as none, so no preset value is added.
            if(defaultValue != 0) {
                accountValueFilter.addUserModifiedDefaultValue("mCurrencyValue", defaultValue, true);
            }

            // A positive per-widget currency wins; otherwise the active profile's currency is
            // used, so items always has a currency before loading.
            if (settings.getCurrencyId() > 0) {
                items.setCurrencyId(dbHelper, settings.getCurrencyId());
            } else {
                items.setCurrencyId(dbHelper, activeProfile.getCurrency().getID());
            }
            // items is shared across widgets, so these setters run on every iteration to overwrite
            // the previous widget's values.
            items.setBalanceContainsCreditLimit(settings.getBalanceContainsCreditLimit());
            items.setPeriod(periodId);

            // Same rule as the filters: null, empty or "0" becomes null instead of a type list.
            if (hasConstraint(transactionTypeIds)) {
                items.setTransactionTypeIds(transactionTypeIds);
            } else {
                items.setTransactionTypeIds(null);
            }
            // The date range reaches items only through setPeriod above, because this filter set
            // carries no date bounds.
            items.getObjects(dbHelper, accountFilter.getConditions(context, true));
            widgetViews = new RemoteViews(context.getPackageName(), getLayoutResourceId(settings));

            // Alpha comes from the opacity setting and RGB from the theme color. Example: opacity
            // 0.5 gives (int)(255 * 0.5) = 127, so 0x7F000000 OR the color's low 24 bits; opacity
            // 1.0 puts 0xFF in the top byte.
            widgetViews.setInt(R.id.widgetLayout, "setBackgroundColor",
                    ((int)(0xFF * settings.getBackgroundOpacity()) << 24) |
                            (BZAppColors.WINDOW_BACKGROUND_COLOR & 0x00FFFFFF));
            widgetViews.setTextColor(R.id.widget_name, BZAppColors.PRIMARY_TEXT_COLOR);
            widgetViews.setInt(R.id.divider, "setBackgroundColor",
                    ((int)(0xFF * settings.getBackgroundOpacity()) << 24) |
                            (BZAppColors.WIDGET_SETTINGS_COLOR & 0x00FFFFFF));

            // This hook runs before the sections are filled, and those sections set visibility
            // again, so the later calls win for every id they touch.
            setLayoutsVisibility(widgetViews, settings);

            // Hides the title when the name is null or empty, which is always the case under
            // package id 1.
            setName(widgetViews, name);

            // isLayoutVisible returns true in this class; a subclass returning false skips filling
            // the section entirely, but its click intent is still attached below.
            if(isLayoutVisible(R.id.layout_balance, settings)) {
                widgetViews.setInt(R.id.layout_balance, "setBackgroundResource", BZAppColors.SELECTABLE_ITEM_BACKGROUND);
                if(settings.getShowBalance()) {
                    widgetViews.setTextViewText(R.id.balance_value, mMoneyFormat.format(items.getBalance()));
                    // Only a negative balance takes the negative color; zero is shown as positive.
                    if (items.getBalance() < 0) {
                        widgetViews.setTextColor(R.id.balance_value, BZAppColors.NEGATIVE_AMOUNT_COLOR);
                    } else {
                        widgetViews.setTextColor(R.id.balance_value, BZAppColors.POSITIVE_AMOUNT_COLOR);
                    }
                    widgetViews.setViewVisibility(R.id.balance_value, View.VISIBLE);
                    widgetViews.setViewVisibility(R.id.layout_balance, View.VISIBLE);
                } else {
                    widgetViews.setViewVisibility(R.id.balance_value, View.GONE);
                    widgetViews.setViewVisibility(R.id.layout_balance, View.GONE);
                }

                if (settings.getShowCurrency()) {
                    widgetViews.setTextViewText(R.id.balance_currency, items.getCurrency().getLongName(mMoneyFormat));
                    widgetViews.setTextColor(R.id.balance_currency, BZAppColors.SECONDARY_TEXT_COLOR);
                    setTextViewFontSize(widgetViews, R.id.balance_currency, fontSize, 0);
                    widgetViews.setViewVisibility(R.id.balance_currency, View.VISIBLE);
                } else {
                    widgetViews.setViewVisibility(R.id.balance_currency, View.GONE);
                }

                // The balance is one sp larger when the turnovers section is present: a font size
                // of 0 becomes the default 14 plus 1, that is 15 sp.
                if (isLayoutVisible(R.id.layout_turnovers, settings)) {
                    setTextViewFontSize(widgetViews, R.id.balance_value, fontSize, 1);
                } else {
                    setTextViewFontSize(widgetViews, R.id.balance_value, fontSize, 0);
                }
            }

            if(isLayoutVisible(R.id.layout_turnovers, settings)) {
                // When the setting hides turnovers the layout goes GONE, while its click intent is
                // still set further down.
                if(settings.getShowTurnovers()) {
                    widgetViews.setInt(R.id.layout_turnovers, "setBackgroundResource", BZAppColors.SELECTABLE_ITEM_BACKGROUND);
                    widgetViews.setTextViewText(R.id.textViewOutcomeActualValue, mMoneyFormat.format(items.getOutcomeActualValue()));
                    widgetViews.setTextViewText(R.id.textViewIncomeActualValue, mMoneyFormat.format(items.getIncomeActualValue()));
                    widgetViews.setTextColor(R.id.textViewOutcomeActualValue, BZAppColors.OUTCOME_TEXT_COLOR);
                    widgetViews.setTextColor(R.id.textViewIncomeActualValue, BZAppColors.INCOME_TEXT_COLOR);
                    setTextViewFontSize(widgetViews, R.id.textViewOutcomeActualValue, fontSize, 0);
                    setTextViewFontSize(widgetViews, R.id.textViewIncomeActualValue, fontSize, 0);
                    widgetViews.setViewVisibility(R.id.layout_turnovers, View.VISIBLE);
                } else {
                    widgetViews.setViewVisibility(R.id.layout_turnovers, View.GONE);
                }
            }

            // The selected account's icon color tints the add button; without a single account, 0
            // is passed and the glyph falls back to the secondary text color.
            if(settings.getAccountId() > 0) {
                account.selectID(dbHelper, settings.getAccountId(), false);
                prepareNewTransactionButton(context, widgetViews, R.id.buttonNewTransaction, settings, account.getIconColor(), 0, appTheme);
            } else {
                prepareNewTransactionButton(context, widgetViews, R.id.buttonNewTransaction, settings, 0, 0, appTheme);
            }
            // null comes back when items yields an empty icon string; the image is then set to
            // transparent so no bitmap from an earlier update remains.
            Bitmap iconsBitmap = getIconsBitmap(context, items, getShowIncomeOutcomeIconsOnly(), getIconsFontSize());

            if (iconsBitmap != null) {
                widgetViews.setImageViewBitmap(R.id.buttonLauncher, iconsBitmap);
            } else {
                widgetViews.setImageViewResource(R.id.buttonLauncher, android.R.color.transparent);
            }

            // Same transparent fallback when the glyph measures to an empty bitmap.
            fontBitmap = getFontBitmap(context, "\uf013", BZAppColors.SECONDARY_TEXT_COLOR, getButtonsFontSize(settings));

            if (fontBitmap != null) {
                widgetViews.setImageViewBitmap(R.id.buttonSettings, fontBitmap);
            } else {
                widgetViews.setImageViewResource(R.id.buttonSettings, android.R.color.transparent);
            }

            widgetViews.setInt(R.id.buttonSettings, "setBackgroundResource", BZAppColors.SELECTABLE_ITEM_BACKGROUND);

            // objectID is -1 here, and the editor receives the account-and-date filter built for
            // it.
            launchIntent1 = createTransactionIntent(context, -1, accountValueFilter);
            // Request codes are unique per widget and button
            widgetID = widgetId * 10;
            // Example: widget 7 gets request codes 71 to 74. Distinct codes matter because
            // PendingIntent matching ignores extras, so with FLAG_UPDATE_CURRENT two widgets
            // sharing a code would end up with the same filters.
            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, widgetID + 1, launchIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.buttonNewTransaction, pendingIntent1);

            // Tapping the turnovers area opens the list limited to the widget's ids and period.
            launchIntent2 = createTransactionsIntent(context, transactionsFilter);
            PendingIntent pendingIntent2 = PendingIntent.getActivity(context, widgetID + 2, launchIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.layout_turnovers, pendingIntent2);

            // This intent comes from BZPackages; the same pending intent is reused for the icon
            // strip below.
            launchIntent3 = createMainActivityIntent(context);
            PendingIntent pendingIntent3 = PendingIntent.getActivity(context, widgetID + 3, launchIntent3, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.layout_balance, pendingIntent3);

            // The settings screen gets this widget's id and settings name, so it edits the values
            // this loop reads.
            launchIntent4 = createWidgetSettingsActivityIntent(context, widgetId);
            PendingIntent pendingIntent4 = PendingIntent.getActivity(context, widgetID + 4, launchIntent4, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.buttonSettings, pendingIntent4);

            // The launcher icons open the app, like the balance.
            widgetViews.setOnClickPendingIntent(R.id.buttonLauncher, pendingIntent3);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(widgetId, widgetViews);
        }
        // Closed once after all widgets; nothing after this point may use dbHelper.
        dbHelper.close();
        afterUpdate(widgetIds);
    }

    /**
     * Draws the add-transaction glyph at getButtonsFontSize minus fontSize, which is 22 dp in this
     * class since run passes 0. An account color of 0 or exactly Color.WHITE is replaced by the
     * secondary text color; any other color is used as given.
     */
    protected void prepareNewTransactionButton(Context context, RemoteViews widgetViews,
                                               int widgetResource, WidgetSettingsProvider settings,
                                               int accountColor, int fontSize, int appTheme) {
        Bitmap fontBitmap = getFontBitmap(context, "\uf055",
                (accountColor == 0) || (accountColor == Color.WHITE) ?
                        BZAppColors.SECONDARY_TEXT_COLOR : accountColor,
                getButtonsFontSize(settings) - fontSize);
        if (fontBitmap != null) {
            widgetViews.setImageViewBitmap(widgetResource, fontBitmap);
        } else {
            widgetViews.setImageViewResource(widgetResource, android.R.color.transparent);
        }
        widgetViews.setInt(widgetResource, "setBackgroundResource", BZAppColors.SELECTABLE_ITEM_BACKGROUND);
    }
    /**
     * Sets the text size in sp. Platforms before Jelly Bean lack setTextViewTextSize,
     * so the size is set through setTextSize there.
     */
    private void setTextViewFontSize(RemoteViews widgetViews, int textViewId, int fontSize, int add) {
        // 0 means unset and maps to getDefaultFontSize(), 14 in this class.
        if(fontSize == 0) {
            fontSize = getDefaultFontSize();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            widgetViews.setFloat(textViewId, "setTextSize", fontSize + add);
        } else {
            widgetViews.setTextViewTextSize(textViewId, TypedValue.COMPLEX_UNIT_SP, fontSize + add);
        }
    }

    /**
     * Example: null, "" and "0" all mean no filter, while "12" or "0,5" count as a constraint,
     * because only the exact string "0" is excluded.
     */
    private boolean hasConstraint(String ids) {
        return !((ids == null) || ids.isEmpty() || (ids.equals("0")));
    }

    /**
     * Adds one IN filter for each id list that passes hasConstraint, each tagged with a field key,
     * a display label, a column and a table alias, then the planned flag and optional date bounds.
     * transactionType takes no part in the result.
     */
    public BZFilters createAccountFilter(Context context, String budgetTypeIds, String budgetIds,
                                         String accountIds, String budgetItemIds,
                                         String contractorIds, String projectIds,
                                         String unitIds, int transactionType,
                                         Boolean isPlanned, long periodId) {
        BZFilters filters = new BZFilters();

        if (hasConstraint(budgetTypeIds)) {
            BudgetType budgetTypeObject = new BudgetType();
            budgetTypeObject.setIDs(budgetTypeIds);
            filters.addFilter("mBudgetType",
                    context.getString(R.string.bz_budget_type),
                    "BudgetTypes_ID",
                    "B",
                    true,
                    BZConditions.IN,
                    budgetTypeObject);
        }

        if (hasConstraint(budgetIds)) {
            Budget budgetObject = new Budget();
            budgetObject.setIDs(budgetIds);
            filters.addFilter("mBudget",
                    context.getString(R.string.bz_budget),
                    "Budgets_ID",
                    "B",
                    true,
                    BZConditions.IN,
                    budgetObject);
        }

        if (hasConstraint(accountIds)) {
            Account accountsobject = new Account();
            accountsobject.setIDs(accountIds);
            filters.addFilter("mAccount",
                    context.getString(R.string.bz_account),
                    "Accounts_ID",
                    "T",
                    true,
                    BZConditions.IN,
                    accountsobject);
        }

        if (hasConstraint(budgetItemIds)) {
            BudgetItem budgetItemObject = new BudgetItem();
            budgetItemObject.setIDs(budgetItemIds);
            filters.addFilter("mBudgetItem",
                    context.getString(R.string.bz_budget_item),
                    "BudgetItems_ID",
                    "TD",
                    true,
                    BZConditions.IN,
                    budgetItemObject);
        }

        if (hasConstraint(contractorIds)) {
            Contractor contractorObject = new Contractor();
            contractorObject.setIDs(contractorIds);
            filters.addFilter("mContractor",
                    context.getString(R.string.bz_contractor),
                    "Contractors_ID",
                    "T",
                    true,
                    BZConditions.IN,
                    contractorObject);
        }

        if (hasConstraint(projectIds)) {
            Project projectObject = new Project();
            projectObject.setIDs(projectIds);
            filters.addFilter("mProject",
                    context.getString(R.string.bz_project),
                    "Projects_ID",
                    "TD",
                    true,
                    BZConditions.IN,
                    projectObject);
        }

        if (hasConstraint(unitIds)) {
            Unit unitObject = new Unit();
            unitObject.setIDs(unitIds);
            filters.addFilter("mUnit",
                    context.getString(R.string.bz_unit),
                    "Units_ID",
                    "TD",
                    true,
                    BZConditions.IN,
                    unitObject);
        }

        // A null check, not a truth check: run passes false, so a Transactions_Planned = false
        // condition is always present in the filters run builds.
        if (isPlanned != null) {
            filters.addFilter("mPlanned",
                    context.getString(R.string.transaction_planned),
                    "Transactions_Planned",
                    "T",
                    true,
                    BZConditions.EQUAL,
                    isPlanned);
        }

        // Both bounds are inclusive and come from the same period id; the upper bound is stored
        // under a separate key, "mDateTime_01", from the lower one.
        if (periodId > 0) {
            filters.addFilter("mDateTime",
                    context.getString(R.string.date),
                    "Transactions_Time",
                    "T",
                    true,
                    BZConditions.GREATER_OR_EQUAL,
                    Period.getPeriodStart((int) periodId));
            filters.addFilter("mDateTime_01",
                    context.getString(R.string.date), "Transactions_Time",
                    "T",
                    true,
                    BZConditions.LESS_OR_EQUAL,
                    Period.getPeriodEnd((int) periodId));
        }

        return filters;
    }

    /**
     * Overload for a single account and an explicit calendar range. Either calendar may be null to
     * leave that side open, and accountId 0 or less adds no account condition. The account uses
     * the short addFilter form with EQUAL and a Long value.
     */
    public BZFilters createAccountFilter(Context context, long accountId, String budgetItemIds, String contractorIds,
                                         String projectIds, String unitIds, int transactionType,
                                         Boolean isPlanned, Calendar startCal, Calendar endCal) {
        BZFilters filters = new BZFilters();

        if(accountId > 0) {
            filters.addFilter("mAccount", true, BZConditions.EQUAL, Long.valueOf(accountId));
        }

        if (hasConstraint(budgetItemIds)) {
            BudgetItem budgetItemObject = new BudgetItem();
            budgetItemObject.setIDs(budgetItemIds);
            filters.addFilter("mBudgetItem",
                    context.getString(R.string.bz_budget_item),
                    "BudgetItems_ID",
                    "TD",
                    true,
                    BZConditions.IN,
                    budgetItemObject);
        }

        if (hasConstraint(contractorIds)) {
            Contractor contractorObject = new Contractor();
            contractorObject.setIDs(contractorIds);
            filters.addFilter("mContractor",
                    context.getString(R.string.bz_contractor),
                    "Contractors_ID",
                    "T",
                    true,
                    BZConditions.IN,
                    contractorObject);
        }

        if (hasConstraint(projectIds)) {
            Project projectObject = new Project();
            projectObject.setIDs(projectIds);
            filters.addFilter("mProject",
                    context.getString(R.string.bz_project),
                    "Projects_ID",
                    "TD",
                    true,
                    BZConditions.IN,
                    projectObject);
        }

        if (hasConstraint(unitIds)) {
            Unit unitObject = new Unit();
            unitObject.setIDs(unitIds);
            filters.addFilter("mUnit",
                    context.getString(R.string.bz_unit),
                    "Units_ID",
                    "TD",
                    true,
                    BZConditions.IN,
                    unitObject);
        }

        if (isPlanned != null) {
            filters.addFilter("mPlanned",
                    context.getString(R.string.transaction_planned),
                    "Transactions_Planned",
                    "T",
                    true,
                    BZConditions.EQUAL,
                    isPlanned);
        }

        if (startCal != null) {
            filters.addFilter("mDateTime",
                    context.getString(R.string.date),
                    "Transactions_Time",
                    "T",
                    true,
                    BZConditions.GREATER_OR_EQUAL,
                    startCal);
        }

        if (endCal != null) {
            filters.addFilter("mDateTime_01",
                    context.getString(R.string.date), "Transactions_Time",
                    "T",
                    true,
                    BZConditions.LESS_OR_EQUAL,
                    endCal);
        }

        return filters;
    }

    /**
     * Targets ObjectEditorActivity with the Transaction class name so the generic editor knows
     * which object to handle. The flags start it in a new task kept out of recents, which a launch
     * from a widget outside any activity needs.
     */
    private Intent createTransactionIntent( Context context, long id, BZFilters parentFilters ) {
        String className;
        Intent intent;

        className = Transaction.class.getName();

        intent = new Intent(context, ObjectEditorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        intent.putExtra("className", className);
        intent.putExtra("objectID", id);
        intent.putExtra("activityID", "edit");
        intent.putExtra("parentFilters", parentFilters);

        return intent;
    }

    /**
     * Opens TransactionsActivity with the Transactions class name and the filter set, using the
     * same new-task flags as the editor intent.
     */
    private Intent createTransactionsIntent(Context context, BZFilters parentFilters ) {
        Intent intent;
        String transactionsClassName = Transactions.class.getName();

        intent = new Intent( context, TransactionsActivity.class );
        intent.putExtra("className", transactionsClassName);
        intent.putExtra("parentFilters", parentFilters);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        return intent;
    }

    private Intent createMainActivityIntent(Context context) {
        return BZPackages.getApplicationsLaunchActivity(context);
    }

    /**
     * The settings name lets the settings screen write to the same store that run reads through
     * getSettingsName().
     */
    private Intent createWidgetSettingsActivityIntent(Context context, int widgetId) {
        Intent intent;
        intent = new Intent( context, WidgetSettingsActivity.class );
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("settingsName", getSettingsName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        return intent;
    }

    /**
     * Returns whether the title is shown; null or empty hides it with GONE so it takes no space.
     */
    private boolean setName(RemoteViews widgetViews, String name) {
        if(name != null && !name.isEmpty()) {
            widgetViews.setTextViewText(R.id.widget_name, name);
            widgetViews.setViewVisibility(R.id.widget_name, View.VISIBLE);
            return true;
        } else {
            widgetViews.setViewVisibility(R.id.widget_name, View.GONE);
            return false;
        }
    }

    /**
     * Draws the icon strip for the launcher button as one bitmap, with a down triangle under each
     * icon that has outcome and an up triangle for income. Returns null when the icon string is
     * empty.
     */
    private static Bitmap getIconsBitmap(Context context, FactBriefItems items, boolean incomeOutcomeIconsOnly, float fontSize) {
        String string;
        float xPosition, yPosition;
        Bitmap image = null;
        if (incomeOutcomeIconsOnly) {
            string = items.getIncomeOutcomeIcons();
        } else {
            string = items.getIcons();
        }
        // length counts characters of the icon string, not items; the width reserves 4 px of
        // spacing for each gap between characters.
        int length = string.length();
        if (length > 0) {
            FactBriefItem object;
            String icon;

            // dp to px, truncated; baseline = 2 * (int)(px / 9). Example: 18 dp at density 2 is 36
            // px, 36 / 9 = 4, so baseline 8.
            fontSize = convertDiptoPix(context, fontSize);

            int baseline = 2 * (int) (fontSize / 9);
            int textColor = BZAppColors.SECONDARY_TEXT_COLOR;
            Rect rect = new Rect();
            Paint paint = new Paint();
            Typeface typeface = BZAssetManager.createTypeface(context, "fonts/fontawesome-webfont.ttf");
            // text to bitmap
            paint.setAntiAlias(true);
            paint.setTypeface(typeface);
            paint.setTextSize(fontSize);
            paint.getTextBounds(string, 0, string.length(), rect);
            int iHeight = rect.height();

            int spacing = 4;
            // Example: bounds width 100, baseline 8 and three characters give 100 + 8 + 8 = 116
            // px. The height adds baseline plus a further 6 px that leaves room for the triangles
            // under the icons.
            int iconsWidth = (int) rect.width() + baseline + spacing * (length - 1);
            int taringle = 6;
            int iconsHeight = iHeight + baseline + taringle;

            image = Bitmap.createBitmap(iconsWidth, iconsHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(image);
            // x starts half a baseline in; y is the text height, so each glyph's drawing baseline
            // sits on that row.
            xPosition = baseline / 2;
            yPosition = iHeight;
            // In income/outcome-only mode, items with both values zero are skipped, matching the
            // icon string chosen above. Items with an empty icon draw nothing and do not advance
            // x.
            for (int i = 0; i < items.getCount(); i++) {
                object = (FactBriefItem) items.getObject(i);
                if (incomeOutcomeIconsOnly && (object.getIncomeActualValue() == 0) && (object.getOutcomeActualValue() == 0)) {
                    continue;
                }
                icon = object.getIcon();
                if (!icon.isEmpty()) {
                    int iconWidth = (int) paint.measureText(icon);
                    textColor = object.getIconColor();
                    if (textColor == 0) {
                        textColor = BZAppColors.SECONDARY_TEXT_COLOR;
                    }
                    paint.setColor(textColor);
                    canvas.drawText(icon, xPosition, yPosition, paint);
                    // The outcome triangle has its base at iHeight + baseline/2 over the left part
                    // of the icon and its apex down at the bitmap bottom. The income triangle has
                    // its base on the bottom edge over the right part and its apex up. Example
                    // iconWidth 32: outcome spans x to x+20, income x+12 to x+32, overlapping by 8
                    // px.
                    if (object.getOutcomeActualValue() != 0) {
                        drawTriangle(canvas, paint, BZAppColors.OUTCOME_TEXT_COLOR, (int) xPosition, iHeight + baseline / 2, (int) (xPosition + iconWidth / 2 + iconWidth / 8), iconsHeight);
                    }
                    if (object.getIncomeActualValue() != 0) {
                        drawTriangle(canvas, paint, BZAppColors.INCOME_TEXT_COLOR, (int) (xPosition + iconWidth / 2 - iconWidth / 8), iconsHeight, (int) (xPosition + iconWidth), iHeight + baseline / 2);
                    }
                    // Advances by the measured width of this glyph, not by the bounds used for the
                    // bitmap size.
                    xPosition += iconWidth + spacing;
                }
            }
        }
        return image;
    }

    /**
     * The base runs along startY from startX to endX and the apex sits at the horizontal midpoint
     * on endY, so an apex below the base points down and one above points up. Leaves the shared
     * paint in FILL style with the given color; callers set the color again before drawing text.
     */
    private static void drawTriangle(Canvas canvas, Paint paint, int color, int startX, int startY, int endX, int endY) {
        Path path;
        path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, startY);
        path.lineTo(startX + ((endX - startX) / 2), endY);
        path.lineTo(startX, startY);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    /**
     * Hook: true here; a subclass returning false makes run skip filling that section.
     */
    protected boolean isLayoutVisible(int resource, WidgetSettingsProvider settings) {
        return true;
    }

    /**
     * Called before the app widget is updated. Override it to change visibility or colors
     * of widget elements.
     */
    protected void setLayoutsVisibility(RemoteViews widgetViews, WidgetSettingsProvider settings) {
    }

    /**
     * Renders one glyph of the bundled icon font as a bitmap sized to its text bounds plus
     * baseline in each direction, drawn at x = baseline/2 and y = height - baseline. Example: 22
     * dp at density 1.5 is 33 px, baseline 2 * 3 = 6. Returns null when either size is not
     * positive, and callers then show a transparent image.
     */
    protected static Bitmap getFontBitmap(Context context, String letter, int textColor, float fontSize) {
        Bitmap image = null;
        Rect rect = new Rect();
        Paint paint = new Paint();
        Typeface typeface;
        int bitmapHeight, bitmapWidth;

        if (textColor == 0) {
            textColor = BZAppColors.SECONDARY_TEXT_COLOR;
        }

        typeface = BZAssetManager.createTypeface(context, "fonts/fontawesome-webfont.ttf");
        fontSize = convertDiptoPix(context, fontSize);

        int baseline = 2 * (int) (fontSize / 9);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setColor(textColor);
        paint.setTextSize(fontSize);
        paint.getTextBounds(letter, 0, letter.length(), rect);
        bitmapWidth = rect.width();
        bitmapHeight = rect.height();
        bitmapWidth += baseline;
        bitmapHeight += baseline;

        if ((bitmapWidth > 0) && (bitmapHeight > 0)) {
            image = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(image);
            canvas.drawText(letter, baseline / 2, bitmapHeight - baseline, paint);
        }

        return image;
    }

    /**
     * Truncates toward zero: 18 dp at density 1.5 gives 27 px, and at density 1.33 gives 23.94,
     * which becomes 23.
     */
    public static int convertDiptoPix(Context context, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    @SuppressWarnings("SameReturnValue")
    protected boolean getShowIncomeOutcomeIconsOnly() {
        return false;
    }

    /**
     * In dp, converted to px inside getIconsBitmap.
     */
    protected int getIconsFontSize() {
        return 18;
    }

    /**
     * In sp; used whenever the widget's font size setting is 0.
     */
    protected int getDefaultFontSize() {
        return 14;
    }

    /**
     * In dp; the settings glyph uses it directly and the add-transaction glyph uses it minus the
     * fontSize argument.
     */
    protected int getButtonsFontSize(WidgetSettingsProvider settings) {
        return 22;
    }

    /**
     * The key under which per-widget settings are read and which is handed to the settings screen,
     * so both sides use the same store.
     */
    protected String getSettingsName() {
        return "WidgetActual";
    }

    /**
     * The layout must contain every view id that run addresses, including the balance, turnover,
     * name, divider and button views.
     */
    protected int getLayoutResourceId(WidgetSettingsProvider settings) {
        return R.layout.widget_actual_in_out;
    }
}
