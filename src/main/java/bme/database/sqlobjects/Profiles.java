/*
 * Maps the Profiles table of settings rows. It builds the table's CREATE TABLE statement and the
 * list query, and after any save or delete it re-syncs the alarm and, on newer Android, the
 * scheduled jobs. getSelectQuery limits dropdown queries to active rows and always sorts by the
 * name field. Every column is qualified by alias P, which getTableAliasForField returns for any
 * field. The constructor sets the table name, and both query builders use it through mTableName
 * and getNameFieldName.
 */
package bme.database.sqlobjects;

import android.content.Intent;
import android.os.Build;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.service.jobs.Scheduler;
import bme.utils.io.BZProfiles;

public class Profiles extends BZNamedObjects {
	public Profiles() {
		setTableName("Profiles");
	}
	
	@Override
	public String getCreateTableQuery() {
		// Each profile row holds an autoincrement key, a required name and an Active flag
		// defaulting to 0. Option flags are INTEGER columns, while paths, the lock pattern and the
		// backup password are VARCHAR. The foreign keys point to currencies, rate sources,
		// permanent types and the placeholder contractor, budget item, project, unit and location
		// rows.
		return "CREATE TABLE `" + mTableName + "`("
				+ mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ getNameFieldName() + " VARCHAR(400) NOT NULL, "
				+ " Profiles_Active INTEGER NOT NULL DEFAULT 0, "
				+ " Currencies_ID INTEGER REFERENCES Currencies, "
				+ " ExchangeRatesSources_ID INTEGER REFERENCES ExchangeRatesSources, "
				+ " Profiles_LoadExhangeRatesWhenWiFiConnection 	INTEGER, "
				+ " Profiles_LoadExhangeRatesWhenOtherConnection	INTEGER, "
				+ " Profiles_UseBackupEncryption	INTEGER, "
				+ " Profiles_BackupEncryptionPassword	VARCHAR(200), "
				+ " Profiles_UseDropboxBackup 	INTEGER, "
				+ "Profiles_SaveDropboxBackupSince 	INTEGER, "
				+ "DropboxBackupPermanentTypes_ID INTEGER REFERENCES PermanentTypes, "
				+ "Profiles_UseDropboxSyncWhenWiFiConnection  	INTEGER, "
				+ "Profiles_UseDropboxSyncWhenOtherConnection 	INTEGER, "
				+ "Profiles_UsePaymentNotifications  	INTEGER, "
				+ "Profiles_PaymentNotificationsDays 	INTEGER, "
				+ "Profiles_UseIncomeRingtoneOnSMSPush 	INTEGER, "
				+ "Profiles_IncomeRingtonePathOnSMSPush 	VARCHAR(500), "
				+ "Profiles_UseOutcomeRingtoneOnSMSPush 	INTEGER, "
				+ "Profiles_OutcomeRingtonePathOnSMSPush	VARCHAR(500), "
				+ "Profiles_UseOtherRingtoneOnSMSPush 	INTEGER, "
				+ "Profiles_OtherRingtonePathOnSMSPush	VARCHAR(500), "
				+ "Profiles_UseTransferRingtoneOnSMSPush 	INTEGER, "
				+ "Profiles_TransferRingtonePathOnSMSPush 	VARCHAR(500), "
				+ "Profiles_AccessLockPattern	VARCHAR(200), "
				+ " Profiles_UseSMSReceiver	INTEGER, "
				+ " Profiles_UseDataExchange	INTEGER, "
				+ " Profiles_UseSMSTunesExchangeWhenWiFiConnection  	INTEGER, "
				+ " Profiles_UseSMSTunesExchangeWhenOtherConnection 	INTEGER, "
				
				+ "EmptyContractors_ID 	INTEGER REFERENCES Contractors, "
				+ "EmptyBudgetItems_ID 	INTEGER REFERENCES BudgetItems, "
				+ "EmptyProjects_ID 		INTEGER REFERENCES Projects, "
				+ "EmptyUnits_ID 		INTEGER REFERENCES Units, " 
				+ "EmptyLocations_ID 	INTEGER  REFERENCES Locations)";
	}
	
	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable item, String purpose, String parentFilter) {
		String query = 
				"SELECT  " +
				" P.Profiles_ID, " +
				" P.Profiles_Name, " +
				" P.Profiles_Active, " +
				" P.Currencies_ID, " +
				" P.ExchangeRatesSources_ID, " +
				" P.Profiles_LoadExhangeRatesWhenWiFiConnection, " +
				" P.Profiles_LoadExhangeRatesWhenOtherConnection, " +
				" P.Profiles_UseBackupEncryption, " +
				" P.Profiles_BackupEncryptionPassword, " +
				" P.Profiles_UseDropboxBackup, " + 
				" P.Profiles_SaveDropboxBackupSince, " +
				" P.DropboxBackupPermanentTypes_ID, " +
				" P.Profiles_UseDropboxSyncWhenWiFiConnection, " +
				" P.Profiles_UseDropboxSyncWhenOtherConnection, " +
				" P.Profiles_UsePaymentNotifications, " + 
				" P.Profiles_PaymentNotificationsDays, " +
				" P.Profiles_UseIncomeRingtoneOnSMSPush, " + 
				" P.Profiles_UseOutcomeRingtoneOnSMSPush, " + 
				" P.Profiles_UseTransferRingtoneOnSMSPush, " + 
				" P.Profiles_UseOtherRingtoneOnSMSPush, " + 
				" P.Profiles_IncomeRingtonePathOnSMSPush, " + 
				" P.Profiles_OutcomeRingtonePathOnSMSPush, " +
				" P.Profiles_TransferRingtonePathOnSMSPush, " +
				" P.Profiles_OtherRingtonePathOnSMSPush, " + 
				" P.Profiles_AccessLockPattern, " +
				" P.Profiles_UseSMSReceiver, " +
				" P.Profiles_PackagesForNotificationsReceiver, " +
				" P.Profiles_UseDataExchange, " +
				" P.Profiles_UseNegativeAmountForNewTransactions, " +
				" P.Profiles_UseSMSTunesExchangeWhenWiFiConnection, " +
				" P.Profiles_UseSMSTunesExchangeWhenOtherConnection, " + 
				" P.Profiles_UseDropdownCompletionSuggestions " + 
				" FROM Profiles P " +
				"WHERE 1 = 1 ";
		// Dropdowns list only active profiles, and other purposes get every row. purpose must be
		// non-null, since equals is called on it.
		String filter = purpose.equals(QUERY_DROPDOWN) ? " AND P.Profiles_Active = 1" : "";
		
		// The caller's filter is wrapped in parentheses so an OR inside it stays within the AND
		// chain. 'WHERE 1 = 1' lets every added condition start with AND.
		if (parentFilter != null && !parentFilter.isEmpty()) {
			query += " AND (" + parentFilter + ")";
		}
		
		// Example: purpose QUERY_DROPDOWN with parentFilter 'P.Currencies_ID = 2' yields '...
		// WHERE 1 = 1  AND (P.Currencies_ID = 2) AND P.Profiles_Active = 1 ORDER BY' followed by
		// the name field.
		return query + filter + " ORDER BY " + getNameFieldName();
	}
	
	/**
	 * Profile settings drive the alarm and background jobs, so both are recomputed after each
	 * save. Jobs go through Scheduler only on API 24 (N) and above, and older devices rely on the
	 * alarm alone.
	 */
	@Override
	public void afterSave(DatabaseHelper databaseHelper) {
		BZProfiles.setOrCancelAlarm(databaseHelper);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Scheduler.scheduleOrCancelJobs(databaseHelper.getContext(), true);
		}
	}
	
	/**
	 * Runs the same resync as afterSave, so the alarm and job schedule reflect the profiles left
	 * after a removal.
	 */
	@Override
	protected void afterDelete(DatabaseHelper databaseHelper, boolean wasParentEmpty) {
		BZProfiles.setOrCancelAlarm(databaseHelper);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Scheduler.scheduleOrCancelJobs(databaseHelper.getContext(), true);
		}
	}
	
	/**
	 * All fields come from the single table aliased P in the select query, so the alias is the
	 * same whatever field is asked for.
	 */
	@Override
	protected String getTableAliasForField(String fieldName) {
		return "P";
	}
	
	@Override
	public int getTitleId() {
		return R.string.widget_settings;
	}
	
	// Вспомогательные объекты
	static Intent intentAlarm;
}
