/*
 * Decides, on whatever thread runs it, whether one incoming text message should be imported. The
 * constructor captures the context, sender, timestamp and body. run() opens the database and reads
 * the active profile. It then either queues the message as work for
 * SmsMessageReceiverJobIntentService or writes a notification event saying that SMS import is off.
 */
package bme.service.sms;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.EventTypes;
import bme.utils.io.BZProfiles;

public class SmsMessageReceiverRunnable implements Runnable {
    private String mAddress;
    private long mTime;
    private String mText;
    private Context mContext;

    public SmsMessageReceiverRunnable(Context context, String address, long time, String text) {
        super();
        mContext = context;
        mAddress = address;
        mTime = time;
        mText = text;
    }

    @Override
    public void run() {
        DatabaseHelper dbh = new DatabaseHelper(mContext);

        Profile profile = BZProfiles.getActiveProfile(dbh);
        boolean acceptSMS;
        // A profile ID of zero or less is treated as having no stored profile, and messages are
        // then accepted by default.
        if (profile.getID() > 0) {
            acceptSMS = profile.getUseSMSReceiver();
        } else {
            acceptSMS = true;
        }

        if (acceptSMS) {
            // An empty body is dropped silently, with no event written; mText must not be null at
            // this point.
            if (mText.length() > 0) {
                Intent mess = new Intent(mContext, SmsMessageReceiverJobIntentService.class);

                // The receiving job must read these exact key strings; no accountId extra is set
                // here.
                mess.putExtra("TimestampMillis", mTime);
                mess.putExtra("fromAddress", mAddress);
                mess.putExtra("smsContent", mText);

                JobIntentService.enqueueWork(mContext, SmsMessageReceiverJobIntentService.class, SmsMessageReceiverJobIntentService.JOB_ID, mess);
            }
        } else {
            Event.write(dbh, R.string.events_sms_import_is_off, EventTypes.EVENTTYPE_NOTIFICATION);
        }

    }
}
