package bme.database.adapters;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import biz.velrilix.budgetlib.R;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZObjectsSQLQueryListener;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.PermanentTransactionDetails;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.SMSTunes;
import bme.database.sqlobjects.TransactionDetails;
import bme.database.sqlobjects.Unit;
import bme.database.sqlobjects.Units;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Used to read string resources during upgrades.
     */
    Context mContext;

    // Replaces spaces with commas in the SMS tune word lists
    private void applyDatabaseVersion93(SQLiteDatabase aDatabase) {
        SMSTunes sms_tunes = new SMSTunes();
        sms_tunes.setSQLQueryListener(new BZObjectsSQLQueryListener() {
            @Override
            public String createSelectQuery(BZObjects aBZObjects, String aWhere) {
                // Only the ID and the two word columns are selected, and the mapping listener
                // below fills only the word fields.
                String query = "SELECT S.SMSTunes_ID,  S.SMSTunes_IncomeWords,  \t S.SMSTunes_OutcomeWords    FROM SMSTunes S ";

                return query;
            }
        });
        sms_tunes.setObjectMappingListener(new BZObjectMappingListener() {
            @Override
            public void onMap(BZObject aBZObject, Cursor aCursor, DatabaseHelper aDatabaseHelper, boolean aWithNestedObjects) {
                SMSTune sms_tune = (SMSTune)aBZObject;
                sms_tune.setIncomeWords(aCursor.getString(aCursor.getColumnIndex("SMSTunes_IncomeWords")));
                sms_tune.setOutcomeWords(aCursor.getString(aCursor.getColumnIndex("SMSTunes_OutcomeWords")));
            }

            @Override
            public void onMapNested(BZObject aBZObject, DatabaseHelper aDatabaseHelper, String aNestedObjectKey, BZObject aNestedObject, long aNestedObjectID, boolean aCreateNestedObjectsInstancesIfNotExists) {
            }
        });
        sms_tunes.getObjects(aDatabase);
        for (int i=0;i<sms_tunes.getCount();i++) {
            SMSTune sms_tune = (SMSTune)sms_tunes.getObject(i);
            // Both word columns must be non-null here, or replace throws and the upgrade stops.
            sms_tune.setIncomeWords(sms_tune.getIncomeWords().replace(' ', ','));
            sms_tune.setOutcomeWords(sms_tune.getOutcomeWords().replace(' ', ','));
            // Only these two fields are flagged, matching the only columns that were loaded.
            sms_tune.addModifiedField("mIncomeWords");
            sms_tune.addModifiedField("mOutcomeWords");
            sms_tune.save(aDatabase);
        }
    }

    private void applyDatabaseVersion94(SQLiteDatabase aDatabase) {
        // LIKE matches the stem, and NOT LIKE skips lists that already hold the longer form, so
        // running this twice appends nothing new. For example, "perevod" becomes "perevod,
        // perevoda".
        aDatabase.execSQL(" UPDATE SMSTunes SET  \tSMSTunes_OutcomeWords = SMSTunes_OutcomeWords || ', perevoda' WHERE SMSTunes_OutcomeWords LIKE '%perevod%' \t\tAND SMSTunes_OutcomeWords NOT LIKE '%perevoda%'");
        // SQLite LIKE ignores case only for ASCII letters, so this Cyrillic match is
        // case-sensitive.
        aDatabase.execSQL(" UPDATE SMSTunes SET  \tSMSTunes_OutcomeWords = SMSTunes_OutcomeWords || ', перевода' WHERE SMSTunes_OutcomeWords LIKE '%перевод%' \t\tAND SMSTunes_OutcomeWords NOT LIKE '%перевода%'");
    }

    private void applyDatabaseVersion100(SQLiteDatabase aDatabase) {
        TransactionDetails transactions_details = new TransactionDetails();

        // Neither statement is wrapped in try. If the table already exists, the upgrade stops
        // here, before any rows are copied.
        aDatabase.execSQL(transactions_details.getCreateTableQuery());

        // Each transaction becomes exactly one detail row carrying its project, budget item and
        // currency value.
        aDatabase.execSQL(" INSERT INTO TransactionDetails(Transactions_ID, Projects_ID, BudgetItems_ID, TransactionDetails_CurrencyValue)  \tSELECT \t\tT.Transactions_ID,  \t    T.Projects_ID,  \t    T.BudgetItems_ID,  \t    T.Transactions_CurrencyValue \tFROM Transactions T ");
    }
    private void applyDatabaseVersion101(SQLiteDatabase aDatabase) {
        PermanentTransactionDetails permanent_transactions_details = new PermanentTransactionDetails();

        aDatabase.execSQL(permanent_transactions_details.getCreateTableQuery());

        aDatabase.execSQL(" INSERT INTO PermanentTransactionDetails(PermanentTransactions_ID, Projects_ID, BudgetItems_ID, PermanentTransactionDetails_CurrencyValue)  \tSELECT \t\tPT.PermanentTransactions_ID,  \t    PT.Projects_ID,  \t    PT.BudgetItems_ID,  \t    PT.PermanentTransactions_CurrencyValue \tFROM PermanentTransactions PT ");
    }
    private void applyDatabaseVersion102(SQLiteDatabase aDatabase) {
        try
        {
            // ADD COLUMN fails if the column already exists. The empty catch ignores that and any
            // other failure, so the upgrade goes on.
            aDatabase.execSQL(" ALTER TABLE TransactionDetails  ADD COLUMN PermanentTransactionDetails_ID INTEGER REFERENCES PermanentTransactionDetails ON DELETE CASCADE");

        } catch(Exception ex)
        {

        }
    }
    private void applyDatabaseVersion103(SQLiteDatabase aDatabase) {
        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionDetailsBeforeDelete_01 BEFORE DELETE ON PermanentTransactionDetails  BEGIN \t\tUPDATE TransactionDetails SET \t\t       PermanentTransactionDetails_ID = NULL   \t\t  WHERE PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID\t\t\t        AND Transactions_ID IN                  (                   SELECT T.Transactions_ID  \t\t\t           FROM Transactions T \t\t\t          WHERE T.Transactions_ID = Transactions_ID                          AND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime')                 );  END;");

        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionDetailsAfterUpdate_01 AFTER UPDATE ON PermanentTransactionDetails  BEGIN \t\tDELETE FROM TransactionDetails  \t\t  WHERE PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID\t\t\t        AND Transactions_ID IN                  (                   SELECT T.Transactions_ID  \t\t\t           FROM Transactions T \t\t\t          WHERE T.Transactions_ID = Transactions_ID                          AND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime')                 );\t\tINSERT INTO TransactionDetails  \t\t\t(                 Transactions_ID,  \t\t\t\tTransactionDetails_CurrencyValue,   \t\t\t\tProjects_ID,  \t\t\t\tBudgetItems_ID,  \t\t\t\tTransactionDetails_Note,                  PermanentTransactionDetails_ID \t\t\t)\t\t\tSELECT  \t\t\t\tT.Transactions_ID,   \t\t\t\tPTD.PermanentTransactionDetails_CurrencyValue,   \t\t\t\tPTD.Projects_ID,  \t\t\t\tPTD.BudgetItems_ID, \t\t\t\tPTD.PermanentTransactionDetails_Note,   \t\t\t\tPTD.PermanentTransactionDetails_ID  \t\t\tFROM PermanentTransactionDetails PTD \t\t\t\t JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID \t\t\t\t\t\t\t\t\t\t\tAND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') )\t\t   WHERE PTD.PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID \t\t;  END;");
    }
    private void applyDatabaseVersion104(SQLiteDatabase aDatabase) {
        // Every detail of a transaction generated from a permanent transaction gets the lowest
        // detail ID of that permanent transaction. For example, details 7 and 9 under one
        // permanent transaction both link every matching row to 7.
        aDatabase.execSQL(" UPDATE TransactionDetails SET        PermanentTransactionDetails_ID =    (    SELECT MIN(PTD.PermanentTransactionDetails_ID)      FROM Transactions T          JOIN PermanentTransactionDetails PTD ON (PTD.PermanentTransactions_ID = T.PermanentTransactions_ID)     WHERE T.Transactions_ID = TransactionDetails.Transactions_ID    )  WHERE      Transactions_ID IN      ( SELECT T.Transactions_ID         FROM Transactions T        WHERE T.PermanentTransactions_ID IS NOT NULL     )    ");
    }

    private void applyDatabaseVersion105(SQLiteDatabase aDatabase) {
        // The trigger name is reused, so the old trigger must be dropped first. DROP TRIGGER
        // without IF EXISTS fails if the trigger is absent.
        aDatabase.execSQL(" DROP TRIGGER PermanentTransactionDetailsAfterUpdate_01");

        // The update trigger now edits linked rows in place for today and later, instead of
        // deleting and re-inserting them. Row IDs of those details stay the same.
        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionDetailsAfterUpdate_01 AFTER UPDATE ON PermanentTransactionDetails  BEGIN \t\tUPDATE TransactionDetails SET  \t\tTransactionDetails_CurrencyValue = NEW.PermanentTransactionDetails_CurrencyValue,   \t\tProjects_ID = NEW.Projects_ID,  \t\tBudgetItems_ID = NEW.BudgetItems_ID,  \t\tTransactionDetails_Note = NEW.PermanentTransactionDetails_Note  \tWHERE PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID\t\t        AND TransactionDetails.Transactions_ID IN                 (                   SELECT T.Transactions_ID  \t\t\t           FROM Transactions T \t\t\t          WHERE T.Transactions_ID = TransactionDetails.Transactions_ID                          AND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime')                 ); END;");

        // A new permanent detail is copied into every transaction of its permanent transaction
        // dated today or later. Dates are compared as yyyymmdd text from strftime.
        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionDetailsAfterInsert_01 AFTER INSERT ON PermanentTransactionDetails  BEGIN \t\tINSERT INTO TransactionDetails  \t\t\t(                 Transactions_ID,  \t\t\t\tTransactionDetails_CurrencyValue,   \t\t\t\tProjects_ID,  \t\t\t\tBudgetItems_ID,  \t\t\t\tTransactionDetails_Note,                  PermanentTransactionDetails_ID \t\t\t)\t\t\tSELECT  \t\t\t\tT.Transactions_ID,   \t\t\t\tPTD.PermanentTransactionDetails_CurrencyValue,   \t\t\t\tPTD.Projects_ID,  \t\t\t\tPTD.BudgetItems_ID, \t\t\t\tPTD.PermanentTransactionDetails_Note,   \t\t\t\tPTD.PermanentTransactionDetails_ID  \t\t\tFROM PermanentTransactionDetails PTD \t\t\t\t JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID \t\t\t\t\t\t\t\t\t\t\tAND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') )\t\t   WHERE PTD.PermanentTransactionDetails_ID = NEW.PermanentTransactionDetails_ID \t\t;  END;");
    }

    private void applyDatabaseVersion107(SQLiteDatabase aDatabase) {
        aDatabase.execSQL(" DROP TRIGGER PermanentTransactionDetailsBeforeDelete_01");

        // Replaces the trigger from version 103. Past transactions now lose their link to a
        // deleted detail and keep their rows. Today's and future rows keep the link, so the ON
        // DELETE CASCADE from version 102 removes them when foreign keys are enforced.
        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionDetailsBeforeDelete_01 BEFORE DELETE ON PermanentTransactionDetails  BEGIN \t\tUPDATE TransactionDetails SET \t\t       PermanentTransactionDetails_ID = NULL   \t\t  WHERE PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID\t\t\t        AND Transactions_ID IN                  (                   SELECT T.Transactions_ID  \t\t\t           FROM Transactions T \t\t\t          WHERE T.Transactions_ID = Transactions_ID                          AND T.Transactions_Date < strftime('%Y%m%d','now', 'localtime')                 );  END;");
    }
    private void applyDatabaseVersion106(SQLiteDatabase aDatabase) {
        aDatabase.execSQL(" DROP TRIGGER PermanentTransactionsAfterUpdate_01");

        // Rebuilds the generated schedule when a permanent transaction changes. Rows dated today
        // or later are deleted. One transaction is then inserted for each PermanentValues row
        // dated today or later. The join has no condition tying PermanentValues to PT, so every
        // such row applies to the updated record. Details are copied only after the transactions
        // exist so the join can find them. PermanentValues is cleared at the end, so it must be
        // filled before the UPDATE and is always empty afterwards.
        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionsAfterUpdate_01 AFTER UPDATE ON PermanentTransactions  BEGIN \t\tDELETE FROM Transactions  \t\t WHERE PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t\tAND Transactions_Date >= strftime('%Y%m%d','now', 'localtime');\t\tINSERT INTO Transactions \t\t\t( \t\t\t\tTransactions_Date,    \t\t\t\tTransactions_Time,  \t\t\t\tTransactions_Value,   \t\t\t\tTransactions_Note,   \t\t\t\tTransactions_Planned,   \t\t\t\tAccounts_ID,  \t\t\t\tProjects_ID,  \t\t\t\tContractors_ID,  \t\t\t\tBudgetItems_ID, \t\t\t\tCurrencies_ID,  \t\t\t\tTransactions_CurrencyValue,   \t\t\t\tTransactions_CurrencyRate,  \t\t\t\tPermanentTransactions_ID \t\t\t)\t\t\tSELECT  \t\t\t\tPV.PermanentValues_Date,    \t\t\t\tPV.PermanentValues_Time,  \t\t\t\tPT.PermanentTransactions_Value,   \t\t\t\tPT.PermanentTransactions_Note,   \t\t\t\tPT.PermanentTransactions_Planned,   \t\t\t\tPT.Accounts_ID,  \t\t\t\tPT.Projects_ID,  \t\t\t\tPT.Contractors_ID,  \t\t\t\tPT.BudgetItems_ID, \t\t\t\tPT.Currencies_ID,  \t\t\t\tPT.PermanentTransactions_CurrencyValue,   \t\t\t\tPT.PermanentTransactions_CurrencyRate,  \t\t\t\tPT.PermanentTransactions_ID \t\t\tFROM PermanentTransactions PT \t\t\t\t\tJOIN PermanentValues PV \t\t\t\t\t\tON (PV.PermanentValues_Date >= strftime('%Y%m%d','now', 'localtime') )\t\t   WHERE PT.PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t; \t\tINSERT INTO TransactionDetails  \t\t\t(                 Transactions_ID,  \t\t\t\tTransactionDetails_CurrencyValue,   \t\t\t\tProjects_ID,  \t\t\t\tBudgetItems_ID,  \t\t\t\tTransactionDetails_Note,                  PermanentTransactionDetails_ID \t\t\t)\t\t\tSELECT  \t\t\t\tT.Transactions_ID,   \t\t\t\tPTD.PermanentTransactionDetails_CurrencyValue,   \t\t\t\tPTD.Projects_ID,  \t\t\t\tPTD.BudgetItems_ID, \t\t\t\tPTD.PermanentTransactionDetails_Note,   \t\t\t\tPTD.PermanentTransactionDetails_ID  \t\t\tFROM PermanentTransactionDetails PTD \t\t\t\t JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID \t\t\t\t\t\t\t\t\t\t\tAND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') )\t\t   WHERE PTD.PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t;\t\tDELETE FROM PermanentValues;  END;");
    }

    private void applyDatabaseVersion111(SQLiteDatabase aDatabase) {
        try
        {
            aDatabase.execSQL(" ALTER TABLE Events  ADD COLUMN Events_Code VARCHAR(20)");
        } catch (Exception e)
        {

        }

        try
        {
            aDatabase.execSQL(" ALTER TABLE Events  ADD COLUMN Events_Time INTEGER");
        } catch (Exception e)
        {

        }
    }

    private void applyDatabaseVersion112(SQLiteDatabase aDatabase) {
        try
        {
            aDatabase.execSQL(" ALTER TABLE Profiles  ADD COLUMN Profiles_UseDropboxBackup  INTEGER");
        } catch (Exception e)
        {

        }

        try
        {
            aDatabase.execSQL(" ALTER TABLE Profiles  ADD COLUMN Profiles_SaveDropboxBackupSince  INTEGER");
        } catch (Exception e)
        {

        }

        try
        {
            aDatabase.execSQL(" ALTER TABLE Profiles  ADD COLUMN DropboxBackupPermanentTypes_ID INTEGER REFERENCES PermanentTypes");
        } catch (Exception e)
        {

        }
    }
    private void applyDatabaseVersion113(SQLiteDatabase aDatabase) {
        // Points profiles to the smallest PermanentTypes ID. This stays NULL when that table is
        // empty.
        aDatabase.execSQL(" UPDATE Profiles SET        DropboxBackupPermanentTypes_ID =    (    SELECT MIN(PT.PermanentTypes_ID)      FROM PermanentTypes PT    )  WHERE DropboxBackupPermanentTypes_ID IS NULL");
    }

    private void applyDatabaseVersion114(SQLiteDatabase aDatabase) {
        // Local time is stored as a 14-digit integer in yyyymmddhhmmss order, so later values
        // compare as larger numbers.
        aDatabase.execSQL(" UPDATE Profiles SET        Profiles_SaveDropboxBackupSince = CAST(strftime('%Y%m%d%H%M%S','now', 'localtime') AS INTEGER)  WHERE Profiles_SaveDropboxBackupSince IS NULL");
    }

    private void applyDatabaseVersion115(SQLiteDatabase aDatabase) {
        // NULL becomes 0, so the backup flag reads as off for existing profiles.
        aDatabase.execSQL(" UPDATE Profiles SET        Profiles_UseDropboxBackup = 0  WHERE Profiles_UseDropboxBackup IS NULL");
    }

    private void applyDatabaseVersion116(SQLiteDatabase aDatabase) {
        try
        {
            aDatabase.execSQL(" ALTER TABLE Profiles  ADD COLUMN Profiles_UseDropboxSyncWhenWiFiConnection  INTEGER");
        } catch (Exception e)
        {

        }

        try
        {
            aDatabase.execSQL(" ALTER TABLE Profiles  ADD COLUMN Profiles_UseDropboxSyncWhenOtherConnection  INTEGER");
        } catch (Exception e)
        {

        }

        // These columns may have just been added. Filling NULLs with 0 makes both sync flags start
        // off.
        aDatabase.execSQL(" UPDATE Profiles SET        Profiles_UseDropboxSyncWhenWiFiConnection = 0  WHERE Profiles_UseDropboxSyncWhenWiFiConnection IS NULL");

        aDatabase.execSQL(" UPDATE Profiles SET        Profiles_UseDropboxSyncWhenOtherConnection = 0  WHERE Profiles_UseDropboxSyncWhenOtherConnection IS NULL");
    }

    private void applyDatabaseVersion117(SQLiteDatabase aDatabase) {
        String create_table_query = new Units().getCreateTableQuery();

        try
        {
            // Creating the table is ignored on failure, so an existing Units table does not stop
            // the upgrade.
            aDatabase.execSQL(create_table_query);
        }
        catch (Exception ex)
        {

        }


        try
        {
            aDatabase.execSQL(" ALTER TABLE TransactionDetails  ADD COLUMN Units_ID INTEGER  REFERENCES Units");
        } catch(Exception ex)
        {

        }

        try
        {
            aDatabase.execSQL(" ALTER TABLE PermanentTransactionDetails  ADD COLUMN Units_ID INTEGER  REFERENCES Units");
        } catch(Exception ex)
        {

        }
    }

    private void applyDatabaseVersion119(SQLiteDatabase aDatabase) {
        BudgetType none_budget_type = new BudgetType();
        // ID 1 is set directly without loading the budget type. The unit is tied to whatever row
        // has that ID.
        none_budget_type.setID(1L);


        try
        {
            // The unit name comes from a string resource, so it depends on the device locale at
            // upgrade time. A failed save is ignored.
            Unit none_unit = new Unit(mContext.getString(R.string.init_unit_none), null, none_budget_type);
            none_unit.save(aDatabase);
        }
        catch (Exception ex)
        {

        }
    }

    private void applyDatabaseVersion120(SQLiteDatabase aDatabase) {
        try
        {
            // ADD without COLUMN is accepted by SQLite.
            aDatabase.execSQL(" ALTER TABLE Accounts  ADD DefaultIncomeUnits_ID INTEGER REFERENCES Units");
        } catch(Exception ex)
        {

        }

        try
        {
            aDatabase.execSQL(" ALTER TABLE Accounts  ADD DefaultOutcomeUnits_ID INTEGER REFERENCES Units");
        } catch(Exception ex)
        {

        }

        try
        {
            // Every account gets the smallest unit ID as both defaults, overwriting existing
            // values. Both stay NULL if Units is empty.
            aDatabase.execSQL(" UPDATE Accounts SET  \tDefaultIncomeUnits_ID =  (SELECT MIN(U.Units_ID) FROM Units U),    \tDefaultOutcomeUnits_ID = (SELECT MIN(U.Units_ID) FROM Units U)   ");
        } catch(Exception ex)
        {

        }

    }

    private void applyDatabaseVersion121(SQLiteDatabase aDatabase) {
        try
        {
            aDatabase.execSQL(" ALTER TABLE Transactions  ADD COLUMN Units_ID INTEGER  REFERENCES Units");
        } catch(Exception ex)
        {

        }

        try
        {
            aDatabase.execSQL(" ALTER TABLE PermanentTransactions  ADD COLUMN Units_ID INTEGER  REFERENCES Units");
        } catch(Exception ex)
        {

        }

        try
        {
            // There is no WHERE clause, so every row across these four tables is set to the
            // smallest unit ID.
            aDatabase.execSQL(" UPDATE Transactions SET  \tUnits_ID =  (SELECT MIN(U.Units_ID) FROM Units U)  ");
        } catch(Exception ex)
        {

        }

        try
        {
            aDatabase.execSQL(" UPDATE PermanentTransactions SET  \tUnits_ID =  (SELECT MIN(U.Units_ID) FROM Units U)  ");
        } catch(Exception ex)
        {

        }

        try
        {
            aDatabase.execSQL(" UPDATE TransactionDetails SET  \tUnits_ID =  (SELECT MIN(U.Units_ID) FROM Units U)  ");
        } catch(Exception ex)
        {

        }

        try
        {
            aDatabase.execSQL(" UPDATE PermanentTransactionDetails SET  \tUnits_ID =  (SELECT MIN(U.Units_ID) FROM Units U)  ");
        } catch(Exception ex)
        {

        }
    }


    private void dropPermanentTransactionsUpdateTrigger(SQLiteDatabase aDatabase) {
        // There is no IF EXISTS, so this throws when the trigger is missing.
        aDatabase.execSQL(" DROP TRIGGER PermanentTransactionsAfterUpdate_01");

    }
}
