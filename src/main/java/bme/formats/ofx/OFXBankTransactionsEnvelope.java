/*
 * Holds one bank statement body: the default currency, the BANKACCTFROM account and the
 * BANKTRANLIST transactions. On import, saveToDatabase finds the stored account matching the OFX
 * account number, creates it if the import options allow, and hands the list to OFXTransactions
 * for saving. putTransactions instead collects the transactions for preview, tagged with the
 * account number. For export, loadFromDatabase fills all three parts from a stored account, while
 * setAccount and putTransaction build them one transaction at a time.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Transaction;
import bme.database.virtualobjects.EventTypes;
import bme.formats.csv.AccountParser;

import java.util.ArrayList;
import java.util.Date;

import org.simpleframework.xml.Element;

public class OFXBankTransactionsEnvelope {

    /**
     * CURDEF and BANKACCTFROM are required, so Simple XML rejects a statement lacking either.
     */
    @Element(name = "CURDEF")
    private String mDefaultCurrency;
    @Element(name = "BANKACCTFROM")
    private OFXBankAccount mBankAccount;
    @Element(name = "BANKTRANLIST", required = false)
    private OFXTransactions mTransactions;

    public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean mainDatabase, ImportFileSettingsView.ImportOptions mImportOptions) {
        if (mBankAccount != null) {
            if (mTransactions != null) {
                // When hasChecked reports false, no database helper is opened and nothing is
                // saved.
                if (mTransactions.hasChecked()) {

                    DatabaseHelper mDatabase = new DatabaseHelper(context);
                    AccountParser mAccountParser = new AccountParser(mDatabase, mainDatabase);

                    // An unmatched account is created only when the import options allow it,
                    // passing the OFX number twice with the statement currency and the default
                    // budget.
                    Account mAccount = mAccountParser.parse(mBankAccount.getAccountNumber(), EventTypes.EVENTTYPE_OFX);
                    if (mAccount == null) {
                        if (mImportOptions.getCreateAccounts()) {
                            mAccount = mAccountParser.createAccount(mDatabase, mainDatabase, mBankAccount.getAccountNumber(), mBankAccount.getAccountNumber(), mDefaultCurrency, mImportOptions.getDefaultBudget());
                        }
                    }
                    // If the lookup failed and creation is off, this statement's transactions are
                    // skipped without notice.
                    if (mAccount != null) {
                        mTransactions.saveToDatabase(mDatabase, mAccount, progress, mainDatabase, mImportOptions);
                    }
                }
            }
        }
    }

    public void putTransactions(ArrayList<OFXTransaction> mTransactionsList) {
        if (mBankAccount != null) {
            if (mTransactions != null) {
                mTransactions.putTransactions(mTransactionsList, mBankAccount.getAccountNumber());
            }
        }
    }

    public void loadFromDatabase(DatabaseHelper mDatabase, Account mAccount, Date beginDate, Date endDate, boolean mainDatabase) {
        // Currency and account number come from the first entries given by getFirstCode(" ") and
        // getFirstNumber(","), and the transaction list is refilled for the date range.
        mDefaultCurrency = mAccount.getCurrency().getFirstCode(" ");
        mBankAccount = new OFXBankAccount();
        mBankAccount.setAccountNumber(mAccount.getFirstNumber(","));

        mTransactions = new OFXTransactions();
        mTransactions.loadFromDatabase(mDatabase, mAccount, beginDate, endDate, mainDatabase);
    }

    public boolean isAccountEquals(String mNumber) {
        if (mBankAccount != null) {
            return mBankAccount.isAccountEquals(mNumber);
        }
        return false;
    }

    /**
     * Overwrites the currency on each call but keeps an existing account object, only resetting
     * its number.
     */
    public void setAccount(String accountNumber, String currencyCode) {
        mDefaultCurrency = currencyCode;
        if (mBankAccount == null) {
            mBankAccount = new OFXBankAccount();
        }
        mBankAccount.setAccountNumber(accountNumber);
    }

    public void putTransaction(Transaction mTransaction) {
        // Created on first use, so transactions can be added before any list exists.
        if (mTransactions == null) {
            mTransactions = new OFXTransactions();
        }
        mTransactions.putTransaction(mTransaction);
    }
}
