/*
 * Defines the ExchangeRatesSources table and the list query for its rows. The query returns id,
 * name, address and secondary flag under the alias E, can be narrowed by a caller's condition and
 * is sorted by the name column.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;

public class ExchangeRatesSources extends BZNamedObjects {

    public ExchangeRatesSources() {
        super();
        setTableName("ExchangeRatesSources");
    }

    @Override
    public String getCreateTableQuery() {
        // The IsSecondary flag is stored as an INTEGER, the column that ExchangeRatesSource maps
        // to mIsSecondary.
        return "CREATE TABLE `" + mTableName + "`(" +
                mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                getNameFieldName() + " VARCHAR(400) NOT NULL, " +
                " ExchangeRatesSources_Address VARCHAR(400), " +
                " ExchangeRatesSources_IsSecondary INTEGER " + ")";
    }

    @Override
    public int getTitleId() {
        return R.string.bz_exchange_rates_sources;
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable obj, String queryType, String where) {
        String idPrefix = getTableAliasForField(null) + ".";
        String query = "";

        if (where != null && !where.isEmpty()) {
            // WHERE 1 = 1 lets the caller's condition always be joined with AND; both branches
            // select the same four columns.
            query = "SELECT " +
                    " " + idPrefix + "ExchangeRatesSources_ID, " +
                    idPrefix + "ExchangeRatesSources_Name, " +
                    idPrefix + "ExchangeRatesSources_Address, " +
                    idPrefix + "ExchangeRatesSources_IsSecondary " +
                    "FROM ExchangeRatesSources E" +
                    " WHERE 1 = 1 " +
                    " AND " + where;
        } else {
            query = "SELECT " +
                    " " + idPrefix + "ExchangeRatesSources_ID, " +
                    idPrefix + "ExchangeRatesSources_Name, " +
                    idPrefix + "ExchangeRatesSources_Address, " +
                    idPrefix + "ExchangeRatesSources_IsSecondary " +
                    "FROM ExchangeRatesSources E" +
                    " WHERE 1 = 1 ";
        }

        if (queryType.equals(QUERY_DROPDOWN)) {
        }

        String orderBy =
                " ORDER BY " + getNameFieldName();

        query = query + orderBy;
        return query;
    }

    @Override
    protected String getTableAliasForField(String filteredField) {
        // This alias must match the literal E after FROM ExchangeRatesSources in getSelectQuery.
        return "E";
    }
}
