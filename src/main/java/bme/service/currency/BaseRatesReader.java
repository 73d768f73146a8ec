/*
 * Loads exchange rates from a source. readExhangeRates builds the URL and fetches it,
 * readExhangeRatesFromResource reads a bundled raw resource, and both hand the parsed document to
 * readRatesDocument. That loop asks subclass hooks for the root, the row count, each row and its
 * code, name, rate and nominal, and rebuilds the shared code-to-currency map. It finally adds the
 * base currency at rate 1.
 */
package bme.service.currency;

import android.content.Context;

import bme.database.sqlobjects.ExchangeRatesSource;
import bme.formats.csv.SimpleMoneyParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.xml.sax.SAXException;

public abstract class BaseRatesReader {
	/**
	 * The map keeps insertion order, so getCurrencyRate's first match follows document order, with
	 * the base currency normally last.
	 */
	private LinkedHashMap<String, BZCurrency> mExchangeRates = new LinkedHashMap<String, BZCurrency>();
	/**
	 * Stays null until initExchangeRatesUrl runs; the resource path never sets it.
	 */
	private URL mExchangeRatesUrl;
	private ExchangeRatesSource mExchangeRatesSource;
	private SimpleMoneyParser mSimpleMoneyParser;
	public abstract String getBaseCurrencyCode();
	protected abstract String getCurrencyCode(Object node) throws JSONException;
	protected abstract String getCurrencyFullName(Object node) throws JSONException;
	protected abstract String getCurrencyRatePerNominal(Object node) throws JSONException;
	protected abstract String getCurrencyNominal(Object node) throws JSONException;
	
	protected Object getDocumentsRoot(Object document){
		return null;
	} 
	
	protected int getNodesLength(Object nodes){
		return 0;
	}
	
	protected Object getNodesItem(Object nodes, int index) throws JSONException{
		return null;
	}
	
	protected String getUrlParams(String url){
		return "";
	}
	
	protected Object readRatesResource(Context context, int id) throws IOException, JSONException, SAXException{
		return readRatesInputStream(context.getResources().openRawResource(id));
	}
	
	protected Object readRatesInputStream(InputStream stream) throws IOException, JSONException, SAXException{
		return null;
	}
	
	protected Object readRatesURL(URL url) throws SAXException, IOException, JSONException{
		return null;
	}
	
	
	protected boolean isBaseCurrencyTurned(){
		return false;
	} 
	
	/**
	 * Example: rate text "66.5" with nominal "100" gives 0.665 per unit; if the base currency is
	 * turned, 1/0.665 ≈ 1.504 is returned instead.
	 */
	private double getDocumentsCurrencyRate(Object node) throws JSONException{
		final String currencyRatePerNominal = getCurrencyRatePerNominal(node);
		final String currencyNominal = getCurrencyNominal(node);
		
		final double rate;
		
		if (currencyNominal != null){
			rate = evalCurrencyRate(currencyRatePerNominal, currencyNominal);
		}else{
			rate = evalCurrencyRate(currencyRatePerNominal);
		}
		
		return isBaseCurrencyTurned() ? 1/rate : rate;
	}
	
	private double evalCurrencyRate(String ratePerNominal, String nominal){
		double currencyRatePerNominalFrac = parseDouble(ratePerNominal);
		double nominalFrac = parseDouble(nominal);
		return evalCurrencyRate(currencyRatePerNominalFrac, nominalFrac);
	}
	
	private double evalCurrencyRate(String ratePerNominal){
		double currencyRatePerNominalFrac = parseDouble(ratePerNominal);
		return evalCurrencyRate(currencyRatePerNominalFrac, 1);
	}
	
	protected double evalCurrencyRate(double ratePerNominal, double nominal){
		double rate;
		if (nominal != 0) {			
			rate = ratePerNominal/nominal;// - rate for one unit
		}else{
			rate = ratePerNominal;
		}
		
		return rate;
	}
	
    /**
     * A parsed value of 0 becomes 1, so the nominal division and the 1/rate inversion never get a
     * zero from parsing.
     */
    protected double parseDouble(String doubleString){
    	double result = mSimpleMoneyParser.parseDouble(doubleString, null);
    	
    	if (result == 0){
    		result = 1;
    	}
    	
    	return result;
    }
	
