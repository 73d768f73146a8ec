/*
 * Reads rates from Cube elements in an XML feed, taking the currency code and rate from attributes
 * rather than child elements. There is no full name, so an empty string is returned. The base
 * currency is EUR, and isBaseCurrencyTurned returns true.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RatesReaderEur extends BaseXMLRatesReader  {

    public RatesReaderEur(ExchangeRatesSource rateSource)
    {
        super(rateSource);
    }

    @Override
    protected NodeList getRootNodes(Document doc) {
        return doc.getElementsByTagName("Cube");
    }

    @Override
    protected String getCurrencyCode(Element node) {
        return node.getAttribute("currency");
    }

    @Override
    protected String getCurrencyFullName(Element node){
        return "";
    }

    @Override
    protected String getCurrencyRatePerNominal(Element node) {
        return node.getAttribute("rate");
    }

    @Override
    public String getBaseCurrencyCode() {
        return "EUR";
    }

    @Override
    protected boolean isBaseCurrencyTurned(){
        return true;
    }
}
