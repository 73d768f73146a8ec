/*
 * Gives each built-in event type a fixed numeric id and a localized name, with no database table
 * behind them. A lazily built static map links each id to a string resource. getName and the
 * comma-list addRow read names from that map. getCursor turns the whole map into a two-column
 * MatrixCursor that the base class loads like query results. afterSelect then calls sortByName on
 * the loaded objects.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class EventTypes extends BZVirualNamedObjects
{
	/**
	 * Id 2 has no constant here, so it has no entry in mNames and getName returns "" for it.
	 */
	public static long EVENTTYPE_NOTIFICATION = 1;
	public static long EVENTTYPE_CLOUD = 3;
	public static long EVENTTYPE_ALARM = 4;
	public static long EVENTTYPE_EXCHANGE = 5;
	public static long EVENTTYPE_PAYMENT_ALERT = 6;   
    public static long EVENTTYPE_CSV = 7;
    public static long EVENTTYPE_OFX = 8;
    public static long EVENTTYPE_TRUNCATE_LOG = 9;
    public static long EVENTTYPE_CHECK_TUNES_UPDATES = 10;
    public static long EVENTTYPE_APPWIDGET = 11;
    public static long EVENTTYPE_RATES_READER = 12;
    public static long EVENTTYPE_EXCEPTION = 13;
    public static long EVENTTYPE_MEDIA = 14;
    public static long EVENTTYPE_BACKUP = 15;
    public static long EVENTTYPE_REPORT_REMINDERS = 16;
    public static long EVENTTYPE_APPLICATION = 17;
	
    /**
     * Built on the first call to initialize and then reused by every later lookup; each value is a
     * string resource id.
     */
    private static HashMap<Long, Integer> mNames = null;
	
	/**
	 * The map is filled only while mNames is null, so each call after the first returns at once.
	 */
	private static void initialize()
	{
		if(mNames == null)
		{
			mNames = new HashMap<Long, Integer>();
			mNames.put(EVENTTYPE_NOTIFICATION, R.string.eventtype_notification);
			mNames.put(EVENTTYPE_CLOUD, R.string.eventtype_cloud);
			mNames.put(EVENTTYPE_ALARM, R.string.eventtype_alarm);
			mNames.put(EVENTTYPE_EXCHANGE, R.string.eventtype_exchange);
			mNames.put(EVENTTYPE_PAYMENT_ALERT, R.string.eventtype_payment_alert);
			mNames.put(EVENTTYPE_CSV, R.string.eventtype_csv);
			mNames.put(EVENTTYPE_OFX, R.string.eventtype_ofx);
			mNames.put(EVENTTYPE_TRUNCATE_LOG, R.string.eventtype_truncate_log);
			mNames.put(EVENTTYPE_CHECK_TUNES_UPDATES, R.string.eventtype_check_tunes_updates);
			mNames.put(EVENTTYPE_APPWIDGET, R.string.eventtype_appwidget);
			mNames.put(EVENTTYPE_RATES_READER, R.string.eventtype_rates_reader);			
			mNames.put(EVENTTYPE_EXCEPTION, R.string.eventtype_exception);
			mNames.put(EVENTTYPE_MEDIA, R.string.eventtype_media);
			mNames.put(EVENTTYPE_BACKUP, R.string.eventtype_backup);
			mNames.put(EVENTTYPE_REPORT_REMINDERS, R.string.eventtype_report_reminders);
			mNames.put(EVENTTYPE_APPLICATION, R.string.eventtype_application);
		}
	}

	/**
	 * Ids missing from the map give "" instead of a resource lookup. For example, 4 maps to the
	 * alarm name and 2 gives "".
	 */
	public static String getName(Context context, long iEventType)
	{
		initialize();
		Integer nStringID = mNames.get(iEventType);
		return nStringID == null ? "" : context.getString(nStringID);
	}

	/**
	 * Writes one row in the column order getCursor declares: id first, then the resolved name.
	 */
	public static void addRow(Context context, MatrixCursor cur, long id, int nStringID)
	{
		Object[]temp = new Object[2];
		temp[0] = id;
		temp[1] = context.getString(nStringID);
		cur.addRow(temp);
	}

	/**
	 * Every comma-separated piece goes through Long.parseLong, so a non-numeric piece or one with
	 * spaces, such as " 12", throws NumberFormatException. For "4,0,12", 0 is skipped by the id >
	 * 0 test, leaving rows (4, alarm name) and (12, rates-reader name). A positive id with no map
	 * entry still gets a row, with "" as its name.
	 */
	public static void addRow(Context context, MatrixCursor cur, String sIDEventType)
	{
		String[] values = sIDEventType.split(",");
		for(final String value : values)
		{
			long id = Long.parseLong(value);
			if(id > 0)
			{
				final String name = getName(context, id);
				final Object[]temp = new Object[2];
				temp[0] = id;
				temp[1] = name;
				cur.addRow(temp);
			}
		}
	}

	/**
	 * Both query and whereValues are ignored, so every mapped event type is always returned.
	 */
	@Override 
	protected Cursor getCursor(DatabaseHelper db, String query, String[] whereValues)
	{
        final String[] columns = new String[] { "EventTypes_ID", "EventTypes_Name" };
		final Context context = db.getContext();
		final MatrixCursor cur = new MatrixCursor(columns);

		initialize();
		// HashMap iteration order is unspecified, so the rows come out in no fixed order until
		// afterSelect runs sortByName.
		for(final Map.Entry<Long, Integer> entry : mNames.entrySet())
			addRow(context, cur, entry.getKey(), entry.getValue());
		return cur;
	}
	
	public EventTypes()
	{
		setTableName("EventTypes");
	}

	/**
	 * getCursor opens no database handle and only reads the context, so there is nothing to close.
	 */
	@Override
	protected void closeDatabase(DatabaseHelper db)
	{
	}

	@Override
	protected String getSelectQuery(DatabaseHelper db, BZEditable owner_object, String queryName, String conditionSQLWhere)
	{
		// getCursor ignores its query argument, so this text does not change which rows are
		// returned.
		return "SELECT * from EventTypes";
	}

	@Override
	protected String getTableAliasForField(String field)
	{
		return "";
	}

	@Override
	protected void afterSelect(DatabaseHelper db, BZEditable owner_object, String queryName, String condition, 
        String[] whereValues, Boolean ignoreCache, ArrayList<BZObject> newObjects,
        Hashtable<Long, BZObject> previousObjects)
	{
		sortByName();
	}

	@Override
	public int getTitleId()
	{
		return R.string.bz_report_groups;
	}
}
