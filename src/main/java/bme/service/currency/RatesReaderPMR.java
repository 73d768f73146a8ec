/*
 * Reads a CSV rates feed through the CSV reader base. The request is narrowed to today's rates in
 * English, and each parsed row arrives as a String[] whose columns 1 to 4 hold the name, code,
 * rate and nominal. The base currency is RUP.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class RatesReaderPMR extends BaseCSVRatesReader {

	public RatesReaderPMR( ExchangeRatesSource source ) {
		super(source);
	}

	@Override
	protected String getUrlParams(String updateUrl) {
		Date currentTime = new Date();
		// Locale.US keeps the formatted date in ASCII digits whatever the device locale is, so the
		// query stays in yyyy-MM-dd form.
		return "&date="+new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(currentTime.getTime())+"&lang=en";
	}
	
	@Override
	protected String getCurrencyCode(Object node) throws JSONException {
		// Rows are cast to String[], so a row with fewer than five columns throws
		// ArrayIndexOutOfBoundsException here or in the other column getters.
		return ((String[]) node)[2];
	}

	@Override
	protected String getCurrencyFullName(Object node) throws JSONException {
		// Trimming removes padding around the name column, which the code and rate columns do not
		// get.
		return ((String[]) node)[1].trim();
	}

	@Override
	protected String getCurrencyRatePerNominal(Object node) throws JSONException {
		return ((String[]) node)[3];
	}

	@Override
	protected String getCurrencyNominal(Object node) throws JSONException {
		return ((String[]) node)[4];
	}
    
	@Override
	public String getBaseCurrencyCode() {
		return "RUP";
    }
	@Override
	public String getBaseCurrencyFullName() {
		return "Transnistrian ruble";
    }
}
