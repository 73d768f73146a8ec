package bme.database.adapters;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlexchange.Actions;
import bme.database.sqlexchange.Envelopes;
import bme.database.sqlexchange.Nodes;
import bme.database.sqlexchange.Scopes;
import bme.database.sqlobjects.PermanentTransaction;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.PermanentValues;

/**
 * Adapter / helper for database. Migration, create database tables.
 */

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Rebuilds the future generated transactions of a permanent transaction whenever its row is
	 * updated. PermanentValues must hold the schedule's dates and times before the UPDATE runs,
	 * because the trigger reads them and then empties the table.
	 */
	private void createPermanentTransactionsUpdateTrigger(SQLiteDatabase database)
	{
		// The order matters. First, future rows (dated today or later by local time) are deleted.
		// Next, one row is inserted per PermanentValues date that is not in the past. Then the
		// details are copied onto every future row of this permanent transaction. Last,
		// PermanentValues is cleared. If PermanentValues is empty, the delete still runs and
		// nothing is inserted back.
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
		
		// CREATE TRIGGER has no IF NOT EXISTS here, so this throws if a trigger with this name is
		// already present.
		database.execSQL(triggerSQL);			
	}	
	
	
	/**
	 * Replaces the four permanent-transaction triggers. Each DROP has no IF EXISTS, so every
	 * trigger must already exist or the upgrade stops at that statement.
	 */
	private void applyDatabaseVersion122(SQLiteDatabase database)
	{
		String sql = " DROP TRIGGER PermanentTransactionsAfterInsert_01";
		database.execSQL(sql);
		
		// The insert trigger joins on 1 = 1, so every row in PermanentValues becomes a
		// transaction, past dates included. Details are not copied here; the detail insert trigger
		// copies them onto existing future transactions.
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
		
		// Same text as createPermanentTransactionsUpdateTrigger; keep the two in step when either
		// changes.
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

		// Edits to a detail reach only transactions dated today or later, so rows already in the
		// past keep their old values.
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

		// A new detail is copied onto every future transaction of its permanent transaction, but
		// not onto past ones.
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
	 * Regenerates future transactions for every permanent transaction whose end date is today or
	 * later. It fills PermanentValues for each one and lets the update trigger rebuild the rows.
	 */
	private void applyDatabaseDataVersion131(SQLiteDatabase database)
	{
		PermanentTransactions transactions = new PermanentTransactions();
		transactions.getSimpleObjects(database, BZNamedObjects.QUERY_NAMEDOBJECTS, "PT.PermanentTransactions_EndDate >= strftime('%Y%m%d','now', 'localtime') ");

		for (int i = 0; i < transactions.getCount(); i++)
		{
		    PermanentTransaction transaction = (PermanentTransaction) transactions.getObject(i);
	    	// The list query loads only named objects, so the full row is read before its dates
	    	// and type are used.
	    	transaction.selectID(database, transaction.getID());
	    	// The permanent type supplies the day and month step, so it must be loaded before
	    	// generate is called.
	    	if (!transaction.getPermanentType().getSelectedFromDB())
	    	{
	    		transaction.getPermanentType().selectID(database, transaction.getPermanentType().getID());
	    	}
		    PermanentValues permValues = new PermanentValues();
		    // This must run before the UPDATE below, because the update trigger consumes
		    // PermanentValues and leaves it empty.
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
			// A failing update is ignored and the loop moves on to the next permanent transaction.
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

		// ALTER TABLE ADD COLUMN fails if the column already exists. Catching the error lets this
		// step run on a database that already has the column.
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
		
		// With the update trigger in place, the bulk UPDATE below would fire it for every row.
		// That would delete each one's future transactions and, with PermanentValues empty, insert
		// none back.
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
			// Existing permanent transactions start with notification off.
			database.execSQL(sql);
		}
		catch (Exception ex)
		{			
		}					
		
		// Recreated only after the bulk update, so that update rebuilds no transactions.
		createPermanentTransactionsUpdateTrigger(database);			
		
	}
	
	/**
	 * Sets payment notifications off and a 3-day notice period for all existing profiles.
	 */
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
			// Paths are set to empty strings, not left NULL, and all three ringtone switches start
			// off.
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
			// This UPDATE is not wrapped in try, so an error here propagates out of the upgrade.
			// Existing tunes get no balance words and '.' as the decimal separator.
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
			// Not wrapped in try, so an error here propagates out of the upgrade.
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
			// Unlike the other new flags, this one starts enabled (1) for existing profiles.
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
		Actions object = new Actions();
		
		String sqlCreate = object.getCreateTableQuery();		
		try
		{
			database.execSQL(sqlCreate);
		}
		catch (Exception ex)
		{			
		}		
		
		// The triggers are created even if the table creation above failed.
		object.createTriggers(database);
		
	}		
	
	private void applyDatabaseVersion151(SQLiteDatabase database)
	{
		Scopes object = new Scopes();
		// Each CREATE runs in its own try, so one failure does not stop the rest of the exchange
		// tables from being created.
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
	
}
