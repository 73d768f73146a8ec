/*
 * Reads CURRENCY elements from an XML feed, taking code, name, rate and unit from child elements,
 * with rates against ILS. The UNIT value is returned as the nominal, so each rate is read together
 * with the number of units it is quoted for.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RatesReaderIL extends BaseXMLRatesReader  {
    public RatesReaderIL(ExchangeRatesSource rateSource)
    {
        super(rateSource);
    }

    @Override
    protected NodeList getRootNodes(Document doc) {
        return doc.getElementsByTagName("CURRENCY");
    }

    @Override
    protected String getCurrencyCode(Element node) {
        return getSubnodeValue(node, "CURRENCYCODE");
    }

    @Override
    protected String getCurrencyFullName(Element node){
        return getSubnodeValue(node, "NAME");
    }

    @Override
    protected String getCurrencyRatePerNominal(Element node) {
        return getSubnodeValue(node, "RATE");
    }

    @Override
    protected String getCurrencyNominal(Element node) {
        return getSubnodeValue(node, "UNIT");
    }

    @Override
    public String getBaseCurrencyCode() {
        return "ILS";
    }
}
