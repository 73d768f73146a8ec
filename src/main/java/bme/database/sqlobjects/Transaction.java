/*
 * Models one money transaction stored in the Transactions table and drives its editor screen, its
 * SQL reads and writes, data exchange and export. Each amount is held twice: mCurrencyValue in
 * mCurrency, and mValue in the account's currency, linked by mValue = mCurrencyValue ×
 * mCurrencyRate. A list of TransactionDetail rows splits the amount, and before each save the
 * first detail is set to the master amount minus all other details. A transfer is a pair of
 * opposite transactions joined by a ConnectedTransactions row; the partner is built or loaded on
 * demand, receives the master's modified fields and is saved after it. When the object stands for
 * several rows at once (hasIDs), editor reactions are skipped and date or time edits become direct
 * SQL updates over getIDs().
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.viewpager.widget.PagerAdapter;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.ProActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.RetainActivity;
import bme.activity.adapters.ObjectEditorPageAdapter;
import bme.activity.dialogs.ObjectEditorDialog;
import bme.activity.dialogs.ParserEventsDialog;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.database.adapters.AutocompleteTextAdapter;
import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZObjectAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.TransactionIndexes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.preview.ListedTransaction;
import bme.database.sqlbase.BZDetail;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExchangeable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlexchange.Node;
import bme.database.sqlhelpers.TransactionHelper;
import bme.database.virtualnewvalues.NewValues;
import bme.database.xmlbase.XMLCodedObject;
import bme.database.xmlbase.XMLNamedObject;
import bme.formats.csv.CSVColumnName;
import bme.formats.csv.SimpleMoneyParser;
import bme.service.sms.AnalyticsParser;
import bme.service.sms.TransactionTypes;
import bme.ui.TintCompat.TintManager;
import bme.ui.objectview.SpinnerListener;
import bme.ui.preferences.AppPreferences;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZTheme;
import bme.utils.appwidgets.Messages;
import bme.utils.io.BZProfiles;
import bme.utils.math.BZMath;

import com.google.android.material.snackbar.Snackbar;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Transaction extends BZNamedObject {

    public static final String CHAIN_PERIOD = "1";

    public static final String TRANSFER_DIRECTION_LEFT = "\uf177";
    public static final String TRANSFER_DIRECTION_RIGHT = "\uf178";

    public static final String CALCULATOR_BALANS_SIGN = "Σ";

    public static final String CHAIN_DIRECTION_LEFT = "◀";
    /**
     * Arrow placed between the two account names in getConnectedAccountsCaption;
     * findConnectedTransactionsId also skips rows whose note contains it.
     */
    public static final String CHAIN_DIRECTION_RIGHT = "‣";

    /**
     * Account that owns the row. mValue is expressed in its currency, and the contractor, budget
     * item, unit and project defaults are taken from it according to the sign of mValue.
     */
    @CSVColumnName(name="Account")
    @Element(required=false, type=XMLCodedObject.class)
    private Account mAccount;

    @CSVColumnName(name="Project")
    @Element(required=false, type=XMLCodedObject.class)
    private Project mProject;

    @CSVColumnName(name="Contractor")
    @Element(required=false, type=XMLCodedObject.class)
    private Contractor mContractor;

    @CSVColumnName(name="Category")
    @Element(required=false, type=XMLCodedObject.class)
    private BudgetItem mBudgetItem;

    @CSVColumnName(name="Unit")
    @Element(required=false, type=XMLCodedObject.class)
    private Unit mUnit;

    @CSVColumnName(name="Location")
    @Element(required=false, type=XMLCodedObject.class)
    private Location mLocation;

    /**
     * Currency of mCurrencyValue. It may differ from the account's currency, in which case
     * updateName and updateCurrencySummary show its name.
     */
    @CSVColumnName(name="Currency")
    @Element(required=false, type=XMLCodedObject.class)
    private Currency mCurrency;

    /**
     * Amount in the account's currency. setCurrencyValue and afterFieldChanged keep it equal to
     * mCurrencyValue × mCurrencyRate. A negative zero here is meaningful: getSign reads -0.0 as
     * the negative side, so a zero amount can still choose outcome defaults.
     */
    @CSVColumnName(name="Amount 2")
    @Element(required=false)
    private double mValue;

    /**
     * Planned rows are excluded by the duplicate and matching queries below, which all require
     * Transactions_Planned = 0.
     */
    @CSVColumnName(name="Plan")
    @Element(required=false)
    private Boolean mPlanned;

    @CSVColumnName(name="Note")
    @Element(required=false)
    private String mNote;

    /**
     * Sender address of the text message the row was parsed from; read-only in the editor and
     * passed to ParserEventsDialog together with mShortMessage.
     */
    @Element(required=false)
    private String mShortMessageAddress;

    /**
     * Text of the parsed message. When it is non-empty it enables the info button and becomes a
     * default value in createTransactionParentFilter.
     */
    @Element(required=false)
    private String mShortMessage;

    /**
     * Split of the amount. Its first entry is kept in step with the master by
     * synchronizeFirstDetailWithMaster.
     */
    @Element(required=false)
    private TransactionDetails mTransactionDetails;

    @CSVColumnName(name="Date")
    @Element(required=false)
    private Calendar mDateTime;

    /**
     * Amount in mCurrency. Names, summaries and shortcuts show this value first, and the editor
     * focuses it while it is zero.
     */
    @CSVColumnName(name="Amount")
    @Element(required=false)
    private double mCurrencyValue;

    /**
     * Multiplier from mCurrencyValue to mValue, 1.0 by default. Editing mValue sets it to mValue /
     * mCurrencyValue, so 90 over 100 gives 0.9.
     */
    @CSVColumnName(name="Rate")
    @Element(required=false)
    private double mCurrencyRate;

    /**
     * Read-only flag taken from the _Eliminable column; both select queries in this class return
     * the constant 0 for it.
     */
    private Boolean mEliminable;

    /**
     * Account of the transfer partner, read from the ConnectedAccounts_ID alias. An ID above 0 is
     * what marks this transaction as one side of a transfer throughout the class.
     */
    private Account mConnectedAccount;
    /**
     * Created only by the no-argument constructor. Whether it is null decides whether
     * PermanentTransactions_ID is mapped to this object as a writable field or to
     * mPermanentTransactionsId as a read-only field.
     */
    @Element(required=false, type=XMLNamedObject.class)
    private PermanentTransaction mPermanentTransaction;

    /**
     * Partner transaction object. It is null until instaniateConnectedTransaction builds or loads
     * it, and it is saved by saveConnectedTransaction after the master.
     */
    private Transaction mConnectedTransaction;
    /**
     * External identifier; written to _ExternID only when it is non-null and non-empty.
     */
    private String mExternID;

    /**
     * List-row data built in setAsListedObjectFromResultSet. selectForSavingToFile uses its detail
     * ID to export a single detail.
     */
    private ListedTransaction mListedTransaction;

    /**
     * ID of the permanent transaction that generated this row, or 0. A non-zero value makes the
     * row read-only and linked.
     */
    private long mPermanentTransactionsId;
    /**
     * When true, getSelectQuery(long) treats its argument as a TransactionDetails_ID and reads
     * that detail shaped as a transaction.
     */
    private boolean mSelectDetail;
    /**
     * Transactions_ID of the transfer partner, because the select query aliases T2.Transactions_ID
     * as ConnectedTransactions_ID. It is 0 when there is no partner.
     * getConnectedTransactionId(DatabaseHelper), by contrast, returns the ID of the link row.
     */
    private long mConnectedTransactionsID;

    /**
     * Set from an IsForeign column, only when the list query supplies one.
     */
    private boolean mIsForeign;

    /**
     * Builds a complete empty transaction: every nested object, an empty details list and a
     * permanent-transaction object. The date is set to now and the rate to 1.0, so mValue follows
     * mCurrencyValue until a rate is set.
     */
    public Transaction() {
        super();
        setTableName("Transactions");
        mAccount = new Account(false);
        mProject = new Project();
        mContractor = new Contractor(false);
        mBudgetItem = new BudgetItem(false);
        mUnit = new Unit();

        mLocation = new Location();
        mCurrency = new Currency();

        mValue = 0.0;
        mPlanned = false;
        mNote = "";

        mShortMessageAddress = "";
        mShortMessage = "";

        mTransactionDetails = createTransactionDetails();

        mDateTime = Calendar.getInstance();
        mCurrencyValue = 0.0;
        mCurrencyRate = 1.0;

        mEliminable = false;

        mPermanentTransaction = getPermanentTransactionInstance();
        mConnectedAccount = new Account(false);
    }

    /**
     * Factory hooks called by the constructors instead of creating these objects directly, so a
     * subclass can supply its own permanent-transaction and details types.
     */
    protected PermanentTransaction getPermanentTransactionInstance() {
        return new PermanentTransaction(false);
    }

    protected TransactionDetails createTransactionDetails() {
        return new TransactionDetails();
    }

    /**
     * Number format from app preferences, used for every amount this class formats except
     * toString, which uses a fixed pattern.
     */
    public DecimalFormat getMoneyFormat(Context context) {
        return BZAppPreferences.getMoneyFormat(context);
    }

    /**
     * Replaces only null nested objects, so values that were already read or set survive.
     * mPermanentTransaction is not created here, which keeps the Transaction(boolean) form without
     * one.
     */
    @Override
    protected void initNestedObjectsOnDemand() {
        if (mAccount == null)
            mAccount = new Account(false);
        if (mProject == null)
            mProject = new Project();
        if (mContractor == null)
            mContractor = new Contractor();
        if (mBudgetItem == null)
            mBudgetItem = new BudgetItem(false);
        if (mUnit == null)
            mUnit = new Unit();
        if (mLocation == null)
            mLocation = new Location(false);
        if (mCurrency == null)
            mCurrency = new Currency();

        if (mTransactionDetails == null)
            mTransactionDetails = createTransactionDetails();

        if (mConnectedAccount == null)
            mConnectedAccount = new Account();
    }

    /**
     * Lightweight constructor. Without the flag, the nested objects, mTransactionDetails and
     * mPermanentTransaction all stay null, so the caller must fill or read them before use.
     */
    public Transaction(boolean instantiateNestedObjects) {
        super();

        setTableName("Transactions");

        if (instantiateNestedObjects)
            initNestedObjectsOnDemand();

        mValue = 0.0;
        mPlanned = false;
        mNote = "";
        mShortMessageAddress = "";
        mShortMessage = "";

        mDateTime = Calendar.getInstance();
        mCurrencyValue = 0.0;
        mCurrencyRate = 1.0;

        mEliminable = false;
    }

    /**
     * Builds a row in the account's own currency: mCurrency is taken from the account, and
     * mCurrencyValue equals value at rate 1.0. The account must be non-null because its currency
     * is read.
     */
    public Transaction(Calendar dateTime,
                       Account account,
                       BudgetItem budgetItem,
                       Project project,
                       Contractor contractor,
                       Unit unit,
                       Location location,
                       double value,
                       Boolean planned,
                       String note) {
        super();

        setTableName("Transactions");

        mAccount = account;
        mProject = project;
        mContractor = contractor;
        mBudgetItem = budgetItem;
        mUnit = unit;
        mLocation = location;
        mValue = value;

        mDateTime = dateTime;
        mPlanned = planned;
        mNote = note;
        mShortMessageAddress = "";
        mShortMessage = "";

        mTransactionDetails = createTransactionDetails();

        mCurrency = account.getCurrency();
        mCurrencyValue = mValue;
        mCurrencyRate = 1.0;

        mEliminable = false;
    }

    /**
     * Builds a row from parsed data in which both amounts and the rate are supplied. When currency
     * is null, the account's currency is used, so the account must then be non-null.
     */
    public Transaction(Date dateTime,
                       Account account,
                       BudgetItem budgetItem,
                       Project project,
                       Contractor contractor,
                       Unit unit,
                       Location location,
                       double value,
                       double currencyRate,
                       double currencyValue,
                       Currency currency,
                       Boolean planned,
                       String note,
                       String shortMessage,
                       String shortMessageAddress ) {
        super();

        setTableName("Transactions");

        mProject = project;
        mContractor = contractor;
        mBudgetItem = budgetItem;
        mUnit = unit;
        mLocation = location;

        mAccount = account;

        mValue = value;
        mCurrencyValue = currencyValue;

        // The Date's time is copied into a new Calendar, so the caller's Date object is not kept.
        mDateTime = Calendar.getInstance();
        mDateTime.setTime(dateTime);

        mPlanned = planned;
        mNote = note;
        mShortMessage = shortMessage;
        mShortMessageAddress = shortMessageAddress;

        mTransactionDetails = createTransactionDetails();

        if (currency != null)
            mCurrency = currency;
        else
            mCurrency = account.getCurrency();
        mCurrencyRate = currencyRate;

        mEliminable = false;
    }

    /**
     * Private reader used by the mirror constructor to copy the source's address.
     */
    private String getShortMessageAddress() {
        return mShortMessageAddress;
    }

    /**
     * Builds the opposite side of a transfer from sourceTransaction on newAccount. With negative
     * set, both amounts and every detail are negated. With useNamedObjects, the source's project,
     * contractor, budget item, unit and location are copied; otherwise they stay empty.
     */
    public Transaction(DatabaseHelper databaseHelper,
                       Transaction sourceTransaction,
                       Account newAccount,
                       boolean negative,
                       boolean useNamedObjects) {
        super();

        setTableName("Transactions");

        mProject = new Project();
        mContractor = new Contractor(false);
        mBudgetItem = new BudgetItem(false);
        mUnit = new Unit();
        mLocation = new Location(false);
        mCurrency = new Currency();

        if (useNamedObjects) {
            mProject.copyAsNamedObject(sourceTransaction.getProject());
            mContractor.copyAsNamedObject(sourceTransaction.getContractor());
            mBudgetItem.copyAsNamedObject(sourceTransaction.getBudgetItem());
            mUnit.copyAsNamedObject(sourceTransaction.getUnit());
            mLocation.copyAsNamedObject(sourceTransaction.getLocation());
        }

        mAccount = newAccount;
        // The account is loaded before its currency is compared with the source's currencies
        // below.
        fastSelect(newAccount, databaseHelper);
        // When both accounts share a currency, both amounts, the currency and the rate are copied.
        // Otherwise the new row is expressed in the source's transaction currency at rate 1, so
        // mValue equals mCurrencyValue; the last two branches give the same result. Example: a
        // source with currency value 100 at rate 1.1 (value 110), negated onto an account in that
        // transaction currency, gives currency value -100, value -100 and rate 1.
        if (mAccount.getCurrency().equals(sourceTransaction.getAccount().getCurrency())) {
            if (negative) {
                mValue = -sourceTransaction.getValue();
                mCurrencyValue = -sourceTransaction.getCurrencyValue();
            } else {
                mValue = sourceTransaction.getValue();
                mCurrencyValue = sourceTransaction.getCurrencyValue();
            }
            mCurrency.copyAsNamedObject(sourceTransaction.getCurrency());
            mCurrencyRate = sourceTransaction.getCurrencyRate();
        } else if (mAccount.getCurrency().equals(sourceTransaction.getCurrency())) {
            if (negative) {
                mCurrencyValue = -sourceTransaction.getCurrencyValue();
            } else {
                mCurrencyValue = sourceTransaction.getCurrencyValue();
            }
            mCurrency.copyAsNamedObject(sourceTransaction.getCurrency());
            mCurrencyRate = 1;
            mValue = mCurrencyValue;
        } else {
            if (negative) {
                mCurrencyValue = -sourceTransaction.getCurrencyValue();
            } else {
                mCurrencyValue = sourceTransaction.getCurrencyValue();
            }
            mCurrency.copyAsNamedObject(sourceTransaction.getCurrency());
            mCurrencyRate = 1;
            mValue = mCurrencyValue;
        }

        // The Calendar object is taken by reference rather than cloned, so both transactions hold
        // the same instance.
        mDateTime = sourceTransaction.getDateTime();
        mPlanned = sourceTransaction.getPlanned();
        mNote = sourceTransaction.getNote();
        mShortMessage = sourceTransaction.getShortMessage();
        mShortMessageAddress = sourceTransaction.getShortMessageAddress();
        mTransactionDetails = createTransactionDetails();

        // Each source detail is copied with the same sign rule and re-parented to this
        // transaction. The details are new objects, so saving the mirror writes new detail rows.
        BZDetails sourceDetails = sourceTransaction.getDetails(false);
        TransactionDetail sourceDetail;
        TransactionDetail newDetail;
        for (int index = 0; index < sourceDetails.getCount(); index ++) {
            sourceDetail = (TransactionDetail) sourceDetails.getObject(index);

            newDetail = new TransactionDetail(sourceDetail, negative);
            newDetail.setMasterObject(this);
            mTransactionDetails.add(newDetail);
        }
    }

    /**
     * Date part only, in the yyyyMMdd form stored in _Date.
     */
    private String getDateString() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(mDateTime.getTime());
    }

    /**
     * Values for a full insert. _Date holds yyyyMMdd and _Time holds the complete yyyyMMddHHmmss
     * stamp, which is why the time filters in this class compare 14-digit values with BETWEEN.
     */
    @Override
    protected void getContentValues(ContentValues contentValues) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        super.getContentValues(contentValues);

        contentValues.put(mTableName + "_Date", dateFormat.format(mDateTime.getTime()));
        contentValues.put(mTableName + "_Time", timeFormat.format(mDateTime.getTime()));

        if (mExternID != null && !mExternID.isEmpty())
            contentValues.put(mTableName + "_ExternID", mExternID);

        // _ZeroSign is written only for an amount that compares equal to zero (== treats 0.0 and
        // -0.0 alike) and also passes the ViewsHelper.ZERO test. getZeroSign reads it back so that
        // a negative zero survives storage.
        if (mValue == -0.0 && mValue < ViewsHelper.ZERO)
            contentValues.put(mTableName + "_ZeroSign", -1);
        // _HasDetails is set only for single-row saves: 1 when more than one detail carries a
        // value, so two non-empty details give 1 and a single one gives 0.
        if (! hasIDs()) {
            if (getDetails(false).getNonEmptyCount() > 1)
                contentValues.put(mTableName + "_HasDetails", 1);
            else
                contentValues.put(mTableName + "_HasDetails", 0);
        }
    }

    /**
     * True only when the user edited both the date part and the time part, so the whole stamp can
     * be written through content values.
     */
    private boolean dateAndTimeModified() {
        return isUserModifiedField("mDateTime#Date") && isUserModifiedField("mDateTime#Time");
    }

    /**
     * For multi-row edits, rewrites only the edited half of each stored stamp with a single UPDATE
     * over getIDs(). It returns false, leaving the work to getContentValues, for single rows or
     * when both halves changed.
     */
    @Override
    protected boolean updateObjectsComplexFields(DatabaseHelper databaseHelper,
                                                 ContentResolver contentResolver,
                                                 ArrayList<String> modifiedFields) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US);

        if (! hasIDs() || dateAndTimeModified())
            return false;

        String updateString = null;
        String dateTimeString;
        if (modifiedFields.indexOf("mDateTime") != -1) {
            // Date edit: _Date receives the new yyyyMMdd, and _Time becomes the new date followed
            // by the row's own characters from position 9 on, so each row keeps its own time of
            // day.
            if (isUserModifiedField("mDateTime#Date")) {
                dateTimeString = dateFormat.format(mDateTime.getTime());
                updateString = mTableName + "_Date = '" + dateTimeString + "', " +
                        mTableName + "_Time = '" + dateTimeString + "'" +
                        "|| substr(" + mTableName + "_Time, 9, 15)";
            }
            // Time edit: keeps each row's first eight characters (its date) and appends the new
            // HHmmss. At most one of the two branches applies, because the case where both halves
            // changed returned earlier.
            if (isUserModifiedField("mDateTime#Time")) {
                dateTimeString = timeFormat.format(mDateTime.getTime());
                updateString = mTableName + "_Time = substr(" +
                        mTableName + "_Time, 1, 8) || '" + dateTimeString + "'";
            }
        }
        if (updateString != null) {
            String sql = "UPDATE " + mTableName + " SET " + updateString +
                    " WHERE " + mIdFieldName + " IN (" + getIDs()  + ")";

            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            // A failing statement is only logged, and the method then reports false.
            try {
                database.execSQL(sql);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Values for a partial update. Single rows, full stamp edits and all-field saves write _Date
     * and _Time directly, provided the date is among the modified fields. Other multi-row saves
     * drop both columns, because updateObjectsComplexFields rewrites them row by row.
     */
    @Override
    protected void getContentValues(ContentValues contentValues, ArrayList<String> modifiedFieldsList) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        super.getContentValues(contentValues, modifiedFieldsList);

        if (! hasIDs() ||
                dateAndTimeModified() ||
                isAllFieldsModified()) {
            if (modifiedFieldsList.indexOf("mDateTime") != -1 ||
                    isAllFieldsModified()) {
                contentValues.put(mTableName + "_Date",
                        dateFormat.format(mDateTime.getTime()));
                contentValues.put(mTableName + "_Time",
                        timeFormat.format(mDateTime.getTime()));
            }
        } else {
            contentValues.remove(mTableName + "_Date");
            contentValues.remove(mTableName + "_Time");
        }
        // The zero-sign and details flags are written only for single-row saves, as in the full
        // form above.
        if (! hasIDs()) {
            if (mValue == -0.0 && mValue < ViewsHelper.ZERO)
                contentValues.put(mTableName + "_ZeroSign", -1);
        }

        if (! hasIDs()) {
            if (getDetails(false).getNonEmptyCount() > 1)
                contentValues.put(mTableName + "_HasDetails", 1);
            else
                contentValues.put(mTableName + "_HasDetails", 0);
        }
    }

    /**
     * Fills the editor's field list for one screen kind. "edit" lists every field, "editObjects"
     * the subset edited across several rows, and "transfer" the analytic fields edited for a
     * partner in ObjectEditorDialog. Any other ID leaves the map empty, because it is cleared
     * first.
     */
    @Override
    protected void initFields(Context context,
                              String activityID,
                              LinkedHashMap<String, String> fieldsPrefs) {
        fieldsPrefs.clear();

        if (activityID.equals("edit")) {
            fieldsPrefs.put("mDateTime", context.getString(R.string.datetime));
            fieldsPrefs.put("mCurrencyValue", context.getString(R.string.transaction_currency_value));
            fieldsPrefs.put("mNote", context.getString(R.string.note));

            fieldsPrefs.put("mAccount", context.getString(R.string.bz_account));
            fieldsPrefs.put("mConnectedAccount", context.getString(R.string.bz_connected_transaction));

            fieldsPrefs.put("mBudgetItem", context.getString(R.string.bz_budget_item));
            fieldsPrefs.put("mContractor", context.getString(R.string.bz_contractor));
            fieldsPrefs.put("mProject", context.getString(R.string.bz_project));
            fieldsPrefs.put("mUnit", context.getString(R.string.bz_unit));
            fieldsPrefs.put("mLocation", context.getString(R.string.bz_location));
            fieldsPrefs.put("mCurrency", context.getString(R.string.transaction_currency));
            fieldsPrefs.put("mValue", context.getString(R.string.transaction_value));
            fieldsPrefs.put("mCurrencyRate", context.getString(R.string.transaction_currency_rate));

            fieldsPrefs.put("mPlanned", context.getString(R.string.transaction_planned));

            fieldsPrefs.put("mShortMessageAddress", context.getString(R.string.bz_exchange_rates_source_address));
            fieldsPrefs.put("mShortMessage", context.getString(R.string.transaction_short_message));
        } else if (activityID.equals("editObjects")) {
            fieldsPrefs.put("mDateTime", context.getString(R.string.datetime));
            fieldsPrefs.put("mNote", context.getString(R.string.note));

            fieldsPrefs.put("mAccount", context.getString(R.string.bz_account));

            fieldsPrefs.put("mBudgetItem", context.getString(R.string.bz_budget_item));
            fieldsPrefs.put("mContractor", context.getString(R.string.bz_contractor));
            fieldsPrefs.put("mProject", context.getString(R.string.bz_project));
            fieldsPrefs.put("mUnit", context.getString(R.string.bz_unit));
            fieldsPrefs.put("mLocation", context.getString(R.string.bz_location));

            fieldsPrefs.put("mPlanned", context.getString(R.string.transaction_planned));
        } else if (activityID.equals("transfer")) {
            fieldsPrefs.put("mDateTime", context.getString(R.string.datetime));
            fieldsPrefs.put("mNote", context.getString(R.string.note));

            fieldsPrefs.put("mBudgetItem", context.getString(R.string.bz_budget_item));
            fieldsPrefs.put("mContractor", context.getString(R.string.bz_contractor));
            fieldsPrefs.put("mProject", context.getString(R.string.bz_project));
            fieldsPrefs.put("mUnit", context.getString(R.string.bz_unit));
            fieldsPrefs.put("mLocation", context.getString(R.string.bz_location));
        }
    }

    /**
     * Only mDateTime has a filter column, the full _Time stamp; every other key yields an empty
     * string.
     */
    @Override
    public String getDBFiltersFieldName(String fieldKey) {
        String dbFieldName = "";

        if (fieldKey.equals("mDateTime"))
            dbFieldName = getTableName() + "_Time";
        return dbFieldName;
    }

    /**
     * mName is removed because the name is computed from the amounts and never stored.
     * PermanentTransactions_ID is mapped here only when mPermanentTransaction exists; otherwise
     * initDBReadOnlyFieldsMap maps it read-only, so the column is never mapped twice.
     */
    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> databaseFields) {
        super.initDBFieldsMap(databaseFields);

        databaseFields.remove("mName");
        databaseFields.put("mDateTime", mTableName + "_Time");
        databaseFields.put("mAccount", "Accounts_ID");
        databaseFields.put("mBudgetItem", "BudgetItems_ID");
        databaseFields.put("mProject", "Projects_ID");
        databaseFields.put("mContractor", "Contractors_ID");
        databaseFields.put("mUnit", "Units_ID");
        databaseFields.put("mLocation", "Locations_ID");
        databaseFields.put("mCurrency", "Currencies_ID");
        databaseFields.put("mValue", mTableName + "_Value");
        databaseFields.put("mCurrencyValue", mTableName + "_CurrencyValue");
        databaseFields.put("mCurrencyRate", mTableName + "_CurrencyRate");
        databaseFields.put("mPlanned", mTableName + "_Planned");
        databaseFields.put("mNote", mTableName + "_Note");

        databaseFields.put("mShortMessageAddress", mTableName + "_ShortMessageAddress");
        databaseFields.put("mShortMessage", mTableName + "_ShortMessage");

        if (mPermanentTransaction != null)
            databaseFields.put("mPermanentTransaction", "PermanentTransactions_ID");
    }

    /**
     * These fields come from aliases produced by getSelectQuery(long) and are read but never
     * written back.
     */
    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> databaseFields) {
        super.initDBReadOnlyFieldsMap(databaseFields);

        databaseFields.put("mEliminable", mTableName + "_Eliminable");
        databaseFields.put("mConnectedAccount", "ConnectedAccounts_ID");
        databaseFields.put("mConnectedTransactionsID", "ConnectedTransactions_ID");

        if (mPermanentTransaction == null)
            databaseFields.put("mPermanentTransactionsId", "PermanentTransactions_ID");
    }

    /**
     * Reads one TransactionDetails row shaped like a transaction row. The detail's UUID, currency
     * value, project, budget item and unit replace the master's; the value is recomputed as the
     * detail's currency value × the master's rate; and an empty detail note falls back to the
     * master note. Example: a detail of 40 at rate 1.5 reads as value 60.
     */
    private String getSelectQueryForDetail(long id) {
        StringBuilder query = new StringBuilder();

        query.append("SELECT ");
        query.append(" TD.TransactionDetails_UUID AS Transactions_UUID, ");
        query.append(" T.Transactions_ID, ");
        query.append(" T.Transactions_Date, ");
        // Pads a 4- or 5-character _Time with leading zeros to six characters, so 93000 becomes
        // 093000; longer values pass through unchanged.
        query.append("CASE  ");
        query.append("\tWHEN length(T.Transactions_Time) = 4  ");
        query.append("\tTHEN '00' || T.Transactions_Time  ");
        query.append("\tWHEN length(T.Transactions_Time) = 5  ");
        query.append("\tTHEN '0' || T.Transactions_Time  ");
        query.append("\tELSE T.Transactions_Time  ");
        query.append("END AS Transactions_Time, ");
        query.append(" CASE WHEN TD.TransactionDetails_Note = '' ");
        query.append("\t\tTHEN T.Transactions_Note ");
        query.append("\t\tELSE TD.TransactionDetails_Note ");
        query.append(" END AS Transactions_Note, ");
        query.append(" T.Transactions_ShortMessage, ");
        query.append(" T.Transactions_Planned, ");
        query.append(" T.Accounts_ID, ");
        query.append(" TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate AS Transactions_Value, ");
        query.append(" TD.TransactionDetails_CurrencyValue AS Transactions_CurrencyValue, ");
        query.append(" T.Transactions_CurrencyRate, ");
        query.append(" TD.Projects_ID, ");
        query.append(" T.Contractors_ID, ");
        query.append(" TD.BudgetItems_ID, ");
        query.append(" TD.Units_ID, ");
        query.append(" T.Locations_ID, ");
        query.append(" T.Currencies_ID, ");
        query.append(" T.PermanentTransactions_ID, ");
        query.append(" 0 AS Transactions_Eliminable, ");
        query.append(" 0 AS Transactions_Total ");

        query.append("FROM Transactions T ");
        query.append( "\t\tJOIN TransactionDetails TD \n" +
                "\t\t\tON (TD.Transactions_ID = T.Transactions_ID) ");
        query.append(" WHERE ");
        query.append(" TD.TransactionDetails_ID = ");
        query.append(id);

        return query.toString();
    }

    /**
     * Reads one transaction by ID, or one detail when mSelectDetail is set, and adds the partner's
     * transaction and account IDs.
     */
    @Override
    protected String getSelectQuery(long id) {
        StringBuilder query = new StringBuilder();

        if (mSelectDetail) {
            query.append(getSelectQueryForDetail(id));
        } else {
            query.append("SELECT ");
            query.append(" T.Transactions_ID, ");
            query.append(" T.Transactions_UUID, ");
            query.append(" T.Transactions_Date, ");
            query.append("CASE  ");
            query.append("\tWHEN length(T.Transactions_Time) = 4  ");
            query.append("\tTHEN '00' || T.Transactions_Time  ");
            query.append("\tWHEN length(T.Transactions_Time) = 5  ");
            query.append("\tTHEN '0' || T.Transactions_Time  ");
            query.append("\tELSE T.Transactions_Time  ");
            query.append("END AS Transactions_Time, ");
            query.append(" T.Transactions_Value, ");
            query.append(" T.Transactions_Note, ");
            query.append(" T.Transactions_ShortMessageAddress, ");
            query.append(" T.Transactions_ShortMessage, ");
            query.append(" T.Transactions_Planned, ");
            query.append(" T.Accounts_ID, ");
            query.append(" T.Projects_ID, ");
            query.append(" T.Contractors_ID, ");
            query.append(" T.BudgetItems_ID, ");
            query.append(" T.Units_ID, ");
            query.append(" T.Locations_ID, ");
            query.append(" T.Currencies_ID, ");
            query.append(" T.Transactions_CurrencyValue, ");
            query.append(" T.Transactions_CurrencyRate, ");
            query.append(" T.PermanentTransactions_ID, ");
            // The two LEFT JOINs find the link row in which this transaction is either the start
            // or the end, and then the other transaction of that link. The <> condition stops the
            // row from matching itself. Without a link, both aliases are NULL.
            query.append(" T2.Transactions_ID \n" +
                    "\tAS ConnectedTransactions_ID, ");
            query.append(" T2.Accounts_ID \n" +
                    "\t\tAS ConnectedAccounts_ID, ");
            // Eliminable and Total are returned as constants so the column layout matches the list
            // queries; getTotal computes the real running total.
            query.append(" 0 AS Transactions_Eliminable, ");
            query.append(" 0 AS Transactions_Total ");

            query.append("FROM Transactions T \n");
            query.append("\tLEFT JOIN ConnectedTransactions CT \n");
            query.append("\t\tON CT.StartTransactions_ID = T.Transactions_ID \n" +
                    "\t\t\tOR CT.EndTransactions_ID = T.Transactions_ID \n");
            query.append("\tLEFT JOIN Transactions T2 \n" +
                    "\t\tON T.Transactions_ID <> T2.Transactions_ID" +
                    "\t\t\tAND\t\t\t\t" +
                    "( CT.StartTransactions_ID = T2.Transactions_ID \n");
            query.append( "\t\t\t\t\tOR CT.EndTransactions_ID = T2.Transactions_ID \n");
            query.append( "\t\t\t\t) ");
            query.append(" WHERE ");
            query.append("T.");
            query.append(mIdFieldName);
            query.append(" = ");
            query.append(id);
        }

        return query.toString();
    }

    /**
     * The where argument is placed inside IN (...), so it must be a comma-separated ID list or a
     * subquery returning IDs. Each name reads as currency value, currency name and account name,
     * for example "-25 EUR, Wallet", and rows are ordered newest first.
     */
    @Override
    protected String getSelectQuery(String where) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT T.Transactions_ID");
        query.append( ", ");
        query.append("      T.Transactions_Time, " +
                "       T.Transactions_CurrencyValue \n" +
                "\t\t\t|| ' ' \n" +
                "\t\t\t|| C.Currencies_Name" +
                "\t\t\t|| ', ' \n" +
                "\t\t\t|| A.Accounts_Name AS Transactions_Name ");
        query.append( "FROM Transactions T \n" +
                "\tJOIN Accounts A ON (T.Accounts_ID = A.Accounts_ID) \n" +
                "\tJOIN Currencies C ON (T.Currencies_ID = C.Currencies_ID) ");
        query.append(" WHERE T.Transactions_ID");
        query.append( " IN (");
        query.append(where);
        query.append(") ");
        query.append("ORDER BY T.Transactions_Time DESC");
        return query.toString();
    }

    /**
     * Returns the stored _ZeroSign for getID(), or 1 when the cursor is null or has no row.
     * Callers treat a negative result as a zero amount that belongs on the negative side.
     */
    private int getZeroSign(DatabaseHelper databaseHelper) {
        int result = 1;
        String query = "SELECT T.Transactions_ZeroSign \n" +
                "  FROM Transactions T \n" +
                " WHERE T.Transactions_ID = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    /**
     * Name of the permanent-transaction type behind the given ID, or an empty string when no row
     * joins.
     */
    public String getPermanentTransactionCaption(DatabaseHelper databaseHelper, long id) {
        String result = "";
        String query = "SELECT PTS.PermanentTypes_Name \n" +
                "  FROM PermanentTransactions PT \n" +
                "       JOIN PermanentTypes PTS " +
                "ON (PTS.PermanentTypes_ID = PT.PermanentTypes_ID) \n" +
                "WHERE PT.PermanentTransactions_ID = " + id;
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    /**
     * Account name looked up from the stored row rather than from mAccount, so it reflects the
     * saved state; empty when the row is missing.
     */
    public String getAccountCaption(DatabaseHelper databaseHelper) {
        String result = "";
        String query = "SELECT A.Accounts_Name \n" +
                "  FROM " + getTableName() + " T \n" +
                "       JOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) \n" +
                "WHERE T." + getIdFieldName() + " = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    /**
     * Currency name of the saved row, or an empty string. getLongName uses it so that unsaved
     * edits do not change the displayed name.
     */
    public String getCurrencyCaption(DatabaseHelper databaseHelper) {
        String result = "";
        String query = "SELECT C.Currencies_Name \n" +
                "  FROM " + getTableName() + " T \n" +
                "       JOIN Currencies C ON (C.Currencies_ID = T.Currencies_ID) \n" +
                "WHERE T." + getIdFieldName() + " = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    /**
     * Parses the stored stamp with the helper's format. A missing row and an unparsable value both
     * fall back to the current time, so the result is never null.
     */
    public Date getDateTime(DatabaseHelper databaseHelper) {
        Date result = null;
        String query = "SELECT T." + getTableName() + "_Time \n" +
                "  FROM " + getTableName() + " T \n" +
                "WHERE T." + getIdFieldName() + " = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String timeStr = cursor.getString(0);
                try {
                    result = databaseHelper.getDatabaseDateTimeFormat().parse(timeStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                    result = new Date();
                }
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
        return (result == null) ? new Date() : result;
    }

    /**
     * Stored rate, or 0.0 when the row is missing.
     */
    public double getCurrencyRate(DatabaseHelper databaseHelper) {
        double result = 0.0;
        String query = "SELECT T." + getTableName() + "_CurrencyRate \n" +
                "  FROM " + getTableName() + " T \n" +
                "WHERE T." + getIdFieldName() + " = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getDouble(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    /**
     * Stored currency ID, or 0 when the row is missing.
     */
    public long getCurrencyID(DatabaseHelper databaseHelper) {
        long result = 0;
        String query = "SELECT T.Currencies_ID \n" +
                "  FROM " + getTableName() + " T \n" +
                "WHERE T." + getIdFieldName() + " = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    /**
     * Stored currency amount, or 0.0 when the row is missing.
     */
    public double getCurrencyValue(DatabaseHelper databaseHelper) {
        double result = 0.0;
        String query = "SELECT T." + getTableName() + "_CurrencyValue \n" +
                "  FROM " + getTableName() + " T \n" +
                "WHERE T." + getIdFieldName() + " = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getDouble(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    /**
     * Returns the same currency name as getCurrencyCaption, by the same join.
     */
    public String getCurrency(DatabaseHelper databaseHelper) {
        String result = "";
        String query = "SELECT C.Currencies_Name \n" +
                "  FROM " + getTableName() + " T \n" +
                "   JOIN Currencies C ON(T.Currencies_ID = C.Currencies_ID) \n" +
                "WHERE T." + getIdFieldName() + " = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    /**
     * Builds "start‣end" or "end‣start" from the link row: the start account comes first only when
     * the start transaction's amount is negative. It returns an empty string when no link exists.
     */
    public String getConnectedAccountsCaption(DatabaseHelper databaseHelper) {
        String result = "";
        String query = "SELECT CASE \n" +
                "           WHEN TS.Transactions_CurrencyValue < 0 \n" +
                "           THEN ACS.Accounts_Name || '" + CHAIN_DIRECTION_RIGHT + "' || ACE.Accounts_Name \n" +
                "           ELSE ACE.Accounts_Name || '" + CHAIN_DIRECTION_RIGHT + "' || ACS.Accounts_Name \n" +
                "       END AS ConnectedTransactions_Name \n" +
                "  FROM ConnectedTransactions CT \n" +
                "   JOIN Transactions TS " +
                "ON CT.StartTransactions_ID = TS.Transactions_ID \n" +
                "   JOIN Transactions TE " +
                "ON CT.EndTransactions_ID = TE.Transactions_ID \n" +
                "   JOIN Accounts ACS " +
                "ON TS.Accounts_ID = ACS.Accounts_ID \n" +
                "   JOIN Accounts ACE " +
                "ON TE.Accounts_ID = ACE.Accounts_ID \n" +
                "WHERE CT.StartTransactions_ID = " + getID() + " \n" +
                "\t\tOR CT.EndTransactions_ID = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    /**
     * ID of the ConnectedTransactions row that involves this transaction, or -1. This is the
     * link's own ID, not the partner's Transactions_ID.
     */
    public long getConnectedTransactionId(DatabaseHelper databaseHelper) {
        long result = -1;
        String query = "SELECT CT.ConnectedTransactions_ID \n" +
                "  FROM ConnectedTransactions CT \n" +
                "WHERE CT.StartTransactions_ID = " + getID() + " \n" +
                "\t\tOR CT.EndTransactions_ID = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    /**
     * Transfer icon when a link row exists, otherwise an empty string.
     */
    private String getTransferIcon(DatabaseHelper databaseHelper) {
        if (getConnectedTransactionId(databaseHelper) > 0) {
            return Transactions.ICON_TRANSFER;
        } else
            return "";
    }

    /**
     * Looks for an unplanned row whose message contains shortMessage, with its time inside the
     * inclusive range. It returns true only when that row's ID is above 0.
     */
    public boolean existsShortMessage(DatabaseHelper databaseHelper,
                                      long dateInMillis1,
                                      long dateInMillis2,
                                      String shortMessage) {
        long result = -1;
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        Date dateTime1 = new Date(dateInMillis1);
        Date dateTime2 = new Date(dateInMillis2);

        // quotes are doubled to keep the message inside the SQL literal
        String escapedMessage = shortMessage == null ? null : shortMessage.replace("'", "''");

        String query = "SELECT T.Transactions_ID \n" +
                "  FROM Transactions T \n" +
                " WHERE T.Transactions_ShortMessage LIKE '%" +
                escapedMessage + "%' \n" +
                "   AND T.Transactions_Planned = 0 \n" +
                "   AND T.Transactions_Time BETWEEN " +
                timeFormat.format(dateTime1) + " AND " + timeFormat.format(dateTime2);
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }

        return (result > 0);
    }

    /**
     * Duplicate check: true as soon as any unplanned row has exactly this currency value, account
     * and note, with its time inside the inclusive range. The millisecond longs are passed
     * straight to format, which accepts numbers as times.
     */
    public boolean existsTransaction(DatabaseHelper databaseHelper,
                                     long dateInMillis1,
                                     long dateInMillis2,
                                     long accountId,
                                     double value,
                                     String note) {
        boolean result;
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        // quotes are doubled to keep the note inside the SQL literal
        String escapedNote = note == null ? null : note.replace("'", "''");

        String query = "SELECT T.Transactions_ID \n" +
                "  FROM Transactions T \n" +
                " WHERE T.Transactions_CurrencyValue = " + value +
                "   AND T.Transactions_Planned = 0 \n" +
                "   AND T.Accounts_ID = " + accountId +
                "   AND T.Transactions_Time BETWEEN " +
                timeFormat.format(dateInMillis1) + " AND " + timeFormat.format(dateInMillis2) +
                "   AND T.Transactions_Note = '" + escapedNote + "'";
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            result = cursor.moveToFirst();

            cursor.close();

            closeDatabase(databaseHelper);
        } else
            result = false;
        return result;
    }

    /**
     * The where argument is raw SQL and must be a complete condition on alias T. The amount window
     * runs from value to 5% above it on either sign, so value 100 accepts 100 to 105 and -105 to
     * -100. A positive value is expected; for a negative one the lower bound exceeds the upper and
     * no row qualifies.
     */
    public long getNearestTransaction(DatabaseHelper databaseHelper,
                                      long dateInMillis1,
                                      long dateInMillis2,
                                      String where,
                                      double value) {
        long result = -1;
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        Date dateTime1 = new Date(dateInMillis1);
        Date dateTime2 = new Date(dateInMillis2);

        String timeFrom = timeFormat.format(dateTime1);
        String timeTo = timeFormat.format(dateTime2);
        double maxValue = 1.05 * value;

        String query = "SELECT T.Transactions_ID, \n" +
                "       T.Transactions_CurrencyValue \n" +
                "  FROM Transactions T \n" +
                " WHERE " + where + " \n" +
                "   AND T.Transactions_Planned = 0 \n" +
                "   AND T.Transactions_Time BETWEEN " +
                timeFrom + " AND " + timeTo + " \n" +
                "   AND (" +
                "         (T.Transactions_CurrencyValue >= " + value +
                "          AND T.Transactions_CurrencyValue <= " + (maxValue) + " \n" +
                "         )" + " \n" +
                "        OR " + " \n" +
                "         (- T.Transactions_CurrencyValue >= " + value +
                "          AND - T.Transactions_CurrencyValue <= " + (maxValue) + " \n" +
                "         )" +
                "       ) \n" +
                "ORDER BY " +
                "        T.Transactions_Time DESC," +
                "       T.Transactions_ID DESC";

        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long transactionsID;
                double rowValue;

                // Rows arrive newest first, so the first row that matches exactly or through
                // isValueContainsComission is the nearest one.
                do {
                    transactionsID = cursor.getLong(0);
                    rowValue = cursor.getDouble(1);
                    // The absolute amount is compared, matching the two-sided window in the query.
                    if (rowValue < 0)
                        rowValue = - rowValue;
                    if (rowValue == value || SimpleMoneyParser.isValueContainsComission(value, rowValue)) {
                        result = transactionsID;
                        break;
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }

        return result;
    }

    /**
     * Searches the 96 hours before this transaction.
     */
    public long findConnectedTransactionsIdForUnconnected(DatabaseHelper databaseHelper) {
        return findConnectedTransactionsIdForUnconnected(databaseHelper,
                96);
    }

    /**
     * Finds the newest transaction that could be the other side of this one but has no link yet,
     * or -1. Candidates lie in [this time minus maxHoursShift hours, this time].
     */
    public long findConnectedTransactionsIdForUnconnected(DatabaseHelper databaseHelper,
                                                          int maxHoursShift) {
        long result = -1;
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        // 96 hours give 345,600,000 ms. The 1000L factor turns the final multiplication into long
        // arithmetic.
        Date startTime = new Date(mDateTime.getTimeInMillis() - maxHoursShift * 60 * 60 * 1000L);
        String timeFrom = timeFormat.format(startTime);
        String timeTo = timeFormat.format(mDateTime.getTime());

        // The join against this row (TS) requires the same planned flag, the exactly negated
        // currency amount, the same currency and a different account. The LEFT JOIN with IS NULL
        // keeps only candidates that are not in any link.
        String query = "SELECT T.Transactions_ID \n" +
                "  FROM Transactions T \n" +
                "  \tJOIN Transactions TS \n" +
                "\t\t\tON TS.Transactions_Planned = T.Transactions_Planned" +
                "\t\t\t\tAND TS.Transactions_CurrencyValue = - T.Transactions_CurrencyValue" +
                "\t\t\t\tAND TS.Currencies_ID = T.Currencies_ID" +
                "\t\t\t\tAND TS.Accounts_ID <> T.Accounts_ID" +
                "\t\t\t\tAND TS.Transactions_ID = " + getID() + " " +
                " \t" +
                "LEFT JOIN ConnectedTransactions CT \n" +
                "\t\t\tON CT.StartTransactions_ID = T.Transactions_ID" +
                "\t\t\t\tOR CT.EndTransactions_ID = T.Transactions_ID" +
                " WHERE CT.ConnectedTransactions_ID IS NULL " +
                "  AND T.Transactions_Time BETWEEN " +
                timeFrom + " AND " + timeTo +
                " ORDER BY " +
                "        T.Transactions_Time DESC," +
                "       T.Transactions_ID DESC";

        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }

        return result;
    }

    /**
     * Finds the newest unplanned row within the 12 hours before dateTime whose negated currency
     * amount equals value. The row must be on another account in the same currency, have a
     * non-empty message, and have no chain arrow in its note; -1 when none. The window is 60 × 60
     * × 12 × 1000 = 43,200,000 ms, which still fits an int.
     */
    public long findConnectedTransactionsId(DatabaseHelper databaseHelper,
                                            Date dateTime,
                                            long accountId,
                                            long currencyId,
                                            double value) {
        long result = -1;
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        Date startTime = new Date(dateTime.getTime() - 60 * 60 * 12 * 1000);
        String timeFrom = timeFormat.format(startTime);
        String timeTo = timeFormat.format(dateTime);

        String query = "SELECT T.Transactions_ID \n" +
                "  FROM Transactions T \n" +
                " WHERE T.Transactions_Planned = 0 \n" +
                "   AND T.Transactions_Time BETWEEN " +
                timeFrom + " AND " + timeTo +
                "   AND - T.Transactions_CurrencyValue = " + value +
                "   AND T.Transactions_Note NOT LIKE '%" + Transaction.CHAIN_DIRECTION_RIGHT +"%' \n" +
                "   AND T.Accounts_ID <> " + accountId +
                "   AND T.Currencies_ID = " + currencyId +
                "   AND T.Transactions_ShortMessage <> '' ORDER BY " +
                "        T.Transactions_Time DESC," +
                "       T.Transactions_ID DESC";

        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }

        return result;
    }

    /**
     * Always returns 0.0 without touching the database.
     */
    public Double getTotalStub(DatabaseHelper databaseHelper) {
        return 0.0;
    }

    /**
     * Running balance of this row's account up to and including this row's time. Rows dated up to
     * the current local time count only when unplanned, and later rows only when planned. The
     * current time is built as an integer yyyyMMddHHmmss so it compares with _Time. The result is
     * null only when the cursor is null or empty.
     */
    public Double getTotal(DatabaseHelper databaseHelper) {
        Double result = null;
        String query = " SELECT SUM(T2.Transactions_Value)" +
                "\tFROM Transactions T2 \n" +
                "  \t\tJOIN \n" +
                "     \t\t(" +
                " SELECT \n" +
                "       \t\t\tCAST ( strftime( '%Y%m%d%H%M%S', 'now', 'localtime' ) " +
                " AS INTEGER) AS CurrentTime " +
                "  " +
                " \t\t\t) AS Dates ON (1 = 1) " +
                "        JOIN Transactions T \n" +
                "\t\t\tON T2.Accounts_ID = T.Accounts_ID \n" +
                "\t\t\t\tAND T2.Transactions_Time <= T.Transactions_Time" +
                "\t\t\t\tAND T2.Transactions_Planned = " +
                "\t\t\t\t\tCASE WHEN T2.Transactions_Time <= Dates.CurrentTime" +
                "\t\t\t\t\t\tTHEN 0 " +
                "\t\t\t\t\t\tELSE 1 " +
                "\t\t\t\t\tEND " +
                "WHERE T.Transactions_ID = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getDouble(0);
            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    /**
     * Counts the distinct days with any transaction between the two dates, both ends included.
     */
    public int getUsageDaysCount(DatabaseHelper databaseHelper,
                                 Date startDate,
                                 Date endDate) {
        int result = 0;

        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String query = "SELECT COUNT(DISTINCT T.Transactions_Date) \n" +
                "  FROM Transactions T \n" +
                " WHERE T.Transactions_Date BETWEEN " +
                f.format(startDate) + " AND " + f.format(endDate);
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
            cursor.close();

            closeDatabase(databaseHelper);
        }
        return result;
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new TransactionIndexes();
    }

    /**
     * Resolves column positions once per index cache. getColumnIndex returns -1 for absent
     * columns, so one cache serves both the lean list queries and the richer ones, and readers
     * that may meet absent columns test the index before use.
     */
    @Override
    public void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes indexes) {
        super.setCacheForColumnsIndexes(cursor, indexes);

        if (! indexes.getInitialized()) {
            TransactionIndexes transactionIndexes = (TransactionIndexes) indexes;

            transactionIndexes.Time = cursor.getColumnIndex(mTableName + "_Time");
            transactionIndexes.Value = cursor.getColumnIndex(mTableName + "_Value");
            transactionIndexes.Planned = cursor.getColumnIndex(mTableName + "_Planned");
            transactionIndexes.CurrencyValue = cursor.getColumnIndex(mTableName + "_CurrencyValue");
            transactionIndexes.CurrencyRate = cursor.getColumnIndex(mTableName + "_CurrencyRate");
            transactionIndexes.Total = cursor.getColumnIndex(mTableName + "_Total");
            transactionIndexes.Eliminable = cursor.getColumnIndex(mTableName + "_Eliminable");
            transactionIndexes.Project = cursor.getColumnIndex("Projects_ID");
            transactionIndexes.Contractor = cursor.getColumnIndex("Contractors_ID");
            transactionIndexes.BudgetItem = cursor.getColumnIndex("BudgetItems_ID");
            transactionIndexes.Unit = cursor.getColumnIndex("Units_ID");
            transactionIndexes.ProjectName = cursor.getColumnIndex("Projects_Name");
            transactionIndexes.ContractorName = cursor.getColumnIndex("Contractors_Name");
            transactionIndexes.BudgetItemName = cursor.getColumnIndex("BudgetItems_Name");
            transactionIndexes.UnitName = cursor.getColumnIndex("Units_Name");
            transactionIndexes.Note = cursor.getColumnIndex(mTableName + "_Note");

            transactionIndexes.ProjectIsHidden = cursor.getColumnIndex("Projects_IsHidden");
            transactionIndexes.ContractorIsHidden = cursor.getColumnIndex("Contractors_IsHidden");
            transactionIndexes.BudgetItemIsHidden = cursor.getColumnIndex("BudgetItems_IsHidden");
            transactionIndexes.UnitIsHidden = cursor.getColumnIndex("Units_IsHidden");

            transactionIndexes.Account = cursor.getColumnIndex("Accounts_ID");
            transactionIndexes.AccountName = cursor.getColumnIndex("Accounts_Name");
            transactionIndexes.CurrencyName = cursor.getColumnIndex("Currencies_Name");

            transactionIndexes.AccountCurrencyName = cursor.getColumnIndex("AccountCurrencies_Name");
            transactionIndexes.AccountIcon = cursor.getColumnIndex("AccountIcon");
            transactionIndexes.AccountIconColor = cursor.getColumnIndex("AccountIconColor");

            transactionIndexes.PermanentTransactionsId =
                    cursor.getColumnIndex("PermanentTransactions_ID");
            transactionIndexes.TransactionDetailsId =
                    cursor.getColumnIndex("TransactionDetails_ID");
            transactionIndexes.ConnectedTransactionsId =
                    cursor.getColumnIndex("ConnectedTransactions_ID");

            transactionIndexes.IsForeign = cursor.getColumnIndex("IsForeign");
            transactionIndexes.NodeName = cursor.getColumnIndex("Nodes_Name");
            transactionIndexes.Node = cursor.getColumnIndex("Nodes_ID");

        }
    }

    /**
     * After the parent fills mName, it is prefixed with the formatted currency amount.
     */
    @Override
    public void setAsNamedObjectFromResultSet(Cursor cursor,
                                              DatabaseHelper databaseHelper) {
        super.setAsNamedObjectFromResultSet(cursor, databaseHelper);
        TransactionIndexes transactionIndexes =
                (TransactionIndexes)getCursorColumnsIndexes();
        if (transactionIndexes.CurrencyValue >= 0)
            mCurrencyValue = cursor.getDouble(transactionIndexes.CurrencyValue);
        mName = getMoneyFormat(databaseHelper.getContext()).format(mCurrencyValue).concat(" ").concat(mName);
    }

    /**
     * Fills only what a list row needs, by cached index. Planned and Eliminable are stored as
     * integers, and any non-zero value counts as true. The optional columns are read only when
     * their index is above 0.
     */
    @Override
    public void setAsListedObjectFromResultSet(Cursor cursor) {
        TransactionIndexes transactionIndexes =
                (TransactionIndexes)getCursorColumnsIndexes();

        setID(cursor.getLong(transactionIndexes.ID));
        setIconFromResultSet(cursor);

        mValue = cursor.getDouble(transactionIndexes.Value);
        mPlanned = 0 != cursor.getLong(transactionIndexes.Planned);

        mCurrencyValue = cursor.getDouble(transactionIndexes.CurrencyValue);

        mCurrencyRate = cursor.getDouble(transactionIndexes.CurrencyRate);

        mNote = cursor.getString(transactionIndexes.Note);

        mEliminable = 0 != cursor.getLong(transactionIndexes.Eliminable);

        if (transactionIndexes.ConnectedTransactionsId > 0)
            mConnectedTransactionsID = cursor.getLong(transactionIndexes.ConnectedTransactionsId);

        if (transactionIndexes.IsForeign > 0)
            mIsForeign = 0 != cursor.getLong(transactionIndexes.IsForeign);

        mListedTransaction = new ListedTransaction(cursor, transactionIndexes);
    }

    /**
     * Fallback format used when no helper is available to supply its own.
     */
    private SimpleDateFormat getDatabaseDateTimeFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    /**
     * Adds the link ID and the parsed date to the parent's field reading.
     */
    @Override
    public void setObjectFromResultSet(Cursor cursor,
                                       DatabaseHelper databaseHelper,
                                       Boolean nested) {
        super.setObjectFromResultSet(cursor, databaseHelper, nested);

        TransactionIndexes transactionIndexes =
                (TransactionIndexes)getCursorColumnsIndexes();

        // Filled only while still 0, so a non-zero ID is not overwritten by later reads.
        if (mPermanentTransactionsId == 0 &&
                transactionIndexes.PermanentTransactionsId != -1)
            mPermanentTransactionsId = cursor.getLong(transactionIndexes.PermanentTransactionsId);

        // On a parse failure, dateTime keeps the current time set above, so mDateTime becomes now
        // rather than staying stale.
        if (transactionIndexes.Time != -1) {
            String time = cursor.getString(transactionIndexes.Time);
            Date dateTime = new Date();
            try {
                if (databaseHelper != null)
                    dateTime = databaseHelper.getDatabaseDateTimeFormat().parse(time);
                else
                    dateTime = getDatabaseDateTimeFormat().parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mDateTime.setTime(dateTime);
        }
    }

    /**
     * Mirrors an amount entered on only one side. If mValue changed while mCurrencyValue is 0, the
     * currency amount copies it (50 gives 50), and the reverse applies too; the copied field is
     * marked modified so it is saved as well.
     */
    protected void beforeInsertORUpdate(ArrayList<String> modifiedFields) {
        if (modifiedFields != null) {
            if (modifiedFields.contains("mValue") && mCurrencyValue == 0.0 && mValue != 0.0) {
                mCurrencyValue = mValue;
                modifiedFields.add("mCurrencyValue");
            }
            if (modifiedFields.contains("mCurrencyValue") && mValue == 0.0 && mCurrencyValue != 0.0) {
                mValue = mCurrencyValue;
                modifiedFields.add("mValue");
            }
        }

        // Runs on every save path, with or without a modified list, so the first detail matches
        // the master before the details are written.
        synchronizeFirstDetailWithMaster();
    }

    /**
     * Both save hooks lead to the shared form above; neither uses the database arguments.
     */
    @Override
    protected void beforeInsertORUpdate(SQLiteDatabase database,
                                        ArrayList<String> modifiedFields) {
        beforeInsertORUpdate(modifiedFields);
    }

    @Override
    protected void beforeInsertORUpdate(DatabaseHelper databaseHelper,
                                        ContentResolver contentResolver,
                                        ArrayList<String> modifiedFields) {
        beforeInsertORUpdate(modifiedFields);
    }

    /**
     * Loads the account with this ID into the existing mAccount object.
     */
    public void setAccountID(DatabaseHelper databaseHelper, long id) {
        mAccount.selectID(databaseHelper, id);
    }

    /**
     * Appends the name of a non-empty object, with the separator only when the summary already has
     * text; objects with empty names are skipped.
     */
    private void addObjectSummary(Context context, StringBuilder summary, BZNamedObject object, String separator) {
        String value;
        if (object != null && ! object.isEmpty()) {
            value = object.getName(context);
            if (! value.isEmpty()) {
                if (summary.length() > 0)
                    summary.append(separator);
                summary.append(value);
            }
        }
    }

    /**
     * Builds "amount currency, account, contractor, budget item, project, unit, location", leaving
     * out empty parts.
     */
    public String getNotificationSummary(Context context) {
        StringBuilder summary = new StringBuilder();

        summary.append(getMoneyFormat(context).format(mCurrencyValue));
        summary.append(" ");
        addObjectSummary(context, summary, mCurrency, " ");
        addObjectSummary(context, summary, mAccount, ", ");
        addObjectSummary(context, summary, mContractor, ", ");
        addObjectSummary(context, summary, mBudgetItem, ", ");
        addObjectSummary(context, summary, mProject, ", ");
        addObjectSummary(context, summary, mUnit, ", ");
        addObjectSummary(context, summary, mLocation, ", ");

        return summary.toString();
    }

    /**
     * Name shown in tabs and lists: the formatted currency amount, plus the currency name when it
     * differs from the account's, plus the count in parentheses when more than one detail has a
     * value, e.g. "150.00 (3)".
     */
    @Override
    public void updateName(Context context) {
        StringBuilder nameString = new StringBuilder();

        nameString.append(getMoneyFormat(context).format(mCurrencyValue));
        if (! mCurrency.equals(mAccount.getCurrency())) {
            nameString.append(" ");
            nameString.append(mCurrency.getName());
        }

        if (mTransactionDetails != null) {
            int detailsCount = mTransactionDetails.getNonEmptyCount();
            if (detailsCount > 1)
                nameString.append(" (").append(detailsCount).append(")");
        }

        mName = nameString.toString();
    }

    /**
     * Returns mName as it stands; call updateName or getName first to fill it.
     */
    @Override
    public String getTitle(Context context) {
        return mName;
    }

    /**
     * For saved rows the name is built from the stored amount, currency, account and date, so
     * unsaved edits do not show. Unsaved rows return mName.
     */
    @Override
    public String getLongName(Context context) {
        StringBuilder nameString = new StringBuilder();
        if (getID() > 0) {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);

            double currencyValue = getCurrencyValue(databaseHelper);
            String currency = getCurrencyCaption(databaseHelper);
            Date dateTime = getDateTime(databaseHelper);

            nameString.append(getMoneyFormat(context).format(currencyValue));
            if (! currency.isEmpty()) {
                nameString.append(" ");
                nameString.append(currency);
            }

            nameString.append(", ");
            nameString.append(getAccountCaption(databaseHelper));

            nameString.append(", ");
            nameString.append(DateUtils.formatDateTime(context,
                    dateTime.getTime(),
                    DateUtils.FORMAT_NUMERIC_DATE |
                            DateUtils.FORMAT_ABBREV_WEEKDAY |
                            DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR |
                            DateUtils.FORMAT_SHOW_WEEKDAY |
                            DateUtils.FORMAT_SHOW_TIME ));
        } else
            nameString.append(mName);

        return nameString.toString();
    }

    /**
     * Formatted date and time of mDateTime, or an empty string when it is null.
     */
    public String getDateTimeString(Context context) {
        if (mDateTime != null)
            return DateUtils.formatDateTime(context,
                        mDateTime.getTimeInMillis(),
                            DateUtils.FORMAT_NUMERIC_DATE |
                                    DateUtils.FORMAT_ABBREV_WEEKDAY |
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_SHOW_YEAR |
                                    DateUtils.FORMAT_SHOW_WEEKDAY |
                                    DateUtils.FORMAT_SHOW_TIME);
        else
            return "";
    }

    /**
     * Fills mName on first use from getLongName and caches it.
     */
    @Override
    public String getName(Context context) {
        if (mName == null || mName.isEmpty())
            mName = getLongName(context);
        return mName;
    }

    public double getValue() {
        return mValue;
    }

    public Boolean getPlanned() {
        return mPlanned;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public String getNote() {
        return mNote;
    }

    /**
     * Never returns null: an empty Currency is created when needed.
     */
    public Currency getCurrency() {
        if (mCurrency == null)
            mCurrency = new Currency();
        return mCurrency;
    }

    public double getCurrencyValue() {
        return mCurrencyValue;
    }

    public double getCurrencyRate() {
        return mCurrencyRate;
    }

    public Project getProject() {
        return mProject;
    }

    public Contractor getContractor() {
        return mContractor;
    }

    public BudgetItem getBudgetItem() {
        return mBudgetItem;
    }

    public Unit getUnit() {
        return mUnit;
    }

    public Location getLocation() {
        return mLocation;
    }

    public Calendar getDateTime() {
        return mDateTime;
    }

    public ListedTransaction getListedTransaction() {
        return mListedTransaction;
    }

    /**
     * Once an account is chosen, fills each of project, contractor, currency, budget item and unit
     * whose ID is negative from that account's defaults; income or outcome defaults are chosen by
     * the sign of mValue.
     */
    @Override
    protected void setDependendDefaultValues(
            DatabaseHelper databaseHelper,
            String fieldKey) {
        if (fieldKey.equals("mAccount")) {
            if (mAccount.getID() > 0) {
                fastSelect(mAccount, databaseHelper);

                if (mProject.getID() < 0)
                    mProject.setID(mAccount.getDefaultProject().getID());

                if (mContractor.getID() < 0) {
                    if (getSign(mValue) > 0)
                        mContractor.setID(mAccount.getDefaultIncomeContractor().getID());
                    else
                        mContractor.setID(mAccount.getDefaultOutcomeContractor().getID());
                }

                if (mCurrency.getID() < 0)
                    mCurrency.setID(mAccount.getCurrency().getID());

                if (mBudgetItem.getID() < 0) {
                    if (getSign(mValue) > 0)
                        mBudgetItem.setID(mAccount.getDefaultIncomeBudgetItem().getID());
                    else
                        mBudgetItem.setID(mAccount.getDefaultOutcomeBudgetItem().getID());
                }

                if (mUnit.getID() < 0) {
                    if (getSign(mValue) > 0)
                        mUnit.setID(mAccount.getDefaultIncomeUnit().getID());
                    else
                        mUnit.setID(mAccount.getDefaultOutcomeUnit().getID());
                }
            }
        }
    }

    /**
     * Fills a new row's defaults from the parent filters and the account. The date filter is
     * switched off during the parent call, so the date is not taken from it, and then restored to
     * its earlier state.
     */
    @Override
    public void setDefaultValues(BZEditableAdapter editableAdapter,
                                 DatabaseHelper databaseHelper,
                                 BZFilters parentFilters) {
        double signCurrencyValue;
        BZFilter dateFilter = null;
        boolean dateFilterActive = false;
        if (parentFilters != null) {
            dateFilter = parentFilters.getFilter("mDateTime");
            if (dateFilter != null) {
                dateFilterActive = dateFilter.getActive();
                if (dateFilterActive)
                    dateFilter.setActive(false);
            }
        }

        super.setDefaultValues(editableAdapter, databaseHelper, parentFilters);

        if (dateFilter != null)
            dateFilter.setActive(dateFilterActive);

        // With the negative-amount preference, a zero amount is negated to -0.0. getSign then
        // reads it as negative, so the defaults below pick outcome objects.
        if (mCurrencyValue == 0.0 &&
                new Profile().getUseNegativeAmountForNewTransactions(databaseHelper)) {
            mValue = - mValue;
            mCurrencyValue = - mCurrencyValue;
        }

        if (parentFilters != null) {
            signCurrencyValue = getSign(mValue);

            fastSelect(mAccount, databaseHelper);

            BZFilter currencyFilter = parentFilters.getFilter("mCurrency");
            if (currencyFilter != null) {
                if (! currencyFilter.getActive())
                    mCurrency.setID(mAccount.getCurrency().getID());
            } else
                mCurrency.setID(mAccount.getCurrency().getID());

            // Without a contractor, the account's default contractor for this sign is set first,
            // and the budget item, project and unit are then derived from that contractor. The
            // location comes from AnalyticsParser using the contractor and date.
            if (Profile.isObjectEmpty(databaseHelper, mContractor)) {
                mContractor.setID(mAccount.getDefaultContractorId(databaseHelper, signCurrencyValue));

                if (Profile.isObjectEmpty(databaseHelper, mBudgetItem))
                    afterFieldChangeSetBudgetItem(editableAdapter, false, false, true);
                if (Profile.isObjectEmpty(databaseHelper, mProject))
                    afterFieldChangeSetProject(editableAdapter, false, false, false);
                if (Profile.isObjectEmpty(databaseHelper, mUnit))
                    afterFieldChangeSetUnit(editableAdapter, false, false, false);
                if (Profile.isObjectEmpty(databaseHelper, mLocation)) {
                    Location location = new AnalyticsParser(databaseHelper).getLocation(
                            databaseHelper,
                            mContractor,
                            mDateTime.getTime());
                    mLocation.setID(location.getID());
                }
            } else if (! hasIDs()) {
                if (parentFilters != null && parentFilters.isActive("mContractor"))
                    addParentModifiedField("mContractor");
                if (Profile.isObjectEmpty(databaseHelper, mBudgetItem))
                    afterFieldChangeSetBudgetItem(editableAdapter, false);
                if (Profile.isObjectEmpty(databaseHelper, mProject))
                    afterFieldChangeSetProject(editableAdapter, false);
                if (Profile.isObjectEmpty(databaseHelper, mUnit))
                    afterFieldChangeSetUnit(editableAdapter, false);
            }

            // Project, budget item and unit still empty after the contractor step fall back to the
            // account's defaults, and filter-given values are marked parent-modified the same way.
            if (Profile.isObjectEmpty(databaseHelper, mProject)) {
                mProject.setID(mAccount.getDefaultProjectId(databaseHelper));
            } else if (! hasIDs()) {
                if (parentFilters.isActive("mProject"))
                    addParentModifiedField("mProject");
            }

            if (Profile.isObjectEmpty(databaseHelper, mBudgetItem)) {
                mBudgetItem.setID(mAccount.getDefaultBudgetItemId(databaseHelper, signCurrencyValue));
            } else if (! hasIDs()) {
                if (parentFilters.isActive("mBudgetItem"))
                    addParentModifiedField("mBudgetItem");
            }

            if (Profile.isObjectEmpty(databaseHelper, mUnit)) {
                mUnit.setID(mAccount.getDefaultUnitId(databaseHelper, signCurrencyValue));
            } else if (! hasIDs()) {
                if (parentFilters.isActive("mUnit"))
                    addParentModifiedField("mUnit");
            }
        }
    }

    /**
     * True only when a partner account is chosen (ID above 0) and belongs to the same budget type
     * as this account. This decides between transfer handling and ordinary analytics.
     */
    private boolean isConnectedTransactionFromTheSameBudgetType(DatabaseHelper databaseHelper) {
        if (mConnectedAccount != null) {
            long budgetTypeId = mAccount.getBudgetTypeId(databaseHelper);
            return mConnectedAccount.getID() > 0 &&
                    budgetTypeId == mConnectedAccount.getBudgetTypeId(databaseHelper);
        } else
            return false;
    }

    /**
     * Compares the budget IDs of the partner account and this account; false when there is no
     * partner account.
     */
    private boolean isConnectedWithinBudget(DatabaseHelper databaseHelper) {
        return mConnectedAccount != null &&
                mConnectedAccount.getBudgetId(databaseHelper) == mAccount.getBudgetId(databaseHelper);
    }

    /**
     * Variant that refuses IDs of 1 or less, so an empty default cannot clear a value.
     */
    private void afterFieldChangeSetBudgetItemWithNonEmptyValue(BZEditableAdapter editableAdapter,
                                                                boolean nestedField,
                                                                boolean useIncomeOutcomeFields) {
        afterFieldChangeSetBudgetItem(editableAdapter, nestedField, useIncomeOutcomeFields, false);
    }

    private void afterFieldChangeSetBudgetItem(BZEditableAdapter editableAdapter, boolean nestedField) {
        afterFieldChangeSetBudgetItem(editableAdapter, nestedField, true, true);
    }

    /**
     * Sets the account's default transfer budget item, loading the account first when it has not
     * been read from the database.
     */
    private void afterFieldChangeSetBudgetItemForTransfer(BZEditableAdapter editableAdapter) {
        if (canChangeAfterFieldsChange(mBudgetItem, "mBudgetItem")) {
            if (!mAccount.getSelectedFromDB())
                mAccount.selectID(editableAdapter.getDatabaseHelper(), mAccount.getID());
            updateTargetObjectValue(editableAdapter,
                    mAccount.getDefaultTransferBudgetItem(),
                    mBudgetItem, "mBudgetItem", true, true);
        }
    }

    /**
     * Picks the contractor's income or outcome budget item by the sign of mValue. When
     * useIncomeOutcomeFields is set and the contractor has none, the account's default is used
     * instead. Fields the user or a parent filter set are left unchanged.
     */
    private void afterFieldChangeSetBudgetItem(BZEditableAdapter editableAdapter,
                                               boolean nestedField,
                                               boolean useIncomeOutcomeFields,
                                               boolean allowZeroID) {
        if (canChangeAfterFieldsChange(mBudgetItem, "mBudgetItem")) {
            fastSelect(mContractor, editableAdapter.getDatabaseHelper());

            BudgetItem defaultBudgetItem;
            if (getSign(mValue) > 0) {
                defaultBudgetItem = mContractor.getDefaultIncomeBudgetItem();
                if (useIncomeOutcomeFields && Profile.isObjectEmpty(
                        editableAdapter.getDatabaseHelper(), defaultBudgetItem)) {
                    fastSelect(mAccount, editableAdapter.getDatabaseHelper());
                    defaultBudgetItem = mAccount.getDefaultIncomeBudgetItem();
                }
            } else {
                defaultBudgetItem = mContractor.getDefaultOutcomeBudgetItem();
                if (useIncomeOutcomeFields && Profile.isObjectEmpty(
                        editableAdapter.getDatabaseHelper(), defaultBudgetItem)) {
                    fastSelect(mAccount, editableAdapter.getDatabaseHelper());
                    defaultBudgetItem = mAccount.getDefaultOutcomeBudgetItem();
                }
            }

            updateTargetObjectValue(editableAdapter,
                    defaultBudgetItem,
                    mBudgetItem, "mBudgetItem", nestedField, allowZeroID);
        }
    }

    private void afterFieldChangeSetContractorWithNonEmptyValue(BZEditableAdapter editableAdapter, boolean nestedField) {
        afterFieldChangeSetContractor(editableAdapter, nestedField, false);
    }

    private void afterFieldChangeSetContractor(BZEditableAdapter editableAdapter,
                                               boolean nestedField) {
        afterFieldChangeSetContractor(editableAdapter, nestedField, true);
        afterFieldChangeSetContractor(editableAdapter, nestedField, true);
    }

    /**
     * Sets the account's income or outcome contractor by the sign of mValue, unless the field was
     * set by the user or a parent filter.
     */
    private void afterFieldChangeSetContractor(BZEditableAdapter editableAdapter,
                                               boolean nestedField,
                                               boolean allowZeroID) {
        if (canChangeAfterFieldsChange(mContractor, "mContractor")) {
            fastSelect(mAccount, editableAdapter.getDatabaseHelper());
            updateTargetObjectValue(editableAdapter,
                    getSign(mValue) > 0 ?
                            mAccount.getDefaultIncomeContractor() :
                            mAccount.getDefaultOutcomeContractor(),
                    mContractor,
                    "mContractor",
                    nestedField,
                    allowZeroID);
        }
    }

    /**
     * True for saved rows, or when both amounts are non-zero.
     */
    private boolean confirmationRequired() {
        return getID() > 0 ||
                (mValue != 0 && mCurrencyValue != 0);
    }

    /**
     * Automatic defaults never overwrite a field that the user or a parent filter set; only the
     * field name is consulted.
     */
    private boolean canChangeAfterFieldsChange(BZObject object, String fieldName) {
        return ! isUserModifiedField(fieldName) &&
                ! isParentModifiedField(fieldName);
    }

    private void afterFieldChangeSetProjectWithNonEmptyValue(BZEditableAdapter editableAdapter,
                                                             boolean nestedField,
                                                             boolean useAccountFields) {
        afterFieldChangeSetProject(editableAdapter, nestedField, useAccountFields, false);
    }

    private void afterFieldChangeSetProject(BZEditableAdapter editableAdapter, boolean nestedField) {
        afterFieldChangeSetProject(editableAdapter, nestedField, true, true);
    }

    /**
     * Takes the contractor's default project, falling back to the account's when useAccountFields
     * is set and the contractor has none.
     */
    private void afterFieldChangeSetProject(BZEditableAdapter editableAdapter,
                                            boolean nestedField,
                                            boolean useAccountFields,
                                            boolean allowZeroID) {
        if (canChangeAfterFieldsChange(mProject, "mProject")) {
            Project defaultProject;

            fastSelect(mContractor, editableAdapter.getDatabaseHelper());
            defaultProject = mContractor.getDefaultProject();
            if (useAccountFields && Profile.isObjectEmpty(editableAdapter.getDatabaseHelper(), defaultProject)) {
                fastSelect(mAccount, editableAdapter.getDatabaseHelper());
                defaultProject = mAccount.getDefaultProject();
            }
            updateTargetObjectValue(editableAdapter,
                    defaultProject,
                    mProject, "mProject", nestedField, allowZeroID);
        }
    }

    private void afterFieldChangeSetUnitWithNonEmptyValue(BZEditableAdapter editableAdapter,
                                                          boolean nestedField,
                                                          boolean useAccountFields) {
        afterFieldChangeSetUnit(editableAdapter, nestedField, useAccountFields, false);
    }

    private void afterFieldChangeSetUnit(BZEditableAdapter editableAdapter, boolean nestedField) {
        afterFieldChangeSetUnit(editableAdapter, nestedField, true, true);
    }

    /**
     * Same pattern as the project, with income and outcome units chosen by the sign of mValue.
     */
    private void afterFieldChangeSetUnit(BZEditableAdapter editableAdapter,
                                         boolean nestedField,
                                         boolean useAccountFields,
                                         boolean allowZeroID) {
        if (canChangeAfterFieldsChange(mUnit, "mUnit")) {
            Unit defaultUnit;
            fastSelect(mContractor, editableAdapter.getDatabaseHelper());
            if (getSign(mValue) > 0)
                defaultUnit = mContractor.getDefaultIncomeUnit();
            else
                defaultUnit = mContractor.getDefaultOutcomeUnit();

            if (useAccountFields && Profile.isObjectEmpty(editableAdapter.getDatabaseHelper(), defaultUnit)) {
                fastSelect(mAccount, editableAdapter.getDatabaseHelper());
                if (getSign(mValue) > 0)
                    defaultUnit = mAccount.getDefaultIncomeUnit();
                else
                    defaultUnit = mAccount.getDefaultOutcomeUnit();
            }
            updateTargetObjectValue(editableAdapter,
                    defaultUnit,
                    mUnit, "mUnit", nestedField, allowZeroID);
        }
    }

    /**
     * Resets the currency to the account's currency after an account change, unless the currency
     * was set by hand.
     */
    private void afterFieldChangeSetCurrency(BZEditableAdapter editableAdapter) {
        if (canChangeAfterFieldsChange(mCurrency, "mCurrency")) {
            fastSelect(mAccount, editableAdapter.getDatabaseHelper());
            updateTargetObjectValue(editableAdapter,
                    mAccount.getCurrency(),
                    mCurrency,
                    "mCurrency", true, true);
        }
    }

    /**
     * Applies the value only when canChangeAfterFieldsChange allows it.
     */
    private void updateTargetObjectValueIfCanChange(BZEditableAdapter editableAdapter, BZObject value,
                                                    BZObject targetObject,
                                                    String fieldKey,
                                                    boolean nestedField,
                                                    boolean allowZeroID) {
        if (canChangeAfterFieldsChange( targetObject, fieldKey))
            updateTargetObjectValue(editableAdapter, value, targetObject, fieldKey, nestedField, allowZeroID);
    }

    /**
     * A null value changes nothing; otherwise its ID is applied without marking the field as
     * user-modified.
     */
    private void updateTargetObjectValue(BZEditableAdapter editableAdapter, BZObject value,
                                         BZObject targetObject,
                                         String fieldKey,
                                         boolean nestedField,
                                         boolean allowZeroID) {
        if (value != null) {
            long newValueID = value.getID();
            updateTargetObjectValue(editableAdapter, newValueID, targetObject, fieldKey, nestedField, allowZeroID, false);
        }
    }

    /**
     * Changes the target only when the ID differs and is above 1, or when allowZeroID permits
     * smaller IDs. It reloads the target, updates the field view when this object is the adapter's
     * current editable, and otherwise records the nested change against this object.
     */
    private void updateTargetObjectValue(BZEditableAdapter editableAdapter,
                                         long newValueID,
                                         BZObject targetObject,
                                         String fieldKey,
                                         boolean nestedField,
                                         boolean allowZeroID,
                                         boolean modifiedField) {
        if (targetObject != null && newValueID != targetObject.getID() &&
                (newValueID > 1 || allowZeroID)) {
            targetObject.selectID(editableAdapter.getDatabaseHelper(), newValueID);

            if (modifiedField)
                editableAdapter.addUserModifiedFieldName(fieldKey);

            if (editableAdapter.getEditable() == this) {
                if (nestedField)
                    editableAdapter.addNestedModifiedFieldName(fieldKey);

                editableAdapter.updateFieldsView(fieldKey, targetObject);
            } else
                if (nestedField)
                    editableAdapter.addNestedModifiedFieldName(this, fieldKey, false);
        }
    }

    /**
     * Transfer only when a partner account exists and shares this account's budget type; every
     * other case is Normal.
     */
    public TransactionTypes getTransactionType(DatabaseHelper databaseHelper) {
        if (mConnectedAccount != null &&
                mConnectedAccount.getID() > 0) {
            if (isConnectedTransactionFromTheSameBudgetType(databaseHelper)) {
                return TransactionTypes.Transfer;
            }
        } else
            return TransactionTypes.Normal;
        return TransactionTypes.Normal;
    }

    /**
     * Returns 1 or -1, never 0; a zero amount takes its side from the sign of the zero.
     */
    public int getSign() {
        if (getSign(mValue) > 0)
            return 1;
        else
            return -1;
    }

    private double getSign(double signedValue) {
        // a zero amount takes its sign from the stored value, telling 0.0 from -0.0
        if (signedValue == 0)
            return Double.valueOf(0.0).equals(Double.valueOf(mValue)) ? 1 : -1;
        else
            return Math.signum(signedValue);
    }

    /**
     * Shows the current name in the editor's tab when the master adapter is an
     * ObjectEditorPageAdapter with an activity.
     */
    public void updateCaption(BZEditableAdapter editableAdapter) {
        if (editableAdapter != null) {
            PagerAdapter parentAdapter = editableAdapter.getMasterAdapter();
            if (parentAdapter instanceof ObjectEditorPageAdapter) {
                ObjectEditorPageAdapter editorPageAdapter = (ObjectEditorPageAdapter) parentAdapter;
                if (editorPageAdapter != null) {
                    ObjectEditorActivity activity = editorPageAdapter.getActivity();
                    if (activity != null)
                        activity.updateTabCaption(getName());
                }
            }
        }
    }

    /**
     * Reacts to one edited field on a single row: it keeps the amounts and rate consistent,
     * proposes analytic values, and mirrors changes to the transfer partner. Multi-row edits
     * return at once.
     */
    @Override
    public void afterFieldChanged(BZEditableAdapter editableAdapter, String fieldKey) {

        if (hasIDs())
            return;

        if (fieldKey.equals("mValue")) {
            // Editing mValue recomputes the rate, rounded to the preference's significant digits,
            // and marks it user-modified; a zero currency amount leaves the rate unchanged to
            // avoid dividing by zero.
            if (mCurrencyValue != 0.0) {
                mCurrencyRate = BZMath.roundToSignificantDigits(mValue / mCurrencyValue,
                        BZAppPreferences.CURRENCY_RATE_SIGNIFICANT_DIGITS);
                editableAdapter.updateFieldsView("mCurrencyRate", mCurrencyRate);
                editableAdapter.addUserModifiedFieldName("mCurrencyRate");
            }
        } else if (fieldKey.equals("mCurrencyValue")) {
            // Editing the currency amount recomputes mValue from the rate. If the sign flips,
            // analytics proposals are fetched, because income and outcome defaults differ; here
            // they are previewed only when there is at least one.
            double oldSign = getSign(mValue);
            if ((mCurrencyRate != 0.0)) {
                mValue = mCurrencyValue * mCurrencyRate;
                editableAdapter.updateFieldsView("mValue", mValue);
                editableAdapter.addUserModifiedFieldName("mValue");
            }
            if (getSign(mCurrencyValue) != oldSign) {
                AnalyticsParser parser = new AnalyticsParser(editableAdapter.getDatabaseHelper());
                NewValues newValues = parser.getNewValues(
                        editableAdapter.getDatabaseHelper(), this, true);
                if (newValues.getCount() > 0)
                    previewApplyNewValues(editableAdapter, newValues);
            }
        } else if (fieldKey.equals("mCurrencyRate")) {
            double oldSign = getSign(mValue);
            if ((mCurrencyRate != 0.0)) {
                mValue = mCurrencyValue * mCurrencyRate;
                editableAdapter.updateFieldsView("mValue", mValue);
                editableAdapter.addUserModifiedFieldName("mValue");

                if (getSign(mValue) != oldSign) {
                    AnalyticsParser parser = new AnalyticsParser(editableAdapter.getDatabaseHelper());
                    NewValues newValues = parser.getNewValues(
                            editableAdapter.getDatabaseHelper(), this, true);
                    previewApplyNewValues(editableAdapter, newValues);
                }
            }
        } else if (fieldKey.equals("mAccount")) {
            // A partner of another budget type, or none, gets ordinary analytics proposals; a
            // same-type partner gets transfer proposals. Either way the currency then follows the
            // new account.
            if (! isConnectedTransactionFromTheSameBudgetType(editableAdapter.getDatabaseHelper())) {
                AnalyticsParser parser = new AnalyticsParser(editableAdapter.getDatabaseHelper());
                NewValues newValues = parser.getNewValues(
                        editableAdapter.getDatabaseHelper(), this, true);
                previewApplyNewValues(editableAdapter, newValues);
            } else {
                AnalyticsParser parser = new AnalyticsParser(editableAdapter.getDatabaseHelper());
                NewValues newValues = parser.getNewTransferValues(
                        editableAdapter.getDatabaseHelper(), this);
                previewApplyNewValues(editableAdapter, newValues);
            }
            afterFieldChangeSetCurrency(editableAdapter);
        } else if (fieldKey.equals("mConnectedAccount")) {
            // Choosing a partner account builds or loads the partner, assigns the account and lets
            // the partner's currency follow it. When the two accounts' currencies differ, this row
            // switches to the partner account's currency.
            boolean isFirst = isConnectedTransactionFromTheSameBudgetType(editableAdapter.getDatabaseHelper());

            instaniateConnectedTransaction(editableAdapter.getDatabaseHelper(), isFirst);

            mConnectedTransaction.setAccount(mConnectedAccount);

            mConnectedTransaction.addModifiedField("mAccount");
            mConnectedTransaction.afterFieldChangeSetCurrency(editableAdapter);

            fastSelect(mAccount, editableAdapter.getDatabaseHelper());
            fastSelect(mConnectedAccount, editableAdapter.getDatabaseHelper());
            if (! mAccount.getCurrency().equals(mConnectedAccount.getCurrency())) {
                updateTargetObjectValue(editableAdapter,
                        mConnectedAccount.getCurrency(), mCurrency, "mCurrency", true, true);
            }

            // Analytics proposals are computed for this row and copied onto the partner, with
            // transfer rules for a same-budget-type partner.
            if (! isFirst) {
                AnalyticsParser parser = new AnalyticsParser(editableAdapter.getDatabaseHelper());
                NewValues newValues = parser.getNewValues(
                        editableAdapter.getDatabaseHelper(), this, true);
                parser.putNewValues(newValues, editableAdapter.getDatabaseHelper(), mConnectedTransaction, true);
                previewApplyNewValues(editableAdapter, newValues);
            } else {
                AnalyticsParser parser = new AnalyticsParser(editableAdapter.getDatabaseHelper());
                NewValues newValues = parser.getNewTransferValues(
                        editableAdapter.getDatabaseHelper(), this);
                parser.putNewTransferValues(newValues,
                        editableAdapter.getDatabaseHelper(), mConnectedTransaction);

                previewApplyNewValues(editableAdapter, newValues);
            }
        } else if (fieldKey.equals("mContractor")) {
            // A new contractor brings analytics proposals; for a same-budget-type partner,
            // contractor-based values are also proposed for the partner.
            AnalyticsParser parser = new AnalyticsParser(editableAdapter.getDatabaseHelper());
            NewValues newValues = parser.getNewValues(
                    editableAdapter.getDatabaseHelper(), this, false);

            if (mConnectedAccount != null &&
                    mConnectedAccount.getID() > 0) {
                boolean isFirst = isConnectedTransactionFromTheSameBudgetType(editableAdapter.getDatabaseHelper());
                if (isFirst) {
                    instaniateConnectedTransaction(editableAdapter.getDatabaseHelper(), isFirst);
                    parser.putNewContractorValues(newValues,
                            editableAdapter.getDatabaseHelper(), mConnectedTransaction, mContractor);
                }
            }
            previewApplyNewValues(editableAdapter, newValues);
        } else if (fieldKey.equals("mBudgetItem")) {
            // Budget item, project and unit are mirrored to the partner only when both accounts
            // share a budget type; location and date are mirrored to any partner.
            if (mConnectedAccount != null &&
                    mConnectedAccount.getID() > 0) {
                boolean isFirst = isConnectedTransactionFromTheSameBudgetType(editableAdapter.getDatabaseHelper());
                if (isFirst) {
                    instaniateConnectedTransaction(editableAdapter.getDatabaseHelper(), isFirst);

                    NewValues newValues = new NewValues();
                    DatabaseHelper databaseHelper = editableAdapter.getDatabaseHelper();
                    newValues.add(databaseHelper, R.string.bz_budget_item,
                            mConnectedTransaction, "mBudgetItem",
                            mBudgetItem, mConnectedTransaction.getBudgetItem());

                    previewApplyNewValues(editableAdapter, newValues);
                }
            }
        } else if (fieldKey.equals("mProject")) {
            if (mConnectedAccount != null &&
                    mConnectedAccount.getID() > 0) {
                boolean isFirst = isConnectedTransactionFromTheSameBudgetType(editableAdapter.getDatabaseHelper());
                if (isFirst) {
                    instaniateConnectedTransaction(editableAdapter.getDatabaseHelper(), isFirst);

                    NewValues newValues = new NewValues();
                    DatabaseHelper databaseHelper = editableAdapter.getDatabaseHelper();
                    newValues.add(databaseHelper, R.string.bz_project,
                            mConnectedTransaction, "mProject",
                            mProject, mConnectedTransaction.getProject());

                    previewApplyNewValues(editableAdapter, newValues);
                }
            }
        } else if (fieldKey.equals("mUnit")) {
            if (mConnectedAccount != null &&
                    mConnectedAccount.getID() > 0) {
                boolean isFirst = isConnectedTransactionFromTheSameBudgetType(editableAdapter.getDatabaseHelper());
                if (isFirst) {
                    instaniateConnectedTransaction(editableAdapter.getDatabaseHelper(), isFirst);

                    NewValues newValues = new NewValues();
                    DatabaseHelper databaseHelper = editableAdapter.getDatabaseHelper();
                    newValues.add(databaseHelper, R.string.bz_unit,
                            mConnectedTransaction, "mUnit",
                            mUnit, mConnectedTransaction.getUnit());
                    previewApplyNewValues(editableAdapter, newValues);
                }
            }
        } else if (fieldKey.equals("mLocation")) {
            if (mConnectedAccount != null &&
                    mConnectedAccount.getID() > 0) {
                boolean isFirst = isConnectedTransactionFromTheSameBudgetType(editableAdapter.getDatabaseHelper());
                instaniateConnectedTransaction(editableAdapter.getDatabaseHelper(), isFirst);

                NewValues newValues = new NewValues();
                DatabaseHelper databaseHelper = editableAdapter.getDatabaseHelper();
                newValues.add(databaseHelper, R.string.bz_location,
                        mConnectedTransaction, "mLocation",
                        mLocation, mConnectedTransaction.getLocation());
                previewApplyNewValues(editableAdapter, newValues);
            }
        } else if (fieldKey.equals("mDateTime")) {
            if (mConnectedAccount != null &&
                    mConnectedAccount.getID() > 0) {
                boolean isFirst = isConnectedTransactionFromTheSameBudgetType(editableAdapter.getDatabaseHelper());
                instaniateConnectedTransaction(editableAdapter.getDatabaseHelper(), isFirst);

                NewValues newValues = new NewValues();
                newValues.add(R.string.datetime,
                        mConnectedTransaction, "mDateTime",
                        mDateTime, mConnectedTransaction.getDateTime());
                previewApplyNewValues(editableAdapter, newValues);
            }
        }

        // Whatever changed, a loaded partner receives the master's modified fields before the
        // summaries are refreshed.
        if (mConnectedTransaction != null) {
            synchronizeTransaction(mConnectedTransaction, editableAdapter.getDatabaseHelper());
        }

        updateSummary(editableAdapter);
        updateCaption(editableAdapter);
    }

    /**
     * After the views are built, the summaries are filled, and the partner account field is shown
     * when one is set.
     */
    @Override
    public void afterViewCreate(BZEditableAdapter editableAdapter) {
        super.afterViewCreate(editableAdapter);

        updateSummary(editableAdapter);

        if (mConnectedAccount != null &&
                mConnectedAccount.getID() > 0) {
            editableAdapter.setVisibility("mConnectedAccount", View.VISIBLE);
        }
    }

    /**
     * Sets the sign button and badge for a field: a remove icon with the income tint for positive
     * values, an add icon with the outcome tint for negative values, and a hidden badge for zero.
     */
    private void updateButton(BZEditableAdapter editableAdapter,
                              double value,
                              String fieldName) {
        if (value > 0) {
            editableAdapter.setDrawable(fieldName,
                    R.attr.ic_action_remove_circle_outline,
                    R.drawable.ic_action_remove_circle_outline);

            Resources resources = editableAdapter.getContext().getResources();
            Drawable drawable = resources.getDrawable(R.drawable.circle);

            TintManager.setPorterDuffColorFilter(
                    drawable,
                    resources.getColor(R.color.color_amount_income_dark),
                    PorterDuff.Mode.SRC_IN);
            editableAdapter.setDrawable(fieldName,
                    R.id.field_value_sign,
                    drawable);
            editableAdapter.setViewVisibility(fieldName,
                    R.id.field_value_sign,
                    View.VISIBLE);
        } else if (value < 0){
            editableAdapter.setDrawable(fieldName,
                    R.attr.ic_action_add_circle_outline,
                    R.drawable.ic_action_add_circle_outline);

            Resources resources = editableAdapter.getContext().getResources();
            Drawable drawable = resources.getDrawable(R.drawable.circle);

            TintManager.setPorterDuffColorFilter(
                    drawable,
                    resources.getColor(R.color.color_amount_outcome_dark),
                    PorterDuff.Mode.SRC_IN);
            editableAdapter.setDrawable(fieldName,
                    R.id.field_value_sign,
                    drawable);
            editableAdapter.setViewVisibility(fieldName,
                    R.id.field_value_sign,
                    View.VISIBLE);
        } else {
            editableAdapter.setDrawable(fieldName,
                    R.attr.ic_action_add_circle_outline,
                    R.drawable.ic_action_add_circle_outline);
            editableAdapter.setViewVisibility(fieldName, R.id.field_value_sign, View.GONE);
        }
    }

    /**
     * Planned rows show a plan label under both amounts. Unplanned rows show the account balance,
     * colored as negative when below zero.
     */
    protected void updateBalanceSummary(BZEditableAdapter editableAdapter) {
        if (mPlanned) {
            String summary = editableAdapter.getContext().getString(R.string.summary_plan);
            editableAdapter.showSummary("mCurrencyValue",
                    R.id.field_secondary_summary,
                    null,
                    summary);
            editableAdapter.showSummary("mValue",
                    R.id.field_secondary_summary,
                    null,
                    summary);
        } else {
            // The balance is requested for one millisecond before this row's time.
            double total = mAccount.getBalance(editableAdapter.getDatabaseHelper(), mDateTime.getTimeInMillis() - 1);

            DecimalFormat moneyFormat = getMoneyFormat(editableAdapter.getContext());
            String summary = editableAdapter.getContext().getString(R.string.summary_available)
                    + ": " + moneyFormat.format(total);

            int color = (total < 0)
                    ? BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR
                    : BZAppColors.SECONDARY_TEXT_COLOR;

            editableAdapter.showSummary("mCurrencyValue",
                    R.id.field_secondary_summary,
                    null,
                    summary, color);

            editableAdapter.showSummary("mValue",
                    R.id.field_secondary_summary,
                    null,
                    summary, color);
        }
    }

    /**
     * Shows currency names under both amount fields only when the transaction currency differs
     * from the account's; otherwise both summaries are hidden.
     */
    private void updateCurrencySummary(BZEditableAdapter editableAdapter) {
        Currency accountCurrency;

        fastSelect(mAccount, editableAdapter.getDatabaseHelper());
        accountCurrency = mAccount.getCurrency();
        if (! accountCurrency.equals(mCurrency)) {
            fastSelect(mCurrency, editableAdapter.getDatabaseHelper());
            fastSelect(accountCurrency, editableAdapter.getDatabaseHelper());
            editableAdapter.showSummary("mCurrencyValue", mCurrency.getName());
            editableAdapter.showSummary("mValue", accountCurrency.getName());
        } else {
            editableAdapter.hideSummary("mCurrencyValue");
            editableAdapter.hideSummary("mValue");
        }
    }

    /**
     * Linked rows show the permanent-transaction type and a link icon under the date.
     */
    protected void updateDateSummary(BZEditableAdapter editableAdapter) {
        if (mPermanentTransactionsId > 0) {
            String summary = getPermanentTransactionCaption(
                    editableAdapter.getDatabaseHelper(), mPermanentTransactionsId);
            editableAdapter.showSummary("mDateTime", Transactions.ICON_LINKED, summary);
        }
    }

    /**
     * Shows an object's budget type name only when it differs from the account's budget type and
     * that type has active accounts.
     */
    private void updateSummary(BZEditableAdapter editableAdapter,
                               BudgetType budgetType,
                               String fieldKey) {
        String summary;
        if (mAccount.getBudgetTypeId(editableAdapter.getDatabaseHelper()) != budgetType.getID()) {
            if (budgetType.hasActiveAccounts(editableAdapter.getDatabaseHelper())) {
                fastSelect(budgetType, editableAdapter.getDatabaseHelper());
                summary = budgetType.getName();
                editableAdapter.showSummary(fieldKey, summary);
            } else
                editableAdapter.hideSummary(fieldKey);
        } else
            editableAdapter.hideSummary(fieldKey);
    }

    /**
     * Refreshes every field summary and both sign buttons; it is called after view creation and
     * after each field change.
     */
    private void updateSummary(BZEditableAdapter editableAdapter) {
        fastSelect(mContractor, editableAdapter.getDatabaseHelper());
        updateSummary(editableAdapter, mContractor.getBudgetType(), "mContractor");

        fastSelect(mBudgetItem, editableAdapter.getDatabaseHelper());
        updateSummary(editableAdapter, mBudgetItem.getBudgetType(), "mBudgetItem");

        fastSelect(mProject, editableAdapter.getDatabaseHelper());
        updateSummary(editableAdapter, mProject.getBudgetType(), "mProject");

        fastSelect(mUnit, editableAdapter.getDatabaseHelper());
        updateSummary(editableAdapter, mUnit.getBudgetType(), "mUnit");

        updateCurrencySummary(editableAdapter);

        updateDateSummary(editableAdapter);

        updateBalanceSummary(editableAdapter);

        updateButton(editableAdapter, mValue, "mValue");
        updateButton(editableAdapter, mCurrencyValue, "mCurrencyValue");
    }

    /**
     * Never returns null: an empty Account is created when needed.
     */
    public Account getAccount() {
        if (mAccount == null)
            mAccount = new Account(false);
        return mAccount;
    }

    public Boolean getEliminable() {
        return mEliminable;
    }

    /**
     * Keeps the first detail equal to the master's project, budget item and unit, and its amount
     * equal to the master amount minus all other details. The master's modified flags are copied
     * so that the detail saves the same fields.
     */
    private void synchronizeFirstDetailWithMaster() {
        if (mTransactionDetails != null) {
            TransactionDetail firstTransactionDetail;
            // An empty list gets one detail so the master amount always has somewhere to go.
            if (mTransactionDetails.getCount() == 0)
                mTransactionDetails.addEmptyObjects(1, this);
            firstTransactionDetail =
                    (TransactionDetail) mTransactionDetails.getObject(0);

            double currencyValueSum =
                    mTransactionDetails.getTotalCurrencyValueExceptOne(firstTransactionDetail);
            // Example: a master of 100 with other details of 30 and 20 leaves 50 for the first
            // detail.
            double differenceCurrencyValue = mCurrencyValue - currencyValueSum;

            if (! mProject.equals(firstTransactionDetail.getProject()))
                firstTransactionDetail.setProject(mProject);
            if (isModifiedField("mProject"))
                firstTransactionDetail.addModifiedField("mProject");

            if (! mBudgetItem.equals(firstTransactionDetail.getBudgetItem()))
                firstTransactionDetail.setBudgetItem(mBudgetItem);
            if (isModifiedField("mBudgetItem"))
                firstTransactionDetail.addModifiedField("mBudgetItem");

            if (! mUnit.equals(firstTransactionDetail.getUnit()))
                firstTransactionDetail.setUnit(mUnit);
            if (isModifiedField("mUnit"))
                firstTransactionDetail.addModifiedField("mUnit");

            if (differenceCurrencyValue != firstTransactionDetail.getCurrencyValue()) {
                firstTransactionDetail.setCurrencyValue(differenceCurrencyValue);
                if (isModifiedField("mCurrencyValue"))
                    firstTransactionDetail.addModifiedField("mCurrencyValue");
            }
        }
    }

    /**
     * Creates the details list only when it is missing.
     */
    @Override
    public void instaniateDetails() {
        if (mTransactionDetails == null) {
            mTransactionDetails = createTransactionDetails();
        }
    }

    /**
     * Synchronizes the first detail only when forceReadDatabase is set; otherwise the list is
     * returned as it is.
     */
    @Override
    public BZDetails getDetails(boolean forceReadDatabase) {
        if (mTransactionDetails != null && forceReadDatabase)
            synchronizeFirstDetailWithMaster();

        return mTransactionDetails;
    }

    /**
     * Loads the details whose master column equals getID() and re-parents them to this object.
     * Both overloads do the same thing through different database handles.
     */
    @Override
    public void selectDetails(DatabaseHelper databaseHelper) {
        if (mTransactionDetails != null) {
            mTransactionDetails.getObjects(databaseHelper,
                    mTransactionDetails.getAlias("")
                            .concat(".").concat(mIdFieldName)
                            .concat(" = ").concat(String.valueOf(getID())));
            mTransactionDetails.setMasterObject(this);
        }
    }

    @Override
    public void selectDetails(SQLiteDatabase database) {
        if (mTransactionDetails != null) {
            mTransactionDetails.getObjects(database,
                    mTransactionDetails.getAlias("")
                            .concat(".").concat(mIdFieldName)
                            .concat(" = ").concat(String.valueOf(getID())));
            mTransactionDetails.setMasterObject(this);
        }
    }

    /**
     * After the parent copy, the time is reset to now when the copy preference is "2", and the
     * copy is marked as a template. It then takes the source's partner ID and builds or loads the
     * partner.
     */
    @Override
    public void copyFrom(BZEditable sourceObject,
                         Context context,
                         String editableObjectActivityID) {
        super.copyFrom(sourceObject, context, editableObjectActivityID);

        if (AppPreferences.getCopyTransactionsDateTime(context).equals("2")) {
            Calendar now = Calendar.getInstance();
            mDateTime.setTimeInMillis(now.getTimeInMillis());
        }
        setIsTemplate(true);

        if (sourceObject != null)
            mConnectedTransactionsID = ((Transaction) sourceObject).getConnectedTransactionId();
        instaniateConnectedTransaction(new DatabaseHelper(context), false);
    }

    /**
     * Appends one empty detail per source detail, copies each into place and resets its ID to -1,
     * so every copied detail is saved as a new row.
     */
    @Override
    protected void copyDetailsFrom(BZEditable sourceObject, Context context, String editableObjectActivityID) {
        BZDetails sourceTransactionDetails = sourceObject.getDetails(false);
        BZDetail detail;
        if (sourceTransactionDetails != null) {
            mTransactionDetails.addEmptyObjects(sourceTransactionDetails.getCount());
            for (int index = 0; index < mTransactionDetails.getCount(); index ++) {
                detail = (BZDetail) mTransactionDetails.getObject(index);
                detail.copyFrom(sourceTransactionDetails.getObject(index), context, editableObjectActivityID);
                detail.setMasterObject(this);

                detail.setID(-1L);
            }
        }
    }

    /**
     * Marks the non-empty details as modified, counted by getNonEmptyCount from the start of the
     * list.
     */
    @Override
    public void setDetailsModified(Context context, String parentActivityID) {
        for (int index = 0; index < mTransactionDetails.getNonEmptyCount(); index ++)
            mTransactionDetails.getObject(index).setModified(context, parentActivityID);
    }

    /**
     * Describes filters that have no field of their own: the account's currency, the budget, the
     * budget type, and a computed transaction kind. It returns false for unknown keys.
     */
    @Override
    public boolean setupAdditionalFilter(Context context, BZFilter filter, BZFilters parentFilters, BZObjects filterObjects) {
        if (filter.getKey().equals("mAccountsCurrency")) {
            filter.setFieldName("Currencies_ID");
            filter.setTableAlias("A");
            filter.setName(context.getString(R.string.bz_web_plan_fact_accounts_currency_name));
        } else if (filter.getKey().equals("mBudget")) {
            filter.setFieldName("Budgets_ID");
            filter.setTableAlias("B");
            filter.setName(context.getString(R.string.bz_budget));
        }
        else if (filter.getKey().equals("mBudgetType")) {
            filter.setFieldName("BudgetTypes_ID");
            filter.setTableAlias("B");
            filter.setName(context.getString(R.string.bz_budget_type));
        } else if (filter.getKey().equals("mTransactionsType_virtual")) {
            // With a master budget type given, the kind is 3 or 4 for rows whose budget item
            // belongs to another budget type that marks shared transactions, depending on whether
            // the master type also differs. Otherwise it is the budget item's eliminable flag plus
            // 1.
            BZFilter parentBudgetTypeFilter = parentFilters.getDefaultValue("masterBudgetTypeId");
            String sql;
            if (parentBudgetTypeFilter != null) {
                sql = " CASE ";
                sql += "   WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID ";
                sql += "        AND BTBI.BudgetTypes_MarkSharedTransactions = 1 ";
                sql += "       AND " + parentBudgetTypeFilter.getValue() + " <> B.BudgetTypes_ID ";
                sql += "\tTHEN 3 ";
                sql += "  WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID ";
                sql += "        AND BTBI.BudgetTypes_MarkSharedTransactions = 1 ";
                sql += "\tTHEN 4";
                sql += "\tELSE BI.BudgetItems_Eliminable + 1 END";
            } else {
                sql = "\tBI.BudgetItems_Eliminable + 1";
            }
            filter.setFieldName(sql);
            filter.setTableAlias("");
            filter.setName(context.getString(R.string.bz_transaction_types));
        } else
            return false;
        return true;
    }

    /**
     * When picking a contractor, budget item, unit or project for a single row, the choices are
     * limited to the budget type of the account's budget, or of the parent's budget filter, plus
     * the types shared with it.
     */
    @Override
    protected BZFilters improveParentFilters(DatabaseHelper databaseHelper,
                                             String itemKey,
                                             BZFilters parentFilters) {
        BZFilters result = new BZFilters();
        if (! hasIDs()) {
            boolean mustFilterByBudgetType;
            mustFilterByBudgetType = (! itemKey.equals("mAccount")) &&
                    (! itemKey.equals("mConnectedAccount")) &&
                    (itemKey.equals("mContractor") ||
                            itemKey.equals("mBudgetItem") ||
                            itemKey.equals("mUnit") ||
                            itemKey.equals("mProject"));
            if ((mAccount.getID() > 0) && mustFilterByBudgetType) {
                BudgetType budgetType;

                fastSelect(mAccount, databaseHelper);
                Budget budget = mAccount.getBudget();

                fastSelect(budget, databaseHelper);

                budgetType = budget.getBudgetType();
                String parentBudgetTypeIds = budgetType.getIDAndSharedIDs(databaseHelper);
                result.addFilter("mBudgetType", "",
                        "BudgetTypes_ID", "",
                        Boolean.valueOf(true), BZConditions.IN, parentBudgetTypeIds);
                // Budget items are ordered to match the sign. For a positive amount the score
                // IsIncome × 2 − IsOutcome gives income-only 2, both 1 and outcome-only −1; a
                // negative amount uses the mirrored score.
                if (itemKey.equals("mBudgetItem")) {
                    if (mCurrencyValue > 0)
                        result.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");
                    else if (mCurrencyValue < 0)
                        result.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");
                }
            } else if (parentFilters != null && mustFilterByBudgetType) {
                BZFilter budgetFilter = parentFilters.getFilter("mBudget");
                if (budgetFilter != null) {
                    Budget budget = (Budget) budgetFilter.getValue();
                    fastSelect(budget, databaseHelper);
                    BudgetType budgetType = budget.getBudgetType();

                    String parentBudgetTypeIds = budgetType.getIDAndSharedIDs(databaseHelper);
                    result.addFilter("mBudgetType", "",
                            "BudgetTypes_ID", "",
                            Boolean.valueOf(true), BZConditions.IN, parentBudgetTypeIds);
                    if (itemKey.equals("mBudgetItem")) {
                        if (mCurrencyValue > 0)
                            result.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");
                        else if (mCurrencyValue < 0)
                            result.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");
                    }
                }
            }
        }
        return  result;
    }

    /**
     * Writes a grid row: ID, then cells for name, an empty column, value, running total and note.
     */
    @Override
    public void getJSON(Context context,
                        DatabaseHelper databaseHelper,
                        StringBuilder resultsBuilder) {
        resultsBuilder.append("{ ");
        resultsBuilder.append("\"id\": ");
        resultsBuilder.append(getID());
        resultsBuilder.append(", ");
        resultsBuilder.append("\"cell\": [");
        resultsBuilder.append("\"").append(getName(context)).append("\"");
        resultsBuilder.append(", ");
        resultsBuilder.append("\"").append("").append("\"");
        resultsBuilder.append(", ");
        resultsBuilder.append("\"").append(getValue()).append("\"");
        resultsBuilder.append(", ");
        resultsBuilder.append("\"").append(getTotal(databaseHelper)).append("\"");
        resultsBuilder.append(", ");
        resultsBuilder.append("\"").append(getNote()).append("\"");
        resultsBuilder.append("]}");
    }

    @Override
    public boolean isDetailsModified() {
        if (mTransactionDetails != null) {
            return mTransactionDetails.getModified();
        }
        return false;
    }

    /**
     * Saves every detail with a non-zero amount, marking new ones fully modified so all their
     * columns are written.
     */
    @Override
    public void saveDetails(DatabaseHelper databaseHelper) {
        TransactionDetail detail;
        int savedCount;

        if (mTransactionDetails != null) {
            savedCount = 0;
            for (int index = 0; index < mTransactionDetails.getCount(); index++) {
                detail = (TransactionDetail)mTransactionDetails.getObject(index);
                if (detail.getCurrencyValue() != 0) {
                    if (detail.getID() <= 0)
                        detail.setAllFieldsModified();
                    detail.save(databaseHelper, true);
                    savedCount ++;
                }
            }
            int startDetailIndex = 0;

            // If no detail had an amount, the first one is saved anyway, so the master keeps at
            // least one detail row.
            if ((savedCount == 0) && (mTransactionDetails.getCount() > 0)) {
                detail = (TransactionDetail)mTransactionDetails.getObject(0);
                if (detail.getID() <= 0)
                    detail.setAllFieldsModified();
                detail.save(databaseHelper, true);
                startDetailIndex = 1;
            }

            // Saved details whose amount became zero are deleted and get ID -1; the first detail
            // is spared when it was saved above.
            for (int index = startDetailIndex; index < mTransactionDetails.getCount(); index++) {
                detail = (TransactionDetail)mTransactionDetails.getObject(index);
                if (detail.getCurrencyValue() == 0 && detail.getID() > 0) {
                    detail.delete(databaseHelper);
                    detail.setID(-1);
                }
            }
        }
    }

    /**
     * The partner transaction is the only connected object saved here.
     */
    @Override
    public void saveConnectedObjects(DatabaseHelper databaseHelper,
                                     ArrayList<String> masterModifiedFieldsList) {
        saveConnectedTransaction(databaseHelper);
    }

    /**
     * Multi-row form: a blank detail carrying the master ID list is saved as a bulk detail update.
     */
    @Override
    public void saveDetails(DatabaseHelper databaseHelper, String masterIDs, ArrayList<String> modifiedFields) {
        TransactionDetail transactionDetail = new TransactionDetail();
        transactionDetail.setIDs(masterIDs);
        transactionDetail.save(databaseHelper, false);
    }

    /**
     * Copies the master's modified fields to the partner. The currency amount is negated, so 100
     * here becomes -100 there, and the partner's value and first detail follow. The currency and
     * rate are copied only when both accounts share a currency.
     */
    private void synchronizeTransaction(final Transaction transaction,
                                        final DatabaseHelper databaseHelper) {
        if (isModifiedField("mConnectedAccount")) {
            transaction.setAccount(mConnectedAccount);
            transaction.addModifiedField("mConnectedAccount");
        }
        if (isModifiedField("mCurrencyValue")) {
            transaction.setCurrencyValue(- mCurrencyValue);
            transaction.addModifiedField("mCurrencyValue");
            transaction.addModifiedField("mValue");
            transaction.synchronizeFirstDetailWithMaster();
        }

        fastSelect(mAccount, databaseHelper);
        fastSelect(mConnectedAccount, databaseHelper);
        if (mAccount.getCurrency().equals(mConnectedAccount.getCurrency())) {
            if (isModifiedField("mCurrency")) {
                transaction.setCurrency(mCurrency);
                transaction.addModifiedField("mCurrency");
            }
            if (isModifiedField("mCurrencyRate")) {
                transaction.setCurrencyRate(mCurrencyRate);
                transaction.addModifiedField("mCurrencyRate");
            }
        }

        if (isModifiedField("mPlanned")) {
            transaction.setPlanned(mPlanned);
            transaction.addModifiedField("mPlanned");
        }
    }

    /**
     * Builds the partner at most once. A known partner ID loads it; for a template, the loaded
     * partner is reset as a template and the ID is cleared, so a new link is created on save.
     * Without an ID, a negated mirror is built, copying analytic fields only for the first
     * transfer of a same-budget-type pair.
     */
    private void instaniateConnectedTransaction(DatabaseHelper databaseHelper, boolean isFirst) {
        if (mConnectedTransaction == null) {
            if (mConnectedTransactionsID > 0) {
                mConnectedTransaction = new Transaction(true);
                mConnectedTransaction.selectID(databaseHelper, mConnectedTransactionsID);
                if (getIsTemplate()) {
                    mConnectedTransaction.afterTemplateRead(null, databaseHelper);
                    mConnectedTransactionsID = 0;
                }
            } else
                mConnectedTransaction = new Transaction(
                    databaseHelper,
                    this,
                    mConnectedAccount,
                    true, isFirst);
        }
    }

    /**
     * Saves the partner after the master, then records the link when the pair is new (partner ID
     * 0).
     */
    private void saveConnectedTransaction(DatabaseHelper databaseHelper) {
        if (mConnectedTransactionsID > 0) {
            instaniateConnectedTransaction(databaseHelper, false);
        }

        if (mConnectedTransaction != null) {
            synchronizeTransaction(mConnectedTransaction, databaseHelper);

            // With -1, the partner's own saveConnectedTransaction, if its save reaches it, neither
            // loads a partner (that needs an ID above 0) nor creates a link (that needs 0).
            mConnectedTransaction.setConnectedTransactionsID(-1);
            mConnectedTransaction.save(databaseHelper, mConnectedTransaction.getModifiedFields());

            if (mConnectedTransactionsID == 0) {
                ConnectedTransaction connectedTransactionLink =
                        new ConnectedTransaction(getID(), mConnectedTransaction.getID());
                connectedTransactionLink.save(databaseHelper);
            }
        }
    }

    /**
     * Negates both amounts and every detail together, so the details keep summing to the master.
     */
    private void changeSign() {
        mCurrencyValue = - mCurrencyValue;
        mValue = - mValue;
        if (mTransactionDetails != null) {
            for (int index = 0; index < mTransactionDetails.getCount(); index++) {
                ((TransactionDetail)mTransactionDetails.getObject(index)).changeSign();
            }
        }
    }

    /**
     * Refreshes widgets, reports and reminders only after updates to existing rows.
     */
    @Override
    protected void afterSave(DatabaseHelper databaseHelper, boolean newObject) {
        if (! newObject) {
            Messages.sendWidgetsUpdate(databaseHelper);
            Messages.sendReportsRefresh(databaseHelper);
            Reminders.restoreAlarmsInThread(databaseHelper);
        }
    }

    /**
     * Deletes the partner before this row, so a transfer is removed as a pair.
     */
    @Override
    protected void beforeDelete(DatabaseHelper databaseHelper) {
        if (mConnectedTransactionsID > 0) {
            Transaction connectedTransaction = new Transaction(false);
            connectedTransaction.setID(mConnectedTransactionsID);
            connectedTransaction.delete(databaseHelper);
        }
    }

    @Override
    protected void afterDelete(Context context) {
        Messages.sendWidgetsUpdate(context);
        Messages.sendReportsRefresh(context);
    }

    public void setBudgetItem(BudgetItem budgetItem) {
        mBudgetItem = budgetItem;
    }

    /**
     * Sets the currency amount and recomputes mValue with the current rate: 100 at rate 0.9 gives
     * 90.
     */
    public void setCurrencyValue(double value) {
        mCurrencyValue = value;

        mValue = mCurrencyValue * mCurrencyRate;
    }

    public void setProject(Project project) {
        mProject = project;
    }

    public void setUnit(Unit unit) {
        mUnit = unit;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    /**
     * During data exchange, fills every nested object whose ID is still negative from the node's
     * defaults; income or outcome defaults are chosen by the sign of mValue.
     */
    @Override
    protected void setDefaultValues(DatabaseHelper databaseHelper, Node node) {
        if (mAccount.getID() < 0)
            mAccount.setID(node.getDefaultAccount().getID());

        if (mCurrency.getID() < 0)
            mCurrency.setID(node.getDefaultCurrency().getID());

        if (mContractor.getID() < 0) {
            if (getSign(mValue) > 0)
                mContractor.setID(node.getDefaultIncomeContractor().getID());
            else
                mContractor.setID(node.getDefaultOutcomeContractor().getID());
        }

        if (mBudgetItem.getID() < 0) {
            if (getSign(mValue) > 0)
                mBudgetItem.setID(node.getDefaultIncomeBudgetItem().getID());
            else
                mBudgetItem.setID(node.getDefaultOutcomeBudgetItem().getID());
        }

        if (mUnit.getID() < 0) {
            if (getSign(mValue) > 0)
                mUnit.setID(node.getDefaultIncomeUnit().getID());
            else
                mUnit.setID(node.getDefaultOutcomeUnit().getID());
        }

        if (mProject.getID() < 0) {
            mProject.setID(node.getDefaultProject().getID());
        }

        if (mLocation.getID() < 0)
            mLocation.setID(node.getDefaultLocation().getID());
    }

    /**
     * Rows generated from a permanent transaction sync only when its UUID is among the approved
     * IDs, and are skipped otherwise.
     */
    @Override
    public int getSyncronizationMode(HashSet<String> approvedIDs) {
        int result = super.getSyncronizationMode(approvedIDs);

        if (approvedIDs != null && mPermanentTransaction != null &&
                mPermanentTransaction.getUUID() != null) {
            if (approvedIDs.contains(mPermanentTransaction.getUUID()))
                result = BZExchangeable.SYNCMODE_APPLY;
            else
                result = BZExchangeable.SYNCMODE_SKIP;
        }
        return result;
    }

    public void setExternID(String externID) {
        mExternID = externID;
    }

    /**
     * Rows generated by a permanent transaction cannot be edited directly and expose that
     * transaction as their link.
     */
    @Override
    public boolean isReadOnly() {
        return mPermanentTransactionsId != 0;
    }

    @Override
    public boolean isLinked() {
        return mPermanentTransactionsId != 0;
    }

    @Override
    public long getLinkID() {
        return mPermanentTransactionsId;
    }

    /**
     * Opens the linked permanent transaction in the editor and asks for a refresh on return.
     */
    @Override
    public void openLink(Activity activity) {
        Intent editorIntent = new Intent(activity, ObjectEditorActivity.class);
        editorIntent.putExtra("className", PermanentTransaction.class.getName());
        editorIntent.putExtra("objectID", mPermanentTransactionsId);
        editorIntent.putExtra("activityID", "edit");
        editorIntent.putExtra("sqlCondition", "PT.PermanentTransactions_ID = " +
                String.valueOf(mPermanentTransactionsId));
        editorIntent.putExtra("addEmptyObjects", false);
        activity.startActivityForResult(editorIntent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    /**
     * The shortcut, permanent-transaction and reminder items are added only for single rows.
     */
    @Override
    public void onCreateOptionsMenu(Context context, Menu menu, int objectsCount) {
        MenuItem menuItem;

        if (! hasIDs()) {
            menuItem = menu.add(0, R.string.menu_create_shortcut, 5, R.string.menu_create_shortcut);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            BZTheme.setIcon(menuItem, context, R.attr.ic_action_add_location, R.drawable.ic_action_add_location);

            menuItem = menu.add(0, R.string.menu_create_shortcut, 60, R.string.menu_create_shortcut);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            BZTheme.setIcon(menuItem, context, R.attr.ic_action_add_location, R.drawable.ic_action_add_location);

            menuItem = menu.add(0, R.string.bz_permanent_transaction, 55, R.string.bz_permanent_transaction);
            BZTheme.setIcon(menuItem,
                    context,
                    R.attr.ic_action_action_event,
                    R.drawable.ic_action_action_event);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            menuItem = menu.add(0, R.string.permanent_transaction_notify, 190, R.string.permanent_transaction_notify);
            BZTheme.setIcon(menuItem,
                    context,
                    R.attr.ic_action_action_alarm_add,
                    R.drawable.ic_action_action_alarm_add);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * A shortcut needs a stored ID, so an unsaved row is saved first. When getPackageId returns 1,
     * the ProActivity screen is shown instead of creating the shortcut.
     */
    @Override
    public boolean onOptionsItemSelected(Activity activity, MenuItem menuItem, BZEditableAdapter editableAdapter) {
        int itemId = menuItem.getItemId();
        if (itemId == R.string.menu_create_shortcut) {
            if (getID() <= 0)
                save(new DatabaseHelper(activity));

            if (BZProfiles.getPackageId(activity) == 1)
                ProActivity.show(activity);
            else
                createShortcut(activity, "objectID");
            return true;
        } else if (itemId == R.string.bz_permanent_transaction) {
            createPermanentTransaciotn(activity);
            return true;
        } else if (itemId == R.string.permanent_transaction_notify) {
            addCalendarEvent(activity);
            return true;
        }
        return false;
    }

    /**
     * Shortcut label: the absolute currency amount, plus the currency name when it differs from
     * the profile currency, then the budget item name.
     */
    @Override
    protected String getNameForShortcut(Context context) {
        String transactionValue = getMoneyFormat(context).format(Math.abs(mCurrencyValue));
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        long profileCurrencyId = new Profile().getCurrencyId(databaseHelper);

        if (profileCurrencyId != mCurrency.getID()) {
            transactionValue = transactionValue.concat(" ").concat(mCurrency.getName());
        }
        return transactionValue.concat(", ").concat(mBudgetItem.getName());

    }

    /**
     * Opens a new permanent transaction pre-filled from this row's bundle, with the planned flag
     * set to true.
     */
    private void createPermanentTransaciotn(Activity activity) {
        Bundle transactionBundle = toBundle();
        transactionBundle.putBoolean("mPlanned", true);

        Intent editorIntent = new Intent(activity, ObjectEditorActivity.class);
        editorIntent.putExtra("className", PermanentTransaction.class.getName());
        editorIntent.putExtra("objectID", -1L);
        editorIntent.putExtra("activityID", "edit");
        editorIntent.putExtra("addEmptyObjects", true);
        editorIntent.putExtra("parentBundle", transactionBundle);

        activity.startActivityForResult(editorIntent, ActivityRequestCodes.REQUEST_NONE);
    }

    /**
     * Adds the message text as a default value for tagged spinners; it creates the filter set only
     * when there is a message.
     */
    public BZFilters createTransactionParentFilter(BZFilters parentFilters) {
        if (mShortMessage != null && ! mShortMessage.isEmpty()) {
            if (parentFilters == null)
                parentFilters = new BZFilters();
            parentFilters.addDefaultValue("TaggedSpinnerTextModeText", mShortMessage);
        }
        return parentFilters;
    }


    /**
     * For saved rows, every list or editor opened from a multi-spinner receives the message-based
     * parent filter.
     */
    @Override
    public SpinnerListener getMultiSpinnerListener() {
        return new SpinnerListener() {
            @Override
            public void onNewObject(Intent listIntent, BZFilters parentFilters) {
                if (Transaction.this.getID() > 0) {
                    parentFilters = createTransactionParentFilter(parentFilters);
                    if (parentFilters != null)
                        listIntent.putExtra("parentFilters", parentFilters);
                }
            }

            @Override
            public void onListObjects(Intent listIntent, BZFilters parentFilters) {
                if (Transaction.this.getID() > 0) {
                    parentFilters = createTransactionParentFilter(parentFilters);
                    if (parentFilters != null)
                        listIntent.putExtra("parentFilters", parentFilters);
                }
            }

            @Override
            public void onEditObject(Intent editorIntent, BZFilters parentFilters) {
                if (Transaction.this.getID() > 0) {
                    parentFilters = createTransactionParentFilter(parentFilters);
                    if (parentFilters != null)
                        editorIntent.putExtra("parentFilters", parentFilters);
                }
            }
        };
    }

    /**
     * Focus goes to the currency amount while it is zero. For an unsaved row whose amount and
     * account the user has not touched, focus goes to the account; otherwise null.
     */
    @Override
    public String getDefaultEditableField() {
        if (mCurrencyValue == 0.0)
            return "mCurrencyValue";
        else if ((getID() < 0) &&
                ! (isUserModifiedField("mCurrencyValue") ||
                        isUserModifiedField("mAccount")))
            return "mAccount";
        return null;
    }

    /**
     * Appends a non-empty value, putting the delimiter in front only when the result is not empty.
     */
    private String concatString(String result, String value, String delimeter) {
        if (value != null && ! value.isEmpty()) {
            if (! result.equals("")) {
                result = result.concat(delimeter);
            }
            result = result.concat(value);
        }
        return result;
    }

    /**
     * Adds a name only for objects whose ID is above 1.
     */
    private String concatNamedObject(String result, BZNamedObject value, String delimeter) {
        if (value != null && value.getID() > 1) {
            result = concatString(result, value.getName(), delimeter);
        }
        return result;
    }

    /**
     * Fixed-format summary used as the calendar event title: amount with two decimals rounded half
     * up, currency, note, then the named objects.
     */
    @Override
    public String toString() {
        String result = "";
        DecimalFormat moneyFormat = new DecimalFormat("###,###,##0.00");
        moneyFormat.setRoundingMode(RoundingMode.HALF_UP);
        result = concatString(result, moneyFormat.format(mCurrencyValue), "");
        result = concatNamedObject(result, mCurrency, " ");
        result = concatString(result, mNote, ", ");
        result = concatNamedObject(result, mAccount, ", ");
        result = concatNamedObject(result, mBudgetItem, ", ");
        result = concatNamedObject(result, mContractor, ", ");
        result = concatNamedObject(result, mProject, ", ");
        result = concatNamedObject(result, mUnit, ", ");
        result = concatNamedObject(result, mLocation, ", ");

        return result;
    }

    /**
     * Opens a calendar editor at this row's time only when some app handles the event intent;
     * otherwise a toast explains the failure.
     */
    private void addCalendarEvent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");

        PackageManager packageManager = activity.getPackageManager();
        List calendarApps =
                packageManager.queryIntentActivities(intent, 0);

        if (calendarApps.size() > 0) {
            intent.putExtra("beginTime", mDateTime.getTimeInMillis());
            intent.putExtra("allDay", false);

            intent.putExtra("title", this.toString());

            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, R.string.unable_to_open_calendar, Toast.LENGTH_LONG).show();
        }
    }

    public String getShortMessage() {
        return mShortMessage;
    }

    public void setShortMessage(String message) {
        mShortMessage = message;
    }

    /**
     * To export a single detail, mSelectDetail is switched on just for the select and then off
     * again, so later reads take the normal query.
     */
    @Override
    protected void selectForSavingToFile(DatabaseHelper databaseHelper) {
        if (mListedTransaction != null && mListedTransaction.getTransactionDetailsId() > 0) {
            mSelectDetail = true;
            selectID(databaseHelper, mListedTransaction.getTransactionDetailsId());
            mSelectDetail = false;
        } else {
            selectID(databaseHelper, getID());
        }
    }

    /**
     * Section header by date without time, falling back to the parent's name when no date is set.
     */
    @Override
    protected String formatSectionName(Context context) {
        return mDateTime != null ?
                DateUtils.formatDateTime(context,
                        mDateTime.getTimeInMillis(),
                        DateUtils.FORMAT_NUMERIC_DATE |
                                DateUtils.FORMAT_ABBREV_WEEKDAY |
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_SHOW_YEAR |
                                DateUtils.FORMAT_SHOW_WEEKDAY) :
                getSectionName(context);
    }

    /**
     * Requests for the master currency-amount column are redirected to the detail column.
     */
    @Override
    public String getDBFieldName(String fieldKey) {
        String result = super.getDBFieldName(fieldKey);
        if (result != null && result.equals("Transactions_CurrencyValue")) {
            result = "TransactionDetails_CurrencyValue";
        }
        return result;
    }

    /**
     * Every field except the partner account can take a default value.
     */
    @Override
    public boolean fieldHasDefaultValue(String fieldKey) {
        return ! fieldKey.equals("mConnectedAccount");
    }

    /**
     * Date, account, currency amount and partner account must be filled before saving.
     */
    @Override
    public boolean getEditableFieldRequired(String fieldKey) {
        return  fieldKey.equals("mDateTime") ||
                fieldKey.equals("mAccount") ||
                fieldKey.equals("mCurrencyValue") ||
                fieldKey.equals("mConnectedAccount");
    }

    /**
     * These four fields carry action buttons, which are configured in setupButton.
     */
    @Override
    public boolean isButtonField(String fieldKey) {
        return fieldKey.equals("mAccount") || fieldKey.equals("mConnectedAccount") ||
                fieldKey.equals("mValue") || fieldKey.equals("mCurrencyValue");
    }

    /**
     * With more than one detail in use, budget item, project and unit belong to the details, so
     * the master fields are hidden.
     */
    @Override
    public void afterDetailsChanged(BZObjectAdapter objectAdapter, BZDetails details) {
        if (mTransactionDetails != null &&
                mTransactionDetails.getNonEmptyCount() > 1) {
            objectAdapter.setVisibility("mBudgetItem", View.GONE);
            objectAdapter.setVisibility("mProject", View.GONE);
            objectAdapter.setVisibility("mUnit", View.GONE);
        } else {
            objectAdapter.setVisibility("mBudgetItem", View.VISIBLE);
            objectAdapter.setVisibility("mProject", View.VISIBLE);
            objectAdapter.setVisibility("mUnit", View.VISIBLE);
        }
    }

    /**
     * The partner account is visible only for a saved row that has one; the per-detail fields are
     * hidden as in afterDetailsChanged.
     */
    @Override
    public boolean getFieldVisibility(String fieldKey, boolean defaultValue) {
        boolean result = true;

        if (fieldKey.equals("mConnectedAccount"))
            result = getID() > 0 && mConnectedAccount.getID() > 0;
        else
            if (mTransactionDetails != null && mTransactionDetails.getNonEmptyCount() > 1)
                result = !fieldKey.equals("mBudgetItem") &&
                        !fieldKey.equals("mProject") &&
                        !fieldKey.equals("mUnit");
        return result;
    }

    /**
     * Account button: it toggles the partner field, and hiding it with a partner set offers to
     * undo the transfer. Partner button: it opens the partner in a dialog. Amount buttons: they
     * flip the sign.
     */
    @Override
    public void setupButton(final Context context,
                            final ImageView buttonView,
                            final String fieldKey,
                            final BZEditableAdapter editableAdapter) {
        if (fieldKey.equals("mAccount")) {
            // Multi-row edits cannot create transfers, so the button is hidden.
            if (hasIDs()) {
                buttonView.setVisibility(View.GONE);
            } else {
                if (mConnectedAccount.getID() > 0)
                    BZTheme.setImage(buttonView, context,
                            R.attr.ic_action_arrow_upward,
                            R.drawable.ic_action_arrow_upward);
                else
                    BZTheme.setImage(buttonView, context,
                            R.attr.ic_action_arrow_downward,
                            R.drawable.ic_action_arrow_downward);
                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int visibility = editableAdapter.changeVisibility("mConnectedAccount");
                        if (visibility == View.VISIBLE) {
                            BZTheme.setImage(buttonView, context,
                                    R.attr.ic_action_arrow_upward,
                                    R.drawable.ic_action_arrow_upward);

                        } else {
                            BZTheme.setImage(buttonView, context,
                                    R.attr.ic_action_arrow_downward,
                                    R.drawable.ic_action_arrow_downward);

                            if (mConnectedAccount.getID() > 0) {
                                String message = editableAdapter.getContext().getResources().getString(R.string.message_remove_connected_transaction);
                                Snackbar snackbar = Snackbar.make(editableAdapter.getFieldsView(fieldKey), message, Snackbar.LENGTH_LONG);
                                snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        long connectedTransactionId;

                                        // Removing a saved transfer deletes the link row, found by
                                        // its own ID, then the partner row by its Transactions_ID,
                                        // and drops the partner's page from the editor.
                                        if (mConnectedTransactionsID > 0) {
                                            connectedTransactionId = getConnectedTransactionId(editableAdapter.getDatabaseHelper());
                                            if (connectedTransactionId > 0) {
                                                ConnectedTransaction connectedTransaction = new ConnectedTransaction();
                                                connectedTransaction.setID(connectedTransactionId);
                                                connectedTransaction.delete(editableAdapter.getDatabaseHelper());
                                            }

                                            Transaction transaction = new Transaction();
                                            transaction.setID(mConnectedTransactionsID);
                                            transaction.delete(editableAdapter.getDatabaseHelper());

                                            ((ObjectEditorPageAdapter) editableAdapter.getMasterAdapter()).remove(mConnectedTransactionsID);

                                            mConnectedTransactionsID = 0;
                                        }

                                        // The partner account is cleared and the partner object
                                        // dropped, so no partner is saved later.
                                        if (mConnectedAccount.getID() > 0) {
                                            mConnectedAccount.clearKeyFields();
                                            mConnectedAccount.setIcon("");
                                            mConnectedTransaction = null;
                                            editableAdapter.updateFieldsView("mConnectedAccount", mConnectedAccount);
                                        }
                                    }
                                });
                                snackbar.show();
                            }
                        }
                    }
                });
            }
        } else if (fieldKey.equals("mConnectedAccount")) {
            BZTheme.setImage(buttonView, context,
                    R.attr.ic_action_content_create,
                    R.drawable.ic_action_content_create);

            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The partner is built or loaded if needed and edited with the "transfer"
                    // field set.
                    if (mConnectedAccount != null && mConnectedAccount.getID() > 0) {
                        instaniateConnectedTransaction(editableAdapter.getDatabaseHelper(), false);

                        new ObjectEditorDialog(editableAdapter.getContext()).
                                show(mConnectedTransaction,
                                        editableAdapter.getParentFilters(),
                                        ((ObjectEditorPageAdapter) editableAdapter.getMasterAdapter()).getFieldPreferences(), "transfer");
                    }
                }
            });
        } else if (fieldKey.equals("mValue") || fieldKey.equals("mCurrencyValue")) {
            buttonView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Negating also works at zero: 0.0 becomes -0.0, which getSign reads as
                    // negative.
                    double sign = (Double) getFieldValue(fieldKey);
                    sign = - sign;
                    setFieldValue(fieldKey, sign);
                    editableAdapter.updateFieldsView(fieldKey, sign);
                    editableAdapter.addUserModifiedFieldName(fieldKey);
                }
            });
        }
    }

    @Override
    public boolean isAutoCompleteField(String fieldKey) {
        return fieldKey.equals("mNote");
    }

    /**
     * Offers notes from the last 365 days in this account's budget type, taken from both
     * transactions and details. The outer query with the group-by flag keeps the smallest ID per
     * note text.
     */
    @Override
    public CursorAdapter getAutoCompleteAdapterForField(Context context, String fieldKey) {
        CursorAdapter completeAdapter = null;
        if (fieldKey.equals("mNote")) {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            final long budgetTypeId = mAccount.getBudgetTypeId(databaseHelper);
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Date currentDate = new Date();
            // 365 × 24 × 60 × 60 = 31,536,000 fits an int, and the 1000L factor moves the product
            // to long.
            Date startDate = new Date(currentDate.getTime() - 365 * 24 * 60 * 60 * 1000L);

            final String query = "SELECT MIN(T._id) AS _id ,\n" +
                    "\t\tT.Transactions_Note \n" +
                    " FROM \n" +
                    " ( SELECT T.Transactions_ID AS _id,\n" +
                    "\t\tT.Transactions_Note \n" +
                    " FROM Transactions T \n" +
                    "  \t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) \n" +
                    " \t\tJOIN Budgets B ON (B.Budgets_ID = A.Budgets_ID)" +
                    " WHERE T.Transactions_Note <> '' \n" +
                    "\t\tAND T.Transactions_Date >= " + dateFormat.format(startDate) + "\n" +
                    "\t\tAND B.BudgetTypes_ID = " + budgetTypeId + "\n" +
                    " UNION ALL " +
                    "SELECT TD.TransactionDetails_ID AS _id,\n" +
                    "\t\tTD.TransactionDetails_Note \n" +
                    " FROM TransactionDetails TD \n" +
                    "  \t\tJOIN Transactions T ON T.Transactions_ID = TD.Transactions_ID \n" +
                    "  \t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) \n" +
                    " \t\tJOIN Budgets B ON (B.Budgets_ID = A.Budgets_ID)" +
                    " WHERE TD.TransactionDetails_Note <> '' \n" +
                    "\t\tAND T.Transactions_Date >= " + dateFormat.format(startDate) + "\n" +
                    "\t\tAND B.BudgetTypes_ID = " + budgetTypeId + "\n" +
                    " ) " +
                    "AS T";
            Cursor noteDataCursor = getCursor(databaseHelper, query, null);

            completeAdapter = new AutocompleteTextAdapter(context, noteDataCursor, true);
            ((AutocompleteTextAdapter)completeAdapter).setContentUri(getContentUri());
            ((AutocompleteTextAdapter)completeAdapter).setSelectQuery(query);
            ((AutocompleteTextAdapter)completeAdapter).setConstraintFieldName("T.Transactions_Note");
            ((AutocompleteTextAdapter)completeAdapter).setHasCustomConition(false);
            ((AutocompleteTextAdapter)completeAdapter).setHasGroupBy(true);
        }
        return completeAdapter;
    }

    /**
     * With the fill-by-note preference, picking a note proposes the contractor, budget item,
     * project, unit and location of the latest row with that note from the past 365 days, for this
     * row and for any partner.
     */
    @Override
    public void autoCompleteFieldClicked(BZEditableAdapter editableAdapter,
                                         String fieldKey,
                                         int listPosition, long id) {
        if (fieldKey.equals("mNote") && AppPreferences.getFillTransactionByNote(editableAdapter.getContext())) {
            TransactionHelper transactionHelper = new TransactionHelper();

            if (transactionHelper.selectLast(editableAdapter.getContext(), 365, mNote, false)) {
                final DatabaseHelper databaseHelper = editableAdapter.getDatabaseHelper();
                NewValues newValues = new NewValues();

                newValues.add(databaseHelper, R.string.bz_contractor,
                        this, "mContractor",
                        transactionHelper.getContractorId(), mContractor);
                newValues.add(databaseHelper, R.string.bz_budget_item,
                        this, "mBudgetItem",
                        transactionHelper.getBudgetItemId(), mBudgetItem);
                newValues.add(databaseHelper, R.string.bz_project,
                        this, "mProject",
                        transactionHelper.getProjectId(), mProject);
                newValues.add(databaseHelper, R.string.bz_unit,
                        this, "mUnit",
                        transactionHelper.getUnitId(), mUnit);
                newValues.add(databaseHelper, R.string.bz_location,
                        this, "mLocation",
                        transactionHelper.getLocationId(), mLocation);

                if (mConnectedAccount != null &&
                        mConnectedAccount.getID() > 0) {
                    boolean isFirst = isConnectedTransactionFromTheSameBudgetType(editableAdapter.getDatabaseHelper());
                    instaniateConnectedTransaction(editableAdapter.getDatabaseHelper(), isFirst);
                    newValues.add(databaseHelper, R.string.bz_contractor,
                            mConnectedTransaction, "mContractor",
                            transactionHelper.getContractorId(), mConnectedTransaction.getContractor());
                    newValues.add(databaseHelper, R.string.bz_budget_item,
                            mConnectedTransaction, "mBudgetItem",
                            transactionHelper.getBudgetItemId(), mConnectedTransaction.getBudgetItem());
                    newValues.add(databaseHelper, R.string.bz_project,
                            mConnectedTransaction, "mProject",
                            transactionHelper.getProjectId(), mConnectedTransaction.getProject());
                    newValues.add(databaseHelper, R.string.bz_unit,
                            mConnectedTransaction, "mUnit",
                            transactionHelper.getUnitId(), mConnectedTransaction.getUnit());
                    newValues.add(databaseHelper, R.string.bz_location,
                            mConnectedTransaction, "mLocation",
                            transactionHelper.getLocationId(), mConnectedTransaction.getLocation());
                }

                previewApplyNewValues(editableAdapter, newValues);
            }
        }
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_transaction;
    }

    private void setAccount(Account account) {
        mAccount = account;
    }

    private void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    public void setCurrencyRate(double currencyRate) {
        mCurrencyRate = currencyRate;
    }

    /**
     * Takes an int, so a partner ID is narrowed by callers that pass one; saveConnectedTransaction
     * passes -1.
     */
    public void setConnectedTransactionsID(int connectedTransactionsID) {
        mConnectedTransactionsID = connectedTransactionsID;
    }

    /**
     * Returns the partner's Transactions_ID held in the field, not the link row ID.
     */
    public long getConnectedTransactionId() {
        return mConnectedTransactionsID;
    }

    public void setValue(double value) {
        mValue = value;
    }

    public boolean getForeign() {
        return mIsForeign;
    }

    /**
     * A stored zero amount has no sign of its own, so a negative _ZeroSign turns 0.0 back into
     * -0.0 on both amounts.
     */
    @Override
    public void afterSelectExistedObjectInEditor(BZEditableAdapter editableAdapter, BZFilters parentLevelsFilters) {
        if ((mCurrencyValue == 0) && (getZeroSign(editableAdapter.getDatabaseHelper()) < 0)) {
            mCurrencyValue = - mCurrencyValue;
            mValue = - mValue;
        }
    }

    /**
     * When the copy preference is "3", the current time is proposed for a copied row; the copy
     * flag is then cleared so the proposal appears once.
     */
    @Override
    public void afterNewObjectInitializedInEditor(BZEditableAdapter editableAdapter) {
        if (getIsCopy()) {
            if (AppPreferences.getCopyTransactionsDateTime(editableAdapter.getContext()).equals("3")) {
                NewValues newValues = new NewValues();
                newValues.add(R.string.datetime,
                        this,
                        "mDateTime", Calendar.getInstance(), mDateTime);
                previewApplyNewValues(editableAdapter, newValues, R.string.message_modify);
            }
            setIsCopy(false);
        }
    }

    /**
     * Restores a negative zero, applies the parent's template handling and resets the date to now.
     * With an adapter, the currency amount is also pushed to the view and marked user-modified.
     */
    @Override
    public void afterTemplateRead(BZObjectAdapter editableAdapter, DatabaseHelper databaseHelper) {
        if ((mCurrencyValue == 0) && (getZeroSign(databaseHelper) < 0)) {
            mCurrencyValue = - mCurrencyValue;
            mValue = - mValue;
        }

        super.afterTemplateRead(editableAdapter, databaseHelper);
        mDateTime = Calendar.getInstance();

        if (editableAdapter != null) {
            editableAdapter.updateFieldsView("mCurrencyValue", mCurrencyValue);
            editableAdapter.addUserModifiedFieldName("mCurrencyValue");
        }
    }

    /**
     * Stores a clone, so the caller's Calendar is not shared.
     */
    public void setDateTime(Calendar dateTime) {
        mDateTime = (Calendar)dateTime.clone();
    }

    /**
     * Reloads the stored stamp into mDateTime. A missing row or a parse failure leaves it
     * unchanged.
     */
    public void setDateTime(DatabaseHelper databaseHelper) {
        String query = "SELECT T.Transactions_Time \n" +
                "  FROM Transactions T \n" +
                " WHERE T.Transactions_ID = " + getID();
        Cursor cursor = getCursor(databaseHelper, query, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String dateTimeStr = cursor.getString(0);
                try {
                    Date dateTime = databaseHelper.getDatabaseDateTimeFormat().parse(dateTimeStr);
                    mDateTime.setTime(dateTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            cursor.close();

            closeDatabase(databaseHelper);
        }
    }

    /**
     * Transfer icon when a partner account exists; otherwise income for positive, outcome for
     * negative, and the ViewsHelper.ZERO test for a zero amount.
     */
    @Override
    protected int getIconResForShortcut() {
        double mCurrencyValue;

        if (mConnectedAccount != null &&
                mConnectedAccount.getID() > 0)
            return R.mipmap.ic_template_transfer_launcher;
        else {
            mCurrencyValue = getCurrencyValue();
            if (mCurrencyValue > 0)
                return R.mipmap.ic_template_income_launcher;
            else if (mCurrencyValue < 0)
                return R.mipmap.ic_template_outcome_launcher;
            else if (mCurrencyValue < ViewsHelper.ZERO)
                return R.mipmap.ic_template_outcome_launcher;
            else
                return R.mipmap.ic_template_income_launcher;
        }
    }

    public void setSelectDetail(boolean selectDetail) {
        mSelectDetail = selectDetail;
    }

    public void setPlanned(Boolean planned) {
        mPlanned = planned;
    }

    /**
     * Adds a has-details filter on the parent's alias, carrying over the state of any initial
     * filter with that key; the default is inactive, EQUAL and false.
     */
    @Override
    public void addFilterFields(Context context,
                                BZFilters filterFields,
                                BZObjects parentObjects,
                                BZFilters initFilters) {
        super.addFilterFields(context, filterFields, parentObjects, initFilters);

        if (parentObjects != null) {
            Object initFilterValue = false;
            Boolean initFilterActive = false;
            String initCondition = BZConditions.EQUAL;
            BZFilter initFilter = null;
            if (initFilters != null) {
                initFilter = initFilters.getFilter("mHasDetails");
            }
            if (initFilter != null) {
                initFilterValue = initFilter.getValue();
                initFilterActive = initFilter.getActive();
                initCondition = initFilter.getCondition();
            }
            String tableAlias = parentObjects.getAlias("");

            filterFields.addFilter("mHasDetails",
                    context.getString(R.string.transaction_has_details),
                    "Transactions_HasDetails", tableAlias,
                    initFilterActive, initCondition, initFilterValue, context);
        }
    }

    /**
     * Message fields come from parsing and are never editable.
     */
    @Override
    public boolean isReadOnlyField(String fieldKey, DatabaseHelper databaseHelper) {
        return fieldKey.equals("mShortMessage") ||
                fieldKey.equals("mShortMessageAddress");
    }

    /**
     * Shows the message info button only when there is a message. The context must be a
     * RetainActivity, since its progress handler drives the dialog.
     */
    @Override
    public void setupInfoButton(final Context context, ImageButton infoButton) {
        if (mShortMessage != null && ! mShortMessage.isEmpty()) {
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProgressDialogHandler progressDialogHandler =
                            ((RetainActivity) context).getProgressDialogHandler();

                    progressDialogHandler.setDialogIndeterminate(true);
                    progressDialogHandler.startProgressDialog();
                    new ParserEventsDialog().show(context, mShortMessageAddress,
                            mShortMessage, progressDialogHandler);
                }
            });
        } else {
            infoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Extends the delete list with the partners of the listed rows that are not already listed, so
     * transfers are deleted as pairs. where must be a comma-separated ID list, because IDs are
     * appended after commas.
     */
    @Override
    protected String beforeDeleteObjects(Context context, String where) {
        StringBuilder whereBuilder = new StringBuilder();

        whereBuilder.append("  SELECT CT.EndTransactions_ID \n" +
                "  FROM ConnectedTransactions CT \n" +
                " WHERE CT.StartTransactions_ID IN (");
        whereBuilder.append(where);
        whereBuilder.append(") " +
                "      AND CT.EndTransactions_ID NOT IN (");
        whereBuilder.append(where);
        whereBuilder.append(
                ") UNION ALL " +
                "  SELECT CT.StartTransactions_ID \n" +
                "  FROM ConnectedTransactions CT \n" +
                " WHERE CT.EndTransactions_ID IN (");
        whereBuilder.append(where);
        whereBuilder.append(") " +
                "      AND CT.StartTransactions_ID NOT IN (");
        whereBuilder.append(where);
        whereBuilder.append(")");

        Cursor cursor = getCursor(context, whereBuilder.toString(), new String[0]);
        whereBuilder = new StringBuilder(where);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String transactionId;

                do {
                    transactionId = cursor.getString(0);
                    whereBuilder.append(",");
                    whereBuilder.append(transactionId);
                } while (cursor.moveToNext());
            }

            cursor.close();

            closeDatabase(context);
        }
        return  whereBuilder.toString();
    }

    /**
     * Offers the account balance from just before this row's time as a calculator hint, unless it
     * is zero.
     */
    @Override
    public void setupCalculatorHints(DatabaseHelper databaseHelper, ArrayList<Double> availableValues) {
        double total = mAccount.getBalance(databaseHelper, mDateTime.getTimeInMillis() - 1);
        if (total != 0)
            availableValues.add(total);
    }

    @Override
    public boolean getHasDetails() {
        return true;
    }

    @Override
    public boolean hasListedObject() {
        return true;
    }
}
