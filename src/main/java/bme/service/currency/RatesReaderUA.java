/*
 * Adapts an XML rates feed to the XML reader base. Each "currency" element supplies "cc", "txt"
 * and "rate" as the code, name and rate, with UAH as the base currency.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RatesReaderUA extends BaseXMLRatesReader {

	public RatesReaderUA( ExchangeRatesSource source ) {
		super(source);
	}

	@Override
	protected NodeList getRootNodes(Document document) {
		return document.getElementsByTagName("currency");
	}

	@Override
	protected String getCurrencyCode(Element node) {
		return getSubnodeValue(node, "cc");
	}

	@Override
	protected String getCurrencyFullName(Element node) {
		return getSubnodeValue(node, "txt");
	}

	/**
	 * getCurrencyNominal is not overridden here, so the nominal comes from the base class.
	 */
	@Override
	protected String getCurrencyRatePerNominal(Element node) {
		return getSubnodeValue(node, "rate");
	}

	@Override
	public String getBaseCurrencyCode() {
		return "UAH";
    }

}
