package bme.database.adapters;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Events;
import bme.database.sqlobjects.ExchangeRatesSource;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.Locations;
import bme.database.sqlobjects.PermanentTransaction;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.Reminders;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Units;
import bme.service.currency.BaseRatesReader;
import bme.service.currency.ExchangeRatesUpdater;
import bme.service.jobs.Scheduler;
import bme.utils.io.BZProfiles;

/**
 * Schema upgrade steps, one method per database version. mContext must be set before any step
 * runs, because several steps read string resources, preferences or schedule alarms through it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    Context mContext;
    private void applyDatabaseVersion237(SQLiteDatabase db) {
        new ExchangeRatesSource(mContext.getString(R.string.init_exchange_rates_source_binance),
                "https://api.binance.com/api/v3/ticker/price", true).save(db);
    }
    /**
     * Adds the _ZeroSign and _HasDetails columns to a transactions table and fills _HasDetails
     * from its details table. Triggers are dropped first so the bulk UPDATE does not fire them,
     * and are recreated at the end.
     */
    private void addZeroSignHasDetails(SQLiteDatabase db, Transactions transactionsTable, String detailsTableName) {
        String transactionsTableName = transactionsTable.getTableName();
        transactionsTable.dropTriggers(db);
        // The ALTER errors are swallowed so the step can run again on a table that already has the
        // column. _ZeroSign is added here but never filled.
        String query = " ALTER TABLE " + transactionsTableName + "  ADD COLUMN " + transactionsTableName + "_ZeroSign INTEGER";
        try {
            db.execSQL(query);
        } catch (Exception e) {}
        query = " ALTER TABLE " + transactionsTableName + "  ADD COLUMN " + transactionsTableName + "_HasDetails INTEGER";
        try {
            db.execSQL(query);
        } catch (Exception e) {}
        // _HasDetails is 0 when the lowest and highest detail ID match, meaning there is exactly
        // one detail row. For example, detail IDs 7 and 9 give 9 ≠ 7, so the value is 1; a single
        // detail with ID 7 gives 0.
        query =
            "  UPDATE " + transactionsTableName + "     SET " + transactionsTableName + "_HasDetails = " +
            "\t  \t  CASE " +
            "\t  \t   WHEN " +
            "\t          (SELECT MAX(TD2." + detailsTableName + "_ID) FROM " + detailsTableName + " TD2 WHERE TD2." + transactionsTableName + "_ID = " + transactionsTableName + "." + transactionsTableName + "_ID) " +
            "\t        = (SELECT MIN(TD2." + detailsTableName + "_ID) FROM " + detailsTableName + " TD2 WHERE TD2." + transactionsTableName + "_ID = " + transactionsTableName + "." + transactionsTableName + "_ID) " +
            "\t\t    THEN 0" +
            "\t\t    ELSE 1" +
            "\t\t   END";
        db.execSQL(query);
        transactionsTable.createTriggers(db);
    }
    private void applyDatabaseVersion240(SQLiteDatabase db) {
        addZeroSignHasDetails(db, new Transactions(), "TransactionDetails");
        addZeroSignHasDetails(db, new PermanentTransactions(), "PermanentTransactionDetails");
    }
    private void applyDatabaseVersion245(SQLiteDatabase db) {
        Reminders remindersTable = new Reminders();
        db.execSQL(remindersTable.getCreateTableQuery());
    }
    private void applyDatabaseVersion248(SQLiteDatabase db) {
        // If no profile is active, getID() is not positive and the unselected Profile object is
        // passed on as it is.
        Profile profile = new Profile();
        profile.findByCondition(db, "Profiles_Active = 1");
        if(profile.getID() > 0){
            profile.selectID(db, profile.getID());
        }
        BZProfiles.setOrCancelAlarm(mContext, profile, false);
        // Job scheduling is only called on API 24 (N) and later; the alarm call runs on every
        // level.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Scheduler.scheduleOrCancelJobs(mContext, profile, false);
        }
    }
    private void addNote(SQLiteDatabase db, BZObjects table) {
        String tableName = table.getTableName();
        table.dropTriggers(db);
        String query = " ALTER TABLE " + tableName + "  ADD COLUMN " + tableName + "_Note TEXT";
        try {
            db.execSQL(query);
        } catch (Exception e) {}
        table.createTriggers(db);
    }
    private void applyDatabaseVersion251(SQLiteDatabase db) {
        addNote(db, new Contractors());
        addNote(db, new Units());
        addNote(db, new Projects());
    }
    private void applyDatabaseVersion252(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_IsBalanceComplex INTEGER");
        } catch (Exception ignored) {}
        // Existing rows get an explicit 0, so none keeps a NULL in the new flag.
        db.execSQL(" UPDATE SMSTunes SET  \t" + "SMSTunes_IsBalanceComplex = 0 WHERE SMSTunes_IsBalanceComplex IS NULL");
    }
    private void applyDatabaseVersion256(SQLiteDatabase db) {
        new ExchangeRatesSource(mContext.getString(R.string.init_exchange_rates_source_pmr),
                "https://www.cbpmr.net/csv.php?vid=val").save(db);
    }
    private void applyDatabaseVersion257(SQLiteDatabase db) {
        ExchangeRatesUpdater erUpdater = new ExchangeRatesUpdater();
        BaseRatesReader reader = erUpdater.instaniatePMRReader(db);
        erUpdater.addRatesFromAppResource(db, mContext, reader, R.raw.initial_currency_rates_cbpmr, false);
    }
    // Looks the column up, case-insensitively, in the table's PRAGMA table_info rows
    private boolean isColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean columnExists = false;
        // A missing table yields no rows, so the method returns false. The name match ignores
        // case.
        Cursor cursor = db.rawQuery("PRAGMA table_info(".concat(tableName).concat(")"), new String[] {});
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                int nameColumnIndex = cursor.getColumnIndex("name");
                do {
                    String name = cursor.getString(nameColumnIndex);
                    if (columnName.equalsIgnoreCase(name)) {
                        columnExists = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return columnExists;
    }
    private void applyDatabaseVersion258(SQLiteDatabase db) {
        Events eventsTable = new Events();
        // The table is recreated only when the old layout lacks EventLevels_ID. Dropping it
        // discards any existing event rows.
        if(!this.isColumnExists(db, "Events", "EventLevels_ID")){
            db.execSQL("DROP TABLE IF EXISTS Events");
            db.execSQL(eventsTable.getCreateTableQuery());
        }
    }
    private void applyDatabaseVersion259(SQLiteDatabase db) {
        try {
            // SQLite accepts ADD without the COLUMN keyword. A rerun fails on the existing column;
            // that error is printed and then ignored.
            db.execSQL(" ALTER TABLE ListViewSettings  ADD ListViewSettings_Sortings TEXT");
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    private void applyDatabaseVersion260(SQLiteDatabase db) {
        BudgetItems table = new BudgetItems();
        this.addBooleanField(db, table, "_IsParent");
    }
    private void applyDatabaseVersion261(SQLiteDatabase db) {
        Contractors table = new Contractors();
        this.addBooleanField(db, table, "_IsParent");

        Projects table1 = new Projects();
        this.addBooleanField(db, table1, "_IsParent");

        Units table2 = new Units();
        this.addBooleanField(db, table2, "_IsParent");
    }
    private void applyDatabaseVersion262(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Contractors  ADD Parent_ID INTEGER REFERENCES Contractors");
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    private void applyDatabaseVersion263(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Transactions  ADD COLUMN Transactions_ShortMessageAddress TEXT");
        } catch (Exception e){
        }
    }
    private void applyDatabaseVersion272(SQLiteDatabase db) {
        Profile profile = new Profile();
        profile.findByCondition(db, "Profiles_Active = 1");
        if(profile.getID() > 0){
            profile.selectID(db, profile.getID());
        }
        BZProfiles.setOrCancelAlarm(mContext, profile, false);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Scheduler.scheduleOrCancelJobs(mContext, profile, false);
        }
    }
    private void applyDatabaseVersion273(SQLiteDatabase db) {
        Profile profile = new Profile();
        profile.findByCondition(db, "Profiles_Active = 1");
        if(profile.getID() > 0){
            profile.selectID(db, profile.getID());
        }
        BZProfiles.setOrCancelAlarm(mContext, profile, false);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Scheduler.scheduleOrCancelJobs(mContext, profile, false);
        }
    }
    private void applyDatabaseVersion274(SQLiteDatabase db) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Profile profile = new Profile();
            // Unlike versions 248, 272 and 273, nothing is scheduled here when no active profile
            // exists.
            if(profile.findByCondition(db, "Profiles_Active = 1")){
                profile.selectID(db, profile.getID());
                Scheduler.scheduleOrCancelJobs(mContext, profile, false, true);
            }
        }
    }
    private void applyDatabaseVersion275(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN Accounts_Archived INTEGER");
        } catch (Exception e) {}
        Accounts accountsTable = new Accounts();
        accountsTable.dropTriggers(db);
        // Triggers are off during this copy, so each account's archived flag starts equal to its
        // closed flag.
        db.execSQL(" UPDATE Accounts SET    " + "Accounts_Archived = Accounts_Closed");
        accountsTable.createTriggers(db);
    }
    private void applyDatabaseVersion276(SQLiteDatabase db) {
        BZObjects newTable = new Locations();
        db.execSQL(newTable.getCreateTableQuery());
    }
    private void applyDatabaseVersion277(SQLiteDatabase db) {
        BZObjects newTable = new Locations();
        newTable.dropTriggers(db);
        // Runs after 276 created an empty Locations table. This "none" row is therefore the first
        // row, and later steps pick it up with MIN(Locations_ID).
        new Location(mContext.getString(R.string.init_none), true).save(db);
        newTable.createTriggers(db);
    }
    private void applyDatabaseVersion278(SQLiteDatabase db) {
        // Locations_ID
        Transactions transactionsTable = new Transactions();
        transactionsTable.dropTriggers(db);
        String query = " ALTER TABLE Transactions  ADD COLUMN Locations_ID INTEGER " + " REFERENCES Locations;";
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }

        // Every existing transaction gets the lowest Locations_ID, which is the row inserted in
        // version 277. If Locations is empty, the value is NULL.
        query =
                " UPDATE Transactions SET        " +
                " Locations_ID = (SELECT MIN(L.Locations_ID)" +
                " FROM Locations L)" +
                            " ";
        db.execSQL(query);
        transactionsTable.createTriggers(db);

        PermanentTransactions permanentTransactionsTable = new PermanentTransactions();
        permanentTransactionsTable.dropTriggers(db);
        query = " ALTER TABLE PermanentTransactions  ADD COLUMN Locations_ID INTEGER " + " REFERENCES Locations;";
        try {
            db.execSQL(query);
        } catch (Exception e) {}

        query =
                " UPDATE PermanentTransactions SET        " +
                        " Locations_ID = (SELECT MIN(L.Locations_ID)" +
                        " FROM Locations L)" +
                        " ";
        db.execSQL(query);
        permanentTransactionsTable.createTriggers(db);
    }
    private void applyDatabaseVersion279(SQLiteDatabase db) {
        // Node
        String query = " ALTER TABLE Nodes  ADD COLUMN DefaultLocations_ID INTEGER " + " REFERENCES Locations;";
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }
        // Only non-local nodes get a default location. Version 283 clears any value left on local
        // nodes.
        query =
                " UPDATE Nodes SET        " +
                        " DefaultLocations_ID = (SELECT MIN(L.Locations_ID)" +
                        " FROM Locations L)" +
                        "   WHERE Nodes_IsLocal = 0";
        db.execSQL(query);
    }
    private void applyDatabaseVersion280(SQLiteDatabase db) {
        // EmptyContractors_ID
        String query = " ALTER TABLE Profiles  ADD COLUMN EmptyContractors_ID INTEGER" + " REFERENCES Contractors;";
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }

        // EmptyBudgetItems_ID
        query = " ALTER TABLE Profiles  ADD COLUMN EmptyBudgetItems_ID INTEGER" + " REFERENCES BudgetItems;";
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }

        // EmptyProjects_ID
        query = " ALTER TABLE Profiles  ADD COLUMN EmptyProjects_ID INTEGER" + " REFERENCES Projects;";
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }

        // EmptyUnits_ID
        query = " ALTER TABLE Profiles  ADD COLUMN EmptyUnits_ID INTEGER" + " REFERENCES Units;";
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }

        // EmptyLocations_ID
        query = " ALTER TABLE Profiles  ADD COLUMN EmptyLocations_ID INTEGER " + " REFERENCES Locations;";
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }

        // Profile
        query =
            " UPDATE Profiles SET        " +
            " EmptyContractors_ID \t= (SELECT MIN(C.Contractors_ID) FROM Contractors C)," +
            "         EmptyBudgetItems_ID \t= (SELECT MIN(BI.BudgetItems_ID) FROM BudgetItems BI)," +
            "         EmptyProjects_ID  \t= (SELECT MIN(P.Projects_ID) \tFROM Projects P)," +
            "         EmptyUnits_ID \t \t= (SELECT MIN(U.Units_ID) \t\tFROM Units U)," +
            "         EmptyLocations_ID \t= (SELECT MIN(L.Locations_ID) \tFROM Locations L)" +
            " ";
        db.execSQL(query);
    }
    private void applyDatabaseVersion281(SQLiteDatabase db) {
        // Transaction fields' preferences
        BZFieldPreferences transactionsFieldPreferences = new BZFieldPreferences();
        Transaction transaction = new Transaction(false);
        // Preferences are rewritten only when a saved field list could be read. mLocation is then
        // placed after mUnit.
        if(transactionsFieldPreferences.readFromPreferences(mContext, transaction)) {
            transactionsFieldPreferences.insertAfter("mUnit", "mLocation", true);
            transactionsFieldPreferences.saveToPreferences(mContext, transaction);
        }
        // Permanent transaction fields' preferences
        BZFieldPreferences permanentTransactionsFieldPreferences = new BZFieldPreferences();
        PermanentTransaction permanentTransaction = new PermanentTransaction(false);
        if(permanentTransactionsFieldPreferences.readFromPreferences(mContext, permanentTransaction)) {
            permanentTransactionsFieldPreferences.insertAfter("mUnit", "mLocation", true);
            permanentTransactionsFieldPreferences.saveToPreferences(mContext, permanentTransaction);
        }
    }
    private void applyDatabaseVersion283(SQLiteDatabase db) {
        // Node
        String query =
            " UPDATE Nodes SET        " +
            " DefaultLocations_ID = NULL" +
            "  WHERE Nodes_IsLocal = 1" +
                " AND DefaultLocations_ID IS NOT NULL";
        db.execSQL(query);
    }
    private void applyDatabaseVersion284(SQLiteDatabase db) {
        // DefaultLocations_ID
        BZObjects table = new Contractors();
        table.dropTriggers(db);
        String query = " ALTER TABLE Contractors  ADD DefaultLocations_ID INTEGER REFERENCES Locations";
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }

        // init
        query =
            " UPDATE Contractors SET  " +
            "\tDefaultLocations_ID = (SELECT MIN(L.Locations_ID) \tFROM Locations L)\t";
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }

        table.createTriggers(db);
    }
    private void applyDatabaseVersion285(SQLiteDatabase db) {
        try {
            // There is no IF NOT EXISTS clause, so a rerun would fail on the existing index; that
            // error is ignored.
            db.execSQL("CREATE INDEX idx_Actions_Time ON Actions ( Actions_Time Desc  );");
        } catch (Exception ignored) {
        }
    }
    private void applyDatabaseVersion286(SQLiteDatabase db) {
        // As with the other ALTER steps, the failure on an existing column is ignored, so the step
        // can be repeated.
        String query = " ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_DigitGroupsSeparators VARCHAR(50)";
        try {
            db.execSQL(query);
        } catch (Exception e) {}
    }
}
