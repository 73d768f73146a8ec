/*
 * Posts planned-payment notifications for the active profile. run sums planned, notify-flagged
 * transactions due today and over the next few days, split into incomes and expenses, and posts up
 * to two notifications. createFilter builds the date-bounded filters, concatMessage joins the
 * today and soon totals into one line, and showNotification posts it on a payments channel.
 * Tapping it opens the transaction list under the same filter. The money format is read once in
 * the constructor and reused for every amount.
 */
package bme.service.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.reports.PlanBriefItem;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Transactions;
import bme.ui.preferences.BZAppPreferences;
import bme.utils.android.BZNotifications;
import bme.utils.datetime.BZCalendar;

import java.text.DecimalFormat;
import java.util.Calendar;

public class NotificationRunnable implements Runnable {
	private Context mContext;
	private DecimalFormat mMoneyFormat;

	public NotificationRunnable(Context context) {
		this.mContext = context;

		mMoneyFormat = BZAppPreferences.getMoneyFormat(context);
	}

	/**
	 * Matches the planned and notify flags exactly and bounds the transaction time by whichever
	 * calendars are non-null; a null calendar leaves that side of the range open.
	 */
	private BZFilters createFilter(Context context, int profileID, Boolean planned, Boolean notify, Calendar calendar1, Calendar calendar2) {
		BZFilters filters = new BZFilters();

		filters.addFilter("mPlanned", context.getString(R.string.transaction_planned), "Transactions_Planned", "T", true,
				BZConditions.EQUAL, planned);
		filters.addFilter("mNotify", context.getString(R.string.permanent_transaction_notify),
				"PermanentTransactions_Notify", "PT", true, BZConditions.EQUAL, notify);

		if (calendar1 != null)
			filters.addFilter("mDateTime", context.getString(R.string.date), "Transactions_Time", "T", true,
					BZConditions.GREATER_OR_EQUAL, calendar1);

		if (calendar2 != null)
			filters.addFilter("mDateTime_01", context.getString(R.string.date), "Transactions_Time", "T", true,
					BZConditions.LESS_OR_EQUAL, calendar2);

		return filters;
	}

	private void showNotification(int notificationID, String title, String mMessage, BZFilters filters, int r_drawable) {
		Intent intent = new Intent(mContext, TransactionsActivity.class);
		intent.putExtra("className", Transactions.class.getName());
		intent.putExtra("parentFilters", filters);
		intent.putExtra("queryID", Transactions.QUERY_SORTASC);

		// Because both notifications use request code 1 and the same target class, they share one
		// PendingIntent, and FLAG_UPDATE_CURRENT makes a later call replace the extras of the
		// earlier one.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String NOTIFICATION_CHANNEL_ID = "notifications_channel_" + BZNotifications.NOTIFY_PAYMENTS;

		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelName;

		// Channels exist only from API 26; creating a channel whose id already exists is allowed,
		// so this runs for every notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The user-visible name of the channel.
			channelName = BZNotifications.getChannelName(mContext, BZNotifications.NOTIFY_PAYMENTS);

			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			manager.createNotificationChannel(mChannel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);

		builder.setSmallIcon(r_drawable);
		builder.setAutoCancel(true);
		builder.setTicker(mMessage);
		builder.setContentTitle(title);
		builder.setContentText(mMessage);
		builder.setContentIntent(contentIntent);
		builder.setWhen(System.currentTimeMillis());
		// Zero turns off the default sound, vibration and lights.
		builder.setDefaults(0);

		Notification mNotification = builder.build();

		// Expenses use id 1 and incomes id 2, so each run replaces the earlier notification of the
		// same kind instead of adding another.
		manager.notify(notificationID, mNotification);
	}

	/**
	 * Appends the title and the formatted amount only when value is non-zero, with a comma
	 * separator when message already has text; e.g. ("", today, -120.5) then (that, soon, 0)
	 * leaves just the today part.
	 */
	private String concatMessage(String message, CharSequence title, double value) {
		String result = message;

		if (value != 0) {
			if (!result.isEmpty())
				result = result.concat(", ");

			result = result.concat(title.toString()).concat(" ").concat(mMoneyFormat.format(value));
		}

		return result;
	}

