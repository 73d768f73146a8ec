/*
 * Manages the Currencies table as a coded collection: it creates the table and its action
 * triggers, builds the list query, and adds menu actions to refresh exchange rates and open
 * currency settings. The list query counts the accounts using each currency and puts the most used
 * first. Choosing the rate-update action shows an indeterminate progress dialog on the
 * RetainActivity and starts a RatesUpdater thread, which runs ExchangeRatesUpdater and then posts
 * messages 3 and 4 to the dialog handler.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.CurrencyIndexes;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlexchange.Action;
import bme.service.currency.ExchangeRatesUpdater;
import bme.ui.menu.MenuDirectories;
import bme.utils.android.BZTheme;

public class Currencies extends BZCodedObjects {
    public Currencies() {
	setTableName(Currencies.class.getSimpleName());
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new CurrencyIndexes();
    }

    @Override
    public String getCreateTableQuery() {
        // The ID column is the table name plus _ID, as the inline note requires. Currencies_Rate
        // defaults to 1, and Currencies_Date defaults to the current local date as an eight-digit
        // year-month-day integer from strftime.
        return "CREATE TABLE `"
                + mTableName
                + "`("
                + mTableName
                + // MUST BE TABLE NAME + ID
                "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + mTableName
                + "_Name VARCHAR(50) NOT NULL, "
                + "Currencies_Code VARCHAR(100),"
                + "Currencies_Rate FLOAT NOT NULL DEFAULT 1, " + "Currencies_Date INTEGER NOT NULL DEFAULT (strftime('%Y%m%d','now', 'localtime')),"
                + "Currencies_Presentation VARCHAR(5), "
                + "Currencies_FullName VARCHAR(150), " + "ExchangeRatesSources_ID INTEGER REFERENCES ExchangeRatesSources, "
                + "Currencies_FractionDigits INTEGER)";
    }

    @Override
    public void createTriggers(SQLiteDatabase db) {
        // Insert and update triggers pass the condition NEW.ExchangeRatesSources_ID IS NULL, tying
        // them to currencies without a rate source; the delete trigger has an empty condition and
        // refers to OLD, since SQLite gives a delete trigger only the old row.
        createActionsTrigger(db, "AfterInsert_90", "AFTER INSERT", "NEW", Action.ACTION_INSERT,
                "NEW.ExchangeRatesSources_ID IS NULL");
        createActionsTrigger(db, "AfterUpdate_90", "AFTER UPDATE", "NEW", Action.ACTION_UPDATE,
                "NEW.ExchangeRatesSources_ID IS NULL");

        createActionsTrigger(db, "AfterDelete_90", "AFTER DELETE", "OLD", Action.ACTION_DELETE, "");
    }

    @Override
    protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable bzObject, String selection, String filterSection) {
        final String result;
        if (filterSection != null && !filterSection.isEmpty()) {
            result = "SELECT C.Currencies_ID," + "       C.Currencies_UUID," + "       C.Currencies_Name,"
                    + "       C.Currencies_FullName,"
                    + "\t\tC.Currencies_Code,"
                    + "       C.Currencies_Rate,"
                    + "       C.Currencies_Date,"
                    + "\t\tC.Currencies_Presentation,"
                    + "\t\tC.Currencies_FractionDigits, "
                    + "\t\t(SELECT COUNT(A.Accounts_ID) FROM Accounts A WHERE A.Currencies_ID = C."
                    + "Currencies_ID) AS UsageCount " + "FROM Currencies C " + " \t"

                    + " WHERE " + filterSection;
        } else {
            result = "SELECT C.Currencies_ID," + "       C.Currencies_UUID," + "       C.Currencies_Name,"
                    + "       C.Currencies_FullName,"
                    + "\t\tC.Currencies_Code,"
                    + "       C.Currencies_Rate,"
                    + "       C.Currencies_Date,"
                    + "\t\tC.Currencies_Presentation,"
                    + "\t\tC.Currencies_FractionDigits, "
                    + "\t\t(SELECT COUNT(A.Accounts_ID) FROM Accounts A WHERE A.Currencies_ID = C."
                    + "Currencies_ID) AS UsageCount " + "FROM Currencies C " + " \t";
        }

        return result + " ORDER BY UsageCount DESC, C.Currencies_Name";
    }

    @Override
    public String getObjectClassName() {
        return Currency.class.getName();
    }

    @Override
    public void onCreateOptionsMenu(Context context, Menu menu, int position) {
        super.onCreateOptionsMenu(context, menu, position);
        MenuItem mi;

        mi = menu.add(0, R.string.menu_currency_rates_update, 9, R.string.menu_currency_rates_update);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(mi, context, R.attr.ic_action_action_get_app, R.drawable.ic_action_action_get_app);

        mi = menu.add(0, R.string.menu_currency_rates_update, 20, R.string.menu_currency_rates_update);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        mi = menu.add(0, R.string.widget_settings, 60, R.string.widget_settings);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(Context context, MenuItem item) {
        // The superclass handles its own items first; the two IDs here then force a true result.
        // The rate update casts the context, so it must be a RetainActivity.
        boolean lResult = super.onOptionsItemSelected(context, item);
        int itemId = item.getItemId();
        if (itemId == R.string.menu_currency_rates_update) {
            updateCurrenciesRates((RetainActivity) context);
            lResult = true;
        } else if (itemId == R.string.widget_settings) {
            MenuDirectories.openPreference(context, R.xml.preferences_main_currencies);
            lResult = true;
        }
        return lResult;
    }

    public void updateCurrenciesRates(final RetainActivity _directoryActivity) {
        // The dialog is set up and started before the thread starts, so messages the thread sends
        // reach a dialog that is already showing.
        ProgressDialogHandler lDialog = _directoryActivity.getProgressDialogHandler();
        lDialog.setDialogIndeterminate(true);
        lDialog.setDialogMessage(_directoryActivity.getString(R.string.message_rates_reading));
        lDialog.startProgressDialog();

        RatesUpdater lUpdater = new RatesUpdater(_directoryActivity, lDialog);
        lUpdater.start();
    }

    @Override
    protected String getTableAliasForField(String fieldName) {
        return "C";
    }

    @Override
    public int getTitleId() {
        return R.string.bz_currencies;
    }

    /**
     * A non-static inner class, so each thread holds a reference to the enclosing Currencies.
     */
    private class RatesUpdater extends ProgressThread {

        public RatesUpdater(Context _looperContext, ProgressDialogHandler _handler) {
            super(_looperContext, _handler);
        }

        @Override
        public void run() {
            ExchangeRatesUpdater lUpdater = new ExchangeRatesUpdater();
            lUpdater.updateRates(getContext(), getHandler());
            getHandler().obtainMessage(3, 0).sendToTarget();
            getHandler().obtainMessage(4, 0)
                    .sendToTarget();
        }
    }

}
