/*
 * Recognises dates by trying a fixed, ordered list of strict SimpleDateFormat patterns.
 * parseDateString matches a whole cell, trying the last successful format first and falling back
 * to the current time. parseDateTimeFromText instead searches free text for a substring matching
 * each pattern's regex and keeps the candidate nearest to now. correctDate and the Calendar
 * variants then adjust the year of the result against a target time or today's date.
 */
package bme.formats.csv;

import bme.utils.strings.BZRegExp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

public class SimpleDateParser {

	/**
	 * Tried in insertion order, so a pattern listed earlier wins when two accept the same text.
	 * The quoted 'd' in the first eight patterns is a literal character, not a day field.
	 */
	private ArrayList<SimpleDateFormat> mDateFormats = new ArrayList<SimpleDateFormat>();
	/**
	 * Null until a whole-string parse succeeds. After that it is tried first for the next cell,
	 * which lets rows in one format skip the list scan.
	 */
	private SimpleDateFormat mLastUsedFormatter;

	public SimpleDateParser() {
		addDateFormat("yyyy'd'MM'd'dd");
		addDateFormat("yyyy'd'M'd'dd");
		addDateFormat("yyyy'd'MM'd'd");
		addDateFormat("yyyy'd'M'd'd");
		addDateFormat("dd'd'MM'd'yyyy");
		addDateFormat("d'd'MM'd'yyyy");
		addDateFormat("dd'd'M'd'yyyy");
		addDateFormat("d'd'M'd'yyyy");
		addDateFormat("yyyyMMddHHmmss");
		addDateFormat("yyyyMMddHHmm");
		addDateFormat("yyyyMMdd");
		addDateFormat("yyyyMMdd HH:mm:ss");
		addDateFormat("yyyyMMdd HH:mm");
		addDateFormat("yyyyMMdd H:mm:ss");
		addDateFormat("yyyyMMdd H:mm");
		addDateFormat("yyMMdd HH:mm:ss");
		addDateFormat("yyMMdd HH:mm");
		addDateFormat("yyMMdd H:mm:ss");
		addDateFormat("yyMMdd H:mm");
		addDateFormat("ddMMyy HH:mm:ss");
		addDateFormat("ddMMyy HH:mm");
		addDateFormat("ddMMyy H:mm:ss");
		addDateFormat("ddMMyy H:mm");
		addDateFormat("yyyy-MM-dd HH:mm:ss");
		addDateFormat("yyyy-MM-dd HH:mm");
		addDateFormat("yyyy-MM-dd H:mm:ss");
		addDateFormat("yyyy-MM-dd H:mm");
		addDateFormat("yyyy-MM-dd");
		addDateFormat("yyyy-MM-d");
		addDateFormat("yyyy-M-dd");
		addDateFormat("yyyy-M-d");
		addDateFormat("dd.MM.yyyy HH:mm:ss");
		addDateFormat("dd.MM.yyyy HH:mm");
		addDateFormat("dd.MM.yyyy H:mm:ss");
		addDateFormat("dd.MM.yyyy H:mm");
		addDateFormat("dd.MM.yyyy, HH:mm:ss");
		addDateFormat("dd.MM.yyyy, HH:mm");
		addDateFormat("dd.MM.yyyy, H:mm:ss");
		addDateFormat("dd.MM.yyyy, H:mm");
		addDateFormat("dd.MM.yyyy, HH.mm.ss");
		addDateFormat("dd.MM.yyyy, HH.mm");
		addDateFormat("dd.MM.yyyy, H.mm.ss");
		addDateFormat("dd.MM.yyyy, H.mm");
		addDateFormat("dd.MM.yy HH:mm:ss");
		addDateFormat("dd.MM.yy HH:mm");
		addDateFormat("dd.MM.yy H:mm:ss");
		addDateFormat("dd.MM.yy H:mm");
		addDateFormat("dd.MM.yy HH.mm.ss");
		addDateFormat("dd.MM.yy HH.mm");
		addDateFormat("dd.MM.yy H.mm.ss");
		addDateFormat("dd.MM.yy H.mm");
		addDateFormat("dd.MM.yy, HH:mm:ss");
		addDateFormat("dd.MM.yy, HH:mm");
		addDateFormat("dd.MM.yy, H:mm:ss");
		addDateFormat("dd.MM.yy, H:mm");
		addDateFormat("dd.MM.yy, HH.mm.ss");
		addDateFormat("dd.MM.yy, HH.mm");
		addDateFormat("dd.MM.yy, H.mm.ss");
		addDateFormat("dd.MM.yy, H.mm");
		addDateFormat("dd.MM.yyyy");
		addDateFormat("d.MM.yyyy");
		addDateFormat("dd.M.yyyy");
		addDateFormat("d.M.yyyy");
		addDateFormat("dd-MM-yyyy HH:mm:ss");
		addDateFormat("dd-MM-yyyy HH:mm");
		addDateFormat("dd-MM-yyyy H:mm:ss");
		addDateFormat("dd-MM-yyyy H:mm");
		addDateFormat("dd-MM-yyyy");
		addDateFormat("d-MM-yyyy");
		addDateFormat("dd-M-yyyy");
		addDateFormat("d-M-yyyy");
		addDateFormat("dd/MM/yyyy HH:mm:ss");
		addDateFormat("dd/MM/yyyy HH:mm");
		addDateFormat("dd/MM/yyyy H:mm:ss");
		addDateFormat("dd/MM/yyyy H:mm");
		addDateFormat("dd/MM/yy HH:mm:ss");
		addDateFormat("dd/MM/yy HH:mm");
		addDateFormat("dd/MM/yy H:mm:ss");
		addDateFormat("dd/MM/yy H:mm");
		addDateFormat("dd/MM/yyyy");
		addDateFormat("d/MM/yyyy");
		addDateFormat("dd/M/yyyy");
		addDateFormat("d/M/yyyy");
		addDateFormat("dd.MM, HH:mm");
		addDateFormat("dd.MM HH:mm");
		addDateFormat("HH:mm:ss");
		addDateFormat("HH:mm");
		addDateFormat("HHmmss");
		addDateFormat("HHmm");
	}

