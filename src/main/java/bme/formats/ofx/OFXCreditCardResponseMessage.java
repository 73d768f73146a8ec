/*
 * Credit-card counterpart of the bank message set: holds the inline CCSTMTTRNRS wrappers and
 * passes saving and preview collection to each in document order. Unlike the bank message set it
 * has no load or single-transaction path. The list stays null when no CCSTMTTRNRS element appears,
 * and both methods allow for that.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class OFXCreditCardResponseMessage {

    @ElementList(inline = true, entry = "CCSTMTTRNRS", required = false)
    private List<OFXCreditCardResponseTransactionsWrapper> mTransactionsWrappers;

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
                mTransactionsWrappers.get(i).putTransactoins(mTransactions);
            }
        }
    }
}
