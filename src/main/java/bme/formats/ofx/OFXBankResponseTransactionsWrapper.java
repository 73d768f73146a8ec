/*
 * Models one STMTTRNRS element: a transaction uid, a status and the STMTRS statement body. Saving,
 * preview collection, account matching and adding a transaction all pass through to the envelope.
 * isAccountEquals gives false while no envelope exists, so lookups skip empty wrappers. When
 * building for export, loadFromDatabase or setAccount must run first, since they set uid 0 and an
 * INFO status and create the envelope that putTransaction relies on.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Transaction;

import java.util.ArrayList;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * Fixes the written order so TRNUID comes before STATUS and STMTRS.
 */
@Order(elements = {"TRNUID", "STATUS", "STMTRS"})
public class OFXBankResponseTransactionsWrapper {

    @Element(name = "TRNUID", required = false)
    int mClientId;
    @Element(name = "STATUS", required = false)
    OFXStatus mStatus;
    @Element(name = "STMTRS", required = false)
    OFXBankTransactionsEnvelope mTransactionsEnvelope;

    public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean mainDatabase, ImportFileSettingsView.ImportOptions mImportOptions) {
        if (mTransactionsEnvelope != null) {
            mTransactionsEnvelope.saveToDatabase(context, progress, mainDatabase, mImportOptions);
        }
    }

    public void putTransactions(ArrayList<OFXTransaction> mTransactions) {
        if (mTransactionsEnvelope != null) {
            mTransactionsEnvelope.putTransactions(mTransactions);
        }
    }

    public void loadFromDatabase(DatabaseHelper mDatabase, Account mAccount, Date offsetDate, Date endDate, boolean mainDatabase) {
        mClientId = 0;
        mStatus = new OFXStatus(0, "INFO");

        mTransactionsEnvelope = new OFXBankTransactionsEnvelope();
        mTransactionsEnvelope.loadFromDatabase(mDatabase, mAccount, offsetDate, endDate, mainDatabase);
    }

    public boolean isAccountEquals(String mNumber) {
        if (mTransactionsEnvelope != null) {
            return mTransactionsEnvelope.isAccountEquals(mNumber);
        }
        return false;
    }

    // Keeps an existing envelope and only updates its account, so repeated calls do not drop
    // collected transactions.
    public void setAccount(String accountNumber, String currencyCode) {
        mClientId = 0;
        mStatus = new OFXStatus(0, "INFO");
        if (mTransactionsEnvelope == null) {
            mTransactionsEnvelope = new OFXBankTransactionsEnvelope();
        }
        mTransactionsEnvelope.setAccount(accountNumber, currencyCode);
    }

    // Requires the envelope created by setAccount or loadFromDatabase.
    public void putTransaction(Transaction mTransaction) {
        mTransactionsEnvelope.putTransaction(mTransaction);
    }
}
