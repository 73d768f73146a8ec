/*
 * Models the bank message set of an OFX document as a list of STMTTRNRS wrappers, one per account
 * statement. After a file is parsed, saveToDatabase and putTransactions pass the call to every
 * wrapper in document order. For export, loadFromDatabase rebuilds the list from stored accounts,
 * and putTransaction groups single transactions by account, adding a wrapper the first time an
 * account is seen. The list stays null after parsing when no STMTTRNRS element exists, and both
 * fan-out methods allow for that.
 */
package bme.formats.ofx;

import android.content.Context;
import android.database.Cursor;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.Transaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class OFXBankResponseMessage {

    /**
     * Inline, so each STMTTRNRS sits directly under this element with no container tag;
     * required=false leaves the field null when none appear.
     */
    @ElementList(inline = true, entry = "STMTTRNRS", required = false)
    private List<OFXBankResponseTransactionsWrapper> mTransactionsWrappers;

    public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean mainDatabase, ImportFileSettingsView.ImportOptions mImportOptions) {
        if (mTransactionsWrappers != null) {
            for (int i = 0; i < mTransactionsWrappers.size(); i++) {
                mTransactionsWrappers.get(i).saveToDatabase(context, progress, mainDatabase, mImportOptions);
            }
        }
    }

    public void putTransactions(ArrayList<OFXTransaction> mTransactions) {
        if (mTransactionsWrappers != null) {
            for (int i = 0; i < mTransactionsWrappers.size(); i++) {
                mTransactionsWrappers.get(i).putTransactions(mTransactions);
            }
        }
    }


    public void loadFromDatabase(Context context, String mCheckedAccounts, Date offsetDate, Date endDate, boolean mainDatabase) {
        // Replaces any existing list, so calling this after a parse drops the parsed statements.
        mTransactionsWrappers = new ArrayList<>();

        DatabaseHelper mDatabase = new DatabaseHelper(context);

        // Only the nested mCurrency field is loaded by id, because export reads the account
        // currency code; the listener loads no other nested field.
        BZObjectMappingListener mBZObjectMappingListener = new BZObjectMappingListener() {

            @Override
            public void onMapNested(BZObject mBZObject, DatabaseHelper mDatabase, String mmFieldName, BZObject mBZObjectNested,
                                    long lFieldID, boolean isNested) {
                if (mmFieldName.equals("mCurrency")) {
                    mBZObjectNested.selectID(mDatabase, lFieldID, false);
                }
            }

            @Override
            public void onMap(BZObject mBZObject, Cursor mCursor, DatabaseHelper mDatabase, boolean isNested) {
                mBZObject.setAsObjectFromResultSet(mCursor, mDatabase, isNested);
            }
        };

        Accounts mAccounts = new Accounts();
        mAccounts.setObjectMappingListener(mBZObjectMappingListener);
        // mCheckedAccounts is joined into the SQL text as is, so it must be a comma-separated id
        // list, e.g. "3,7" gives A.Accounts_ID IN (3,7).
        mAccounts.getObjects(mDatabase, "A.Accounts_ID IN (" + mCheckedAccounts + ")");

        for (int i = 0; i < mAccounts.getCount(); i++) {
            Account mAccount = (Account) mAccounts.getObject(i);

            OFXBankResponseTransactionsWrapper mTransactionsWrapper = new OFXBankResponseTransactionsWrapper();
            mTransactionsWrapper.loadFromDatabase(mDatabase, mAccount, offsetDate, endDate, mainDatabase);

            mTransactionsWrappers.add(mTransactionsWrapper);
        }
    }

    /**
     * Returns the first wrapper whose envelope holds mNumber, or null; the list is iterated
     * unchecked, so it must already exist.
     */
    private OFXBankResponseTransactionsWrapper findTransactionsWrapper(String mNumber) {
        for (OFXBankResponseTransactionsWrapper mBankResponseTransactionsWrapper : mTransactionsWrappers) {
            if (mBankResponseTransactionsWrapper.isAccountEquals(mNumber)) {
                return mBankResponseTransactionsWrapper;
            }
        }
        return null;
    }

    public void putTransaction(Transaction mTransaction) {
        if (mTransactionsWrappers == null) {
            mTransactionsWrappers = new ArrayList<>();
        }
        // Transactions are grouped by this key, e.g. transactions for accounts A, B, A give two
        // wrappers, with two transactions under A.
        String accountNumber = mTransaction.getAccount().getFirstNumberOrName(",");
        OFXBankResponseTransactionsWrapper transactionsWrapper = findTransactionsWrapper(accountNumber);
        if (transactionsWrapper == null) {
            // The currency is read only when a wrapper is created, so later transactions of the
            // same account do not change it.
            String currencyCode = mTransaction.getAccount().getCurrency().getFirstCode(" ");
            transactionsWrapper = new OFXBankResponseTransactionsWrapper();
            transactionsWrapper.setAccount(accountNumber, currencyCode);
            mTransactionsWrappers.add(transactionsWrapper);
        }
        transactionsWrapper.putTransaction(mTransaction);
    }
}
