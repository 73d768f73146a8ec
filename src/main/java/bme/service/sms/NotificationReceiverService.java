/*
 * Runs the same notification import as the JobIntentService variant, but on an IntentService
 * worker thread. onHandleIntent unpacks the extras, skips packages whose name starts with the
 * prefix in isMasterPackage, and calls runParser. runParser logs an event and, for non-empty text
 * from a listed package within the monthly quota, stores the notification and passes it to
 * SmsTransactionParser. Retries happen only when that first event write fails, and they are posted
 * through a Handler. formatSourceName supplies the label that begins each description.
 */
package bme.service.sms;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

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

public class NotificationReceiverService extends IntentService {

    /**
     * Quota used by isImportAllowed for package id 1. Because the test is <=, a month with 15
     * counted notifications still imports and 16 blocks.
     */
    private static final int NOTIFICATIONS_MAX = 15;

    /**
     * Values of the EXTRA_SOURCE extra. A missing extra reads as 0 and is labelled "Unknown
     * source".
     */
    public static final int SOURCE_NOTIFICATION = 1;
    public static final int SOURCE_ACCESSIBILITY_NOTIFICATION = 2;
    public static final int SOURCE_ACCESSIBILITY_TOAST = 3;

    /**
     * IntentService uses this name for its worker thread.
     */
    public NotificationReceiverService() {
        super("NotificationReceiverService");
    }

    /**
     * A match here makes onHandleIntent skip the notification before anything is written.
     */
    private boolean isMasterPackage(String packageName) {
        return packageName.startsWith("biz.velrilix.budget");
    }

    /**
     * Commas around both the list and the name force whole-entry matches. With the list "x.y,z",
     * the name "z" is found as ",z," but "x" is not.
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
     * Package ids other than 1 are never limited. For id 1, this month's stored notifications are
     * counted from the start of the current month.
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
     * Produces "label / package / text" and skips empty parts. Text over 30 characters keeps its
     * first 29 characters plus "...".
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
        // runParser returns whether the first event write succeeded. Later outcomes such as a
        // refused package, an exceeded quota or a parse error do not change it.
        boolean resultImported;
        long timeReceived = time;

        // Each call opens a separate DatabaseHelper and closes it before returning.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        resultImported = Event.write(databaseHelper, R.string.events_new_sms, description, EventTypes.EVENTTYPE_NOTIFICATION);
        if (resultImported) {
            // A retry, signalled by tryNumber above 1, logs a second event with the same
            // description.
            if (tryNumber > 1) Event.write(databaseHelper,R.string.events_notification_second_try, description, EventTypes.EVENTTYPE_NOTIFICATION);

            // With no text, only the first event is written.
            if (text != null && !text.isEmpty()) {
                if (isPackageAccepted(databaseHelper, packageName)) {
                    if (isImportAllowed(context, databaseHelper)) {
                        // A missing EXTRA_TIME arrives as 0, and the current time is used instead.
                        if (timeReceived == 0) timeReceived = new Date().getTime();
                        String timeFormatted = DateUtils.formatDateTime(context, timeReceived,
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
                        // The stored and parsed string is the text, then "; ", then the numeric
                        // date and time.
                        String textWithDate = text.concat("; ").concat(timeFormatted);

                        // The notification is saved before parsing, so a parser exception does not
                        // remove it.
                        AppNotification.write(databaseHelper, textWithDate, timeReceived, source, packageName);

                        SmsTransactionParser smsTransactionParser= new SmsTransactionParser(
                                NotificationReceiverService.this, true, true, true);
                        smsTransactionParser.setTimestampMillis(timeReceived);
                        smsTransactionParser.setFrom(packageName);
                        // The parser gets the dated text together with the separate parts from
                        // EXTRA_TEXT_PARTS.
                        smsTransactionParser.setBody(textWithDate, texts);
                        try {
                            // An IOException is printed and otherwise ignored, so the result stays
                            // true.
                            smsTransactionParser.saveTransactions();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // When the quota is exceeded, an event is logged and a warning
                        // notification is shown, with the same id on each occurrence.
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
                    // A package missing from the profile's list is logged with its name.
                    Event.write(databaseHelper,R.string.events_notification_package_not_allowed, packageName, EventTypes.EVENTTYPE_NOTIFICATION);
                }
            }
        }
        databaseHelper.close();

        return resultImported;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without extras is ignored.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int source = extras.getInt(NotificationConstants.EXTRA_SOURCE);
            String packageName = extras.getString(NotificationConstants.EXTRA_PACKAGE_NAME);
            String text = extras.getString(NotificationConstants.EXTRA_TEXT);
            final ArrayList<String> texts = extras.getStringArrayList(NotificationConstants.EXTRA_TEXT_PARTS);
            long time = extras.getLong(NotificationConstants.EXTRA_TIME);

            // Built once, the description is shared by all attempts.
            final String description = formatDescription(source, packageName, text);
            final long timeReceived = time;
            final String textReseived = text;

            // packageName must be non-null at this point, since startsWith is called on it.
            if (!isMasterPackage(packageName)) {
                boolean imported;
                final int sourceReceived = source;
                final String packageNameReseived = packageName;
                final Context appContext = getApplicationContext();

                imported = runParser(appContext, sourceReceived, packageNameReseived, textReseived,
                        texts, description, timeReceived,1);

                // Retries follow only a failed first event write, not a refused or unparsed
                // notification.
                if (!imported) {
                    // The worker thread's looper quits when onHandleIntent returns, so the retries
                    // are posted to the main looper. Both run there, each 3000 ms after the
                    // previous failure, and the third result is ignored.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean imported;
                            // Passing 2 makes runParser add the second-try event.
                            imported = runParser(appContext, sourceReceived,
                                                packageNameReseived, textReseived,
                                                texts, description, timeReceived, 2);

                            if (!imported) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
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
     * Maps source codes to the labels used in descriptions. Codes outside 1 to 3 give "Unknown
     * source".
     */
    public static String formatSourceName(int source) {
        switch (source){
            case SOURCE_NOTIFICATION: return "Notification";

            case SOURCE_ACCESSIBILITY_NOTIFICATION: return "Accessibility notification";

            case SOURCE_ACCESSIBILITY_TOAST: return "Accessibility toast";

            default: return "Unknown source";
        }
    }
}
