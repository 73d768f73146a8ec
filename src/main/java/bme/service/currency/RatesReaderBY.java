/*
 * Reads an XML list of Currency elements, taking code, name and rate from child elements, with
 * rates against BYN. Unlike readers that keep the default, it also returns the Scale child as the
 * nominal, so each rate is read together with the number of units it is quoted for.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RatesReaderBY extends BaseXMLRatesReader  {
    public RatesReaderBY(ExchangeRatesSource rateSource)
    {
        super(rateSource);
    }

    @Override
    protected NodeList getRootNodes(Document doc) {
        return doc.getElementsByTagName("Currency");
    }

    @Override
    protected String getCurrencyCode(Element node) {
        return getSubnodeValue(node, "CharCode");
    }

    @Override
    protected String getCurrencyFullName(Element node){
        return getSubnodeValue(node, "Name");
    }

    @Override
    protected String getCurrencyRatePerNominal(Element node) {
        return getSubnodeValue(node, "Rate");
    }

    @Override
    protected String getCurrencyNominal(Element node) {
        return getSubnodeValue(node, "Scale");
    }

    @Override
    public String getBaseCurrencyCode() {
        return "BYN";
    }
}
