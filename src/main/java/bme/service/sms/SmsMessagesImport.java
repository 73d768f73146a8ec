/*
 * Imports a user-selected batch of messages or text lines into one account and reports progress to
 * a dialog handler. importTransactions can first delete the account's actual transactions. It then
 * walks the flattened list from last to first and feeds each checked TextFile or ShortMessage into
 * one shared SmsTransactionParser. Because the parser is reused, its previous balance carries over
 * between consecutive items unless the chain is broken. Afterwards the handler is told to refresh
 * and finish, and widgets, reports and reminder alarms are refreshed.
 */
package bme.service.sms;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.database.contentobjects.ShortMessage;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Reminders;
import bme.database.virtualobjects.TextFile;
import bme.utils.appwidgets.Messages;

import java.io.IOException;
import java.util.ArrayList;

public class SmsMessagesImport {
    private Account mAccount;
    private BZObjects mShortMessages;
    private boolean mCreateCorrespondentTransactions;
    private boolean mClearTransactions;
    private Context mContext;
    private ProgressDialogHandler mHandler;

    public SmsMessagesImport(Context context, ProgressDialogHandler handler, Account account, BZObjects shortMessages, boolean createCorrespondentTransactions, boolean clearTransactions) {
        mAccount = account;
        mShortMessages = shortMessages;
        mCreateCorrespondentTransactions = createCorrespondentTransactions;
        mClearTransactions = clearTransactions;
        mContext = context;
        mHandler = handler;
    }

    public void importTransactions() {
        boolean firstTransaction = true;

        if (mClearTransactions) {
            mAccount.deleteActualTransactions(mContext);
        }

        boolean showDetails;
        // Per-transaction details are shown only when exactly one message is checked.
        if (mShortMessages.getCheckedCount() == 1) {
            showDetails = true;
        } else {
            showDetails = false;
        }

        SmsTransactionParser smsParser = new SmsTransactionParser(mContext, mCreateCorrespondentTransactions, showDetails, true);
        smsParser.setTargetAccount(mAccount);
        smsParser.setMultipleOperation(true);

        ArrayList<BZObject> flatSMSList = mShortMessages.getFlatObjects();

        int listSize = flatSMSList.size();
        // Holds the index of the last processed item; it starts at the list size, so a checked
        // item at the last index counts as adjacent.
        int counterForMax = flatSMSList.size();

        for (int i = flatSMSList.size() - 1; i >= 0; i--) {
            BZObject smsItem = flatSMSList.get(i);

            if (smsItem.getChecked()) {
                if (TextFile.class.isAssignableFrom(smsItem.getClass())) {
                    TextFile textFile = (TextFile) smsItem;

                    smsParser.setTimestampMillis(textFile.getDate());
                    smsParser.setFrom(textFile.getAddress());
                    smsParser.setBody(textFile.getName());

                } else if (ShortMessage.class.isAssignableFrom(smsItem.getClass())) {
                    ShortMessage sms = (ShortMessage) smsItem;

                    smsParser.setTimestampMillis(sms.getDate());
                    smsParser.setFrom(sms.getAddress());
                    smsParser.setBody(sms.getName());
                } else {
                    // Items of any other type are skipped without touching counterForMax or
                    // reporting progress, so the next checked item is seen as non-adjacent.
                    continue;
                }

                // Refresh the previous balance unless this item directly follows the last processed one
                counterForMax--;
                // With 5 items: a checked item at index 4 takes counterForMax from 5 to 4, which
                // equals i, so the balance is refreshed only if firstTransaction is set. If index
                // 3 is then unchecked and index 2 is checked, counterForMax goes from 4 to 3,
                // which differs from 2, so the balance is refreshed.
                if (counterForMax != i || firstTransaction) {
                    smsParser.refreshPrevBalance();
                }
                try {
                    // A false result makes the next item refresh the balance again; an IOException
                    // leaves the flag unchanged and only prints the trace.
                    firstTransaction = !smsParser.saveTransactions();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Progress is the number of positions consumed from the end, for example i = 2 in
                // a list of 5 reports 3; only checked items send progress.
                mHandler.obtainMessage(ProgressDialogHandler.PROGRESS_VAL, Integer.valueOf(listSize - i)).sendToTarget();
                counterForMax = i;
            }

        }
        // Refresh and end messages are sent even when nothing was checked.
        mHandler.obtainMessage(ProgressDialogHandler.PROGRESS_REFRESH, Integer.valueOf(0)).sendToTarget();
        mHandler.obtainMessage(ProgressDialogHandler.PROGRESS_END, Integer.valueOf(0)).sendToTarget();

        Messages.sendWidgetsUpdate(mContext);
        Messages.sendReportsRefresh(mContext);
        Reminders.restoreAlarmsInThread(mContext);

    }

}
