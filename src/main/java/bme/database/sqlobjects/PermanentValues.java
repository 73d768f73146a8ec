/*
 * Fills the PermanentValues table with the dates on which a recurring template should produce
 * transactions; the PermanentTransactions triggers read these rows and then empty the table. One
 * generate overload writes through a ContentResolver and supports week days. The other writes
 * directly to an SQLiteDatabase and steps only by days and months.
 */
package bme.database.sqlobjects;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import biz.velrilix.budgetlib.DatabaseProvider;

import bme.database.sqlbase.BZObjects;
import bme.database.virtualobjects.WeekDay;

import java.util.ArrayList;
import java.util.Calendar;

public class PermanentValues extends BZObjects {

    public PermanentValues() {
        super();
        setTableName("PermanentValues");
    }

    @Override
    public String getCreateTableQuery() {
        // The UID column is declared without a type; date and time default to the current local
        // time.
        return "CREATE TABLE `"+mTableName+"`"+
            "("+mTableName+"_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
            mTableName+"_UID, "+
            mTableName+"_Date  INTEGER NOT NULL DEFAULT (strftime('%Y%m%d','now', 'localtime')) , "+
            mTableName+"_Time  INTEGER NOT NULL DEFAULT (strftime('%H%M%S','now', 'localtime'))   "+
            ")";
    }

    /**
     * Walks day by day from startDate and saves a row on each listed week day, stopping at the
     * next first day of the week or at endDate. Week-day IDs are compared as Calendar.DAY_OF_WEEK
     * values. It advances startDate itself, so the caller's Calendar ends at the start of the next
     * week. For example, with Monday as the first day, a Wednesday start and Wednesday and Friday
     * listed, it saves two rows and stops on Monday. The do-while checks the start day even when
     * it is the first day of the week.
     */
    private void generateOnWeekDays(
        ContentResolver cr,
        Calendar startDate,
        Calendar endDate,
        ArrayList<Long> permanentTypeWeekdays
    ) {
        int curDayOfWeek = startDate.get(Calendar.DAY_OF_WEEK);
        int firstDay = startDate.getFirstDayOfWeek();
        do {

            if(permanentTypeWeekdays.contains((long)curDayOfWeek))
                new PermanentValue(1, startDate).save(cr);

            startDate.add(Calendar.DATE, 1);
            curDayOfWeek = startDate.get(Calendar.DAY_OF_WEEK);

        } while(curDayOfWeek!=firstDay && startDate.before(endDate) );



    }

    public void generate(
        ContentResolver cr,
        Calendar startDate,
        Calendar endDate,
        int daysDelta,
        WeekDay permanentTypeWeekday,
        int monthsDelta
    ) {
        cr.delete(
            Uri.withAppendedPath(DatabaseProvider.getContentUri(),mTableName),
            "",
            null
        );

        Calendar curDateTime;
        // The start is cloned so the caller's startDate is not moved by the loop.
        curDateTime = (Calendar) startDate.clone();
        // endDate is pushed to the last millisecond of its day so that an occurrence on the end
        // date itself still passes before(); this changes the caller's endDate.
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 999);

        ArrayList<Long> weekDays = permanentTypeWeekday.getIDsAsArrayList();

        while ( curDateTime.before(endDate) ) {

            if(weekDays.size()>0) {
                generateOnWeekDays(cr, curDateTime, endDate, weekDays );

                // generateOnWeekDays has already reached the next week. Skipping daysDelta/7 - 1
                // more weeks (none below 14) gives a period of daysDelta/7 weeks, at least one;
                // for example, 14 skips one week.
                curDateTime.add(Calendar.WEEK_OF_YEAR, Math.max((daysDelta/7)-1, 0));
            } else {
                new PermanentValue(1, curDateTime).save(cr);
                // The month is added before the days: from March 1 with months 1 and days 15 the
                // next date is April 16.
                curDateTime.add(Calendar.MONTH, monthsDelta);
                curDateTime.add(Calendar.DATE, daysDelta);
            }

            // With no positive step the date would never pass endDate, so exactly one row is
            // written and the loop stops.
            if( monthsDelta <= 0 && daysDelta <= 0 ) break;
        }
    }

    /**
     * Same stepping as the week-day-free branch of the other overload, but written through the
     * given database rather than a ContentResolver.
     */
    public void generate(
        SQLiteDatabase db,
        Calendar startDate,
        Calendar endDate,
        int daysDelta,
        int monthsDelta
    ) {
        db.delete(
                "PermanentValues",
                "",
                null
        );

        Calendar curDateTime;
        curDateTime = (Calendar) startDate.clone();
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 999);

        while ( curDateTime.before(endDate) ) {

            new PermanentValue(1, curDateTime).save(db);
            curDateTime.add(Calendar.MONTH, monthsDelta);
            curDateTime.add(Calendar.DATE, daysDelta);

            if( monthsDelta <= 0 && daysDelta <= 0 ) break;
        }
    }
}
