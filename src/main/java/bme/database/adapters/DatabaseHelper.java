/*
 * Owns the app's single SQLite database. It builds the base tables, saves starter rows and moves
 * the schema forward one numbered version at a time. It also offers static helpers that copy the
 * database file to and from external storage, WebDAV and Dropbox, with optional encryption. A
 * fresh install runs onCreate, which creates the version-63 tables and then replays every step up
 * to 286; an existing install runs onUpgrade, which replays only the steps above its stored
 * version. Each replay runs all schema steps first and then the data steps, and many steps rely on
 * columns, rows or triggers that earlier steps left behind. Triggers on the recurring-transaction
 * tables expand a template into dated transactions, with PermanentValues as a scratch list of
 * dates, so bulk updates to those tables drop the triggers first.
 */
package bme.database.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import biz.velrilix.budgetlib.R;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.ExchangeRatesSource;
import bme.database.sqlobjects.ExchangeRatesSources;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Profiles;
import bme.utils.io.BZNetwork;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import android.database.Cursor;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZObjectsSQLQueryListener;
import bme.database.sqlobjects.PermanentTransactionDetails;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.SMSTunes;
import bme.database.sqlobjects.TransactionDetails;
import bme.database.sqlobjects.Unit;
import bme.database.sqlobjects.Units;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlexchange.Actions;
import bme.database.sqlexchange.Envelopes;
import bme.database.sqlexchange.Nodes;
import bme.database.sqlexchange.Scopes;
import bme.database.sqlobjects.PermanentTransaction;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.PermanentValues;
import bme.database.sqlexchange.Node;
import bme.database.sqlexchange.Scope;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.PermanentTypes;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.Transactions;
import bme.service.currency.BaseRatesReader;
import bme.service.currency.ExchangeRatesUpdater;
import android.os.Build;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlobjects.AppNotifications;
import bme.database.sqlobjects.AppPackages;
import bme.database.sqlobjects.Budgets;
import bme.database.sqlobjects.ConnectedTransactions;
import bme.database.sqlobjects.ListViewSettings;
import bme.database.sqlobjects.Transaction;
import bme.service.jobs.Scheduler;
import bme.utils.io.BZProfiles;
import bme.database.sqlobjects.Events;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.Locations;
import bme.database.sqlobjects.Reminders;
import android.graphics.Color;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.PermanentType;
import bme.database.sqlobjects.Project;
import bme.service.currency.RatesReaderBitpayBTC;
import bme.service.currency.RatesReaderRu;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZFiles;
import bme.utils.io.BZWebDAV;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import biz.velrilix.budgetlib.DatabaseProvider;
import bme.database.virtualobjects.EventTypes;
import bme.ui.preferences.BZAppPreferences;
import bme.utils.android.BZUserAllerts;
import bme.utils.io.BZFileNames;
import bme.utils.io.BZRoutes;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file on the first
 * getWritableDatabase or getReadableDatabase call. It then calls onCreate, onUpgrade or
 * onDowngrade inside one transaction, so every migration step below runs in that transaction, and
 * an exception thrown by any unguarded statement rolls the whole upgrade back and leaves the
 * stored version unchanged.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Folder, relative to the external storage directory, under which the public path-based
	 * restoreDb looks up the file name when fromSdCard is true. It is public and not final, so
	 * other code can point restores at a different folder.
	 */
	public static String SD_Directory = "";
	/**
	 * Folder under the external storage directory where a failed restore leaves a copy of its
	 * decrypted temporary file, named after the source with a .fail.db suffix, so the data can
	 * still be inspected.
	 */
	public static String SD_Directory_Unrestored = "Unrestored";
	public static String SD_Directory_Cloud = "Cloud";
	
	/**
	 * Null until getDatabaseDateFormat first runs, then reused, so every caller of one helper
	 * shares this instance; the other three format fields follow the same lazy pattern through
	 * their getters.
	 */
	private SimpleDateFormat    mDatabaseDateFormat;
    private SimpleDateFormat 	mDatabaseDateTimeFormat;
    private DateFormatSymbols   mDateFormatSymbols;
    private DecimalFormat       mCurrencyFormat;
    private DecimalFormat       mPercentFormat;
    
	/**
	 * Used to read string resources during upgrades.
	 * Used for translated initial names, raw resources and the package name. It must be set before
	 * any migration runs.
	 * Used by steps that need resources, alarms, preferences or job scheduling, so it must be
	 * non-null before those steps run.
	 */
	Context mContext;
	/**
	 * Target schema version handed to SQLiteOpenHelper. It matches the highest case in
	 * applyDatabaseMetadataVersion and the upper bound that onCreate passes to upgradeDatabase; a
	 * new step runs on both fresh and existing installs only when all three are raised together.
	 */
	private static final int DATABASE_VERSION = 286;
	
	/**
	 * File name of the database inside the app's database folder. The static delete, backup and
	 * restore helpers spell the same name out as a literal rather than use this constant, so a
	 * rename has to touch them as well.
	 */
	private static final String DATABASE_NAME = "applicationdata";
    
	/**
	 * Only records the context and passes a null cursor factory; the database file is not opened,
	 * created or migrated until a getter such as getWritableDatabase is called.
	 */
	public DatabaseHelper(Context context) {
		super(context, 
			  DATABASE_NAME, 
			  null, 
			  DATABASE_VERSION);
		mContext = context;
	}
	
	public Context getContext() {
		return mContext;
	}
	
    /**
     * Installs the base-schema insert and update triggers on PermanentTransactions. Both join the
     * template row with every row of PermanentValues to insert one Transactions row per stored
     * date and then empty PermanentValues, so callers must fill that table before writing a
     * template; with PermanentValues empty no transactions are created. The update trigger first
     * deletes the template's transactions dated today or later, so past ones survive an edit.
     */
    private void createTriggers(SQLiteDatabase database) {

        // PermanentTransactions after Insert
        database.execSQL( 
        	  "CREATE TRIGGER PermanentTransactionsAfterInsert_01 AFTER INSERT ON PermanentTransactions  BEGIN \t\tINSERT INTO Transactions \t\t\t( \t\t\t\tTransactions_Date,    \t\t\t\tTransactions_Time,  \t\t\t\tTransactions_Value,   \t\t\t\tTransactions_Note,   \t\t\t\tTransactions_Planned,   \t\t\t\tAccounts_ID,  \t\t\t\tProjects_ID,  \t\t\t\tContractors_ID,  \t\t\t\tBudgetItems_ID, \t\t\t\tCurrencies_ID,  \t\t\t\tTransactions_CurrencyValue,   \t\t\t\tTransactions_CurrencyRate,  \t\t\t\tPermanentTransactions_ID \t\t\t)\t\t\tSELECT  \t\t\t\tPV.PermanentValues_Date,    \t\t\t\tPV.PermanentValues_Time,  \t\t\t\tPT.PermanentTransactions_Value,   \t\t\t\tPT.PermanentTransactions_Note,   \t\t\t\tPT.PermanentTransactions_Planned,   \t\t\t\tPT.Accounts_ID,  \t\t\t\tPT.Projects_ID,  \t\t\t\tPT.Contractors_ID,  \t\t\t\tPT.BudgetItems_ID, \t\t\t\tPT.Currencies_ID,  \t\t\t\tPT.PermanentTransactions_CurrencyValue,   \t\t\t\tPT.PermanentTransactions_CurrencyRate,  \t\t\t\tPT.PermanentTransactions_ID \t\t\tFROM PermanentTransactions PT \t\t\t\t\tJOIN PermanentValues PV \t\t\t\t\t\tON (1 = 1) \t\t   WHERE PT.PermanentTransactions_ID = NEW.PermanentTransactions_ID \t\t; \t\t\tDELETE FROM PermanentValues;  END; "
        	);

        // PermanentTransactions after Update        
        database.execSQL( 
                  "CREATE TRIGGER PermanentTransactionsAfterUpdate_01 AFTER UPDATE ON PermanentTransactions  BEGIN \t\tDELETE FROM Transactions  \t\t WHERE PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t\tAND Transactions_Date >= strftime('%Y%m%d','now', 'localtime');\t\tINSERT INTO Transactions \t\t\t( \t\t\t\tTransactions_Date,    \t\t\t\tTransactions_Time,  \t\t\t\tTransactions_Value,   \t\t\t\tTransactions_Note,   \t\t\t\tTransactions_Planned,   \t\t\t\tAccounts_ID,  \t\t\t\tProjects_ID,  \t\t\t\tContractors_ID,  \t\t\t\tBudgetItems_ID, \t\t\t\tCurrencies_ID,  \t\t\t\tTransactions_CurrencyValue,   \t\t\t\tTransactions_CurrencyRate,  \t\t\t\tPermanentTransactions_ID \t\t\t)\t\t\tSELECT  \t\t\t\tPV.PermanentValues_Date,    \t\t\t\tPV.PermanentValues_Time,  \t\t\t\tPT.PermanentTransactions_Value,   \t\t\t\tPT.PermanentTransactions_Note,   \t\t\t\tPT.PermanentTransactions_Planned,   \t\t\t\tPT.Accounts_ID,  \t\t\t\tPT.Projects_ID,  \t\t\t\tPT.Contractors_ID,  \t\t\t\tPT.BudgetItems_ID, \t\t\t\tPT.Currencies_ID,  \t\t\t\tPT.PermanentTransactions_CurrencyValue,   \t\t\t\tPT.PermanentTransactions_CurrencyRate,  \t\t\t\tPT.PermanentTransactions_ID \t\t\tFROM PermanentTransactions PT \t\t\t\t\tJOIN PermanentValues PV \t\t\t\t\t\tON (1 = 1) \t\t   WHERE PT.PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t; \t\tDELETE FROM PermanentValues;  END;"
                );

    }

    /**
     * Seeds one budget type with the items listed in a string-array resource. A positive type code
     * sets the positive flag, 2 or -2 marks income and 3 marks a summary item, and the second
     * field above zero means a contractor is needed. For example "-2;1;x" gives an income item
     * that is not positive and needs a contractor, and "3;0;x" gives a positive summary item that
     * is not income.
     */
    private void saveInitialBudgetItems(SQLiteDatabase database, BudgetType budgetType, int budgetItemArrayID) {
        Resources resources = mContext.getResources();
        String[] budgetItemText = resources.getStringArray(budgetItemArrayID);
        // getIdentifier below searches this package for the named string, so the entries must name
        // string resources of the running app.
        String packageName = mContext.getPackageName();
        // Each entry is "type;flag;string resource name"
        for (String s : budgetItemText) {
            String[]budgetItemStruct = s.split(";");
            // A non-numeric first or second field throws NumberFormatException, and an entry with
            // fewer than three fields throws ArrayIndexOutOfBoundsException; neither is caught, so
            // either one aborts the surrounding migration.
            int itemType = Integer.parseInt(budgetItemStruct[0]);
            boolean positiveType = (itemType > 0);
            boolean needContractor = (Integer.parseInt(budgetItemStruct[1]) > 0);
            boolean incomeType = (itemType == 2) || (itemType == -2);
            boolean isSummary = (itemType == 3);
            // getIdentifier returns 0 when no string of that name exists, and such entries are
            // skipped without saving anything, so a missing translation drops one item instead of
            // failing.
            int budgetItemNameStringindex = resources.getIdentifier(budgetItemStruct[2], "string", packageName);
            if (budgetItemNameStringindex > 0) {
                String budgetItemName = resources.getString(budgetItemNameStringindex);
                BudgetItem budgetItem = new BudgetItem(budgetItemName, null, budgetType, incomeType, positiveType, needContractor);
                budgetItem.setIsSummary(isSummary);
                budgetItem.save(database);
            }
        }
    }

	/**
	 * The method changes the database structure to version 65 and makes the necessary data transformations 
	 */
	private void applyDatabaseVersion65(SQLiteDatabase database) {
		
    	// Create the budget types table
		database.execSQL(new BudgetTypes().getCreateTableQuery());
		
    	// Add the field for the budget type
    	database.execSQL(" ALTER TABLE BudgetItems  ADD COLUMN BudgetTypes_ID INTEGER REFERENCES BudgetTypes;");
    	
    	database.execSQL(" ALTER TABLE Contractors  ADD COLUMN BudgetTypes_ID INTEGER REFERENCES BudgetTypes;");

    	database.execSQL(" ALTER TABLE Projects  ADD COLUMN BudgetTypes_ID INTEGER REFERENCES BudgetTypes;");

    	database.execSQL(" ALTER TABLE Budgets  ADD COLUMN BudgetTypes_ID INTEGER REFERENCES BudgetTypes;");

    	// The UPDATE statements below refer to these types by the literal IDs 1 and 2, which holds
    	// only if they are the first rows saved into the table just created and are saved in
    	// exactly this order.
    	BudgetType defaultBudgetType = new BudgetType(mContext.getString(R.string.init_budget_type_universal));
    	BudgetType familyBudgetType  = new BudgetType(mContext.getString(R.string.init_budget_type_family));
    	BudgetType smallBusinessType = new BudgetType(mContext.getString(R.string.init_budget_type_small_business));
    	defaultBudgetType.save(database);
    	familyBudgetType.save(database);
    	smallBusinessType.save(database);
		
		// All previous budgets have the family budget type
    	database.execSQL(" UPDATE Budgets  SET BudgetTypes_ID = 2;");
		
		// All previous budget items have a default budget type
    	database.execSQL(" UPDATE BudgetItems  SET BudgetTypes_ID = 1;");
		
		// All previous contractors have a default budget type
    	database.execSQL(" UPDATE Contractors  SET BudgetTypes_ID = 1;");
		
		// All previous projects have a default budget type
    	database.execSQL(" UPDATE Projects  SET BudgetTypes_ID = 1;");

    	// Seeding runs after the bulk UPDATEs; if it ran before them, the new items would be reset
    	// to budget type 1 along with every older budget item.
    	saveInitialBudgetItems(database, defaultBudgetType, R.array.initial_category_not_specified);
    	saveInitialBudgetItems(database, familyBudgetType, R.array.initial_category_personal);
    	saveInitialBudgetItems(database, smallBusinessType, R.array.initial_category_small_business);
	}

    /**
     * The method changes the database structure to version 66 and makes the necessary data transformations
     */
    private void applyDatabaseVersion66(SQLiteDatabase database) {

        // Add the field for the budget item type (Eliminable/Personal)
        try{
            // The ALTER is wrapped so that a column that already exists, which makes SQLite throw
            // a duplicate-column error, does not abort the step. The same guard recurs in most
            // later steps, which lets a step run again over a partly migrated file.
            database.execSQL(" ALTER TABLE BudgetItems  ADD COLUMN BudgetItems_Eliminable  INTEGER DEFAULT 0");
        } catch (Exception e) {}

        // Add the account credit limit field
        try{
            // With DEFAULT 0 the existing rows read 0 as soon as the column is added; the two
            // NULL-filling UPDATEs below cover a column that already existed without that default.
            database.execSQL(" ALTER TABLE Accounts  ADD COLUMN Accounts_CreditLimit REAL DEFAULT 0");	
        } catch (Exception e) {}

    	// Set a value for the new eliminable field
        database.execSQL(" UPDATE BudgetItems    SET BudgetItems_Eliminable = 0  WHERE BudgetItems_Eliminable IS NULL");

        // Set a value for the new account limit field
        database.execSQL(" UPDATE Accounts    SET Accounts_CreditLimit = 0  WHERE Accounts_CreditLimit IS NULL");
    }
    
	/**
	 * The method changes the database structure to version 68 and makes the necessary data transformations
	 */
	private void applyDatabaseVersion68(SQLiteDatabase database) {

		// Format the Time field in the Transactions and PermanentTransactions tables
		// as the date followed by the time of day
        database.execSQL(" DROP TRIGGER PermanentTransactionsAfterUpdate_01");
        
        // Time value in regular transactions
        database.execSQL(" UPDATE Transactions SET  \tTransactions_Time = CAST(Transactions_Date * 1000000 + Transactions_Time AS INTEGER)");

        // Time value in recurring transactions
        database.execSQL(" UPDATE PermanentTransactions SET  \tPermanentTransactions_Time = CAST(PermanentTransactions_Date * 1000000 + PermanentTransactions_Time AS INTEGER)");
        
        // Recreated with the same text after the Time rewrite, because the UPDATE on
        // PermanentTransactions above would otherwise have fired it for every template, deleting
        // its transactions dated today or later and reinserting only what PermanentValues held.
        // The rewrite turns a date D in yyyyMMdd and a time T in HHmmss into D*1000000+T, so the
        // date fills the high eight of fourteen digits and the time the low six.
        database.execSQL( 
                "CREATE TRIGGER PermanentTransactionsAfterUpdate_01 AFTER UPDATE ON PermanentTransactions  BEGIN \t\tDELETE FROM Transactions  \t\t WHERE PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t\tAND Transactions_Date >= strftime('%Y%m%d','now', 'localtime');\t\tINSERT INTO Transactions \t\t\t( \t\t\t\tTransactions_Date,    \t\t\t\tTransactions_Time,  \t\t\t\tTransactions_Value,   \t\t\t\tTransactions_Note,   \t\t\t\tTransactions_Planned,   \t\t\t\tAccounts_ID,  \t\t\t\tProjects_ID,  \t\t\t\tContractors_ID,  \t\t\t\tBudgetItems_ID, \t\t\t\tCurrencies_ID,  \t\t\t\tTransactions_CurrencyValue,   \t\t\t\tTransactions_CurrencyRate,  \t\t\t\tPermanentTransactions_ID \t\t\t)\t\t\tSELECT  \t\t\t\tPV.PermanentValues_Date,    \t\t\t\tPV.PermanentValues_Time,  \t\t\t\tPT.PermanentTransactions_Value,   \t\t\t\tPT.PermanentTransactions_Note,   \t\t\t\tPT.PermanentTransactions_Planned,   \t\t\t\tPT.Accounts_ID,  \t\t\t\tPT.Projects_ID,  \t\t\t\tPT.Contractors_ID,  \t\t\t\tPT.BudgetItems_ID, \t\t\t\tPT.Currencies_ID,  \t\t\t\tPT.PermanentTransactions_CurrencyValue,   \t\t\t\tPT.PermanentTransactions_CurrencyRate,  \t\t\t\tPT.PermanentTransactions_ID \t\t\tFROM PermanentTransactions PT \t\t\t\t\tJOIN PermanentValues PV \t\t\t\t\t\tON (1 = 1) \t\t   WHERE PT.PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t; \t\tDELETE FROM PermanentValues;  END;"
              );
	}
	
	/**
	 * The method changes the database structure to version 69 and makes the necessary data transformations
	 */
	private void applyDatabaseVersion69(SQLiteDatabase database) {
		
		// Rename the initial budget types to their localized names
		
    	database.execSQL( " UPDATE BudgetTypes SET  \tBudgetTypes_Name = ?"
						+ " WHERE BudgetTypes_Name = 'Семейный бюджет'\t\tOR BudgetTypes_Name = 'Family budget'",
						new Object[] { mContext.getString(R.string.init_budget_type_family) }
                        );
    	
    	// Each UPDATE matches either of two legacy spellings and renames the row to the current
    	// locale's string through a bound parameter, so the quoting of the translation does not
    	// matter; types the user renamed match neither literal and stay unchanged.
    	database.execSQL( " UPDATE BudgetTypes SET  \tBudgetTypes_Name = ?"
						+ " WHERE BudgetTypes_Name = 'Бюджет ИП'\t\tOR BudgetTypes_Name = 'Sole trader budget'",
						new Object[] { mContext.getString(R.string.init_budget_type_small_business) }
                        );
    	
	}
	
	/**
	 * The method changes the database structure to version 71 and makes the necessary data transformations
	 */
	private void applyDatabaseVersion71(SQLiteDatabase database) {
		// Recreate the update trigger so that only values from today onward are inserted
	    database.execSQL(" DROP TRIGGER PermanentTransactionsAfterUpdate_01");
	    
		// The join now keeps only PermanentValues rows dated today or later, the same cutoff the
		// DELETE uses, so editing a template neither removes past occurrences nor inserts
		// duplicates of them.
		database.execSQL( 
                "CREATE TRIGGER PermanentTransactionsAfterUpdate_01 AFTER UPDATE ON PermanentTransactions  BEGIN \t\tDELETE FROM Transactions  \t\t WHERE PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t\tAND Transactions_Date >= strftime('%Y%m%d','now', 'localtime');\t\tINSERT INTO Transactions \t\t\t( \t\t\t\tTransactions_Date,    \t\t\t\tTransactions_Time,  \t\t\t\tTransactions_Value,   \t\t\t\tTransactions_Note,   \t\t\t\tTransactions_Planned,   \t\t\t\tAccounts_ID,  \t\t\t\tProjects_ID,  \t\t\t\tContractors_ID,  \t\t\t\tBudgetItems_ID, \t\t\t\tCurrencies_ID,  \t\t\t\tTransactions_CurrencyValue,   \t\t\t\tTransactions_CurrencyRate,  \t\t\t\tPermanentTransactions_ID \t\t\t)\t\t\tSELECT  \t\t\t\tPV.PermanentValues_Date,    \t\t\t\tPV.PermanentValues_Time,  \t\t\t\tPT.PermanentTransactions_Value,   \t\t\t\tPT.PermanentTransactions_Note,   \t\t\t\tPT.PermanentTransactions_Planned,   \t\t\t\tPT.Accounts_ID,  \t\t\t\tPT.Projects_ID,  \t\t\t\tPT.Contractors_ID,  \t\t\t\tPT.BudgetItems_ID, \t\t\t\tPT.Currencies_ID,  \t\t\t\tPT.PermanentTransactions_CurrencyValue,   \t\t\t\tPT.PermanentTransactions_CurrencyRate,  \t\t\t\tPT.PermanentTransactions_ID \t\t\tFROM PermanentTransactions PT \t\t\t\t\tJOIN PermanentValues PV \t\t\t\t\t\tON (PV.PermanentValues_Date >= strftime('%Y%m%d','now', 'localtime') )\t\t   WHERE PT.PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t; \t\tDELETE FROM PermanentValues;  END;"
              );
	}
	
	/**
	 * Method changes the database structure to version 73 and makes the necessary data transformations
	 */
	private void applyDatabaseVersion73(SQLiteDatabase database) {
		
		// Creating tables
		database.execSQL(new ExchangeRatesSources().getCreateTableQuery());		
		database.execSQL(new Profiles().getCreateTableQuery());
		
        // Fill in the exchange rate sources table
        ExchangeRatesSource ecb = new ExchangeRatesSource(   mContext.getString(R.string.init_exchange_rates_source_ecb)
                                            , "http://www.ecb.int/stats/eurofxref/eurofxref-daily.xml"
                                            );
        ExchangeRatesSource cbr = new ExchangeRatesSource(   mContext.getString(R.string.init_exchange_rates_source_cbr)
                                            , "http://www.cbr.ru/scripts/XML_daily.asp"
                                            );
        
    	// ecb stays the default rate source unless the currency check below switches it to cbr;
    	// both sources are saved either way.
    	ExchangeRatesSource defaultSource = ecb;
        
    	ecb.save(database);
        cbr.save(database);
    		
		// Create the main profile with the system currency
        Currency currency = new Currency();
        // java.util.Currency.getInstance(Locale) throws for a locale it cannot map to a currency,
        // which lands in the catch and falls back to the "_" code exactly as an unknown currency
        // code does.
        try {
            java.util.Currency systemCurrency = java.util.Currency.getInstance( Locale.getDefault() );
        	String currencyCode = systemCurrency.getCurrencyCode(); 
            currency.findByCode(database, currencyCode, true);
            // If such a currency is not found, fall back to the default one
            if (currency.getID() <= 0) {
            	currency.findByCode(database, "_", true);
            }
            // Only the code "RUR" selects cbr as the profile's rate source; every other code keeps
            // ecb.
            if (currencyCode.equals("RUR"))
            	defaultSource = cbr;
        } catch (Exception e) {
            e.printStackTrace();
        	currency.findByCode(database, "_", true);
        }
		
		// The flag for loading rates over a non-Wi-Fi connection starts false and becomes true
		// only when a connection exists and it is a mobile one, so a device that is offline during
		// the upgrade gets false.
		boolean profileLoadExchangeRatesWhenOtherConnection = false;
		BZNetwork networkInfo = BZNetwork.getNetworkInfo(mContext);
		if (networkInfo != null && networkInfo.isConnected())
			profileLoadExchangeRatesWhenOtherConnection = networkInfo.isMobileNetworkConnected();		
		
        // The main profile is saved with the currency, rate source and connection flag chosen
        // above; this is the row later steps find through Profiles_Active = 1.
        Profile defaultProfile = new Profile(mContext.getString(R.string.init_profile_main)
                , true
                , currency
                , defaultSource
                , profileLoadExchangeRatesWhenOtherConnection);
   	
        defaultProfile.save(database);		
	}
	
	/**
	 * Method changes the database structure to version 74 and makes the necessary data transformations
	 */
    private void applyDatabaseVersion74(SQLiteDatabase database) {
		// Add the fields
    	try {
	    	// Only adds the two connection columns; nothing in this step fills them, so existing
	    	// profiles keep NULL until other code writes them, and step 193 later copies them into
	    	// the tune-exchange switches.
	    	database.execSQL(" ALTER TABLE Profiles  ADD COLUMN Profiles_LoadExhangeRatesWhenWiFiConnection  INTEGER");
    	} catch( Exception e) {}
    	try {
	    	database.execSQL(" ALTER TABLE Profiles  ADD COLUMN Profiles_LoadExhangeRatesWhenOtherConnection  INTEGER");
    	} catch( Exception e) {}
	}
	
	private void applyDatabaseVersion76(SQLiteDatabase database) {
		// Add the fields
    	try {
	    	database.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_FailWords VARCHAR(500)");
    	} catch( Exception e) {}
	}
	
	
	private void applyDatabaseVersion77(SQLiteDatabase database) {
    	// Replaces NULL with an empty list in the column added by step 76, so tunes saved before
    	// it read as having no fail words.
    	database.execSQL(" UPDATE SMSTunes SET  \tSMSTunes_FailWords = '' WHERE SMSTunes_FailWords IS NULL");
	}
	
	/**
	 * Method changes the database structure to version 78 and makes the necessary data transformations
	 */	
	private void applyDatabaseVersion78(SQLiteDatabase database) {
        // Fill in the exchange rate sources table
        
		// The official source of Belarus
        (new ExchangeRatesSource(   mContext.getString(R.string.init_exchange_rates_source_by)
                                            , "http://www.nbrb.by/Services/XmlExRates.aspx"
                                            ))
        		.save(database);
        
		// The official source of Kazakhstan
        (new ExchangeRatesSource(   mContext.getString(R.string.init_exchange_rates_source_kz)
                                            , "http://www.nationalbank.kz/rss/rates_all.xml"
                                            ))
        		.save(database);
        
		// The official source of Israel
        (new ExchangeRatesSource(   mContext.getString(R.string.init_exchange_rates_source_il)
                                            , "http://www.boi.org.il/currency.xml"
                                            ))
        		.save(database);
        
		// The official source of Canada
        (new ExchangeRatesSource(   mContext.getString(R.string.init_exchange_rates_source_ca)
                                            , "http://www.bankofcanada.ca/stats/assets/xml/noon-five-day.xml"
                                            ))
        		.save(database);
	}
    
	/**
	 * Method changes the database structure to version 80 and makes the necessary data transformations
	 */
	private void applyDatabaseVersion80(SQLiteDatabase database) {
		// Add the fields
    	try {
	    	// SQLite accepts ADD without the COLUMN keyword. The UPDATE below then turns backup
	    	// encryption off and stores an empty password for every profile, overwriting any value
	    	// a rerun might find.
	    	database.execSQL(" ALTER TABLE Profiles  ADD Profiles_UseBackupEncryption INTEGER");
    	} catch( Exception e) {}
    	try {
	    	database.execSQL(" ALTER TABLE Profiles  ADD Profiles_BackupEncryptionPassword VARCHAR(200)");
    	} catch( Exception e) {}
    	
    	// Install the values
    	database.execSQL(" UPDATE Profiles SET  \tProfiles_UseBackupEncryption \t\t= 0,    \tProfiles_BackupEncryptionPassword \t= '' ");

	}

	/**
	 * The method changes the database structure to version 83 and makes the necessary data transformations
	 */
	private void applyDatabaseVersion83(SQLiteDatabase database) {

		// Add default contractor
    	try {
	    	database.execSQL(" ALTER TABLE Accounts  ADD DefaultIncomeContractors_ID INTEGER REFERENCES Contractors");
    	} catch( Exception e) {}

		// Default project
    	try {
	    	database.execSQL(" ALTER TABLE Contractors  ADD DefaultProjects_ID INTEGER REFERENCES Projects");
    	} catch( Exception e) {}
    	
		// Default budget item of receipt
    	try {
	    	database.execSQL(" ALTER TABLE Contractors  ADD DefaultIncomeBudgetItems_ID  INTEGER REFERENCES BudgetItems");
    	} catch( Exception e) {}

    	// Default budget item of expense
    	try {
	    	database.execSQL(" ALTER TABLE Contractors  ADD DefaultOutcomeBudgetItems_ID  INTEGER REFERENCES BudgetItems");
    	} catch( Exception e) {}
    	
    	// Fill in the default values
    	try {
	    	// Copies each account's existing default contractor into the new income-specific
	    	// column; the guard keeps the step going if DefaultContractors_ID is absent.
	    	database.execSQL(" UPDATE Accounts SET  \tDefaultIncomeContractors_ID = DefaultContractors_ID  ");
    	} catch( Exception e) {}
    	
    	try {
	    	// Points all three new contractor defaults at row 1 of their tables for every
	    	// contractor.
	    	database.execSQL(" UPDATE Contractors SET  \tDefaultProjects_ID = 1,  \t\t\t  \tDefaultIncomeBudgetItems_ID = 1,  \t  \tDefaultOutcomeBudgetItems_ID = 1  \t");
    	} catch( Exception e) {}
    	
	}

	/**
	 * The method changes the database structure to version 84 and makes the necessary data transformations
	 */
	private void applyDatabaseVersion84(SQLiteDatabase database) {
		// Note in the transaction	    	
		try {
	    	database.execSQL(" ALTER TABLE Transactions  ADD Transactions_ShortMessage VARCHAR(500)");
		} catch( Exception e) {}

		// Budget item label
		try {
	    	database.execSQL(" ALTER TABLE BudgetItems  ADD BudgetItems_Code VARCHAR(400) ");
		} catch( Exception e) {}
    	
		// Project label
		try {
	    	database.execSQL(" ALTER TABLE Projects  ADD Projects_Code VARCHAR(400) ");
		} catch( Exception e) {}
    	
		// Fill in the fields
		try {
	    	// Existing notes are copied into the new short-message column, so older transactions
	    	// show the same text in both fields after this step.
	    	database.execSQL(" UPDATE Transactions SET  \tTransactions_ShortMessage = Transactions_Note  ");
		} catch( Exception e) {}
    	
		try {
	    	database.execSQL(" UPDATE BudgetItems SET  \tBudgetItems_Code = ''");
		} catch( Exception e) {}
    	
		try {
	    	database.execSQL(" UPDATE Projects SET  \tProjects_Code = ''");
		} catch( Exception e) {}
    	
	}

	/**
	 * The method changes the database structure to version 86 and makes the necessary data transformations
	 */
	private void applyDatabaseVersion86(SQLiteDatabase database) {
		
		// Default budget item for transfer operation
		try {
	    	database.execSQL(" ALTER TABLE Accounts  ADD DefaultTransferBudgetItems_ID INTEGER REFERENCES BudgetItems");
		} catch( Exception e) {}

		// Account label
		try {
	    	database.execSQL(" ALTER TABLE Accounts  ADD Accounts_Code VARCHAR(400) ");
		} catch( Exception e) {}
    	
		try {
	    	// The default transfer item is the smallest eliminable budget item ID, else 1. With
	    	// eliminable items 4 and 9 every account gets 4; with none the subquery yields NULL
	    	// and ifnull turns it into 1. All accounts get the same value.
	    	database.execSQL(" UPDATE Accounts SET  \tAccounts_Code = '',  \tDefaultTransferBudgetItems_ID = ifnull( (SELECT MIN(BI.BudgetItems_ID) FROM BudgetItems BI WHERE BI.BudgetItems_Eliminable = 1), 1) ");
		} catch( Exception e) {}
	}

	/**
	 * The method changes the database structure to version 87 and makes the necessary data transformations
	 */
	private void applyDatabaseVersion87(SQLiteDatabase database) {
		// Add a field with key words for the transfer operation
    	try {
	    	database.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_TransferWords VARCHAR(500)");
		} catch( Exception e) {}
	}

    // Replaces spaces with commas in the SMS tune word lists
    private void applyDatabaseVersion93(SQLiteDatabase aDatabase) {
        // Loads every tune, rewrites its two word lists and saves it back row by row through the
        // object layer rather than with one SQL statement.
        SMSTunes sms_tunes = new SMSTunes();
        // The custom query reads only the ID and the two word lists, columns that exist at this
        // point of the chain, so the load does not depend on columns that later steps add to
        // SMSTunes.
        sms_tunes.setSQLQueryListener(new BZObjectsSQLQueryListener() {
            @Override
            public String createSelectQuery(BZObjects aBZObjects, String aWhere) {
                String query = "SELECT S.SMSTunes_ID,  S.SMSTunes_IncomeWords,  \t S.SMSTunes_OutcomeWords    FROM SMSTunes S ";

                return query;
            }
        });
        // The matching mapper fills only those two fields from the cursor; onMapNested is left
        // empty because no nested objects are read here.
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
        // Runs the query above and maps each row through the listener, filling the collection read
        // by the loop.
        sms_tunes.getObjects(aDatabase);
        for (int i=0;i<sms_tunes.getCount();i++) {
            SMSTune sms_tune = (SMSTune)sms_tunes.getObject(i);
            // Every space becomes a comma, so "pay buy" turns into "pay,buy", while "pay, buy"
            // turns into "pay,,buy" because the comma already there is kept.
            sms_tune.setIncomeWords(sms_tune.getIncomeWords().replace(' ', ','));
            sms_tune.setOutcomeWords(sms_tune.getOutcomeWords().replace(' ', ','));
            // Both changed fields are registered with addModifiedField before save, as the other
            // steps that save loaded objects also do, so the rewrite reaches the row.
            sms_tune.addModifiedField("mIncomeWords");
            sms_tune.addModifiedField("mOutcomeWords");
            sms_tune.save(aDatabase);
        }
    }

    private void applyDatabaseVersion94(SQLiteDatabase aDatabase) {
        // Appends ', perevoda' to outcome lists that contain 'perevod' but not yet 'perevoda':
        // "oplata,perevod" becomes "oplata,perevod, perevoda". A second run changes nothing
        // because the NOT LIKE test then fails.
        aDatabase.execSQL(" UPDATE SMSTunes SET  \tSMSTunes_OutcomeWords = SMSTunes_OutcomeWords || ', perevoda' WHERE SMSTunes_OutcomeWords LIKE '%perevod%' \t\tAND SMSTunes_OutcomeWords NOT LIKE '%perevoda%'");
        // The same rule applied to the Cyrillic spelling of both words.
        aDatabase.execSQL(" UPDATE SMSTunes SET  \tSMSTunes_OutcomeWords = SMSTunes_OutcomeWords || ', перевода' WHERE SMSTunes_OutcomeWords LIKE '%перевод%' \t\tAND SMSTunes_OutcomeWords NOT LIKE '%перевода%'");
    }

    private void applyDatabaseVersion100(SQLiteDatabase aDatabase) {
        TransactionDetails transactions_details = new TransactionDetails();

        aDatabase.execSQL(transactions_details.getCreateTableQuery());

        // Copies each transaction's project, budget item and currency value into one detail row in
        // the table just created, so after this step every existing transaction has exactly one
        // detail.
        aDatabase.execSQL(" INSERT INTO TransactionDetails(Transactions_ID, Projects_ID, BudgetItems_ID, TransactionDetails_CurrencyValue)  \tSELECT \t\tT.Transactions_ID,  \t    T.Projects_ID,  \t    T.BudgetItems_ID,  \t    T.Transactions_CurrencyValue \tFROM Transactions T ");
    }
    private void applyDatabaseVersion101(SQLiteDatabase aDatabase) {
        PermanentTransactionDetails permanent_transactions_details = new PermanentTransactionDetails();

        aDatabase.execSQL(permanent_transactions_details.getCreateTableQuery());

        // The same one-detail copy for every recurring template, taking project, budget item and
        // currency value from the template row.
        aDatabase.execSQL(" INSERT INTO PermanentTransactionDetails(PermanentTransactions_ID, Projects_ID, BudgetItems_ID, PermanentTransactionDetails_CurrencyValue)  \tSELECT \t\tPT.PermanentTransactions_ID,  \t    PT.Projects_ID,  \t    PT.BudgetItems_ID,  \t    PT.PermanentTransactions_CurrencyValue \tFROM PermanentTransactions PT ");
    }
    private void applyDatabaseVersion102(SQLiteDatabase aDatabase) {
        try
        {
            // ON DELETE CASCADE removes a transaction detail when the template detail it points to
            // is deleted, but only on connections with foreign-key enforcement turned on, as
            // getWritableDatabase does.
            aDatabase.execSQL(" ALTER TABLE TransactionDetails  ADD COLUMN PermanentTransactionDetails_ID INTEGER REFERENCES PermanentTransactionDetails ON DELETE CASCADE");

        } catch(Exception ex)
        {

        }
    }
    private void applyDatabaseVersion103(SQLiteDatabase aDatabase) {
        // Before a template detail is deleted, this clears the link on its copies that belong to
        // transactions dated today or later. Inside the subquery the unqualified Transactions_ID
        // resolves to T's own column, so the IN list holds every transaction dated today or later.
        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionDetailsBeforeDelete_01 BEFORE DELETE ON PermanentTransactionDetails  BEGIN \t\tUPDATE TransactionDetails SET \t\t       PermanentTransactionDetails_ID = NULL   \t\t  WHERE PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID\t\t\t        AND Transactions_ID IN                  (                   SELECT T.Transactions_ID  \t\t\t           FROM Transactions T \t\t\t          WHERE T.Transactions_ID = Transactions_ID                          AND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime')                 );  END;");

        // When a template detail changes, its copies on transactions dated today or later are
        // deleted and then rebuilt from the template detail, one for each of the template's
        // transactions dated today or later; past copies keep their old values.
        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionDetailsAfterUpdate_01 AFTER UPDATE ON PermanentTransactionDetails  BEGIN \t\tDELETE FROM TransactionDetails  \t\t  WHERE PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID\t\t\t        AND Transactions_ID IN                  (                   SELECT T.Transactions_ID  \t\t\t           FROM Transactions T \t\t\t          WHERE T.Transactions_ID = Transactions_ID                          AND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime')                 );\t\tINSERT INTO TransactionDetails  \t\t\t(                 Transactions_ID,  \t\t\t\tTransactionDetails_CurrencyValue,   \t\t\t\tProjects_ID,  \t\t\t\tBudgetItems_ID,  \t\t\t\tTransactionDetails_Note,                  PermanentTransactionDetails_ID \t\t\t)\t\t\tSELECT  \t\t\t\tT.Transactions_ID,   \t\t\t\tPTD.PermanentTransactionDetails_CurrencyValue,   \t\t\t\tPTD.Projects_ID,  \t\t\t\tPTD.BudgetItems_ID, \t\t\t\tPTD.PermanentTransactionDetails_Note,   \t\t\t\tPTD.PermanentTransactionDetails_ID  \t\t\tFROM PermanentTransactionDetails PTD \t\t\t\t JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID \t\t\t\t\t\t\t\t\t\t\tAND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') )\t\t   WHERE PTD.PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID \t\t;  END;");
    }
    private void applyDatabaseVersion104(SQLiteDatabase aDatabase) {
        // Links existing details of generated transactions to a template detail. Each gets the
        // smallest PermanentTransactionDetails_ID of its transaction's template, so with template
        // details 3 and 8 all copies link to 3. Details of transactions with no template are
        // untouched.
        aDatabase.execSQL(" UPDATE TransactionDetails SET        PermanentTransactionDetails_ID =    (    SELECT MIN(PTD.PermanentTransactionDetails_ID)      FROM Transactions T          JOIN PermanentTransactionDetails PTD ON (PTD.PermanentTransactions_ID = T.PermanentTransactions_ID)     WHERE T.Transactions_ID = TransactionDetails.Transactions_ID    )  WHERE      Transactions_ID IN      ( SELECT T.Transactions_ID         FROM Transactions T        WHERE T.PermanentTransactions_ID IS NOT NULL     )    ");
    }

    private void applyDatabaseVersion105(SQLiteDatabase aDatabase) {
        aDatabase.execSQL(" DROP TRIGGER PermanentTransactionDetailsAfterUpdate_01");

        // The update trigger now edits the future copies in place, writing amount, project, item
        // and note from NEW, instead of deleting and reinserting them, so the copies keep their
        // row IDs.
        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionDetailsAfterUpdate_01 AFTER UPDATE ON PermanentTransactionDetails  BEGIN \t\tUPDATE TransactionDetails SET  \t\tTransactionDetails_CurrencyValue = NEW.PermanentTransactionDetails_CurrencyValue,   \t\tProjects_ID = NEW.Projects_ID,  \t\tBudgetItems_ID = NEW.BudgetItems_ID,  \t\tTransactionDetails_Note = NEW.PermanentTransactionDetails_Note  \tWHERE PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID\t\t        AND TransactionDetails.Transactions_ID IN                 (                   SELECT T.Transactions_ID  \t\t\t           FROM Transactions T \t\t\t          WHERE T.Transactions_ID = TransactionDetails.Transactions_ID                          AND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime')                 ); END;");

        // A template detail added later gets one copy on each of its template's transactions dated
        // today or later; past transactions get none.
        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionDetailsAfterInsert_01 AFTER INSERT ON PermanentTransactionDetails  BEGIN \t\tINSERT INTO TransactionDetails  \t\t\t(                 Transactions_ID,  \t\t\t\tTransactionDetails_CurrencyValue,   \t\t\t\tProjects_ID,  \t\t\t\tBudgetItems_ID,  \t\t\t\tTransactionDetails_Note,                  PermanentTransactionDetails_ID \t\t\t)\t\t\tSELECT  \t\t\t\tT.Transactions_ID,   \t\t\t\tPTD.PermanentTransactionDetails_CurrencyValue,   \t\t\t\tPTD.Projects_ID,  \t\t\t\tPTD.BudgetItems_ID, \t\t\t\tPTD.PermanentTransactionDetails_Note,   \t\t\t\tPTD.PermanentTransactionDetails_ID  \t\t\tFROM PermanentTransactionDetails PTD \t\t\t\t JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID \t\t\t\t\t\t\t\t\t\t\tAND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') )\t\t   WHERE PTD.PermanentTransactionDetails_ID = NEW.PermanentTransactionDetails_ID \t\t;  END;");
    }

    private void applyDatabaseVersion107(SQLiteDatabase aDatabase) {
        aDatabase.execSQL(" DROP TRIGGER PermanentTransactionDetailsBeforeDelete_01");

        // The cutoff is now before today: past copies are unlinked and therefore survive, while
        // copies dated today or later keep the link and are removed by the ON DELETE CASCADE of
        // step 102 when foreign keys are on.
        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionDetailsBeforeDelete_01 BEFORE DELETE ON PermanentTransactionDetails  BEGIN \t\tUPDATE TransactionDetails SET \t\t       PermanentTransactionDetails_ID = NULL   \t\t  WHERE PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID\t\t\t        AND Transactions_ID IN                  (                   SELECT T.Transactions_ID  \t\t\t           FROM Transactions T \t\t\t          WHERE T.Transactions_ID = Transactions_ID                          AND T.Transactions_Date < strftime('%Y%m%d','now', 'localtime')                 );  END;");
    }
    /**
     * Placed after step 107 in the file, but the dispatcher calls steps by number, so 106 still
     * runs before 107.
     */
    private void applyDatabaseVersion106(SQLiteDatabase aDatabase) {
        aDatabase.execSQL(" DROP TRIGGER PermanentTransactionsAfterUpdate_01");

        // The update trigger now also copies template details onto the regenerated transactions.
        // The detail INSERT must follow the transaction INSERT so its join finds the new rows, and
        // PermanentValues is emptied last so both inserts see the same dates.
        aDatabase.execSQL("CREATE TRIGGER PermanentTransactionsAfterUpdate_01 AFTER UPDATE ON PermanentTransactions  BEGIN \t\tDELETE FROM Transactions  \t\t WHERE PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t\tAND Transactions_Date >= strftime('%Y%m%d','now', 'localtime');\t\tINSERT INTO Transactions \t\t\t( \t\t\t\tTransactions_Date,    \t\t\t\tTransactions_Time,  \t\t\t\tTransactions_Value,   \t\t\t\tTransactions_Note,   \t\t\t\tTransactions_Planned,   \t\t\t\tAccounts_ID,  \t\t\t\tProjects_ID,  \t\t\t\tContractors_ID,  \t\t\t\tBudgetItems_ID, \t\t\t\tCurrencies_ID,  \t\t\t\tTransactions_CurrencyValue,   \t\t\t\tTransactions_CurrencyRate,  \t\t\t\tPermanentTransactions_ID \t\t\t)\t\t\tSELECT  \t\t\t\tPV.PermanentValues_Date,    \t\t\t\tPV.PermanentValues_Time,  \t\t\t\tPT.PermanentTransactions_Value,   \t\t\t\tPT.PermanentTransactions_Note,   \t\t\t\tPT.PermanentTransactions_Planned,   \t\t\t\tPT.Accounts_ID,  \t\t\t\tPT.Projects_ID,  \t\t\t\tPT.Contractors_ID,  \t\t\t\tPT.BudgetItems_ID, \t\t\t\tPT.Currencies_ID,  \t\t\t\tPT.PermanentTransactions_CurrencyValue,   \t\t\t\tPT.PermanentTransactions_CurrencyRate,  \t\t\t\tPT.PermanentTransactions_ID \t\t\tFROM PermanentTransactions PT \t\t\t\t\tJOIN PermanentValues PV \t\t\t\t\t\tON (PV.PermanentValues_Date >= strftime('%Y%m%d','now', 'localtime') )\t\t   WHERE PT.PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t; \t\tINSERT INTO TransactionDetails  \t\t\t(                 Transactions_ID,  \t\t\t\tTransactionDetails_CurrencyValue,   \t\t\t\tProjects_ID,  \t\t\t\tBudgetItems_ID,  \t\t\t\tTransactionDetails_Note,                  PermanentTransactionDetails_ID \t\t\t)\t\t\tSELECT  \t\t\t\tT.Transactions_ID,   \t\t\t\tPTD.PermanentTransactionDetails_CurrencyValue,   \t\t\t\tPTD.Projects_ID,  \t\t\t\tPTD.BudgetItems_ID, \t\t\t\tPTD.PermanentTransactionDetails_Note,   \t\t\t\tPTD.PermanentTransactionDetails_ID  \t\t\tFROM PermanentTransactionDetails PTD \t\t\t\t JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID \t\t\t\t\t\t\t\t\t\t\tAND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') )\t\t   WHERE PTD.PermanentTransactions_ID = OLD.PermanentTransactions_ID \t\t;\t\tDELETE FROM PermanentValues;  END;");
    }

    private void applyDatabaseVersion111(SQLiteDatabase aDatabase) {
        try
        {
            // Adds a code and a time column to the event log; existing events keep NULL in both.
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
            // Adds the Dropbox backup switch, the backup start time and the repeat type for
            // backups; steps 113 to 115 fill them for existing profiles.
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
            // The repeat-type column references PermanentTypes, so its value must be an existing
            // type ID once foreign keys are enforced.
            aDatabase.execSQL(" ALTER TABLE Profiles  ADD COLUMN DropboxBackupPermanentTypes_ID INTEGER REFERENCES PermanentTypes");
        } catch (Exception e)
        {

        }
    }
    private void applyDatabaseVersion113(SQLiteDatabase aDatabase) {
        // Points every profile that has no backup repeat type at the smallest permanent-type ID;
        // profiles that already have a value are left alone.
        aDatabase.execSQL(" UPDATE Profiles SET        DropboxBackupPermanentTypes_ID =    (    SELECT MIN(PT.PermanentTypes_ID)      FROM PermanentTypes PT    )  WHERE DropboxBackupPermanentTypes_ID IS NULL");
    }

    private void applyDatabaseVersion114(SQLiteDatabase aDatabase) {
        // strftime('%Y%m%d%H%M%S') cast to INTEGER stores the current local time as one
        // fourteen-digit number, the same yyyyMMddHHmmss shape that getDatabaseDateTimeFormat
        // produces.
        aDatabase.execSQL(" UPDATE Profiles SET        Profiles_SaveDropboxBackupSince = CAST(strftime('%Y%m%d%H%M%S','now', 'localtime') AS INTEGER)  WHERE Profiles_SaveDropboxBackupSince IS NULL");
    }

    private void applyDatabaseVersion115(SQLiteDatabase aDatabase) {
        aDatabase.execSQL(" UPDATE Profiles SET        Profiles_UseDropboxBackup = 0  WHERE Profiles_UseDropboxBackup IS NULL");
    }

    private void applyDatabaseVersion116(SQLiteDatabase aDatabase) {
        try
        {
            // Two Dropbox sync switches, one for Wi-Fi and one for other connections, both set to
            // 0 below for profiles that have no value yet.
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

        aDatabase.execSQL(" UPDATE Profiles SET        Profiles_UseDropboxSyncWhenWiFiConnection = 0  WHERE Profiles_UseDropboxSyncWhenWiFiConnection IS NULL");

        aDatabase.execSQL(" UPDATE Profiles SET        Profiles_UseDropboxSyncWhenOtherConnection = 0  WHERE Profiles_UseDropboxSyncWhenOtherConnection IS NULL");
    }

    private void applyDatabaseVersion117(SQLiteDatabase aDatabase) {
        String create_table_query = new Units().getCreateTableQuery();

        try
        {
            // Table creation is guarded too, so a Units table that already exists does not stop
            // the column additions below.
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
        // Only the ID is set on this budget type, so the unit is tied to type 1 without loading
        // that row from the database.
        BudgetType none_budget_type = new BudgetType();
        none_budget_type.setID(1L);


        try
        {
            // A failure to save the unit is swallowed. If Units then stays empty, steps 120 and
            // 121 store NULL, since MIN over an empty table yields NULL.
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
            // Both account defaults take the smallest unit ID, which is the unit saved in step 119
            // when that is the only unit.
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
            // Every existing transaction, template and detail gets the same smallest unit ID, each
            // in its own guarded UPDATE, so one failing table does not stop the others.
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


    /**
     * Shared by steps that rebuild the update trigger. The DROP has no IF EXISTS, so it throws,
     * and ends the upgrade, when the trigger is missing.
     */
    private void dropPermanentTransactionsUpdateTrigger(SQLiteDatabase aDatabase) {
        aDatabase.execSQL(" DROP TRIGGER PermanentTransactionsAfterUpdate_01");

    }

	/**
	 * Adapter / helper for database. Migration, create database tables.
	 */

	private void createPermanentTransactionsUpdateTrigger(SQLiteDatabase database)
	{
		// Builds the update trigger in the form step 122 installs, with Units_ID in both inserts.
		// Step 132 drops the trigger through dropPermanentTransactionsUpdateTrigger and calls this
		// to put it back after its bulk UPDATE.
		String triggerSQL = "CREATE TRIGGER PermanentTransactionsAfterUpdate_01 AFTER UPDATE ON PermanentTransactions" + 
				" " + 
				" BEGIN " +
				"\t\tDELETE FROM Transactions  " +
				"\t\t WHERE PermanentTransactions_ID = OLD.PermanentTransactions_ID " +
				"\t\t\tAND Transactions_Date >= strftime('%Y%m%d','now', 'localtime');" +		
				"\t\tINSERT INTO Transactions " + 
				"\t\t\t( " + 
				"\t\t\t\tTransactions_Date,    " + 
				"\t\t\t\tTransactions_Time,  " + 
				"\t\t\t\tTransactions_Value,   " + 
				"\t\t\t\tTransactions_Note,   " + 
				"\t\t\t\tTransactions_Planned,   " + 
				"\t\t\t\tAccounts_ID,  " + 
				"\t\t\t\tProjects_ID,  " + 
				"\t\t\t\tContractors_ID,  " + 
				"\t\t\t\tBudgetItems_ID, " + 
				"\t\t\t\tUnits_ID, " + 
				"\t\t\t\tCurrencies_ID,  " + 
				"\t\t\t\tTransactions_CurrencyValue,   " + 
				"\t\t\t\tTransactions_CurrencyRate,  " + 
				"\t\t\t\tPermanentTransactions_ID " + 
				"\t\t\t)" +			
				"\t\t\tSELECT  " +

				"\t\t\t\tPV.PermanentValues_Date,    " + 
				"\t\t\t\tPV.PermanentValues_Time,  " + 
				"\t\t\t\tPT.PermanentTransactions_Value,   " + 
				"\t\t\t\tPT.PermanentTransactions_Note,   " + 
				"\t\t\t\tPT.PermanentTransactions_Planned,   " + 
				"\t\t\t\tPT.Accounts_ID,  " + 
				"\t\t\t\tPT.Projects_ID,  " + 
				"\t\t\t\tPT.Contractors_ID,  " + 
				"\t\t\t\tPT.BudgetItems_ID, " + 
				"\t\t\t\tPT.Units_ID, " + 
				"\t\t\t\tPT.Currencies_ID,  " + 
				"\t\t\t\tPT.PermanentTransactions_CurrencyValue,   " + 
				"\t\t\t\tPT.PermanentTransactions_CurrencyRate,  " + 
				"\t\t\t\tPT.PermanentTransactions_ID " + 
						
				"\t\t\tFROM PermanentTransactions PT " + 
				"\t\t\t\t\tJOIN PermanentValues PV " + 
				"\t\t\t\t\t\tON (PV.PermanentValues_Date >= strftime('%Y%m%d','now', 'localtime') )" +
				"\t\t   WHERE PT.PermanentTransactions_ID = OLD.PermanentTransactions_ID " + 
				"\t\t; " + 				
				
				"\t\tINSERT INTO TransactionDetails  " + 
				"\t\t\t(                 Transactions_ID,  " + 
				"\t\t\t\tTransactionDetails_CurrencyValue,   " + 
				"\t\t\t\tProjects_ID,  " + 
				"\t\t\t\tBudgetItems_ID,  " + 
				"\t\t\t\tUnits_ID, " + 
				"\t\t\t\tTransactionDetails_Note,                  PermanentTransactionDetails_ID " + 
				"\t\t\t)" +			
				"\t\t\tSELECT  " +

				"\t\t\t\tT.Transactions_ID,   " + 
				"\t\t\t\tPTD.PermanentTransactionDetails_CurrencyValue,   " + 
				"\t\t\t\tPTD.Projects_ID,  " + 
				"\t\t\t\tPTD.BudgetItems_ID, " + 
				"\t\t\t\tPTD.Units_ID, " + 
				"\t\t\t\tPTD.PermanentTransactionDetails_Note,   " + 
				"\t\t\t\tPTD.PermanentTransactionDetails_ID  " + 
						
				"\t\t\tFROM PermanentTransactionDetails PTD " + 
				"\t\t\t\t JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID " +
				"\t\t\t\t\t\t\t\t\t\t\tAND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') )" +		
				"\t\t   WHERE PTD.PermanentTransactions_ID = OLD.PermanentTransactions_ID " + 
				"\t\t;" +					
				
				"\t\tDELETE FROM PermanentValues;" +
				"  END;";
		
		database.execSQL(triggerSQL);			
	}	
	
	
	private void applyDatabaseVersion122(SQLiteDatabase database)
	{
		// SQLite has no statement to change a trigger's body, so each of the four triggers is
		// dropped and recreated in turn; every one now carries Units_ID so generated rows inherit
		// the template's unit.
		String sql = " DROP TRIGGER PermanentTransactionsAfterInsert_01";
		database.execSQL(sql);
		
		sql = "CREATE TRIGGER PermanentTransactionsAfterInsert_01 AFTER INSERT ON PermanentTransactions" + 
				" " + 
				" BEGIN " +
				"\t\tINSERT INTO Transactions " + 
				"\t\t\t( " + 
				"\t\t\t\tTransactions_Date,    " + 
				"\t\t\t\tTransactions_Time,  " + 
				"\t\t\t\tTransactions_Value,   " + 
				"\t\t\t\tTransactions_Note,   " + 
				"\t\t\t\tTransactions_Planned,   " + 
				"\t\t\t\tAccounts_ID,  " + 
				"\t\t\t\tProjects_ID,  " + 
				"\t\t\t\tContractors_ID,  " + 
				"\t\t\t\tBudgetItems_ID, " + 
				"\t\t\t\tUnits_ID, " + 
				"\t\t\t\tCurrencies_ID,  " + 
				"\t\t\t\tTransactions_CurrencyValue,   " + 
				"\t\t\t\tTransactions_CurrencyRate,  " + 
				"\t\t\t\tPermanentTransactions_ID " + 
				"\t\t\t)" +			
				"\t\t\tSELECT  " +

				"\t\t\t\tPV.PermanentValues_Date,    " + 
				"\t\t\t\tPV.PermanentValues_Time,  " + 
				"\t\t\t\tPT.PermanentTransactions_Value,   " + 
				"\t\t\t\tPT.PermanentTransactions_Note,   " + 
				"\t\t\t\tPT.PermanentTransactions_Planned,   " + 
				"\t\t\t\tPT.Accounts_ID,  " + 
				"\t\t\t\tPT.Projects_ID,  " + 
				"\t\t\t\tPT.Contractors_ID,  " + 
				"\t\t\t\tPT.BudgetItems_ID, " + 
				"\t\t\t\tPT.Units_ID, " + 
				"\t\t\t\tPT.Currencies_ID,  " + 
				"\t\t\t\tPT.PermanentTransactions_CurrencyValue,   " + 
				"\t\t\t\tPT.PermanentTransactions_CurrencyRate,  " + 
				"\t\t\t\tPT.PermanentTransactions_ID " + 
						
				"\t\t\tFROM PermanentTransactions PT " + 
				"\t\t\t\t\tJOIN PermanentValues PV " + 
				"\t\t\t\t\t\tON (1 = 1) " + 				
				"\t\t   WHERE PT.PermanentTransactions_ID = NEW.PermanentTransactions_ID " + 
				"\t\t; " + 				
				"\t\t\tDELETE FROM PermanentValues; " + 
				" END; ";
		database.execSQL(sql);			

		sql = " DROP TRIGGER PermanentTransactionsAfterUpdate_01";
		database.execSQL(sql);
		
		sql = "CREATE TRIGGER PermanentTransactionsAfterUpdate_01 AFTER UPDATE ON PermanentTransactions" + 
				" " + 
				" BEGIN " +
				"\t\tDELETE FROM Transactions  " +
				"\t\t WHERE PermanentTransactions_ID = OLD.PermanentTransactions_ID " +
				"\t\t\tAND Transactions_Date >= strftime('%Y%m%d','now', 'localtime');" +		
				"\t\tINSERT INTO Transactions " + 
				"\t\t\t( " + 
				"\t\t\t\tTransactions_Date,    " + 
				"\t\t\t\tTransactions_Time,  " + 
				"\t\t\t\tTransactions_Value,   " + 
				"\t\t\t\tTransactions_Note,   " + 
				"\t\t\t\tTransactions_Planned,   " + 
				"\t\t\t\tAccounts_ID,  " + 
				"\t\t\t\tProjects_ID,  " + 
				"\t\t\t\tContractors_ID,  " + 
				"\t\t\t\tBudgetItems_ID, " + 
				"\t\t\t\tUnits_ID, " + 
				"\t\t\t\tCurrencies_ID,  " + 
				"\t\t\t\tTransactions_CurrencyValue,   " + 
				"\t\t\t\tTransactions_CurrencyRate,  " + 
				"\t\t\t\tPermanentTransactions_ID " + 
				"\t\t\t)" +			
				"\t\t\tSELECT  " +

				"\t\t\t\tPV.PermanentValues_Date,    " + 
				"\t\t\t\tPV.PermanentValues_Time,  " + 
				"\t\t\t\tPT.PermanentTransactions_Value,   " + 
				"\t\t\t\tPT.PermanentTransactions_Note,   " + 
				"\t\t\t\tPT.PermanentTransactions_Planned,   " + 
				"\t\t\t\tPT.Accounts_ID,  " + 
				"\t\t\t\tPT.Projects_ID,  " + 
				"\t\t\t\tPT.Contractors_ID,  " + 
				"\t\t\t\tPT.BudgetItems_ID, " + 
				"\t\t\t\tPT.Units_ID, " + 
				"\t\t\t\tPT.Currencies_ID,  " + 
				"\t\t\t\tPT.PermanentTransactions_CurrencyValue,   " + 
				"\t\t\t\tPT.PermanentTransactions_CurrencyRate,  " + 
				"\t\t\t\tPT.PermanentTransactions_ID " + 
						
				"\t\t\tFROM PermanentTransactions PT " + 
				"\t\t\t\t\tJOIN PermanentValues PV " + 
				"\t\t\t\t\t\tON (PV.PermanentValues_Date >= strftime('%Y%m%d','now', 'localtime') )" +
				"\t\t   WHERE PT.PermanentTransactions_ID = OLD.PermanentTransactions_ID " + 
				"\t\t; " + 				
				
				"\t\tINSERT INTO TransactionDetails  " + 
				"\t\t\t(                 Transactions_ID,  " + 
				"\t\t\t\tTransactionDetails_CurrencyValue,   " + 
				"\t\t\t\tProjects_ID,  " + 
				"\t\t\t\tBudgetItems_ID,  " + 
				"\t\t\t\tUnits_ID, " + 
				"\t\t\t\tTransactionDetails_Note,                  PermanentTransactionDetails_ID " + 
				"\t\t\t)" +			
				"\t\t\tSELECT  " +

				"\t\t\t\tT.Transactions_ID,   " + 
				"\t\t\t\tPTD.PermanentTransactionDetails_CurrencyValue,   " + 
				"\t\t\t\tPTD.Projects_ID,  " + 
				"\t\t\t\tPTD.BudgetItems_ID, " + 
				"\t\t\t\tPTD.Units_ID, " + 
				"\t\t\t\tPTD.PermanentTransactionDetails_Note,   " + 
				"\t\t\t\tPTD.PermanentTransactionDetails_ID  " + 
						
				"\t\t\tFROM PermanentTransactionDetails PTD " + 
				"\t\t\t\t JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID " +
				"\t\t\t\t\t\t\t\t\t\t\tAND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') )" +		
				"\t\t   WHERE PTD.PermanentTransactions_ID = OLD.PermanentTransactions_ID " + 
				"\t\t;" +					
				
				"\t\tDELETE FROM PermanentValues;" +
				"  END;";
		database.execSQL(sql);

		sql = " DROP TRIGGER PermanentTransactionDetailsAfterUpdate_01";
		database.execSQL(sql);

		// The detail update trigger now also copies Units_ID onto the copies dated today or later.
		sql = "CREATE TRIGGER PermanentTransactionDetailsAfterUpdate_01 AFTER UPDATE ON PermanentTransactionDetails" + 
				" " + 
				" BEGIN " +
				"\t\tUPDATE TransactionDetails SET  " +
				"\t\tTransactionDetails_CurrencyValue = NEW.PermanentTransactionDetails_CurrencyValue,   " + 
				"\t\tProjects_ID = NEW.Projects_ID,  " + 
				"\t\tBudgetItems_ID = NEW.BudgetItems_ID,  " + 
				"\t\tUnits_ID = NEW.Units_ID,  " + 
				"\t\tTransactionDetails_Note = NEW.PermanentTransactionDetails_Note  " + 
				"\tWHERE PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID" + 				
				"\t\t        AND TransactionDetails.Transactions_ID IN                 " + 
				"(                   " + 
				"SELECT T.Transactions_ID  " + 
				"\t\t\t           FROM Transactions T " + 
				"\t\t\t          WHERE T.Transactions_ID = TransactionDetails.Transactions_ID                          " + 
				"AND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime')                 " +				
				"); " + 				
				"END;";
		database.execSQL(sql);


		sql = " DROP TRIGGER PermanentTransactionDetailsAfterInsert_01";
		database.execSQL(sql);

		// The detail insert trigger likewise passes Units_ID to each new copy.
		sql = "CREATE TRIGGER PermanentTransactionDetailsAfterInsert_01 AFTER INSERT ON PermanentTransactionDetails" + 				
				" " + 
				" BEGIN " +
				"\t\tINSERT INTO TransactionDetails  " + 
				"\t\t\t(                 Transactions_ID,  " + 
				"\t\t\t\tTransactionDetails_CurrencyValue,   " + 
				"\t\t\t\tProjects_ID,  " + 
				"\t\t\t\tBudgetItems_ID,  " + 
				"\t\t\t\tUnits_ID,  " + 
				"\t\t\t\tTransactionDetails_Note,                  PermanentTransactionDetails_ID " + 
				"\t\t\t)" +			
				"\t\t\tSELECT  " +

				"\t\t\t\tT.Transactions_ID,   " + 
				"\t\t\t\tPTD.PermanentTransactionDetails_CurrencyValue,   " + 
				"\t\t\t\tPTD.Projects_ID,  " + 
				"\t\t\t\tPTD.BudgetItems_ID, " + 
				"\t\t\t\tPTD.Units_ID, " + 
				"\t\t\t\tPTD.PermanentTransactionDetails_Note,   " + 
				"\t\t\t\tPTD.PermanentTransactionDetails_ID  " + 
						
				"\t\t\tFROM PermanentTransactionDetails PTD " + 
				"\t\t\t\t JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID " +
				"\t\t\t\t\t\t\t\t\t\t\tAND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') )" +		
				"\t\t   WHERE PTD.PermanentTransactionDetails_ID = NEW.PermanentTransactionDetails_ID " + 
				"\t\t;" +					
				"  END;";
		database.execSQL(sql);			
	}
	/**
	 * Regenerates the future occurrences of every template whose end date is today or later. It
	 * runs after all schema steps, so the triggers it relies on are the final ones. For each
	 * template it fills PermanentValues with the occurrence dates and then runs an UPDATE that
	 * changes nothing but fires PermanentTransactionsAfterUpdate_01, which rebuilds transactions
	 * and details and empties PermanentValues.
	 */
	private void applyDatabaseDataVersion131(SQLiteDatabase database)
	{
		PermanentTransactions transactions = new PermanentTransactions();
		// The filter keeps templates ending today or later; finished templates are skipped and
		// keep their transactions as they are.
		transactions.getSimpleObjects(database, BZNamedObjects.QUERY_NAMEDOBJECTS, "PT.PermanentTransactions_EndDate >= strftime('%Y%m%d','now', 'localtime') ");

		for (int i = 0; i < transactions.getCount(); i++)
		{
		    PermanentTransaction transaction = (PermanentTransaction) transactions.getObject(i);
	    	transaction.selectID(database, transaction.getID());
	    	// The repeat type is fetched only when the template load did not already read it from
	    	// the database, because its day and month steps drive generate below.
	    	if (!transaction.getPermanentType().getSelectedFromDB())
	    	{
	    		transaction.getPermanentType().selectID(database, transaction.getPermanentType().getID());
	    	}
		    PermanentValues permValues = new PermanentValues();
		    // generate receives the start date-time, end date and the type's day and month steps;
		    // a weekly type carries 7 days and 0 months and a monthly one 0 days and 1 month, as
		    // fillDatabase saves them.
		    permValues.generate(
		    		database,
		    		transaction.getDateTime(),
		    		transaction.getEndDate(), 
					transaction.getPermanentType().getDays(), 
		    		transaction.getPermanentType().getMonths()
		    		);
			// A no-op update fires the update trigger, which regenerates the future transactions
			String sql = " UPDATE PermanentTransactions SET " + 
					" \tPermanentTransactions_Note = PermanentTransactions_Note " + 	
					"  WHERE PermanentTransactions_ID = " + transaction.getID();
			// A failure for one template is swallowed so the loop continues with the next
			// template.
			try
			{
				database.execSQL(sql);
			}
			catch (Exception ex)
			{
			}
		}

	}		
	
	
	private void applyDatabaseVersion132(SQLiteDatabase database)
	{
		String addUsePaymentNotifications = " ALTER TABLE Profiles " + 
				" ADD COLUMN Profiles_UsePaymentNotifications  INTEGER";

		try
		{
			database.execSQL(addUsePaymentNotifications);
		}
		catch (Exception ex)
		{			
		}
		
		String addPaymentNotificationsDays = " ALTER TABLE Profiles " + 
				" ADD COLUMN Profiles_PaymentNotificationsDays  INTEGER";

		try
		{
			database.execSQL(addPaymentNotificationsDays);
		}
		catch (Exception ex)
		{			
		}		
		
		// The update trigger is dropped before the Notify column is filled; otherwise the UPDATE
		// below would fire it for every template, deleting its transactions dated today or later
		// and reinserting only what PermanentValues holds.
		dropPermanentTransactionsUpdateTrigger(database);				
		
		
		String addPermanentTransactionsNotify = " ALTER TABLE PermanentTransactions " + 
				" ADD COLUMN PermanentTransactions_Notify INTEGER";	
		
		try
		{
			database.execSQL(addPermanentTransactionsNotify);
		}
		catch (Exception ex)
		{			
		}				
		try
		{
			String sql = " UPDATE PermanentTransactions SET " +
					" \tPermanentTransactions_Notify = 0 ";
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}					
		
		// Put back only after the bulk UPDATE, in the form step 122 installs.
		createPermanentTransactionsUpdateTrigger(database);			
		
	}
	
	private void applyDatabaseVersion133(SQLiteDatabase database)
	{
		try
		{
			String sql = " UPDATE Profiles SET " +
					" \tProfiles_UsePaymentNotifications = 0 ";
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}
		try
		{
			String sql = " UPDATE Profiles SET " +
					" \tProfiles_PaymentNotificationsDays = 3 ";
			// Payment notifications start off for every profile, with PaymentNotificationsDays set
			// to 3; each UPDATE is guarded separately.
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}		
		
	}
	
	private void applyDatabaseVersion135(SQLiteDatabase database)
	{
		try
		{
			String sql = " ALTER TABLE Profiles " +
					" ADD COLUMN Profiles_UseIncomeRingtoneOnSMSPush  INTEGER";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}
		try
		{
			String sql = " ALTER TABLE Profiles " +
					" ADD COLUMN Profiles_IncomeRingtonePathOnSMSPush  VARCHAR(500)";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}
		try
		{
			String sql = " ALTER TABLE Profiles " +
					" ADD COLUMN Profiles_UseOutcomeRingtoneOnSMSPush  INTEGER";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}
		try
		{
			String sql = " ALTER TABLE Profiles " +
					" ADD COLUMN Profiles_OutcomeRingtonePathOnSMSPush VARCHAR(500)";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}
		try
		{
			String sql = " ALTER TABLE Profiles " +
					" ADD COLUMN Profiles_UseOtherRingtoneOnSMSPush  INTEGER";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}
		try
		{
			String sql = " ALTER TABLE Profiles " +
					" ADD COLUMN Profiles_OtherRingtonePathOnSMSPush VARCHAR(500)";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}
		
		
		try
		{
			// All three ringtone switches start off with empty paths, whether or not the ALTERs
			// above had to add the columns.
			String sql = " UPDATE Profiles SET " +
					" \tProfiles_UseIncomeRingtoneOnSMSPush  = 0,  " + 
					" \tProfiles_UseOutcomeRingtoneOnSMSPush = 0,  " + 
					" \tProfiles_UseOtherRingtoneOnSMSPush   = 0,  " + 
					" \tProfiles_IncomeRingtonePathOnSMSPush  = '',  " + 
					" \tProfiles_OutcomeRingtonePathOnSMSPush = ''," +
					"\tProfiles_OtherRingtonePathOnSMSPush   = '' ";
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}
		
		
	}	
	
	private void applyDatabaseVersion136(SQLiteDatabase database)
	{
		try
		{
			String sql = " ALTER TABLE Profiles " +
					" ADD COLUMN Profiles_UseTransferRingtoneOnSMSPush  INTEGER";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}		
		try
		{
			String sql = " ALTER TABLE Profiles " +
					" ADD COLUMN Profiles_TransferRingtonePathOnSMSPush  VARCHAR(500)";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}	
		
		try
		{
			// The transfer ringtone starts off with an empty path, matching the three ringtones
			// added in step 135.
			String sql = " UPDATE Profiles SET " +
					" \tProfiles_UseTransferRingtoneOnSMSPush  = 0, " + 
					"\tProfiles_TransferRingtonePathOnSMSPush   = '' ";
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}		
		
	}	
	
	private void applyDatabaseVersion137(SQLiteDatabase database)
	{
		try
		{
			String sql = " ALTER TABLE SMSTunes " +
					" ADD COLUMN SMSTunes_NoBalanceWords VARCHAR(500)";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}	
		
		try
		{
			String sql = " ALTER TABLE SMSTunes " +
					" ADD COLUMN SMSTunes_DecimalSeparator VARCHAR(1)";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}		
		
		
		{
			// Existing tunes get no no-balance words and '.' as decimal separator. Unlike the
			// ALTERs above, this UPDATE has no try, so a failure here propagates out of the
			// upgrade.
			String sql = " UPDATE SMSTunes SET " +
					" \tSMSTunes_NoBalanceWords = '', " + 
					" \tSMSTunes_DecimalSeparator = '.'";
			database.execSQL(sql);
		}
		
	}
	
	private void applyDatabaseVersion138(SQLiteDatabase database)
	{
		try
		{
			String sql = " ALTER TABLE Profiles " +
					" ADD COLUMN Profiles_AccessLockPattern  VARCHAR(200)";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}	
		
		try
		{
			// Every profile starts with an empty lock pattern.
			String sql = " UPDATE Profiles SET" +
					"\tProfiles_AccessLockPattern   = '' ";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}				
		
	}	
	
	
	private void applyDatabaseVersion139(SQLiteDatabase database)
	{
		try
		{
			String sql = " ALTER TABLE Accounts " +
					" ADD COLUMN Accounts_Closed INTEGER";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}	
		
		try
		{
			// Every account starts open.
			String sql = " UPDATE Accounts SET" +
					"\tAccounts_Closed   = 0 ";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}				
		
	}	
	
	
	private void applyDatabaseVersion142(SQLiteDatabase database)
	{
		try
		{
			String sql = " ALTER TABLE SMSTunes " +
					" ADD COLUMN SMSTunes_CurrencyMayBeOmitted INTEGER";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}	
		
		{
			// Tunes start with the currency-may-be-omitted flag off; this UPDATE is not guarded.
			String sql = " UPDATE SMSTunes SET " +
					" \tSMSTunes_CurrencyMayBeOmitted = 0";
			database.execSQL(sql);
		}
		
	}	
	
	private void applyDatabaseVersion146(SQLiteDatabase database)
	{
		try
		{
			String sql = " ALTER TABLE Profiles " +
					" ADD COLUMN Profiles_UseSMSReceiver INTEGER";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}	
				
		try
		{
			// Unlike most new switches, the SMS receiver starts on for every existing profile.
			String sql = " UPDATE Profiles SET" +
					"\tProfiles_UseSMSReceiver   = 1 ";						
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}				
		
	}		
	
	private void applyDatabaseVersion150(SQLiteDatabase database)
	{
		// Creates the Actions table with a guard, while createTriggers runs unguarded, so a
		// trigger error still ends the step.
		Actions object = new Actions();
		
		String sqlCreate = object.getCreateTableQuery();		
		try
		{
			database.execSQL(sqlCreate);
		}
		catch (Exception ex)
		{			
		}		
		
		object.createTriggers(database);
		
	}		
	
	private void applyDatabaseVersion151(SQLiteDatabase database)
	{
		// Creates the exchange tables one guarded statement at a time: the scope table with the
		// per-table variants it provides for accounts, budget items, contractors, projects and
		// units, then the node table with its exchangeable-tables list and the envelope table. An
		// existing table does not stop the rest.
		Scopes object = new Scopes();
		String sql = "";
		
		sql = object.getCreateTableQuery();		
		try
		{
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}		

		sql = object.getCreateTableQuery_Accounts();		
		try
		{
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}		

		sql = object.getCreateTableQuery_BudgetItems();		
		try
		{
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}		


		sql = object.getCreateTableQuery_Contractors();		
		try
		{
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}		

		sql = object.getCreateTableQuery_Projects();		
		try
		{
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}		

		sql = object.getCreateTableQuery_Units();		
		try
		{
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}			

		Nodes node = new Nodes();
		
		sql = node.getCreateTableQuery();		
		try
		{
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}	
		
		sql = node.getCreateTableQuery_ExchangeableTables();		
		try
		{
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}	

		Envelopes envelope = new Envelopes();
		
		sql = envelope.getCreateTableQuery();		
		try
		{
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}	
		
		
	}		


    private void applyDatabaseVersion152(SQLiteDatabase db) {
        // Adds a UUID text column and a Nodes_ID reference to each shared table, then fills both
        // for existing rows further down.
        try {
            db.execSQL(
                    " ALTER TABLE BudgetTypes  ADD COLUMN BudgetTypes_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE BudgetTypes  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE BudgetItems  ADD COLUMN BudgetItems_UUID TEXT "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE BudgetItems  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Contractors  ADD COLUMN Contractors_UUID TEXT "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Contractors  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Projects  ADD COLUMN Projects_UUID TEXT "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Projects  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Units  ADD COLUMN Units_UUID TEXT "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Units  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Transactions  ADD COLUMN Transactions_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Transactions  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE TransactionDetails  ADD COLUMN TransactionDetails_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE TransactionDetails  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE PermanentTransactions  ADD COLUMN PermanentTransactions_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE PermanentTransactions  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            // TriggersOn is added to templates and template details but nothing in this step fills
            // it, so existing rows keep NULL.
            db.execSQL(
                    " ALTER TABLE PermanentTransactions  ADD COLUMN PermanentTransactions_TriggersOn INTEGER "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE PermanentTransactionDetails  ADD COLUMN PermanentTransactionDetails_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE PermanentTransactionDetails  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE PermanentTransactionDetails  ADD COLUMN PermanentTransactionDetails_TriggersOn INTEGER "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Accounts  ADD COLUMN Accounts_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Accounts  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Currencies  ADD COLUMN Currencies_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Currencies  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        PermanentTransactions permanentTransactions = new PermanentTransactions();
        PermanentTransactionDetails permanentTransactionsDetail = new PermanentTransactionDetails();

        // роняем триггера для генерации уид
        permanentTransactions.dropTriggers(db);
        permanentTransactionsDetail.dropTriggers(db);

        // Создаем скоуп группы на все записи
        Scope scope = new Scope(mContext.getString(R.string.init_scope_no_restrictions));
        // The scope and the local node are saved before the bulk UPDATEs because the node's ID is
        // written into every row below.
        scope.save(db);

        // Создаем узел этого приложения
        Node node;

        node = new Node(mContext.getString(R.string.init_node_this));
        node.generateCode();
        // This flag is what steps 153, 155 and 197 look up through Nodes_IsLocal = 1 to attach
        // their rows to the same node.
        node.setIsLocal(true);
        node.save(db);

        // дозаполнение данных для имеющихся строк где нет уид

        String thisNodeID = String.valueOf(node.getID());

        // hex(randomblob(16)) is evaluated per row, so each row gets its own 32-character hex
        // string built from 16 random bytes.
        db.execSQL(
                " UPDATE BudgetTypes SET  "
                        + "\tBudgetTypes_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE BudgetItems SET  "
                        + "\tBudgetItems_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Contractors SET  "
                        + "\tContractors_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Projects SET  "
                        + "\tProjects_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Units SET  "
                        + "\tUnits_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Transactions SET  "
                        + "\tTransactions_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE TransactionDetails SET  "
                        + "\tTransactionDetails_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE PermanentTransactions SET  "
                        + "\tPermanentTransactions_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE PermanentTransactionDetails SET  "
                        + "\tPermanentTransactionDetails_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Accounts SET  "
                        + "\tAccounts_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Currencies SET  "
                        + "\tCurrencies_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        // добавляем триггера на генерацию уид

        permanentTransactions.createTriggers(db);
        permanentTransactionsDetail.createTriggers(db);

        // The remaining tables get their triggers only after the direct fill, so the bulk UPDATEs
        // above ran without them.
        BudgetTypes budgetType = new BudgetTypes();
        budgetType.createTriggers(db);

        BudgetItems budgetItem = new BudgetItems();
        budgetItem.createTriggers(db);

        Contractors contractor = new Contractors();
        contractor.createTriggers(db);

        Projects project = new Projects();
        project.createTriggers(db);

        Units unit = new Units();
        unit.createTriggers(db);

        Transactions transaction = new Transactions();
        transaction.createTriggers(db);

        TransactionDetails transactionsDetail = new TransactionDetails();
        transactionsDetail.createTriggers(db);

        Accounts accountsSet = new Accounts();
        accountsSet.createTriggers(db);

        Currencies currency = new Currencies();
        currency.createTriggers(db);

    }

    private void applyDatabaseVersion153(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE PermanentTypes  ADD COLUMN PermanentTypes_UUID TEXT");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL(" ALTER TABLE PermanentTypes  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes");
        } catch (Exception ignored) {
        }

        PermanentTypes permanentType;
        permanentType = new PermanentTypes();

        // Existing repeat types get a UUID and are attached to the local node from step 152; LIMIT
        // 1 picks a single node if several are marked local.
        db.execSQL(" UPDATE PermanentTypes SET  "
                + "\tPermanentTypes_UUID = hex(randomblob(16)),"
                + "\t\tNodes_ID = (SELECT ND.Nodes_ID FROM Nodes ND WHERE ND.Nodes_IsLocal = 1 LIMIT 1)");

        permanentType.createTriggers(db);
    }

    private void applyDatabaseVersion154(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Nodes  ADD COLUMN DefaultPermanentTypes_ID INTEGER REFERENCES PermanentTypes");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion155(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_UUID TEXT");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes");
        } catch (Exception ignored) {
        }

        SMSTunes smsTunes;
        smsTunes = new SMSTunes();

        db.execSQL(" UPDATE SMSTunes SET  "
                + "\tSMSTunes_UUID = hex(randomblob(16)),"
                + "\t\tNodes_ID = (SELECT ND.Nodes_ID FROM Nodes ND WHERE ND.Nodes_IsLocal = 1 LIMIT 1)");

        smsTunes.createTriggers(db);

        // The default-tune reference on Nodes is added after the tune triggers are in place and
        // stays NULL for existing nodes.
        try {
            db.execSQL(" ALTER TABLE Nodes  ADD COLUMN DefaultSMSTunes_ID INTEGER REFERENCES SMSTunes");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion156(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Profiles  ADD COLUMN Profiles_UseDataExchange INTEGER");
        } catch (Exception ignored) {
        }

        try {
            // The data-exchange switch starts off for every profile.
            db.execSQL(" UPDATE Profiles SET"
                    + "\tProfiles_UseDataExchange   = 0 ");
        } catch (Exception ignored) {
        }

    }

    private void applyDatabaseVersion157(SQLiteDatabase db) {
        BudgetTypes budgetType = new BudgetTypes();
        // Triggers are dropped around the renames. The localized names are spliced into the SQL as
        // quoted literals here, not passed as bound parameters.
        budgetType.dropTriggers(db);

        // Renames two older type names, in either language, to the current localized family name;
        // the next UPDATE does the same for the small-business name.
        db.execSQL(" UPDATE BudgetTypes SET  "
                + "\tBudgetTypes_Name = '" + mContext.getString(R.string.init_budget_type_family) + "'"
                + " WHERE BudgetTypes_Name = 'Персональный'"
                + "\t\tOR BudgetTypes_Name = 'Personal'"
        );

        db.execSQL(" UPDATE BudgetTypes SET  "
                + "\tBudgetTypes_Name = '" + mContext.getString(R.string.init_budget_type_small_business) + "'"
                + " WHERE BudgetTypes_Name = 'Предпринимательский'"
                + "\t\tOR BudgetTypes_Name = 'Small business'"
        );

        budgetType.createTriggers(db);
    }

    private void applyDatabaseVersion158(SQLiteDatabase db) {
        try {
            // Strips leading and trailing spaces from every non-empty node code.
            db.execSQL(" UPDATE Nodes SET"
                    + "\tNodes_Code   = trim(Nodes_Code) "
                    + " WHERE"
                    + "\tNodes_Code <> '' ");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion159(SQLiteDatabase db) {
        // Runs only for the one package name compared here and clears the access lock pattern of
        // every profile in that build.
        if (mContext.getPackageName().equals("biz.velrilix.budgetfree"))  {
            try {
                db.execSQL(" UPDATE Profiles SET"
                        + "\tProfiles_AccessLockPattern   = '' ");
            } catch (Exception ignored) {
            }
        }
    }

    private void applyDatabaseVersion161(SQLiteDatabase db) {
        try {
            // Adds an external ID column to transactions; existing rows keep NULL.
            db.execSQL(" ALTER TABLE Transactions  ADD COLUMN Transactions_ExternID TEXT");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion163(SQLiteDatabase db) {
        Nodes tableStructure;
        tableStructure = new Nodes();

        // Dropping and recreating the triggers of Nodes and Scopes replaces whatever trigger
        // definitions an earlier step installed with the current ones.
        tableStructure.dropTriggers(db);
        tableStructure.createTriggers(db);

        Scopes tableRestrictions;
        tableRestrictions = new Scopes();

        tableRestrictions.dropTriggers(db);
        tableRestrictions.createTriggers(db);
    }

    private void applyDatabaseVersion165(SQLiteDatabase db) {
        try {
            // The column order matches an ORDER BY on time descending and then planned ascending.
            // An existing index makes CREATE throw, which the guard ignores.
            db.execSQL("CREATE INDEX idx_Transactions_Time_Planned ON Transactions ( Transactions_Time Desc, Transactions_Planned ASC  );");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL("CREATE INDEX idx_Transactions_Time ON Transactions ( Transactions_Time Desc  );");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion167(SQLiteDatabase db) {
        try {
            // The same pattern per account: account first, then time and planned flag.
            db.execSQL("CREATE INDEX idx_Transactions_Account_Planned ON Transactions ( Accounts_ID Desc, Transactions_Planned ASC  );");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL("CREATE INDEX idx_Transactions_Account_Time_Planned ON Transactions ( Accounts_ID Desc, Transactions_Time Desc, Transactions_Planned ASC  );");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion168(SQLiteDatabase db) {
        try {
            // Account icons are one character wide; step 170 turns the NULLs left here into empty
            // strings.
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN Accounts_Icon VARCHAR(1)");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion169(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Budgets  ADD COLUMN Budgets_Icon VARCHAR(1)");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion170(SQLiteDatabase db) {
        // Icons added in steps 168 and 169 become empty strings instead of NULL.
        db.execSQL(" UPDATE Budgets  SET Budgets_Icon = ''"
                + "WHERE Budgets_Icon IS NULL;");

        db.execSQL(" UPDATE Accounts  SET Accounts_Icon = ''"
                + "WHERE Accounts_Icon IS NULL;");
    }

    private void applyDatabaseVersion171(SQLiteDatabase db) {
        try {
            // A weekdays column for repeat types, up to ten characters; existing types keep NULL.
            db.execSQL(" ALTER TABLE PermanentTypes  ADD COLUMN PermanentTypes_WeekDays VARCHAR(10)");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion172(SQLiteDatabase db) {
        // Вводим цвет для значков счетов

        try {
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN Accounts_IconColor INTEGER");
        } catch (Exception ignored) {
        }

        db.execSQL("  UPDATE Accounts  "
                + " SET Accounts_IconColor = 0 "
                + " WHERE Accounts_IconColor IS NULL;");
    }

    private void applyDatabaseVersion173(SQLiteDatabase db) {
        // Вводим признак иходящей и исходящей статей

        try {
            // ADD COLUMN without a type is accepted by SQLite and gives a column with no declared
            // affinity.
            db.execSQL(" ALTER TABLE BudgetItems  ADD COLUMN BudgetItems_IsIncome;");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL(" ALTER TABLE BudgetItems  ADD COLUMN BudgetItems_IsOutcome;");
        } catch (Exception ignored) {
        }

        // The four UPDATEs must run in this order. A non-eliminable item named "5xx" gets income 1
        // and then outcome 0; "1xx" gets outcome 1 and then income 0; any other name, and any
        // eliminable item, is still NULL in both after the first two and so gets both set to 1.
        db.execSQL("  UPDATE BudgetItems  "
                + " SET BudgetItems_IsIncome = 1 "
                + " WHERE BudgetItems_IsIncome IS NULL"
                + "\t\tAND BudgetItems_Eliminable = 0"
                + "\t\tAND (BudgetItems_Name LIKE '5%'"
                + "\t\t\tOR BudgetItems_Name LIKE '6%');");

        db.execSQL("  UPDATE BudgetItems  "
                + " SET BudgetItems_IsOutcome = 1 "
                + " WHERE BudgetItems_IsOutcome IS NULL"
                + "\t\tAND BudgetItems_Eliminable = 0"
                + "\t\tAND (BudgetItems_Name LIKE '1%'"
                + "\t\t\tOR BudgetItems_Name LIKE '2%');");

        db.execSQL("  UPDATE BudgetItems  "
                + " SET BudgetItems_IsOutcome = 1, "
                + "\t\t\tBudgetItems_IsIncome = 1"
                + " WHERE BudgetItems_IsIncome IS NULL"
                + "\t\t\tAND BudgetItems_IsOutcome IS NULL;");

        db.execSQL("  UPDATE BudgetItems  "
                + " SET BudgetItems_IsIncome = 0 "
                + " WHERE BudgetItems_IsIncome IS NULL;");

        db.execSQL("  UPDATE BudgetItems  "
                + " SET BudgetItems_IsOutcome = 0 "
                + " WHERE BudgetItems_IsOutcome IS NULL;");
    }

    private void applyDatabaseVersion175(SQLiteDatabase db) {
        // Corrects one exact outcome list that began with an extra letter; lists with any other
        // text are left unchanged.
        db.execSQL(" UPDATE SMSTunes SET  "
                + "\tSMSTunes_OutcomeWords = 'pokupka,spisanie,snyatie nalichnih'"
                + " WHERE SMSTunes_OutcomeWords = 'opokupka,spisanie,snyatie nalichnih'"
        );
    }

    private void applyDatabaseVersion176(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE ExchangeRatesSources  ADD COLUMN ExchangeRatesSources_IsSecondary INTEGER;");
        } catch (Exception ignored) {
        }

        // Existing sources become primary; the two sources added below are saved with the
        // secondary flag true.
        db.execSQL(" UPDATE ExchangeRatesSources SET  "
                + "\tExchangeRatesSources_IsSecondary = 0 "
                + " WHERE ExchangeRatesSources_IsSecondary IS NULL;");

        new ExchangeRatesSource(
                mContext.getString(R.string.init_exchange_rates_source_cbr_metals),
                "http://www.cbr.ru/scripts/xml_metall.asp",
                true
        ).save(db);

        new ExchangeRatesSource(
                mContext.getString(R.string.init_exchange_rates_source_bitpay),
                "https://bitpay.com/api/rates",
                true
        ).save(db);
    }

    private void applyDatabaseVersion177(SQLiteDatabase db) {
        // The column add and the rate import share one try, so if the column already exists the
        // import is skipped too.
        try {
            db.execSQL(" ALTER TABLE Currencies  ADD COLUMN Currencies_FullName VARCHAR(150);");

            ExchangeRatesUpdater updater = new ExchangeRatesUpdater();

            BaseRatesReader ratesReader;

            ratesReader = updater.instaniateBitpayReader(db);

            // Initial rates come from a raw resource packaged with the app, so this step needs no
            // network access.
            updater.addRatesFromAppResource(
                    db,
                    mContext,
                    ratesReader,
                    R.raw.initial_currency_rates_bitpay
            );

        } catch (Exception ex) {
            // уже есть версия

        }
    }

    private void applyDatabaseVersion178(SQLiteDatabase db) {
        // Gives a detail row to every transaction that still has none, found by a LEFT JOIN with
        // no match; transactions that already have details are skipped, so running it again adds
        // nothing.
        db.execSQL(" INSERT INTO TransactionDetails(Transactions_ID, Projects_ID, BudgetItems_ID, TransactionDetails_CurrencyValue) "
                + " \tSELECT "
                + " \t\tT.Transactions_ID,  "
                + " \t    T.Projects_ID,  "
                + " \t    T.BudgetItems_ID,  "
                + " \t    T.Transactions_CurrencyValue"
                + " \tFROM Transactions T "
                + " \t\t    LEFT JOIN TransactionDetails TD "
                + " \t        ON TD.Transactions_ID = T.Transactions_ID"
                + " \tWHERE TD.TransactionDetails_ID IS NULL"
        );
    }

    private void applyDatabaseVersion181(SQLiteDatabase db) {
        // Removes logged actions for the Currencies table before its triggers are rebuilt; actions
        // for other tables stay.
        db.execSQL(" DELETE "
                + "  \tFROM Actions WHERE Actions_TablesName = 'Currencies' "
        );

        try {
            db.execSQL(" ALTER TABLE Currencies  ADD COLUMN ExchangeRatesSources_ID INTEGER REFERENCES ExchangeRatesSources;");
        } catch (Exception ignored) {
        }

        Currencies currencyAdapter;
        currencyAdapter = new Currencies();
        currencyAdapter.dropTriggers(db);
        currencyAdapter.createTriggers(db);
    }

    private void applyDatabaseVersion184(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_OnlyBalanceWords VARCHAR(500)");
        } catch (Exception ignored) {
        }

        SMSTunes smsTunes;
        smsTunes = new SMSTunes();
        // The SMSTunes triggers are off while every tune's new column is set to an empty string.
        smsTunes.dropTriggers(db);

        db.execSQL(" UPDATE SMSTunes SET  "
                + "\tSMSTunes_OnlyBalanceWords = ''"
        );

        smsTunes.createTriggers(db);
    }

    private void applyDatabaseVersion188(SQLiteDatabase db) {
        try {
            // Поле для свернутых статей
            db.execSQL(" ALTER TABLE BudgetItems  ADD COLUMN BudgetItems_IsSummary");
        } catch (Exception ignored) {
        }

        BudgetItems budgetItems;
        budgetItems = new BudgetItems();
        budgetItems.dropTriggers(db);

        // Marks as summary the items whose names contain one of five code numbers followed by a
        // space, so "3010 x" matches while "30100" does not; only NULL rows change, and every
        // remaining NULL becomes 0 next.
        db.execSQL(" UPDATE BudgetItems   "
                + "  SET BudgetItems_IsSummary = 1"
                + " WHERE ("
                + " BudgetItems_Name LIKE '%3010 %'"
                + "\t\t  OR BudgetItems_Name LIKE '%3020 %'"
                + "\t\t  OR BudgetItems_Name LIKE '%3040 %'"
                + "\t\t  OR BudgetItems_Name LIKE '%8020 %'"
                + "\t\t  OR BudgetItems_Name LIKE '%8030 %'"
                + "      )"
                + "       AND BudgetItems_IsSummary IS NULL"
        );

        db.execSQL(" UPDATE BudgetItems   "
                + " SET BudgetItems_IsSummary = 0 "
                + " WHERE BudgetItems_IsSummary IS NULL"
        );

        budgetItems.createTriggers(db);
    }

    private void applyDatabaseVersion189(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN CommissionBudgetItems_ID INTEGER REFERENCES BudgetItems");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN CorrectionBudgetItems_ID INTEGER REFERENCES BudgetItems");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN FinancialInstitutions_ID INTEGER REFERENCES Contractors");
        } catch (Exception ignored) {
        }

        Accounts accounts;
        accounts = new Accounts();
        accounts.dropTriggers(db);

        // All three new account references point at row 1 of their tables, for every account, with
        // the account triggers off.
        db.execSQL(" UPDATE Accounts "
                + "SET"
                + "    CommissionBudgetItems_ID = 1,"
                + "    CorrectionBudgetItems_ID = 1,"
                + "    FinancialInstitutions_ID = 1"
        );

        accounts.createTriggers(db);
    }

    private void applyDatabaseVersion192(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_ExternVersion INTEGER");
        } catch (Exception ignored) {
        }
        try {
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_ExternID INTEGER");
        } catch (Exception ignored) {
        }
        // Existing tunes start at external version 1; the external ID stays NULL.
        db.execSQL(" UPDATE SMSTunes SET  "
                + "\tSMSTunes_ExternVersion = 1"
                + " WHERE SMSTunes_ExternVersion IS NULL");
    }


    private void applyDatabaseVersion193(SQLiteDatabase db) {
        try { // Create new fields and migrate information for them from old fields
            db.execSQL(" ALTER TABLE Profiles " +
                       " ADD COLUMN Profiles_UseSMSTunesExchangeWhenWiFiConnection INTEGER");
        } catch (Exception ex) {}
        try {
            db.execSQL(" ALTER TABLE Profiles " +
                       " ADD COLUMN Profiles_UseSMSTunesExchangeWhenOtherConnection INTEGER");
        } catch (Exception ex) {}

        // The new tune-exchange switches copy the rate-loading switches, so a profile that loads
        // rates over Wi-Fi also exchanges tunes over Wi-Fi; profiles that already have a value are
        // skipped.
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
        // Triggers are dropped before the loop so saving each currency does not fire them, and
        // they come back after the last save.
        items.dropTriggers(db);

        try {
            db.execSQL(" ALTER TABLE Currencies " +
                       " ADD COLUMN Currencies_FractionDigits INTEGER;");
        } catch (Exception ex ) {}

        items.getObjects(db);
        for (int index = 0; index < items.getCount(); index++) {
            Currency item = (Currency)items.getObject(index);
            // Each currency's fraction digits are set and written back one row at a time, with the
            // new field registered as modified before save.
            item.setSystemFractionDigits();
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

        try {
            db.execSQL(" ALTER TABLE Contractors " +
                       " ADD DefaultIncomeUnits_ID INTEGER REFERENCES Units");
        } catch (Exception ex) {}

        try {
            db.execSQL(" ALTER TABLE Contractors " +
                       " ADD DefaultOutcomeUnits_ID INTEGER REFERENCES Units");
        } catch (Exception ex) {}

        // Both unit defaults of every contractor point at unit 1.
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
        // The same four parts repeat for contractors, budget items, projects and units: drop the
        // triggers, add the Archived flag, clear it for every row, recreate the triggers.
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

        // New transactions start without a negative amount for every profile; this UPDATE is not
        // guarded.
        db.execSQL(" UPDATE Profiles SET " +
                   " \tProfiles_UseNegativeAmountForNewTransactions = 0");
        // <-----------
        // Profiles
    }

    private void applyDatabaseVersion203(SQLiteDatabase db) {
        // Creates the list-view settings table behind a guard, while createTriggers runs
        // unguarded.
        ListViewSettings items = new ListViewSettings();

        try {
            db.execSQL(items.getCreateTableQuery());
        } catch (Exception ex) {}

        items.createTriggers(db);
    }

    private void applyDatabaseVersion204(SQLiteDatabase db) {
        try {
            // Adds a period reference to list-view settings; existing rows keep NULL.
            db.execSQL(" ALTER TABLE ListViewSettings " +
                    " ADD Periods_ID INTEGER");
        } catch (Exception ex) {}
    }

    private void applyDatabaseVersion205(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Budgets " +
                       " ADD COLUMN Budgets_IconColor INTEGER");
        } catch (Exception ex) {}

        // Existing budgets get icon color 0, matching the accounts in step 172.
        db.execSQL("  UPDATE Budgets  " +
                   " SET Budgets_IconColor = 0 " +
                   " WHERE Budgets_IconColor IS NULL;");
    }

    private void applyDatabaseVersion206(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Profiles " +
                       " ADD COLUMN Profiles_PackagesForNotificationsReceiver  TEXT");
        } catch (Exception ex) {}

        db.execSQL("  UPDATE Profiles  " +
                   " SET Profiles_PackagesForNotificationsReceiver = '' " +
                   " WHERE Profiles_PackagesForNotificationsReceiver IS NULL;");
    }

    private void applyDatabaseVersion207(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Profiles " +
                    " ADD COLUMN Profiles_UseDropdownCompletionSuggestions  Integer");
        } catch (Exception ex) {}

        // Dropdown completion suggestions start on for existing profiles.
        db.execSQL("  UPDATE Profiles  " +
                " SET Profiles_UseDropdownCompletionSuggestions = 1 " +
                " WHERE Profiles_UseDropdownCompletionSuggestions IS NULL;");
    }

    private void applyDatabaseVersion208(SQLiteDatabase db) {
        Transactions items = new Transactions();
        // A time below 99999999 has at most eight digits and so lacks the date part; such rows
        // become Transactions_Date*1000000, the start of their day, so a stored 143000 is replaced
        // rather than kept.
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
        // Creates the app-package and app-notification tables without a guard, so an existing
        // table makes the step throw.
        db.execSQL(items1.getCreateTableQuery());

        AppNotifications items2 = new AppNotifications();
        db.execSQL(items2.getCreateTableQuery());
    }

    private void applyDatabaseVersion214(SQLiteDatabase db) {
        // Создадим строку с источником курсов для btc-e
        ExchangeRatesSource exchangeRatesSource = new ExchangeRatesSource(mContext.getString(R.string.init_exchange_rates_source_btce), "https://btc-e.nz/api/3", true);
        // Saved as a secondary source; step 220 later clears that flag for it.
        exchangeRatesSource.save(db);
    }

    private void applyDatabaseVersion215(SQLiteDatabase db) {
        try {
            // Adds a source filter column to tunes with no default, so existing tunes read NULL.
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
        // Details are inserted with their table's triggers off; only transactions with Planned = 0
        // and no detail row get one, copying project, item and currency value.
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

        // The template-detail triggers are rebuilt from their current definitions although no
        // template data changes here.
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

    /**
     * Clears the secondary flag only for the source whose address matches the LIKE pattern, so it
     * is treated as a primary source again.
     */
    private void applyDatabaseVersion220(SQLiteDatabase db) {
        // Сбросим признак IsSecondary для источника данных btc-e
        db.execSQL(" UPDATE ExchangeRatesSources SET " +
                " \tExchangeRatesSources_IsSecondary = 0 " +
                "WHERE ExchangeRatesSources_Address LIKE '%btc-e.nz%'");
    }

    private void applyDatabaseVersion221(SQLiteDatabase db) {
        // Runs the same fill as step 218; the LEFT JOIN condition keeps transactions that already
        // have a detail from getting a second one.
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
        // Only the active profile matters; the alarm is set when either tune-exchange switch is on
        // and left untouched otherwise.
        if (activeProfile.findByCondition(db, "Profiles_Active = 1")) {
            // selectID reloads the found row by its ID before its switches are read.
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

        // Sets the fixed-start flag and the two offsets to 0 for every row; FixedPeriodStart stays
        // NULL.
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

        db.execSQL(" UPDATE ListViewSettings " +
                " SET ListViewSettings_UseFixedPeriodStart = 0," +
                "\t   ListViewSettings_PeriodStartOffset = 0," +
                "\t   ListViewSettings_PeriodEndOffset = 0;");
    }

    private void applyDatabaseVersion226(SQLiteDatabase db) {
        // Job scheduling runs only on Android N (API 24) and newer; older devices skip the whole
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Profile currentProfile = new Profile();

            if (currentProfile.findByCondition(db, "Profiles_Active = 1")) {
                currentProfile.selectID(db, currentProfile.getID());

                // The jobs are scheduled or cancelled from the active profile loaded from this
                // database, so they follow its settings.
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

        // When stored preferences exist, mConnectedAccount is inserted right after mAccount in the
        // stored field list and written back; with none stored nothing is saved.
        if (fieldsPreferences.readFromPreferences(mContext, preferencesObject)) {
            fieldsPreferences.insertAfter("mAccount",
                                          "mConnectedAccount",
                    true);

            fieldsPreferences.saveToPreferences(mContext, preferencesObject);
        }
    }

    private void applyDatabaseVersion229(SQLiteDatabase db) {
        // The same rescheduling as step 226, run again under this version number.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Profile currentProfile = new Profile();

            if (currentProfile.findByCondition(db, "Profiles_Active = 1")) {
                currentProfile.selectID(db, currentProfile.getID());

                Scheduler.scheduleOrCancelJobs(mContext, currentProfile, false);
            }
        }
    }

    private void applyDatabaseVersion232(SQLiteDatabase db) {
        Transactions items1 = new Transactions();
        // Both tables' triggers stay off during the six fills so the UPDATEs do not fire them;
        // they come back in reverse order at the end.
        items1.dropTriggers(db);

        TransactionDetails items2 = new TransactionDetails();
        // Each fill takes the value from the other side of a connection, in either direction
        // through UNION ALL: if transaction 10 is connected to 20 and 10 has no budget item, it
        // gets 20's. A transaction with no connection gets NULL again, and with several
        // connections the scalar subquery uses the first row returned.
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

        // The main-row fills ran first, so a detail whose partner's main row was just filled takes
        // the filled value.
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
        // Unlike most steps the ALTER here is not guarded, so a BudgetTypes_Share column that
        // already exists makes the step throw.
        BudgetTypes items = new BudgetTypes();
        items.dropTriggers(db);

        db.execSQL(" ALTER TABLE BudgetTypes " +
                " ADD COLUMN BudgetTypes_Share INTEGER");

        db.execSQL(" UPDATE BudgetTypes  " +
                "  SET BudgetTypes_Share = 0;");

        // After every type is set to 0, only budget type 1 is shared.
        db.execSQL(" UPDATE BudgetTypes  " +
                "  SET BudgetTypes_Share = 1 " +
                " WHERE BudgetTypes_ID = 1");

        items.createTriggers(db);
    }

    private void applyDatabaseVersion235(SQLiteDatabase db) {
        BudgetTypes items = new BudgetTypes();
        items.dropTriggers(db);

        // The same unguarded ALTER; every type starts with shared transactions unmarked.
        db.execSQL(" ALTER TABLE BudgetTypes " +
                " ADD COLUMN BudgetTypes_MarkSharedTransactions INTEGER");

        db.execSQL(" UPDATE BudgetTypes  " +
                "  SET BudgetTypes_MarkSharedTransactions = 0;");

        items.createTriggers(db);
    }

    // Private methods -----------------------------------------------------------------------------
    private void addHiddenFields(SQLiteDatabase db, BZObjects objects) {
        // Adds a TableName_IsHidden flag, such as BudgetItems_IsHidden, with triggers off, then
        // hides the row with ID 1 and shows every other. A failing ALTER is only printed, and the
        // UPDATE still runs.
        String tableName = objects.getTableName();

        objects.dropTriggers(db);

        String fieldName;

        fieldName = tableName + "_IsHidden";

        String query = " ALTER TABLE " + tableName + " " +
                       " ADD COLUMN " + fieldName + " INTEGER DEFAULT 0";

        // A duplicate-column error is printed rather than swallowed silently, so a rerun logs it
        // and continues.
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
     * fieldName is appended to the table name, so "_IsParent" on Contractors yields
     * Contractors_IsParent. The column is added with default 0 and every row is set to 0, all
     * while the table's triggers are dropped.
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

        db.execSQL(" UPDATE " + tableName +
                   "  SET " + tableName + fieldName + " = 0 ;");

        objects.createTriggers(db);
    }

    /**
     * Every budget item, contractor, project and unit row with ID 1 becomes hidden; all other rows
     * stay visible.
     */
    private void applyDatabaseVersion236(SQLiteDatabase db) {
        addHiddenFields(db, new BudgetItems());
        addHiddenFields(db, new Contractors());
        addHiddenFields(db, new Projects());
        addHiddenFields(db, new Units());
    }


    private void applyDatabaseVersion237(SQLiteDatabase db) {
        // Saved as a secondary source.
        new ExchangeRatesSource(mContext.getString(R.string.init_exchange_rates_source_binance),
                "https://api.binance.com/api/v3/ticker/price", true).save(db);
    }
    /**
     * Adds ZeroSign and HasDetails to a transaction-like table, with names built from
     * getTableName. A row gets HasDetails 0 when the MAX and MIN of its detail IDs are equal,
     * meaning exactly one detail: details 5 and 7 give 1, a single detail 5 gives 0, and no
     * details give NULL = NULL, which is not true, so 1.
     */
    private void addZeroSignHasDetails(SQLiteDatabase db, Transactions transactionsTable, String detailsTableName) {
        String transactionsTableName = transactionsTable.getTableName();
        transactionsTable.dropTriggers(db);
        // ZeroSign is added but no value is written here, so existing rows keep NULL.
        String query = " ALTER TABLE " + transactionsTableName + "  ADD COLUMN " + transactionsTableName + "_ZeroSign INTEGER";
        try {
            db.execSQL(query);
        } catch (Exception e) {}
        query = " ALTER TABLE " + transactionsTableName + "  ADD COLUMN " + transactionsTableName + "_HasDetails INTEGER";
        try {
            db.execSQL(query);
        } catch (Exception e) {}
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
        // Creates the reminders table without a guard.
        db.execSQL(remindersTable.getCreateTableQuery());
    }
    /**
     * Unlike steps 226 and 229, the alarm call runs even when no active profile is found, with a
     * profile object that was never loaded; jobs are scheduled only on N and newer.
     */
    private void applyDatabaseVersion248(SQLiteDatabase db) {
        Profile profile = new Profile();
        profile.findByCondition(db, "Profiles_Active = 1");
        if(profile.getID() > 0){
            profile.selectID(db, profile.getID());
        }
        // Sets or cancels the profile's alarm before the job scheduling below.
        BZProfiles.setOrCancelAlarm(mContext, profile, false);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Scheduler.scheduleOrCancelJobs(mContext, profile, false);
        }
    }
    /**
     * Adds a TableName_Note text column with triggers off; existing rows keep NULL.
     */
    private void addNote(SQLiteDatabase db, BZObjects table) {
        String tableName = table.getTableName();
        table.dropTriggers(db);
        String query = " ALTER TABLE " + tableName + "  ADD COLUMN " + tableName + "_Note TEXT";
        try {
            db.execSQL(query);
        } catch (Exception e) {}
        table.createTriggers(db);
    }
    /**
     * Contractors, units and projects each get a note column.
     */
    private void applyDatabaseVersion251(SQLiteDatabase db) {
        addNote(db, new Contractors());
        addNote(db, new Units());
        addNote(db, new Projects());
    }
    private void applyDatabaseVersion252(SQLiteDatabase db) {
        try {
            // Adds the complex-balance flag; the next line sets 0 only where it is NULL.
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_IsBalanceComplex INTEGER");
        } catch (Exception ignored) {}
        db.execSQL(" UPDATE SMSTunes SET  \t" + "SMSTunes_IsBalanceComplex = 0 WHERE SMSTunes_IsBalanceComplex IS NULL");
    }
    private void applyDatabaseVersion256(SQLiteDatabase db) {
        // Adds a primary rate source; step 257 loads its bundled rates.
        new ExchangeRatesSource(mContext.getString(R.string.init_exchange_rates_source_pmr),
                "https://www.cbpmr.net/csv.php?vid=val").save(db);
    }
    /**
     * Loads bundled rates for the source added in step 256 from a raw resource, through the reader
     * the updater returns for that source.
     */
    private void applyDatabaseVersion257(SQLiteDatabase db) {
        ExchangeRatesUpdater erUpdater = new ExchangeRatesUpdater();
        BaseRatesReader reader = erUpdater.instaniatePMRReader(db);
        erUpdater.addRatesFromAppResource(db, mContext, reader, R.raw.initial_currency_rates_cbpmr, false);
    }
    // Looks the column up, case-insensitively, in the table's PRAGMA table_info rows
    private boolean isColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean columnExists = false;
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
            // The cursor is closed whether or not the column was found, because break only leaves
            // the loop.
            cursor.close();
        }
        return columnExists;
    }
    /**
     * If Events lacks EventLevels_ID, the table is dropped and recreated from the current
     * definition, which discards every logged event; a table that already has the column is left
     * as it is.
     */
    private void applyDatabaseVersion258(SQLiteDatabase db) {
        Events eventsTable = new Events();
        if(!this.isColumnExists(db, "Events", "EventLevels_ID")){
            db.execSQL("DROP TABLE IF EXISTS Events");
            db.execSQL(eventsTable.getCreateTableQuery());
        }
    }
    private void applyDatabaseVersion259(SQLiteDatabase db) {
        try {
            // A failed ALTER is printed and the step ends normally.
            db.execSQL(" ALTER TABLE ListViewSettings  ADD ListViewSettings_Sortings TEXT");
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    private void applyDatabaseVersion260(SQLiteDatabase db) {
        BudgetItems table = new BudgetItems();
        // Adds BudgetItems_IsParent with default 0, with every row set to 0.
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
            // Parent_ID references Contractors itself, so a contractor can point at another
            // contractor.
            db.execSQL(" ALTER TABLE Contractors  ADD Parent_ID INTEGER REFERENCES Contractors");
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    private void applyDatabaseVersion263(SQLiteDatabase db) {
        try {
            // Adds the sender-address column for SMS-created transactions; existing rows keep
            // NULL.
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
    /**
     * Uses the four-argument scheduleOrCancelJobs with true as the last argument, unlike the other
     * rescheduling steps, and only when an active profile is found.
     */
    private void applyDatabaseVersion274(SQLiteDatabase db) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Profile profile = new Profile();
            if(profile.findByCondition(db, "Profiles_Active = 1")){
                profile.selectID(db, profile.getID());
                Scheduler.scheduleOrCancelJobs(mContext, profile, false, true);
            }
        }
    }
    /**
     * The ALTER runs before the triggers are dropped; only the copy runs without them.
     */
    private void applyDatabaseVersion275(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN Accounts_Archived INTEGER");
        } catch (Exception e) {}
        Accounts accountsTable = new Accounts();
        accountsTable.dropTriggers(db);
        // Archived starts equal to Closed, so accounts already closed become archived.
        db.execSQL(" UPDATE Accounts SET    " + "Accounts_Archived = Accounts_Closed");
        accountsTable.createTriggers(db);
    }
    private void applyDatabaseVersion276(SQLiteDatabase db) {
        BZObjects newTable = new Locations();
        // Creates the locations table without a guard.
        db.execSQL(newTable.getCreateTableQuery());
    }
    /**
     * Saves the first location, named by init_none, with the table's triggers off; the following
     * steps use the smallest location ID, so they pick this row when it is the only one.
     */
    private void applyDatabaseVersion277(SQLiteDatabase db) {
        BZObjects newTable = new Locations();
        newTable.dropTriggers(db);
        new Location(mContext.getString(R.string.init_none), true).save(db);
        newTable.createTriggers(db);
    }
    /**
     * Both transaction tables get Locations_ID with their triggers dropped, and every row is set
     * to the smallest location ID, the row from step 277.
     */
    private void applyDatabaseVersion278(SQLiteDatabase db) {
        // Locations_ID
        Transactions transactionsTable = new Transactions();
        transactionsTable.dropTriggers(db);
        String query = " ALTER TABLE Transactions  ADD COLUMN Locations_ID INTEGER " + " REFERENCES Locations;";
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }

        // With an empty Locations table this MIN yields NULL for every row.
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
    /**
     * Only non-local nodes get a default location here; step 283 later clears it for the local
     * node.
     */
    private void applyDatabaseVersion279(SQLiteDatabase db) {
        // Node
        String query = " ALTER TABLE Nodes  ADD COLUMN DefaultLocations_ID INTEGER " + " REFERENCES Locations;";
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }
        query =
                " UPDATE Nodes SET        " +
                        " DefaultLocations_ID = (SELECT MIN(L.Locations_ID)" +
                        " FROM Locations L)" +
                        "   WHERE Nodes_IsLocal = 0";
        // Nodes marked local keep NULL.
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
        // Each Empty reference is set to the smallest ID in its table; with an empty table MIN
        // gives NULL. Every profile gets the same values.
        db.execSQL(query);
    }
    /**
     * Inserts mLocation after mUnit in the stored field lists of transactions and templates; each
     * list is rewritten only when readFromPreferences finds one.
     */
    private void applyDatabaseVersion281(SQLiteDatabase db) {
        // Transaction fields' preferences
        BZFieldPreferences transactionsFieldPreferences = new BZFieldPreferences();
        Transaction transaction = new Transaction(false);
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
        // Clears the default location of the local node, leaving other nodes as step 279 set them.
        db.execSQL(query);
    }
    /**
     * Triggers on Contractors are dropped before the ALTER and recreated after the fill, so the
     * default-location UPDATE does not fire them.
     */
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
            // Indexes action times for newest-first reads; an existing index is ignored by the
            // guard.
            db.execSQL("CREATE INDEX idx_Actions_Time ON Actions ( Actions_Time Desc  );");
        } catch (Exception ignored) {
        }
    }
    private void applyDatabaseVersion286(SQLiteDatabase db) {
        // Adds the digit-group separators column to tunes; existing rows keep NULL.
        String query = " ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_DigitGroupsSeparators VARCHAR(50)";
        try {
            db.execSQL(query);
        } catch (Exception e) {}
    }


  /**
   * Runs the schema step for one version number. Versions without a case, such as 67 or 131,
   * change nothing at this stage, and the empty methods some cases call do nothing either. A new
   * version needs its method, a case here, and higher values for DATABASE_VERSION and the onCreate
   * bound.
   */
  private void applyDatabaseMetadataVersion(SQLiteDatabase db, int version) {
    switch (version) {
      case 65:
        applyDatabaseVersion65(db);
        break;
      case 66:
        applyDatabaseVersion66(db);
        break;
      case 68:
        applyDatabaseVersion68(db);
        break;
      case 69:
        applyDatabaseVersion69(db);
        break;
      case 70:
        applyDatabaseVersion70(db);
        break;
      case 71:
        applyDatabaseVersion71(db);
        break;
      case 72:
        applyDatabaseVersion72(db);
        break;
      case 73:
        applyDatabaseVersion73(db);
        break;
      case 74:
        applyDatabaseVersion74(db);
        break;
      case 75:
        applyDatabaseVersion75(db);
        break;
      case 76:
        applyDatabaseVersion76(db);
        break;
      case 77:
        applyDatabaseVersion77(db);
        break;
      case 78:
        applyDatabaseVersion78(db);
        break;
      case 80:
        applyDatabaseVersion80(db);
        break;
      case 83:
        applyDatabaseVersion83(db);
        break;
      case 84:
        applyDatabaseVersion84(db);
        break;
      case 86:
        applyDatabaseVersion86(db);
        break;
      case 87:
        applyDatabaseVersion87(db);
        break;
      case 93:
        applyDatabaseVersion93(db);
        break;
      case 94:
        applyDatabaseVersion94(db);
        break;
      case 96:
        applyDatabaseVersion96(db);
        break;
      case 97:
        applyDatabaseVersion97(db);
        break;
      case 98:
        applyDatabaseVersion98(db);
        break;
      case 99:
        applyDatabaseVersion99(db);
        break;
      case 100:
        applyDatabaseVersion100(db);
        break;
      case 101:
        applyDatabaseVersion101(db);
        break;
      case 102:
        applyDatabaseVersion102(db);
        break;
      case 103:
        applyDatabaseVersion103(db);
        break;
      case 104:
        applyDatabaseVersion104(db);
        break;
      case 105:
        applyDatabaseVersion105(db);
        break;
      case 106:
        applyDatabaseVersion106(db);
        break;
      case 107:
        applyDatabaseVersion107(db);
        break;
      case 111:
        applyDatabaseVersion111(db);
        break;
      case 112:
        applyDatabaseVersion112(db);
        break;
      case 113:
        applyDatabaseVersion113(db);
        break;
      case 114:
        applyDatabaseVersion114(db);
        break;
      case 115:
        applyDatabaseVersion115(db);
        break;
      case 116:
        applyDatabaseVersion116(db);
        break;
      case 117:
        applyDatabaseVersion117(db);
        break;
      case 119:
        applyDatabaseVersion119(db);
        break;
      case 120:
        applyDatabaseVersion120(db);
        break;
      case 121:
        applyDatabaseVersion121(db);
        break;
      case 122:
        applyDatabaseVersion122(db);
        break;
      case 132:
        applyDatabaseVersion132(db);
        break;
      case 133:
        applyDatabaseVersion133(db);
        break;
      case 134:
        applyDatabaseVersion134(db);
        break;
      case 135:
        applyDatabaseVersion135(db);
        break;
      case 136:
        applyDatabaseVersion136(db);
        break;
      case 137:
        applyDatabaseVersion137(db);
        break;
      case 138:
        applyDatabaseVersion138(db);
        break;
      case 139:
        applyDatabaseVersion139(db);
        break;
      case 140:
        applyDatabaseVersion140(db);
        break;
      case 141:
        applyDatabaseVersion141(db);
        break;
      case 142:
        applyDatabaseVersion142(db);
        break;
      case 143:
        applyDatabaseVersion143(db);
        break;
      case 146:
        applyDatabaseVersion146(db);
        break;
      case 149:
        applyDatabaseVersion149(db);
        break;
      case 150:
        applyDatabaseVersion150(db);
        break;
      case 151:
        applyDatabaseVersion151(db);
        break;
      case 152:
        applyDatabaseVersion152(db);
        break;
      case 153:
        applyDatabaseVersion153(db);
        break;
      case 154:
        applyDatabaseVersion154(db);
        break;
      case 155:
        applyDatabaseVersion155(db);
        break;
      case 156:
        applyDatabaseVersion156(db);
        break;
      case 157:
        applyDatabaseVersion157(db);
        break;
      case 158:
        applyDatabaseVersion158(db);
        break;
      case 159:
        applyDatabaseVersion159(db);
        break;
      case 160:
        applyDatabaseVersion160(db);
        break;
      case 161:
        applyDatabaseVersion161(db);
        break;
      case 163:
        applyDatabaseVersion163(db);
        break;
      case 164:
        applyDatabaseVersion164(db);
        break;
      case 165:
        applyDatabaseVersion165(db);
        break;
      case 166:
        applyDatabaseVersion166(db);
        break;
      case 167:
        applyDatabaseVersion167(db);
        break;
      case 168:
        applyDatabaseVersion168(db);
        break;
      case 169:
        applyDatabaseVersion169(db);
        break;
      case 170:
        applyDatabaseVersion170(db);
        break;
      case 171:
        applyDatabaseVersion171(db);
        break;
      case 172:
        applyDatabaseVersion172(db);
        break;
      case 173:
        applyDatabaseVersion173(db);
        break;
      case 174:
        applyDatabaseVersion174(db);
        break;
      case 175:
        applyDatabaseVersion175(db);
        break;
      case 176:
        applyDatabaseVersion176(db);
        break;
      case 177:
        applyDatabaseVersion177(db);
        break;
      case 178:
        applyDatabaseVersion178(db);
        break;
      case 179:
        applyDatabaseVersion179(db);
        break;
      case 181:
        applyDatabaseVersion181(db);
        break;
      case 183:
        applyDatabaseVersion183(db);
        break;
      case 184:
        applyDatabaseVersion184(db);
        break;
      case 187:
        applyDatabaseVersion187(db);
        break;
      case 188:
        applyDatabaseVersion188(db);
        break;
      case 189:
        applyDatabaseVersion189(db);
        break;
      case 190:
        applyDatabaseVersion190(db);
        break;
      case 191:
        applyDatabaseVersion191(db);
        break;
      case 192:
        applyDatabaseVersion192(db);
        break;
      case 193:
        applyDatabaseVersion193(db);
        break;
      case 194:
        applyDatabaseVersion194(db);
        break;
      case 196:
        applyDatabaseVersion196(db);
        break;
      case 197:
        applyDatabaseVersion197(db);
        break;
      case 198:
        applyDatabaseVersion198(db);
        break;
      case 199:
        applyDatabaseVersion199(db);
        break;
      case 200:
        applyDatabaseVersion200(db);
        break;
      case 202:
        applyDatabaseVersion202(db);
        break;
      case 203:
        applyDatabaseVersion203(db);
        break;
      case 204:
        applyDatabaseVersion204(db);
        break;
      case 205:
        applyDatabaseVersion205(db);
        break;
      case 206:
        applyDatabaseVersion206(db);
        break;
      case 207:
        applyDatabaseVersion207(db);
        break;
      case 208:
        applyDatabaseVersion208(db);
        break;
      case 209:
        applyDatabaseVersion209(db);
        break;
      case 213:
        applyDatabaseVersion213(db);
        break;
      case 214:
        applyDatabaseVersion214(db);
        break;
      case 215:
        applyDatabaseVersion215(db);
        break;
      case 216:
        applyDatabaseVersion216(db);
        break;
      case 217:
        applyDatabaseVersion217(db);
        break;
      case 218:
        applyDatabaseVersion218(db);
        break;
      case 219:
        applyDatabaseVersion219(db);
        break;
      case 220:
        applyDatabaseVersion220(db);
        break;
      case 221:
        applyDatabaseVersion221(db);
        break;
      case 222:
        applyDatabaseVersion222(db);
        break;
      case 223:
        applyDatabaseVersion223(db);
        break;
      case 224:
        applyDatabaseVersion224(db);
        break;
      case 226:
        applyDatabaseVersion226(db);
        break;
      case 227:
        applyDatabaseVersion227(db);
        break;
      case 228:
        applyDatabaseVersion228(db);
        break;
      case 229:
        applyDatabaseVersion229(db);
        break;
      case 230:
        applyDatabaseVersion230(db);
        break;
      case 232:
        applyDatabaseVersion232(db);
        break;
      case 233:
        applyDatabaseVersion233(db);
        break;
      case 234:
        applyDatabaseVersion234(db);
        break;
      case 235:
        applyDatabaseVersion235(db);
        break;
      case 236:
        applyDatabaseVersion236(db);
        break;
      case 237:
        applyDatabaseVersion237(db);
        break;
      case 240:
        applyDatabaseVersion240(db);
        break;
      case 245:
        applyDatabaseVersion245(db);
        break;
      case 248:
        applyDatabaseVersion248(db);
        break;
      case 251:
        applyDatabaseVersion251(db);
        break;
      case 252:
        applyDatabaseVersion252(db);
        break;
      case 256:
        applyDatabaseVersion256(db);
        break;
      case 257:
        applyDatabaseVersion257(db);
        break;
      case 258:
        applyDatabaseVersion258(db);
        break;
      case 259:
        applyDatabaseVersion259(db);
        break;
      case 260:
        applyDatabaseVersion260(db);
        break;
      case 261:
        applyDatabaseVersion261(db);
        break;
      case 262:
        applyDatabaseVersion262(db);
        break;
      case 263:
        applyDatabaseVersion263(db);
        break;
      case 272:
        applyDatabaseVersion272(db);
        break;
      case 273:
        applyDatabaseVersion273(db);
        break;
      case 274:
        applyDatabaseVersion274(db);
        break;
      case 275:
        applyDatabaseVersion275(db);
        break;
      case 276:
        applyDatabaseVersion276(db);
        break;
      case 277:
        applyDatabaseVersion277(db);
        break;
      case 278:
        applyDatabaseVersion278(db);
        break;
      case 279:
        applyDatabaseVersion279(db);
        break;
      case 280:
        applyDatabaseVersion280(db);
        break;
      case 281:
        applyDatabaseVersion281(db);
        break;
      case 282:
        applyDatabaseVersion282(db);
        break;
      case 283:
        applyDatabaseVersion283(db);
        break;
      case 284:
        applyDatabaseVersion284(db);
        break;
      case 285:
        applyDatabaseVersion285(db);
        break;
      case 286:
        applyDatabaseVersion286(db);
        break;
      default:
        break;
    }
  }

  /**
   * This is the data step for one version. It is called only after all schema steps in the range
   * have run. Only version 131 has one, so it runs only when the upgrade range includes 131.
   */
  private void applyDatabaseDataVersion(SQLiteDatabase db, int version) {
    switch (version) {
      case 131:
        applyDatabaseDataVersion131(db);
        break;
    }
  }

  /**
   * Every schema step runs first, in ascending version order, and only then every data step. Both
   * loops cover oldVersion+1 through newVersion inclusive. For example, going from 130 to 132 runs
   * schema steps 131 and 132, then data step 131. If oldVersion >= newVersion, nothing runs.
   */
  private void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The switch on oldVersion has only a default branch, so every starting version takes the same
    // path: one schema step per version, in ascending order.
    switch (oldVersion) {
      default:
        for (int i = oldVersion + 1; i <= newVersion; i++) applyDatabaseMetadataVersion(db, i);
        break;
    }

    for (int i = oldVersion + 1; i <= newVersion; i++) applyDatabaseDataVersion(db, i);

  }

  /**
   * Builds the database as it was at version 63: the twelve base tables, the two recurring
   * triggers and the starter rows. It then replays every step from 64 to 286, including data step
   * 131, and finally schedules background jobs.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // PermanentValues is created first; the recurring triggers installed below read from it.
    db.execSQL(new PermanentValues().getCreateTableQuery());

    db.execSQL(new Currencies().getCreateTableQuery());
    db.execSQL(new Budgets().getCreateTableQuery());
    db.execSQL(new BudgetItems().getCreateTableQuery());
    db.execSQL(new Accounts().getCreateTableQuery());
    db.execSQL(new Contractors().getCreateTableQuery());
    db.execSQL(new Projects().getCreateTableQuery());
    db.execSQL(new PermanentTypes().getCreateTableQuery());
    db.execSQL(new PermanentTransactions().getCreateTableQuery());
    db.execSQL(new Transactions().getCreateTableQuery());
    db.execSQL(new SMSTunes().getCreateTableQuery());
    db.execSQL(new Events().getCreateTableQuery());

    // The triggers are installed before fillDatabase, so they already exist when the starter rows
    // are saved.
    createTriggers(db);

    fillDatabase(db);

    // Применяем все миграции, начиная с базовой версии схемы 63
    upgradeDatabase(db, 63, 286);

    // Job scheduling reads the active profile, which exists only once step 73 has created it
    // during the replay above.
    fillDatabaseAfterUpgrade(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Below version 63, the database is wiped and every existing row is lost. From 63, the version
    // onCreate builds before it migrates, it is migrated in place.
    if (oldVersion < 63) {
      // Only the twelve base tables that onCreate builds are dropped; IF EXISTS lets the drops
      // pass for tables an old file never had, and SQLite drops each table's triggers with it.
      db.execSQL("DROP TABLE IF EXISTS Transactions");
      db.execSQL("DROP TABLE IF EXISTS PermanentTransactions");
      db.execSQL("DROP TABLE IF EXISTS PermanentTypes");
      db.execSQL("DROP TABLE IF EXISTS Projects");
      db.execSQL("DROP TABLE IF EXISTS Contractors");
      db.execSQL("DROP TABLE IF EXISTS Accounts");
      db.execSQL("DROP TABLE IF EXISTS BudgetItems");
      db.execSQL("DROP TABLE IF EXISTS Budgets");
      db.execSQL("DROP TABLE IF EXISTS Currencies");
      db.execSQL("DROP TABLE IF EXISTS SMSTunes");
      db.execSQL("DROP TABLE IF EXISTS PermanentValues");
      db.execSQL("DROP TABLE IF EXISTS Events");
      onCreate(db);
    } else {
      upgradeDatabase(db, oldVersion, newVersion);
    }
  }

  /**
   * Saves the starter rows the base schema expects: a none SMS tune, rates and a currency, a
   * budget, none entries for budget item, project and contractor, two accounts and seven repeat
   * types. In freshly created tables these are the first rows, so they are the ones later steps
   * reach as ID 1, as step 83 does for contractor defaults.
   */
  public void fillDatabase(SQLiteDatabase db) {
    SMSTune smsTune;

    smsTune = new SMSTune(mContext.getString(R.string.init_none)
        , "", "", "", 1, -1);
    smsTune.save(db);

    ExchangeRatesUpdater ratesUpdater = new ExchangeRatesUpdater();

    // Загружаем оба набора курсов; приоритет у BTC, затем ЦБ РФ, иначе EUR
    Currency currency = ratesUpdater.loadRatesFromAppResource(db, mContext, new RatesReaderBitpayBTC(null)
        , R.raw.initial_currency_rates_bitpay);
    Currency currencyRu = ratesUpdater.loadRatesFromAppResource(db, mContext, new RatesReaderRu(null)
        , R.raw.initial_currency_rates_cbr);
    if (currency.getID() <= 0) {
      if (currencyRu.getID() <= 0)
        currency.findByCode(db, "EUR", false);
      else
        currency = currencyRu;
    }

    // The budget and both accounts use the currency chosen above.
    Budget budget = new Budget(mContext.getString(R.string.init_budget_name), currency);
    budget.save(db);

    BudgetItem bi = new BudgetItem(mContext.getString(R.string.init_none), null);
    bi.save(db);

    Project project = new Project(mContext.getString(R.string.init_project_none));
    project.save(db);

    Contractor contractor = new Contractor(mContext.getString(R.string.init_contractor_none));
    contractor.save(db);

    // Both accounts share the none project, the none budget item in all three item roles, the none
    // contractor and the none SMS tune.
    Account ab1 = new Account(mContext.getString(R.string.init_account_name_01)
        , "", budget, currency, smsTune
        , project, bi, bi, bi, contractor);
    Account ab2 = new Account(mContext.getString(R.string.init_account_name_02)
        , "", budget, currency, smsTune
        , project, bi, bi, bi, contractor);
    ab1.setIcon(mContext.getString(R.string.fa_credit_card));
    // The colors are ARGB strings; the FF prefix makes them fully opaque.
    ab1.setIconColor(Color.parseColor("#FF7E57C2"));
    ab1.save(db);
    ab2.setIcon(mContext.getString(R.string.fa_money));
    ab2.setIconColor(Color.parseColor("#FF66BB6A"));
    ab2.save(db);

    PermanentType pt;

    // Each type is saved with a day step and a month step: one-time uses 0 and 0, daily 1 day,
    // weekly 7 days, and the monthly, quarterly, half-year and yearly types 1, 3, 6 and 12 months.
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_one_time), 0, 0);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_every_day), 1, 0);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_every_week), 7, 0);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_every_mounth), 0, 1);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_every_quarter), 0, 3);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_semiannual), 0, 6);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_annual), 0, 12);
    pt.save(db);
  }

  /**
   * Runs only at the end of onCreate; on Android N and newer it schedules or cancels background
   * jobs from the active profile's settings.
   */
  private void fillDatabaseAfterUpgrade(SQLiteDatabase db) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Profile profile = BZProfiles.getActiveProfile(db);
      Scheduler.scheduleOrCancelJobs(mContext, profile, false);
    }
  }

  @Override
  public SQLiteDatabase getWritableDatabase() {
    SQLiteDatabase db = super.getWritableDatabase();
    if (!db.isReadOnly()) {
      // Включаем поддержку внешних ключей
      db.execSQL("PRAGMA foreign_keys=ON;");
    }
    return db;
  }

  /**
   * Deletes the database file through the context, which also removes its journal and WAL files;
   * it returns false when nothing was deleted.
   */
  public static boolean removeDatabase(Context context) {
    return context.deleteDatabase("applicationdata");
  }

  /**
   * Downloads the file at "/" plus dropboxPath into a scratch file in the database folder and
   * returns that file's path in every case. After a failed download the file may be empty or
   * partial, so callers must check it, for example through the header check that restore performs.
   */
  public static String loadDbFromDropbox(Context context, String token, String dropboxPath) {
    String dbname = "applicationdata-tmp-dbox";
    File databasefile = context.getDatabasePath(dbname);
    String fullPath = databasefile.getAbsolutePath();

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(databasefile);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      Event.write(context, e);
    }

    if (fos != null) {
      DbxClientV2 client = BZDropbox.getClient(token);
      try {
        client.files().download("/".concat(dropboxPath)).download(fos);
      } catch (DbxException e) {
        e.printStackTrace();
        Event.write(context, e);
      } catch (IOException e) {
        e.printStackTrace();
        Event.write(context, e);
      } finally {
        // The stream is closed in finally whether the download succeeded or not.
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    // The path is returned even when the output file could not be opened.
    return fullPath;
  }

  /**
   * Checkpoints the WAL so the main file holds every committed change, writes an encrypted copy
   * into the database folder under the backup name, uploads it through BZWebDAV.saveFile and
   * deletes the local copy. The checkpoint result is not checked, and the method returns the
   * upload result, or false when no copy file exists.
   */
  public static boolean backupDbToWebDAV(Context context, boolean addDate, String profileName
    , String keyPass) {
    beforeBackupDb(context);

    boolean result = false;

    String packageName = context.getPackageName();
    File databasefile = context.getDatabasePath("applicationdata");
    // profileName is passed as getBackupFileName's extension argument, so it ends the file name.
    File exportfile = context.getDatabasePath(getBackupFileName(packageName, addDate, profileName));

    try {
      BZFiles.copyFile(databasefile, exportfile, keyPass, Cipher.ENCRYPT_MODE);
    } catch (IOException e) {
      e.printStackTrace();
      Event.write(context, e);
      // Only an IOException deletes the partial copy; after the other exceptions the exists check
      // below alone decides whether an upload happens.
      exportfile.delete();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidKeyException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
      Event.write(context, e);
    }

    // The local copy is deleted right after the upload attempt, whatever its result.
    if (exportfile.exists()) {

      result = BZWebDAV.saveFile(context, exportfile);

      exportfile.delete();
    }

    return result;
  }

  /**
   * Follows the same copy step as the WebDAV backup, then uploads to the root of the app folder
   * under the same file name. The local copy is deleted whether the upload worked or not.
   */
  public static boolean backupDbToDropbox(Context context, String token, boolean addDate
    , String profileName, String keyPass) {
    beforeBackupDb(context);

    boolean result = false;

    String packageName = context.getPackageName();
    File databasefile = context.getDatabasePath("applicationdata");
    String fileName = getBackupFileName(packageName, addDate, profileName);
    File exportfile = context.getDatabasePath(fileName);

    try {
      BZFiles.copyFile(databasefile, exportfile, keyPass, Cipher.ENCRYPT_MODE);
    } catch (IOException e) {
      e.printStackTrace();
      Event.write(context, e);
      exportfile.delete();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidKeyException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
      Event.write(context, e);
    }

    if (exportfile.exists()) {

      // result starts true once the copy exists and drops to false if the stream, the client or
      // the upload fails.
      result = true;

      FileInputStream fis = null;
      try {
        fis = new FileInputStream(exportfile);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        Event.write(context, e);
      }

      if (fis != null) {
        DbxClientV2 client = BZDropbox.getClient(token);
        if (client != null) {
          try {
            client.files().uploadBuilder("/" + fileName).uploadAndFinish(fis);
          } catch (DbxException e) {
            e.printStackTrace();
            Event.write(context, e);
            result = false;
          } catch (IOException e) {
            e.printStackTrace();
            Event.write(context, e);
            result = false;
          }
        } else
          result = false;
      } else
        result = false;

      // The input stream is closed before the local copy is deleted.
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      exportfile.delete();
    }

    return result;
  }


    /**
     * Without a timestamp the name is login followed by extension. With one, it is the result of
     * BZFileNames.getExtension(login), a dash and the current local time as yyyyMMdd-HHmmss,
     * followed by extension.
     */
    public static String getBackupFileName (String login, boolean useTimeStamp, String extension)
    {
        String name = login;
        if (useTimeStamp)
        {
            // Locale.US keeps the digits ASCII whatever the device language.
            DateFormat dataFormat = new SimpleDateFormat ("yyyyMMdd-HHmmss", Locale.US);
            Date date = new Date ();
            name = BZFileNames.getExtension(login) + "-" + dataFormat.format(date);
        }
        return  name + extension;

    }

    /**
     * Returns null when no SD card is present; File.listFiles also returns null when the folder is
     * missing or unreadable, so callers must handle null as well as an empty array.
     */
    public static File[] getBackupFiles(Context context, String directory, FileFilter fileFilter) {
        File[] files = null;

        if (BZFiles.IsSDCardPresent()) {
            final File backupDirectory = new File(BZFiles.getExternalStorageDirectory(context), directory);
            files = (fileFilter == null) ? backupDirectory.listFiles() : backupDirectory.listFiles(fileFilter);
        }

        return files;
    }

    /**
     * Short form that writes to BZRoutes.BACKUP_DIRECTORY without force, so a failed checkpoint
     * means no backup and a null result.
     */
    public static File backupDb(Context context, boolean useTimeStamp,
                                String extension, String password) {
        return backupDb(context, useTimeStamp, extension, password, BZRoutes.BACKUP_DIRECTORY, false);
    }

    /**
     * Removes the -shm and -wal files beside a database file; after a restore they would belong to
     * the previous database rather than the restored file.
     */
    private static void removeWALfiles(File dbFile){
        File pathShm = new File(dbFile.getPath() + "-shm");
        File pathWal = new File(dbFile.getPath() + "-wal");
        if(pathShm.exists()) pathShm.delete();
        if(pathWal.exists()) pathWal.delete();
    }


    /**
     * Opens a separate helper just to checkpoint the file and returns checkpointDatabase's answer.
     */
    private static boolean beforeBackupDb(Context context){
        DatabaseHelper openVerHelper = new DatabaseHelper(context);
        return openVerHelper.checkpointDatabase(context);
    }

    public boolean checkpointDatabase(Context context) {
        SQLiteDatabase db=super.getReadableDatabase();
        boolean result = true;
        Cursor c = null;

        try {
            c=db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE);", new String[] {});
            // moveToFirst guards the read; without a result row the checkpoint counts as done.
            if (c.moveToFirst() && c.getInt(0) != 0) {
                Event.write(context, R.string.events_backup_wal_checkpoint_fail, EventTypes.EVENTTYPE_EXCEPTION);
                result = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        try {
            c.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }



    /**
     * Copies the encrypted database to a file on external storage and returns it, or null on any
     * failure. The checkpoint must succeed unless force is set; it still runs first even then,
     * because the OR evaluates it before force.
     */
    public static File backupDb(Context context, boolean useTimeStamp,
                                String extension, String password, String restoreDirectory, boolean force) {
        File backupFile = null;

        if (BZFiles.IsSDCardPresent()) {
            if(beforeBackupDb(context) || force) {
                final String packageName = context.getPackageName();

                File file = context.getDatabasePath("applicationdata");

                final String backupFileName = getBackupFileName (packageName, useTimeStamp, extension);
                final File backupDirectory = new File (BZFiles.getExternalStorageDirectory (context) , restoreDirectory);
                backupFile = new File (backupDirectory, backupFileName);

                // A folder that cannot be created is only logged; createNewFile below then throws
                // an IOException, which leads to a null result.
                if (!(backupDirectory.exists()
                        || backupDirectory.mkdirs()))
                    Event.write (context, R.string.events_create_file_fail,
                            backupDirectory.getAbsolutePath (),
                            EventTypes.EVENTTYPE_EXCEPTION);

                try {
                        // An older file with the same name is removed first so createNewFile can
                        // succeed; a failed delete is logged, and the createNewFile below then
                        // fails.
                        if (backupFile.exists() && !backupFile.delete ()) {
                            Event.write (context, R.string.events_delete_file_fail,
                                    backupFile.getAbsolutePath (), EventTypes.EVENTTYPE_EXCEPTION);
                        }

                        if (backupFile.createNewFile()) {
                            // Mode 1 is the value of Cipher.ENCRYPT_MODE, the constant the cloud
                            // backups pass to the same copy method.
                            BZFiles.copyFile(file, backupFile, password, 1);
                        } else {
                            Event.write(context, R.string.events_create_file_fail,
                                    backupFile.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                            backupFile = null;
                        }
                } catch (IOException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                } catch (InvalidKeyException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                }
            }
        } else {
            // Without external storage nothing is written and null is returned; the event records
            // the media state.
            Event.write (context, "Media state: " + Environment.getExternalStorageState (), EventTypes.EVENTTYPE_MEDIA);
        }

        return backupFile;
    }

    private static void throwExeption() throws  IOException{
        throw new IOException();
    }

    /**
     * Decrypts restoreFile into dbTempFile and checks that the result starts with the SQLite
     * header. Only then does it delete the live database, copy the temp file over it, remove
     * leftover -wal and -shm files and reset the content provider. A wrong password fails the
     * header check before the live file is touched, and every failure keeps a copy of the temp
     * file under SD_Directory_Unrestored.
     */
    private static boolean restoreDb(Context context, File restoreFile, File dbTempFile, String password, boolean deleteRestoreFile){

        boolean result = false;
        boolean exceptionThrown = false;

        try {
            // A stale temp file from an earlier attempt is removed, since createNewFile returns
            // false for a file that exists.
            if (dbTempFile.exists()) {
                dbTempFile.delete();
            }

            if (dbTempFile.createNewFile()) {
                Event.write(context, R.string.events_start_reading, EventTypes.EVENTTYPE_BACKUP);
                // Mode 2 is the value of Cipher.DECRYPT_MODE.
                BZFiles.copyFile(restoreFile, dbTempFile, password, 2);
                Event.write(context, R.string.events_reading_finished, EventTypes.EVENTTYPE_BACKUP);

                // A file that still lacks the header after decryption means the password or the
                // file is wrong, and the live database stays untouched.
                if (isDatabaseEncrypted(context, dbTempFile)) {
                    Event.write(context, R.string.events_decryption_fail, restoreFile.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                } else {
                    final File file = context.getDatabasePath("applicationdata");
                    // From here the live file is gone; if createNewFile then fails, the restore
                    // reports failure with no database file in place.
                    file.delete();
                    if (file.createNewFile()) {
                        BZFiles.copyFile(dbTempFile, file, "",  2);
                        result = true;
                        try
                        {
                            // WAL files are removed before resetDatabase so the provider reopens
                            // only the restored file. A failure here is logged, but result stays
                            // true because the file is already in place.
                            removeWALfiles(file);
                            resetDatabase(context);
                        }
                        catch (NullPointerException e)
                        {
                            e.printStackTrace();
                            Event.write(context, e);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Event.write(context, e);
                        }
                    } else {
                        Event.write(context, R.string.events_create_file_fail, file.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                    }
                }

            } else {
                Event.write(context, R.string.events_create_file_fail, dbTempFile.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        }

        // Sizes are logged whatever the outcome; the second figure on both lines is the usable
        // space on the source file's volume.
        if (restoreFile.exists()) {
            Event.write(context, R.string.events_backup_source_file_size,
                    String.valueOf(restoreFile.length()) + " / " +
                    String.valueOf(restoreFile.getUsableSpace()),
                    EventTypes.EVENTTYPE_BACKUP);
        }

        if (dbTempFile.exists()) {
            Event.write(context, R.string.events_backup_temp_file_size,
                    String.valueOf(dbTempFile.length()) + " / " +
                    String.valueOf(restoreFile.getUsableSpace()),
                    EventTypes.EVENTTYPE_BACKUP);
        }

        // keep a copy of the temporary file for every unsuccessful restore
        if (!result) {
            // Logged here only when an exception interrupted the copy and the temp file lacks the
            // header; the header failure without an exception was logged above.
            if (exceptionThrown && isDatabaseEncrypted(context, dbTempFile)) {
                Event.write(context, R.string.events_decryption_fail, restoreFile.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
            }

            File file = new File(BZFiles.getExternalStorageDirectory(context), SD_Directory_Unrestored);

            if (!(file.exists() || file.mkdirs())) {
                Event.write(context, R.string.events_create_file_fail, file.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
            }

            // Without a timestamp getBackupFileName just appends .fail.db, so a source named x.db
            // is kept as x.db.fail.db and replaces an earlier failure of the same name.
            String fileName = getBackupFileName (restoreFile.getName(), false, ".fail.db");
            file = new File(file, fileName);

            try {
                if (file.exists() && !file.delete()) {
                    Event.write(context, R.string.events_delete_file_fail, file.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                }

                if (file.createNewFile()) {
                    BZFiles.copyFile(dbTempFile, file);
                    Event.write(context, R.string.events_backup_temp_file_copied, file.getAbsolutePath(), EventTypes.EVENTTYPE_BACKUP);
                } else {
                    Event.write(context, R.string.events_create_file_fail, file.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Event.write(context, e);
            }
        }

        if (result) {
            Event.write(context, R.string.successfully_done, restoreFile.getAbsolutePath(), EventTypes.EVENTTYPE_BACKUP);
        }
        else {
            Event.write(context, R.string.events_backup_restoring_fail, restoreFile.getAbsolutePath(), EventTypes.EVENTTYPE_BACKUP);
        }

        // The source is deleted only when asked, whether the restore succeeded or not.
        if (deleteRestoreFile) {
            restoreFile.delete();
        }

        showRestoreDBToast(context, result);
        return result;
    }

    /**
     * Reaches the app's DatabaseProvider through its authority and calls resetDatabase on the
     * local instance, which is only available when the provider runs in this process. If the
     * authority is unknown the client is null and the call throws NullPointerException, which the
     * caller catches; the client is released only after a successful reset.
     */
    private static void resetDatabase(Context context) throws NullPointerException
    {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("biz.velrilix.providers.database.pro");

        ((DatabaseProvider) client.getLocalContentProvider())
                .resetDatabase();

        client.release();
    }


    // a plain database file starts with the "SQLite" header
    private static boolean isDatabaseEncrypted (Context context, File source)
    {
        boolean result = false;

        try
        {
            FileReader fileReader = new FileReader (source);
            // Reads the first six characters. A file shorter than that leaves NUL characters in
            // the buffer and so counts as encrypted, while a missing file keeps the default false.
            char[] buff = new char[6];
            try {
                fileReader.read (buff, 0, 6);
                // FileReader decodes with the platform charset, which leaves the ASCII letters of
                // the header unchanged.
                result = !"SQLite".equals (String.valueOf (buff));
            }
            catch (IOException e) {
                e.printStackTrace ();
                Event.write(context, e);
            }
            finally {
                try {
                    fileReader.close ();
                }
                catch (IOException e) {
                    e.printStackTrace ();
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace ();
            Event.write(context, e);
        }

        return result;
    }

    /**
     * Success always shows a centered long toast. Failure uses a snackbar when the context is an
     * Activity, and a centered toast otherwise.
     */
    private static void showRestoreDBToast (Context context, boolean isSuccessful)
    {
        if(isSuccessful)
        {
            final Toast toast = Toast.makeText (context, R.string.message_import_db_done, Toast.LENGTH_LONG);
            toast.setGravity (Gravity.CENTER, 0, 0);
            toast.show();
        }
        else
        {
            // isAssignableFrom on the runtime class gives the same answer as context instanceof
            // Activity.
            if(Activity.class.isAssignableFrom(context.getClass()))
            {
                BZUserAllerts.showSnackbarAlert((Activity)context, R.string.message_import_db_not_done);
            }
            else
            {
                final Toast toast = Toast.makeText (context, R.string.message_import_db_not_done, Toast.LENGTH_LONG);
                toast.setGravity (Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Copies the stream into applicationdata-tmp-stream in the database folder, then restores from
     * that file's absolute path; if the copy fails nothing is restored and false is returned.
     */
    public static boolean restoreDb(Context context, InputStream importFile, final String password, boolean fromSdCard, boolean deleteInputFile)
    {
        final File tmpInputFile = context.getDatabasePath("applicationdata-tmp-stream");

        try {
            FileOutputStream outputStream = new FileOutputStream(tmpInputFile);
            try {
                BZFiles.copyFile(importFile, outputStream);
            }
            catch (IOException e){
                e.printStackTrace();
                Event.write(context, e);
                return false;
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            Event.write(context, e);
            return false;
        }

        return restoreDb(context, tmpInputFile.getAbsolutePath(), password, fromSdCard, deleteInputFile);
    }

    /**
     * Resolves importFile, then decides where the password comes from: a non-empty one from the
     * caller is used at once. With none and a file that looks encrypted, a dialog asks for it and
     * this method returns false immediately, the restore running later in the OK handler.
     * Otherwise the file is restored as it is.
     */
    public static boolean restoreDb (final Context context, String importFile, final String password, boolean fromSdCard, final boolean deleteInputFile)
    {
        boolean result = false;

        if (BZFiles.IsSDCardPresent ())
        {
            final File dbTempFile = context.getDatabasePath ("applicationdata-tmp");

            File importFileDescriptor;

            // With fromSdCard, importFile is a name under SD_Directory in external storage;
            // otherwise it is used as a path on its own.
            if (fromSdCard) {
                importFileDescriptor = new File(BZFiles.getExternalStorageDirectory(context), SD_Directory);
                importFileDescriptor = new File(importFileDescriptor, importFile);
            }
            else {
                importFileDescriptor = new File(importFile);
            }

            // A missing file returns false without logging an event.
            if (importFileDescriptor.exists ())
            {
                // A password from settings skips the encryption check entirely and goes straight
                // to decryption.
                if(password != null && !password.isEmpty())
                {
                    Event.write(context, R.string.events_backup_password_provided_by_settings, EventTypes.EVENTTYPE_BACKUP);
                    result = restoreDb(context, importFileDescriptor, dbTempFile, password, deleteInputFile);
                }
                else if(isDatabaseEncrypted(context, importFileDescriptor))
                {
                    //handle password

                    AlertDialog.Builder alert = new MaterialAlertDialogBuilder(context);
                    alert.setTitle(R.string.bz_profile_backup_encryption_password);

                    // Set an EditText view to get user input
                    final EditText input = new EditText(context);
                    // PasswordTransformationMethod masks the typed characters.
                    input.setTransformationMethod(new PasswordTransformationMethod());
                    alert.setView(input);

                    // A final copy is needed because the anonymous listener can capture only
                    // effectively final locals.
                    final File restoreFile = importFileDescriptor;

                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Event.write(context, R.string.events_backup_password_provided_by_user_input, EventTypes.EVENTTYPE_BACKUP);
                            final String password = input.getText().toString();
                            // The result of this deferred restore is not returned to the caller,
                            // which already received false; it is reported through events and the
                            // toast or snackbar.
                            restoreDb(context, restoreFile, dbTempFile, password, deleteInputFile);
                        }
                    });

                    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Cancel restores nothing and leaves the current database as it is.
                            dialog.cancel();
                        }
                    });

                    alert.show();
                }
                else
                {
                    result = restoreDb(context, importFileDescriptor, dbTempFile, password, deleteInputFile);
                }
            }

            // The temp file is removed as soon as this method returns, even while the dialog is
            // still open; the deferred restore deletes and recreates it anyway.
            if (dbTempFile.exists ()) {
                dbTempFile.delete ();
            }
        } else {
            Event.write(context, Environment.getExternalStorageState(), EventTypes.EVENTTYPE_MEDIA);
        }

        return result;
    }

    /**
     * Lists the names of every entry in the root of the app folder, files and folders alike,
     * following the cursor while more pages exist. A failure on a later page keeps the names read
     * so far, and a missing client or a failed first page gives an empty array rather than null.
     */
    public static String[] getDropboxDbFileList(Context context, String token)
    {
        String [] result = null;

        final DbxClientV2 dbxClient = BZDropbox.getClient(token);

        if(dbxClient != null)
        {
            ListFolderResult listFolderResult = null;
            try
            {
                listFolderResult = dbxClient.files()
                        .listFolder("");
            }
            catch (DbxException e)
            {
                e.printStackTrace();
                Event.write(context, e);
            }

            if (listFolderResult != null)
            {
                ArrayList<String> files = new ArrayList<>();

                while (true)
                {
                    // Only names are kept, without paths, in the order the pages return them.
                    for (Metadata metadata: listFolderResult.getEntries ())
                    {
                        files.add(metadata.getName());
                    }

                    // getHasMore false means the last page was read.
                    if (!listFolderResult.getHasMore ()) break;

                    try
                    {
                        listFolderResult = dbxClient.files().listFolderContinue(listFolderResult.getCursor());
                    }
                    catch (DbxException e)
                    {
                        e.printStackTrace();
                        Event.write(context, e);

                        break;
                    }
                }

                result = new String[files.size()];

                int index = 0;

                for(String s: files)
                {
                    result[index] = s;
                    index++;
                }

            }
        }

        // Both the no-client and the failed-listing cases reach this point with null.
        if(result == null)
        {
            result = new String[0];
        }

        return result;
    }


    /**
     * This empty override replaces SQLiteOpenHelper's default, which throws on a downgrade; the
     * newer schema is left as it is and the helper records the lower version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * One of several versions with nothing to change; the dispatcher calls it like any other step,
     * so adding work for such a version needs only the method body.
     */
    private void applyDatabaseVersion70(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion72(SQLiteDatabase db)
    {
    }
    private void applyDatabaseVersion75(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion96(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion97(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion98(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion99(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion134(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion140(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion141(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion143(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion149(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion160(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion164(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion166(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion174(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion179(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion183(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion187(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion190(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion191(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion198(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion213(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion230(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion282(SQLiteDatabase db)
    {
    }

    /**
     * yyyyMMdd in Locale.US, the same shape the triggers produce with strftime('%Y%m%d') when
     * comparing against Transactions_Date.
     */
    public SimpleDateFormat getDatabaseDateFormat()
    {
        if(mDatabaseDateFormat == null) mDatabaseDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return mDatabaseDateFormat;
    }

    /**
     * yyyyMMddHHmmss, the fourteen-digit shape of the time values built in step 68 and stored by
     * step 114.
     */
    public SimpleDateFormat getDatabaseDateTimeFormat()
    {
        if(mDatabaseDateTimeFormat == null) mDatabaseDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return mDatabaseDateTimeFormat;
    }

    /**
     * Month and weekday names for the locale that is the default on first use; a later locale
     * change is not picked up by this cached instance.
     */
    public DateFormatSymbols getDateFormatSymbols()
    {
        if(mDateFormatSymbols == null) mDateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
        return mDateFormatSymbols;
    }

    /**
     * Not cached: each call asks BZAppPreferences again, so a changed money format takes effect on
     * the next call.
     */
    public DecimalFormat getMoneyFormat()
    {
        return BZAppPreferences.getMoneyFormat(getContext());
    }

    public DecimalFormat getCurrencyFormat()
    {
        // Four fixed decimals with DecimalFormat's default half-even rounding: 1.23456 formats as
        // "1.2346" and 2 as "2.0000". The separator comes from the default locale, so it can be a
        // comma.
        if(mCurrencyFormat == null) mCurrencyFormat = new DecimalFormat("0.0000");
        return mCurrencyFormat;
    }

    public DecimalFormat getPercantFormat()
    {
        // One fixed decimal: 12.34 gives "12.3" and 7 gives "7.0", again with the locale's
        // separator.
        if(mPercentFormat == null) mPercentFormat = new DecimalFormat("0.0");
        return mPercentFormat;
    }
}
