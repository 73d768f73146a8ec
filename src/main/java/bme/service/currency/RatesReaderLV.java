/*
 * Adapts an XML rates feed to the shared XML reader base. Each "Currency" element is one rate, and
 * its "ID", "Rate" and "Units" children give the code, the rate per nominal and the nominal. Full
 * names are empty, and the base currency is LVL.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RatesReaderLV extends BaseXMLRatesReader {

	public RatesReaderLV( ExchangeRatesSource source ) {
		super(source);
	}

	@Override
	protected NodeList getRootNodes(Document document) {
		return document.getElementsByTagName("Currency");
	}

	@Override
	protected String getCurrencyCode(Element node) {
		return getSubnodeValue(node, "ID");
	}

	@Override
	protected String getCurrencyFullName(Element node) {
		// No element is consulted for the name, so every currency from this source gets an empty
		// full name.
		return "";
	}

	@Override
	protected String getCurrencyRatePerNominal(Element node) {
		return getSubnodeValue(node, "Rate");
	}

	@Override
	protected String getCurrencyNominal(Element node) {
		return getSubnodeValue(node, "Units");
	}

	@Override
	public String getBaseCurrencyCode() {
		return "LVL";
    }

	
}
