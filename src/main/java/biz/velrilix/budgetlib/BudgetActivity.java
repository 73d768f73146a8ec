/*
 * Drives the main budget screen. It fills a view pager with a transactions list and with tunable
 * report pages that the createView hooks build for budget types, builds the options menu and
 * dispatches its items, and runs the import, export, backup and restore actions behind that menu.
 * Each file action first calls requestPermission with its own request code and runs its matching
 * PermissionGranted method at once when that returns true; otherwise onRequestPermissionsResult
 * maps the code back to the same method once the permission is granted. Remote backups and
 * restores run as AsyncTask subclasses that keep their results in fields between doInBackground
 * and onPostExecute, after the caller has started the shared progress dialog handler. File,
 * Dropbox and WebDAV restores write a backup with the "-auto.db" suffix before the chosen database
 * is applied, then call refresh.
 */
package biz.velrilix.budgetlib;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.BaseReportActivity;
import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.dialogs.FileOpenDialog;
import bme.activity.dialogs.FileReadyDialog;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.SMSTunesImportDialog;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewslist.ExpandablePagerView;
import bme.activity.viewslist.RangedExpandablePagerView;
import bme.activity.viewslist.SettingsExpandablePagerView;
import bme.activity.viewsreportbase.TunableReportPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.contentobjects.ShortMessages;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.reports.Summaries;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Reminders;
import bme.database.sqlobjects.Transaction;
import bme.database.transactionreports.CurrencyTransactions;
import bme.database.virtualobjects.Sortings;
import bme.database.virtualobjects.TextFiles;
import bme.service.jobs.Scheduler;
import bme.ui.changes.ChangesPopupWindow;
import bme.ui.menu.MenuCalculator;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuExchange;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuHelper;
import bme.ui.menu.MenuLocale;
import bme.ui.menu.MenuReports;
import bme.ui.menu.MenuService;
import bme.ui.menu.MenuView;
import bme.ui.preferences.AppPreferences;
import bme.utils.android.BZAssetManager;
import bme.utils.android.BZTheme;
import bme.utils.android.BZUserAllerts;
import bme.utils.appwidgets.Messages;
import bme.utils.datetime.BZCalendar;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZProfiles;
import bme.utils.io.BZRoutes;
import bme.utils.io.BZWebDAV;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class BudgetActivity extends BaseReportActivity {

    /**
     * Hook for the base report activity: returns the fully qualified name of Summaries.
     */
    @Override
    protected String getListViewClassName() {
        return Summaries.class.getName();
    }

    /**
     * Width of the double-back window in milliseconds, compared against mBackPressedTime in
     * onBackPressed.
     */
    private static final long TIME_INTERVAL = 2000;
    /**
     * Time of the last back press that showed the hint toast; it starts at 0, so the first press
     * can never fall inside the window.
     */
    private long mBackPressedTime;
    /**
     * Request codes for requestPermission; each one is matched back to a single PermissionGranted
     * method in onRequestPermissionsResult, so every code in this group must stay distinct.
     */
    private static final int REQUEST_PERMISSION_CODE_IMPORT_CSV = 100;
    private static final int REQUEST_PERMISSION_CODE_IMPORT_OFX = 101;
    private static final int REQUEST_PERMISSION_CODE_IMPORT_TEXT = 102;
    private static final int REQUEST_PERMISSION_CODE_IMPORT_SMS = 103;
    private static final int REQUEST_PERMISSION_CODE_EXPORT_OFX = 200;
    private static final int REQUEST_PERMISSION_CODE_DATABASE_BACKUP = 300;
    private static final int REQUEST_PERMISSION_CODE_DATABASE_RESTORE = 301;
    private static final int REQUEST_PERMISSION_CODE_DATABASE_DROPBOX_BACKUP = 302;
    private static final int REQUEST_PERMISSION_CODE_DATABASE_TO_PRO = 303;
    private static final int REQUEST_PERMISSION_CODE_DATABASE_FROM_FREE = 304;
    private static final int REQUEST_PERMISSION_CODE_DATABASE_FOR_1C = 305;
    private static final int REQUEST_PERMISSION_CODE_DATABASE_WEBDAV_BACKUP = 306;

    /**
     * Builds the report filter set: optional lower and upper date bounds on the transaction time,
     * then budget, account and currency IN conditions seeded with empty objects, plus two EQUAL
     * false conditions on closed accounts and on planned transactions. A null bound adds no
     * filter, so passing both as null leaves the date range open.
     */
    private BZFilters createFilter(Calendar dateTimeFrom, Calendar dateTimeTo) {
        BZFilters result = new BZFilters();

        String captionDateTimeFrom = getString(R.string.datetime);

        if (dateTimeFrom != null) {
            // The two bounds act on the same column under different keys, "mDateTime" for >= and
            // "mDateTime_01" for <=, so neither replaces the other. The flag after the table alias
            // is true only for these date entries.
            result.addFilter("mDateTime", captionDateTimeFrom, "Transactions_Time", "T", true,
                    BZConditions.GREATER_OR_EQUAL, dateTimeFrom);
        }

        if (dateTimeTo != null) {
            result.addFilter("mDateTime_01", captionDateTimeFrom, "Transactions_Time", "T", true,
                    BZConditions.LESS_OR_EQUAL, dateTimeTo);
        }

        result.addFilter("mBudget", getString(R.string.bz_budget), "Budgets_ID", "B", false,
                BZConditions.IN, new Budget());

        result.addFilter("mAccount", getString(R.string.bz_account), "Accounts_ID", "A", false,
                BZConditions.IN, new Account());

        // Adds an EQUAL false condition on the closed flag; a report built from these defaults
        // therefore starts without closed accounts unless copyFrom replaces this entry.
        result.addFilter("mAccountsClosed", getString(R.string.bz_account_closed), "Accounts_Closed", "A", false,
                BZConditions.EQUAL, false);

        result.addFilter("mAccountsCurrency", getString(R.string.bz_web_plan_fact_accounts_currency_name), "Currencies_ID", "C", false,
                BZConditions.IN, new Currency());

        result.addFilter("mPlanned", getString(R.string.transaction_planned), "Transactions_Planned", "T", false,
                BZConditions.EQUAL, false);

        return result;
    }

    /**
     * Starts from the current calendar month, from getStartOfCurrentMonth to getEndOfCurrentMonth,
     * and then overlays the caller's filters. The defaults cover only the keys that initialFilters
     * leaves out.
     */
    private BZFilters instaniateFilter(BZFilters initialFilters) {
        Calendar startDate = BZCalendar.getStartOfCurrentMonth();
        Calendar finishDate = BZCalendar.getEndOfCurrentMonth();

        BZFilters defaultFilters = createFilter(startDate, finishDate);

        // Runs after the defaults are built, so any entry that copyFrom takes from initialFilters
        // wins over the month range and the default conditions.
        defaultFilters.copyFrom(initialFilters);

        return defaultFilters;
    }

    /**
     * Builds one report page for a budget type. The adapter class is set before the filters,
     * because setFilters is applied to a view that already has its adapter.
     */
    private ExportablePagerView createReportView(String listIViewClassName, BudgetType budgetType, BZFilters initialFilters) {
        TunableReportPagerView result = new TunableReportPagerView(this);

        // The budget type id serves both as the view id and as the master id, so there is one
        // report page per budget type and it is found by that id.
        result.setId(budgetType.getID());
        result.setCaption(budgetType.getName());
        result.instaniateAdapter(listIViewClassName);
        result.setFilters(instaniateFilter(initialFilters));

        result.setMasterId(budgetType.getID());
        result.setSupportActionMode(true);

        return result;
    }

    /**
     * Filter set for the transactions page. isPlanned is added first as an EQUAL condition. Each
     * date bound is added only when it is non-null, and budget type, budget and account start as
     * IN conditions over empty objects.
     */
    private BZFilters createTransactionsFilter(Calendar dateTimeFrom, Calendar dateTimeTo, boolean isPlanned) {
        BZFilters result = new BZFilters();

        result.addFilter("mPlanned", "", "Transactions_Planned", "T",
                true, BZConditions.EQUAL, isPlanned);

        if (dateTimeFrom != null) {
            result.addFilter("mDateTime", "", "Transactions_Time", "T",
                    true, BZConditions.GREATER_OR_EQUAL, dateTimeFrom);
        }

        if (dateTimeTo != null) {
            result.addFilter("mDateTime_01", "", "Transactions_Time", "T",
                    true, BZConditions.LESS_OR_EQUAL, dateTimeTo);
        }

        result.addFilter("mBudgetType", getString(R.string.bz_budget_type), "BudgetTypes_ID", "B", false,
                BZConditions.IN, new BudgetType());

        result.addFilter("mBudget", getString(R.string.bz_budget), "Budgets_ID", "B", false,
                BZConditions.IN, new Budget());

        result.addFilter("mAccount", getString(R.string.bz_account), "Accounts_ID", "A", false,
                BZConditions.IN, new Account());

        return result;
    }

    /**
     * Builds the transactions page. It starts with unplanned transactions of the current month,
     * records the adapter's filters as the initial ones, and then, if a setting saved under key 1
     * with an id above 0 exists, applies it over those defaults.
     */
    private RangedExpandablePagerView createTransactionsView(DatabaseHelper databaseHelper) {
        CurrencyTransactions objects = new CurrencyTransactions();

        SettingsExpandablePagerView result = new SettingsExpandablePagerView(this);

        // The same literal id is looked up in beforeUpdateViews, so both places must change
        // together.
        result.setId(2131755222L);
        result.setCaption(getString(R.string.bz_transactions));
        result.setSupportActionMode(true);

        // setParentFilters has to run before getFilters is read, so setInitialFilters receives the
        // month defaults rather than an empty set.
        IExpandableAdapter adapter = result.instantiateAdapter(objects, "", "");
        BZFilters initialFilters = createTransactionsFilter(BZCalendar.getStartOfCurrentMonth(), BZCalendar.getEndOfCurrentMonth(), false);
        adapter.setParentFilters(initialFilters);
        result.setInitialFilters(adapter.getFilters());
        result.setListViewSettingKey(1L);

        // Looks the saved setting up by this view and the CurrencyTransactions class name; a null
        // result or an id of 0 or below leaves the month defaults in place.
        ListViewSetting listViewSetting = getCustomViewSetting(databaseHelper, result, objects.getClass().getName());

        if (listViewSetting != null) {
            if (listViewSetting.getID() > 0) {
                BZFilters filters = listViewSetting.getFilters();
                JSONObject sources = listViewSetting.getExtras();
                Sortings sortings = listViewSetting.getSortings();

                // An exception from loadSettings is only printed. The saved filters are still
                // passed to the adapter below, so a partly failed load keeps the stored filters.
                try {
                    loadSettings(result, databaseHelper, listViewSetting, filters, sources, sortings);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                adapter.setParentFilters(filters);
            }
        }

        return result;
    }

    /**
     * One view, the transactions page added in beforeCreateViews, is always present. The list
     * counts as empty while it holds no more than that one view: with size 1 this returns true,
     * and with size 2 it returns false.
     */
    protected boolean isEmpty(ArrayList<ExportablePagerView> views) {
        final int addedViewsCount = 1;

        return views.size() <= addedViewsCount;
    }

    /**
     * Puts the transactions page into the list before the report pages are created, which places
     * it ahead of them.
     */
    protected void beforeCreateViews(ArrayList<ExportablePagerView> views, DatabaseHelper databaseHelper) {
        ExportablePagerView transactionsView = createTransactionsView(databaseHelper);
        views.add(transactionsView);
    }

    /**
     * Looks the transactions page up by its fixed id and creates a new one if it is missing, in
     * which case it returns true. Whichever page results is then added to deletedViews; false
     * means it was found in the adapter.
     */
    protected boolean beforeUpdateViews(ViewsPageAdapter<ExportablePagerView> viewsAdapter, ArrayList<ExportablePagerView> deletedViews, DatabaseHelper databaseHelper) {
        boolean result = false;
        ExportablePagerView transactionsView = viewsAdapter.getViewById(2131755222L);

        if (transactionsView == null) {
            transactionsView = createTransactionsView(databaseHelper);
            result = true;
        }

        if (transactionsView != null) {
            deletedViews.add(transactionsView);
        }

        return result;
    }

    /**
     * Opens the pager at index 1, so the first screen shown is not the page at index 0.
     */
    @Override
    protected int getViewPagerInitialPosition() {
        final int transactionsPossiotion = 1;
        return transactionsPossiotion;
    }

    /**
     * Both overloads build a TunableReportPagerView through createReportView; the first one takes
     * the list class name from userViewClass.
     */
    protected ExportablePagerView createView(Class<?> userViewClass, BudgetType budgetType, BZFilters initialFilters) {
        return createReportView(userViewClass.getName(), budgetType, initialFilters);
    }

    protected ExportablePagerView createView(int caption, String listViewClassName, BudgetType budgetType, BZFilters initialFilters) {
        return createReportView(listViewClassName, budgetType, initialFilters);
    }

    /**
     * Casts without a check, so the caller must pass a FilterablePagerView. The range is set from
     * the same filters before the filters themselves.
     */
    protected void applyFilters(ExportablePagerView view, BZFilters initialFilters) {
        FilterablePagerView currentView = (FilterablePagerView)view;

        currentView.setRange(initialFilters);
        currentView.setFilters(initialFilters);
    }

    /**
     * Delegates to the view's own loadSettings. createTransactionsView calls this inside a try
     * block that catches whatever it throws.
     */
    protected void loadSettings(ExportablePagerView view, DatabaseHelper databaseHelper, ListViewSetting listViewSetting, BZFilters filters, JSONObject extras, Sortings sortings) {
        view.loadSettings(databaseHelper, listViewSetting, filters, extras, sortings);
    }

    @Override
    protected boolean isStoringSettingsInPreferenceSupported() {
        return true;
    }

    /**
     * Posts to a Handler created on the calling thread, so it must be called from a thread with a
     * Looper. The Thread's body is run through run() rather than start(), so it executes on that
     * handler's thread once interval milliseconds have passed.
     */
    private void runThreadAfter(Thread thread, int interval) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                thread.run();
            }
        }, interval);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MenuLocale.setLocale(this);

        // Job scheduling is deferred by 150000 ms (150 s) and restoring alarms by 180000 ms (180
        // s); neither delay holds up onCreate.
        runThreadAfter(new Thread(new Runnable() {
                            public void run() {
                                // The check on API level 24 gates both the profile lookup and
                                // Scheduler.scheduleOrCancelJobs, so on lower levels nothing is
                                // scheduled here.
                                if (Build.VERSION.SDK_INT >= 24) {
                                    Profile profile = BZProfiles.getActiveProfile(new DatabaseHelper(BudgetActivity.this));
                                    Scheduler.scheduleOrCancelJobs(BudgetActivity.this, profile, true);
                                }
                            }
                        }),
                150000);

        runThreadAfter(Reminders.createRestoreAlarmsThread(this), 180000);

        // RECEIVE_SMS is asked for only when READ_SMS is already held; its result arrives under
        // request code 1, which onRequestPermissionsResult passes on only to super.
        if (hasPermissions(Manifest.permission.READ_SMS)) {
            requestAdditionalPermissionWithoutExplanation(
                    Manifest.permission.RECEIVE_SMS, 1);
        }

        // Runs on each creation of the activity, after the delayed work has been posted.
        Messages.sendWidgetsUpdate(this);
    }

    /**
     * Reads the last stored version off the UI thread. An empty value starts WelcomeActivity and
     * stores the version; any other value shows the changes popup, which decides for itself
     * whether the version changed.
     */
    private void startWelcomeOrWhatsNewScreen() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String lastVersion = ChangesPopupWindow.getLastVersion(BudgetActivity.this);

                if (lastVersion.isEmpty()) {
                    Intent welcomeActivityIntent = new Intent(BudgetActivity.this, WelcomeActivity.class);

                    // startActivity and the popup must be called on the UI thread, so both are
                    // posted through runOnUiThread from the worker thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            startActivity(welcomeActivityIntent);
                        }
                    });

                    // Runs on the worker thread right after the start is posted, so the welcome
                    // branch is taken only once per stored version.
                    ChangesPopupWindow.setLastVersion(BudgetActivity.this);
                }
                else {
                    final ChangesPopupWindow popupChangedLayout = new ChangesPopupWindow(BudgetActivity.this);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            popupChangedLayout.showIfVersionChanged();
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * The welcome or what's-new check runs on each start, but only while the application reports a
     * logged session.
     */
    @Override
    protected void onStart() {
        super.onStart();

        boolean isSessionLogged = ((BZApplication)getApplication()).getIsSessionLogged();

        if (isSessionLogged) {
            startWelcomeOrWhatsNewScreen();
        }
    }

    @Override
    public void onBackPressed() {
        // When the preference is off, every back press goes straight to super.
        boolean isTappedBackButtonTwice = AppPreferences.isRequiredBackButtonTappedTwice(this);

        if (isTappedBackButtonTwice) {
            // Example with a window of 2000: a press at 10000 with a stored 0 gives 2000 > 10000,
            // which is false, so the toast shows and 10000 is stored. A second press at 11500
            // gives 12000 > 11500 and leaves the activity; a press at 12500 instead shows the
            // toast again.
            if (mBackPressedTime + TIME_INTERVAL > System.currentTimeMillis()) {
                super.onBackPressed();
                return;
            } else {
                Toast t = Toast.makeText(this, R.string.message_tap_back_button_twice, Toast.LENGTH_SHORT);
                t.show();
            }
            // Reached only after the toast, because the exit path returns first; each toast
            // restarts the window.
            mBackPressedTime = System.currentTimeMillis();
        }
        else {
            super.onBackPressed();
        }

    }

    /**
     * Support for creation main menu.
     */


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The locale is set again before any titles are read, so getString and the resource titles
        // use the chosen language. The third argument of each add is the order value: top-level
        // groups use 2 to 70, and each submenu has its own order values.
        MenuLocale.setLocale(this);
        String packageName = getPackageName();

        MenuItem item;
        int index = 10;
        item = menu.add(0, R.string.menu_reports_server, index, R.string.menu_reports_server);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(item, this, R.attr.ic_action_hardware_desktop_windows, R.drawable.ic_action_hardware_desktop_windows);

        MenuReports.onCreateOptionsMenu(this, menu, 20, false);
        MenuDirectories.onCreateOptionsMenu(this, menu, 25);
        MenuCalculator.onCreateOptionsMenu(this, menu, 2);

        String submenuName = getString(R.string.menu_import);

        // The import, export and database submenus use id 0 and are told apart only by the order
        // values 3, 4 and 5; selection dispatch matches the item ids, not these.
        SubMenu submenu = menu.addSubMenu(0, 0, 3, submenuName);
        MenuItem submenuItem = submenu.getItem();
        submenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuHelper.setSubmenuIcon(this, submenu);

        index = 10;
        submenu.add(0, R.string.menu_import_ofx, index, R.string.menu_import_ofx).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // An increment of 0 gives two items the same order value: CSV shares 10 with OFX, and SMS
        // tunes shares 85 with text files.
        index += 0;
        submenu.add(0, R.string.menu_import_csv, index, R.string.menu_import_csv).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        index += 70;
        submenu.add(0, R.string.menu_sms_import, index, R.string.menu_sms_import).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        index += 5;
        submenu.add(0, R.string.menu_text_files_import, index, R.string.menu_text_files_import).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        index += 0;
        submenu.add(0, R.string.menu_sms_tunes_import, index, R.string.menu_sms_tunes_import).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The export submenu appears when the asset folder exists or when the package name is one
        // of the two checked below.
        boolean isExportEnabled = BZAssetManager.isAssetExists(this, "1c");

        isExportEnabled = isExportEnabled || (packageName.equals("biz.velrilix.budgetfree") || packageName.equals("biz.velrilix.budgetdemo"));

        if (isExportEnabled) {
            submenuName = getString(R.string.menu_export);
            submenu = menu.addSubMenu(0, 0, 4, submenuName);
            submenuItem = submenu.getItem();
            submenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            MenuHelper.setSubmenuIcon(this, submenu);
        }

        // Each of the two blocks below is guarded by a condition that already made isExportEnabled
        // true, so at this point submenu always refers to the export submenu, never the import
        // one.
        if (BZAssetManager.isAssetExists(this, "1c")) {
            index = 20;
            submenu.add(0, R.string.menu_export_for_1c, index, R.string.menu_export_for_1c).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (packageName.equals("biz.velrilix.budgetfree") || packageName.equals("biz.velrilix.budgetdemo")) {
            index = 30;
            submenu.add(0, R.string.menu_export_for_pro_version, index, R.string.menu_export_for_pro_version).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // The database submenu's order values run from 30 to 80 in steps of 10: local export and
        // import, then WebDAV, then Dropbox.
        submenuName = getString(R.string.menu_database_io);
        submenu = menu.addSubMenu(0, 0, 5, submenuName);
        submenuItem = submenu.getItem();
        submenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuHelper.setSubmenuIcon(this, submenu);

        index = 30;
        submenu.add(0, R.string.menu_database_export, index, R.string.menu_database_export).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        index += 10;
        submenu.add(0, R.string.menu_database_import, index, R.string.menu_database_import).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        index += 10;
        submenu.add(0, R.string.menu_database_export_webdav, index, R.string.menu_database_export_webdav).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        index += 10;
        submenu.add(0, R.string.menu_database_import_webdav, index, R.string.menu_database_import_webdav).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        index += 10;
        submenu.add(0, R.string.menu_database_export_dropbox, index, R.string.menu_database_export_dropbox).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        index += 10;
        submenu.add(0, R.string.menu_database_import_dropbox, index, R.string.menu_database_import_dropbox).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Service and exchange both receive order 8, so their relative placement is left to the
        // menu.
        MenuService.onCreateOptionsMenu(this, menu, 8, true);
        MenuExchange.onCreateOptionsMenu(this, menu, 8, packageName);

        MenuLocale.onCreateOptionsMenu(this, menu, 10);

        MenuView.onCreateOptionsMenu(this, menu, 11);

        MenuHelp.onCreateOptionsMenu(this, menu, 12, true);

        item = menu.add(0, R.string.widget_settings, 70, R.string.widget_settings);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu ids are the string resource ids used as titles, so the resource alone identifies
        // each item. Direct handlers come first, then the directory, help and exchange helpers,
        // each of which returns true when it consumed the item.
        int id = item.getItemId();

        if (id == R.string.menu_reports_server) {
            startStopHTTPServer(this);
        }
        else if (id == R.string.menu_export_for_1c) {
            backupDatabaseFor1C();
        }
        else if (id == R.string.menu_export_for_pro_version) {
            backupDatabaseForPro();
        }
        else if (id == R.string.menu_database_export) {
            backupDatabase();
        }
        else if (id == R.string.menu_database_import) {
             restoreDatabase();
        }
        else if (id == R.string.menu_database_dropbox_account_link) {
            linkDropboxAccount();
        }
        else if (id == R.string.menu_database_export_webdav) {
            backupDatabaseToWebDav();
        }
        else if (id == R.string.menu_database_import_webdav) {
            restoreDatabaseFromWebDav();
        }
        else if (id == R.string.menu_database_export_dropbox) {
            linkAndBackupDatabaseToDropbox();
        }
        else if (id == R.string.menu_database_import_dropbox) {
            linkAndRestoreDatabaseFromDropbox();
        }
        else if (id == R.string.menu_import_ofx) {
            importFromOFX();
        }
        else if (id == R.string.menu_import_csv) {
            importFromCSV();
        }

        else if (id == R.string.menu_sms_import) {
            importSMS();
        }
        else if (id == R.string.menu_text_files_import) {
            importTextFiles();
        }
        else if (id == R.string.menu_sms_tunes_import) {
            importSMSTunes(R.string.menu_sms_tunes_import);
        }
        else if (id == R.string.menu_new) {
            addTransaction();
        }
        else if (id == R.string.widget_settings) {
            editSettings();
        }
        else if (MenuDirectories.onOptionsItemSelected(this, item)) {
        }
        else if (MenuHelp.onOptionsItemSelected(this, 0 ,item)) {
        }
        else if (MenuExchange.onOptionsItemSelected(this, item)) {
        }
        else {
            // Filters for the report menu come from the page now shown: an ExpandablePagerView or
            // a TunableReportPagerView gives its own filters, and any other page gives an empty
            // BZFilters.
            ExpandablePagerView expandablePagerView = null;

            BZFilters filters;

            Class<ExpandablePagerView> thisClass = ExpandablePagerView.class;

            ExportablePagerView view = getCurrentView();

            // getCurrentView is dereferenced without a null check, so a page must be showing when
            // an item reaches this branch.
            if (thisClass.isAssignableFrom(view.getClass())) {
                expandablePagerView = (ExpandablePagerView) view;

                filters = expandablePagerView.getFilters();
            }
            else if (TunableReportPagerView.class.isAssignableFrom(view.getClass())) {
                filters = ((TunableReportPagerView) view).getFilters();
            }
            else {
                filters = new BZFilters();
            }

            // The report, locale, view and service helpers are tried in that order; only an item
            // that none of them handles goes to super, and its result is returned.
            if (MenuReports.onOptionsItemSelected(this, item, filters)) {
            }
            else if (MenuLocale.onOptionsItemSelected(this, item)) {
            }
            else if (MenuView.onOptionsItemSelected(this, item)) {
            }
            else if (MenuService.onOptionsItemSelected(this, item)) {
            }
            else {
                return super.onOptionsItemSelected(item);
            }
        }

        // Every item consumed by this activity or by one of its helpers ends here with false.
        return false;
    }

    /**
     * Builds parent filters for a new transaction: the account id as a checked IN condition, EQUAL
     * on the planned flag, optional date bounds, and unchecked IN conditions for budget type,
     * budget and account currency. A null date bound is skipped.
     */
    private BZFilters createAccountFilter(long accountId, int transactionType, Boolean isPlanned, Calendar dateTimeFrom, Calendar dateTimeTo) {
        BZFilters result = new BZFilters();
        Boolean isChecked = true;

        result.addFilter("mAccount", isChecked, BZConditions.IN, accountId);

        result.addFilter("mPlanned", "", "Transactions_Planned", "T", true,
                BZConditions.EQUAL, isPlanned);

        if (dateTimeFrom != null) {
            result.addFilter("mDateTime", "", "Transactions_Time", "T", true,
                    BZConditions.GREATER_OR_EQUAL, dateTimeFrom);
        }

        if (dateTimeTo != null) {
            result.addFilter("mDateTime_01", "", "Transactions_Time", "T", true,
                    BZConditions.LESS_OR_EQUAL, dateTimeTo);
        }

        result.addFilter("mBudgetType", false, BZConditions.IN, new BudgetType());

        result.addFilter("mBudget", false, BZConditions.IN, new Budget());

        result.addFilter("mAccountsCurrency", false, BZConditions.IN, new Currency());

        return result;
    }

    /**
     * Opens the object editor on a Transaction with object id -1 and the activity mode "edit". The
     * result comes back under REQUEST_REFRESH_DATA.
     */
    public void addTransaction() {
        Intent intent = new Intent(this, ObjectEditorActivity.class);
        Class<?> classType = Transaction.class;

        intent.putExtra("className", classType.getName());
        intent.putExtra("objectID", -1L);
        intent.putExtra("activityID", "edit");

        // Account id 1, unplanned and no date bounds; both bounds are null, so no time filters are
        // attached to the parent filters.
        BZFilters parentFilters = createAccountFilter(1L, 1, false, null, null);
        intent.putExtra("parentFilters", parentFilters);

        startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    /**
     * Opens the settings screen with the main preferences XML and the widget settings title;
     * unlike the import actions it expects no result.
     */
    private void editSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);

        intent.putExtra("titleId", R.string.widget_settings);
        int preferenceResourceId = R.xml.preferences_main;
        intent.putExtra("preferencesResourceId", preferenceResourceId);

        startActivity(intent);
    }

    /**
     * Pattern shared by every file action below: when requestPermission returns true the work runs
     * at once, otherwise it runs later from onRequestPermissionsResult under
     * REQUEST_PERMISSION_CODE_DATABASE_FOR_1C.
     */
    public void backupDatabaseFor1C() {
        boolean isExportEnabled = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_FOR_1C);

        if (isExportEnabled) {
            backupDatabaseFor1CPermissionGranted();
        }
    }

    public void backupDatabaseFor1CPermissionGranted() {
        // The confirmation shows the file name of a ".cnt" backup, built with the same package
        // name and false flag that the backup below uses.
        String sourceFn = DatabaseHelper.getBackupFileName(getPackageName(), false, ".cnt");
        String message = getString(R.string.dialog_confirm_export_for_1c, sourceFn);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);

        builder.setTitle(getString(R.string.dialog_confirm));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Backs up with the false flag and an empty password. A null file counts as
                // failure and skips saving the asset.
                File file = DatabaseHelper.backupDb(BudgetActivity.this, false, ".cnt", "");

                boolean isExportDone = (file != null);

                if (isExportDone) {
                    // The asset is copied only after a successful backup, and success needs both
                    // steps; failure in either one shows the snackbar instead of the centered
                    // toast.
                    isExportDone = BZAssetManager.saveAsset(BudgetActivity.this, "1c", "BlitzBudgetReports.erf");
                }

                if (isExportDone) {
                    Toast toast = Toast.makeText(BudgetActivity.this, R.string.message_prepare_for_1c_done, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    BZUserAllerts.showSnackbarAlert(BudgetActivity.this, R.string.message_file_action_not_done);
                }
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.create().show();
    }

    private void backupDatabaseForPro() {
        boolean isExportEnabled = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_TO_PRO);

        if (isExportEnabled) {
            backupDatabaseForProPermissionGranted();
        }
    }

    /**
     * Writes a ".2pro" backup with the false flag and no password, then shows the ready dialog
     * with both the title and the done message.
     */
    private void backupDatabaseForProPermissionGranted() {
        File file = DatabaseHelper.backupDb(BudgetActivity.this, false, ".2pro", "");

        FileReadyDialog.showAtBottom(this, file, R.string.menu_export_for_pro_version, R.string.message_prepare_for_pro_done);
    }

    public void backupDatabase() {
        boolean isExportEnabled = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_BACKUP);

        if (isExportEnabled) {
            backupDatabasePermissionGranted();
        }
    }

    /**
     * Writes a ".db" backup protected by the active profile's backup password and shows the ready
     * dialog for that file.
     */
    public void backupDatabasePermissionGranted() {
        Context context = this;
        File file = DatabaseHelper.backupDb(context, true, ".db", BZProfiles.getBackupPassword(this, new DatabaseHelper(this)));

        FileReadyDialog.showAtBottom(this, file, R.string.menu_database_io);
    }

    private void backupDatabaseToDropbox() {
        boolean isExportEnabled = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_DROPBOX_BACKUP);

        if (isExportEnabled) {
            backupDatabaseToDropboxPermissionGranted();
        }
    }

    private void backupDatabaseToWebDav() {
        boolean isExportEnabled = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_WEBDAV_BACKUP);

        if (isExportEnabled) {
            backupDatabaseToWebDAVPermissionGranted();
        }
    }

    /**
     * Shows an indeterminate upload dialog before the task starts. The task's onPostExecute sends
     * messages 3 and 4 to getHandler when it finishes.
     */
    private void backupDatabaseToDropboxPermissionGranted() {
        ProgressDialogHandler progressDialogHandler = getProgressDialogHandler();

        progressDialogHandler.setActivity(this);
        progressDialogHandler.setDialogIndeterminate(true);
        progressDialogHandler.setDialogMessage(getString(R.string.message_uploading_file));
        progressDialogHandler.startProgressDialog();

        DropboxFileWriter operation = new DropboxFileWriter();

        operation.execute();
    }

    private void backupDatabaseToWebDAVPermissionGranted() {
        ProgressDialogHandler progressDialogHandler = getProgressDialogHandler();

        progressDialogHandler.setActivity(this);
        progressDialogHandler.setDialogIndeterminate(true);
        progressDialogHandler.setDialogMessage(getString(R.string.message_uploading_file));
        progressDialogHandler.startProgressDialog();

        WebDAVFileWriter operation = new WebDAVFileWriter();

        operation.execute();
    }

    /**
     * The stored token is replaced before getAccessTokenOrAuth runs, so this lookup cannot reuse
     * the token that was stored before.
     */
    private void linkDropboxAccount() {
        BZDropbox.writeAccessToken(this, "");
        BZDropbox.getAccessTokenOrAuth(this);
    }

    /**
     * The backup proceeds only when a token is returned; otherwise nothing more happens here.
     */
    private void linkAndBackupDatabaseToDropbox() {
        if (BZDropbox.getAccessTokenOrAuth(this) != null) {
            backupDatabaseToDropbox();
        }
    }

    /**
     * Unlike the local restore, this path asks for no storage permission: it starts the progress
     * dialog and loads the remote file list in the background.
     */
    public void restoreDatabaseFromWebDav() {
        ProgressDialogHandler progressDialogHandler = getProgressDialogHandler();

        progressDialogHandler.setActivity(this);
        progressDialogHandler.setDialogIndeterminate(true);
        progressDialogHandler.setDialogMessage(getString(R.string.message_reading_files));
        progressDialogHandler.startProgressDialog();

        WebDAVFilelistLoader operation = new WebDAVFilelistLoader();

        operation.execute();
    }

    /**
     * Same flow as the WebDAV restore, but with a Dropbox file listing; the chosen file is handled
     * later by DropboxFileReader.
     */
    public void restoreDatabaseFromDropbox() {
        ProgressDialogHandler progressDialogHandler = getProgressDialogHandler();

        progressDialogHandler.setActivity(this);
        progressDialogHandler.setDialogIndeterminate(true);
        progressDialogHandler.setDialogMessage(getString(R.string.message_reading_files));
        progressDialogHandler.startProgressDialog();

        DropboxFilelistLoader operation = new DropboxFilelistLoader();

        operation.execute();
    }

    private void linkAndRestoreDatabaseFromDropbox() {
        if (BZDropbox.getAccessTokenOrAuth(this) != null) {
            restoreDatabaseFromDropbox();
        }
    }

    /**
     * Writes a "-auto.db" backup with the profile password before restoreDb, so the current data
     * is saved first. The same password is passed to restoreDb, and refresh reloads the pages
     * afterwards.
     */
    private void restoreDatabaseFromFile(String fileName) {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        DatabaseHelper.backupDb(BudgetActivity.this, true, "-auto.db", BZProfiles.getBackupPassword(this, databaseHelper));
        DatabaseHelper.restoreDb(BudgetActivity.this, fileName, BZProfiles.getBackupPassword(this, databaseHelper), false, false);

        refresh();
    }

    public void restoreDatabase() {
        boolean isExportEnabled = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_RESTORE);

        if (isExportEnabled) {
            restoreDatabasePermissionGranted();
        }
    }

    /**
     * Lists only ".db" files in the backup directory; choosing one passes its absolute path to
     * restoreDatabaseFromFile.
     */
    private void restoreDatabasePermissionGranted() {
        FileOpenDialog fileOpenDialog = new FileOpenDialog(this);

        fileOpenDialog.setFileOpenDialogResult(new FileOpenDialog.FileOpenDialogResult() {
            public void onSelect(FileOpenDialog dialog, File selectedFile) {
                restoreDatabaseFromFile(selectedFile.getAbsolutePath());
            }
        });
        fileOpenDialog.selectFile(R.string.dialog_file_open, BZRoutes.BACKUP_DIRECTORY, ".db");
    }

    private void importFromOFX() {
        boolean isExportEnabled = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_IMPORT_OFX);

        if (isExportEnabled) {
            importFromOFXPermissionGranted();
        }
    }

    /**
     * Both import paths open ImportFilesActivity and differ only in the "fileFormat" extra; the
     * result returns under REQUEST_REFRESH_DATA.
     */
    private void importFromOFXPermissionGranted() {
        Intent intent = new Intent(this, ImportFilesActivity.class);
        intent.putExtra("fileFormat", "OFX");

        startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    private void importFromCSVPermissionGranted() {
        Intent intent = new Intent(this, ImportFilesActivity.class);
        intent.putExtra("fileFormat", "CSV");

        startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    private void importFromCSV() {
        boolean isExportEnabled = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_IMPORT_CSV);

        if (isExportEnabled) {
            importFromCSVPermissionGranted();
        }
    }

    /**
     * Each listed code runs its action, when the permission was granted, before the call to
     * super. A code not listed, such as the 1 used for RECEIVE_SMS in onCreate, only reaches
     * super. Every case ends in break, so at most one action runs per result.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read, since each request in this class names one
        // permission. A denial, or an empty result array, skips every action but still reaches
        // super.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_PERMISSION_CODE_IMPORT_CSV: {
                    importFromCSVPermissionGranted();
                }
                break;

                case REQUEST_PERMISSION_CODE_IMPORT_OFX: {
                    importFromOFXPermissionGranted();
                }
                break;

                case REQUEST_PERMISSION_CODE_IMPORT_TEXT: {
                    importTextFilesPermissionGranted();
                }
                break;

                case REQUEST_PERMISSION_CODE_IMPORT_SMS: {
                    importSMSPermissionGranted();
                }
                break;

                case REQUEST_PERMISSION_CODE_DATABASE_BACKUP: {
                    backupDatabasePermissionGranted();
                }
                break;

                case REQUEST_PERMISSION_CODE_DATABASE_WEBDAV_BACKUP: {
                    backupDatabaseToWebDAVPermissionGranted();
                }
                break;

                case REQUEST_PERMISSION_CODE_DATABASE_RESTORE: {
                    restoreDatabasePermissionGranted();
                }
                break;

                case REQUEST_PERMISSION_CODE_DATABASE_DROPBOX_BACKUP: {
                    backupDatabaseToDropboxPermissionGranted();
                }
                break;

                case REQUEST_PERMISSION_CODE_DATABASE_TO_PRO: {
                    backupDatabaseForProPermissionGranted();
                }
                break;

                case REQUEST_PERMISSION_CODE_DATABASE_FOR_1C: {
                    backupDatabaseFor1CPermissionGranted();
                }
                break;

                case REQUEST_PERMISSION_CODE_DATABASE_FROM_FREE: {
                    restoreDatabaseFromFreePermissionGranted();
                }
                break;
            }
        }

        // Runs for every request code, handled or not, so the base class also sees the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void restoreDatabaseFromFree() {
        boolean isExportEnabled = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_FROM_FREE);

        if (isExportEnabled) {
            restoreDatabaseFromFreePermissionGranted();
        }
    }

    /**
     * Restores from the asset-named file with an empty password and both flags set to true, with
     * no automatic backup first, then refreshes.
     */
    private void restoreDatabaseFromFreePermissionGranted() {
        String fromAssetFileName = "biz.velrilix.budgetfree.2pro";

        DatabaseHelper.restoreDb(BudgetActivity.this, fromAssetFileName, "", true, true);

        refresh();
    }

    /**
     * SMS import needs READ_SMS, while text file import needs READ_EXTERNAL_STORAGE; each one
     * retries through its own request code.
     */
    private void importSMS() {
        boolean isExportEnabled = requestPermission(Manifest.permission.READ_SMS, REQUEST_PERMISSION_CODE_IMPORT_SMS);

        if (isExportEnabled) {
            importSMSPermissionGranted();
        }
    }

    private void importSMSPermissionGranted() {
        importTransactions(ShortMessages.class, R.string.menu_sms_import);
    }

    private void importTextFiles() {
        boolean isExportEnabled = requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_IMPORT_TEXT);

        if (isExportEnabled) {
            importTextFilesPermissionGranted();
         }
    }

    private void importTextFilesPermissionGranted() {
        importTransactions(TextFiles.class, R.string.menu_text_files_import);
    }

    /**
     * SMS and text file imports share ImportSMSActivity; the class name of the source,
     * ShortMessages or TextFiles, and the title id decide what it shows.
     */
    private void importTransactions(Class<?> intentClassType, int titleId) {
        Intent intent = new Intent(this, ImportSMSActivity.class);

        intent.putExtra("className", intentClassType.getName());
        intent.putExtra("activityTitleId", titleId);

        startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    /**
     * Starts the progress dialog and passes its handler on to SMSTunesImportDialog.
     */
    private void importSMSTunes(int resourceId) {
        ProgressDialogHandler progressDialogHandler = getProgressDialogHandler();

        progressDialogHandler.setActivity(this);
        progressDialogHandler.setDialogIndeterminate(true);
        progressDialogHandler.setDialogMessage(getString(R.string.message_sms_tunes_reading));
        progressDialogHandler.startProgressDialog();

        SMSTunesImportDialog importer = new SMSTunesImportDialog(this, progressDialogHandler);

        importer.show(resourceId);
    }

    /**
     * Delegates to the application object; one menu item both starts and stops the server.
     */
    public void startStopHTTPServer(Context context) {
        BZApplication application = (BZApplication) this.getApplication();

        application.startStopHTTPServer(context);
    }

    /**
     * Whatever object the dialog returns, the activity simply refreshes.
     */
    public void refreshOnDialogComplete(Object object) {
        refresh();
    }

    /**
     * Fetches the token and the backup file list on a worker thread. When no token comes back,
     * files stays null and no picker is shown.
     */
    private class DropboxFilelistLoader extends AsyncTask<Void, Void, Void> {
        String accessToken;
        String[] files;

        public DropboxFilelistLoader() {
        }

        protected Void doInBackground(Void... params) {
            accessToken = BZDropbox.getAccessTokenOrAuth(BudgetActivity.this);

            if (accessToken != null) {
                files = DatabaseHelper.getDropboxDbFileList(BudgetActivity.this, accessToken);
            }
            else {
                files = null;
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            // Sent on the UI thread before the list is used, on failure as well as on success;
            // every task in this class sends the same pair.
            getHandler().obtainMessage(3, 0).sendToTarget();
            getHandler().obtainMessage(4, 0).sendToTarget();

            if (files != null) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(BudgetActivity.this);

                builder.setTitle(R.string.dialog_file_open);
                // The chosen index selects the name from the same files array, which the task
                // keeps after it finishes.
                builder.setItems(files, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDialogHandler progressDialogHandler = getProgressDialogHandler();

                        progressDialogHandler.setActivity(BudgetActivity.this);
                        progressDialogHandler.setDialogIndeterminate(true);
                        progressDialogHandler.setDialogMessage(getString(R.string.message_downloading_file));
                        progressDialogHandler.startProgressDialog();

                        // Each pick starts a new reader with its own progress dialog; the name of
                        // the chosen file is the only value passed on.
                        DropboxFileReader operation = new DropboxFileReader(files[which]);
                        operation.execute();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Same list-and-pick flow as the Dropbox loader, but with no token step; a null list shows no
     * dialog.
     */
    private class WebDAVFilelistLoader extends AsyncTask<Void, Void, Void> {
        String[] files;

        public WebDAVFilelistLoader() {
        }

        protected Void doInBackground(Void... params) {
            files = BZWebDAV.getFileList(BudgetActivity.this, null);

            return null;
        }

        protected void onPostExecute(Void result) {
            getHandler().obtainMessage(3, 0).sendToTarget();
            getHandler().obtainMessage(4, 0).sendToTarget();

            if (files != null) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(BudgetActivity.this);

                builder.setTitle(R.string.dialog_file_open);
                builder.setItems(files, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDialogHandler progressDialogHandler = getProgressDialogHandler();

                        progressDialogHandler.setActivity(BudgetActivity.this);
                        progressDialogHandler.setDialogIndeterminate(true);
                        progressDialogHandler.setDialogMessage(getString(R.string.message_downloading_file));
                        progressDialogHandler.startProgressDialog();

                        WebDAVFileReader operation = new WebDAVFileReader(files[which]);
                        operation.execute();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Uploads a password-protected ".db" backup. result stays false when no token is available or
     * the upload reports failure, and it picks the toast or the snackbar in onPostExecute.
     */
    private class DropboxFileWriter extends AsyncTask<Void, Void, Void> {
        boolean result;

        public DropboxFileWriter() {
            result = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String accessToken = BZDropbox.getAccessTokenOrAuth(BudgetActivity.this);

            if (accessToken != null) {
                DatabaseHelper databaseHelper = new DatabaseHelper(BudgetActivity.this);

                result = DatabaseHelper.backupDbToDropbox(BudgetActivity.this, accessToken, true, ".db", BZProfiles.getBackupPassword(BudgetActivity.this, databaseHelper));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            getHandler().obtainMessage(3, 0).sendToTarget();
            getHandler().obtainMessage(4, 0).sendToTarget();

            if (result) {
                Toast toast = Toast.makeText(BudgetActivity.this, R.string.successfully_done, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                BZUserAllerts.showSnackbarAlert(BudgetActivity.this, R.string.message_action_not_done);
            }
        }
    }

    /**
     * Saves the current database to Dropbox as "-auto.db" and then downloads the chosen file, both
     * on the worker thread; the restore itself runs in onPostExecute on the UI thread.
     */
    private class DropboxFileReader extends AsyncTask<Void, Void, Void> {
        private String fileName;
        private String downloadedFileName;
        boolean result;

        public DropboxFileReader(String fileName) {
            this.fileName = fileName;
            result = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String accessToken = BZDropbox.getAccessTokenOrAuth(BudgetActivity.this);

            if (accessToken != null) {
                DatabaseHelper databaseHelper = new DatabaseHelper(BudgetActivity.this);

                // The result of the automatic backup is not checked; only a null downloaded name
                // stops the restore below.
                DatabaseHelper.backupDbToDropbox(BudgetActivity.this, accessToken, true, "-auto.db", BZProfiles.getBackupPassword(BudgetActivity.this, databaseHelper));
                downloadedFileName = DatabaseHelper.loadDbFromDropbox(BudgetActivity.this, accessToken, fileName);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            getHandler().obtainMessage(3, 0).sendToTarget();
            getHandler().obtainMessage(4, 0).sendToTarget();


            // The password is read on the UI thread before the null check; it must match the one
            // the backups were written with for restoreDb to use the file.
            DatabaseHelper databaseHelper = new DatabaseHelper(BudgetActivity.this);
            String backupPassword = BZProfiles.getBackupPassword(BudgetActivity.this, databaseHelper);

            // A missing token also leaves downloadedFileName null, so both that case and a failed
            // download end here with the snackbar.
            if (downloadedFileName == null) {
                BZUserAllerts.showSnackbarAlert(BudgetActivity.this, R.string.message_action_not_done);
                return;
            }

            // Restores from the downloaded path with the flags false and true, then refreshes
            // every page.
            DatabaseHelper.restoreDb(BudgetActivity.this, downloadedFileName, backupPassword, false, true);

            refresh();
        }
    }

    /**
     * Like DropboxFileWriter, but it needs no token: the WebDAV call's boolean alone sets result.
     */
    private class WebDAVFileWriter extends AsyncTask<Void, Void, Void> {
        boolean result;

        public WebDAVFileWriter() {
            result = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DatabaseHelper databaseHelper = new DatabaseHelper(BudgetActivity.this);

            result = DatabaseHelper.backupDbToWebDAV(BudgetActivity.this, true, ".db", BZProfiles.getBackupPassword(BudgetActivity.this, databaseHelper));

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            getHandler().obtainMessage(3, 0).sendToTarget();
            getHandler().obtainMessage(4, 0).sendToTarget();

            if (result) {
                Toast toast = Toast.makeText(BudgetActivity.this, R.string.successfully_done, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                BZUserAllerts.showSnackbarAlert(BudgetActivity.this, R.string.message_action_not_done);
            }
        }
    }

    /**
     * Writes the "-auto.db" WebDAV backup first, then opens the chosen file as a stream; the
     * restore reads from that stream on the UI thread.
     */
    private class WebDAVFileReader extends AsyncTask<Void, Void, Void> {
        private String mFileName;
        private InputStream mFileStream;
        boolean result;

        public WebDAVFileReader(String fileName) {
            mFileName = fileName;
            result = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DatabaseHelper databaseHelper = new DatabaseHelper(BudgetActivity.this);

            DatabaseHelper.backupDbToWebDAV(BudgetActivity.this, true, "-auto.db", BZProfiles.getBackupPassword(BudgetActivity.this, databaseHelper));

            mFileStream = BZWebDAV.loadFile(BudgetActivity.this, mFileName);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            getHandler().obtainMessage(3, 0).sendToTarget();
            getHandler().obtainMessage(4, 0).sendToTarget();


            DatabaseHelper databaseHelper = new DatabaseHelper(BudgetActivity.this);
            String backupPassword = BZProfiles.getBackupPassword(BudgetActivity.this, databaseHelper);

            // A null stream means the load failed; the snackbar is shown and neither the restore
            // nor refresh runs.
            if (mFileStream == null) {
                BZUserAllerts.showSnackbarAlert(BudgetActivity.this, R.string.message_action_not_done);
                return;
            }

            // This restoreDb overload takes the InputStream itself rather than a path, with the
            // same flags as the Dropbox restore.
            DatabaseHelper.restoreDb(BudgetActivity.this, mFileStream, backupPassword, false, true);

            refresh();
        }
    }
}
