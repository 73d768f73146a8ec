/*
 * Parses a rates source into a DOM document, from a raw resource or the exchange URL. Every
 * element with a given tag, Cube by default, becomes a row. The class adapts the base reader's
 * untyped node hooks to Element. Subclasses read the code, full name, rate and optional nominal
 * from each element, for which getSubnodeValue is available.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class BaseXMLRatesReader extends BaseRatesReader {
	
	public BaseXMLRatesReader(ExchangeRatesSource exchangeRatesSource) {
		super(exchangeRatesSource);		
	}
	
	/**
	 * getElementsByTagName matches at every depth, so nested Cube elements each become a row;
	 * subclasses override this to select another tag or subtree.
	 */
	protected NodeList getRootNodes(Document document){
		return document.getElementsByTagName("Cube");
	}
	
	/**
	 * Returns the text of the first descendant with that tag, or "" when there is none, so a
	 * missing field reads as empty rather than null.
	 */
	protected String getSubnodeValue(Element entry, String subNodeId){
    	NodeList children = entry.getElementsByTagName(subNodeId);
    	String result = "";
    	
    	if(children.getLength() > 0){
    		result = children.item(0).getTextContent();
    	}  
    	
    	return result;
	}
	
	protected abstract String getCurrencyCode(Element element);
	protected abstract String getCurrencyFullName(Element element);
	
	// Factory that does not resolve external entities, where the parser supports it
	private static DocumentBuilderFactory newDocumentBuilderFactory(){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		return factory;
	}
	
	@Override
	protected Object readRatesInputStream(InputStream stream) throws IOException, JSONException, SAXException {
		DocumentBuilder builder = null;
		DocumentBuilderFactory factory = newDocumentBuilderFactory();
	    
	    try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		if (builder != null){
			// If no builder could be made, null is returned and readRatesDocument leaves the
			// existing rates as they are.
			return builder.parse(stream);
		}else{
			return null;
		}
	}
	
	@Override
	protected Object readRatesURL(URL url) throws SAXException, IOException {
		DocumentBuilder builder = null;
		DocumentBuilderFactory factory = newDocumentBuilderFactory();
	    
	    try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		// Opens the stream from getExchangeRatesUrl(), the same URL that readExhangeRates passes
		// in as url.
		InputStream stream = getExchangeRatesUrl().openStream();
		try {
			return builder.parse(stream);
		} finally {
			// Closing in finally releases the stream whether parsing succeeds or throws.
			stream.close();
		}
	}
	
	@Override
	protected Object getDocumentsRoot(Object document) {		
		return getRootNodes((Document)document);
	}

	@Override
	protected int getNodesLength(Object nodes) {
		NodeList rootNodes = (NodeList)nodes;
		return rootNodes.getLength();
	}

	@Override
	protected Object getNodesItem(Object nodes, int index) {
		NodeList rootNodes = (NodeList)nodes;
		return rootNodes.item(index);
	}
	
	protected abstract String getCurrencyRatePerNominal(Element element);
	
	/**
	 * Returning null means the rate is taken as being for one unit.
	 */
	protected String getCurrencyNominal(Element element){
		return null;
	}
	
	@Override
	protected final String getCurrencyCode(Object node) {
		// The casts rely on getNodesItem returning elements, which holds for the default
		// getRootNodes because getElementsByTagName yields only Element nodes.
		return getCurrencyCode((Element)node);
	}

	@Override
	protected final String getCurrencyFullName(Object node) {
		return getCurrencyFullName((Element)node);
	}

	@Override
	protected final String getCurrencyRatePerNominal(Object node) throws JSONException {
		return getCurrencyRatePerNominal((Element)node);
	}

	@Override
	protected final String getCurrencyNominal(Object node) throws JSONException {
		return getCurrencyNominal((Element)node);
	}
}
