/*
 * Credit-card statement body: the default currency, the CCACCTFROM account and the transaction
 * list. It follows the same import steps as the bank envelope. The OFX account number is matched
 * to a stored account, which is created only when the import options allow, and the list is saved
 * only when some transaction is checked. putTransactoins tags preview transactions with the
 * account number.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.virtualobjects.EventTypes;
import bme.formats.csv.AccountParser;

import java.util.ArrayList;

import org.simpleframework.xml.Element;

public class OFXCreditCardTransactionsEnvelope {

    /**
     * CURDEF and CCACCTFROM are required, so a card statement lacking either fails to parse.
     */
    @Element(name = "CURDEF")
    public String mDefaultCurrency;
    /**
     * The card account is read with the same account type, so its number comes from ACCTID.
     */
    @Element(name = "CCACCTFROM")
    public OFXBankAccount mBankAccount;
    @Element(name = "BANKTRANLIST", required = false)
    public OFXTransactions mTransactions;

    public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean mainDatabase, ImportFileSettingsView.ImportOptions mImportOptions) {
        if (mBankAccount != null) {
            if (mTransactions != null) {
                if (mTransactions.hasChecked()) {

                    DatabaseHelper mDatabase = new DatabaseHelper(context);
                    AccountParser mAccountParser = new AccountParser(mDatabase, mainDatabase);

                    Account mAccount = mAccountParser.parse(mBankAccount.getAccountNumber(), EventTypes.EVENTTYPE_OFX);
                    if (mAccount == null) {
                        if (mImportOptions.getCreateAccounts()) {
                            mAccount = mAccountParser.createAccount(mDatabase, mainDatabase, mBankAccount.getAccountNumber(), mBankAccount.getAccountNumber(), mDefaultCurrency, mImportOptions.getDefaultBudget());
                        }
                    }
                    // With no matching account and creation off, the card statement is skipped
                    // without notice.
                    if (mAccount != null) {
                        mTransactions.saveToDatabase(mDatabase, mAccount, progress, mainDatabase, mImportOptions);
                    }
                }
            }
        }
    }

    public void putTransactoins(ArrayList<OFXTransaction> mTransactionsList) {
        if (mBankAccount != null) {
            if (mTransactions != null) {
                mTransactions.putTransactions(mTransactionsList, mBankAccount.getAccountNumber());
            }
        }
    }
}
