/*
 * Represents one exchange-rate source row with a name, an address and a secondary flag. It maps
 * its fields to their columns for the base class, chooses which fields each edit screen shows,
 * builds the query that loads one row by id, and marks the flag unavailable for query type 1.
 * Every constructor sets the table name; those not given an address or flag default to an empty
 * address and false.
 */
package bme.database.sqlobjects;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;

import java.util.LinkedHashMap;

public class ExchangeRatesSource extends BZNamedObject {
    private String mAddress;
    /**
     * Boxed Boolean: the constructors always set a value, but setIsSecondary also accepts null.
     */
    private Boolean mIsSecondary;

    public ExchangeRatesSource() {
        super();
        setTableName("ExchangeRatesSources");

        mAddress = "";
        mIsSecondary = false;
    }

    public ExchangeRatesSource(String name) {
        super(name);
        setTableName("ExchangeRatesSources");

        mAddress = "";
        mIsSecondary = false;
    }

    public ExchangeRatesSource(String name, String address) {
        super(name);
        setTableName("ExchangeRatesSources");

        mAddress = address;
        mIsSecondary = false;
    }

    public ExchangeRatesSource(String name, String address, boolean isSecondary) {
        super(name);
        setTableName("ExchangeRatesSources");

        mAddress = address;
        mIsSecondary = isSecondary;
    }

    @Override
    protected void initDBFieldsMap(final LinkedHashMap<String, String> mapMemberVariables) {
        // The base class adds its own entries first; these two pairs link each member name to its
        // column.
        super.initDBFieldsMap(mapMemberVariables);

        mapMemberVariables.put("mAddress", "ExchangeRatesSources_Address");
        mapMemberVariables.put("mIsSecondary", "ExchangeRatesSources_IsSecondary");
    }

    @Override
    protected void initFields(Context context, final String activity, LinkedHashMap<String, String> mapOfFields) {
        // The map is cleared first, so one screen's fields do not carry over into another, and any
        // other activity value leaves it empty.
        mapOfFields.clear();

        if (activity.equals("edit")) {
            mapOfFields.put("mName", context.getString(R.string.name));
            mapOfFields.put("mAddress", context.getString(R.string.bz_exchange_rates_source_address));
            mapOfFields.put("mIsSecondary", context.getString(R.string.bz_exchange_rates_source_is_secondary));
        }
        else if (activity.equals("editObjects")) {
            // Editing several objects at once offers only the secondary flag.
            mapOfFields.put("mIsSecondary", context.getString(R.string.bz_exchange_rates_source_is_secondary));
        }
    }

    @Override
    protected String getSelectQuery(long id) {
        // The alias must match the E written after FROM below.
        String idPrefix = "E" + ".";

        String query = null;

        // When the table name test fails, the method returns null instead of a query.
        if (mTableName != "") {
            query = "SELECT " +
                    " " + idPrefix + "ExchangeRatesSources_ID, " +
                    idPrefix + "ExchangeRatesSources_Name, " +
                    idPrefix + "ExchangeRatesSources_Address, " +
                    idPrefix + "ExchangeRatesSources_IsSecondary " +
                    "FROM ExchangeRatesSources E" +
                    " WHERE " + idPrefix + "ExchangeRatesSources_ID = " + String.valueOf(id);
        }

        return query;
    }

    public String getAddress() {
        return mAddress;
    }

    public Boolean getIsSecondary() {
        return mIsSecondary;
    }

    public void setIsSecondary(Boolean isSecondary) {
        mIsSecondary = isSecondary;
    }

    @Override
    public boolean isUnavailableField(int queryType, final String nameOfField) {
        boolean res = false;

        // Only query type 1 hides a field, and only mIsSecondary; every other field and query type
        // returns false.
        if (queryType == 1) {
            if (nameOfField.equals("mIsSecondary")) {
                res = true;
            }
        }

        return res;
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_exchange_rates_source;
    }
}
