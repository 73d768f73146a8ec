/*
 * Forwards an incoming broadcast's sender address, message text and timestamp to
 * SmsMessageReceiverJobIntentService as a queued job, so that the receiver itself does no
 * processing. Missing values are replaced with defaults before the job is queued.
 */
package biz.velrilix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import bme.service.sms.SmsMessageReceiverJobIntentService;

import java.util.Date;

public class TextMessageReceiver extends BroadcastReceiver {


    /**
     * Bundle.getString returns null when the value is stored under another type, so any non-null
     * value is turned into text with toString instead; null comes back only when the key is absent
     * or holds null.
     */
    private String getStringFromExtras(Bundle extras, String key){
        String result = extras.getString(key);
        if (result==null){
            Object value = extras.get(key);
            if (value!=null){
                result = value.toString();
            }
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // getLong yields 0 for a missing or non-long value, and that 0 is taken below to mean "no
        // timestamp", so the current time is used instead.
        long timestamp = bundle.getLong("timestampMillis");
        String fromAddress = getStringFromExtras(bundle, "address");
        String smsContent = getStringFromExtras(bundle, "message");

        if (timestamp==0){
            timestamp = new Date().getTime();
        }
        // Empty strings stand in for a missing address or body, so the job never receives null for
        // either extra.
        if (fromAddress==null){
            fromAddress = "";
        }
        if (smsContent==null){
            smsContent = "";
        }
        // The outgoing extra keys differ from the incoming ones ("timestampMillis" is read,
        // "TimestampMillis" is written), and the job service reads these outgoing names.
        Intent service = new Intent(context, SmsMessageReceiverJobIntentService.class);
        service.putExtra("TimestampMillis",timestamp);
        service.putExtra("fromAddress",fromAddress);
        service.putExtra("smsContent",smsContent);

        JobIntentService.enqueueWork(
                context,
                SmsMessageReceiverJobIntentService.class,
                SmsMessageReceiverJobIntentService.JOB_ID,
                service
        );
    }
}
