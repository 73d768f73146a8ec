/*
 * Wraps one CCSTMTTRNRS element around its CCSTMTRS statement body and passes saving and preview
 * collection to that body. Both methods do nothing when the body is absent. Unlike the bank
 * wrapper it maps no uid or status.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;

import java.util.ArrayList;

import org.simpleframework.xml.Element;

public class OFXCreditCardResponseTransactionsWrapper {

    @Element(name = "CCSTMTRS", required = false)
    OFXCreditCardTransactionsEnvelope mTransactionsEnvelope;

    public void saveToDatabase(Context context, ProgressDialogHandler progress, boolean mainDatabase, ImportFileSettingsView.ImportOptions mImportOptions) {
        if (mTransactionsEnvelope != null) {
            mTransactionsEnvelope.saveToDatabase(context, progress, mainDatabase, mImportOptions);
        }
    }

    public void putTransactoins(ArrayList<OFXTransaction> mTransactions) {
        if (mTransactionsEnvelope != null) {
            mTransactionsEnvelope.putTransactoins(mTransactions);
        }
    }

}
