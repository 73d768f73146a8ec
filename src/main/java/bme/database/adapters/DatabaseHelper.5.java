package bme.database.adapters;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.AppNotifications;
import bme.database.sqlobjects.AppPackages;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.Budgets;
import bme.database.sqlobjects.ConnectedTransactions;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.ExchangeRatesSource;
import bme.database.sqlobjects.ListViewSettings;
import bme.database.sqlobjects.PermanentTransactionDetails;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.TransactionDetails;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Units;
import bme.service.jobs.Scheduler;
import bme.utils.io.BZProfiles;

/**
 * Holds one applyDatabaseVersionN step per schema version. Each step brings the schema and data of
 * an open database to version N.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used by steps that need resources, alarms, preferences or job scheduling, so it must be
     * non-null before those steps run.
     */
    Context mContext;

    private void applyDatabaseVersion193(SQLiteDatabase db) {
        // SQLite has no ADD COLUMN IF NOT EXISTS. The error from a column that already exists is
        // swallowed so the step can run again; the same pattern is used in most steps below.
        try { // Create new fields and migrate information for them from old fields
            db.execSQL(" ALTER TABLE Profiles " +
                       " ADD COLUMN Profiles_UseSMSTunesExchangeWhenWiFiConnection INTEGER");
        } catch (Exception ex) {}
        try {
            db.execSQL(" ALTER TABLE Profiles " +
                       " ADD COLUMN Profiles_UseSMSTunesExchangeWhenOtherConnection INTEGER");
        } catch (Exception ex) {}

        // Only rows not yet migrated (new WiFi column still NULL) are copied from the old fields,
        // so values set later survive a rerun. Both new columns are filled together, keyed on the
        // WiFi column alone.
        db.execSQL(" UPDATE Profiles SET " +
                " \tProfiles_UseSMSTunesExchangeWhenWiFiConnection \t= Profiles_LoadExhangeRatesWhenWiFiConnection, " +
                " \tProfiles_UseSMSTunesExchangeWhenOtherConnection = Profiles_LoadExhangeRatesWhenOtherConnection" +
                " WHERE Profiles_UseSMSTunesExchangeWhenWiFiConnection IS NULL");
    }

    private void applyDatabaseVersion194(SQLiteDatabase db) {
        // Обновим будильник чистки логов
        BZProfiles.setTruncateLogsAlarm(mContext, false);
    }

    private void applyDatabaseVersion196(SQLiteDatabase db) {
        Currencies items = new Currencies();
        // Triggers are dropped before the column change and the per-row saves, so they do not fire
        // during the migration. They are recreated at the end.
        items.dropTriggers(db);

        try {
            db.execSQL(" ALTER TABLE Currencies " +
                       " ADD COLUMN Currencies_FractionDigits INTEGER;");
        } catch (Exception ex ) {}

        items.getObjects(db);
        for (int index = 0; index < items.getCount(); index++) {
            Currency item = (Currency)items.getObject(index);
            item.setSystemFractionDigits();
            // The field is registered as modified so the value set just above is part of what save
            // writes.
            item.addModifiedField("mFractionDigits");
            item.save(db);
        }
        items.createTriggers(db);
    }

    private void applyDatabaseVersion197(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Budgets " +
                       " ADD COLUMN Budgets_UUID TEXT");
        } catch (Exception ex) {}

        // The UPDATE that follows has no WHERE, so every budget receives a fresh UUID: 32 hex
        // characters from 16 random bytes, drawn per row. Nodes_ID becomes NULL when no node has
        // Nodes_IsLocal = 1.
        try {
            db.execSQL(" ALTER TABLE Budgets " +
                        " ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes");
        } catch (Exception ex) {}

        // Заполним UUID для уже существующих бюджетов
        // Присоединим бюджеты к узлу, используемому в программе как локальный
        db.execSQL(" UPDATE Budgets SET " +
                " \tBudgets_UUID = hex(randomblob(16)),\t" +
                "\tNodes_ID = (" +
                "SELECT ND.Nodes_ID " +
                "FROM Nodes ND " +
                "WHERE ND.Nodes_IsLocal = 1 LIMIT 1)");

        // Добавим триггеры
        new Budgets().createTriggers(db);
    }

    private void applyDatabaseVersion199(SQLiteDatabase db) {
        Contractors items = new Contractors();
        items.dropTriggers(db);

        // SQLite accepts ADD without the COLUMN keyword.
        try {
            db.execSQL(" ALTER TABLE Contractors " +
                       " ADD DefaultIncomeUnits_ID INTEGER REFERENCES Units");
        } catch (Exception ex) {}

        try {
            db.execSQL(" ALTER TABLE Contractors " +
                       " ADD DefaultOutcomeUnits_ID INTEGER REFERENCES Units");
        } catch (Exception ex) {}

        // Sets unit 1 on every contractor with no WHERE, overwriting any earlier value.
        try {
            db.execSQL(" UPDATE Contractors SET " +
                       " \tDefaultIncomeUnits_ID = 1, " +
                       " \t " +
                       " \tDefaultOutcomeUnits_ID = 1 " +
                       " \t");
        } catch (Exception ex) {}

        items.createTriggers(db);
    }

    private void applyDatabaseVersion200(SQLiteDatabase db) {
        // Contractors
        // ----------->
        Contractors items = new Contractors();
        items.dropTriggers(db);

        try {
            db.execSQL(" ALTER TABLE Contractors " +
                       " ADD Contractors_Archived INTEGER");
        } catch (Exception ex) {}

        try {
            db.execSQL(" UPDATE Contractors SET " +
                       " \tContractors_Archived = 0 " +
                       " \t");
        } catch (Exception ex) {}

        items.createTriggers(db);
        // <-----------
        // Contractors

        // BudgetItems
        // ----------->
        BudgetItems items2 = new BudgetItems();
        items2.dropTriggers(db);

        try {
            db.execSQL(" ALTER TABLE BudgetItems " +
                    " ADD BudgetItems_Archived INTEGER");
        } catch (Exception ex) {}

        try {
            db.execSQL(" UPDATE BudgetItems SET " +
                    " \tBudgetItems_Archived = 0 " +
                    " \t");
        } catch (Exception ex) {}

        items2.createTriggers(db);
        // <-----------
        // BudgetItems

        // Projects
        // ----------->
        Projects items3 = new Projects();
        items3.dropTriggers(db);

        try {
            db.execSQL(" ALTER TABLE Projects " +
                    " ADD Projects_Archived INTEGER");
        } catch (Exception ex) {}

        try {
            db.execSQL(" UPDATE Projects SET " +
                    " \tProjects_Archived = 0 " +
                    " \t");
        } catch (Exception ex) {}

        items3.createTriggers(db);
        // <-----------
        // Projects

        // Units
        // ----------->
        Units items4 = new Units();
        items4.dropTriggers(db);

        try {
            db.execSQL(" ALTER TABLE Units " +
                    " ADD Units_Archived INTEGER");
        } catch (Exception ex) {}

        try {
            db.execSQL(" UPDATE Units SET " +
                    " \tUnits_Archived = 0 " +
                    " \t");
        } catch (Exception ex) {}

        items4.createTriggers(db);
        // <-----------
        // Units
    }

    private void applyDatabaseVersion202(SQLiteDatabase db) {
        // Profiles
        // ----------->
        try {
            db.execSQL(" ALTER TABLE Profiles " +
                       " ADD Profiles_UseNegativeAmountForNewTransactions INTEGER");
        } catch (Exception ex) {}

        // Runs outside the try block and has no WHERE, so every profile is set to 0, including on
        // rerun.
        db.execSQL(" UPDATE Profiles SET " +
                   " \tProfiles_UseNegativeAmountForNewTransactions = 0");
        // <-----------
        // Profiles
    }

    private void applyDatabaseVersion203(SQLiteDatabase db) {
        ListViewSettings items = new ListViewSettings();

        try {
            db.execSQL(items.getCreateTableQuery());
        } catch (Exception ex) {}

        // The triggers are created even when the table already existed and CREATE failed.
        items.createTriggers(db);
    }

    private void applyDatabaseVersion204(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE ListViewSettings " +
                    " ADD Periods_ID INTEGER");
        } catch (Exception ex) {}
    }

    private void applyDatabaseVersion205(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Budgets " +
                       " ADD COLUMN Budgets_IconColor INTEGER");
        } catch (Exception ex) {}

        // IS NULL limits the default to rows without a colour, so colours already chosen are kept.
        db.execSQL("  UPDATE Budgets  " +
                   " SET Budgets_IconColor = 0 " +
                   " WHERE Budgets_IconColor IS NULL;");
    }

    private void applyDatabaseVersion206(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Profiles " +
                       " ADD COLUMN Profiles_PackagesForNotificationsReceiver  TEXT");
        } catch (Exception ex) {}

        // Existing profiles get an empty package list rather than NULL. Rows already set are left
        // alone.
        db.execSQL("  UPDATE Profiles  " +
                   " SET Profiles_PackagesForNotificationsReceiver = '' " +
                   " WHERE Profiles_PackagesForNotificationsReceiver IS NULL;");
    }

    private void applyDatabaseVersion207(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Profiles " +
                    " ADD COLUMN Profiles_UseDropdownCompletionSuggestions  Integer");
        } catch (Exception ex) {}

        // Only profiles without a value are switched on. Rows already set are left alone.
        db.execSQL("  UPDATE Profiles  " +
                " SET Profiles_UseDropdownCompletionSuggestions = 1 " +
                " WHERE Profiles_UseDropdownCompletionSuggestions IS NULL;");
    }

    private void applyDatabaseVersion208(SQLiteDatabase db) {
        Transactions items = new Transactions();
        // Only rows whose Transactions_Time is below 99999999 (at most 8 digits) are converted.
        // Their time becomes the date shifted six digits left, e.g. 20170315 becomes
        // 20170315000000. Rows with a NULL time do not match, since NULL < x is not true.
        items.dropTriggers(db);

        // Переведём даты без времени в формат с временем
        db.execSQL(" UPDATE Transactions SET         " +
                "Transactions_Time = Transactions_Date * 1000000  " +
                "WHERE Transactions_ID IN (        " +
                "SELECT T.Transactions_ID          " +
                "FROM Transactions T         " +
                "WHERE               " +
                "T.Transactions_Time < 99999999 )");

        items.createTriggers(db);
    }

    private void applyDatabaseVersion209(SQLiteDatabase db) {
        AppPackages items1 = new AppPackages();
        // Neither CREATE TABLE is wrapped in try/catch, so an error here propagates to the caller.
        db.execSQL(items1.getCreateTableQuery());

        AppNotifications items2 = new AppNotifications();
        db.execSQL(items2.getCreateTableQuery());
    }

    private void applyDatabaseVersion214(SQLiteDatabase db) {
        // Создадим строку с источником курсов для btc-e
        ExchangeRatesSource exchangeRatesSource = new ExchangeRatesSource(mContext.getString(R.string.init_exchange_rates_source_btce), "https://btc-e.nz/api/3", true);
        exchangeRatesSource.save(db);
    }

    private void applyDatabaseVersion215(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE SMSTunes " +
                    " ADD SMSTunes_Sources VARCHAR(400) ");
        } catch (Exception ex) {}
    }

    private void applyDatabaseVersion216(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE SMSTunes " +
                    " ADD SMSTunes_CurrencyLeftAligned INTEGER ");
        } catch (Exception ex) {}
    }

    private void applyDatabaseVersion217(SQLiteDatabase db) {
        // Создадим строку с источником курсов для Украины
        ExchangeRatesSource exchangeRatesSource = new ExchangeRatesSource(mContext.getString(R.string.init_exchange_rates_source_ua), "https://bank.gov.ua/NBUStatService/v1/statdirectory/exchange");
        exchangeRatesSource.save(db);
    }

    private void applyDatabaseVersion218(SQLiteDatabase db) {
        TransactionDetails items1 = new TransactionDetails();
        items1.dropTriggers(db);

        // Создадим строки разложения для непланируемых платежей, у которых их нет
        db.execSQL(" INSERT INTO TransactionDetails" +
                "(Transactions_ID, " +
                     "Projects_ID, " +
                     "BudgetItems_ID, " +
                     "TransactionDetails_CurrencyValue) " +
                " " +
                "\tSELECT " +
                "\t\tT.Transactions_ID, " +
                " \t    T.Projects_ID, " +
                " \t    T.BudgetItems_ID, " +
                " \t    T.Transactions_CurrencyValue " +
                "\tFROM Transactions T " +
                "      " +
                "\t\tLEFT JOIN TransactionDetails TD ON TD.Transactions_ID = T.Transactions_ID " +
                " WHERE TD.Transactions_ID IS NULL " +
                "   \tAND T.Transactions_Planned = 0");

        items1.createTriggers(db);

        // The triggers are dropped and recreated with no data change between, so they are rebuilt
        // from the current definition.
        PermanentTransactionDetails items2 = new PermanentTransactionDetails();
        items2.dropTriggers(db);
        items2.createTriggers(db);
    }

    private void applyDatabaseVersion219(SQLiteDatabase db) {
        // Создадим строку с источником курсов для poloniex
        ExchangeRatesSource exchangeRatesSource = new ExchangeRatesSource(mContext.getString(R.string.init_exchange_rates_source_poloniex),
                "https://poloniex.com/public?command=returnTicker",
                true);
        exchangeRatesSource.save(db);
    }

    private void applyDatabaseVersion220(SQLiteDatabase db) {
        // Сбросим признак IsSecondary для источника данных btc-e
        db.execSQL(" UPDATE ExchangeRatesSources SET " +
                " \tExchangeRatesSources_IsSecondary = 0 " +
                "WHERE ExchangeRatesSources_Address LIKE '%btc-e.nz%'");
    }

    /**
     * Repeats the detail-row insert of version 218. The LEFT JOIN ... IS NULL filter inserts only
     * for unplanned transactions that still have no detail row, so earlier runs add nothing twice.
     * Each new row carries the whole currency value of its transaction.
     */
    private void applyDatabaseVersion221(SQLiteDatabase db) {
        TransactionDetails items1 = new TransactionDetails();
        items1.dropTriggers(db);

        // Создадим строки разложения для непланируемых платежей, у которых их нет
        db.execSQL(" INSERT INTO TransactionDetails" +
                "(Transactions_ID, " +
                "Projects_ID, " +
                "BudgetItems_ID, " +
                "TransactionDetails_CurrencyValue) " +
                " " +
                "\tSELECT " +
                "\t\tT.Transactions_ID, " +
                " \t    T.Projects_ID, " +
                " \t    T.BudgetItems_ID, " +
                " \t    T.Transactions_CurrencyValue " +
                "\tFROM Transactions T " +
                "      " +
                "\t\tLEFT JOIN TransactionDetails TD ON TD.Transactions_ID = T.Transactions_ID " +
                " WHERE TD.Transactions_ID IS NULL " +
                "   \tAND T.Transactions_Planned = 0");

        items1.createTriggers(db);
    }

    private void applyDatabaseVersion222(SQLiteDatabase db) {
        Profile activeProfile = new Profile();
        // findByCondition locates the active profile, and selectID reloads the full record by its
        // ID. Without an active profile nothing is scheduled. The alarm is set only if either
        // exchange option is on.
        if (activeProfile.findByCondition(db, "Profiles_Active = 1")) {
            activeProfile.selectID(db, activeProfile.getID());
            if (activeProfile.getUseSMSTunesExchangeWhenWiFiConnection() ||
                activeProfile.getUseSMSTunesExchangeWhenOtherConnection()) {
                BZProfiles.setCheckTunesUpdatesAlarm(mContext, false);
            }
        }
    }

    private void applyDatabaseVersion223(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE ListViewSettings " +
                    " ADD ListViewSettings_UseFixedPeriodStart INTEGER ");
        } catch (Exception ex) {}

        try {
            db.execSQL(" ALTER TABLE ListViewSettings " +
                    " ADD ListViewSettings_FixedPeriodStart INTEGER ");
        } catch (Exception ex) {}

        try {
            db.execSQL(" ALTER TABLE ListViewSettings " +
                    " ADD ListViewSettings_PeriodStartOffset INTEGER ");
        } catch (Exception ex) {}

        try {
            db.execSQL(" ALTER TABLE ListViewSettings " +
                    " ADD ListViewSettings_PeriodEndOffset INTEGER ");
        } catch (Exception ex) {}

        // No WHERE: the flag and both offsets are set to 0 on every row, while
        // ListViewSettings_FixedPeriodStart stays NULL.
        db.execSQL(" UPDATE ListViewSettings " +
                " SET ListViewSettings_UseFixedPeriodStart = 0," +
                "\t   ListViewSettings_PeriodStartOffset = 0," +
                "\t   ListViewSettings_PeriodEndOffset = 0;");
    }

    private void applyDatabaseVersion224(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE ListViewSettings " +
                    " ADD ListViewSettings_PeriodStartMonthsOffset INTEGER ");
        } catch (Exception ex) {}

        try {
            db.execSQL(" ALTER TABLE ListViewSettings " +
                    " ADD ListViewSettings_PeriodEndMonthsOffset INTEGER ");
        } catch (Exception ex) {}

        // Resets the same three columns as version 223. The two month-offset columns added just
        // above are not set and stay NULL on existing rows.
        db.execSQL(" UPDATE ListViewSettings " +
                " SET ListViewSettings_UseFixedPeriodStart = 0," +
                "\t   ListViewSettings_PeriodStartOffset = 0," +
                "\t   ListViewSettings_PeriodEndOffset = 0;");
    }

    private void applyDatabaseVersion226(SQLiteDatabase db) {
        // The job scheduling runs only on API level 24 (N) and above. Older devices skip this step
        // entirely. Versions 229 and 233 repeat the same rescheduling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Profile currentProfile = new Profile();

            if (currentProfile.findByCondition(db, "Profiles_Active = 1")) {
                currentProfile.selectID(db, currentProfile.getID());

                Scheduler.scheduleOrCancelJobs(mContext, currentProfile, false);
            }
        }
    }

    private void applyDatabaseVersion227(SQLiteDatabase db) {
        ConnectedTransactions items = new ConnectedTransactions();
        db.execSQL(items.getCreateTableQuery());

        items.createTriggers(db);
    }

    private void applyDatabaseVersion228(SQLiteDatabase db) {
        BZFieldPreferences fieldsPreferences = new BZFieldPreferences();
        Transaction preferencesObject = new Transaction(false);

        // Field-order preferences are changed only when they could be read. mConnectedAccount is
        // placed right after mAccount, then the result is written back.
        if (fieldsPreferences.readFromPreferences(mContext, preferencesObject)) {
            fieldsPreferences.insertAfter("mAccount",
                                          "mConnectedAccount",
                    true);

            fieldsPreferences.saveToPreferences(mContext, preferencesObject);
        }
    }

    private void applyDatabaseVersion229(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Profile currentProfile = new Profile();

            if (currentProfile.findByCondition(db, "Profiles_Active = 1")) {
                currentProfile.selectID(db, currentProfile.getID());

                Scheduler.scheduleOrCancelJobs(mContext, currentProfile, false);
            }
        }
    }

    private void applyDatabaseVersion232(SQLiteDatabase db) {
        // Each UPDATE below fills a NULL column from the transaction linked through
        // ConnectedTransactions, looking in both link directions via UNION ALL. The scalar
        // subquery takes only its first row, so when several links exist one value is picked. With
        // no link it yields NULL, leaving the row as it was. Detail rows are filled from the
        // linked transaction's main row, not from their own main row.
        Transactions items1 = new Transactions();
        items1.dropTriggers(db);

        TransactionDetails items2 = new TransactionDetails();
        items2.dropTriggers(db);

        // Для связанных платежей нужно заполнить поля платежа, учета, единицы измерения
        // в главной строке, если эти поля не были заполнены, и заполнить эти же поля в
        // строке разложения, если не были заполнены поля в строке разложения

        // Заполним поля платежа в главной строке
        db.execSQL(" UPDATE Transactions " +
                " SET BudgetItems_ID =" +
                "       (     " +
                "SELECT TS.BudgetItems_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID            " +
                "WHERE CT.EndTransactions_ID = Transactions.Transactions_ID                        " +
                "UNION ALL                        " +
                "SELECT TS.BudgetItems_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.EndTransactions_ID = TS.Transactions_ID             " +
                "WHERE CT.StartTransactions_ID = Transactions.Transactions_ID       " +
                ") WHERE Transactions.BudgetItems_ID IS NULL");

        // Заполним поля учета в главной строке
        db.execSQL(" UPDATE Transactions " +
                " SET Projects_ID =" +
                "       (     " +
                "SELECT TS.Projects_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID            " +
                "WHERE CT.EndTransactions_ID = Transactions.Transactions_ID                        " +
                "UNION ALL                        " +
                "SELECT TS.Projects_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.EndTransactions_ID = TS.Transactions_ID             " +
                "WHERE CT.StartTransactions_ID = Transactions.Transactions_ID       " +
                ") WHERE Transactions.Projects_ID IS NULL");

        // Заполним поля единиц измерения в главной строке
        db.execSQL(" UPDATE Transactions " +
                " SET Units_ID =" +
                "       (     " +
                "SELECT TS.Units_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID            " +
                "WHERE CT.EndTransactions_ID = Transactions.Transactions_ID                        " +
                "UNION ALL                        " +
                "SELECT TS.Units_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.EndTransactions_ID = TS.Transactions_ID             " +
                "WHERE CT.StartTransactions_ID = Transactions.Transactions_ID       " +
                ") WHERE Transactions.Units_ID IS NULL");

        // Заполним поля платежа в строке разложения
        db.execSQL(" UPDATE TransactionDetails " +
                " SET BudgetItems_ID =" +
                "       (     " +
                "SELECT TS.BudgetItems_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID            " +
                "WHERE CT.EndTransactions_ID = TransactionDetails.Transactions_ID                        " +
                "UNION ALL                        " +
                "SELECT TS.BudgetItems_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.EndTransactions_ID = TS.Transactions_ID             " +
                "WHERE CT.StartTransactions_ID = TransactionDetails.Transactions_ID       " +
                ") WHERE TransactionDetails.BudgetItems_ID IS NULL");

        // Заполним поля учета в строке разложения
        db.execSQL(" UPDATE TransactionDetails " +
                " SET Projects_ID =" +
                "       (     " +
                "SELECT TS.Projects_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID            " +
                "WHERE CT.EndTransactions_ID = TransactionDetails.Transactions_ID                        " +
                "UNION ALL                        " +
                "SELECT TS.Projects_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.EndTransactions_ID = TS.Transactions_ID             " +
                "WHERE CT.StartTransactions_ID = TransactionDetails.Transactions_ID       " +
                ") WHERE TransactionDetails.Projects_ID IS NULL");

        // Заполним поля единиц измерения в строке разложения
        db.execSQL(" UPDATE TransactionDetails " +
                " SET Units_ID =" +
                "       (     " +
                "SELECT TS.Units_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID            " +
                "WHERE CT.EndTransactions_ID = TransactionDetails.Transactions_ID                        " +
                "UNION ALL                        " +
                "SELECT TS.Units_ID             " +
                "FROM ConnectedTransactions CT                  " +
                "JOIN Transactions TS ON CT.EndTransactions_ID = TS.Transactions_ID             " +
                "WHERE CT.StartTransactions_ID = TransactionDetails.Transactions_ID       " +
                ") WHERE TransactionDetails.Units_ID IS NULL");

        // Triggers on both tables were dropped before the bulk updates so they do not fire per
        // row. They are recreated here in reverse order of dropping.
        items2.createTriggers(db);
        items1.createTriggers(db);
    }

    private void applyDatabaseVersion233(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Profile currentProfile = new Profile();

            if (currentProfile.findByCondition(db, "Profiles_Active = 1")) {
                currentProfile.selectID(db, currentProfile.getID());

                Scheduler.scheduleOrCancelJobs(mContext, currentProfile, false);
            }
        }
    }

    private void applyDatabaseVersion234(SQLiteDatabase db) {
        BudgetTypes items = new BudgetTypes();
        items.dropTriggers(db);

        // Not guarded by try/catch, so an error here, such as a duplicate column on rerun,
        // propagates to the caller.
        db.execSQL(" ALTER TABLE BudgetTypes " +
                " ADD COLUMN BudgetTypes_Share INTEGER");

        // Order matters: all rows are reset to 0 first, then only the row with ID 1 is set to 1.
        // Reversing the two statements would leave every row at 0.
        db.execSQL(" UPDATE BudgetTypes  " +
                "  SET BudgetTypes_Share = 0;");

        db.execSQL(" UPDATE BudgetTypes  " +
                "  SET BudgetTypes_Share = 1 " +
                " WHERE BudgetTypes_ID = 1");

        items.createTriggers(db);
    }

    private void applyDatabaseVersion235(SQLiteDatabase db) {
        BudgetTypes items = new BudgetTypes();
        items.dropTriggers(db);

        db.execSQL(" ALTER TABLE BudgetTypes " +
                " ADD COLUMN BudgetTypes_MarkSharedTransactions INTEGER");

        db.execSQL(" UPDATE BudgetTypes  " +
                "  SET BudgetTypes_MarkSharedTransactions = 0;");

        items.createTriggers(db);
    }

    // Private methods -----------------------------------------------------------------------------
    private void addHiddenFields(SQLiteDatabase db, BZObjects objects) {
        // The column is named after the table, e.g. Units gets Units_IsHidden. A failed ALTER is
        // only printed, and the UPDATE below still runs.
        String tableName = objects.getTableName();

        objects.dropTriggers(db);

        String fieldName;

        fieldName = tableName + "_IsHidden";

        String query = " ALTER TABLE " + tableName + " " +
                       " ADD COLUMN " + fieldName + " INTEGER DEFAULT 0";

        try {
            db.execSQL(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Скрытой помечается только запись с ID = 1
        db.execSQL(" UPDATE " + tableName +
                   "  SET " + fieldName + " = CASE WHEN " + tableName + "_ID = 1 THEN 1 ELSE 0 END;");
        
        objects.createTriggers(db);
    }

    /**
     * fieldName is appended to the table name with no separator, so the caller must include it,
     * e.g. "_Archived" gives Units_Archived.
     */
    private void addBooleanField(SQLiteDatabase db, BZObjects objects, String fieldName) {
        String tableName = objects.getTableName();

        objects.dropTriggers(db);

        String query = " ALTER TABLE " + tableName + " " +
                       " ADD COLUMN " + tableName + fieldName + " INTEGER DEFAULT 0";

        try {
            db.execSQL(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Every row is set to 0, also when the column existed before, overwriting earlier values.
        db.execSQL(" UPDATE " + tableName +
                   "  SET " + tableName + fieldName + " = 0 ;");

        objects.createTriggers(db);
    }

    /**
     * In each of the four tables only the row with ID 1 ends up hidden.
     */
    private void applyDatabaseVersion236(SQLiteDatabase db) {
        addHiddenFields(db, new BudgetItems());
        addHiddenFields(db, new Contractors());
        addHiddenFields(db, new Projects());
        addHiddenFields(db, new Units());
    }
}
