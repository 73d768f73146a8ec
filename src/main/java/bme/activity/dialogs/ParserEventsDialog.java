/*
 * Turns message texts into grouped parser events and shows them in a bottom sheet. Callers either
 * pass a list of messages or a single text with its transaction class, which is wrapped as a
 * checked template message. `ParserEeventsLoader` parses the messages in the background, one group
 * per checked message. On completion it signals the progress handler and calls the static `show`
 * to display the groups.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.contentobjects.ShortMessage;
import bme.database.contentobjects.ShortMessages;
import bme.database.sqlbase.BZObject;
import bme.database.virtualparserevents.ParserEventGroup;
import bme.database.virtualparserevents.ParserEventGroups;
import bme.database.virtualparserevents.ParserEvents;

import java.util.List;

public class ParserEventsDialog {

    /**
     * Static display step: fills a list adapter with the groups and shows it in a cancelable
     * bottom sheet.
     */
    public static void show(Context context, ParserEventGroups parserEventGroups) {

        BZFlexibleListAdapter adapter = new BZFlexibleListAdapter(context, null, parserEventGroups, "", "");

        final BaseBottomSheetDialog dialog = new BaseBottomSheetDialog(context);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_whats_new_v2, null, false);
        adapter.setupListView(dialogView, dialogView.findViewById(android.R.id.list), null, null);

        adapter.updateDataSet(parserEventGroups.getObjects(), false);
        dialog.setCancelable(true);
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * The text is stored as the message's address and the transaction class as its name, and the
     * message is marked checked and a template, so the loader parses it with the template path.
     */
    public void show(Context context, String sms, String transactionClass, final ProgressDialogHandler progressDialogHandler) {
        ShortMessage shortMessage = new ShortMessage();
        shortMessage.setAddress(sms);
        shortMessage.setName(transactionClass);
        shortMessage.setChecked(true);
        shortMessage.setIsTemplate(true);

        ShortMessages messages = new ShortMessages();
        messages.add(shortMessage);

        new ParserEeventsLoader(context, messages.getObjects(), progressDialogHandler).execute();
    }


    public void show(Context context, List<BZObject> shortMessages, final ProgressDialogHandler progressDialogHandler) {
        new ParserEeventsLoader(context, shortMessages, progressDialogHandler).execute();
    }

    /**
     * Parses messages off the UI thread into `mParserEventGroups`, which `onPostExecute` hands to
     * the display step.
     */
    private class ParserEeventsLoader extends AsyncTask<Void, Void, Void> {
        private final Context mContext;
        private final List<BZObject> mObjects;
        private final ParserEventGroups mParserEventGroups;
        private final ProgressDialogHandler mProgressDialogHandler;


        public ParserEeventsLoader(Context context, List<BZObject> objects, ProgressDialogHandler progressDialogHandler) {
            mContext = context;
            mObjects = objects;
            mParserEventGroups = new ParserEventGroups();
            mProgressDialogHandler = progressDialogHandler;
        }

        protected Void doInBackground(Void... params) {
            // Group IDs count from 1 and advance only for checked messages; checked, unchecked,
            // checked gives IDs 1 and 2.
            long groupID = 1;
            for (BZObject object : mObjects) {
                if (object.getChecked()) {
                    ShortMessage sms = (ShortMessage) object;

                    String transactionClass = sms.getName();
                    String code = sms.getAddress();
                    ParserEventGroup parserEventGroup = new ParserEventGroup();
                    parserEventGroup.setID(groupID);
                    parserEventGroup.setName(transactionClass);
                    parserEventGroup.setCode(code);
                    mParserEventGroups.add(parserEventGroup);

                    // Each group's children are its parser events, filled by the loader selected
                    // by the template flag.
                    ParserEvents parserEvents = (ParserEvents) parserEventGroup.getChildren();
                    if (object.getIsTemplate()) {
                        parserEvents.loadFromTransactionText(mContext, sms.getAddress(), sms.getName());
                    } else {
                        parserEvents.loadFromText(mContext, sms.getAddress(), sms.getName());
                    }

                    groupID++;
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread once parsing is done, so it can safely show the dialog.
         */
        protected void onPostExecute(Void result) {
            // 3 hides the progress dialog
            mProgressDialogHandler.obtainMessage(3, 0).sendToTarget();
            // Calls the static `show` overload to display what was parsed.
            show(mContext, mParserEventGroups);
        }
    }
}
