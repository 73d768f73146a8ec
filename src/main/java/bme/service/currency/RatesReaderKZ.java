/*
 * Adapts an XML rates feed to the shared XML reader base. Each "item" element is one currency, and
 * its "title", "description" and "quant" children supply the code, the rate and the nominal. Full
 * names are left empty, and the base currency is reported as KZT.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RatesReaderKZ extends BaseXMLRatesReader {

	public RatesReaderKZ( ExchangeRatesSource source ) {
		super(source);
	}
	
	@Override
	protected NodeList getRootNodes(Document document) {
		return document.getElementsByTagName("item");
	}

	@Override
	protected String getCurrencyCode(Element node) {
		return getSubnodeValue(node, "title");
	}

	@Override
	protected String getCurrencyFullName(Element node) {
		// No child element is read for the name, so every currency from this feed gets an empty
		// full name.
		return "";
	}

	@Override
	protected String getCurrencyRatePerNominal(Element node) {
		return getSubnodeValue(node, "description");
	}

	@Override
	protected String getCurrencyNominal(Element node) {
		return getSubnodeValue(node, "quant");
	}

	@Override
	public String getBaseCurrencyCode() {
		return "KZT";
    }
	
}
