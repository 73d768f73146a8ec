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

/**
 * Opens the "applicationdata" database and holds the step-by-step schema changes, one
 * applyDatabaseVersionNN method per target version. Each step assumes the steps for lower versions
 * have already run on the same database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public static String SD_Directory = "";
	public static String SD_Directory_Unrestored = "Unrestored";
	public static String SD_Directory_Cloud = "Cloud";
	
	private SimpleDateFormat    mDatabaseDateFormat;
    private SimpleDateFormat 	mDatabaseDateTimeFormat;
    private DateFormatSymbols   mDateFormatSymbols;
    private DecimalFormat       mCurrencyFormat;
    private DecimalFormat       mPercentFormat;
    
	Context mContext;
	/**
	 * SQLiteOpenHelper runs its upgrade path whenever the stored version is lower than this value.
	 * Raising it is what makes new migration steps run.
	 */
	private static final int DATABASE_VERSION = 286;
	
	private static final String DATABASE_NAME = "applicationdata";
    
	/**
	 * Only records the context. The database itself is opened by SQLiteOpenHelper on first use,
	 * and the migrations read strings and arrays through this context.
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
     * Both triggers read the dates staged in PermanentValues and then empty that table. Callers
     * must fill PermanentValues before inserting or updating a PermanentTransactions row. If it is
     * empty, no Transactions rows are generated. The ON (1 = 1) join gives one Transactions row
     * per staged date. The update trigger first deletes that row's transactions dated today or
     * later, compared as yyyymmdd text from strftime, and keeps earlier ones.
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

    private void saveInitialBudgetItems(SQLiteDatabase database, BudgetType budgetType, int budgetItemArrayID) {
        Resources resources = mContext.getResources();
        String[] budgetItemText = resources.getStringArray(budgetItemArrayID);
        String packageName = mContext.getPackageName();
        // Each entry is "type;flag;string resource name"
        for (String s : budgetItemText) {
            // The second field is a contractor flag, where any value above 0 means required. Type
            // 2 gives positive income, -2 negative income, 3 a positive summary item, and any
            // other value above 0 a positive non-income item. For example, "2;1;name" gives a
            // positive income item that needs a contractor. A line with fewer than three fields,
            // or a non-numeric first or second field, throws and aborts the loop.
            String[]budgetItemStruct = s.split(";");
            int itemType = Integer.parseInt(budgetItemStruct[0]);
            boolean positiveType = (itemType > 0);
            boolean needContractor = (Integer.parseInt(budgetItemStruct[1]) > 0);
            boolean incomeType = (itemType == 2) || (itemType == -2);
            boolean isSummary = (itemType == 3);
            int budgetItemNameStringindex = resources.getIdentifier(budgetItemStruct[2], "string", packageName);
            // getIdentifier returns 0 for an unknown resource name, so such an entry is skipped
            // without an error.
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

    	// The UPDATEs below hard-code BudgetTypes_ID 1 and 2. They rely on the new empty table
    	// giving these three rows IDs in save order: universal, family, small business. Reordering
    	// the saves would reassign existing budgets and items.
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
            // Wrapped in try because ADD COLUMN fails when the column already exists, which lets
            // the step run again. The UPDATEs below still fill NULLs left in a column that existed
            // without a default.
            database.execSQL(" ALTER TABLE BudgetItems  ADD COLUMN BudgetItems_Eliminable  INTEGER DEFAULT 0");
        } catch (Exception e) {}

        // Add the account credit limit field
        try{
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
        
        // Recreated only after the two mass UPDATEs above. While the trigger exists, any UPDATE on
        // PermanentTransactions deletes that row's transactions from today onward and reinserts
        // them from PermanentValues. The time rewrite would therefore have wiped those
        // transactions. The body is the same as the one in createTriggers.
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
    	
    	// Matches the earlier stored names in either language, so names a user has changed are
    	// left alone.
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
	    
		// Unlike the version 68 trigger, the join keeps only staged dates from today onward. Dates
		// before today are neither deleted nor reinserted, so past transactions stay untouched.
		// The insert trigger still copies every staged date.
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
        
    	// The default rate source is ECB unless the system currency code is "RUR", in which case
    	// it is the CBR source.
    	ExchangeRatesSource defaultSource = ecb;
        
    	// Sources are saved before the profile because the profile refers to one of them.
    	ecb.save(database);
        cbr.save(database);
    		
		// Create the main profile with the system currency
        Currency currency = new Currency();
        // Currency.getInstance throws for a locale without a supported country, and can return
        // null for a country with no currency. The null case fails on getCurrencyCode. Both end in
        // the catch, which falls back to the "_" currency.
        try {
            java.util.Currency systemCurrency = java.util.Currency.getInstance( Locale.getDefault() );
        	String currencyCode = systemCurrency.getCurrencyCode(); 
            currency.findByCode(database, currencyCode, true);
            // If such a currency is not found, fall back to the default one
            if (currency.getID() <= 0) {
            	currency.findByCode(database, "_", true);
            }
            // ECB stays the source for every other system currency.
            if (currencyCode.equals("RUR"))
            	defaultSource = cbr;
        } catch (Exception e) {
            e.printStackTrace();
        	currency.findByCode(database, "_", true);
        }
		
		// True only when a connection exists and it is mobile. No network info, no connection, or
		// a non-mobile connection all leave it false.
		boolean profileLoadExchangeRatesWhenOtherConnection = false;
		BZNetwork networkInfo = BZNetwork.getNetworkInfo(mContext);
		if (networkInfo != null && networkInfo.isConnected())
			profileLoadExchangeRatesWhenOtherConnection = networkInfo.isMobileNetworkConnected();		
		
        Profile defaultProfile = new Profile(mContext.getString(R.string.init_profile_main)
                , true
                , currency
                , defaultSource
                , profileLoadExchangeRatesWhenOtherConnection);
   	
        // Saved last because the profile refers to the currency and source chosen above.
        defaultProfile.save(database);		
	}
	
	/**
	 * Method changes the database structure to version 74 and makes the necessary data transformations
	 */
    private void applyDatabaseVersion74(SQLiteDatabase database) {
		// Add the fields
    	try {
	    	database.execSQL(" ALTER TABLE Profiles  ADD COLUMN Profiles_LoadExhangeRatesWhenWiFiConnection  INTEGER");
    	} catch( Exception e) {}
    	try {
	    	database.execSQL(" ALTER TABLE Profiles  ADD COLUMN Profiles_LoadExhangeRatesWhenOtherConnection  INTEGER");
    	} catch( Exception e) {}
	}
	
	/**
	 * Adds the SMS fail-words column. Version 77 fills it for existing rows.
	 */
	private void applyDatabaseVersion76(SQLiteDatabase database) {
		// Add the fields
    	try {
	    	database.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_FailWords VARCHAR(500)");
    	} catch( Exception e) {}
	}
	
	
	private void applyDatabaseVersion77(SQLiteDatabase database) {
    	// Touches only NULL rows, so fail words already entered are kept.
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
	    	// Copies the older DefaultContractors_ID into the new income contractor column. If
	    	// that column is absent, the statement fails and is ignored.
	    	database.execSQL(" UPDATE Accounts SET  \tDefaultIncomeContractors_ID = DefaultContractors_ID  ");
    	} catch( Exception e) {}
    	
    	try {
	    	// Overwrites every contractor's defaults with ID 1, not only the empty ones.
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
	    	// Seeds the new short message with the whole note of each existing transaction.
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
	    	// The transfer budget item becomes the lowest eliminable budget item ID, or 1 when no
	    	// budget item is eliminable. The same default is written to every account.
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

}
