/*
 * Handles notification texts passed in an intent's extras on a JobIntentService worker thread.
 * onHandleWork unpacks the extras, drops packages whose name starts with the prefix in
 * isMasterPackage, and calls runParser. runParser logs an event. Then, for non-empty text from a
 * package on the profile's list and within the monthly quota, it stores the notification and hands
 * it, with its date, to SmsTransactionParser. If the first event write fails, up to two more
 * attempts run on Timer threads, each 3000 ms after the previous failure. formatSourceName turns
 * the numeric source codes into the labels that start each description.
 */
package bme.service.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.core.app.JobIntentService;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.AppNotification;
import bme.database.sqlobjects.AppNotifications;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.EventTypes;
import bme.utils.android.BZNotifications;
import bme.utils.datetime.BZCalendar;
import bme.utils.io.BZProfiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationReceiverJobIntentService extends JobIntentService {
    /**
     * Job id for this service's work queue; JobIntentService expects the same id every time work
     * is enqueued for one service class.
     */
    public static int JOB_ID = 100002;

    /**
     * Monthly cap checked by isImportAllowed when the profile package id is 1. The test is <=, so
     * a stored count of 15 still passes and 16 does not.
     */
    private static final int NOTIFICATIONS_MAX = 15;

    /**
     * Codes read from the EXTRA_SOURCE extra. A missing extra reads as 0, for which
     * formatSourceName gives "Unknown source".
     */
    public static final int SOURCE_NOTIFICATION = 1;
    public static final int SOURCE_ACCESSIBILITY_NOTIFICATION = 2;
    public static final int SOURCE_ACCESSIBILITY_TOAST = 3;

    /**
     * Notifications from packages with this prefix are ignored entirely by onHandleWork, before
     * any event is logged.
     */
    private boolean isMasterPackage(String packageName) {
        return packageName.startsWith("biz.velrilix.budget");
    }

    /**
     * The list is wrapped in commas so only whole entries match. With "a.b,c.d" the text
     * ",a.b,c.d," contains ",c.d,", so c.d is accepted; "c" is rejected because ",c," is not in
     * it. A null or empty list accepts nothing.
     */
    private boolean isPackageAccepted(DatabaseHelper databaseHelper, String packageName) {
        Profile profile = new Profile();
        String packages = profile.getPackagesForNotificationsReceiver(databaseHelper);

        if (packages != null && !packages.isEmpty()) {
            packages = ",".concat(packages).concat(",");
            return packages.contains(",".concat(packageName).concat(","));
        } else {
            return false;
        }
    }

    /**
     * Any package id other than 1 has no limit. For id 1, the notifications counted since the
     * start of the current month must not exceed NOTIFICATIONS_MAX.
     */
    private boolean isImportAllowed(Context context, DatabaseHelper databaseHelper) {
        if (BZProfiles.getPackageId(context) != 1) {
            return true;
        } else {
            Calendar cal = BZCalendar.getStartOfCurrentMonth();
            AppNotifications appNotifications = new AppNotifications();
            long count = appNotifications.getNotificationsCount(databaseHelper, cal.getTimeInMillis());

            return count <= NOTIFICATIONS_MAX;
        }
    }

    /**
     * Builds "label / package / text", leaving out an empty part. A 40-character text is cut to
     * its first 29 characters plus "...", 32 characters in all.
     */
    private String formatDescription(int source, String packageName, String text) {
        String description = formatSourceName(source);
        if (packageName != null && !packageName.isEmpty()) {
            description = description.concat(" / ").concat(packageName);
        }
        if (text != null && !text.isEmpty()) {
            if (text.length() > 30) {
                text = text.substring(0, 29).concat("...");
            }
            description = description.concat(" / ").concat(text);
        }

        return description;
    }

    // returns false if the event could not be written to the database
    private boolean runParser(final Context context, final int source, final String packageName,
                              final String text, final ArrayList<String> texts,
                              final String description, long time, int tryNumber) {
        // The result is only the success of the first event write. A refused package, an exceeded
        // quota or an IOException in the parser still returns true, so onHandleWork retries none
        // of these.
        boolean resultImported;
        long timeReceived = time;

        // Each attempt opens its own DatabaseHelper and closes it before returning.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        resultImported = Event.write(databaseHelper, R.string.events_new_sms, description, EventTypes.EVENTTYPE_NOTIFICATION);
        if (resultImported) {
            // Attempts 2 and 3 add an extra event with the same description, so the log shows that
            // the attempt was not the first.
            if (tryNumber > 1) Event.write(databaseHelper,R.string.events_notification_second_try, description, EventTypes.EVENTTYPE_NOTIFICATION);

            // Empty or missing text stops here once the event is logged; nothing is stored or
            // parsed.
            if (text != null && !text.isEmpty()) {
                if (isPackageAccepted(databaseHelper, packageName)) {
                    if (isImportAllowed(context, databaseHelper)) {
                        // EXTRA_TIME reads as 0 when absent, and the current time is used instead.
                        if (timeReceived == 0) timeReceived = new Date().getTime();
                        String timeFormatted = DateUtils.formatDateTime(context, timeReceived,
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
                        // The formatted date follows "; ", so text "Paid 100" becomes "Paid 100; "
                        // plus the numeric date and time. This combined string is what gets stored
                        // and parsed.
                        String textWithDate = text.concat("; ").concat(timeFormatted);

                        // The notification is written before parsing, so it is kept even if
                        // saveTransactions throws.
                        AppNotification.write(databaseHelper, textWithDate, timeReceived, source, packageName);

                        // The parser gets the service itself as context, while the database work
                        // above uses the application context passed in.
                        SmsTransactionParser smsTransactionParser= new SmsTransactionParser(
                                NotificationReceiverJobIntentService.this, true, true, true);
                        smsTransactionParser.setTimestampMillis(timeReceived);
                        smsTransactionParser.setFrom(packageName);
                        // The parser receives both the joined text with its date and the separate
                        // text parts.
                        smsTransactionParser.setBody(textWithDate, texts);
                        try {
                            // An IOException is only printed. The stored notification remains and
                            // the method still returns true.
                            smsTransactionParser.saveTransactions();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Over the quota, the refusal is logged and a push warning is shown, using
                        // the same notification id each time.
                        Event.write(databaseHelper,R.string.events_notification_free_amount_exceeded, EventTypes.EVENTTYPE_NOTIFICATION);
                        BZNotifications.show(context, BZNotifications.NOTIFY_PUSH_FREE_WARNiNG,
                                context.getText(R.string.events_notification_free_amount_exceeded),
                                R.drawable.ic_stat_warning,
                                R.drawable.ic_action_action_info_outline_dark,
                                R.string.context_menu_group_help, R.string.helplink_manual_versions,
                                BZNotifications.NOTIFY_PUSH_FREE_WARNiNG
                        );
                    }

                } else {
                    // A package not on the profile's list is logged by name, and nothing else
                    // happens.
                    Event.write(databaseHelper,R.string.events_notification_package_not_allowed, packageName, EventTypes.EVENTTYPE_NOTIFICATION);
                }
            }
        }
        databaseHelper.close();

        return resultImported;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Without extras the intent is dropped and nothing is logged.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int source = extras.getInt(NotificationConstants.EXTRA_SOURCE);
            String packageName = extras.getString(NotificationConstants.EXTRA_PACKAGE_NAME);
            String text = extras.getString(NotificationConstants.EXTRA_TEXT);
            final ArrayList<String> texts = extras.getStringArrayList(NotificationConstants.EXTRA_TEXT_PARTS);
            long time = extras.getLong(NotificationConstants.EXTRA_TIME);

            // The description is built once here, and every attempt reuses it unchanged.
            final String description = formatDescription(source, packageName, text);
            // These final copies are captured by the anonymous TimerTask classes below.
            final long timeReceived = time;
            final String textReseived = text;

            // packageName must not be null here, because startsWith is called on it.
            if (!isMasterPackage(packageName)) {
                boolean imported;
                final int sourceReceived = source;
                final String packageNameReseived = packageName;
                final Context appContext = getApplicationContext();

                imported = runParser(appContext, sourceReceived, packageNameReseived, textReseived,
                        texts, description, timeReceived, 1);

                // Only a failed event write leads to a retry.
                if (!imported) {
                    // Each Timer runs its own background thread. The task cancels its Timer first,
                    // so that thread ends after this single run.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                boolean imported2;
                                imported2 = runParser(appContext, sourceReceived,
                                        packageNameReseived, textReseived,
                                        texts, description, timeReceived, 2);

                                // A third attempt follows 3000 ms after a second failure. Its
                                // result is not checked, so at most three attempts run.
                                if (!imported2) {
                                    final Timer timer2 = new Timer();
                                    timer2.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            timer2.cancel();
                                            runParser(appContext, sourceReceived,
                                                    packageNameReseived, textReseived,
                                                    texts, description, timeReceived, 3);
                                        }
                                    }, 3000);
                                }
                            }
                    }, 3000);
                }
            }
        }
    }

    /**
     * Labels go into event descriptions through formatDescription. Any code other than 1 to 3 maps
     * to "Unknown source".
     */
    public static String formatSourceName(int source) {
        switch (source){
            case SOURCE_NOTIFICATION: return "Notification";

            case SOURCE_ACCESSIBILITY_NOTIFICATION: return "Accessibilty notification";

            case SOURCE_ACCESSIBILITY_TOAST: return "Accessibilty toast";

            default: return "Unknown source";
        }
    }
}
