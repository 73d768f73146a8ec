/*
 * Adapts an XML rates feed to the XML reader base. Each "Valute" element is one currency, read
 * from its "CharCode", "Name", "Value" and "Nominal" children. Rates are expressed in the base
 * currency RUR.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RatesReaderRu extends BaseXMLRatesReader {

	public RatesReaderRu( ExchangeRatesSource source ) {
		super(source);
	}

	@Override
	protected NodeList getRootNodes(Document document) {
		return document.getElementsByTagName("Valute");
	}

	@Override
	protected String getCurrencyCode(Element node) {
		return getSubnodeValue(node, "CharCode");
	}

	@Override
	protected String getCurrencyFullName(Element node) {
		return getSubnodeValue(node, "Name");
	}

	@Override
	protected String getCurrencyRatePerNominal(Element node) {
		return getSubnodeValue(node, "Value");
	}

	@Override
	protected String getCurrencyNominal(Element node) {
		// The nominal is read separately, so the base class can divide the rate by it.
		return getSubnodeValue(node, "Nominal");
	}

	@Override
	public String getBaseCurrencyCode() {
		return "RUR";
    }
	
}
