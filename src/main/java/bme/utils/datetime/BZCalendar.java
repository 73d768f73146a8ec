/*
 * Computes calendar period boundaries (day, week, month, quarter, half-year, year and their
 * neighbours) from the current time in the default time zone and locale. Start values pass through
 * setStartOfDay (00:00:00.000 on the first day) and end values through setEndOfDay (last hour,
 * 59:59.999 on the last day), so each range is inclusive at both ends. Previous and next periods
 * are mostly derived by calling the current-period method and shifting it with Calendar.add.
 */
package bme.utils.datetime;

import java.util.Calendar;
import java.util.Date;

public class BZCalendar
{
	public static void setStartOfDay(Calendar date)
	{
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}

	public static void setEndOfDay(Calendar date)
	{
		// getActualMaximum(HOUR_OF_DAY) is 23 for the Gregorian calendar, giving 23:59:59.999.
		date.set(Calendar.HOUR_OF_DAY, date.getActualMaximum(Calendar.HOUR_OF_DAY));
		date.set(Calendar.MINUTE, 59);
		date.set(Calendar.SECOND, 59);
		date.set(Calendar.MILLISECOND, 999);
	}

	/**
	 * Together with getDefaultEndOfReport this gives a three-year window: January 1 of last year
	 * to December 31 of next year.
	 */
	public static Calendar getDefaultStartOfReport()
	{
		Calendar date = BZCalendar.getStartOfCurrentYear();
		date.add(Calendar.YEAR, -1);
		return date;
	}

	public static Calendar getDefaultEndOfReport()
	{
		Calendar date = BZCalendar.getEndOfCurrentYear();
		date.add(Calendar.YEAR, 1);
		return date;
	}

