/*
 * Represents one captured app notification: its body as the name, its post time, a numeric source
 * and the app package that posted it, stored in AppNotifications. write resolves or creates the
 * package by name, then saves the notification unless the same body already exists within 12 hours
 * of the post time. When rows are loaded, column positions are cached once and time and address
 * are read into the fields. The section ID becomes the start of the post day, so lists group
 * notifications by day under a formatted date heading.
 */
package bme.database.sqlobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.AppNotificationIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.sqlbase.BZNamedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class AppNotification extends BZNamedObject {

    private Date mDateTime;
    private int mSource;
    private AppPackage mAppPackage;
    /**
     * Read from the "address" column, which the single-row query in getSelectQuery fills with an
     * empty string. getFlexLongName and getFirstLetterOfName call methods on it, so it must not be
     * null there.
     */
    private String mAddress;

    /**
     * Defaults to the current time and an empty AppPackage, so mDateTime is never null after this
     * constructor.
     */
    public AppNotification() {
        super();
        setTableName("AppNotifications");
        mDateTime = new Date();
        mAppPackage = new AppPackage();
    }

    /**
     * The body becomes the name, and the package is used as passed, without a lookup.
     */
    public AppNotification(String pBody, long pPostTime, int pSource, AppPackage pAppPackage) {
        super(pBody);
        setTableName("AppNotifications");
        mDateTime = new Date(pPostTime);
        mSource = pSource;
        mAppPackage = pAppPackage;
    }

    public static void write(DatabaseHelper pDatabaseHelper, String pBody, long pPostTime, int pSource, String pPackageName) {
        AppPackage lAppPackage = new AppPackage();
        lAppPackage.findByName(pDatabaseHelper, pPackageName);
        // An ID of zero or less is taken as no package with that name, so a new one is saved
        // before it is attached.
        if (lAppPackage.getID() <= 0) {
            lAppPackage.setName(pPackageName);
            lAppPackage.save(pDatabaseHelper);
        }

        AppNotification lSMS = new AppNotification(pBody, pPostTime, pSource, lAppPackage);

        // The window is 12 hours either side, 43,200,000 ms, and BETWEEN includes both ends. A
        // post time of 100,000,000 checks 56,800,000 to 143,200,000, and the product fits in an
        // int.
        boolean isFound = lSMS.appNotificationExists(pDatabaseHelper, pBody, pPostTime - (12 * 3600 * 1000), pPostTime + (12 * 3600 * 1000));

        if (!isFound) {
            lSMS.save(pDatabaseHelper);
        }
    }

    /**
     * Deletes AppPackages rows whose name field equals the given package name, passed as a bound
     * argument rather than inside the SQL. Any exception is printed and not rethrown.
     */
    public static void delete(Context pContext, String lAppPackageName) {

        AppPackage lAppPackage = new AppPackage();
        try {
            Uri lDeleteUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), lAppPackage.getTableName());
            pContext.getContentResolver().delete(lDeleteUri, lAppPackage.getNameFieldName() + "  = ?", new String[]{lAppPackageName});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> pFieldsMap) {
        super.initDBFieldsMap(pFieldsMap);

        pFieldsMap.put("mDateTime", "AppNotifications_TimeInMillis");
        pFieldsMap.put("mSource", "AppNotifications_Source");
        pFieldsMap.put("mAppPackage", "AppPackages_ID");
        pFieldsMap.put("mAddress", "address");

    }

    @Override
    protected void initFields(Context pContext, String activity, LinkedHashMap<String, String> result) {

        // The map is cleared first, so only the "edit" activity gets fields and any other activity
        // leaves it empty.
        result.clear();
        if (activity.equals("edit")) {
            result.put("mDateTime", pContext.getString(R.string.datetime));
            result.put("mAppPackage", pContext.getString(R.string.bz_app_package));
            result.put("mName", pContext.getString(R.string.name));
        }
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new AppNotificationIndexes();
    }

    public void setCacheForColumnsIndexes(Cursor pCursor, BZCursorColumnsIndexes pIndexes) {
        super.setCacheForColumnsIndexes(pCursor, pIndexes);
        // Positions are resolved only while the indexes object is uninitialized. Section ID and
        // section name both point at the time column, and getColumnIndex gives -1 for a missing
        // column.
        if (!pIndexes.getInitialized()) {
            AppNotificationIndexes lNotificationIndexes = (AppNotificationIndexes) pIndexes;
            lNotificationIndexes.Time = pCursor.getColumnIndex("AppNotifications_TimeInMillis");
            lNotificationIndexes.Source = pCursor.getColumnIndex("AppNotifications_Source");
            lNotificationIndexes.Address = pCursor.getColumnIndex("address");
            lNotificationIndexes.SectionId = pCursor.getColumnIndex("AppNotifications_TimeInMillis");
            lNotificationIndexes.SectionName = pCursor.getColumnIndex("AppNotifications_TimeInMillis");
        }
    }

    @Override
    protected void getContentValues(ContentValues values) {
        super.getContentValues(values);
        values.put("AppNotifications_TimeInMillis", mDateTime.getTime());
    }

    @Override
    protected void getContentValues(ContentValues values, ArrayList<String> pFieldsNames) {
        super.getContentValues(values, pFieldsNames);
        // The time is written only when mDateTime is in the changed field list or all fields are
        // marked modified.
        if (pFieldsNames.indexOf("mDateTime") != -1 || this.isAllFieldsModified()) {
            values.put("AppNotifications_TimeInMillis", mDateTime.getTime());
        }
    }

    @Override
    protected String getSelectQuery(long pObjectID) {

        String lSQLQuery = null;

        // Returns null when no table name is set. The address column is a constant empty string,
        // so the cursor always carries it.
        if (!mTableName.isEmpty()) {
            String lTableAbriviationName = "AN";
            lSQLQuery = "SELECT " + lTableAbriviationName + ".AppNotifications_ID, "
                    + "      " + lTableAbriviationName + ".AppNotifications_Name,"
                    + "\t\t" + lTableAbriviationName + ".AppNotifications_TimeInMillis,"
                    + "\t\t" + lTableAbriviationName + ".AppNotifications_Source,"
                    + "\t\t" + lTableAbriviationName + ".AppPackages_ID,"
                    + "\t\t" + "'' AS address"
                    + "  FROM AppNotifications " + lTableAbriviationName
                    + " WHERE " + lTableAbriviationName + ".AppNotifications_ID = " + pObjectID;
        }

        return lSQLQuery;
    }

    public boolean appNotificationExists(DatabaseHelper pDatabaseHelper, String pBody, long pTimeFrom, long pTimeTo) {
        boolean lIsFound = false;

        // quotes are doubled to keep the body inside the SQL literal
        String lBody = pBody == null ? null : pBody.replace("'", "''");

        String lTableAbriviationName = "AN";
        String lSQLQuery = " SELECT " + lTableAbriviationName + ".AppNotifications_ID"
                + "   FROM AppNotifications " + lTableAbriviationName
                + "   WHERE " + lTableAbriviationName + ".AppNotifications_Name = '" + lBody + "'"
                + "    AND " + lTableAbriviationName + ".AppNotifications_TimeInMillis BETWEEN " + pTimeFrom + " AND " + pTimeTo;

        Cursor SMSCursor = this.getCursor(pDatabaseHelper, lSQLQuery, new String[]{});
        // The cursor and database are closed only when a cursor came back, and a null cursor
        // counts as not found.
        if (SMSCursor != null) {
            lIsFound = SMSCursor.moveToFirst();
            SMSCursor.close();
            this.closeDatabase(pDatabaseHelper);
        }
        return lIsFound;
    }

    public String getDateTime(Context pContext) {
        // Formats date, time, year and abbreviated weekday with a numeric date in the device
        // locale, or returns an empty string when the time is null.
        return mDateTime != null ? DateUtils.formatDateTime(pContext, mDateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE) : "";
    }

    @Override
    public void setObjectFromResultSet(Cursor classCursor, DatabaseHelper pDatabaseHelper, Boolean isNested) {

        // Nested loads are handled by the base class. Otherwise the named fields are read first,
        // then time and address.
        if (isNested) {
            super.setObjectFromResultSet(classCursor, pDatabaseHelper, isNested);
        } else {
            setAsNamedObjectFromResultSet(classCursor, pDatabaseHelper);

            AppNotificationIndexes lNotificationIndexes = (AppNotificationIndexes) this.getCursorColumnsIndexes();

            // An index of 0 is treated like a missing column (-1), so the time and address columns
            // must not come first in the select list.
            if (lNotificationIndexes.Time > 0) {
                long lTimeInMillis = classCursor.getLong(lNotificationIndexes.Time);
                mDateTime.setTime(lTimeInMillis);
            }
            if (lNotificationIndexes.Address > 0) {
                mAddress = classCursor.getString(lNotificationIndexes.Address);
            }
        }

    }

    public int getSource() {
        return mSource;
    }

    public void setSource(int pSource) {
        mSource = pSource;
    }

    public Date getDate() {
        return mDateTime;
    }

    public AppPackage getAppPackage() {
        return mAppPackage;
    }

    public void setAppPackage(AppPackage pAppPackage) {
        mAppPackage = pAppPackage;
    }


    public String getAddress() {
        return mAddress;
    }

    @Override
    public String getFlexLongName(Context pContext) {
        // Yields "date, address" from getDateTime and mAddress.
        return getDateTime(pContext).concat(", ").concat(getAddress());
    }

    @Override
    public String getFirstLetterOfName(Context pContext, String pNameOfSection) {
        String lString = getAddress();
        String lFirstChars = lString;
        // Only strings longer than one character are cut, so "Bank" gives "B", while a
        // one-character or empty address is returned whole.
        if (lString.length() > 1) {
            lFirstChars = lString.substring(0, 1);
        }

        return lFirstChars;
    }

    @Override
    protected String getFlexSummary(Context pContext, FlexibleAdapter pFlexAdapter) {
        return this.getName();
    }

    @Override
    protected void setSectionFromResultSet(Cursor classCursor) {
        // The base class fills the section ID from the time column chosen in
        // setCacheForColumnsIndexes. The steps below make a 15:42 post and a 09:10 post of the
        // same day share one section.
        super.setSectionFromResultSet(classCursor);
        // Truncates to the start of the local day in the device time zone.
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.setTimeInMillis(getSectionId());
        lCalendar.set(Calendar.HOUR_OF_DAY, 0);
        lCalendar.set(Calendar.MINUTE, 0);
        lCalendar.set(Calendar.SECOND, 0);
        lCalendar.set(Calendar.MILLISECOND, 0);
        setSectionId(lCalendar.getTimeInMillis());
    }


    @Override
    public String getSectionName(Context pContext) {
        // The section ID is already a day start, so only date, year and abbreviated weekday are
        // shown, without a time.
        long lMillisInDayFormula = getSectionId();
        return DateUtils.formatDateTime(pContext, lMillisInDayFormula, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }


    @Override
    public int getTypeTitleId() {
        return R.string.bz_app_notification;
    }
}
