/*
 * Reads a JSON array of symbol/price objects with BTC as the base currency and keeps only pairs
 * ending in BTC. The root is parsed as a JSONArray and walked by index through the base reader's
 * hooks. Each item's code and full name are both the symbol with the BTC suffix removed.
 */
package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesReaderBinance extends BaseJSONRatesReader {

    public RatesReaderBinance(ExchangeRatesSource rateSource)
    {
        super(rateSource);
    }

    private String mNodesName;

    @Override
    protected Object createJSONInstance(String jsonText) throws JSONException {
        return new JSONArray(jsonText);
    }

    @Override
    protected int getNodesLength(Object documentNodes) {
        return ((JSONArray)documentNodes).length();
    }

    @Override
    protected Object getNodesItem(Object nodes, int index) throws JSONException {
        return ((JSONArray) nodes).get(index);
    }

    @Override
    protected String getDocumentsCurrencyRatePerNominal(JSONObject jsonDocument) throws JSONException {
        return jsonDocument.getString("price");
    }

    /**
     * Example: the symbol ETHBTC gives ETH. A symbol that does not end in BTC, or a missing symbol
     * field, gives an empty string, which is then returned as both code and full name for that
     * item.
     */
    private String getCurrencyName(JSONObject jsonDocument){
        String currencyCode = null;
        try {
            currencyCode = jsonDocument.getString("symbol");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // only pairs quoted in BTC are taken
        if(currencyCode != null && currencyCode.endsWith("BTC"))
            currencyCode = currencyCode.substring(0, currencyCode.length() - 3);
        else
            currencyCode = "";

        return currencyCode;
    }

    @Override
    protected String getDocumentsCurrencyCode(JSONObject jsonDocument) throws JSONException {
        return getCurrencyName(jsonDocument);
    }

    @Override
    protected String getDocumentsCurrencyFullName(JSONObject jsonDocument) throws JSONException {
        return getCurrencyName(jsonDocument);
    }

    @Override
    public String getBaseCurrencyCode() {
        return "BTC";
    }

    @Override
    public String getBaseCurrencyFullName() {
        return "BTC";
    }
}
