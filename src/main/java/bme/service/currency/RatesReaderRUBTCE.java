/*
 * Fetches rouble-quoted ticker data in two steps. getUrlParams first downloads the "/info"
 * document and builds a ticker path listing every pair ending in "_rur". The base reader then
 * parses the ticker response, a JSON object keyed by pair name. getNodesItem records each key in
 * mNodesName, and the code and name getters read that field afterwards, so they depend on that
 * call order. Rates come from each pair's "last" value.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesReaderRUBTCE extends BaseJSONRatesReader {
	
	/**
	 * Pair key from the latest getNodesItem call, such as "btc_rur". The code and name getters
	 * depend on it.
	 */
	private String mNodesName;

	public RatesReaderRUBTCE(ExchangeRatesSource source) {
		super(source);
	}

	@Override
	protected String getUrlParams(String updateUrl) {
		StringBuilder sb = new StringBuilder();

		URL url = null;
		try {
			// The info endpoint is derived by appending "/info" to the update URL. A malformed
			// result leaves url null and skips the request.
			url = new URL(updateUrl.concat("/info"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		InputStream responseStream = null;
		HttpURLConnection conn = null;
		if(url!=null){
			try {
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}
	
			if (conn != null) {
				try {
					conn.setRequestMethod("GET");
				} catch (ProtocolException e) {
					e.printStackTrace();
				}
				try {
					conn.connect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					responseStream = conn.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Every step prints its exception and carries on, so any network or parse failure ends
		// with jsonObj still null and the method returning null.
		JSONObject jsonObj = null;
		if(responseStream!=null){			
			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
			try {
				for (String line; (line = reader.readLine()) != null;) {
					sb.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				jsonObj = new JSONObject(sb.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (conn != null) {
			// Disconnect runs after the body has been fully read and the reader closed, because
			// the body is consumed from this connection's stream.
			conn.disconnect();
		}
		
		if(jsonObj!=null){
			// Join all pairs quoted in roubles into the ticker request path
			JSONObject info = jsonObj.optJSONObject("pairs");
			// The builder still holds the raw info body, so it is replaced before the path is
			// assembled.
			sb = new StringBuilder();
			if(info!=null){
				JSONArray nodesName = info.names();
				for (int i = 0; i < info.length(); i++) {
					String currentName = nodesName.optString(i);
					if (currentName!=null && currentName.endsWith("_rur")) {
						if (sb.length() > 0) {
							sb.append("-");
						}
						sb.append(currentName);
					}
				}
				sb.insert(0, "/ticker/");
				// For example, pairs btc_rur, eth_usd and ltc_rur give
				// "/ticker/btc_rur-ltc_rur?ignore_invalid=1". If no pair matches, the path is
				// "/ticker/?ignore_invalid=1", and a missing "pairs" object returns an empty
				// string.
				sb.append("?ignore_invalid=1");
			}
			return sb.toString();
		}
    
	    return null;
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
		mNodesName = object.names().getString(index);
		return object.optJSONObject(mNodesName);
	}
	
	@Override
	protected String getDocumentsCurrencyRatePerNominal(JSONObject document) throws JSONException {
		return document.getString("last");
	}
	
	@Override
	protected String getDocumentsCurrencyCode(JSONObject document) throws JSONException {
		String pairName = mNodesName; 
		// Takes the first three characters of the pair key, so "btc_rur" gives "btc". A key
		// shorter than three characters throws StringIndexOutOfBoundsException.
		return pairName!=null?pairName.substring(0, 3):"";
	}

	@Override
	protected String getDocumentsCurrencyFullName(JSONObject document) throws JSONException {
		String pairName = mNodesName; 
		return pairName!=null?pairName.substring(0, 3):"";
	}
    
    @Override
	public String getBaseCurrencyCode() {
		return "RUR";
    }
    
    @Override
	public String getBaseCurrencyFullName() {
		return "RUR";
    }

	
}
