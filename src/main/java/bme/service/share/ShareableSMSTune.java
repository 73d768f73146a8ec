/*
 * Extends an SMS tune with the sender addresses and country codes carried in the shared XML, and
 * with a link to the matching local tune. fillAddresses gathers addresses from device messages
 * whose bodies match recent transaction texts, and synchronize then finds the local counterpart by
 * extern ID or by a shared address. Before any insert or update, joinWithLocalSMSTune rewrites the
 * ID and merges keyword lists, so an external tune lands on the local row it matched.
 */
package bme.service.share;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bme.database.adapters.DatabaseHelper;
import bme.database.contentobjects.ShortMessage;
import bme.database.contentobjects.ShortMessages;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.SMSTunes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.ElementList;

public class ShareableSMSTune extends SMSTune{
	
	/**
	 * Optional, non-inline XML lists, so entries that lack them still deserialize.
	 */
	@ElementList(required=false, inline=false)
	private ArrayList<String> mAddresses;

	@ElementList(required=false, inline=false)
	private ArrayList<String> mCountryCodes;
		
	/**
	 * Set by synchronize or setExtern; joinWithLocalSMSTune changes the ID or keywords only when
	 * this is true.
	 */
	private boolean mIsExtern;
	private SMSTune mLocalSMSTune;
	
	//Получение адресов для каждого
	private boolean fillAddresses(ShortMessages mes){
		for (BZObject object:mes.getObjects()){
			ShortMessage message = (ShortMessage) object;
			if (!mAddresses.contains(message.getAddress())) {
				mAddresses.add(message.getAddress());
			}
		}
		// True when the body lookup found any message; only such lookups count toward the limit in
		// the caller.
		return mes.getCount() > 0;
	}
	
	//Получение адресов
	public void fillAddresses(DatabaseHelper dbHelper){
		if (mAddresses == null){
			mAddresses = new ArrayList<String>();
		}
		else{
			mAddresses.clear();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -6);				

		
		ShortMessages mes = new ShortMessages();
		mes.setAddSections(false);
		
		String sql = " SELECT T.Transactions_ShortMessage "
						+ "  FROM Transactions T "
						+ "  	JOIN Accounts A "
						+ " 		ON A.Accounts_ID = T.Accounts_ID "
						+ "	 WHERE A.SMSTunes_ID = " + getID()
						+ " 	AND T.Transactions_ShortMessage <> ''"
						+ "		AND T.Transactions_Date BETWEEN " + sdf.format(calendar.getTimeInMillis()) + " AND " + sdf.format(date.getTime())
						+ " ORDER BY T.Transactions_Time DESC";
		Cursor cursor = getCursor(dbHelper, sql, new String[]{});
		if (cursor != null && cursor.moveToFirst()){
			//Ограничиваем количество сообщений, по которым найдены адреса
			int count = 0;
			do{
				String text = cursor.getString(0);
				// Each transaction text must match a message body exactly, and mes is queried
				// again for every text.
				mes.getObjects(dbHelper, "body = ?", new String[]{text});
				if (fillAddresses(mes)){
					count++;
				}
			}while (count <= 10 && cursor.moveToNext());
		}
		if (cursor != null){
			cursor.close();
		}
		//Закрываем БД после загрузки всех объектов
		closeDatabase(dbHelper);
		
	}
	
	public ArrayList<String> getCountryCodes() {
		return mCountryCodes;
	}

	public void synchronize(ShareablePackageSMSTunes packageTunes, DatabaseHelper dbHelper, SMSTunes localTunes) {
		// A local row whose SMSTunes_ExternID equals this tune's ID wins. Address overlap is tried
		// only when no such row is found and no local tune was set by an earlier call.
		localTunes.getSimpleObjects(dbHelper, "SMSTunes_ExternID = " + getID());
		if (localTunes.getCount() > 0) {
			mLocalSMSTune = (SMSTune)localTunes.getObject(0);
		}
		if (mLocalSMSTune == null){
			mLocalSMSTune = packageTunes.findByAddresses(mAddresses);
		}
		mIsExtern = true;
	}

	@Override
	protected void beforeInsertORUpdate(SQLiteDatabase db, ArrayList<String> excludeFields){
		joinWithLocalSMSTune();
		
	}

	@Override
	protected void beforeInsertORUpdate(DatabaseHelper dbHelper, ContentResolver contentResolver, ArrayList<String> excludeFields){
		joinWithLocalSMSTune();
	}

	private String joinKeywords(String caption, String value){
		BZKeywords keys = new BZKeywords();
		keys.addCommaList(caption);
		keys.addCommaList(value);
		// Both comma lists go into one BZKeywords, and its getMinimum result becomes the field's
		// value.
		return keys.getMinimum();
	}
	
	public void setExtern(boolean iscome){
		mIsExtern = iscome;
	}
	
	public void joinWithLocalSMSTune(){
		//Если сведения получены извне
		if (mIsExtern){
			// An external tune with no extern ID takes its own ID as the extern ID before that ID
			// is replaced below.
			if (getExternID() <= 0){
				setExternID(getID());
			}
			//Если не нашло внутри
			if (mLocalSMSTune == null){
				setID(-1);
			}
			else
			{
				// Keywords are merged only when the ID actually changes; if the local tune already
				// has this ID, the incoming fields are left unmerged.
				if (getID() != mLocalSMSTune.getID()){
					setID(mLocalSMSTune.getID());
	
					setIncomeWords(joinKeywords(mLocalSMSTune.getIncomeWords(), getIncomeWords()));
					setOutcomeWords(joinKeywords(mLocalSMSTune.getOutcomeWords(), getOutcomeWords()));
					setFailWords(joinKeywords(mLocalSMSTune.getFailWords(), getFailWords()));
					setTransferWords(joinKeywords(mLocalSMSTune.getTransferWords(), getTransferWords()));
					setNoBalanceWords(joinKeywords(mLocalSMSTune.getNoBalanceWords(), getNoBalanceWords()));
					setOnlyBalanceWords(joinKeywords(mLocalSMSTune.getOnlyBalanceWords(), getOnlyBalanceWords()));
					
					//Пока не нашел лучшего способа как объединить.
					setSources(joinKeywords(mLocalSMSTune.getSources(), getSources()));
				}
			}
		}
	}
	
	public boolean isAddressesEqual(ArrayList<String> addresses){
		boolean result = false;
		if (mAddresses != null && addresses != null){
			for (String address: addresses){
				// One shared address is enough for a true result; the loop keeps going after a
				// match, but the result never goes back to false.
				if (mAddresses.contains(address)){
					result = true;
				}
			}
		}
		return result;
	}
	

	public SMSTune getLocalSMSTune(){
		return mLocalSMSTune;
	}
	
	//Необходимо ли обновление
	public boolean isUpdated(){
		// Needs a local match and a strictly higher server ExternVersion, so equal versions mean
		// no update.
		return mLocalSMSTune != null && getExternVersion() > mLocalSMSTune.getExternVersion();
	}
	
	public void prepareForBackup(){
		copyFrom(mLocalSMSTune, BZNamedObject.class);
	}
	
}
