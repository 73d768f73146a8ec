/*
 * Reads a JSON list of code, name and rate objects quoted per one BTC, and converts each into the
 * BTC price of one unit of that currency.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.json.JSONException;
import org.json.JSONObject;

public class RatesReaderBitpayBTC extends BaseJSONRatesReader {
    public RatesReaderBitpayBTC(ExchangeRatesSource rateSource)
    {
        super(rateSource);
    }

    // rates are given per one bitcoin, so they are inverted
    @Override
    protected double evalCurrencyRate(double bzRate, double bzNominal){
        // Example: a quoted rate of 50000 becomes 0.00002. A zero rate stays zero, so the
        // inversion never divides by zero.
        double currencyRate = super.evalCurrencyRate(bzRate, bzNominal);
        if(currencyRate != 0d)
            currencyRate = 1d / currencyRate;

        return currencyRate;
    }

    @Override
    protected String getDocumentsCurrencyRatePerNominal(JSONObject jsonDocument) throws JSONException {
        return jsonDocument.getString("rate");
    }

    @Override
    protected String getDocumentsCurrencyCode(JSONObject jsonDocument) throws JSONException {
        return jsonDocument.getString("code");
    }

    @Override
    protected String getDocumentsCurrencyFullName(JSONObject jsonDocument) throws JSONException {
        return jsonDocument.getString("name");
    }

    @Override
    public String getBaseCurrencyCode() {
        return "BTC";
    }

    @Override
    public String getBaseCurrencyFullName() {
        return "Bitcoin";
    }
}