	private void addDateFormat(String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
		// the next year.
		formatter.setLenient(false);
		mDateFormats.add(formatter);
	}

	private Date parseDateString(SimpleDateFormat formatter, String value) {
		Date result = null;
		if (formatter != null) {
			Date tempDate = null;
			try {
				tempDate = formatter.parse(value);
			} catch (ParseException e) {
				// ignore
			}
			if (tempDate != null) {
				// Formatting the parsed date back and requiring an exact match rejects partial
				// parses. A date-only pattern reads just the leading part of a date-and-time
				// string, but its output is shorter than the input, so it fails. Text whose
				// zero-padding differs from the pattern is rejected the same way.
				if (value.equals(formatter.format(tempDate))) {
					result = tempDate;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first substring of value that matches the regex built from pattern, or null when
	 * nothing matches or no Pattern is produced. A horizon of 0 lets the scanner search the whole
	 * input.
	 */
	public String getDateTimeString(String value, String pattern) {
		String result = null;
		Pattern regExp = BZRegExp.compilePattern(pattern, null, false);
		if (regExp != null) {
			Scanner scanner = new Scanner(value);
			scanner.useLocale(Locale.US);
			result = scanner.findWithinHorizon(regExp, 0);
			scanner.close();
		}
		return result;
	}

	/**
	 * If date lies more than 30 days (2,592,000,000 ms) from target, its year is replaced with the
	 * target's year, keeping month, day and time. Nearer dates are returned unchanged.
	 */
	private Date correctDate(Date date, long target) {
		long dayInMillis = 60 * 60 * 24 * 1000; // 24 hour
		long monthInMillis = dayInMillis * 30L; // +30 days
		if (Math.abs(target - date.getTime()) > monthInMillis) {
			// take the year of the target time
			Calendar timeInfo = Calendar.getInstance();
			timeInfo.setTimeInMillis(target);
			int year = timeInfo.get(Calendar.YEAR);
			// correct if needed
			timeInfo = Calendar.getInstance();
			timeInfo.setTime(date);
			timeInfo.set(Calendar.YEAR, year);
			date = timeInfo.getTime();
		}
		return date;
	}

	public Date parseDateTimeFromText(String value, long target) {
		Date date = parseDateTimeFromText(value);
		if (date != null) {
			date = correctDate(date, target);
		}
		return date;
	}

	/**
	 * Every format is tried and each contributes at most one candidate. The candidate closest to
	 * the current time wins, so an ambiguous text resolves to the reading nearest to now. Returns
	 * null when no format matches, because date was only ever assigned null in that case.
	 */
	public Date parseDateTimeFromText(String value) {
		Date date = null;
		ArrayList<Date> dates = new ArrayList<Date>();
		for (SimpleDateFormat formatter : mDateFormats) {
			String pattern = BZRegExp.dateFormatToPattern(formatter.toPattern());
			String dateString = getDateTimeString(value, pattern);
			if (dateString != null) {
				date = parseDateString(formatter, dateString);
				if (date != null) {
					dates.add(date);
				}
			}
		}
		long currentTime = new Date().getTime();
		long difference = Long.MAX_VALUE;
		for (Date tempDate : dates) {
			long tempDifference = Math.abs(currentTime - tempDate.getTime());
			if (tempDifference < difference) {
				difference = tempDifference;
				date = tempDate;
			}
		}
		return date;
	}

	/**
	 * Never returns null: when no format accepts the whole string, the current time is returned,
	 * so an unreadable date cell becomes now rather than a missing value.
	 */
	public Date parseDateString(String dateString) {
		Date date = parseDateString(mLastUsedFormatter, dateString);
		if (date == null) {
			for (SimpleDateFormat formatter : mDateFormats) {
				date = parseDateString(formatter, dateString);
				if (date != null) {
					mLastUsedFormatter = formatter;
					break;
				}
			}
		}
		if (date == null) {
			date = new Date();
		}
		return date;
	}

	public Calendar parseDateStringAsCalendar(String dateString) {
		Date date = parseDateString(dateString);
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTimeInMillis(date.getTime());
		}
		return calendar;
	}

	/**
	 * Time-only patterns such as HH:mm leave the date at 1970, so a result in 1970 gets today's
	 * year, month and day back while keeping the parsed time. Null or empty text returns the
	 * current moment.
	 */
	public Calendar parseDateTimeFromTextAsCalendar(String value) {
		Calendar calendar = Calendar.getInstance();
		if (value == null || value.isEmpty()) {
			return calendar;
		}
		Date date = parseDateTimeFromText(value);
		int oldYear = calendar.get(Calendar.YEAR);
		int oldMonth = calendar.get(Calendar.MONTH);
		int oldDay = calendar.get(Calendar.DAY_OF_MONTH);
		if (date != null) {
			calendar.setTimeInMillis(date.getTime());
			if (calendar.get(Calendar.YEAR) == 1970) {
				calendar.set(Calendar.YEAR, oldYear);
				calendar.set(Calendar.MONTH, oldMonth);
				calendar.set(Calendar.DAY_OF_MONTH, oldDay);
			}
		}
		return calendar;
	}
}
