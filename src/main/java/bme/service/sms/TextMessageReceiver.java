/*
 * Receives a broadcast carrying an SMS's timestamp, sender and text, fills in defaults for absent
 * values, and forwards all three to SmsMessageReceiverService by starting it.
 */
package bme.service.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

public class TextMessageReceiver extends BroadcastReceiver {
    /**
     * Falls back to the toString of a non-string value stored under the key, so null is returned
     * only when the key holds nothing.
     */
    private String getStringFromExtras(
            final Bundle extras, final String key
    ) {
        String value = extras.getString(key);

        if (value == null) {
            final Object valueObj = extras.get(key);

            if (valueObj != null) {
                value = valueObj.toString();
            }
        }

        return value;
    }

    @Override
    public void onReceive(
            final Context context, final Intent intent
    ) {
        final Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        // getLong yields 0 for a missing key, which is why zero is replaced below by the current
        // time.
        long timestampMillis = extras.getLong("timestampMillis");
        String fromAddress = this.getStringFromExtras(extras, "address");
        String smsContent = this.getStringFromExtras(extras, "message");

        if (timestampMillis == 0) {
            timestampMillis = new Date().getTime();
        }

        if (fromAddress == null) {
            fromAddress = "";
        }

        if (smsContent == null) {
            smsContent = "";
        }

        {
            final Intent messageReceivedIntent = new Intent(
                    context,
                    SmsMessageReceiverService.class
            );

            // Outgoing keys differ from incoming ones, e.g. timestampMillis becomes
            // TimestampMillis.
            messageReceivedIntent.putExtra("TimestampMillis", timestampMillis);
            messageReceivedIntent.putExtra("fromAddress", fromAddress);
            messageReceivedIntent.putExtra("smsContent", smsContent);

            context.startService(messageReceivedIntent);
        }
    }
}
