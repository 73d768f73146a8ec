/*
 * Turns separator-delimited text lines into a list of CSVTransaction objects, then writes the
 * checked ones to the database. Each line goes through add, which splits it and strips its quotes.
 * If every required column casts to a non-null value, the line becomes a transaction whose
 * annotated fields are filled by reflection; otherwise the line is read as a header that maps
 * CSVTransaction fields to column indexes. The column maps start empty, so lines are taken as
 * headers until one matches, and a header must come before the data. The separator, money parser
 * and date parser should be set before lines are added, since castTo consults them for each cell.
 */
package bme.formats.csv;

import android.content.Context;
import android.util.Log;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Currency;
import bme.service.sms.AnalyticsParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class CSVTransactions extends BZNamedObjects {

	/**
	 * Required fields mapped to their header column index. A required field absent from the header
	 * is stored with -1, which makes every later row fail containsRequiredColumns.
	 */
	private Map<Field, Integer> mRequiredFieldsMap;
	/**
	 * Every annotated field found in the header, mapped to its column index; add fills only these
	 * fields.
	 */
	private Map<Field, Integer> mFieldsMap;
	/**
	 * Values cast for the required fields of the current row by containsRequiredColumns and reused
	 * by add, so those cells are not cast twice. Cleared at the start of each check.
	 */
	private Map<Field, Object> mRequiredValues;
	private String mColumnsSeparator;
	private SimpleMoneyParser mMoneyParser;
	private SimpleDateParser mDateParser;
	private ProgressDialogHandler mProgressHandler;

	public CSVTransactions() {
		mRequiredFieldsMap = new HashMap<Field, Integer>();
		mFieldsMap = new HashMap<Field, Integer>();
		mRequiredValues = new HashMap<Field, Object>();
		mColumnsSeparator = ";";
	}

	@Override
	public boolean isDeletable() {
		return false;
	}

	@Override
	public boolean isReplaceable() {
		return false;
	}

	@Override
	public boolean isFlexibleQuickSearchUsed() {
		return true;
	}

	@Override
	public boolean isRefreshable() {
		return false;
	}

	/**
	 * Only checked transactions are saved. The progress maximum is the checked count and the
	 * counter advances once per saved row, so the two match. One analytics parser and one account
	 * parser are built per call and shared by all rows, and nothing happens when getObjects() is
	 * null.
	 */
	public void saveToDatabase(Context context, final boolean useEventsLog,
			final ImportFileSettingsView.ImportOptions options) {
		if (getObjects() != null) {
			DatabaseHelper helper = new DatabaseHelper(context);
			// Create and load analytics parser
			AnalyticsParser analyticsParser = new AnalyticsParser(helper,
					useEventsLog);
			analyticsParser.preparePatterns(false);
			AccountParser accountParser = new AccountParser(helper,
					useEventsLog);

			if (mProgressHandler != null) {
				mProgressHandler.obtainMessage(ProgressDialogHandler.PROGRESS_MAX,
						getCheckedCount()).sendToTarget();
			}
			int count = 0;
			for (BZObject object : getObjects()) {
				CSVTransaction transaction = (CSVTransaction) object;
				if (transaction.getChecked()) {
					transaction.setAnalyticsParser(analyticsParser);
					transaction.setAccountParser(accountParser);
					transaction.setUseEventsLog(useEventsLog);
					transaction.saveToDatabase(helper, options);
					if (mProgressHandler != null) {
						mProgressHandler.obtainMessage(
								ProgressDialogHandler.PROGRESS_VAL, ++count)
								.sendToTarget();
					}
				}
			}
		}
	}

	/**
	 * Only empties the list; CSV rows come from add, not from the database.
	 */
	public void loadFromDatabase(DatabaseHelper helper, Account account,
			Date startDate, Date endDate, boolean useEventsLog) {
		getObjects().clear();
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean isMassEditable() {
		return false;
	}

	/**
	 * Tries the alternative names in their given order and returns the index of the first one
	 * present, so earlier names win; returns -1 when none appear. Header cells are lowercased in
	 * add, so names only match in lowercase.
	 */
	private int getColumnNumber(List<String> list, String[] names) {
		for (String name : names) {
			int index = list.indexOf(name);
			if (index >= 0) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Scans the fields declared by CSVTransaction for the CSVAvailableColumns annotation and maps
	 * each one to a header column.
	 */
	private void setHeader(String[] header) {
		Map<Field, Integer> requiredFieldsMap = new HashMap<Field, Integer>();
		Map<Field, Integer> fieldsMap = new HashMap<Field, Integer>();
		List<String> headerList = Arrays.asList(header);
		Field[] fields = CSVTransaction.class.getDeclaredFields();
		if (fields != null && fields.length > 0) {
			for (Field field : fields) {
				CSVAvailableColumns info = field
						.getAnnotation(CSVAvailableColumns.class);
				if (info != null) {
					int index = getColumnNumber(headerList, info.names());
					if (index >= 0) {
						fieldsMap.put(field, index);
					}
					if (info.required()) {
						requiredFieldsMap.put(field, index);
					}
				}
			}
		}
		// A line matching no column leaves the previous mapping in place, so a stray non-data line
		// after a real header does not erase it. The required map is replaced only when the line
		// also matched at least one field.
		if (fieldsMap.size() > 0 && requiredFieldsMap.size() > 0) {
			mRequiredFieldsMap.clear();
			mRequiredFieldsMap.putAll(requiredFieldsMap);
		}
		if (fieldsMap.size() > 0) {
			mFieldsMap.clear();
			mFieldsMap.putAll(fieldsMap);
		}
	}

	/**
	 * Returns null when the type is unhandled or a needed parser is not set, and callers treat
	 * that as a missing value. Integer, Long, and Double without a money parser throw
	 * NumberFormatException on bad text; the three-argument overload catches that. Boolean yields
	 * false for anything except "true" in any letter case.
	 */
	private Object castTo(String value, Class<?> type) {
		Object result = null;
		if (type.equals(String.class)) {
			result = value.trim();
		} else if (type.equals(Integer.class) || type.equals(int.class)) {
			result = Integer.valueOf(value);
		} else if (type.equals(Long.class) || type.equals(long.class)) {
			result = Long.valueOf(value);
		} else if (type.equals(Double.class) || type.equals(double.class)) {
			if (mMoneyParser != null) {
				double tempValue = mMoneyParser.parseDouble(value, null);
				// A money parser result of 0 leaves result null, so a zero or unreadable amount
				// counts as missing and fails a required amount column.
				if (tempValue != 0 ){
					result = Double.valueOf(tempValue);
				}
			} else {
				result = Double.valueOf(value);
			}
		} else if (type.equals(Currency.class)) {
			if (mMoneyParser != null) {
				result = mMoneyParser.parseCurrency(value);
			}
		} else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
			result = Boolean.valueOf(value);
		} else if (Calendar.class.isAssignableFrom(type)) {
			if (mDateParser != null) {
				result = mDateParser.parseDateStringAsCalendar(value);
			}
		} else if (Date.class.isAssignableFrom(type)) {
			if (mDateParser != null) {
				result = mDateParser.parseDateString(value);
			}
		} else {
			Log.d("castTo", "CSV casting failed: " + value);
		}
		return result;
	}

	private Object castTo(String value, Class<?> type, Object defaultValue) {
		Object result = defaultValue;
		try {
			result = castTo(value, type);
		} catch (NumberFormatException e) {
			// ignore
		}
		return result;
	}

	/**
	 * Returns false while no required columns are known, which routes the first lines to the
	 * header branch of add. Fails on the first required field whose index is out of range for this
	 * row or whose cast is null, e.g. a row of 3 cells when a required column sits at index 4.
	 */
	private boolean containsRequiredColumns(String[] values) {
		if (mRequiredFieldsMap.size() > 0) {
			mRequiredValues.clear();
			for (Map.Entry<Field, Integer> entry : mRequiredFieldsMap.entrySet()) {
				Object value = null;
				int index = entry.getValue().intValue();
				if (index >= 0 && index < values.length) {
					value = castTo(values[index], entry.getKey().getType(),
							null);
				}
				if (value == null) {
					return false;
				}
				mRequiredValues.put(entry.getKey(), value);
			}
			return true;
		}
		return false;
	}

	private void removeQoutes(String[] values) {
		for (int i = 0; i < values.length; i++) {
			// Strips one double quote at the start and one at the end and leaves inner quotes, so
			// "\"a;b\"" becomes "a;b".
			values[i] = values[i].replaceAll("^\"|\"$", "");
		}
	}

	/**
	 * Splits on the first character of the separator only and ignores separators between double
	 * quotes; the quotes stay in the fields. For a;"b;c";d the result is a, "b;c", d. A trailing
	 * empty field is dropped, so a;b; gives two values, while a leading separator still yields an
	 * empty first value.
	 */
	public static String[] splitCSVString(String string, String separator) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> results = new ArrayList<String>();
		int inside = 0;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c == '"') {
				if (inside == 0) {
					inside++;
				} else {
					inside--;
				}
			}
			if (inside > 0) {
				sb.append(c);
			} else if (string.charAt(i) == separator.charAt(0)) {
				results.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		if (sb.length() > 0) {
			results.add(sb.toString());
		}
		return results.toArray(new String[results.size()]);
	}

	public void add(String line) {
		String[] values = splitCSVString(line, mColumnsSeparator);
		removeQoutes(values);
		if (containsRequiredColumns(values)) {
			CSVTransaction transaction = new CSVTransaction();
			// IDs are 1-based and follow list order, e.g. the third row added gets 3.
			transaction.setID(getObjects().size() + 1);
			for (Map.Entry<Field, Integer> entry : mFieldsMap.entrySet()) {
				int index = entry.getValue().intValue();
				if (index >= 0 && index < values.length) {
					String string = values[index];
					// Required fields were already cast, so only the other columns are cast here;
					// a failed cast leaves the field at its default.
					Object value = mRequiredValues.get(entry.getKey());
					if (value == null) {
						value = castTo(string, entry.getKey().getType(), null);
					}
					if (value != null) {
						try {
							entry.getKey().set(transaction, value);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				}
			}
			transaction.setSource(line);
			getObjects().add(transaction);
		} else {
			// Any line that does not yield all required values is treated as a header. The
			// separator is quoted, so "|" splits as the character it is.
			String[] header = line.toLowerCase(Locale.getDefault()).split(
					Pattern.quote(mColumnsSeparator));
			removeQoutes(header);
			setHeader(header);
		}
	}

	/**
	 * Only the first character is used when splitting rows, but the whole string is used to split
	 * header lines.
	 */
	public void setColumnsSeparartor(String separator) {
		mColumnsSeparator = separator;
	}

	public void setMoneyParser(SimpleMoneyParser moneyParser) {
		this.mMoneyParser = moneyParser;
	}

	public void setDateParser(SimpleDateParser dateParser) {
		this.mDateParser = dateParser;
	}
	
	public void setHandler(ProgressDialogHandler handler) {
		mProgressHandler = handler;
	}
}
