/*
 * Reads Observation elements from an XML feed, using their ISO 4217 code, currency name and
 * observation value as code, name and rate, with CAD as the base currency. No nominal is supplied
 * here, so the base reader's handling of the nominal applies.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RatesReaderCA extends BaseXMLRatesReader  {

    public RatesReaderCA(ExchangeRatesSource rateSource)
    {
        super(rateSource);
    }

    @Override
    protected NodeList getRootNodes(Document doc) {
        return doc.getElementsByTagName("Observation");
    }

    @Override
    protected String getCurrencyCode(Element node) {
        return getSubnodeValue(node, "Observation_ISO4217");
    }

    @Override
    protected String getCurrencyFullName(Element node){
        return getSubnodeValue(node, "Currency_name");
    }

    @Override
    protected String getCurrencyRatePerNominal(Element node) {
        return getSubnodeValue(node, "Observation_data");
    }

    @Override
    public String getBaseCurrencyCode() {
        return "CAD";
    }
}