	private void addCurrency(String currencyCode, String fullName, double rate){
		BZCurrency currency = new BZCurrency(currencyCode, fullName, rate);
		mExchangeRates.put(currencyCode, currency);
	}
	
	public LinkedHashMap<String, BZCurrency> getExchangeRates(){
		return mExchangeRates;
	}
	
	/**
	 * Puts the base currency at rate 1 after all rows; if a row carried the same code, that
	 * entry's rate becomes 1 but it keeps its place in the map.
	 */
	protected void afterExchangeRatesRead(){
		String baseCurrencyCode = getBaseCurrencyCode();
		
		if (baseCurrencyCode != null && !baseCurrencyCode.isEmpty()){
			addCurrency(baseCurrencyCode, getBaseCurrencyFullName(), 1);
		}		
	}
	
	public String getBaseCurrencyFullName(){
		return "";
	}

	/**
	 * Appends the getUrlParams result verbatim, so subclasses must include any "?" or "&"
	 * themselves.
	 */
	protected void initExchangeRatesUrl() throws MalformedURLException {		
		String url = mExchangeRatesSource.getAddress();
		String urlParams = getUrlParams(url);
		
		if (urlParams != null && !urlParams.isEmpty()){
			url += urlParams;
		}
		
        mExchangeRatesUrl = new URL(url);
	}
	
	/**
	 * A null document leaves the previous rates untouched; otherwise the map is cleared first, so
	 * rates from an earlier read never mix with this one.
	 */
	private void readRatesDocument(Object document) throws JSONException{
		if (document == null){
			return;
		}
		
		getExchangeRates().clear();
		final Object root = getDocumentsRoot(document);
		
		if (root != null){		
			for (int i = 0; i < getNodesLength(root); i++) {
	        	final Object entry = getNodesItem(root, i);
	        	final String currencyCode = getCurrencyCode(entry);
	        	final String fullName = getCurrencyFullName(entry);
	        	// The rate is computed for every row, but a row with an empty code is dropped
	        	// rather than stored under "".
	        	final double rate = getDocumentsCurrencyRate(entry);			
				if (!currencyCode.isEmpty()) {
					addCurrency(currencyCode, fullName, rate);
	        	}
			}
		}
		
		// This runs even when the root is null, in which case the map holds only the base
		// currency.
		afterExchangeRatesRead();
	}
	
	public BaseRatesReader(ExchangeRatesSource exchangeRatesSource) {	
		mExchangeRatesSource = exchangeRatesSource;
		mSimpleMoneyParser = new SimpleMoneyParser(null, false, false, false);
	}

	public void readExhangeRatesFromResource(Context context, int id) throws JSONException, IOException, SAXException{
		readRatesDocument(readRatesResource(context, id));
	}
	
	/**
	 * The URL is rebuilt on each call from the source's current address.
	 */
	public void readExhangeRates() throws MalformedURLException, SAXException, IOException, JSONException {
		initExchangeRatesUrl();
		readRatesDocument(readRatesURL(mExchangeRatesUrl));
	}
	
	/**
	 * Matches each stored code, case-insensitively, as a substring of the given text, in map
	 * order; for example "UAH грн" finds the key "uah". Returns 0 when nothing matches.
	 */
	public double getCurrencyRate(String currencyCodes){
		double result = 0;		
		String currencyText = currencyCodes.toLowerCase();
		
		for (Map.Entry<String, BZCurrency> currencyEntry : mExchangeRates.entrySet()) {
			String key = currencyEntry.getKey().toLowerCase();
	        if (currencyText.contains(key)){
	        	BZCurrency currency = currencyEntry.getValue();
	        	result = currency.getRate();
	        	  break;
	        }
	    }

		return result;
	}
	
	public URL getExchangeRatesUrl(){
		return mExchangeRatesUrl;
	}
	
	/**
	 * -1 marks a reader that was built without a source.
	 */
	public long getExchangeSourceId(){
		if (mExchangeRatesSource == null){
			return -1;
		}else{
			return mExchangeRatesSource.getID();
		}
	}
}
