/*
 * Translates internal table names into display names for the current language, and back again. The
 * static map pairs each table name with a string resource. getLocalName resolves that resource
 * through the Context, getResourceId returns the raw resource, and getTableName does the reverse
 * search. Several names share one resource; for example, Transactions and TransactionDetails both
 * use bz_transactions.
 */
package bme.database.virtualobjects;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import java.util.HashMap;
import java.util.Map;

//Класс, который возвращает названия таблиц с учетом языка
public class BZTables {

    /**
     * Keys are unique table names but values are not unique, so this map is not one-to-one.
     */
    private static final HashMap<String, Integer> TABLESMAP = new HashMap<>();

    static {
        TABLESMAP.put("Accounts", R.string.bz_accounts);
        TABLESMAP.put("BudgetItems", R.string.bz_budget_items);
        TABLESMAP.put("Budgets", R.string.bz_budgets);
        TABLESMAP.put("BudgetTypes", R.string.bz_budget_types);
        TABLESMAP.put("Contractors", R.string.bz_contractors);
        TABLESMAP.put("Currencies", R.string.bz_currencies);
        TABLESMAP.put("Events", R.string.bz_events);
        TABLESMAP.put("ExchangeRatesSources", R.string.bz_exchange_rates_sources);
        TABLESMAP.put("PermanentTransactions", R.string.bz_permanent_transactions);
        TABLESMAP.put("PermanentTransactionDetails", R.string.bz_permanent_transactions);
        TABLESMAP.put("PermanentTypes", R.string.bz_permanent_types);
        TABLESMAP.put("Profiles", R.string.widget_settings);
        TABLESMAP.put("Projects", R.string.bz_projects);
        TABLESMAP.put("SMSTunes", R.string.bz_sms_tunes);
        TABLESMAP.put("Transactions", R.string.bz_transactions);
        TABLESMAP.put("TransactionDetails", R.string.bz_transactions);
        TABLESMAP.put("Units", R.string.bz_units);
        TABLESMAP.put("Locations", R.string.bz_locations);
        TABLESMAP.put("ListViewSettings", R.string.bz_listviewsettings);
        TABLESMAP.put("Actions", R.string.bz_actions);
        TABLESMAP.put("Envelopes", R.string.bz_envelopes);
        TABLESMAP.put("Nodes", R.string.bz_nodes);
        TABLESMAP.put("Scopes", R.string.bz_scopes);
        TABLESMAP.put("ConnectedTransactions", R.string.bz_connected_transactions);
    }

    //Локализованные названия.
    //Если не нашлось - возвращается внутреннее название
    public static String getLocalName(Context ctx, String tableName) {
        Integer resourceId = TABLESMAP.get(tableName);
        if (resourceId != null) {
            // Context.getString resolves the text for the device's current locale.
            return ctx.getString(resourceId);
        } else {
            return tableName;
        }
    }

    /**
     * The name must be a key of the map, because the lookup result is unboxed straight to int,
     * with no fallback like the one in getLocalName.
     */
    public static int getResourceId(String tableName) {
        return TABLESMAP.get(tableName);
    }

    public static String getTableName(int resourceId) {
        // When a resource belongs to two names, such as bz_permanent_transactions, the name
        // returned depends on HashMap iteration order. A resource absent from the map gives an
        // empty string.
        for (Map.Entry<String, Integer> pair : TABLESMAP.entrySet()) {
            //Можно использовать == т.к. значение распаковывается в int
            if (pair.getValue() == resourceId) {
                return pair.getKey();
            }
        }
        return "";
    }

}
