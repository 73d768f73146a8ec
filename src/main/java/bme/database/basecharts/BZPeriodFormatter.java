/*
 * Splits a reporting period into numbered date ranges and writes them as an SQL subquery to join
 * transactions against, keeping the same ranges in memory for chart labels and colours.
 * getPeriodicalJoin resolves the period from the filters or from transaction time extremes, then
 * calls generateJoin to cut it into days, weeks, months, quarters, half-years or years.
 * getTransactionsJoin instead makes one range per transaction row. Both rebuild the shared mRanges
 * map keyed by RangeID, and the naming, colour and range-string getters read whatever the last
 * join build left there. Times are written as yyyyMMddHHmmss numbers.
 */
package bme.database.basecharts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.SparseArray;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;

import bme.database.colors.MaterialColors;
import bme.database.filter.BZFilters;
import bme.ui.view.BZAppColors;
import bme.utils.datetime.BZCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BZPeriodFormatter {
    /**
     * One range of the report; its start is always a fresh Calendar, so later changes to the
     * caller's calendar do not move it.
     */
    public class BZRange {
        private Calendar mStart;
        private Calendar mEnd;

        BZRange(Date date) {
            mStart = Calendar.getInstance();
            mStart.setTime(date);
        }

        BZRange(Calendar calendar) {
            mStart = (Calendar)calendar.clone();
        }

        /**
         * Keeps a clone moved to 23:59:59.999 of that day, so the range covers its whole end day
         * inclusively.
         */
        public void setEnd(Calendar calendar) {
            mEnd = (Calendar)calendar.clone();
            mEnd.set(Calendar.HOUR_OF_DAY, 23);
            mEnd.set(Calendar.MINUTE, 59);
            mEnd.set(Calendar.SECOND, 59);
            mEnd.set(Calendar.MILLISECOND, 999);
        }

        public Calendar getStart() {
            return mStart;
        }

        /**
         * Ranges built by getTransactionsJoin never get an end, so they report their start as
         * their end too.
         */
        public Calendar getEnd() {
            return mEnd == null ? mStart : mEnd;
        }
    }

    /**
     * Fixed US-locale pattern, so the timestamps written into SQL and parsed from the cursor take
     * one form regardless of device locale.
     */
    private SimpleDateFormat mDayTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    /**
     * Keyed by RangeID, which starts at 1 in generated joins; each join builder clears and refills
     * it.
     */
    private SparseArray<BZRange> mRanges = new SparseArray<>();

    public BZPeriodFormatter() {
    }

    public BZRange getRange(int index) {
        return mRanges.get(index);
    }

    /**
     * An index with no range falls back to the current month's start, and below to its end, rather
     * than null.
     */
    public Calendar getStartDateOfRange(int index, int mode) {
        BZRange range = mRanges.get(index);
        if (range == null) return BZCalendar.getStartOfCurrentMonth();
        return range.getStart();
    }

    public Calendar getEndDateOfRange(int index, int mode) {
        BZRange range = mRanges.get(index);
        if (range == null) return BZCalendar.getEndOfCurrentMonth();
        return range.getEnd();
    }

    /**
     * Produces "start AND end" with both bounds as yyyyMMddHHmmss numbers; an unknown index yields
     * "0 AND 0".
     */
    public String getPeriodRangeString(int index) {
        BZRange range = mRanges.get(index);
        if (range == null) return "0 AND 0";
        StringBuilder builder = new StringBuilder();
        builder.append(mDayTimeFormat.format(range.getStart().getTime()));
        builder.append(" AND ");
        builder.append(mDayTimeFormat.format(range.getEnd().getTime()));
        return builder.toString();
    }

    private String getHalfYearName(Calendar calendar) {
        // Month index 0–11 divided by 6 gives 0 or 1, so month 7 becomes half 2 and shows as "Ⅱ".
        int halfYealNumber = (int)calendar.get(Calendar.MONTH) / 6 + 1;
        return halfYealNumber == 1 ? "Ⅰ" : halfYealNumber == 2 ? "Ⅱ" : String.valueOf(halfYealNumber);
    }

    private String getQuarterName(Calendar calendar) {
        // Example: month 7 gives 7 / 3 + 1 = 3, shown as "Ⅲ".
        int quarterNumber = (int)calendar.get(Calendar.MONTH) / 3 + 1;
        return quarterNumber == 1 ? "Ⅰ" : quarterNumber == 2 ? "Ⅱ" : quarterNumber == 3 ? "Ⅲ" : quarterNumber == 4 ? "Ⅳ" : String.valueOf(quarterNumber);
    }

    /**
     * Picks a palette index from the range start's calendar field for the mode, so the same
     * weekday, month or quarter always gets the same colour, then passes that colour through
     * getDarkerColor with factor 0.8. An unknown index or mode leaves value at -1 and returns the
     * flip-view background.
     */
    public int getColorForLongName(int index, int mode) {
        BZRange range = mRanges.get(index);
        int value = -1;
        if (range != null) {
            if (mode == R.string.tab_planfact_days) {
                value = range.mStart.get(Calendar.DAY_OF_WEEK);
            }
            else if (mode == R.string.tab_planfact_weeks) {
                value = range.mStart.get(Calendar.WEEK_OF_MONTH);
            }
            else if (mode == R.string.tab_planfact_months) {
                value = range.mStart.get(Calendar.MONTH);
            }
            else if (mode == R.string.tab_planfact_quarters) {
                // Quarters and half-years are 1-based here (1–4 and 1–2), while months stay
                // 0-based.
                value = (int)range.mStart.get(Calendar.MONTH) / 3;
                value++;
            }
            else if (mode == R.string.tab_planfact_six_months) {
                value = (int)range.mStart.get(Calendar.MONTH) / 6;
                value++;
            }
            else if (mode == R.string.tab_planfact_years) {
                value = range.mStart.get(Calendar.YEAR);
            }
        }
        if (value >= 0)
            return BZAppColors.getDarkerColor(MaterialColors.getColor(value), 0.8f);

        return BZAppColors.FLIPVIEW_BACKGROUND;
    }

    /**
     * Returns at most two characters: a short weekday or month name cut to two letters, a
     * week-of-month number, a quarter or half numeral, or the last two digits of the year.
     */
    public String getFirstLetterForLongName(int index, int mode) {
        BZRange range = mRanges.get(index);
        String name = "";
        if (range != null) {
            if (mode == R.string.tab_planfact_days) {
                name = range.mStart.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            }
            else if (mode == R.string.tab_planfact_weeks) {
                name = String.valueOf(range.mStart.get(Calendar.WEEK_OF_MONTH));
            }
            else if (mode == R.string.tab_planfact_months) {
                name = range.mStart.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            }
            else if (mode == R.string.tab_planfact_quarters) {
                name = getQuarterName(range.mStart);
            }
            else if (mode == R.string.tab_planfact_six_months) {
                name = getHalfYearName(range.mStart);
            }
            else if (mode == R.string.tab_planfact_years) {
                // Takes characters 2 and 3 of the year text, i.e. the last two digits of a
                // four-digit year.
                name = String.valueOf(range.mStart.get(Calendar.YEAR)).substring(2, 4);
            }
        }
        // The null check covers getDisplayName, which may return null.
        if (name != null && name.length() > 2)
            return name.substring(0, 2);

        return name;
    }

    /**
     * Days show the start date with weekday, transaction mode adds the time, and other modes show
     * a start-to-end range when both ends exist, otherwise a single date-time from whichever end
     * is present.
     */
    public String getLongName(Context context, int index, int mode) {
        BZRange range = mRanges.get(index);
        String name = "";
        if (range != null) {
            if (mode == R.string.tab_planfact_days) {
                name = DateUtils.formatDateTime(
                        context,
                        range.mStart.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                );
            }
            else if (mode == R.string.bz_transactions) {
                name = DateUtils.formatDateTime(
                    context,
                    range.mStart.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                );
            }
            else {
                if (range.mStart != null && range.mEnd != null) {
                    name = DateUtils.formatDateRange(
                            context,
                            range.mStart.getTimeInMillis(),
                            range.mEnd.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH
                    );
                }
                else {
                    if (range.mStart != null) {
                        name = DateUtils.formatDateTime(
                                context,
                                range.mStart.getTimeInMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                        );
                    }
                    else {
                        if (range.mEnd != null) {
                            name = DateUtils.formatDateTime(
                                    context,
                                    range.mEnd.getTimeInMillis(),
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                            );
                        }
                    }
                }
            }
        }
        return name;
    }

    /**
     * Labels the range's last day, using the start when no end was set and epoch zero when neither
     * exists.
     */
    public String getEndRageName(Context context, int index, int mode) {
        BZRange range = mRanges.get(index);
        String name = "";
        if (range != null) {
            name = DateUtils.formatDateTime(
                context,
                range.mEnd != null ? range.mEnd.getTimeInMillis() : (range.mStart != null ? range.mStart.getTimeInMillis() : 0),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
            );
        }
        return name;
    }

    /**
     * Axis label: like getLongName but ranges omit the weekday; the range branch reads mEnd, which
     * generateJoin sets on every range it creates.
     */
    public String getName(Context context, int index, int mode) {
        BZRange range = mRanges.get(index);
        String name = "";
        if (range != null) {
            if (mode == R.string.tab_planfact_days) {
                name = DateUtils.formatDateTime(
                        context,
                        range.mStart.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                );
            }
            else if (mode == R.string.bz_transactions) {
                name = DateUtils.formatDateTime(
                        context,
                        range.mStart.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                );
            }
            else {
                name = DateUtils.formatDateRange(
                        context,
                        range.mStart.getTimeInMillis(),
                        range.mEnd.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH
                );
            }
        }
        return name;
    }

    /**
     * Fills mRanges and appends one SELECT per range to join, separated by UNION ALL, each giving
     * RangeStart, RangeID, RangeEnd and a Now column holding the build time. rstart is the aligned
     * start and is advanced in place. step is the range length in days and monthStep in months;
     * with both zero, a single range from rstart to the period end is made.
     */
    private void generateJoin(StringBuilder join, Calendar rstart, Calendar effectivePeriodStart, Calendar effectivePeriodEnd, int step, int monthStep) {
        mRanges.clear();

        Date nowDate = new Date();
        String now = mDayTimeFormat.format(nowDate);

        // Midnight alignment makes consecutive ranges meet exactly at day boundaries.
        rstart.set(Calendar.HOUR_OF_DAY, 0);
        rstart.set(Calendar.MINUTE, 0);
        rstart.set(Calendar.SECOND, 0);
        rstart.set(Calendar.MILLISECOND, 0);

        // end is the inclusive last millisecond of the period and bounds the loop.
        Calendar end = (Calendar)effectivePeriodEnd.clone();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);

        int i = 1;
        String periodRangeStart = "";
        String periodRangeEnd = "";
        Calendar ranageStart = rstart;
        Calendar rangeEnd;
        Date rangeEndDate;
        // Example in monthly mode, for a period from the 15th of one month to the 10th two months
        // later: range 1 runs from the 15th to that month's last day, range 2 covers the whole
        // next month, and range 3 runs from the 1st to the 10th; the start then passes end and the
        // loop stops.
        do {
            BZRange effRange;
            // An aligned range can begin before the requested period, as a month aligned to the
            // 1st does, so its start is clipped to the period start.
            if (effectivePeriodStart.after(ranageStart)) {
                effRange = new BZRange(effectivePeriodStart);
                periodRangeStart = mDayTimeFormat.format(effectivePeriodStart.getTime());
            }
            else {
                effRange = new BZRange(ranageStart);
                periodRangeStart = mDayTimeFormat.format(ranageStart.getTime());
            }
            mRanges.put(i, effRange);

            if (i > 1) join.append(" UNION ALL ");
            join.append("SELECT ");
            join.append(periodRangeStart);
            join.append(" AS RangeStart, ");
            join.append(i);
            join.append(" AS RangeID, ");

            // Adding monthStep months and then step - 1 days lands on the range's last day: months
            // go from the 1st to the day before the next 1st, weeks advance 6 days and days 0.
            // rangeEnd is then the same object as ranageStart.
            if (step > 0 || monthStep > 0) {
                ranageStart.add(Calendar.MONTH, monthStep);
                ranageStart.add(Calendar.DATE, step - 1);
                rangeEnd = ranageStart;
            }
            else {
                rangeEnd = end;
            }

            // Clips the last range to the period end.
            if (effectivePeriodEnd.before(rangeEnd)) {
                periodRangeEnd = mDayTimeFormat.format(effectivePeriodEnd.getTime());
                effRange.setEnd(effectivePeriodEnd);
            }
            else {
                // last millisecond of the range's end day
                effRange.setEnd(rangeEnd);
                // setEnd moves a clone to 23:59:59.999 of that day, so rangeEnd itself is not
                // shifted.
                rangeEndDate = effRange.getEnd().getTime();
                periodRangeEnd = mDayTimeFormat.format(rangeEndDate);
            }
            join.append(periodRangeEnd);
            join.append(" AS RangeEnd, ");
            join.append(now);
            join.append(" AS Now ");

            // The next range starts the day after this one's last day.
            ranageStart.add(Calendar.DATE, 1);

            i++;
            // Without a step the start would never pass end, so only one range is made.
            if (step <= 0 && monthStep <= 0) break;
        } while (ranageStart.before(end));
    }

    /**
     * Runs the statement through the DatabaseProvider content URI, passing the SQL as the
     * selection.
     */
    private Cursor getCursor(Context context, String selectString, String[] selectArgs) {
        Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "");
        ContentResolver cr = context.getContentResolver();
        return cr.query(uri, selectArgs, selectString, selectArgs, "");
    }

    /**
     * Builds a join with one row per matching transaction, ordered by time then id, with
     * RangeStart and RangeEnd both equal to the transaction time. RangeID is the transaction id
     * when linkTransactionId is set, otherwise the 1-based row number, and mRanges is keyed the
     * same way. Only a lower time bound from the "mDateTime" filter applies. No rows yield a
     * single range at the current time, and a null cursor yields an empty string.
     */
    public String getTransactionsJoin(Context context, BZFilters filters, String extraJoin, String additionalCondition, String tablePrexif, boolean linkTransactionId) {
        StringBuilder builder = new StringBuilder();

        String sql =
                "SELECT " +
                        "\t\tT.Transactions_ID   AS RangeID, " +
                        "  \t\tT.Transactions_Time AS RangeStart" +
                        "  FROM Transactions T" +
                        "\t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
                        "\t\tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
                        "\t\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
                        "\t\tJOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) " +
                        "\t\tJOIN TransactionDetails TD ON (T.Transactions_ID = TD.Transactions_ID)" +
                        "\t\tJOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID)" +
                        "\t\tJOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
                        extraJoin;

        Calendar selectedCalendarFrom = filters.getActiveCalendarValue("mDateTime", null);

        // additionalCondition must be non-null; an empty string means no extra condition.
        if (!additionalCondition.equals("")) {
            sql += " WHERE " + additionalCondition;
            if (selectedCalendarFrom != null) {
                sql += " AND T.Transactions_Time >= " + mDayTimeFormat.format(selectedCalendarFrom.getTime());
            }
        }
        else {
            if (selectedCalendarFrom != null) {
                sql += " WHERE T.Transactions_Time >= " + mDayTimeFormat.format(selectedCalendarFrom.getTime());
            }
        }
        sql += " ORDER BY T.Transactions_Time, T.Transactions_ID";

        Cursor cursor = getCursor(context, sql, new String[]{});
        if (cursor != null) {
            mRanges.clear();

            String periodRangeStart;
            String periodRangeEnd;
            int rangeId;
            builder.append("JOIN (");
            if (cursor.moveToFirst()) {
                int cursorRow = 1;
                do {
                    rangeId = cursor.getInt(0);
                    periodRangeStart = cursor.getString(1);
                    periodRangeEnd = cursor.getString(1);
                    Date date;
                    try {
                        // Transaction times are read as yyyyMMddHHmmss text; text that does not
                        // parse puts the current time into the in-memory range, while the raw
                        // string still goes into the SQL.
                        date = mDayTimeFormat.parse(periodRangeStart);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        date = new Date();
                    }

                    if (!linkTransactionId) rangeId = cursorRow;
                    BZRange range = new BZRange(date);
                    mRanges.put(rangeId, range);

                    if (cursorRow > 1) builder.append(" UNION ALL ");
                    builder.append("SELECT ");
                    builder.append(periodRangeStart);
                    builder.append(" AS RangeStart, ");
                    builder.append(rangeId);
                    builder.append(" AS RangeID, ");
                    builder.append(periodRangeEnd);
                    builder.append(" AS RangeEnd ");
                    cursorRow++;

                } while (cursor.moveToNext());
            }
            else {
                Calendar calendar = Calendar.getInstance();
                periodRangeStart = mDayTimeFormat.format(calendar.getTime());
                rangeId = 1;
                BZRange range = new BZRange(calendar);
                mRanges.put(rangeId, range);
                builder.append("SELECT ");
                builder.append(periodRangeStart);
                builder.append(" AS RangeStart, ");
                builder.append(rangeId);
                builder.append(" AS RangeID, ");
                builder.append(periodRangeStart);
                builder.append(" AS RangeEnd ");
            }
            cursor.close();
            builder.append(")");
            builder.append(tablePrexif);
        }
        return builder.toString();
    }

    /**
     * Returns null for null or empty text and the current time for text that does not parse.
     */
    private Date getDateFromString(String dateString) {
        Date result = null;
        if (dateString != null && !dateString.isEmpty()) {
            try {
                result = mDayTimeFormat.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
                result = new Date();
            }

        }
        return result;
    }

    /**
     * Takes the period from the "mDateTime" and "mDateTime_01" filters and fills a missing bound
     * from the earliest or latest matching transaction time, then from the report defaults. It
     * then aligns the start to the mode's boundary and calls generateJoin. Transaction mode
     * returns an empty string.
     */
    public String getPeriodicalJoin(Context context, int periodMode, BZFilters filters, String extraJoin, String additionalCondition, String tablePrexif) {
        StringBuilder builder = new StringBuilder();

        Calendar fcalendarFrom = null;
        Calendar fcalendarTo = null;
        if (filters != null) {
            fcalendarFrom = filters.getActiveCalendarValue("mDateTime", null);
            fcalendarTo = filters.getActiveCalendarValue("mDateTime_01", null);
        }

        if (fcalendarFrom == null || fcalendarTo == null) { // take missing dates from the transactions
            // Joining a single fixed Periods row on 1 = 1 leaves the row count and the MIN/MAX
            // unchanged while giving extraJoin and additionalCondition a Periods alias to refer
            // to.
            String sql =
                    "SELECT " +
                    "\t\tMIN(T.Transactions_Time) AS RangeStart, " +
                    "\t\tMAX(T.Transactions_Time) AS RangeEnd " +
                    "    FROM Transactions T" +
                    "\t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
                    "\t\tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
                    "\t\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
                    "\t\tJOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) " +
                    "\t\tJOIN TransactionDetails TD ON (T.Transactions_ID = TD.Transactions_ID)" +
                    "\t\tJOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID)" +
                    "\t\tJOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
                    extraJoin +
                    "\t\tJOIN" +
                    "\t\t\t(SELECT " +
                    "\t\t\t\t19000101000000 AS RangeStart," +
                    "\t\t\t\t1 AS RangeID," +
                    "\t\t\t\t29000101000000 AS RangeEnd " +
                    "        ) Periods ON (1 = 1)";

            if (!additionalCondition.isEmpty()) sql += " WHERE " + additionalCondition;

            Cursor cursor = getCursor(context, sql, new String[]{});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (fcalendarFrom == null) {
                        Date dateFrom = getDateFromString(cursor.getString(0));
                        if (dateFrom != null) {
                            fcalendarFrom = Calendar.getInstance();
                            fcalendarFrom.setTime(dateFrom);
                        }
                    }

                    if (fcalendarTo == null) {
                        Date dateTo = getDateFromString(cursor.getString(1));
                        if (dateTo != null) {
                            fcalendarTo = Calendar.getInstance();
                            fcalendarTo.setTime(dateTo);
                        }
                    }
                }
                cursor.close();
            }
            // With no matching transactions, MIN and MAX come back null, getDateFromString returns
            // null and the report defaults are used.
            if (fcalendarFrom == null) fcalendarFrom = BZCalendar.getDefaultStartOfReport();
            if (fcalendarTo == null) fcalendarTo = BZCalendar.getDefaultEndOfReport();
        }

        if (fcalendarFrom != null && fcalendarTo != null && periodMode != R.string.bz_transactions) {
            Calendar lineCalendarFrom = (Calendar)fcalendarFrom.clone();
            int days = 0;
            int months = 0;

            if (periodMode == R.string.tab_planfact_days) {
                days = 1;
                months = 0;
            } else if (periodMode == R.string.tab_planfact_weeks) {
                days = 7;
                months = 0;
                // Weeks start on the locale's first day of the week, so the first range may begin
                // before the period; generateJoin clips it.
                lineCalendarFrom.set(Calendar.DAY_OF_WEEK, lineCalendarFrom.getFirstDayOfWeek());
            } else if (periodMode == R.string.tab_planfact_months) {
                months = 1;
                days = 0;
                // Month-based modes start on the 1st of the start month; quarters and half-years
                // count from that month, not from a calendar quarter.
                lineCalendarFrom.set(Calendar.DAY_OF_MONTH, 1);
            } else if (periodMode == R.string.tab_planfact_quarters) {
                months = 3;
                days = 0;
                lineCalendarFrom.set(Calendar.DAY_OF_MONTH, 1);
            } else if (periodMode == R.string.tab_planfact_six_months) {
                months = 6;
                days = 0;
                lineCalendarFrom.set(Calendar.DAY_OF_MONTH, 1);
            } else if (periodMode == R.string.tab_planfact_years) {
                months = 12;
                days = 0;
                lineCalendarFrom.set(Calendar.DAY_OF_MONTH, 1);
            }

            // An unlisted positive mode leaves days and months at 0, so generateJoin emits one
            // range spanning the whole period.
            if (periodMode > 0 || days > 0 || months > 0) {
                builder.append("JOIN (");
                generateJoin(builder, lineCalendarFrom, fcalendarFrom, fcalendarTo, days, months);
                builder.append(")");
                builder.append(tablePrexif);
            }
        }
        return builder.toString();
    }

    public String getPeriodicalFieldId(String periodicalTablePrexif) {
        return periodicalTablePrexif + ".RangeID";
    }

    /**
     * Adds ", <table>.RangeID" to a select list only when a period mode and filters are given;
     * otherwise returns empty text.
     */
    public String getPeriodicalFields(int periodMode, BZFilters filters, String periodicalTable) {
        StringBuilder builder = new StringBuilder();
        if (periodMode > 0 && filters != null) {
            builder.append(", ");
            builder.append(periodicalTable);
            builder.append(".RangeID");
        }
        return builder.toString();
    }

    /**
     * Returns the live map, which the next join build clears.
     */
    public SparseArray<BZRange> getRanges() {
        return mRanges;
    }
}
