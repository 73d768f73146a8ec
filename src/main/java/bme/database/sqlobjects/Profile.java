/*
 * Holds one budgeting profile's settings as a row of the Profiles table and lets the generic
 * editing and persistence code of BZNamedObject work on them. initDBFieldsMap ties each member to
 * its column. initFields and initSections choose which members an edit list shows and where its
 * titled sections begin. setObjectFromResultSet and the two getContentValues overrides convert the
 * backup time between a Calendar and a yyyyMMddHHmmss string. Several methods that take a
 * DatabaseHelper ignore the loaded state and query the row whose Profiles_Active is 1. The static
 * helpers build a throwaway Profile only to run those queries, and afterSave reschedules alarms
 * and jobs after each save.
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.virtualobjects.InstalledPackageV2;
import bme.service.jobs.Scheduler;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZProfiles;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class Profile extends BZNamedObject {
    /**
     * Marks the profile whose row has Profiles_Active = 1, the only row read by the DatabaseHelper
     * lookups further down; getName adds a check mark when this is true.
     */
    private Boolean mActive;
    private Currency mCurrency;
    private ExchangeRatesSource mExchangeRatesSource;
    private Boolean mLoadExhangeRatesWhenWiFiConnection;
    private Boolean mLoadExhangeRatesWhenOtherConnection;
    private Boolean mUseBackupEncryption;
    private String mBackupEncryptionPassword;
    private Boolean mUseDropboxBackup;
    private Boolean mUseDropboxSyncWhenWiFiConnection;
    private Boolean mUseDropboxSyncWhenOtherConnection;
    /**
     * Time of day for the next backup. Every initializing constructor sets it to today at
     * 23:00:00, and getNextSaveDropboxBackupTime moves it forward in place, so any caller holding
     * this Calendar sees the change.
     */
    private Calendar mSaveDropboxBackupSince;
    /**
     * Supplies the number of days and months added when the backup time has already passed today.
     */
    private PermanentType mDropboxBackupPermanentType;
    private Boolean mUsePaymentNotifications;
    /**
     * Defaults to 3 in every initializing constructor.
     */
    private int mPaymentNotificationsDays;
    private Boolean mUseIncomeRingtoneOnSMSPush;
    private String mIncomeRingtonePathOnSMSPush;
    private Boolean mUseOutcomeRingtoneOnSMSPush;
    private String mOutcomeRingtonePathOnSMSPush;
    private Boolean mUseTransferRingtoneOnSMSPush;
    private String mTransferRingtonePathOnSMSPush;
    private Boolean mUseOtherRingtoneOnSMSPush;
    private String mOtherRingtonePathOnSMSPush;
    /**
     * Treated both as a password and as a lock pattern by the field-type checks further down.
     */
    private String mAccessLockPattern;
    private Boolean mUseSMSReceiver;
    private Boolean mUseDataExchange;
    private Boolean mUseSMSTunesExchangeWhenWiFiConnection;
    private Boolean mUseSMSTunesExchangeWhenOtherConnection;
    private Boolean mUseNegativeAmountForNewTransactions;
    /**
     * Multi-object member stored in its column as the single string returned by getIDs; see
     * putMultiObjectContentValue.
     */
    private InstalledPackageV2 mPackagesForNotificationsReceiver;
    private Boolean mUseDropdownCompletionSuggestions;
    /**
     * These five hold placeholder objects whose ids live in the EmptyContractors_ID to
     * EmptyLocations_ID columns; each starts as an instance built with the false constructor
     * argument.
     */
    private Contractor mEmptyContractor;
    private BudgetItem mEmptyBudgetItem;
    private Project mEmptyProject;
    private Unit mEmptyUnit;
    private Location mEmptyLocation;

    // Creates an instance without initializing any fields.
    public Profile(int stub) {}

    /**
     * Sets the defaults shared with the two constructors below. Exchange rate loading and SMS
     * tunes exchange are on for Wi-Fi and off for other connections, and the SMS receiver and
     * dropdown suggestions are on. The payment notice period is 3 days and the backup time is
     * 23:00:00. The remaining flags are off and the strings are empty.
     */
    public Profile() {
        super();
        setTableName("Profiles");
        // Object members start as fresh instances rather than null, so getters such as
        // getPackagesForNotificationsReceiver can call into them before any load.
        mCurrency = new Currency();
        mExchangeRatesSource = new ExchangeRatesSource();
        mActive = false;
        mLoadExhangeRatesWhenWiFiConnection = true;
        mLoadExhangeRatesWhenOtherConnection = false;
        mUseBackupEncryption = false;
        mBackupEncryptionPassword = "";
        mUseDropboxBackup = false;
        // Only hour, minute and second are set, so the date is today and the milliseconds stay as
        // Calendar.getInstance returned them.
        mSaveDropboxBackupSince = Calendar.getInstance();
        mSaveDropboxBackupSince.set(Calendar.HOUR_OF_DAY, 23);
        mSaveDropboxBackupSince.set(Calendar.MINUTE, 0);
        mSaveDropboxBackupSince.set(Calendar.SECOND, 0);
        mDropboxBackupPermanentType = new PermanentType();
        mUseDropboxSyncWhenWiFiConnection = false;
        mUseDropboxSyncWhenOtherConnection = false;
        mUsePaymentNotifications = false;
        mPaymentNotificationsDays = 3;
        mUseIncomeRingtoneOnSMSPush = false;
        mIncomeRingtonePathOnSMSPush = "";
        mUseOutcomeRingtoneOnSMSPush = false;
        mOutcomeRingtonePathOnSMSPush = "";
        mUseTransferRingtoneOnSMSPush = false;
        mTransferRingtonePathOnSMSPush = "";
        mUseOtherRingtoneOnSMSPush = false;
        mOtherRingtonePathOnSMSPush = "";
        mAccessLockPattern = "";
        mUseSMSReceiver = true;
        mUseDataExchange = false;
        mUseSMSTunesExchangeWhenWiFiConnection = true;
        mUseSMSTunesExchangeWhenOtherConnection = false;
        mUseNegativeAmountForNewTransactions = false;
        mPackagesForNotificationsReceiver = new InstalledPackageV2();
        mUseDropdownCompletionSuggestions = true;
        mEmptyContractor = new Contractor(false);
        mEmptyBudgetItem = new BudgetItem(false);
        mEmptyProject = new Project(false);
        mEmptyUnit = new Unit(false);
        mEmptyLocation = new Location(false);
    }

    /**
     * Same defaults as the no-argument constructor, with the name passed to BZNamedObject. A
     * change to any default has to be repeated in all three initializing constructors, because
     * none of them calls another.
     */
    public Profile(String name) {
        super(name);
        setTableName("Profiles");
        mCurrency = new Currency();
        mExchangeRatesSource = new ExchangeRatesSource();
        mActive = false;
        mLoadExhangeRatesWhenWiFiConnection = true;
        mLoadExhangeRatesWhenOtherConnection = false;
        mUseBackupEncryption = false;
        mBackupEncryptionPassword = "";
        mUseDropboxBackup = false;
        mSaveDropboxBackupSince = Calendar.getInstance();
        mSaveDropboxBackupSince.set(Calendar.HOUR_OF_DAY, 23);
        mSaveDropboxBackupSince.set(Calendar.MINUTE, 0);
        mSaveDropboxBackupSince.set(Calendar.SECOND, 0);
        mDropboxBackupPermanentType = new PermanentType();
        mUseDropboxSyncWhenWiFiConnection = false;
        mUseDropboxSyncWhenOtherConnection = false;
        mUsePaymentNotifications = false;
        mPaymentNotificationsDays = 3;
        mUseIncomeRingtoneOnSMSPush = false;
        mIncomeRingtonePathOnSMSPush = "";
        mUseOutcomeRingtoneOnSMSPush = false;
        mOutcomeRingtonePathOnSMSPush = "";
        mUseTransferRingtoneOnSMSPush = false;
        mTransferRingtonePathOnSMSPush = "";
        mUseOtherRingtoneOnSMSPush = false;
        mOtherRingtonePathOnSMSPush = "";
        mAccessLockPattern = "";
        mUseSMSReceiver = true;
        mUseDataExchange = false;
        mUseSMSTunesExchangeWhenWiFiConnection = true;
        mUseSMSTunesExchangeWhenOtherConnection = false;
        mUseNegativeAmountForNewTransactions = false;
        mPackagesForNotificationsReceiver = new InstalledPackageV2();
        mUseDropdownCompletionSuggestions = true;
        mEmptyContractor = new Contractor(false);
        mEmptyBudgetItem = new BudgetItem(false);
        mEmptyProject = new Project(false);
        mEmptyUnit = new Unit(false);
        mEmptyLocation = new Location(false);
    }

    /**
     * The active flag, currency, exchange rate source and the other-connection SMS tunes flag come
     * from the caller, and the objects are stored as given. Every other member gets the same
     * defaults as the constructors above.
     */
    public Profile(String name, Boolean active, Currency currency,
                   ExchangeRatesSource exchangeRatesSource, boolean useSMSTunesExchangeWhenOtherConnection) {
        super(name);
        setTableName("Profiles");
        mCurrency = currency;
        mExchangeRatesSource = exchangeRatesSource;
        mActive = active;
        mLoadExhangeRatesWhenWiFiConnection = true;
        mLoadExhangeRatesWhenOtherConnection = false;
        mUseBackupEncryption = false;
        mBackupEncryptionPassword = "";
        mUseDropboxBackup = false;
        mSaveDropboxBackupSince = Calendar.getInstance();
        mSaveDropboxBackupSince.set(Calendar.HOUR_OF_DAY, 23);
        mSaveDropboxBackupSince.set(Calendar.MINUTE, 0);
        mSaveDropboxBackupSince.set(Calendar.SECOND, 0);
        mDropboxBackupPermanentType = new PermanentType();
        mUseDropboxSyncWhenWiFiConnection = false;
        mUseDropboxSyncWhenOtherConnection = false;
        mUsePaymentNotifications = false;
        mPaymentNotificationsDays = 3;
        mUseIncomeRingtoneOnSMSPush = false;
        mIncomeRingtonePathOnSMSPush = "";
        mUseOutcomeRingtoneOnSMSPush = false;
        mOutcomeRingtonePathOnSMSPush = "";
        mUseTransferRingtoneOnSMSPush = false;
        mTransferRingtonePathOnSMSPush = "";
        mUseOtherRingtoneOnSMSPush = false;
        mOtherRingtonePathOnSMSPush = "";
        mAccessLockPattern = "";
        mUseSMSReceiver = true;
        mUseDataExchange = false;
        mUseSMSTunesExchangeWhenWiFiConnection = true;
        mUseSMSTunesExchangeWhenOtherConnection = useSMSTunesExchangeWhenOtherConnection;
        mUseNegativeAmountForNewTransactions = false;
        mPackagesForNotificationsReceiver = new InstalledPackageV2();
        mUseDropdownCompletionSuggestions = true;
        mEmptyContractor = new Contractor(false);
        mEmptyBudgetItem = new BudgetItem(false);
        mEmptyProject = new Project(false);
        mEmptyUnit = new Unit(false);
        mEmptyLocation = new Location(false);


    }

    /**
     * Maps each member name to its column in Profiles, after the base class adds its own entries.
     * The column strings must match the table exactly as written here, including the Exhange
     * spelling, because getSelectQuery and the active-row lookups use the same names. Object
     * members map to id columns such as Currencies_ID.
     */
    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> filedsMap) {
        super.initDBFieldsMap(filedsMap);
        filedsMap.put("mActive",                                    "Profiles_Active");
        filedsMap.put("mCurrency",                                  "Currencies_ID");
        filedsMap.put("mExchangeRatesSource",                       "ExchangeRatesSources_ID");
        filedsMap.put("mLoadExhangeRatesWhenWiFiConnection",        "Profiles_LoadExhangeRatesWhenWiFiConnection");
        filedsMap.put("mLoadExhangeRatesWhenOtherConnection",       "Profiles_LoadExhangeRatesWhenOtherConnection");
        filedsMap.put("mUseBackupEncryption",                       "Profiles_UseBackupEncryption");
        filedsMap.put("mBackupEncryptionPassword",                  "Profiles_BackupEncryptionPassword");
        filedsMap.put("mUseDropboxBackup",                       "Profiles_UseDropboxBackup");
        // Stored as text. Both getContentValues overrides write this column themselves in
        // yyyyMMddHHmmss form.
        filedsMap.put("mSaveDropboxBackupSince",                 "Profiles_SaveDropboxBackupSince");
        filedsMap.put("mDropboxBackupPermanentType",             "DropboxBackupPermanentTypes_ID");
        filedsMap.put("mUseDropboxSyncWhenWiFiConnection",       "Profiles_UseDropboxSyncWhenWiFiConnection");
        filedsMap.put("mUseDropboxSyncWhenOtherConnection",       "Profiles_UseDropboxSyncWhenOtherConnection");
        filedsMap.put("mUsePaymentNotifications",                   "Profiles_UsePaymentNotifications");
        filedsMap.put("mPaymentNotificationsDays",                  "Profiles_PaymentNotificationsDays");
        filedsMap.put("mUseIncomeRingtoneOnSMSPush",                "Profiles_UseIncomeRingtoneOnSMSPush");
        filedsMap.put("mIncomeRingtonePathOnSMSPush",               "Profiles_IncomeRingtonePathOnSMSPush");
        filedsMap.put("mUseOutcomeRingtoneOnSMSPush",               "Profiles_UseOutcomeRingtoneOnSMSPush");
        filedsMap.put("mOutcomeRingtonePathOnSMSPush",              "Profiles_OutcomeRingtonePathOnSMSPush");
        filedsMap.put("mUseTransferRingtoneOnSMSPush",               "Profiles_UseTransferRingtoneOnSMSPush");
        filedsMap.put("mTransferRingtonePathOnSMSPush",              "Profiles_TransferRingtonePathOnSMSPush");
        filedsMap.put("mUseOtherRingtoneOnSMSPush",                 "Profiles_UseOtherRingtoneOnSMSPush");
        filedsMap.put("mOtherRingtonePathOnSMSPush",                "Profiles_OtherRingtonePathOnSMSPush");
        filedsMap.put("mAccessLockPattern",                         "Profiles_AccessLockPattern");
        filedsMap.put("mUseSMSReceiver",                            "Profiles_UseSMSReceiver");
        filedsMap.put("mUseDataExchange",                           "Profiles_UseDataExchange");
        filedsMap.put("mUseSMSTunesExchangeWhenWiFiConnection",     "Profiles_UseSMSTunesExchangeWhenWiFiConnection");
        filedsMap.put("mUseSMSTunesExchangeWhenOtherConnection",    "Profiles_UseSMSTunesExchangeWhenOtherConnection");
        filedsMap.put("mUseNegativeAmountForNewTransactions",       "Profiles_UseNegativeAmountForNewTransactions");
        filedsMap.put("mPackagesForNotificationsReceiver",          "Profiles_PackagesForNotificationsReceiver");
        filedsMap.put("mUseDropdownCompletionSuggestions",          "Profiles_UseDropdownCompletionSuggestions");
        filedsMap.put("mEmptyContractor",                           "EmptyContractors_ID");
        filedsMap.put("mEmptyBudgetItem",                           "EmptyBudgetItems_ID");
        filedsMap.put("mEmptyProject",                              "EmptyProjects_ID");
        filedsMap.put("mEmptyUnit",                                 "EmptyUnits_ID");
        filedsMap.put("mEmptyLocation",                             "EmptyLocations_ID");
    }

    /**
     * Fills the ordered map from member name to localized label for a field group. The map is
     * cleared first, so an unknown group yields an empty map. LinkedHashMap keeps insertion order,
     * so the edit group lists name, active flag and lock settings first and the sound settings
     * last.
     */
    @Override
    protected void initFields(Context context, String fieldsGroup, LinkedHashMap<String, String> fields) {
        fields.clear();
        // Groups are compared with equals on fieldsGroup, so a null group name throws rather than
        // falling through.
        if(fieldsGroup.equals("edit")) {
            fields.put("mName",                                     context.getString(R.string.name));
            fields.put("mActive",                                   context.getString(R.string.bz_profile_active));

            fields.put("mAccessLockPattern",                            context.getString(R.string.bz_profile_access_lock_pattern));
            fields.put("mUseSMSReceiver",                               context.getString(R.string.bz_profile_use_sms_receiver));
            fields.put("mPackagesForNotificationsReceiver",             context.getString(R.string.bz_profile_packages_for_notifications_receiver));

            fields.put("mUseDataExchange",                              context.getString(R.string.bz_profile_use_data_exchange));
            fields.put("mUseNegativeAmountForNewTransactions",          context.getString(R.string.bz_profile_use_negative_amount_for_new_transactions));

            fields.put("mCurrency",                                         context.getString(R.string.bz_currency));

            fields.put("mExchangeRatesSource",                              context.getString(R.string.bz_exchange_rates_source));
            fields.put("mLoadExhangeRatesWhenWiFiConnection",               context.getString(R.string.bz_profile_load_exchange_rates_when_wifi_connection));
            fields.put("mLoadExhangeRatesWhenOtherConnection",              context.getString(R.string.bz_profile_load_exchange_rates_when_other_connection));

            fields.put("mUseSMSTunesExchangeWhenWiFiConnection",            context.getString(R.string.bz_profile_sms_tunes_exchange_when_wifi_connection));
            fields.put("mUseSMSTunesExchangeWhenOtherConnection",           context.getString(R.string.bz_profile_sms_tunes_exchange_when_other_connection));

            fields.put("mUseDropboxBackup",                               context.getString(R.string.bz_profile_use_dropbox_backup));
            fields.put("mSaveDropboxBackupSince",                         context.getString(R.string.bz_profile_create_dropbox_backup_since));
            fields.put("mDropboxBackupPermanentType",                     context.getString(R.string.bz_profile_dropbox_backup_permanent_type));
            fields.put("mUseDropboxSyncWhenWiFiConnection",                 context.getString(R.string.bz_profile_dropbox_sync_when_wifi_connection));
            fields.put("mUseDropboxSyncWhenOtherConnection",                context.getString(R.string.bz_profile_dropbox_sync_when_other_connection));
            fields.put("mUseBackupEncryption",                              context.getString(R.string.bz_profile_use_backup_encryption));
            fields.put("mBackupEncryptionPassword",                         context.getString(R.string.bz_profile_backup_encryption_password));

            fields.put("mUseDropdownCompletionSuggestions", context.getString(R.string.bz_profile_use_dropdown_completion_suggestions));

            fields.put("mUsePaymentNotifications",                      context.getString(R.string.bz_profile_use_payment_notifications));
            fields.put("mPaymentNotificationsDays",                     context.getString(R.string.bz_profile_payment_notifications_days));
            // The four ringtone path members share one label; the Income, Outcome, Transfer and
            // Other flag labels placed just before each one tell them apart.
            fields.put("mUseIncomeRingtoneOnSMSPush",                      context.getString(R.string.interface_income));
            fields.put("mIncomeRingtonePathOnSMSPush",                     context.getString(R.string.bz_profile_ringtone_path_on_sms_push));
            fields.put("mUseOutcomeRingtoneOnSMSPush",                      context.getString(R.string.interface_outcome));
            fields.put("mOutcomeRingtonePathOnSMSPush",                     context.getString(R.string.bz_profile_ringtone_path_on_sms_push));
            fields.put("mUseTransferRingtoneOnSMSPush",                      context.getString(R.string.interface_transfer));
            fields.put("mTransferRingtonePathOnSMSPush",                     context.getString(R.string.bz_profile_ringtone_path_on_sms_push));
            fields.put("mUseOtherRingtoneOnSMSPush",                      context.getString(R.string.interface_other));
            fields.put("mOtherRingtonePathOnSMSPush",                     context.getString(R.string.bz_profile_ringtone_path_on_sms_push));


        } else if(fieldsGroup.equals("editObjects")) {
            fields.put("mActive",                                       context.getString(R.string.bz_profile_active));
            fields.put("mCurrency",                                     context.getString(R.string.bz_currency));

            fields.put("mExchangeRatesSource",                          context.getString(R.string.bz_exchange_rates_source));
            fields.put("mLoadExhangeRatesWhenWiFiConnection",           context.getString(R.string.bz_profile_load_exchange_rates_when_wifi_connection));
            fields.put("mLoadExhangeRatesWhenOtherConnection",          context.getString(R.string.bz_profile_load_exchange_rates_when_other_connection));


        }
    }

    /**
     * Keys are members of the edit list at which a titled section starts; for example, the foreign
     * exchange section begins at mExchangeRatesSource, just ahead of the two loading flags. The
     * map is not cleared and fieldsGroup is not consulted, so the same six entries are added for
     * every group.
     */
    @Override
    protected void initSections(Context context, String fieldsGroup, LinkedHashMap<String, String> sections) {
        sections.put("mExchangeRatesSource",                         context.getString(R.string.section_foreign_exchange_rates));
        sections.put("mUseSMSTunesExchangeWhenWiFiConnection",       context.getString(R.string.section_sms_tunes_exchange));
        sections.put("mUseDropboxBackup",                               context.getString(R.string.section_backup));
        sections.put("mUsePaymentNotifications",                    context.getString(R.string.section_notifications));
        sections.put("mUseIncomeRingtoneOnSMSPush",                 context.getString(R.string.section_sound_notifications));
        sections.put("mUseDropdownCompletionSuggestions",           context.getString(R.string.section_dropdown_settings));
    }


    /**
     * After the base class fills the mapped values, the backup time is formatted with a fixed
     * pattern and Locale.US, so the digits stay ASCII on any device locale. A time of 23:00:00
     * yields a string ending in 230000.
     */
    @Override
    protected void getContentValues(ContentValues values) {

        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        super.getContentValues(values);
        values.put("Profiles_SaveDropboxBackupSince",    dbFormat.format(mSaveDropboxBackupSince.getTime()));
    }

    /**
     * Partial-update form. The backup time is written only when mSaveDropboxBackupSince is among
     * the modified fields or every field is flagged modified, so other edits leave the stored time
     * untouched.
     */
    @Override
    protected void getContentValues(ContentValues values, ArrayList<String> modifiedFields) {
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        super.getContentValues(values, modifiedFields);

        if(modifiedFields.indexOf("mSaveDropboxBackupSince") != -1 || isAllFieldsModified()) {
            values.put("Profiles_SaveDropboxBackupSince", dbFormat.format(mSaveDropboxBackupSince.getTime()));
        }
    }


    /**
     * Builds the full-row query for one profile, with objectId concatenated into the WHERE clause,
     * and returns null when the table name is empty. Each column read back by name in
     * setObjectFromResultSet has to appear in this list.
     */
    @Override
    protected String getSelectQuery(long objectId) {
        return !mTableName.isEmpty() ? "SELECT  P.Profiles_ID, P.Profiles_Name, P.Profiles_Active, P.Currencies_ID, "
                + " P.ExchangeRatesSources_ID, P.Profiles_LoadExhangeRatesWhenWiFiConnection, "
                + "P.Profiles_LoadExhangeRatesWhenOtherConnection, "
                + "P.Profiles_UseBackupEncryption, P.Profiles_BackupEncryptionPassword, "
                + "P.Profiles_UseDropboxBackup, P.Profiles_SaveDropboxBackupSince, "
                + "P.DropboxBackupPermanentTypes_ID, P.Profiles_UseDropboxSyncWhenWiFiConnection, "
                + "P.Profiles_UseDropboxSyncWhenOtherConnection, P.Profiles_UsePaymentNotifications, "
                + "P.Profiles_PaymentNotificationsDays, P.Profiles_UseIncomeRingtoneOnSMSPush, "
                + " P.Profiles_UseOutcomeRingtoneOnSMSPush, "
                + " P.Profiles_UseTransferRingtoneOnSMSPush, "
                + " P.Profiles_UseOtherRingtoneOnSMSPush, "
                + " P.Profiles_IncomeRingtonePathOnSMSPush, "
                +  " P.Profiles_OutcomeRingtonePathOnSMSPush, "
                + "P.Profiles_TransferRingtonePathOnSMSPush, "
                + "P.Profiles_OtherRingtonePathOnSMSPush, "
                + " P.Profiles_AccessLockPattern, "
                + "P.Profiles_UseSMSReceiver, P.Profiles_PackagesForNotificationsReceiver, "
                + "P.Profiles_UseDataExchange, P.Profiles_UseNegativeAmountForNewTransactions, "
                + "P.Profiles_UseSMSTunesExchangeWhenWiFiConnection, "
                + "P.Profiles_UseSMSTunesExchangeWhenOtherConnection, "
                + "P.Profiles_UseDropdownCompletionSuggestions, "
                + "P.EmptyContractors_ID, P.EmptyBudgetItems_ID, P.EmptyProjects_ID, P.EmptyUnits_ID, P.EmptyLocations_ID "
                + "FROM Profiles P WHERE P.Profiles_ID = " + objectId: null;
    }

    /**
     * Lets the base class load the mapped members, then reads mActive only for a load that is not
     * nested, and rebuilds the backup time from its text. When db is null or the text is null or
     * empty, the 23:00 default set by the constructor stays.
     */
    @Override
    public void setObjectFromResultSet(Cursor resultSet, DatabaseHelper db, Boolean isNested) {
        super.setObjectFromResultSet(resultSet, db, isNested);

        if(!isNested) {
            // Active is stored as an integer and only 1 counts as true.
            mActive = resultSet.getInt(resultSet.getColumnIndex("Profiles_Active")) == 1;
        }
        
        String saveDropboxBackupSince = resultSet.getString(resultSet.getColumnIndex("Profiles_SaveDropboxBackupSince"));
        
        if(db != null && saveDropboxBackupSince != null && !saveDropboxBackupSince.isEmpty()){
            Date date = new Date();
            try {
                // If parsing throws, the stack trace is printed and date keeps its new Date()
                // value, so the current moment is stored as the backup time.
                date = db.getDatabaseDateTimeFormat().parse(saveDropboxBackupSince);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // setTime updates the existing Calendar instead of replacing it, so references
            // returned earlier by getSaveDropboxBackupSince see the loaded value.
            mSaveDropboxBackupSince.setTime(date);
        }
    }

    /**
     * Appends a space and a check mark to the name of the active profile, so a profile named Home
     * is shown as Home ✓ while it is active.
     */
    @Override
    public String getName() {
        String activeMarker = "";
        if(mActive){
            activeMarker = " \u2713";
        }
        return mName + activeMarker;
    }

    public Boolean getActive() {
        return mActive;
    }
    public Currency getCurrency() {
        return mCurrency;
    }

    public ExchangeRatesSource getExchangeRatesSource() {
        return mExchangeRatesSource;
    }

    public Boolean getLoadExhangeRatesWhenWiFiConnection() {
        return mLoadExhangeRatesWhenWiFiConnection;
    }

    public Boolean getLoadExhangeRatesWhenOtherConnection() {
        return mLoadExhangeRatesWhenOtherConnection;
    }

    public Boolean getUseBackupEncryption() {
        return mUseBackupEncryption;
    }

    public String getBackupEncryptionPassword() {
        return mBackupEncryptionPassword;
    }


    /**
     * Returns the Dropbox sync flag despite the cloud wording; getUseStorageBackup below likewise
     * returns mUseDropboxBackup.
     */
    public Boolean getUseCloudSyncWhenWiFiConnection() {
        return mUseDropboxSyncWhenWiFiConnection;
    }

    public Boolean getUseCloudSyncWhenOtherConnection() {
        return mUseDropboxSyncWhenOtherConnection;
    }

    public Boolean getUsePaymentNotifications() {
        return mUsePaymentNotifications;
    }

    public int getPaymentNotificationsDays() {
        return mPaymentNotificationsDays;
    }

   public Boolean getUseIncomeRingtoneOnSMSPush() {
        return mUseIncomeRingtoneOnSMSPush;
    }

    public String getIncomeRingtonePathOnSMSPush() {
        return mIncomeRingtonePathOnSMSPush;
    }

    public Boolean getUseOutcomeRingtoneOnSMSPush() {
        return mUseOutcomeRingtoneOnSMSPush;
    }

    public String getOutcomeRingtonePathOnSMSPush() {
        return mOutcomeRingtonePathOnSMSPush;
    }


    public Boolean getUseTransferRingtoneOnSMSPush() {
        return mUseTransferRingtoneOnSMSPush;
    }

    public String getTransferRingtonePathOnSMSPush() {
        return mTransferRingtonePathOnSMSPush;
    }

    public Boolean getUseOtherRingtoneOnSMSPush() {
        return mUseOtherRingtoneOnSMSPush;
    }

    public String getOtherRingtonePathOnSMSPush() {
        return mOtherRingtonePathOnSMSPush;
    }

    public String getAccessLockPattern() {
        return mAccessLockPattern;
    }

    /**
     * Reads the pattern from the active profile row instead of this object, and returns an empty
     * string when no row is active. The cursor and the database are closed only when getCursor
     * returned a cursor.
     */
    public String getAccessLockPattern(DatabaseHelper db) {
        Cursor resultSet = getCursor(db, " SELECT P.Profiles_AccessLockPattern   FROM Profiles P"
                + "   WHERE P.Profiles_Active = 1 ", new String[0]);
        String result = "";
        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                result = resultSet.getString(0);
            }
            resultSet.close();
            closeDatabase(db);
        }

        return result;
    }

    public void setAccessLockPattern(String accessLockPattern) {
        mAccessLockPattern = accessLockPattern;
    }

    /**
     * Same active-row lookup. It returns true, the constructor default, when no profile is active,
     * and otherwise true only for a stored 1.
     */
    public Boolean getUseDropdownCompletionSuggestions(DatabaseHelper db) {
        Cursor resultSet = getCursor(db, " SELECT P.Profiles_UseDropdownCompletionSuggestions   FROM "
                        + "Profiles P"
                        + "   WHERE P.Profiles_Active = 1 ",  new String[0]);
        Boolean result = true;
        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                result = resultSet.getInt(0) == 1;
            }
            resultSet.close();
            closeDatabase(db);
        }

        return result;
    }

    /**
     * Returns the active profile's currency id, or 0 when no profile is active.
     */
    public long getCurrencyId(DatabaseHelper db) {
        Cursor resultSet = getCursor(db, " SELECT P.Currencies_ID   FROM Profiles P"
                + "   WHERE P.Profiles_Active = 1 ", new String[0]);
        long result = 0;
        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                result = resultSet.getLong(0);
            }
            resultSet.close();
            closeDatabase(db);
        }

        return result;
    }

    public Boolean getUseSMSReceiver() {
        return mUseSMSReceiver;
    }

    /**
     * Returns the same id string that putMultiObjectContentValue writes to the database.
     */
    public String getPackagesForNotificationsReceiver() {
        return mPackagesForNotificationsReceiver.getIDs();
    }

    /**
     * Reads the stored id string of the active profile, or an empty string without one. Unlike the
     * other lookups, it closes the cursor but does not call closeDatabase.
     */
    public String getPackagesForNotificationsReceiver(DatabaseHelper db) {
        Cursor resultSet = getCursor(db,
                        " SELECT P.Profiles_PackagesForNotificationsReceiver   FROM Profiles P"
                                + "   WHERE P.Profiles_Active = 1 ", new String[]{});
        String result = "";
        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                result = resultSet.getString(0);
            }
            resultSet.close();
        }

        return result;
    }

    public Boolean getUseDataExchange() {
        return mUseDataExchange;
    }

    public Boolean getUseNegativeAmountForNewTransactions() {
        return mUseNegativeAmountForNewTransactions;
    }

    /**
     * Returns a primitive false when no active row exists; otherwise the integer column counts as
     * true only when it is 1.
     */
    public boolean getUseNegativeAmountForNewTransactions(DatabaseHelper db) {
        Cursor resultSet = getCursor(db, " SELECT P.Profiles_UseNegativeAmountForNewTransactions   FROM "
                        + "Profiles P"
                        + "   WHERE P.Profiles_Active = 1 ", new String[0]);
        boolean result = false;
        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                result = resultSet.getInt(0) == 1;
            }
            resultSet.close();
            closeDatabase(db);
        }

        return result;
    }

    public Boolean getUseSMSTunesExchangeWhenWiFiConnection() {
        return mUseSMSTunesExchangeWhenWiFiConnection;
    }

    public Boolean getUseSMSTunesExchangeWhenOtherConnection() {
        return mUseSMSTunesExchangeWhenOtherConnection;
    }

    /**
     * The backup password and the lock pattern are both reported as password fields.
     */
    @Override
    public boolean isPasswordField(String fieldName) {
        return fieldName.equals("mBackupEncryptionPassword") || fieldName.equals("mAccessLockPattern");
    }

    @Override
    public boolean isSoundUriField(String fieldName) {
        // The four ringtone path members are reported as sound URI fields; their use flags are
        // not.
        return fieldName.equals("mIncomeRingtonePathOnSMSPush")
                || fieldName.equals("mOutcomeRingtonePathOnSMSPush")
                || fieldName.equals("mTransferRingtonePathOnSMSPush")
                || fieldName.equals("mOtherRingtonePathOnSMSPush");
    }

    @Override
    public boolean isLockPatternField(String fieldName) {
        return fieldName.equals("mAccessLockPattern");
    }

    /**
     * In mode 1 the backup, encryption, Dropbox schedule and payment notification members are
     * reported unavailable. Every other mode, and every other member, returns false.
     */
    @Override
    public boolean isUnavailableField(int mode, String fieldName) {
        if(mode == 1) {
            if(fieldName.equals("mBackupEncryptionPassword")
                    || fieldName.equals("mUseBackupEncryption")
                    || fieldName.equals("mUseDropboxBackup")

                    || fieldName.equals("mSaveDropboxBackupSince")
                    || fieldName.equals("mDropboxBackupPermanentType")
                    || fieldName.equals("mUsePaymentNotifications")
                    || fieldName.equals("mPaymentNotificationsDays")

            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * In mode 1 only the notification package list counts as semi-unavailable.
     */
    @Override
    public boolean isSemiUnavailableField(int mode, String fieldName) {
        if(mode == 1) {
            if(fieldName.equals("mPackagesForNotificationsReceiver")
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * mPackagesForNotificationsReceiver is the only multi-object member, which ties it to the
     * putMultiObjectContentValue branch below.
     */
    @Override
    public boolean isMultiObjectField(String fieldName) {
        return fieldName.equals("mPackagesForNotificationsReceiver");
    }

    /**
     * Writes the package list's getIDs string into the given column; any other field name adds
     * nothing to contentValues.
     */
    @Override
    protected void putMultiObjectContentValue(ContentValues contentValues, String fieldName, String dbFieldName) {
        if(fieldName.equals("mPackagesForNotificationsReceiver")) {
            contentValues.put(dbFieldName, mPackagesForNotificationsReceiver.getIDs());
        }
    }

    public Boolean getUseStorageBackup() {
        return mUseDropboxBackup;
    }

    public Calendar getSaveDropboxBackupSince() {
        return mSaveDropboxBackupSince;
    }

    /**
     * Advances the stored backup time in place and returns the same Calendar, not a copy. A time
     * already in the future is returned unchanged. Otherwise its date becomes today, and if that
     * is still past, one period of the permanent type is added. Because only one period is added,
     * a type with zero days and zero months returns a time still before now.
     */
    public Calendar getNextSaveDropboxBackupTime() {
        Calendar dateNow = Calendar.getInstance();
        if(mSaveDropboxBackupSince.before(dateNow)){
            // Changes only the date, so the hour, minute and second from the profile stay. A
            // stored 23:00 from an earlier day, checked at 10:00, becomes today at 23:00 and is
            // returned.
            mSaveDropboxBackupSince.set(dateNow.get(Calendar.YEAR),
                        dateNow.get(Calendar.MONTH),
                        dateNow.get(Calendar.DAY_OF_MONTH));

            // Still past means today's backup hour has already gone by. Checked at 23:30, today's
            // 23:00 gets the period's days added first and then its months.
            if(mSaveDropboxBackupSince.before(dateNow)){
                mSaveDropboxBackupSince.add(Calendar.DATE, mDropboxBackupPermanentType.getDays());
                mSaveDropboxBackupSince.add(Calendar.MONTH, mDropboxBackupPermanentType.getMonths());
            }
        }
        return mSaveDropboxBackupSince;
    }

    public PermanentType getDropboxBackupPermanentType() {
        return mDropboxBackupPermanentType;
    }

    /**
     * Adds the Dropbox link entry after the base menu items. Its string resource id doubles as the
     * item id, so onOptionsItemSelected can match it, and its order is startId + 10.
     */
    @Override
    public void onCreateOptionsMenu(Context context, Menu menu, int startId) {
        super.onCreateOptionsMenu(context, menu, startId);

        menu.add(Menu.NONE, R.string.menu_database_dropbox_account_link, startId + 10,
                R.string.menu_database_dropbox_account_link)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * The base handler runs first. The Dropbox item then forces a true result whatever the base
     * returned, and any other item keeps the base result.
     */
    @Override
    public boolean onOptionsItemSelected(Activity context, MenuItem item, BZEditableAdapter adapter) {
        // Handle item selection
        boolean result = super.onOptionsItemSelected(context, item, adapter);
        if(item.getItemId() == R.string.menu_database_dropbox_account_link) {
            linkDropboxAccount(context);
            result = true;
        }
        return result;
    }

    /**
     * Clears the stored access token before requesting one, so linking starts from an empty token
     * instead of the one already saved.
     */
    private void linkDropboxAccount(Context context) {
        BZDropbox.writeAccessToken(context, "");
        BZDropbox.getAccessTokenOrAuth(context);
    }

    public void setUseDropdownCompletionSuggestions(boolean useDropdownCompletionSuggestions) {
        mUseDropdownCompletionSuggestions = useDropdownCompletionSuggestions;
    }

/**
 * Runs after every save, new or existing, so the alarm is set or cancelled from the saved
 * settings. Jobs are rescheduled only on Android 7.0 (API 24) and later.
 */
@Override
    protected void afterSave(DatabaseHelper db, boolean isNew) {

        BZProfiles.setOrCancelAlarm(db);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Scheduler.scheduleOrCancelJobs(db.getContext(), true);
        }
    }

    /**
     * Builds the column name by prefixing Empty to the given id column, so an id column
     * Contractors_ID becomes EmptyContractors_ID, one of the five columns mapped in
     * initDBFieldsMap. It returns -1 when no profile is active. The name is concatenated into the
     * SQL, so it has to be one of those id columns.
     */
    public long getEmptyId(DatabaseHelper db, String objectIdFieldName) {
        String emptyIdFieldName = "Empty".concat(objectIdFieldName);
        Cursor resultSet = getCursor(db, " SELECT P." + emptyIdFieldName + "   FROM Profiles P"
                + "   WHERE P.Profiles_Active = 1 ", new String[]{});
        long result = -1;
        if (resultSet != null) {
            if (resultSet.moveToFirst()) {
                result = resultSet.getLong(0);
            }
            resultSet.close();
            closeDatabase(db);
        }

        return result;
    }

    /**
     * A null object, or one with an id of 0 or less, counts as empty. Otherwise the object is
     * empty only if its id equals the stored placeholder id. With no active profile the lookup
     * gives -1, which never equals a positive id, so the result is false.
     */
    public boolean isEmpty(DatabaseHelper db, BZObject object) {
        if(object != null && object.getID() > 0) {
            long emptyId = getEmptyId(db, object.getIdFieldName());
            return object.getID() == emptyId;
        }

        return true;
    }

    /**
     * Each static helper builds a fresh Profile only to reach the active-row query, which means
     * running the full default constructor and its object allocations every time.
     */
    public static boolean isObjectEmpty(DatabaseHelper db, BZObject object){
        Profile profile = new Profile();
        return profile.isEmpty(db, object);
    }

    public static long getEmptyObjectId(DatabaseHelper db, BZObject object){
        Profile profile = new Profile();
        return profile.getEmptyId(db, object.getIdFieldName());
    }

    /**
     * Overwrites the object's id with the placeholder id, which becomes -1 when no profile is
     * active.
     */
    public static void setEmptyObjectId(DatabaseHelper db, BZObject object){
        Profile profile = new Profile();
        object.setID(profile.getEmptyId(db, object.getIdFieldName()));
    }

    /**
     * The five types listed match the five Empty id columns; any other type has no placeholder
     * column, and getEmptyId would query a column that is not mapped.
     */
    public static boolean hasEmptyObjectId(BZObject object){
        return object instanceof Contractor
                || object instanceof BudgetItem
                || object instanceof Project
                || object instanceof Unit
                || object instanceof Location;
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_profile;
    }

    /**
     * Nothing is saved here, because the package list is already written into its own column
     * through putMultiObjectContentValue.
     */
    @Override
    public void saveMultiObjects(DatabaseHelper db, ArrayList<String> modifiedFields) {

    }
}
