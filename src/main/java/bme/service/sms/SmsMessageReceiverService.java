/*
 * Imports one text message as transactions on the IntentService worker thread. It reads the
 * timestamp, sender, body and an optional account ID from the intent extras and loads them into a
 * fresh SmsTransactionParser. It then asks the parser to save. An import-started event is written
 * first, and an import-fail event is written if saving throws an IOException.
 */
package bme.service.sms;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Event;
import bme.database.virtualobjects.EventTypes;

import java.io.IOException;

public class SmsMessageReceiverService extends IntentService {

    public SmsMessageReceiverService() {
        super("SmsMessageReceiverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // An intent without extras does nothing at all, not even the start event.
        if (extras != null) {
            DatabaseHelper dbh = new DatabaseHelper(this);
            Event.write(dbh, R.string.events_sms_import_started, EventTypes.EVENTTYPE_NOTIFICATION);

            long timestampMillis = extras.getLong("TimestampMillis");
            String from = extras.getString("fromAddress");
            String body = extras.getString("smsContent");
            // Bundle.getLong returns 0 for a missing key, so an absent accountId leaves the
            // parser's target account unset.
            long accountId = extras.getLong("accountId");

            SmsTransactionParser smsParser = new SmsTransactionParser(this, true, true, true);
            smsParser.setTimestampMillis(timestampMillis);
            smsParser.setFrom(from);
            smsParser.setBody(body);
            if (accountId > 0) {
                // A bare Account holding only the ID is passed as the target.
                Account account = new Account(false);
                account.setID(accountId);
                smsParser.setTargetAccount(account);
            }
            try {
                smsParser.saveTransactions();
            } catch (IOException e) {
                // Only IOException is caught; any other exception from the parser leaves the
                // service method.
                Event.write(dbh, R.string.events_sms_import_fail, EventTypes.EVENTTYPE_NOTIFICATION);
                e.printStackTrace();
            }
        }

    }


}
