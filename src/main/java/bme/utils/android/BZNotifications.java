/*
 * Posts, updates and cancels status-bar notifications. The show overloads fill in defaults and all
 * end in the twelve-argument show. That method derives a channel id from the type, creates the
 * channel on Android O and later with a name from getChannelName, builds the notification and
 * posts it under notificationId. When a group is given on Android N and later, it also posts a
 * group summary under summaryId. Channel ids depend only on the type, so types that share a number
 * share a channel: NOTIFY_REVENUE and NOTIFY_PAYMENTS are both 2.
 */
package bme.utils.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import biz.velrilix.budgetlib.R;

public class BZNotifications {

    public static int NOTIFY_REPORT = 1000;
    public static int NOTIFY_EXPENSES = 1;
    public static int NOTIFY_REVENUE = 2;
    public static int NOTIFY_PAYMENTS = 2;
    public static int NOTIFY_EXHANGING = 3;
    public static int NOTIFY_HTTPSERVER = 4;
    public static int NOTIFY_SMSTUNES_UPDATED = 5;
    public static int NOTIFY_PUSH_FREE_WARNiNG = 6;
    public static int NOTIFY_NEW_TRANSACTION = 7;

    public static String GROUP_NEW_TRANSACTION = "biz.velrilix.budgetlib.NEW_TREANSACTION";

    /**
     * Maps a type to the string resource used as the channel name. Unlisted types, such as
     * NOTIFY_EXPENSES (1), fall through to init_none. Because NOTIFY_REVENUE equals
     * NOTIFY_PAYMENTS, type 2 is always named after the payments schedule.
     */
    public static String getChannelName(Context context, int type) {
        int rid = 0;
        if (type == NOTIFY_PAYMENTS) {
            rid = R.string.menu_charts_payments_schedule;
        } else if (type == NOTIFY_EXHANGING) {
            rid = R.string.menu_exchange;
        } else if (type == NOTIFY_HTTPSERVER) {
            rid = R.string.menu_reports_server;
        } else if (type == NOTIFY_SMSTUNES_UPDATED) {
            rid = R.string.menu_sms_tunes_import;
        } else if (type == NOTIFY_PUSH_FREE_WARNiNG) {
            rid = R.string.dialog_topro_title;
        } else if (type == NOTIFY_REPORT) {
            rid = R.string.bz_reminders;
        } else if (type == NOTIFY_NEW_TRANSACTION) {
            rid = R.string.bz_transactions;
        }

        if (rid > 0)
            return context.getString(rid);
        else
            return context.getString(R.string.init_none);
    }


    public static void show(Context context, int notificationId, CharSequence ticket, int icon, int type) {
        // The ticket reaches the twelve-argument show's title slot and the app name its text slot,
        // which is the reverse of the help-action overload. A null intent is later replaced by a
        // placeholder.
        show(context, notificationId, ticket, BZPackages.getApplicationName(context), icon, null, type);
    }

    public static void show(Context context, int notificationId, CharSequence ticket, CharSequence title, int icon, PendingIntent pendingIntent, int type) {
        show(context, notificationId, ticket, title, icon, pendingIntent, false, type);
    }

    public static void show(Context context, int notificationId, CharSequence ticket, CharSequence title, int icon, PendingIntent pendingIntent, boolean autoCancel, int type) {
        show(context, notificationId, ticket, title, icon, pendingIntent, autoCancel, null, null, type);
    }

    /**
     * Builds an action that opens the URL read from resource urlId in a viewing activity when
     * tapped.
     */
    public static NotificationCompat.Action makeHelpAction(Context context, int iconId, int textId, int urlId) {

        PendingIntent pendingIntent = null;
        String url = context.getString(urlId);
        pendingIntent = PendingIntent.getActivity(context, 1, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action.Builder(iconId, context.getText(textId),
                pendingIntent).build();
    }

    public static void show(Context context, int notificationId, CharSequence ticket, int icon, int helpIconId, int helpTextId, int helpUrlId, int type) {
        // Here the app name becomes the title and the ticket the text. The notification cancels
        // itself on tap and carries the help action.
        show(context, notificationId, BZPackages.getApplicationName(context), ticket, icon, null,
                true,
                makeHelpAction(context, helpIconId, helpTextId, helpUrlId), null, type);
    }

    public static void show(Context context, int notificationId, CharSequence ticket, CharSequence title, int icon, PendingIntent pendingIntent, boolean autoCancel, NotificationCompat.Action action1, NotificationCompat.Action action2, int type) {
        show(context, notificationId, ticket, title, icon, pendingIntent, autoCancel, action1, action2, type, null, 0);
    }

    public static void show(Context context, int notificationId, CharSequence title, CharSequence text, int icon, PendingIntent pendingIntent, boolean autoCancel, NotificationCompat.Action action1, NotificationCompat.Action action2, int type, String group, int summaryId) {
        // One channel per type value; for example, type 7 gives "notifications_channel_7".
        String chanelId = "notifications_channel_" + String.valueOf(type);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getChannelName(context, type);
            // Called on every post; Android keeps an existing channel's user settings when the
            // same id is created again.
            NotificationChannel channel = new NotificationChannel(chanelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, chanelId);

        if (pendingIntent == null) {
            // Without a caller intent, an empty Intent is wrapped so the builder always gets a
            // content intent.
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setAutoCancel(autoCancel);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        // Text longer than 20 characters switches to BigTextStyle so it can expand; 21 characters
        // get it and 20 do not.
        if (text.length() > 20)
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        notificationBuilder.setWhen(System.currentTimeMillis());
        // Zero turns off default sound, vibration and lights.
        notificationBuilder.setDefaults(0);
        if (action1 != null)
            notificationBuilder.addAction(action1);
        if (action2 != null)
            notificationBuilder.addAction(action2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && group != null && !group.isEmpty()) {
            notificationBuilder.setGroup(group);
            int groupIcon = icon;
            // Before any notification of the group is active, the summary uses the notification's
            // own icon. Once one is showing, summaryId is used as the summary's icon resource.
            if (getNotificationsCount(notificationManager, group) > 0)
                groupIcon = summaryId;

            Notification summaryNotification =
                    new NotificationCompat.Builder(context, chanelId)
                            .setSmallIcon(groupIcon)
                            .setAutoCancel(true)
                            .setGroupSummary(true)
                            .setGroup(group)
                            .build();
            // Posted before the child; reposting with the same summaryId replaces the earlier
            // summary.
            notificationManager.notify(summaryId, summaryNotification);
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Counts active notifications whose group key contains the group name. The match is by
     * substring, so group "a.b" also counts "a.bc". Below Android M, where getActiveNotifications
     * is unavailable, the method reports 9999; show only calls it on N and later.
     */
    private static int getNotificationsCount(NotificationManager notificationManager, String group) {
        int result = 9999;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = 0;
            StatusBarNotification[] old_notifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification statusBarNotification : old_notifications) {
                String key = statusBarNotification.getGroupKey();
                if (key != null && key.contains(group))
                    result++;
            }
        }

        return result;
    }

    public static void hide(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Reposts under notificationId a notification with only the icon set. It replaces any
     * notification with that id, so the earlier title, text and intent are dropped.
     */
    public static void setIcon(Context context, int notificationId, int icon, int type) {
        String chanelId = "notifications_channel_" + String.valueOf(type);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getChannelName(context, type);
            NotificationChannel channel = new NotificationChannel(chanelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, chanelId);

        notificationBuilder.setSmallIcon(icon);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
