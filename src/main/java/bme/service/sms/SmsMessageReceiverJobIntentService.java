/*
 * Imports one SMS delivered as intent extras on a JobIntentService worker. It logs an import-start
 * event, gives the timestamp, sender and body to SmsTransactionParser, sets the target account
 * when an id is present, and saves the transactions. A failure event is logged if saving throws an
 * IOException.
 */
package bme.service.sms;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Event;
import bme.database.virtualobjects.EventTypes;

import java.io.IOException;

public class SmsMessageReceiverJobIntentService extends JobIntentService {
    /**
     * Job id for this service's queue. It differs from the 100002 used by the notification
     * service.
     */
    public static int JOB_ID = 100001;

    @Override
    protected void onHandleWork(Intent extraIntent) {
        Bundle extras = extraIntent.getExtras();
        if (extras == null) {
            return;
        }

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        Event.write(databaseHelper, R.string.events_sms_import_started, EventTypes.EVENTTYPE_NOTIFICATION);

        // These extra keys are plain strings and must match the ones the sender uses. An absent
        // long reads as 0.
        long timestampMillis = extras.getLong("TimestampMillis");
        String fromAddress = extras.getString("fromAddress");
        String smsContent = extras.getString("smsContent");
        long accountId = extras.getLong("accountId");

        SmsTransactionParser smsTransactionParser= new SmsTransactionParser(
                this, true, true, true);
        smsTransactionParser.setTimestampMillis(timestampMillis);
        smsTransactionParser.setFrom(fromAddress);
        smsTransactionParser.setBody(smsContent);
        // A missing or non-positive accountId sets no target account.
        if (accountId > 0) {
            // Only the id is set on the Account given to the parser.
            Account targetAccount = new Account(false);
            targetAccount.setID(accountId);
            smsTransactionParser.setTargetAccount(targetAccount);
        }
        try {
            smsTransactionParser.saveTransactions();
        } catch (IOException e) {
            Event.write(databaseHelper, R.string.events_sms_import_fail, EventTypes.EVENTTYPE_NOTIFICATION);
            e.printStackTrace();
        }
    }
}
