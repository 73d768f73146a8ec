/*
 * Reads precious metal prices from an XML feed of Record elements, priced in RUR. The request
 * gives the same day as both the start and end of the range. Numeric metal codes 1 to 4 become
 * gram-based codes and names, and the Sell value is used as the rate. The remaining parsing steps
 * come from BaseXMLRatesReader.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetallRatesReaderRu extends BaseXMLRatesReader  {

    public MetallRatesReaderRu(ExchangeRatesSource rateSource) {
        super(rateSource);
    }

    @Override
    protected String getUrlParams(String urlAddress){
        Date currentDate = new Date();
        String uriDate = (new SimpleDateFormat("dd/MM/yyyy", Locale.US)).format(currentDate.getTime()); // have to use 'yyyy' - lower case
        // Both parameters get the same dd/MM/yyyy string, so the feed is asked for a one-day
        // range.
        return "?date_req1=" + uriDate + "&date_req2=" + uriDate;
    }

    @Override
    protected NodeList getRootNodes(Document doc) {
        return doc.getElementsByTagName("Record");
    }

    @Override
    protected String getCurrencyCode(Element node) {
        // Codes other than 1 to 4 pass through unchanged.
        String code = node.getAttribute("Code");
        if(code.equals("1"))
            code = "XAUG";
        else if(code.equals("2"))
            code = "XAGG";
        else if(code.equals("3"))
            code = "XPTG";
        else if(code.equals("4"))
            code = "XPDG";

        return code;
    }

    @Override
    protected String getCurrencyFullName(Element node){
        // Uses the same mapping as getCurrencyCode but yields readable names; an unknown code is
        // returned as its own full name.
        String code = node.getAttribute("Code");
        if(code.equals("1"))
            code = "Gold (1 gram)";
        else if(code.equals("2"))
            code = "Silver (1 gram)";
        else if(code.equals("3"))
            code = "Platinum (1 gram)";
        else if(code.equals("4"))
            code = "Palladium (1 gram)";

        return code;
    }

    @Override
    protected String getCurrencyRatePerNominal(Element node) {
        return getSubnodeValue(node, "Sell");
    }

    @Override
    protected void afterExchangeRatesRead() {
    }

    @Override
    public String getBaseCurrencyCode() { return "RUR"; }

}
