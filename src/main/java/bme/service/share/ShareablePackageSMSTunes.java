/*
 * Collects the SMS parsing tunes that recent transactions actually used, exchanges them with a
 * shared server copy, and applies downloaded updates. getShareableObjects builds the outgoing
 * collection with a custom select query and a mapping listener that attaches sender addresses to
 * each tune, and findByAddresses searches that collection. The static helpers allow an exchange
 * only on a permitted network type and profile, and a save only once a day, using a stamp in
 * shared preferences. checkUpdatesAndNotify and update both reload and synchronize the server
 * list: the first only announces new tunes, the second writes them to the database and a local XML
 * file.
 */
package bme.service.share;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZObjectsSQLQueryListener;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.SMSTunes;
import bme.utils.android.BZMarkets;
import bme.utils.android.BZNotifications;
import bme.utils.io.BZNetwork;
import bme.utils.io.BZProfiles;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ShareablePackageSMSTunes extends BZShareablePackage{
	
	//Галка на полезность настроек в интернете
	private static final String PREFERENCES_KEY = "SMSTunesExchange";
	/**
	 * PREFERENCES_KEY names the private preferences file, and LASTSAVE_KEY names the entry in it
	 * that holds the last save time in epoch milliseconds.
	 */
	private static final String LASTSAVE_KEY = "LastSave";
	
	/**
	 * Width in months of the transaction window in the select query below;
	 * ShareableSMSTune.fillAddresses uses its own 6-month window.
	 */
	private static final int MONTHS_COUNT = 12;
					
	//Проверка
	//Проверить доступность службы
	public static boolean isExchangeAllowed(Context context){
		// Stays false unless there is a connection, the active profile has a positive ID, and the
		// current network type is enabled in that profile: WiFi needs the WiFi flag, and a mobile
		// network needs the other-connection flag.
		boolean result = false;
		//Проверяем сетевое соединение
		BZNetwork NI = BZNetwork.getNetworkInfo(context);
		if (NI != null && NI.isConnected()) {
			DatabaseHelper DBH = new DatabaseHelper(context);
			Profile profile = BZProfiles.getActiveProfile(DBH);
			//Если WiFi и служба разрешена
			if (profile.getID() > 0 &&
					((NI.isWiFiNetworkConnected() && profile.getUseSMSTunesExchangeWhenWiFiConnection()) || 
							(NI.isMobileNetworkConnected() && profile.getUseSMSTunesExchangeWhenOtherConnection()))){
				result = true;
			}
			// The helper is opened only when a network is connected, so it is closed inside the
			// same branch.
			DBH.close();
		}
		return result;
	}
	
	//Сохраняем ли настройки на сервере (не чаще раза в сутки)
	public static boolean isSaveAllowed(Context context){
		// A missing stamp reads as 0, so on the first run the delta spans the whole epoch and
		// saving is allowed.
		long lastSaveDate = getLastSaveDateInMillis(context);
		Date curDate = new Date();
		long deltaSave = curDate.getTime() - lastSaveDate;
		// 24 h × 60 min × 60 s × 1000 ms = 86,400,000; a save 23 hours ago gives a smaller delta
		// and returns false.
		long deltaDay = (long) 86400000; //Милисекунды в сутках
		return deltaSave >= deltaDay;
	}

	//Получить дату последнего сохранения настроек на сервере
	private static long getLastSaveDateInMillis(Context context){
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		return sp.getLong(LASTSAVE_KEY, 0);
	}
		
	//Установить дату последнего сохранения настроек на сервере
	public static void setLastSaveDateInMillis(Context context){
		Date date = new Date();
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong(LASTSAVE_KEY, date.getTime());
		// commit writes synchronously, so the stamp is stored before the caller goes on to check
		// for updates.
		ed.commit();
	}
	
	public ShareablePackageSMSTunes (Context context){
		super(context);
	}
	
	@Override
	protected BZObjects getShareableObjects(){
		// The collection is filled through the two listeners below: the select query picks the
		// rows, and the mapping listener turns each row into a ShareableSMSTune with its
		// addresses.
		final ShareableSMSTunes tunes = new ShareableSMSTunes();
		tunes.setSQLQueryListener(new BZObjectsSQLQueryListener() {
			@Override
			public String createSelectQuery(BZObjects bzObjects, String sqlCondition){				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
				Date date = new Date();
				Calendar calendar = Calendar.getInstance();
				// Goes back MONTHS_COUNT months from now; both window ends are formatted as
				// eight-digit yyyyMMdd numbers and compared with Transactions_Date. Only tunes
				// linked through accounts to transactions with a non-empty short message in that
				// window are selected.
				calendar.add(Calendar.MONTH, -MONTHS_COUNT);
				
				//Изменения в этом запросе проверять в CountrySMSTunes
				String sql = ""
						+ "SELECT S.SMSTunes_ID, "
						+ " 		S.SMSTunes_Name, "
						+ " 		S.SMSTunes_IncomeWords,   "
						+ " 		 "
						+ " 		S.SMSTunes_OutcomeWords,  "
						+ " 		 "
						+ " 		S.SMSTunes_FailWords,  "
						+ "  "
						+ " 		S.SMSTunes_TransferWords, "
						+ " 		 "
						+ " 		S.SMSTunes_NoBalanceWords, "
						+ "  "
						+ " 		S.SMSTunes_OnlyBalanceWords, "
						+ "  "
						+ " 		S.SMSTunes_DecimalSeparator, "
						+ "  "
						+ " 		S.SMSTunes_DigitGroupsSeparators,  "
						+ " 		S.SMSTunes_ValuePosition, "
						+ " 		 "
						+ " 		S.SMSTunes_BalancePosition,"
						+ "			S.SMSTunes_IsBalanceComplex, "
						+ " 		S.SMSTunes_CurrencyMayBeOmitted, "
						+ " 		S.SMSTunes_CurrencyLeftAligned, "
						+ " 		S.SMSTunes_Sources, "
						+ " 		S.SMSTunes_ExternID,"
						+ "			 "
						+ " 		S.SMSTunes_ExternVersion"
						+ "		 FROM SMSTunes S "
						+ " WHERE "
						+ "		S.SMSTunes_ID IN "
						+ "			(\n"
						+ "			SELECT A.SMSTunes_ID "
						+ "  	  FROM Transactions T"
						+ "     	JOIN Accounts A "
						+ "				ON (A.Accounts_ID = T.Accounts_ID)\n"
						+ " 		WHERE T.Transactions_ShortMessage IS NOT NULL "
						+ "		       AND T.Transactions_ShortMessage <> ''\n"
						//Только операции за последние MONTHS_COUNT месяцев
						+ "			   AND T.Transactions_Date BETWEEN " + sdf.format(calendar.getTimeInMillis()) + " AND " + sdf.format(date.getTime())
						+ "            \n)";
				return sql;
			}

		});
		
		//Все остальные поля заполняются автоматически.		
		tunes.setObjectMappingListener(new BZObjectMappingListener() {
			
			@Override
			public void onMapNested(BZObject object, DatabaseHelper dbHelper, String joinedName, BZObject joinedObject, long joinedID, boolean isNested) {				
			}
			
			@Override
			public void onMap(BZObject object, Cursor cursor, DatabaseHelper dbHelper, boolean isNested) {
				// Standard fields are filled from the row first, because fillAddresses builds its
				// query from getID and needs the ID already set.
				object.setAsObjectFromResultSet(cursor, dbHelper, isNested);
				//Получаем адреса по этому шаблону sms
				((ShareableSMSTune)object).fillAddresses(dbHelper);
			}
		});
		
		return tunes;
	}
	
	//Ищем шаблон соответствующий списку адресов
	public ShareableSMSTune findByAddresses(ArrayList<String> addresses){
		ShareableSMSTune tuneAnswer = null;
		// Returns the first tune that shares at least one address with the list, or null when none
		// does or the list is null.
		for(BZObject object: getObjects().getObjects()){
			ShareableSMSTune tune = (ShareableSMSTune)object;
			if (tune.isAddressesEqual(addresses)) {
				tuneAnswer = tune;
				break;
			}
		}
		return tuneAnswer;
	}
	
	//Загрузка обновлённых шаблонов, запись в базу и в локальный файл
	public static void update(Context context) {
		//читаем данные из интернета
		CountrySMSTunes loadedTunes = CountrySMSTunes.loadFromWebAddress(CountrySMSTunes.SHAREABLE_SHARE_ADDRESS,
				CountrySMSTunes.SHAREABLE_FILENAME);

		// A null result from the web load leaves the database and the local file untouched.
		if (loadedTunes != null) {
			//Проверка на обновление
			CountrySMSTunes newTunes = new CountrySMSTunes();
			// synchronize fills newTunes with the server tunes to apply; the two other new
			// collections are passed too but are not read afterwards.
			loadedTunes.synchronize(context, newTunes, new CountrySMSTunes(), new CountrySMSTunes());
			if (newTunes.getCount() > 0) {
				// Marks every child checked, so the checked-only steps below, saveChecked and
				// prepareForBackup(true), cover all of them.
				newTunes.setChidrenChecked(true);
				DatabaseHelper DBH = new DatabaseHelper(context);
				//Пишем в базу сведения
				ShareableSMSTunes tunes = newTunes.convertToShareableSMSTunes(true, false);
				//бэкап после сохранения.
				tunes.saveChecked(DBH);
				// After saving, each checked tune calls copyFrom with its matched local tune
				// before it is written to the file.
				tunes.prepareForBackup(true);
				// Tunes already stored in the local file are read back and passed to addUnique, so
				// the rewritten file can keep earlier entries as well as the new ones.
				CountrySMSTunes phoneTunes = CountrySMSTunes.loadFromFile(context.getFilesDir(), CountrySMSTunes.SHAREABLE_FILENAME);
				if (phoneTunes != null) {
					tunes.addUnique(phoneTunes.convertToShareableSMSTunes(false,  false));
				}
				tunes.saveToXMLFile(context.getFilesDir(), CountrySMSTunes.SHAREABLE_FILENAME);
				DBH.close();
			}
		}
	}

	//Уведомление о наличии настроек
	public static void checkUpdatesAndNotify(Context context) {
		//читаем данные из интернета
		CountrySMSTunes loadedTunes = CountrySMSTunes.loadFromWebAddress(CountrySMSTunes.SHAREABLE_SHARE_ADDRESS,
				CountrySMSTunes.SHAREABLE_FILENAME);
		
		// Uses the same load and synchronize steps as update, but saves nothing; only a non-empty
		// newTunes leads to a notification.
		if (loadedTunes != null) {
			//Проверка на обновление
			CountrySMSTunes newTunes = new CountrySMSTunes();
			loadedTunes.synchronize(context, newTunes, new CountrySMSTunes(), new CountrySMSTunes());
			if (newTunes.getCount() > 0) {
				//общее уведомление
				String text =  newTunes.getChildrenNames(100, false, ", ");
				String ticketText = String.format(context.getString(R.string.notify_smstunes_import_updates_available), (newTunes.getChildrenCount()));

				// Tapping the notification opens the reference list activity, and the className
				// extra sets it to edit SMSTunes objects.
				Intent notificationIntent = new Intent(context, RangedReferenceActivity.class);
				//Устанавливаем тип редактируемых объектов
				notificationIntent.putExtra("className", SMSTunes.class.getName());
				PendingIntent intent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notificationIntent = new Intent(context, ShareableSMSTunesUpdater.class);
				// The apply action starts ShareableSMSTunesUpdater, which runs update and then
				// hides this notification.
				PendingIntent intentService = PendingIntent.getService(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_action_action_done_all_dark, context.getText(R.string.menu_apply), intentService).build();

				//Уведомление о доступном обновлении оценкой
				NotificationCompat.Action actionForEstimate = null;
				String appPackageName = context.getPackageName();
				Intent goToMarket = BZMarkets.getMarketIntent(context, appPackageName);
				// The rating action is added only when BZMarkets returns a market intent;
				// otherwise null is passed as the second action.
				if (goToMarket != null) {
					PendingIntent intentMarket = PendingIntent.getActivity(context, 1, goToMarket, PendingIntent.FLAG_UPDATE_CURRENT);

					actionForEstimate = new NotificationCompat.Action.Builder(R.drawable.ic_action_star_border_dark,
							context.getText(R.string.dialog_changes_positive_button), intentMarket).build();
				}

				//пишем пользователю
				BZNotifications.show(context, BZNotifications.NOTIFY_SMSTUNES_UPDATED, ticketText, text, 
						R.drawable.ic_stat_cloud_download, intent, true, action, actionForEstimate, BZNotifications.NOTIFY_SMSTUNES_UPDATED);
			}
		}
	}
}
