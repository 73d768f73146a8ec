/*
 * Reads a JSON ticker object whose keys are pair names and whose values are per-pair objects. Only
 * pairs prefixed "BTC_" yield a currency, with "last" as the rate against BTC.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.json.JSONException;
import org.json.JSONObject;

public class RatesReaderPoloniex extends BaseJSONRatesReader {
	
	/**
	 * Pair key of the item most recently returned by getNodesItem. The code and name getters read
	 * it, so they are valid only after getNodesItem has run for the same index.
	 */
	private String mNodesName;
	
	public RatesReaderPoloniex( ExchangeRatesSource source ) {
		super(source);
	}
	
	@Override
	public String getBaseCurrencyCode() {
		return "BTC";
    }
	
	@Override
	public String getBaseCurrencyFullName() {
		return "BTC";
    }


	@Override
	protected Object createJSONInstance(String strLine) throws JSONException {
		return new JSONObject(strLine);
	}

	@Override
	protected int getNodesLength(Object jsonObject) {
		return ((JSONObject)jsonObject).length();
	}
	
	@Override
	protected Object getNodesItem(Object jsonArray, int index) throws JSONException {
		JSONObject object = ((JSONObject)jsonArray);
		// The key is taken by position from names(), so index and key stay matched only while the
		// object is not modified during iteration.
		mNodesName = object.names().getString(index);
		return object.optJSONObject(mNodesName);
	}
	
	@Override
	protected String getDocumentsCurrencyRatePerNominal(JSONObject document) throws JSONException {
		return document.getString("last");
	}
	
	private String getCurrencyName(String stringPair) {
		// For example, "BTC_ETH" gives "ETH", while "USDT_BTC" or a null key gives an empty
		// string.
		return stringPair != null && stringPair.startsWith("BTC_") ? stringPair.substring(4, stringPair.length()) : "";
	}
	
	@Override
	protected String getDocumentsCurrencyCode(JSONObject document) throws JSONException {
		return getCurrencyName(mNodesName);
	}

	@Override
	protected String getDocumentsCurrencyFullName(JSONObject document) throws JSONException {
		return getCurrencyName(mNodesName);
	}
	
}
