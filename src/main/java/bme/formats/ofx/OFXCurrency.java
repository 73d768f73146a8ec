/*
 * Maps an OFX CURRENCY element, a rate and a currency code, and resolves the code to a stored
 * currency. getCurrency accepts the query result only when exactly one row matches. Zero or
 * several matches write an OFX event naming the code and return null.
 */
package bme.formats.ofx;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.virtualobjects.EventTypes;

import org.simpleframework.xml.Element;

/*
<CURRENCY>
<CURRATE>8000.0000
<CURSYM>USD
</CURRENCY>
 */
public class OFXCurrency {

    /**
     * Both elements are required, so a CURRENCY element missing either one fails to parse.
     */
    @Element(name = "CURRATE")
    private double mRate;
    @Element(name = "CURSYM")
    private String mCode;

    /**
     * Simple XML needs this no-argument constructor to create the object while reading.
     */
    public OFXCurrency() {
    }

    public OFXCurrency(String code, double rate) {
        mRate = rate;
        mCode = code;
    }

    public double getRate() {
        return mRate;
    }

    public String getCode() {
        return mCode;
    }

    public Currency getCurrency(DatabaseHelper mDatabase, boolean mainDatabase){
        Currency mCurrency = null;
        Currencies mCurrencies = new Currencies();
        // quotes are doubled so the code stays inside the SQL literal
        String escapedCode = mCode != null ? mCode.replace("'", "''") : null;
        // The % wildcards make this a substring match, so a short code can hit several stored
        // codes and yield null; a null code turns into the text null in the pattern.
        mCurrencies.getSimpleObjects(mDatabase, "C.Currencies_Code LIKE '%" + escapedCode + "%' ");
        if (mCurrencies.getCount() == 1) {
            mCurrency = (Currency) mCurrencies.getObject(0);
        }else if (mCurrencies.getCount() > 1){
            Event.write(mDatabase, R.string.events_sms_more_than_one_currency, mCode, EventTypes.EVENTTYPE_OFX);
        }else{
            Event.write(mDatabase, R.string.events_sms_more_no_currency, mCode, EventTypes.EVENTTYPE_OFX);
        }
        return mCurrency;
    }

}
