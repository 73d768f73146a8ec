/*
 * Stores one account row of the "Accounts" table, with links to its budget, currency, SMS tune,
 * default project, and default budget items, contractors and units, and it supplies the editor
 * form with field lists, sections, filters and defaults. It also queries the Transactions table
 * for this account: the balance, duplicate checks for SMS-imported transactions, the credit limit,
 * and the most-used account or reference for prefilling new transactions. Every query helper
 * builds SQL with getID() concatenated, reads a cursor from getCursor, and closes the cursor and
 * calls closeDatabase only when the cursor is not null. For a new account, the chosen budget
 * decides which budget types the other pickers offer and which currency is set. Some constructors
 * leave nested objects null; initNestedObjectsOnDemand fills them, and setDefaultValues, the
 * filter code and setDependendDefaultValues dereference them without null checks.
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;
import biz.velrilix.budgetlib.SettingsActivity;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.AccountIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlexchange.Node;
import bme.database.sqlobjectsgroups.AccountGroups;
import bme.database.xmlbase.XMLCodedObject;
import bme.database.xmlbase.XMLNamedObject;
import bme.formats.csv.SimpleDateParser;
import bme.ui.chipgroup.ActionChip;
import bme.ui.spinner.IconSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;
import bme.utils.appwidgets.Messages;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.simpleframework.xml.Element;

public class Account extends BZCodedObject {

    /**
     * Builds an empty account with a fresh instance for every nested reference, so the setters and
     * setDefaultValues can run without null checks; credit limit 0, empty number and not closed.
     */
    public Account() {
        mSMSTune = new SMSTune();
        mBudget = new Budget();
        mCurrency = new Currency();
        mDefaultIncomeContractor = new Contractor();
        mDefaultOutcomeContractor = new Contractor();
        mDefaultProject = new Project();
        mDefaultIncomeBudgetItem = new BudgetItem();
        mDefaultOutcomeBudgetItem = new BudgetItem();
        mDefaultTransferBudgetItem = new BudgetItem();
        mDefaultIncomeUnit = new Unit();
        mDefaultOutcomeUnit = new Unit();
        mCommissionBudgetItem = new BudgetItem();
        mCorrectionBudgetItem = new BudgetItem();
        mFinancialInstitution = new Contractor();

        mCreditLimit = 0;
        mNumber = "";
        mClosed = false;

        setTableName("Accounts");
    }

    /**
     * Passing false leaves all fourteen nested references null until initNestedObjectsOnDemand or
     * a loader fills them; the scalar defaults and the table name are set in both cases.
     */
    public Account(boolean createNestedObjects) {
        if (createNestedObjects) {
            mSMSTune = new SMSTune();
            mBudget = new Budget();
            mCurrency = new Currency();
            mDefaultIncomeContractor = new Contractor();
            mDefaultOutcomeContractor = new Contractor();
            mDefaultProject = new Project();
            mDefaultIncomeBudgetItem = new BudgetItem();
            mDefaultOutcomeBudgetItem = new BudgetItem();
            mDefaultTransferBudgetItem = new BudgetItem();
            mDefaultIncomeUnit = new Unit();
            mDefaultOutcomeUnit = new Unit();
            mCommissionBudgetItem = new BudgetItem();
            mCorrectionBudgetItem = new BudgetItem();
            mFinancialInstitution = new Contractor();
        }

        mCreditLimit = 0;
        mNumber = "";
        mClosed = false;

        setTableName("Accounts");
    }

    /**
     * The income contractor, both units, the commission and correction items and the financial
     * institution are not assigned here and stay null until initNestedObjectsOnDemand runs.
     */
    public Account(String uid, String name, Budget budget, Currency currency, SMSTune smsTune, Project project,
                   BudgetItem defaultIncomeBudgetItem, BudgetItem defaultOutcomeBudgetItem, BudgetItem defaultTransferBudgetItem,
                   Contractor defaultOutcomeContractor) {
        super(uid, name);
        mSMSTune = smsTune;
        mBudget = budget;
        mCurrency = currency;
        mDefaultProject = project;
        mDefaultOutcomeContractor = defaultOutcomeContractor;
        mDefaultIncomeBudgetItem = defaultIncomeBudgetItem;
        mDefaultOutcomeBudgetItem = defaultOutcomeBudgetItem;
        mDefaultTransferBudgetItem = defaultTransferBudgetItem;

        mCreditLimit = 0;
        mNumber = "";
        mClosed = false;

        setTableName("Accounts");
    }

    public Account(String uid, String name, Budget budget, Currency currency, SMSTune smsTune, Project project,
                   BudgetItem defaultIncomeBudgetItem, Contractor defaultIncomeContractor, Unit defaultIncomeUnit) {
        super(uid, name);
        mSMSTune = smsTune;
        mBudget = budget;
        mCurrency = currency;
        mDefaultProject = project;
        // The chained assignments make several fields share one instance, so a later setID on,
        // say, mDefaultOutcomeContractor also changes mDefaultIncomeContractor and
        // mFinancialInstitution.
        mDefaultOutcomeContractor = mDefaultIncomeContractor = defaultIncomeContractor;
        // All five budget-item fields, counting the next line, point at defaultIncomeBudgetItem,
        // so setDefaultValues will test and set one shared object several times.
        mDefaultOutcomeBudgetItem = mDefaultTransferBudgetItem = mDefaultIncomeBudgetItem = defaultIncomeBudgetItem;
        mCommissionBudgetItem = mCorrectionBudgetItem = defaultIncomeBudgetItem;
        mFinancialInstitution = defaultIncomeContractor;
        mDefaultOutcomeUnit = mDefaultIncomeUnit = defaultIncomeUnit;

        mCreditLimit = 0;
        mNumber = "";
        mClosed = false;

        setTableName("Accounts");
    }

    /**
     * Creates an empty instance only for each reference that is still null, so references already
     * set by a constructor or a loader are kept.
     */
    @Override
    protected void initNestedObjectsOnDemand() {
        if (mSMSTune == null) {
            mSMSTune = new SMSTune();
        }
        if (mBudget == null) {
            mBudget = new Budget();
        }
        if (mCurrency == null) {
            mCurrency = new Currency();
        }
        if (mDefaultIncomeContractor == null) {
            mDefaultIncomeContractor = new Contractor();
        }
        if (mDefaultOutcomeContractor == null) {
            mDefaultOutcomeContractor = new Contractor();
        }
        if (mDefaultProject == null) {
            mDefaultProject = new Project();
        }
        if (mDefaultIncomeBudgetItem == null) {
            mDefaultIncomeBudgetItem = new BudgetItem();
        }
        if (mDefaultOutcomeBudgetItem == null) {
            mDefaultOutcomeBudgetItem = new BudgetItem();
        }
        if (mDefaultTransferBudgetItem == null) {
            mDefaultTransferBudgetItem = new BudgetItem();
        }
        if (mDefaultIncomeUnit == null) {
            mDefaultIncomeUnit = new Unit();
        }
        if (mDefaultOutcomeUnit == null) {
            mDefaultOutcomeUnit = new Unit();
        }
        if (mCommissionBudgetItem == null) {
            mCommissionBudgetItem = new BudgetItem();
        }
        if (mCorrectionBudgetItem == null) {
            mCorrectionBudgetItem = new BudgetItem();
        }
        if (mFinancialInstitution == null) {
            mFinancialInstitution = new Contractor();
        }
    }

    /**
     * Maps each Java field name to its column in the Accounts table, after the base entries;
     * mDefaultOutcomeContractor uses the column DefaultContractors_ID, not a name built from its
     * own.
     */
    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> dbFields) {
        super.initDBFieldsMap(dbFields);
        dbFields.put("mBudget", "Budgets_ID");
        dbFields.put("mCurrency", "Currencies_ID");
        dbFields.put("mCreditLimit", "Accounts_CreditLimit");
        dbFields.put("mNumber", "Accounts_Number");
        dbFields.put("mSMSTune", "SMSTunes_ID");
        dbFields.put("mDefaultIncomeBudgetItem", "DefaultIncomeBudgetItems_ID");
        dbFields.put("mDefaultOutcomeBudgetItem", "DefaultOutcomeBudgetItems_ID");
        dbFields.put("mDefaultTransferBudgetItem", "DefaultTransferBudgetItems_ID");
        dbFields.put("mDefaultProject", "DefaultProjects_ID");
        dbFields.put("mDefaultIncomeContractor", "DefaultIncomeContractors_ID");
        dbFields.put("mDefaultOutcomeContractor", "DefaultContractors_ID");
        dbFields.put("mDefaultIncomeUnit", "DefaultIncomeUnits_ID");
        dbFields.put("mDefaultOutcomeUnit", "DefaultOutcomeUnits_ID");
        dbFields.put("mCommissionBudgetItem", "CommissionBudgetItems_ID");
        dbFields.put("mCorrectionBudgetItem", "CorrectionBudgetItems_ID");
        dbFields.put("mFinancialInstitution", "FinancialInstitutions_ID");
        dbFields.put("mClosed", "Accounts_Closed");
    }

    /**
     * The map is cleared first, so any mode other than "edit" or "editObjects" yields no fields;
     * LinkedHashMap keeps the insertion order written here.
     */
    @Override
    protected void initFields(Context context, String mode, LinkedHashMap<String, String> fields) {
        fields.clear();
        if (mode.equals("edit")) {
            fields.put("mName", context.getString(R.string.name));
            fields.put("mIcon", context.getString(R.string.icon));

            fields.put("mBudget", context.getString(R.string.bz_budget));
            fields.put("mCurrency", context.getString(R.string.bz_currency));

            fields.put("mClosed", context.getString(R.string.bz_account_closed));
            fields.put("mArchived", context.getString(R.string.bz_account_archived));
            fields.put("mCreditLimit", context.getString(R.string.bz_account_creditlimit));
            fields.put("mNumber", context.getString(R.string.bz_account_number));

            fields.put("mCode", context.getString(R.string.code_sms_account_key));
            fields.put("mSMSTune", context.getString(R.string.bz_sms_tune));

            fields.put("mDefaultProject", context.getString(R.string.bz_project));

            fields.put("mFinancialInstitution", context.getString(R.string.bz_account_financial_institution));
            fields.put("mCommissionBudgetItem", context.getString(R.string.bz_account_commission_budget_item));
            fields.put("mCorrectionBudgetItem", context.getString(R.string.bz_account_correction_budget_item));

            fields.put("mDefaultOutcomeBudgetItem", context.getString(R.string.bz_budget_item));
            fields.put("mDefaultOutcomeContractor", context.getString(R.string.bz_contractor));
            fields.put("mDefaultOutcomeUnit", context.getString(R.string.bz_unit));

            fields.put("mDefaultIncomeBudgetItem", context.getString(R.string.bz_budget_item));
            fields.put("mDefaultIncomeContractor", context.getString(R.string.bz_contractor));
            fields.put("mDefaultIncomeUnit", context.getString(R.string.bz_unit));

            fields.put("mDefaultTransferBudgetItem", context.getString(R.string.bz_budget_item));
        } else if (mode.equals("editObjects")) {
            fields.put("mBudget", context.getString(R.string.bz_budget));
            fields.put("mCurrency", context.getString(R.string.bz_currency));

            fields.put("mClosed", context.getString(R.string.bz_account_closed));
            fields.put("mArchived", context.getString(R.string.bz_account_archived));

            fields.put("mDefaultProject", context.getString(R.string.bz_project));

            fields.put("mFinancialInstitution", context.getString(R.string.bz_account_financial_institution));
            fields.put("mCommissionBudgetItem", context.getString(R.string.bz_account_commission_budget_item));
            fields.put("mCorrectionBudgetItem", context.getString(R.string.bz_account_correction_budget_item));

            fields.put("mDefaultOutcomeBudgetItem", context.getString(R.string.bz_budget_item));
            fields.put("mDefaultOutcomeContractor", context.getString(R.string.bz_contractor));
            fields.put("mDefaultOutcomeUnit", context.getString(R.string.bz_unit));

            fields.put("mDefaultIncomeBudgetItem", context.getString(R.string.bz_budget_item));
            fields.put("mDefaultIncomeContractor", context.getString(R.string.bz_contractor));
            fields.put("mDefaultIncomeUnit", context.getString(R.string.bz_unit));

            fields.put("mDefaultTransferBudgetItem", context.getString(R.string.bz_budget_item));
        }
    }

    /**
     * Keys are field names and values are section titles; mode is ignored and the map is not
     * cleared, so entries are added to whatever the caller passed in.
     */
    @Override
    protected void initSections(Context context, String mode, LinkedHashMap<String, String> sections) {
        sections.put("mNumber", context.getString(R.string.menu_import));
        sections.put("mDefaultProject", context.getString(R.string.section_default_values));
        sections.put("mDefaultOutcomeBudgetItem", context.getString(R.string.section_default_values_outcome));
        sections.put("mDefaultIncomeBudgetItem", context.getString(R.string.section_default_values_income));
        sections.put("mDefaultTransferBudgetItem", context.getString(R.string.section_default_values_transfer));
    }

    /**
     * Adds a settings chip only to the section keyed "mNumber"; other sections are left unchanged.
     */
    @Override
    public void setupSectionView(LayoutInflater layoutInflater, final String sectionKey, View view) {
        if (sectionKey.equals("mNumber")) {
            ViewGroup viewGroup = (ViewGroup) view;
            final Context context = layoutInflater.getContext();

            ActionChip actionChip = new ActionChip(context);
            actionChip.setText(R.string.widget_settings);
            actionChip.setChipIconResource(BZTheme.getResourceId(
                    context, R.attr.ic_action_action_settings, R.drawable.ic_action_action_settings));

            actionChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens SettingsActivity with a title and the notifications preference screen
                    // passed as extras.
                    Intent preferencesIntent = new Intent(context, SettingsActivity.class);
                    preferencesIntent.putExtra("titleId", R.string.widget_settings);
                    preferencesIntent.putExtra("preferencesResourceId", R.xml.preferences_main_notifications);
                    context.startActivity(preferencesIntent);
                }
            });

            viewGroup.addView(actionChip);
        }
    }

    /**
     * Reads one full row by id, with a constant 0 in the Accounts_Value column; returns null when
     * no table name is set, which only the constructors here set to "Accounts".
     */
    @Override
    protected String getSelectQuery(long objectID) {
        if (!mTableName.isEmpty()) {
            return "SELECT A.Accounts_ID, " +
                    "\t\tA.Accounts_UUID," +
                    "        A.Accounts_Code," +
                    "        A.Accounts_Name," +
                    "       A.Accounts_Icon," +
                    "       A.Accounts_IconColor," +
                    "\t\tA.Accounts_CreditLimit," +
                    "       A.Accounts_Number," +
                    "\t\tA.Budgets_ID," +
                    "       A.Currencies_ID," +

                    "\t\tA.SMSTunes_ID," +
                    "\t\tA.DefaultProjects_ID," +

                    "\t\tA.DefaultIncomeContractors_ID," +
                    "\t\tA.DefaultContractors_ID," +

                    "\t\tA.DefaultIncomeBudgetItems_ID," +
                    "\t\tA.DefaultOutcomeBudgetItems_ID," +
                    "\t\tA.DefaultTransferBudgetItems_ID," +

                    "\t\tA.DefaultIncomeUnits_ID," +
                    "\t\tA.DefaultOutcomeUnits_ID, " +

                    "\t\tA.CommissionBudgetItems_ID, " +
                    "\t\tA.CorrectionBudgetItems_ID, " +
                    "\t\tA.FinancialInstitutions_ID," +

                    "\t\tA.Accounts_Closed, " +
                    "\t\tA.Accounts_Archived, " +
                    "\t\t0 AS Accounts_Value" +
                    " FROM Accounts A  WHERE A.Accounts_ID = " + objectID;
        }
        return null;
    }

    /**
     * sIDs must be a comma-separated list of ids, which goes straight into IN (...); the inner
     * join to Budgets skips any account whose budget row is missing, and rows come back sorted by
     * name.
     */
    @Override
    protected String getSelectQuery(String sIDs) {
        return "SELECT A.Accounts_ID, " +
                "      A.Accounts_Name, " +
                "      A.Accounts_Icon, " +
                "      A.Accounts_IconColor" +
                " FROM Accounts A" +
                "\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID)" +
                "  WHERE Accounts_ID IN (" + sIDs + ")" +
                " ORDER BY A.Accounts_Name";
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    /**
     * Loads the currency from the database only if it has not been read yet, creating an empty one
     * first when null, so repeated calls cost one query at most.
     */
    public Currency getCurrency(DatabaseHelper databaseHelper) {
        if (mCurrency == null) {
            mCurrency = new Currency();
        }
        if (!mCurrency.getSelectedFromDB()) {
            mCurrency.selectID(databaseHelper, mCurrency.getID());
        }
        return mCurrency;
    }

    public double getCreditLimit() {
        return mCreditLimit;
    }

    public Boolean getClosed() {
        return mClosed;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    @Element(required = false, type = XMLCodedObject.class)
    private Unit mDefaultOutcomeUnit;

    @Element(required = false, type = XMLCodedObject.class)
    private Unit mDefaultIncomeUnit;

    public Budget getBudget() {
        return mBudget;
    }

    /**
     * Sums the values of all non-planned transactions of this account with a time at or before
     * upTo; with no matching row the method keeps its starting value 0.
     */
    public double getBalance(DatabaseHelper databaseHelper, long upTo) {
        // Times are kept as yyyyMMddHHmmss digits, so the formatted bound compares as a number
        // against Transactions_Time and carries no quotes in the SQL.
        SimpleDateFormat sqLiteDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        double balanceValue = 0;
        Cursor cursor = getCursor(databaseHelper,
                " SELECT SUM(T.Transactions_Value) AS Accounts_Value" +
                        "   FROM Transactions T" +
                        "   WHERE T.Transactions_Planned = 0" +
                        "    AND T.Accounts_ID = " + getID() +
                        "   AND T.Transactions_Time <= " + sqLiteDateFormat.format(upTo), new String[]{}
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                balanceValue = cursor.getDouble(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return balanceValue;
    }

    /**
     * Checks whether an SMS was already imported: it finds non-planned transactions of this
     * account with exactly this value inside the inclusive time range that came from another SMS
     * address, then compares the date written in each stored message with the date in the new SMS.
     */
    public boolean transactionExists(DatabaseHelper databaseHelper, long rangeFrom, long rangeTo,
                                     double value, long smsSendingAt, String smsDateTime, String smsAddress,
                                     boolean iterateAll, long logKey) {
        SimpleDateFormat sqLiteDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        String query = " SELECT T.Transactions_ID," +
                "        T.Transactions_Time," +
                "        T.Transactions_Value," +
                "        T.Transactions_ShortMessage" +
                "   FROM Transactions T" +
                "   WHERE T.Transactions_Planned = 0" +
                "     AND T.Accounts_ID = " + getID() +
                "    AND T.Transactions_ShortMessageAddress <> ?" +
                "    AND T.Transactions_Value = " + value +
                "    AND T.Transactions_Time BETWEEN " + sqLiteDateFormat.format(rangeFrom) +
                " AND " + sqLiteDateFormat.format(rangeTo);
        boolean transactionExist = false;

        // The address is the only bound parameter; String.valueOf turns a null address into the
        // text "null" and does not bind null.
        Cursor cursor = getCursor(databaseHelper, query, new String[]{String.valueOf(smsAddress)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                SimpleDateParser dateParser = new SimpleDateParser();
                // smsSendingAt is the reference time the parser gets with the SMS text; if no date
                // can be parsed, the loop is skipped and the method returns false.
                Date smsDate = dateParser.parseDateTimeFromText(smsDateTime, smsSendingAt);
                if (smsDate != null) {
                    do {
                        String transactionTime = cursor.getString(1);                                                                                                           // Время транзакции

                        Date smsDateSent;
                        // Дата отправки смс
                        try {
                            // Parses the stored time with the helper's format; if parsing fails,
                            // the current time is used as the reference so the loop can still go
                            // on.
                            smsDateSent = databaseHelper.getDatabaseDateTimeFormat().parse(transactionTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            smsDateSent = new Date();
                        }

                        String transactionSms = cursor.getString(3);                                                                                                            // Короткое сообщение транзакции
                        // The stored message is parsed with its own transaction time as reference,
                        // so both dates come from message text and can be compared with equals.
                        Date transactionDate = dateParser.parseDateTimeFromText(transactionSms, smsDateSent.getTime());                                            // Дата из короткого сообщения транзакции
                        boolean editDateMatch = smsDate.equals(transactionDate);

                        // With iterateAll false the scan stops at the first match; with iterateAll
                        // true every row is checked and logged, so the result is true if any row
                        // matched.
                        if (editDateMatch) {
                            transactionExist = true;
                            if (!iterateAll) {
                                break;
                            }
                        }

                        if (iterateAll) {
                            // Writes one log line per row under logKey: "[=]" for a date match,
                            // "[X]" otherwise, then time, value and message.
                            Event.write(databaseHelper,
                                    (editDateMatch ? "[=]" : "[X]") + " " + transactionTime + ", " + cursor.getString(2) + ", " + transactionSms,
                                    logKey);
                        }

                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return transactionExist;
    }

    /**
     * Matches a non-planned transaction of this account whose stored message equals smsBody and
     * whose time falls in the same second as transactionTime.
     */
    public boolean transactionExists(DatabaseHelper databaseHelper, long transactionTime, String smsBody) {
        SimpleDateFormat sqLiteDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        smsBody.replace("'", "''");

        String query = " SELECT T.Transactions_ID" +
                "   FROM Transactions T" +
                "   WHERE T.Transactions_Planned = 0" +
                "     AND T.Accounts_ID = " + getID() +
                "    AND T.Transactions_Time > " + sqLiteDateFormat.format(transactionTime - 1000L) +
                "    AND T.Transactions_Time < " + sqLiteDateFormat.format(transactionTime + 1000L) +
                "    AND T.Transactions_ShortMessage = ?";
        boolean transactionExist = false;

        // smsBody is bound as a parameter, so quotes in the message need no escaping in the SQL
        // text.
        Cursor cursor = getCursor(databaseHelper, query, new String[]{smsBody});

        if (cursor != null) {
            transactionExist = cursor.moveToFirst();
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return transactionExist;
    }

    /**
     * Looks for a transaction of this account inside the exclusive time range whose stored message
     * contains smsBody or is contained in it, ignoring the value.
     */
    public boolean transactionExists(DatabaseHelper databaseHelper, long rangeFrom, long rangeTo, String smsBody, boolean iterateAll, long logKey) {
        boolean transactionExist = false;
        SimpleDateFormat sqLiteDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        String query = " SELECT T.Transactions_ID," +
                "        T.Transactions_Time," +
                "        T.Transactions_Value," +
                "        T.Transactions_ShortMessage" +
                "   FROM Transactions T" +
                "   WHERE T.Transactions_Planned = 0" +
                "     AND T.Accounts_ID = " + getID() +
                "    AND T.Transactions_Time > " + sqLiteDateFormat.format(rangeFrom) +
                "    AND T.Transactions_Time < " + sqLiteDateFormat.format(rangeTo) +
                "    AND T.Transactions_ShortMessage <> ''";

        // The query has no parameter; the body is compared below.
        Cursor cursor = getCursor(databaseHelper, query, new String[]{});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String transactionSms = cursor.getString(3);

                    // Either direction counts; for example "Paid 10.00" and "Paid 10.00 at shop"
                    // match each other, and an empty smsBody matches every row, since any string
                    // contains "".
                    boolean messageMatch = transactionSms.contains(smsBody) || smsBody.contains(transactionSms);
                    if (messageMatch) {
                        transactionExist = true;
                        if (!iterateAll) {
                            break;
                        }
                    }

                    // In iterateAll mode each row is logged with "[=]" or "[X]" plus time, value
                    // and message under logKey.
                    if (iterateAll) {
                        Event.write(databaseHelper,
                                (messageMatch ? "[=]" : "[X]") + " " + cursor.getString(1) + ", " + cursor.getString(2) + ", " + transactionSms,
                                logKey);
                    }

                } while (cursor.moveToNext());
            } else {
                transactionExist = false;
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return transactionExist;
    }

    /**
     * Matches by amount only: scans non-planned transactions of this account within the inclusive
     * range, newest first, and compares each value with a tolerance.
     */
    public boolean transactionExists(DatabaseHelper databaseHelper, long rangeFrom, long rangeTo, double value, boolean iterateAll, long logKey) {
        boolean transactionExist = false;

        SimpleDateFormat sqLiteDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        String query = "SELECT T.Transactions_ID," +
                "        T.Transactions_Time," +
                "       T.Transactions_Value," +
                "       T.Transactions_ShortMessage" +
                "  FROM Transactions T" +
                "  WHERE T.Transactions_Planned = 0" +
                "    AND T.Accounts_ID = " + getID() +
                "   AND T.Transactions_Time BETWEEN " + sqLiteDateFormat.format(rangeFrom) + " AND " + sqLiteDateFormat.format(rangeTo) +
                " ORDER BY T.Transactions_Time Desc ";

        Cursor cursor = getCursor(databaseHelper, query, new String[]{});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The tolerance is 0.001: a stored 100.0004 matches 100, while 100.002 does
                    // not.
                    boolean valueMatch = Math.abs(cursor.getDouble(2) - value) < 0.001;
                    if (valueMatch) {
                        transactionExist = true;
                        if (!iterateAll) {
                            break;
                        }
                    }

                    if (iterateAll) {
                        Event.write(databaseHelper,
                                (valueMatch ? "[=]" : "[X]") + " " + cursor.getString(1) + ", " + cursor.getString(2) + ", " + cursor.getString(3),
                                logKey);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return transactionExist;
    }

    @Element(required = false, type = XMLNamedObject.class)
    private SMSTune mSMSTune;

    @Element(required = false)
    private double mCreditLimit;
    @Element(required = false)
    private String mNumber;
    @Element(required = false)
    private Boolean mClosed;
    @Element(required = false, type = XMLNamedObject.class)
    private Budget mBudget;
    @Element(required = false, type = XMLCodedObject.class)
    private Currency mCurrency;

    @Element(required = false, type = XMLCodedObject.class)
    private Project mDefaultProject;

    @Element(required = false, type = XMLCodedObject.class)
    private BudgetItem mDefaultIncomeBudgetItem;

    @Element(required = false, type = XMLCodedObject.class)
    private BudgetItem mDefaultOutcomeBudgetItem;

    @Element(required = false, type = XMLCodedObject.class)
    private BudgetItem mDefaultTransferBudgetItem;

    @Element(required = false, type = XMLCodedObject.class)
    private Contractor mDefaultIncomeContractor;

    @Element(required = false, type = XMLCodedObject.class)
    private Contractor mDefaultOutcomeContractor;

    /**
     * Reads the tune id from the stored row, not from mSMSTune, so unsaved edits are not seen;
     * returns 0 when the account row is not found.
     */
    public long getSMSTuneId(DatabaseHelper databaseHelper) {
        Cursor cursor = getCursor(databaseHelper,
                "SELECT A.SMSTunes_ID FROM Accounts A" +
                        " WHERE Accounts_ID = " + getID(), new String[]{});

        long result = 0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return result;
    }

    public SMSTune getSMSTune() {
        return mSMSTune;
    }

    /**
     * The inner join returns nothing when the account has no matching tune row, and then the
     * result stays an empty string.
     */
    public String getSMSTuneName(DatabaseHelper databaseHelper) {
        Cursor cursor = getCursor(databaseHelper,
                "SELECT S.SMSTunes_Name FROM Accounts A" +
                        " 	JOIN SMSTunes S ON (S.SMSTunes_ID = A.SMSTunes_ID)" +
                        " WHERE Accounts_ID = " + getID(), new String[]{});

        String result = "";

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
     * Reads the budget type through the account's stored budget; returns 0 when either row is
     * missing.
     */
    public long getBudgetTypeId(DatabaseHelper databaseHelper) {
        Cursor cursor = getCursor(databaseHelper,
                "SELECT B.BudgetTypes_ID FROM Accounts A" +
                        "    JOIN Budgets B ON (B.Budgets_ID = A.Budgets_ID)" +
                        "	WHERE Accounts_ID = " + getID(), new String[]{});

        long budgetTypeId = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                budgetTypeId = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return budgetTypeId;
    }

    /**
     * Returns the stored Budgets_ID, which may differ from mBudget while an edit is unsaved; 0 if
     * the row is absent.
     */
    public long getBudgetId(DatabaseHelper databaseHelper) {
        Cursor cursor = getCursor(databaseHelper,
                "SELECT A.Budgets_ID FROM Accounts A" +
                        "	WHERE Accounts_ID = " + getID(), new String[]{});

        long budgetId = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                budgetId = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return budgetId;
    }

    public BudgetItem getDefaultIncomeBudgetItem() {
        return mDefaultIncomeBudgetItem;
    }

    public BudgetItem getDefaultOutcomeBudgetItem() {
        return mDefaultOutcomeBudgetItem;
    }

    public BudgetItem getDefaultTransferBudgetItem() {
        return mDefaultTransferBudgetItem;
    }

    public Contractor getDefaultIncomeContractor() {
        return mDefaultIncomeContractor;
    }

    public Contractor getDefaultOutcomeContractor() {
        return mDefaultOutcomeContractor;
    }

    public Project getDefaultProject() {
        return mDefaultProject;
    }

    /**
     * LIMIT 1 stops after the first non-planned transaction; any exception is printed and the
     * method returns false.
     */
    public boolean hasActualTransactions(DatabaseHelper databaseHelper) {
        String strQuery = "SELECT T.Transactions_ID FROM Transactions T Where T.Transactions_Planned = 0 AND T.Accounts_ID = " + getID() + " LIMIT 1";
        boolean transactionExists = false;

        try {
            Cursor cursor = getCursor(databaseHelper, strQuery, new String[]{});

            if (cursor != null) {
                transactionExists = cursor.moveToFirst();
                cursor.close();
                closeDatabase(databaseHelper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return transactionExists;
    }

    /**
     * Deletes through the content provider only the non-planned transactions of this account that
     * were not generated from a recurring one; exceptions are printed and swallowed.
     */
    public void deleteActualTransactions(Context context) {
        try {
            context.getContentResolver().delete(
                    Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Transactions"),
                    "Transactions_Planned = 0 AND PermanentTransactions_ID IS NULL AND Accounts_ID = " + getID(),
                    null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Removes the account's recurring definitions from PermanentTransactions; transactions already
     * generated from them are left for deleteTransactions.
     */
    public void deleteRecurringTransactions(Context context) {
        try {
            context.getContentResolver().delete(
                    Uri.withAppendedPath(DatabaseProvider.getContentUri(), "PermanentTransactions"),
                    " Accounts_ID = " + getID(),
                    null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Deletes every Transactions row of the account, planned and generated ones included, with no
     * further condition.
     */
    public void deleteTransactions(Context context) {
        try {
            context.getContentResolver().delete(
                    Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Transactions"),
                    " Accounts_ID = " + getID(),
                    null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * When hasIDs() is false and the budget id is negative, marks the budget field with the
     * "empty" error built from the budget's type title.
     */
    @Override
    public void afterViewCreate(BZEditableAdapter bzEditableAdapter) {
        if (!hasIDs()) {
            if (mBudget != null && (mBudget.getID() < 0)) {
                Resources resources = bzEditableAdapter.getContext().getResources();
                bzEditableAdapter.setErrorForFieldsView("mBudget",
                        resources.getString(R.string.bz_object_error_empty, resources.getString(mBudget.getTypeTitleId())
                        ), -1);
            }
        }
    }


    /**
     * Re-checks the budget each time that field changes while hasIDs() is false: a negative id
     * sets the error message with its hint, any other id calls setErrorForFieldsView with -1.
     */
    @Override
    public void afterFieldChanged(BZEditableAdapter bzEditableAdapter, String fieldName) {
        if (!hasIDs()) {
            if (fieldName.equals("mBudget")) {
                if (mBudget.getID() < 0) {
                    bzEditableAdapter.setErrorForFieldsView(fieldName, R.string.bz_node_code_error_message_this_node, R.string.bz_node_code_error_hint);
                } else {
                    bzEditableAdapter.setErrorForFieldsView(fieldName, -1);
                }
            }
        }
    }

    /**
     * Returns only the filters for the picker named by parentListKey; any key not handled below
     * gets an empty BZFilters.
     */
    @Override
    protected BZFilters improveParentFilters(DatabaseHelper databaseHelper, String parentListKey, BZFilters contextFilters) {
        BZFilters newFilters = new BZFilters();

        if (parentListKey.equals("mBudget")) {
            // Ограничения для выбора бюджета
            if (!hasIDs()) {                                                                                                    // Для новой учетной записи
                if (contextFilters != null) {
                    BZFilter budgetTypeFilter = contextFilters.getFilter("mBudgetType");                                       // Тип бюджета, с которого начинали добавлять счет
                    if (budgetTypeFilter != null) {
                        newFilters.addFilter(budgetTypeFilter);                                                             // Можно выбрать бюджет только того же типа
                    }
                }
            }
        } else if (parentListKey.equals("mDefaultIncomeContractor") || parentListKey.equals("mDefaultOutcomeContractor")
                || parentListKey.equals("mDefaultIncomeBudgetItem") || parentListKey.equals("mDefaultOutcomeBudgetItem") || parentListKey.equals("mDefaultTransferBudgetItem")
                || parentListKey.equals("mDefaultIncomeUnit") || parentListKey.equals("mDefaultOutcomeUnit") || parentListKey.equals("mDefaultProject")
                || parentListKey.equals("mCommissionBudgetItem") || parentListKey.equals("mCorrectionBudgetItem") || parentListKey.equals("mFinancialInstitution")) {

            // Ограничения для дополнительных полей
            if (!mBudget.getSelectedFromDB()) {                                                                                 // Если для бюджета неизвестен его тип, получить тип из базы данных
                // The budget type is needed for the filter below, so the budget row is read first
                // if it has not been loaded.
                mBudget.selectID(databaseHelper, mBudget.getID());
            }

            // Builds an IN list of 1 and the budget's own type; for a budget of type 3 the value
            // is "1,3".
            String budgetTypeFilterValue = "1," + mBudget.getBudgetType().getID();

            newFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.IN, budgetTypeFilterValue);

            if (parentListKey.equals("mDefaultIncomeBudgetItem") || parentListKey.equals("mDefaultTransferBudgetItem")) {
                // Scores per item: income only 2, both 1, neither 0, outcome only -1, so sorting
                // descending puts pure income first.
                newFilters.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");                        // Доходные на первом месте, расходные на последнем
            }
            if (parentListKey.equals("mDefaultOutcomeBudgetItem") || parentListKey.equals("mCommissionBudgetItem")) {
                // Scores per item: outcome only 2, both 1, neither 0, income only -1, so pure
                // outcome comes first.
                newFilters.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");                        // Расходные на первом месте, остальные тоже
            }

            if (parentListKey.equals("mCorrectionBudgetItem")) {
                // The two filters together keep only items flagged as both income and outcome.
                newFilters.addFilter("mIsIncome", "", "BudgetItems_IsIncome", "", true, BZConditions.EQUAL, 1);
                newFilters.addFilter("mIsOutcome", "", "BudgetItems_IsOutcome", "", true, BZConditions.EQUAL, 1);
            }
        }
        return newFilters;
    }

    /**
     * After a budget with a positive id is picked, the currency is reloaded from the budget's
     * currency id so the two stay consistent.
     */
    @Override
    protected void setDependendDefaultValues(DatabaseHelper databaseHelper, String parentListKey) {
        if (parentListKey.equals("mBudget") && mBudget.getID() > 0) {                                                           // Установка валюты из бюджета
            if (!mBudget.getSelectedFromDB()) {                                                                                 // Если для бюджета неизвестна валюта, получить ее из базы данных
                mBudget.selectID(databaseHelper, mBudget.getID());
            }
            mCurrency.selectID(databaseHelper, mBudget.getCurrency().getID());
        }
    }

    public Unit getDefaultIncomeUnit() {
        return mDefaultIncomeUnit;
    }

    public Unit getDefaultOutcomeUnit() {
        return mDefaultOutcomeUnit;
    }

    /**
     * Replaces each reference whose id is negative with the node's default; all nested objects
     * must be non-null here, since none is checked.
     */
    @Override
    protected void setDefaultValues(DatabaseHelper databaseHelper, Node node) {
        if (mBudget.getID() < 0) {
            mBudget.setID(node.getDefaultBudget().getID());
        }
        if (mCurrency.getID() < 0) {
            mCurrency.setID(node.getDefaultCurrency().getID());
        }
        if (mDefaultIncomeContractor.getID() < 0) {
            mDefaultIncomeContractor.setID(node.getDefaultIncomeContractor().getID());
        }
        if (mDefaultOutcomeContractor.getID() < 0) {
            mDefaultOutcomeContractor.setID(node.getDefaultOutcomeContractor().getID());
        }
        if (mDefaultIncomeBudgetItem.getID() < 0) {
            mDefaultIncomeBudgetItem.setID(node.getDefaultIncomeBudgetItem().getID());
        }
        if (mDefaultOutcomeBudgetItem.getID() < 0) {
            mDefaultOutcomeBudgetItem.setID(node.getDefaultOutcomeBudgetItem().getID());
        }
        if (mDefaultTransferBudgetItem.getID() < 0) {
            // The transfer item takes the node's default outcome budget item.
            mDefaultTransferBudgetItem.setID(node.getDefaultOutcomeBudgetItem().getID());
        }
        if (mDefaultIncomeUnit.getID() < 0) {
            mDefaultIncomeUnit.setID(node.getDefaultIncomeUnit().getID());
        }
        if (mDefaultOutcomeUnit.getID() < 0) {
            mDefaultOutcomeUnit.setID(node.getDefaultOutcomeUnit().getID());
        }
        if (mDefaultProject.getID() < 0) {
            mDefaultProject.setID(node.getDefaultProject().getID());
        }
        if (mSMSTune.getID() < 0) {
            mSMSTune.setID(node.getDefaultSMSTune().getID());
        }
        // Commission, correction and financial institution get their id from
        // Profile.setEmptyObjectId instead of a node default.
        if (mCommissionBudgetItem.getID() < 0) {
            Profile.setEmptyObjectId(databaseHelper, mCommissionBudgetItem);
        }
        if (mCorrectionBudgetItem.getID() < 0) {
            Profile.setEmptyObjectId(databaseHelper, mCorrectionBudgetItem);
        }
        if (mFinancialInstitution.getID() < 0) {
            Profile.setEmptyObjectId(databaseHelper, mFinancialInstitution);
        }
    }

    /**
     * delimiter is a regular expression for String.split: "1234;5678" with ";" gives "1234", while
     * "." matches every character, leaves only empty parts and so returns "".
     */
    public String getFirstNumber(String delimiter) {
        if (!mNumber.isEmpty()) {
            String[] numbers = (mNumber + delimiter).split(delimiter);
            if (numbers.length > 0) {
                return numbers[0];
            }
        }
        return "";
    }

    /**
     * Falls back to the account name when no first number can be taken.
     */
    public String getFirstNumberOrName(String delimiter) {
        String number = getFirstNumber(delimiter);
        return number == null || number.isEmpty() ? mName : number;
    }

    /**
     * Adds three icon categories to the icon picker, in this order.
     */
    @Override
    public void prepareIconSet(IconSpinner.CharactersAdapter charactersAdapter) {
        charactersAdapter.addCategoryResource(R.array.fa_category_payment);
        charactersAdapter.addCategoryResource(R.array.fa_category_currency);
        charactersAdapter.addCategoryResource(R.array.fa_category_account);
    }

    /**
     * Only the number and the SMS account code are treated as tagged fields.
     */
    @Override
    public boolean isTaggedField(String fieldKey) {
        return fieldKey.equals("mNumber") || fieldKey.equals("mCode");
    }

    /**
     * Only the credit limit has a help link; every other key gets -1.
     */
    @Override
    protected int getFieldsHelpResourceId(String fieldKey) {
        if (fieldKey.equals("mCreditLimit")) {
            return R.string.helplink_creditlimit;
        }
        return -1;
    }

    /**
     * The credit limit is shown through setupVirtualValue and not as a plain stored value.
     */
    @Override
    public boolean isVirtualField(String fieldKey) {
        return fieldKey.equals("mCreditLimit");
    }

    /**
     * Shows the limit computed from transactions; if that is 0 while a stored limit is set, it
     * shows the stored value with an icon character in the negative-amount color.
     */
    @Override
    public void setupVirtualValue(DatabaseHelper databaseHelper, Context context, IconTextView iconTextView) {
        double creditLimit = getCreditLimit(databaseHelper);

        if ((creditLimit == 0) && (mCreditLimit != 0)) {
            iconTextView.setIconText("\uf071", BZAppColors.NEGATIVE_AMOUNT_COLOR, 0, databaseHelper.getMoneyFormat().format(mCreditLimit));
        } else {
            iconTextView.setText(databaseHelper.getMoneyFormat().format(creditLimit));
        }
    }

    public BudgetItem getCommissionBudgetItem() {
        return mCommissionBudgetItem;
    }

    public BudgetItem getCorrectionBudgetItem() {
        return mCorrectionBudgetItem;
    }

    public Contractor getFinancialInstitution() {
        return mFinancialInstitution;
    }

    @Element(required = false, type = XMLCodedObject.class)
    private BudgetItem mCommissionBudgetItem;

    @Element(required = false, type = XMLCodedObject.class)
    private BudgetItem mCorrectionBudgetItem;

    @Element(required = false, type = XMLCodedObject.class)
    private Contractor mFinancialInstitution;

    /**
     * Supplies the subclass of indexes that holds the Closed and Number columns read below.
     */
    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new AccountIndexes();
    }

    /**
     * The two extra column indexes are read only while the cache is not yet initialized, so one
     * cursor lookup serves all rows; getColumnIndex gives -1 for an absent column.
     */
    @Override
    public void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes indexes) {
        super.setCacheForColumnsIndexes(cursor, indexes);
        if (!indexes.getInitialized()) {
            AccountIndexes accountIndexes = (AccountIndexes) indexes;
            accountIndexes.Closed = cursor.getColumnIndex("Accounts_Closed");
            accountIndexes.Number = cursor.getColumnIndex("Accounts_Number");
        }
    }

    /**
     * Sets closed and number only when their columns exist in the cursor, so shorter selects such
     * as the id-list query leave the fields unchanged.
     */
    @Override
    public void setAsNamedObjectFromResultSet(Cursor dataCur, DatabaseHelper databaseHelper) {
        super.setAsNamedObjectFromResultSet(dataCur, databaseHelper);

        AccountIndexes accountIndexes = (AccountIndexes) getCursorColumnsIndexes();

        if (accountIndexes.Closed >= 0) {
            // Any nonzero stored value counts as closed.
            mClosed = 0L != dataCur.getLong(accountIndexes.Closed);
        }

        if (accountIndexes.Number >= 0) {
            mNumber = dataCur.getString(accountIndexes.Number);
        }
    }

    /**
     * Widens the window in 4-week steps, trying 4, 8 and so on up to 32 weeks (eight queries), and
     * stops at the first account found; if none is found, it returns the first open account by
     * name.
     */
    public long getFrequentlyUsedAccountId(DatabaseHelper databaseHelper, long budgetTypeId) {
        final int step = 4;                                                                                                       // Step in weeks

        long frequentlyUsedAccountId = -1;
        int count = step;

        // Find from all accounts within budget type
        do {
            frequentlyUsedAccountId = getFrequentlyUsedAccountId(databaseHelper, budgetTypeId, count);
            count += step;
        } while (count <= 8 * step && frequentlyUsedAccountId < 0);

        if (frequentlyUsedAccountId < 0) {
            frequentlyUsedAccountId = getFirstUnclosedAccountId(databaseHelper, budgetTypeId);
        }

        return frequentlyUsedAccountId;
    }

    /**
     * With budgetTypeId 0 or less all budget types are searched; the first open account by name
     * wins, and -1 means none exists.
     */
    public long getFirstUnclosedAccountId(DatabaseHelper databaseHelper, long budgetTypeId) {
        String strQuery = " A.Accounts_Closed = 0 " + (budgetTypeId > 0 ? (" AND B.BudgetTypes_ID = " + String.valueOf(budgetTypeId)) : "");

        Cursor cursor = getCursor(databaseHelper,
                " SELECT A.Accounts_ID, " +
                        "    		 A.Accounts_Name" +
                        "    FROM Accounts A " +
                        " 	   	" +
                        "\tJOIN Budgets B ON (B.Budgets_ID = A.Budgets_ID) " +
                        " WHERE " + strQuery + " ORDER BY 2",
                new String[]{});

        long firstUnclosedAccountId = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                firstUnclosedAccountId = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return firstUnclosedAccountId;
    }

    /**
     * Counts, per account, the manual non-recurring transactions between now minus the given weeks
     * and now; the account with the most transactions wins, and -1 is returned when there are
     * none.
     */
    public long getFrequentlyUsedAccountId(DatabaseHelper databaseHelper, long budgetTypeId, int iNumberOfWeeks) {
        Date dteToday = new Date();
        // A week is 604,800,000 ms, so 4 weeks reaches back 2,419,200,000 ms; the long literal
        // keeps the product in long arithmetic.
        long rangeFrom = dteToday.getTime() - iNumberOfWeeks * (7 * 24 * 60 * 60 * 1000L);

        Node localNode = new Node(-11, -1);                            // Get ID of local node
        long localNodeId = localNode.getLocalNodeId(databaseHelper);

        String where1 = budgetTypeId > 0 ? (" AND B.BudgetTypes_ID = " + String.valueOf(budgetTypeId)) : "";

        SimpleDateFormat sqLiteDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String strQuery = "T.PermanentTransactions_ID IS NULL" +                                                              // Excluding recurring transactions

                " AND T.Transactions_Time > " + sqLiteDateFormat.format(rangeFrom) +                                        // Time since rangeFrom date
                " AND T.Transactions_Time <= " + sqLiteDateFormat.format(dteToday) +                                        // to current date

                where1 +                                                                                                    // ID of budget type

                " AND T.Transactions_ShortMessage = ''" +                                                                   // Without SMS message
                " AND A.Accounts_Closed = 0 ";                                                                              // Archived accounts (Closed) accounts out of scope

        // When the local node id is positive, only transactions recorded on this node are counted.
        if (localNodeId > 0) {
            strQuery += " AND T.Nodes_ID = " + localNodeId;
        }

        Cursor cursor = getCursor(databaseHelper,
                " SELECT \tT.Accounts_ID, " +
                        "\t\t\tCOUNT(T.Accounts_ID) AS count" +
                        "   FROM Transactions T" +
                        " 	   	" +
                        "\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID)" +
                        " 	   	" +
                        "\tJOIN Budgets B ON (B.Budgets_ID = A.Budgets_ID)" +
                        " WHERE " + strQuery +
                        " GROUP BY    T.Accounts_ID" +
                        " ORDER BY 2 DESC", new String[]{}
        );

        long frequentlyUsedAccountId = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                frequentlyUsedAccountId = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return frequentlyUsedAccountId;
    }

    /**
     * Adds detail amount times the transaction's currency rate over non-planned transactions whose
     * budget item is neither income nor outcome; a detail of 500 at rate 1.2 adds 600.
     */
    public double getCreditLimit(DatabaseHelper databaseHelper) {
        Cursor cursor = getCursor(databaseHelper,
                "SELECT SUM(TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate) FROM Transactions T" +
                        "		JOIN TransactionDetails TD ON TD.Transactions_ID = T.Transactions_ID" +
                        " 		JOIN BudgetItems BI ON BI.BudgetItems_ID = TD.BudgetItems_ID" +
                        " WHERE T.Accounts_ID = " + getID() +
                        "		AND T.Transactions_Planned = 0" +
                        " 		AND BI.BudgetItems_IsIncome = 0 " +
                        " 		AND BI.BudgetItems_IsOutcome = 0 ", new String[]{});

        double creditLimit = 0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                creditLimit = cursor.getDouble(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return creditLimit;
    }

    /**
     * The delete-transactions item is added only while hasIDs() is false; its string resource id
     * also serves as the menu item id checked in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Context context, Menu menu, int actionId) {
        if (!hasIDs()) {
            menu.add(Menu.NONE, R.string.menu_object_editor_account_delete_transactions, 65, R.string.menu_object_editor_account_delete_transactions).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final Activity context, MenuItem item, BZEditableAdapter bzEditableAdapter) {
        if (item.getItemId() == R.string.menu_object_editor_account_delete_transactions) {
            deleteTransactionsDialog(context);
            return true;
        }
        return false;
    }


    /**
     * Counts recurring and regular transactions first; with none at all, a toast is shown instead
     * of a dialog.
     */
    private void deleteTransactionsDialog(final Activity activity) {
        int recurringTransactionsCount = new PermanentTransactions().getRecordsCount(activity, getID());
        int transactionsCount = new Transactions().getRecordsCount(activity, getID());
        int allTransactionsCount = recurringTransactionsCount + transactionsCount;

        if (allTransactionsCount > 0) {
            String confirmMessage = activity.getResources().getString(R.string.dialog_confirm_delete_transactions, transactionsCount, recurringTransactionsCount);
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(R.string.dialog_confirm);
            builder.setMessage(confirmMessage);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Recurring definitions are deleted before all transactions, then widgets and
                    // reports are told to refresh.
                    deleteRecurringTransactions(activity);
                    deleteTransactions(activity);

                    Messages.sendWidgetsUpdate(activity);
                    Messages.sendReportsRefresh(activity);

                    Toast toast = Toast.makeText(activity, R.string.successfully_done, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            builder.create().show();
        } else {
            Toast toast = Toast.makeText(activity, R.string.dialog_confirm_delete_no_transactions, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Only the budget-type filter gets a display name here; returning false leaves other filters
     * to the caller.
     */
    @Override
    public boolean setupAdditionalFilter(Context context, BZFilter bzFilter, BZFilters bzFilters, BZObjects bzObjects) {
        if (bzFilter.getKey().equals("mBudgetType")) {
            bzFilter.setName(context.getString(R.string.bz_budget_types));
            return true;
        }
        return false;
    }

    /**
     * Skips the widget and report refresh messages when the save is silent.
     */
    @Override
    protected void afterSave(DatabaseHelper databaseHelper, boolean silent) {
        if (!silent) {
            Messages.sendWidgetsUpdate(databaseHelper);
            Messages.sendReportsRefresh(databaseHelper);
        }
    }

    /**
     * A closed account is shown as archived in flexible lists.
     */
    @Override
    protected boolean isFlexArchived() {
        return mClosed;
    }

    /**
     * Joins number, code and, only when a number is set, the SMS tune name with "; " between
     * non-empty parts; "1234", "K" and tune "Card" give "1234; K; Card".
     */
    @Override
    protected String getFlexSummary(Context context, FlexibleAdapter flexibleAdapter) {
        StringBuilder summary = new StringBuilder();

        summary.append(mNumber);

        if (summary.length() > 0 && getCode() != null && !getCode().isEmpty()) {
            summary.append("; ");
        }
        summary.append(getCode());

        if (mNumber != null && !mNumber.isEmpty()) {
            // Looking up the tune name costs a database query for each list item whose account has
            // a number.
            String smsTuneName = getSMSTuneName(((BZFlexibleAdapter) flexibleAdapter).getDatabaseHelper());

            if (summary.length() > 0 && smsTuneName != null && !smsTuneName.isEmpty()) {
                summary.append("; ");
            }
            summary.append(smsTuneName);
        }

        return summary.toString();
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_account;
    }

    @Override
    protected boolean hasIcon() {
        return true;
    }

    @Override
    protected boolean isArchivable() {
        return true;
    }

    /**
     * Opens the list in RangedReferenceActivity and passes AccountGroups as the class to show.
     */
    @Override
    public boolean setupListIntent(Intent intent, Context context) {
        intent.setClass(context, RangedReferenceActivity.class);
        intent.putExtra("className", AccountGroups.class.getName());
        return true;
    }

    /**
     * When the lookup yields a negative id, a positive value takes the default income contractor;
     * zero or a negative value takes the outcome one.
     */
    public long getDefaultContractorId(DatabaseHelper databaseHelper, double transactionValue) {
        long contractorId = getFrequentlyUsedId(databaseHelper, "Contractors_ID", transactionValue, false);
        if (contractorId < 0) {
            if (transactionValue > 0) {
                contractorId = getDefaultIncomeContractor().getID();
            } else {
                contractorId = getDefaultOutcomeContractor().getID();
            }
        }
        return contractorId;
    }

    /**
     * Same fallback as for contractors but uses transaction details; a value of 0 counts as
     * outcome.
     */
    public long getDefaultBudgetItemId(DatabaseHelper databaseHelper, double transactionValue) {
        long budgetItemId = getFrequentlyUsedId(databaseHelper, "BudgetItems_ID", transactionValue, true);
        if (budgetItemId < 0) {
            if (transactionValue > 0) {
                budgetItemId = getDefaultIncomeBudgetItem().getID();
            } else {
                budgetItemId = getDefaultOutcomeBudgetItem().getID();
            }
        }
        return budgetItemId;
    }

    /**
     * Passes 0 as the value, so the sign filter is off; a negative result falls back to the
     * default project.
     */
    public long getDefaultProjectId(DatabaseHelper databaseHelper) {
        long projectId = getFrequentlyUsedId(databaseHelper, "Projects_ID", 0, true);
        if (projectId < 0) {
            projectId = getDefaultProject().getID();
        }
        return projectId;
    }

    /**
     * Zero or negative values fall back to the default outcome unit, positive values to the income
     * unit.
     */
    public long getDefaultUnitId(DatabaseHelper databaseHelper, double transactionValue) {
        long unitId = getFrequentlyUsedId(databaseHelper, "Units_ID", transactionValue, true);
        if (unitId < 0) {
            if (transactionValue > 0) {
                unitId = getDefaultIncomeUnit().getID();
            } else {
                unitId = getDefaultOutcomeUnit().getID();
            }
        }
        return unitId;
    }

    public long getFrequentlyUsedId(DatabaseHelper databaseHelper, String fieldName, double transactionValue, boolean useTransactionDetails) {
        return -1;
    }

    /**
     * Looks up the most-used value of fieldName in recent manual transactions, trying this account
     * first, then accounts in the same budget, then accounts whose budget has the same type.
     */
    public long getFrequentlyUsedId(DatabaseHelper databaseHelper, String fieldName, long accountId, double transactionValue, int iNumberOfWeeks, boolean useTransactionDetails) {
        /*
            Используются транзакции данного или всех счетов данного вида, иерархически связанных с данным.
            Если нет таковых, если поле незаполненное, то берется значение поля по умолчанию:
            - доходной категории
            - расходной категории
            - контрагента доходной операции
            - контрагента расходной операции
        */

        Date dteToday = new Date();
        long rangeFrom = dteToday.getTime() - iNumberOfWeeks * (7 * 24 * 60 * 60 * 1000l);                       // мс в неделе

        Node localNode = new Node(-11, -1);                                                            // Получение локального узла
        long localNodeId = localNode.getLocalNodeId(databaseHelper);

        String where0 = "";
        // With no positive accountId, only the first query runs, over all accounts.
        if (accountId > 0) {
            where0 = " AND A.Accounts_ID = " + accountId;
        }

        String where1 = "";
        String tableName = "Transactions T";
        String propertyName = "Transactions_Value";
        String prefix = "T.";

        // Используем суммы и контрагента из его аналога в таблице детализации транзакции
        if (useTransactionDetails) {
            // In detail mode the value and fieldName are read from TransactionDetails rows joined
            // to their transaction.
            tableName = "TransactionDetails DT JOIN Transactions T ON (T.Transactions_ID = DT.Transactions_ID)";
            propertyName = "TransactionDetails_Value";
            prefix = "DT.";
        }

        // Positive values match amounts of 0 or more, negative ones match below 0, and 0 leaves
        // the sign filter off.
        if (transactionValue > 0) {
            where1 = " AND " + prefix + propertyName + " >= 0";
        } else if (transactionValue < 0) {
            where1 = " AND " + prefix + propertyName + " < 0";
        }

        SimpleDateFormat sqLiteDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String strQuery = "T.PermanentTransactions_ID IS NULL" +                                                              // Исключаются периодические транзакции

                " AND T.Transactions_Time > " + sqLiteDateFormat.format(rangeFrom) +                                        // Время больше rangeForm
                " AND T.Transactions_Time <= " + sqLiteDateFormat.format(dteToday) +                                        // по текущую дату

                where0 +                                                                                                    // ID счета

                where1 +                                                                                                    // Доходные суммы (>0), расходные (<0) и все (= 0)

                " AND T.Transactions_ShortMessage = ''";                                                                    // Исключаются транзакции из СМС сообщений
        if (localNodeId > 0) {
            strQuery += " AND T.Nodes_ID = " + localNodeId;
        }

        // Priority 1 counts rows of the requested account only, because where0 filters the single
        // joined account.
        String mainQuery = "SELECT \t" + prefix + fieldName + ",\t\t\t" +
                "1 AS priority," +
                "\t\t\tSUM(1) AS count" +
                "   FROM " + tableName +
                " 	   	" +
                "\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID)" +
                " WHERE " + strQuery +
                " GROUP BY    1 ";

        if (accountId > 0) {
            // Priority 2 reaches transactions of every account sharing the account's budget;
            // priority 3 widens to every budget of the same type, and where0 pins A to the
            // requested account in each.
            mainQuery +=
                    " UNION ALL SELECT \t" + prefix + fieldName + ",\t\t\t2 AS priority,\t\t\tSUM(1) AS count" +
                            "   FROM " + tableName +
                            " 	   	" +
                            "\tJOIN Accounts A1 ON (A1.Accounts_ID = T.Accounts_ID)" +
                            " 	   	" +
                            "\tJOIN Budgets B ON (B.Budgets_ID = A1.Budgets_ID)" +
                            " 	   	" +
                            "\tJOIN Accounts A ON (A.Budgets_ID = B.Budgets_ID)" +
                            " WHERE " + strQuery +
                            " GROUP BY    1 " +
                            " UNION ALL SELECT \t" + prefix + fieldName + ",\t\t\t3 AS priority,\t\t\tSUM(1) AS count" +
                            "   FROM " + tableName +
                            " 	   	" +
                            "\tJOIN Accounts A1 ON (A1.Accounts_ID = T.Accounts_ID)" +
                            " 	   	" +
                            "\tJOIN Budgets B1 ON (B1.Budgets_ID = A1.Budgets_ID)" +
                            " 	   	" +
                            "\tJOIN Budgets B ON (B.BudgetTypes_ID = B1.BudgetTypes_ID)" +
                            " 	   	" +
                            "\tJOIN Accounts A ON (A.Budgets_ID = B.Budgets_ID)" +
                            " WHERE " + strQuery +
                            " GROUP BY    1 ";
        }

        // Sorts by priority ascending, then count descending: (item 7, priority 1, count 2) beats
        // (item 9, priority 2, count 10).
        mainQuery += " ORDER BY 2, 3 DESC";

        Cursor cursor = getCursor(databaseHelper, mainQuery, new String[]{});

        long frequentlyUsedId = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row's value is used; it is -1 when no row is returned.
                frequentlyUsedId = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }

        return frequentlyUsedId;
    }
}
