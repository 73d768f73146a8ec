/*
 * Reads a rates source as one JSON text, from a raw resource or an HTTP GET, and parses it into a
 * JSONArray by default. It then adapts the base reader's untyped node hooks to JSONObject rows.
 * Subclasses name the fields for code, full name and rate, and may add a nominal.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJSONRatesReader extends BaseRatesReader {
	
	public BaseJSONRatesReader(ExchangeRatesSource exchangeRatesSource) {	
		super(exchangeRatesSource);		
	}
	
	/**
	 * Subclasses may override this to build another JSON type; one that returns a JSONObject must
	 * also override getDocumentsRoot to return a JSONArray, because getNodesLength and
	 * getNodesItem cast the root to JSONArray.
	 */
	protected Object createJSONInstance(String jsonText) throws JSONException{
		return new JSONArray(jsonText);
	}
    
    private String readInputStream(InputStream stream) throws IOException{
    	  StringBuilder builder = new StringBuilder();
    	 
  		  BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
          String line;
          
          // Lines are concatenated with no separator, so the line breaks are dropped before
          // parsing.
          while ((line = reader.readLine()) != null) {
        	  builder.append(line);
          }           	
    	  
    	  return builder.toString();
    }
    
    private InputStream getHTTPInputStream(URL url) throws IOException{
    	HttpURLConnection urlConnection = (HttpURLConnection) getExchangeRatesUrl().openConnection();
  		urlConnection.setRequestMethod("GET");
  		try {
  			urlConnection.connect();
  			return urlConnection.getInputStream();
  		} catch (IOException e) {
  			urlConnection.disconnect();
  			throw e;
  		}
    }
    
	@Override
	protected Object readRatesInputStream(InputStream stream) throws IOException, JSONException {
		return createJSONInstance(readInputStream(stream));
	}
	
	@Override
	protected Object readRatesURL(URL url) throws JSONException, IOException {
		InputStream stream = getHTTPInputStream(url);
		try {
			return createJSONInstance(readInputStream(stream));
		} finally {
			stream.close();
		}
	}
    
	@Override
	protected int getNodesLength(Object nodes) {
		JSONArray jsonArray;
		jsonArray = (JSONArray)nodes;
		return jsonArray.length();
	}

	@Override
	protected Object getNodesItem(Object nodes, int index) throws JSONException {
		JSONArray jsonArray = (JSONArray)nodes;
		return jsonArray.getJSONObject(index);
	}
	
	@Override
	protected Object getDocumentsRoot(Object document) {		
		return document;
	}
	
	protected abstract String getDocumentsCurrencyCode(JSONObject node) throws JSONException;
	protected abstract String getDocumentsCurrencyFullName(JSONObject node) throws JSONException;
	protected abstract String getDocumentsCurrencyRatePerNominal(JSONObject node) throws JSONException;
	
	/**
	 * Returning null makes the base reader treat the rate as already being for one unit, with a
	 * nominal of 1.
	 */
	protected String getCurrencyNominal(JSONObject node) throws JSONException{
		return null;
	}
	
	@Override
	protected final String getCurrencyCode(Object node) throws JSONException {
		return getDocumentsCurrencyCode((JSONObject)node);
	}

	@Override
	protected final String getCurrencyFullName(Object node) throws JSONException {
		return getDocumentsCurrencyFullName((JSONObject)node);
	}

	@Override
	protected final String getCurrencyRatePerNominal(Object node) throws JSONException {
		return getDocumentsCurrencyRatePerNominal((JSONObject)node);
	}

	/**
	 * The cast selects the JSONObject overload above, so a subclass's override of that overload is
	 * what runs, and this final method does not call itself.
	 */
	@Override
	protected final String getCurrencyNominal(Object node) throws JSONException {
		return getCurrencyNominal((JSONObject)node);
	}
}
