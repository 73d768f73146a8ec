/*
 * Root of an OFX document as Simple XML reads and writes it, holding the sign-on, bank and
 * credit-card message sets. Import goes through saveToDatabase, which saves bank statements before
 * credit-card ones, and getTransactions, which flattens both into a numbered preview list. Export
 * uses loadFromDatabase for whole accounts or putTransaction for single transactions. Both fill
 * the sign-on header and only the bank message set.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.sqlobjects.Transaction;

import java.util.ArrayList;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * strict=false lets this element skip children that have no mapping instead of failing the parse.
 */
@Root(strict = false, name = "OFX")
@Order(elements = "SIGNONMSGSRSV1")
public class OFXDocument {

    @Element(name = "SIGNONMSGSRSV1", required = false)
    OFXSignonMessage mOFXSignonMessage;
    @Element(name = "BANKMSGSRSV1", required = false)
    OFXBankResponseMessage mBankResponseMessage;
    @Element(name = "CREDITCARDMSGSRSV1", required = false)
    OFXCreditCardResponseMessage mCreditCardResponseMessage;

    public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean mainDatabase, ImportFileSettingsView.ImportOptions mImportOptions) {
        if (mBankResponseMessage != null) {
            mBankResponseMessage.saveToDatabase(context, progress, mainDatabase, mImportOptions);
        }

        if (mCreditCardResponseMessage != null) {
            mCreditCardResponseMessage.saveToDatabase(context, progress, mainDatabase, mImportOptions);
        }
    }

    public OFXPreviewTransactions getTransactions() {
        ArrayList<OFXTransaction> mTransactions = new ArrayList<>();
        if (mBankResponseMessage != null) {
            mBankResponseMessage.putTransactions(mTransactions);
        }

        if (mCreditCardResponseMessage != null) {
            mCreditCardResponseMessage.putTransactions(mTransactions);
        }

        // Numbering starts at 1 and follows collection order, bank before credit card, e.g. two
        // bank and one card transaction get 1, 2, 3; these are positions in the file, not values
        // read from it.
        long lFileID = 1;
        OFXPreviewTransactions mPreviewTransactions = new OFXPreviewTransactions();
        for (OFXTransaction mTransaction : mTransactions) {
            OFXPreviewTransaction mPreviewTransaction = new OFXPreviewTransaction(mTransaction);
            mPreviewTransaction.setID(lFileID++);
            mPreviewTransactions.add(mPreviewTransaction);
        }
        return mPreviewTransactions;
    }

    public void loadFromDatabase(Context context, String mCheckedAccounts, Date beginDate, Date endDate, boolean mainDatabase) {
        // The sign-on header takes fixed values, and the bank message set is rebuilt; an existing
        // credit-card message set is left as it was.
        mOFXSignonMessage = new OFXSignonMessage(0, "INFO", "ENG");

        mBankResponseMessage = new OFXBankResponseMessage();
        mBankResponseMessage.loadFromDatabase(context, mCheckedAccounts, beginDate, endDate, mainDatabase);
    }

    /**
     * Header and bank message set are created lazily, so transactions can be added one by one with
     * no prior load.
     */
    public void putTransaction(Transaction mTransaction) {
        if (mOFXSignonMessage == null) {
            mOFXSignonMessage = new OFXSignonMessage(0, "INFO", "ENG");
        }

        if (mBankResponseMessage == null) {
            mBankResponseMessage = new OFXBankResponseMessage();
        }
        mBankResponseMessage.putTransaction(mTransaction);
    }
}
