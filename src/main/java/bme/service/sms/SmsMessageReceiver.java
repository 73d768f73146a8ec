/*
 * Receives incoming SMS broadcasts and joins the display bodies of all PDUs into one text. It
 * passes that text, with the sender and timestamp, to SmsMessageReceiverRunnable on a new thread,
 * so parsing does not run inside onReceive.
 */
package bme.service.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent receivedIntent) {
        final Bundle bundle = receivedIntent.getExtras();
        if (bundle == null) {
            return;
        }

        // The "pdus" extra holds one byte array per message part.
        final Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus.length > 0) {
            StringBuilder messageBody = new StringBuilder();
            long timestampMillis = 0;
            String fromAddress = "";

            for (int i = 0; i < pdus.length; i++) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[i]);

                // Sender and timestamp are overwritten for each part, so the values from the last
                // part are kept.
                timestampMillis = sms.getTimestampMillis();
                fromAddress = sms.getOriginatingAddress();
                String content = sms.getDisplayMessageBody();
                if (content != null) {
                    messageBody.append(content);
                }
            }
            // A broadcast whose parts have no display body starts no thread.
            if (messageBody.length() > 0) {
                SmsMessageReceiverRunnable runnable = new SmsMessageReceiverRunnable(
                        context, fromAddress, timestampMillis, messageBody.toString());
                new Thread(runnable).start();
            }
        }
    }
}