	@Override
	public void run() {
		DatabaseHelper databaseHelper = new DatabaseHelper(mContext);

		// Created before the branch so the code after it can read them whether or not an active
		// profile with payment notifications was found.
		Profile profile = new Profile();
		PlanBriefItem plannedToday = new PlanBriefItem();
		PlanBriefItem plannedSoon = new PlanBriefItem();

		BZFilters filters = null;
		// Для уведомлений необходим активный профиль
		if (profile.findByCondition(databaseHelper, "Profiles_Active = 1") && profile.getUsePaymentNotifications()) {

			// Сегодняшние плановые транзакции
			Calendar calendar1 = BZCalendar.getStartOfCurrentDay();
			// calendar2 is reused: if the soon window is computed, it moves to that window's end,
			// so the final list filter spans today through the last notified day; otherwise it
			// stays at the end of today.
			Calendar calendar2 = BZCalendar.getEndOfCurrentDay();

			filters = createFilter(mContext, 0, true, true, calendar1, calendar2);

			plannedToday.setCurrency(profile.getCurrency());

			plannedToday.findByCondition(databaseHelper, filters.getConditions(mContext, true));

			// Плановые транзакции ближайших N дней
			if (profile.getPaymentNotificationsDays() > 0) {
				Calendar startOfNextDay = BZCalendar.getStartOfNextDay();
				calendar2 = BZCalendar.getEndOfNextDay();
				// The soon window starts at the next day and ends N - 1 days after the end of the
				// next day; e.g. N = 3 covers the next three days, day +1 through day +3.
				calendar2.add(Calendar.DAY_OF_YEAR, profile.getPaymentNotificationsDays() - 1);

				BZFilters filters2 = createFilter(mContext, 0, true, true, startOfNextDay, calendar2);

				plannedSoon.setCurrency(profile.getCurrency());

				plannedSoon.findByCondition(databaseHelper, filters2.getConditions(mContext, true));
			}

			// Фильтр для списка транзакций: от начала сегодняшнего дня до конца периода уведомлений
			filters = createFilter(mContext, 0, true, true, calendar1, calendar2);
		}

		// The database is closed before any notification is built; everything after this uses only
		// values already loaded.
		databaseHelper.close();

		// Название валюты добавляется к заголовку уведомления
		String profileName = profile.getCurrency().getName();

		// The comma is added here so the name can be appended straight to the title.
		if (!profileName.isEmpty())
			profileName = ", " + profileName;

		String messsage;

		// Расходы
		if (plannedToday.getOutcomePlannedValue() < 0 || plannedSoon.getOutcomePlannedValue() < 0) {
			// Expenses are tested as negative totals and incomes as positive ones; a notification
			// appears when either window holds any amount of that kind.
			messsage = concatMessage("", mContext.getText(R.string.notifications_caption_planned_payments_today), plannedToday.getOutcomePlannedValue());
			messsage = concatMessage(messsage, mContext.getText(R.string.notifications_caption_planned_payments_soon), plannedSoon.getOutcomePlannedValue());

			showNotification(1, mContext.getText(R.string.notifications_caption_planned_payments_expenses) + profileName, messsage, filters,
					R.drawable.ic_stat_action_minus);
		}

		// Доходы
		if (plannedToday.getIncomePlannedValue() > 0 || plannedSoon.getIncomePlannedValue() > 0) {
			messsage = concatMessage("", mContext.getText(R.string.notifications_caption_planned_payments_today), plannedToday.getIncomePlannedValue());
			messsage = concatMessage(messsage, mContext.getText(R.string.notifications_caption_planned_payments_soon), plannedSoon.getIncomePlannedValue());

			showNotification(2, mContext.getText(R.string.notifications_caption_planned_payments_incomes) + profileName, messsage, filters,
					R.drawable.ic_stat_action_plus);
		}
	}
}
