/*
 * Reads a rates source as plain text lines, either from a raw resource or by an HTTP GET. Each
 * line reaches the base reader's row loop as an array of comma-separated fields. The list of lines
 * itself serves as the root, and subclasses supply the per-field currency hooks.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.xml.sax.SAXException;

public abstract class BaseCSVRatesReader extends BaseRatesReader {

	public BaseCSVRatesReader(ExchangeRatesSource exchangeRatesSource) {
		super(exchangeRatesSource);
	}
	
    private ArrayList<String> readInputStream(InputStream stream) throws IOException{
    	ArrayList<String> lines = new ArrayList<String>();
		 
  		// Decodes with the platform default charset and drops the line terminators.
  		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        
        while ((line = reader.readLine()) != null) {        	
        	lines.add(line);
        }  
        
        return lines;
    }
    
    private InputStream getHTTPInputStream(URL url) throws IOException{
    	// Connects to getExchangeRatesUrl() rather than to the url argument; when reached through
    	// readRatesURL, both are the same object.
    	HttpURLConnection urlConnection = (HttpURLConnection) getExchangeRatesUrl().openConnection();
  		urlConnection.setRequestMethod("GET");
  		urlConnection.connect();
  		return urlConnection.getInputStream();
    }
    
	@Override
	protected Object readRatesInputStream(InputStream stream) throws IOException, JSONException {
		return  readInputStream(stream); 
	}
	
	@Override
	protected Object readRatesURL(URL url) throws SAXException, IOException, JSONException {
		InputStream stream = getHTTPInputStream(url);
		try {
			return readInputStream(stream);
		} finally {
			// Closing in finally releases the response stream even when reading fails partway.
			stream.close();
		}
	}
    
	@Override
	protected int getNodesLength(Object nodes) {
		@SuppressWarnings("unchecked")
		ArrayList<String> lines = (ArrayList<String>)nodes;
		return lines.size();
	}

	@Override
	protected Object getNodesItem(Object nodes, int index) throws JSONException {
		@SuppressWarnings("unchecked")
		ArrayList<String> lines = (ArrayList<String>)nodes;
		String line = lines.get(index);
		// String.split drops trailing empty fields, so "USD,1.5,," yields two elements, and a line
		// with no comma becomes a single-element array.
		String[] lineParts = line.split(",");
		
		return lineParts;
	}
	
	protected String getColumnsSeparator(){
		return "?";
	}
	
	@Override
	protected Object getDocumentsRoot(Object document) {		
		return document;
	}
}
