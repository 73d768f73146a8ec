/*
 * Maps a row of the Currencies table onto an object holding name, code, rate, presentation, full
 * name, fraction digits and rate date, and writes it back together with an exchange-rates source
 * reference. Loading is a two-step sequence: setCacheForColumnsIndexes resolves column positions
 * from the cursor, then setObjectFromResultSet reads the fields through those positions and parses
 * the date through a one-entry static cache. The rate helpers either read this currency's own rate
 * lazily by ID, or look up another currency by code and divide this rate by that one to get a
 * cross rate. The code field may hold several codes separated by comma, semicolon or space;
 * fraction-digit detection splits it on those characters, and tag editing of the code uses a space
 * delimiter.
 */
package bme.database.sqlobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.CurrencyIndexes;
import bme.database.sqlbase.BZCodedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Scanner;

import org.simpleframework.xml.Element;

public class Currency extends BZCodedObject {
	@Element(required = false)
	private double mRate;
	@Element(required = false)
	private String mPresentation;
	/**
	 * Not in the field map and not XML-serialized, so it reaches the database only through the
	 * getContentValues overrides.
	 */
	private long mExchangeSourceId;
	/**
	 * Defaults to the moment of construction, so a currency that never had a date loaded still
	 * shows one in getDate and getFlexSummary.
	 */
	private Date mDateTime = new Date();
	@Element(required = false)
	private String mFullName;
	@Element(required = false)
	private int mFractionDigits;
	
	/**
	 * Both constructors set the table name because the column names used when reading, such as
	 * Currencies_Rate, are built from mTableName; both also default fraction digits to 2.
	 */
	public Currency(String phName, String phCode, double phRate, String phPresentation)
	{
		super(phName, phCode);
		mRate = phRate;
		mPresentation = phPresentation;
		mFullName = "";
		mFractionDigits = 2;
		setTableName("Currencies");
	}
	