	public static Calendar getStartOfCurrentYear()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		date.set(Calendar.MONTH, 0);
		date.set(Calendar.DAY_OF_MONTH, 1);
		BZCalendar.setStartOfDay(date);
		return date;
	}

	public static Calendar getEndOfCurrentYear()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		// No day reset is needed before this month change, because the target month, December, has
		// 31 days and so holds any current day.
		date.set(Calendar.MONTH, date.getActualMaximum(Calendar.MONTH));
		date.set(
			Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
		BZCalendar.setEndOfDay(date);
		return date;
	}

	public static Calendar getStartOfPreviousHalfYear()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		int monthOfHalf;
		// Months are 0-based: from July (6) onward the previous half is January to June of this
		// year; otherwise it is July to December of last year, so in March the result is July 1 of
		// the previous year.
		if (date.get(Calendar.MONTH) > 5)
		{
			monthOfHalf = 0;
		}
		else
		{
			monthOfHalf = 6;
			date.add(Calendar.YEAR, -1);
		}
		date.set(Calendar.MONTH, monthOfHalf);
		date.set(Calendar.DAY_OF_MONTH, 1);
		BZCalendar.setStartOfDay(date);
		return date;
	}

	public static Calendar getEndOfPreviousHalfYear()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		int monthOfHalf;
		if (date.get(Calendar.MONTH) > 5)
		{
			monthOfHalf = 5;
		}
		else
		{
			monthOfHalf = 11;
			date.add(Calendar.YEAR, -1);
		}
		// reset the day first so a shorter target month does not roll over
		date.set(Calendar.DAY_OF_MONTH, 1);
		date.set(Calendar.MONTH, monthOfHalf);
		date.set(
			Calendar.DAY_OF_MONTH,
			date.getActualMaximum(Calendar.DAY_OF_MONTH));
		BZCalendar.setEndOfDay(date);
		return date;
	}

	public static Calendar getStartOfCurrentHalfYear()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		int monthOfHalf = date.get(Calendar.MONTH) > 5 ? 6 : 0;
		date.set(Calendar.MONTH, monthOfHalf);
		date.set(Calendar.DAY_OF_MONTH, 1);
		BZCalendar.setStartOfDay(date);
		return date;
	}

	public static Calendar getEndOfCurrentHalfYear()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		int monthOfHalf = date.get(Calendar.MONTH) > 5? 11 : 5;
		// Why the day is reset first: on January 31, setting the month to June (5) directly would
		// give June 31, which lenient Calendar rolls to July 1, and the maximum below would then
		// end the range on July 31.
		date.set(Calendar.DAY_OF_MONTH, 1);
		date.set(Calendar.MONTH, monthOfHalf);
		date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
		BZCalendar.setEndOfDay(date);
		return date;
	}

	public static Calendar getStartOfCurrentQuarter()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		// Integer division snaps to the quarter's first month: August (7) / 3 * 3 = 6, which is
		// July; the end method adds 2 to get September.
		int monthOfQuarter = date.get(Calendar.MONTH) / 3 * 3;
		date.set(Calendar.MONTH, monthOfQuarter);
		date.set(Calendar.DAY_OF_MONTH, 1);
		BZCalendar.setStartOfDay(date);
		return date;
	}

	public static Calendar getEndOfCurrentQuarter()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		int monthOfQuarter = date.get(Calendar.MONTH) / 3 * 3 + 2;
		date.set(Calendar.DAY_OF_MONTH, 1);
		date.set(Calendar.MONTH, monthOfQuarter);
		date.set(
			Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
		BZCalendar.setEndOfDay(date);
		return date;
	}

	public static Calendar getStartOfMonth(int monthOffset)
	{
		Calendar date = getStartOfCurrentMonth();
		date.add(Calendar.MONTH, monthOffset);
		return date;
	}

	public static Calendar getStartOfMonth(Calendar monthOfYear, int monthOffset)
	{
		// Works on a clone so the caller's calendar is not changed; its time-of-day fields are
		// kept as given. Setting day 1 before add keeps the result on the first of the target
		// month.
		Calendar date = (Calendar) monthOfYear.clone();
		date.set(Calendar.DAY_OF_MONTH, 1);
		date.add(Calendar.MONTH, monthOffset);
		return date;
	}

	public static Calendar getStartOfCurrentMonth()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		date.set(Calendar.DAY_OF_MONTH, 1);
		BZCalendar.setStartOfDay(date);
		return date;
	}

	public static Calendar getEndOfCurrentMonth()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
		BZCalendar.setEndOfDay(date);
		return date;
	}

	public static Calendar getStartOfCurrentWeek()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		// Picks the locale's first weekday within the week that contains today, so the result can
		// fall before today but not after it.
		date.set(Calendar.DAY_OF_WEEK, date.getFirstDayOfWeek());
		BZCalendar.setStartOfDay(date);
		return date;
	}

	public static Calendar getEndOfCurrentWeek()
	{
		Calendar date = getStartOfCurrentWeek();
		date.add(Calendar.DAY_OF_YEAR, 6); // offset from start in days and minus one because end of day is inclusive
		BZCalendar.setEndOfDay(date);
		return date;
	}

	public static Calendar getStartOfCurrentDay()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		BZCalendar.setStartOfDay(date);
		return date;
	}

	public static Calendar getEndOfCurrentDay()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		BZCalendar.setEndOfDay(date);
		return date;
	}

	public static Calendar getStartOfPreviousYear()
	{
		Calendar date = getStartOfCurrentYear();
		date.add(Calendar.YEAR, -1);
		return date;
	}

	public static Calendar getEndOfPreviousYear()
	{
		Calendar date = getEndOfCurrentYear();
		date.add(Calendar.YEAR, -1);
		return date;
	}

	public static Calendar getStartOfPreviousQuarter()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		// Stepping back three months first lets January move to October of the previous year; 9 /
		// 3 * 3 = 9 then picks that quarter's first month.
		date.add(Calendar.MONTH, -3);
		int monthOfQuarter = date.get(Calendar.MONTH) / 3 * 3;
		date.set(Calendar.MONTH, monthOfQuarter);
		date.set(Calendar.DAY_OF_MONTH, 1);
		BZCalendar.setStartOfDay(date);
		return date;
	}

	public static Calendar getEndOfPreviousQuarter()
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		date.add(Calendar.MONTH, -3);
		int monthOfQuarter = date.get(Calendar.MONTH) / 3 * 3 + 2;
		date.set(Calendar.DAY_OF_MONTH, 1);
		date.set(Calendar.MONTH, monthOfQuarter);
		date.set(
			Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
		BZCalendar.setEndOfDay(date);
		return date;
	}

	public static Calendar getStartOfPreviousMonth()
	{
		Calendar date = getStartOfCurrentMonth();
		date.add(Calendar.MONTH, -1);
		return date;
	}

	public static Calendar getEndOfPreviousMonth()
	{
		Calendar date = getEndOfCurrentMonth();
		// add clamps the day to the shorter month, so April 30 minus one month is March 30 and the
		// next line moves it to March 31; the 23:59:59.999 time is kept.
		date.add(Calendar.MONTH, -1);
		date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
		return date;
	}

	public static Calendar getStartOfPreviousWeek()
	{
		Calendar date = getStartOfCurrentWeek();
		date.add(Calendar.DAY_OF_YEAR, -7);
		return date;
	}

	public static Calendar getEndOfPreviousWeek()
	{
		Calendar date = getEndOfCurrentWeek();
		date.add(Calendar.DAY_OF_YEAR, -7);
		return date;
	}

	public static Calendar getStartOfPreviousDay()
	{
		Calendar date = getStartOfCurrentDay();
		// Adding to DAY_OF_YEAR carries into month and year, so the day before January 1 is
		// December 31 of the previous year.
		date.add(Calendar.DAY_OF_YEAR, -1);
		return date;
	}

	public static Calendar getEndOfPreviousDay()
	{
		Calendar date = getEndOfCurrentDay();
		date.add(Calendar.DAY_OF_YEAR, -1);
		return date;
	}

	public static Calendar getStartOfNextDay()
	{
		Calendar date = getStartOfCurrentDay();
		date.add(Calendar.DAY_OF_YEAR, 1);
		return date;
	}

	public static Calendar getEndOfNextDay()
	{
		Calendar date = getEndOfCurrentDay();
		date.add(Calendar.DAY_OF_YEAR, 1);
		return date;
	}
}
