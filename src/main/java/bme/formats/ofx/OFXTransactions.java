/*
 * Maps a statement's transaction list with its optional DTSTART and DTEND and moves it both ways.
 * On import, putTransactions copies the parsed lines into one flat preview list tagged with a
 * section name, hasChecked reports whether any line is ticked, and saveToDatabase imports only the
 * ticked lines with one shared AnalyticsParser. On export, loadFromDatabase selects an account's
 * unplanned transactions within a date range and putTransaction adds single transactions; both
 * convert them to OFXTransaction entries. A statement with no STMTTRN entries leaves the list
 * null.
 */
package bme.formats.ofx;

import android.database.Cursor;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Transactions;
import bme.service.sms.AnalyticsParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class OFXTransactions {
    /**
     * An inline list, so STMTTRN elements sit directly under this element; when none are present
     * the field stays null, which hasChecked, saveToDatabase, putTransactions and putTransaction
     * handle.
     */
    @ElementList(entry = "STMTTRN", inline = true, required = false)
    private List<OFXTransaction> mTransactions;

    @Element(name = "DTSTART", required = false)
    private Date mStartDate;

    @Element(name = "DTEND", required = false)
    private Date mEndDate;

    public OFXTransactions() {
        super();
    }

    public boolean hasChecked() {
        if (mTransactions != null) {
            for (OFXTransaction ofxTransaction : mTransactions) {
                if (ofxTransaction.getChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One parser is built and prepared for the whole batch and handed to each ticked line, so its
     * patterns are prepared once rather than once per transaction.
     */
    public void saveToDatabase(DatabaseHelper sqh, Account account, ProgressDialogHandler progressHandler, boolean isFullVersion, ImportFileSettingsView.ImportOptions options) {
        if (mTransactions != null) {
            AnalyticsParser analyticsParser = new AnalyticsParser(sqh, isFullVersion);
            analyticsParser.preparePatterns();
            for (OFXTransaction ofxTransaction : mTransactions) {
                if (ofxTransaction.getChecked()) {
                    ofxTransaction.setAnalyticsParser(analyticsParser);
                    ofxTransaction.saveToDatabase(sqh, account, isFullVersion, options);
                    if (progressHandler != null) {
                        // Posts one progress step for each saved line; unticked lines post none.
                        progressHandler.obtainMessage(ProgressDialogHandler.PROGRESS_ADD_STEP, Integer.valueOf(1)).sendToTarget();
                    }
                }
            }
        }
    }


    /**
     * Appends to the caller's list instead of replacing it, so repeated calls collect lines from
     * several statements; each line is tagged with sectionName, which the preview shows and
     * searches.
     */
    public void putTransactions(ArrayList<OFXTransaction> ofxTransactions, String sectionName) {
        if (mTransactions != null) {
            for (OFXTransaction ofxTransaction : mTransactions) {
                ofxTransaction.setSectionName(sectionName);
                ofxTransactions.add(ofxTransaction);
            }
        }
    }

    public void loadFromDatabase(DatabaseHelper sqh, Account account,
                                 Date mStartDate, Date mEndDate, boolean isFullVersion) {
        // The parameters shadow the fields, so this. is needed to store the range for the DTSTART
        // and DTEND elements.
        this.mStartDate = mStartDate;
        this.mEndDate = mEndDate;

        // Any earlier list is replaced, not added to.
        mTransactions = new ArrayList<>();

        BZFilters filters
                = createAccountFilter(account, false, mStartDate, mEndDate);

        // Nested objects are mapped by name only, through setAsNamedObjectFromResultSet; the empty
        // onMapNested loads no further levels.
        BZObjectMappingListener nestedObjectMappingListener = new BZObjectMappingListener() {
            @Override
            public void onMapNested(BZObject object, DatabaseHelper sqh, String idField, BZObject userObject, long nestedID, boolean isNested) {

            }

            @Override
            public void onMap(BZObject object, Cursor cursor, DatabaseHelper sqh, boolean isNested) {
                // object is nested, we need just name
                if (BZNamedObject.class.isAssignableFrom(object.getClass())) {
                    ((BZNamedObject) object).setAsNamedObjectFromResultSet(cursor, sqh);
                }
            }
        };

        // Top-level mapping: each nested reference is selected by ID with the name-only listener,
        // and each transaction row is mapped in full.
        BZObjectMappingListener objectMappingListener = new BZObjectMappingListener() {

            @Override
            public void onMapNested(BZObject object, DatabaseHelper sqh, String idField, BZObject userObject, long nestedID, boolean isNested) {
                userObject.setObjectMappingListener(nestedObjectMappingListener);
                userObject.selectID(sqh, nestedID, false);
            }

            @Override
            public void onMap(BZObject object, Cursor cursor, DatabaseHelper sqh, boolean isNested) {
                object.setAsObjectFromResultSet(cursor, sqh, isNested);
            }
        };

        Transactions transactions = new Transactions();
        transactions.setObjectMappingListener(objectMappingListener);
        transactions.getObjects(sqh, filters.getConditions(sqh.getContext(), true));
        for (int i = 0; i < transactions.getCount(); i++) {
            Transaction transaction = (Transaction) transactions.getObject(i);
            // isFullVersion is passed as the constructor's isReport flag, so the full version
            // exports currency values with a CURRENCY element and other versions export plain
            // values.
            OFXTransaction ofxTransaction = new OFXTransaction(transaction, isFullVersion, account.getCurrency());
            mTransactions.add(ofxTransaction);
        }

    }

    /**
     * Filters on the account and the planned flag, and adds inclusive bounds on Transactions_Time
     * only when a date is given; the two bounds use the distinct keys mDateTime and mDateTime_01
     * on the same column.
     */
    public BZFilters createAccountFilter(Account account, Boolean isPlan, Date startDate, Date endDate) {
        BZFilters filters = new BZFilters();

        filters.addFilter("mAccount", "", "Accounts_ID", "T", true, BZConditions.EQUAL, account);
        filters.addFilter("mPlanned", "", "Transactions_Planned", "T", true, BZConditions.EQUAL, isPlan);

        if (startDate != null) {
            filters.addFilter("mDateTime", "", "Transactions_Time", "T", true, BZConditions.GREATER_OR_EQUAL, startDate);
        }
        if (endDate != null) {
            filters.addFilter("mDateTime_01", "", "Transactions_Time", "T", true, BZConditions.LESS_OR_EQUAL, endDate);
        }

        return filters;
    }

    public void putTransaction(Transaction transaction) {
        if (mTransactions == null) {
            mTransactions = new ArrayList<>();
        }
        // Always built in report mode, with a CURRENCY element; the list is created on first use.
        OFXTransaction ofxTransaction = new OFXTransaction(transaction,
                true, transaction.getAccount().getCurrency());
        mTransactions.add(ofxTransaction);
    }
}