	public Currency()
	{
		mRate = 0;
		mPresentation = "";
		mFullName = "";
		mFractionDigits = 2;
		setTableName("Currencies");
	}
    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> dbFieldsMap) {    	
    	// The superclass entries go in first; a LinkedHashMap keeps that insertion order, followed
    	// by these currency-specific field-to-column pairs.
    	super.initDBFieldsMap(dbFieldsMap);
    	dbFieldsMap.put("mRate", "Currencies_Rate");
    	dbFieldsMap.put("mPresentation", "Currencies_Presentation");
    	dbFieldsMap.put("mDateTime", "Currencies_Date");
    	dbFieldsMap.put("mFullName", "Currencies_FullName");
    	dbFieldsMap.put("mFractionDigits", "Currencies_FractionDigits");
    }
    @Override
    protected void initFields(@NonNull Context context, @NonNull String purpose, @NonNull LinkedHashMap<String, String> rValues) {
    	// The map is cleared before filling, so any purpose other than "edit" returns an empty
    	// map.
    	rValues.clear();
    	if (purpose.equals("edit")){
	    	rValues.put("mName", context.getString(R.string.code));
	        rValues.put("mCode", context.getString(R.string.code_sms_key_space));
	        rValues.put("mRate", context.getString(R.string.currency_rate));
	        rValues.put("mPresentation", context.getString(R.string.currency_presentation));
	        rValues.put("mFullName", context.getString(R.string.name));
	        rValues.put("mFractionDigits", context.getString(R.string.currency_fractiondigits));
    	}
    }

    @Override
    protected String getSelectQuery(@NonNull long objectID)
    {
		// Returns null when no table name is set; the numeric objectID is concatenated straight
		// into the WHERE clause.
		if (!mTableName.isEmpty())
		return  "SELECT C.Currencies_ID,"	+
				  "       C.Currencies_UUID," +
				  "       C.Currencies_Name," +
				  "       C.Currencies_FullName,\t\t" +
				  "C.Currencies_Code," +
				  "       C.Currencies_Rate," +
				  "       C.Currencies_Date," +
				  "       C.Currencies_Presentation," +
				  "       C.Currencies_FractionDigits " +
				  "FROM Currencies C " +
				  "WHERE C.Currencies_ID = "	+ objectID;
		else return null;
    }
    // Cache of the last parsed date string and its value
    private static String DATE_STRING;
    /**
     * Static, so the cache is shared by every Currency instance: consecutive rows carrying the
     * same date string are parsed only once.
     */
    private static Date DATE;
    
	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new CurrencyIndexes();
	}
	@Override
	public void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cursorColumnsIndexes){
        super.setCacheForColumnsIndexes(cursor, cursorColumnsIndexes);
    	// A column missing from the cursor gets -1 from getColumnIndex; an indexes object that
    	// already reports itself initialized is left untouched.
    	if (!cursorColumnsIndexes.getInitialized())
        {
    		CurrencyIndexes namedIDCursorColumnsIndexes = (CurrencyIndexes)cursorColumnsIndexes;
    		namedIDCursorColumnsIndexes.Rate = cursor.getColumnIndex(mTableName.concat("_Rate"));        	
    		namedIDCursorColumnsIndexes.Date = cursor.getColumnIndex(mTableName.concat("_Date"));
    		namedIDCursorColumnsIndexes.Presentation = cursor.getColumnIndex(mTableName.concat("_Presentation"));
    		namedIDCursorColumnsIndexes.FullName = cursor.getColumnIndex(mTableName.concat("_FullName"));
    		namedIDCursorColumnsIndexes.FractionDigits = cursor.getColumnIndex(mTableName.concat("_FractionDigits"));
        }
    }
    @Override
    public void	setAsNamedObjectFromResultSet(@NonNull Cursor cursor, @NonNull DatabaseHelper dh)
	{
		super.setAsNamedObjectFromResultSet(cursor, dh);
		// A named (short) load also reads the full name, so getLongName(Context) can show it even
		// when rate and date were not loaded.
		mFullName = cursor.getString(((CurrencyIndexes)getCursorColumnsIndexes()).FullName);
	}
    @Override
    public void setObjectFromResultSet(Cursor cursor, DatabaseHelper dh, Boolean isNested)    
    {
    	// A nested load fills only the superclass fields; rate, presentation, full name, fraction
    	// digits and date keep their current values.
    	if (isNested)
    	{
    		super.setObjectFromResultSet(cursor, dh, isNested);
    	}
    	else
    	{
    		super.setObjectFromResultSet(cursor, dh, isNested);
    		
    		CurrencyIndexes cursorColumnsIndexes = (CurrencyIndexes)getCursorColumnsIndexes();
    		
    		mRate = cursor.getDouble(cursorColumnsIndexes.Rate); 
            mPresentation = cursor.getString(cursorColumnsIndexes.Presentation); 
            mFullName = cursor.getString(cursorColumnsIndexes.FullName);
            mFractionDigits = cursor.getInt(cursorColumnsIndexes.FractionDigits);
            // Needs a date index above zero and a non-null value; otherwise mDateTime keeps its
            // previous value, which is the construction time for a fresh object.
            if (cursorColumnsIndexes.Date > 0 && !cursor.isNull(cursorColumnsIndexes.Date))
            {
            	String dateStr = cursor.getString(cursorColumnsIndexes.Date); 
            	
        		// Cache hit: the Date object stored in the cache is shared with this instance
        		// rather than being parsed again.
        		if(dateStr.equals(DATE_STRING))
                {
                	mDateTime = DATE;
                }    
                else
                {
                	try {
                		// An 8-character value is parsed with the helper's date-only format; any
                		// other length goes to its date-time format.
                		if (dateStr.length() == 8)
                		{
                			mDateTime = dh.getDatabaseDateFormat().parse(dateStr);
                		}
                		else
                		{
                			mDateTime = dh.getDatabaseDateTimeFormat().parse(dateStr);
                		}
                		// The cache is updated only after a successful parse; on ParseException
                		// both the cache and mDateTime stay as they were.
                		DATE_STRING = dateStr; 
                		DATE = mDateTime;
                	} 
                	catch (ParseException e) {
                		e.printStackTrace();                    
                	}
                } 
        	}
    	}
    }
    
    @Override
    public String getLongName(DecimalFormat rDf) {
		String rLongName;
    	// Only a saved currency (ID above zero) shows its rate: name "USD", rate 1.5 and a "0.00"
    	// format give "USD (1.50)"; an unsaved one shows only its name.
    	if (getID() > 0)
    	{
    		rLongName = mName.concat(" (").concat(rDf.format(mRate)).concat(")");	
    	}
    	else
    	{
    		rLongName = mName;
    	}
    	return rLongName;
	}

    @Override
    public String getLongName(@NonNull Context context) {
		String rLongName;
    	// The full name is appended only when it is non-empty and differs from the name: "EUR"
    	// with "Euro" gives "EUR, Euro", while "EUR" with "EUR" gives just "EUR".
    	if (mFullName != null && !mFullName.isEmpty() && !mName.equals(mFullName))
    	{
    		rLongName = mName.concat(", ").concat(mFullName);	
    	}
    	else
    	{
    		rLongName = mName;
    	}
    	return rLongName;
	}

	public void setRate(double phRate) {
		mRate = phRate;		
	}
	
	public double getRate() {
    	return mRate;
	}

	public double getRate(DatabaseHelper databaseHelper) {
		// Queries only while the cached rate is 0 and stores the result in mRate; if no row is
		// found the rate stays 0 and the next call queries again.
		if (mRate == 0)
		{
			Cursor cursor = getCursor(databaseHelper,   " SELECT C.Currencies_Rate" +
		            											             "   FROM Currencies C" +
		            											             "   WHERE C.Currencies_ID = " + getID(), new String[]{});
			if (cursor != null)
			{				
				if(cursor.moveToFirst())
				{
					mRate = cursor.getDouble(0);
				}		
				cursor.close();
				// The database is closed only when a cursor was obtained.
				closeDatabase(databaseHelper);
			}			
		}		
		
		return mRate;
	}	
    
    public String getPresentation() 
    {
    	return mPresentation;    	
	}
    
    /**
     * The pattern wraps the code in %, so any stored code containing the text matches, and the
     * first matching row's rate is used; 0 when nothing matches. The caller owns the open
     * database, so it is not closed here.
     */
    protected double getCurrencyRate(SQLiteDatabase openedDatabase, String currencyCode)
	{
		String 		selectQuery;
		double		rRate = 0;
		
	    selectQuery = " SELECT C.Currencies_Rate" +
	        						  "   FROM Currencies C" +
	        						  "   WHERE C.Currencies_Code LIKE ? ";
	    Cursor resultSet = openedDatabase.rawQuery(selectQuery, new String[]{"%" + currencyCode + "%"});
	    
	    if (resultSet != null)
		{				
			if(resultSet.moveToFirst())
			{
				rRate = resultSet.getDouble(0);
			}		
			resultSet.close();
		}        	
	    
	    return rRate;
	}
    
    /**
     * Same lookup as the SQLiteDatabase overload, but the cursor is opened through the helper and
     * the database is closed afterwards.
     */
    protected double getCurrencyRate(DatabaseHelper databaseHelper, String currencyCode)
	{
		double		rRate = 0;
		
		String selectQuery = " SELECT C.Currencies_Rate" +
									 "   FROM Currencies C" +
									 "   WHERE C.Currencies_Code LIKE ? ";
	    
		Cursor resultSet = getCursor(databaseHelper, selectQuery, new String[]{"%" + currencyCode + "%"});    
	    if (resultSet != null)
		{				
			if(resultSet.moveToFirst())
			{
				rRate = resultSet.getDouble(0);
			}		
			resultSet.close();
			closeDatabase(databaseHelper);
		}        	
	    
	    return rRate;
	}
    
    /**
     * True when any row's code contains currencyCode; the query's SELECT list is ignored, only the
     * existence of a first row counts.
     */
    public boolean isExist(SQLiteDatabase openedDatabase, String currencyCode)
	{
		String 		selectQuery;
		boolean		rIsExist = false;
		
	    selectQuery = " SELECT C.Currencies_ID" +
	        						  "   FROM Currencies C" +
	        						  "   WHERE C.Currencies_Code LIKE ? ";	    
	    
	    Cursor resultSet = openedDatabase.rawQuery(selectQuery, new String[]{"%" + currencyCode + "%"});
	    
	    if (resultSet != null)
		{				
			rIsExist = resultSet.moveToFirst();		
			resultSet.close();
		}        	
	    
	    return rIsExist;
	}
    
    /**
     * Cross rate of this currency against the given one: this rate 90 and a found rate 60 give
     * 1.5. It returns 0 when the code is not found or its rate is 0, which also avoids dividing by
     * zero.
     */
    public double getRate(SQLiteDatabase openedDatabase, String currencyCode)
	{
		double currencyRate = getCurrencyRate(openedDatabase, currencyCode);
		if (currencyRate != 0)
			return mRate / currencyRate;
		else return 0;
	}
    
    public double getRate(DatabaseHelper databaseHelper, String currencyCode)
	{
		double currencyRate = getCurrencyRate(databaseHelper, currencyCode);
		if (currencyRate != 0)
			return mRate / currencyRate;
		else return 0;
	}
    
    public String getDate(Context iCallerContext){
    	
    	// A null date gives an empty string, which getFlexSummary takes as "no date" and leaves
    	// out of the summary.
    	if (mDateTime != null)
    	{
    		return DateUtils.formatDateTime(iCallerContext, mDateTime.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);    		    	    		
    	}
    	else
    	{
    		return "";
    	}
    }

	public String getRate(DecimalFormat df){
    	    	    	
    		return df.format(mRate); 
	}
	
	public void setDate(Date mDate){
		mDateTime = mDate;
	}

    @Override 
    public void afterFieldChanged(BZEditableAdapter bzEditableAdapter, String preferenceKey){
    	// Whatever field the user changed, mDateTime is added to the adapter's user-modified
    	// names, so the date travels with every edit.
    	bzEditableAdapter.addUserModifiedFieldName("mDateTime");
	}
	
	public void setPresentation(String mPres){
		mPresentation = mPres;
	}

	public void setFullName(String fullName) {
		mFullName = fullName;
	}
	public String getFullName() {
		return mFullName;
	}
	public void setExchangeRatesSourceId(long exchangeSourceId) {
		mExchangeSourceId = exchangeSourceId;
	}
	
	@Override 
	protected void getContentValues(ContentValues rValues, LinkedHashMap<String, String> dbFieldsMap, ArrayList<String> userModifiedFieldsNames){
		super.getContentValues(rValues, dbFieldsMap, userModifiedFieldsNames);
		// A positive source id is written; zero or a negative value writes an explicit NULL,
		// clearing any earlier link. The other overload applies the same rule.
		if (mExchangeSourceId > 0)
		{
			rValues.put("ExchangeRatesSources_ID", mExchangeSourceId);	
		}
		else
		{
			rValues.putNull("ExchangeRatesSources_ID");
		}
	}
	@Override
	protected void getContentValues(ContentValues rValues){
		super.getContentValues(rValues);
		if (mExchangeSourceId > 0)
		{
			rValues.put("ExchangeRatesSources_ID", mExchangeSourceId);	
		}
		else
		{
			rValues.putNull("ExchangeRatesSources_ID");
		}
	}

	public int getFractionDigits() {
		return mFractionDigits;
	}
	
	public void setSystemFractionDigits() {
        // Uses the default locale only for upper-casing the code before matching ISO 4217 codes.
        mFractionDigits = getFractionDigits(Locale.getDefault());
    }

    /**
     * Splits the upper-cased code on comma, semicolon or space and tries each token with
     * java.util.Currency.getInstance; the first token it accepts decides: "usd;xyz" gives USD, so
     * 2, and "JPY" gives 0. Tokens it rejects, including empty ones between adjacent delimiters,
     * throw IllegalArgumentException, which is printed before the next token is tried. An empty or
     * null code, or one with no accepted token, yields 2.
     */
    private int getFractionDigits(@NonNull Locale locale) {
        int rFractionDigits = 2;
        String currencyCodes;
        if (!((currencyCodes = getCode()) == null || currencyCodes.isEmpty())) {
            boolean loop = true;
            Scanner scanner = new Scanner(currencyCodes.toUpperCase(locale));
            scanner.useLocale(Locale.US);
            scanner.useDelimiter("[,; ]");
            // Use the first code that is a known ISO 4217 currency
            while (loop && scanner.hasNext()) {
                try {
                    java.util.Currency currency = java.util.Currency.getInstance(scanner.next().trim());
                    rFractionDigits = currency.getDefaultFractionDigits();
                    loop = false;
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            scanner.close();
        }
        return rFractionDigits;
    }

    public boolean hasFractionDigits() {
        // False for zero digits, as for a code like JPY after setSystemFractionDigits.
        return mFractionDigits > 0;
    }

    @NonNull
	@Override
	protected String getFlexSummary(Context context, FlexibleAdapter flexibleAdapter) {
        // The cast requires the list adapter to be a BZFlexibleListAdapter; its helper's currency
        // format shapes the rate, e.g. "1.50", followed by the date in parentheses when getDate is
        // non-empty.
        DecimalFormat currencyFormat = ((BZFlexibleListAdapter)flexibleAdapter).getDatabaseHelper().getCurrencyFormat();
		String rate = getRate(currencyFormat);
        String getDate = getDate(context);
        if (getDate != null && !getDate.isEmpty()) {
            rate = rate.concat(" (").concat(getDate).concat(")");
        }
        return rate;
	}

	@Override
	public boolean isEditableTagsField(@NonNull String prefKey) {
		// Only the code field is edited as tags, split by the single space returned from
		// getTagDelimiterV2.
		return prefKey.equals("mCode");
	}

	@NonNull
	@Override
	protected String defineListClassName() {
		return "bme.database.sqlobjects.Currencies";
	}

	@Override
	public String getTagDelimiterV2(@NonNull String s_field) {
		return " ";
	}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_currency;
	}

}
