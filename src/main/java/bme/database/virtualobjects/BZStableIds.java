/*
 * Maps fixed numeric IDs to string resource IDs and back, so a saved reference can be stored as a
 * number that stays the same even when generated resource IDs change. The static block fills the
 * map once when the class loads. getResourceId looks up in the forward direction, and getStableId
 * searches in reverse.
 */
package bme.database.virtualobjects;

import biz.velrilix.budgetlib.R;

import java.util.HashMap;
import java.util.Map;

//Класс, используемый для зафиксированных неизменяемых ID, которые используются в приложении
//Используются для сохранения постоянных ссылок на нужные данные
public class BZStableIds {
    /**
     * Keys run from 1 to 26 and every value is a different resource, so each resource maps back to
     * exactly one key.
     */
    private static final HashMap<Integer, Integer> IDSMAP = new HashMap<>();

    static {
        IDSMAP.put(1, R.string.bz_accounts);
        IDSMAP.put(2, R.string.bz_budget_items);
        IDSMAP.put(3, R.string.bz_budgets);
        IDSMAP.put(4, R.string.bz_budget_types);
        IDSMAP.put(5, R.string.bz_contractors);
        IDSMAP.put(6, R.string.bz_currencies);
        IDSMAP.put(7, R.string.bz_events);
        IDSMAP.put(8, R.string.bz_exchange_rates_sources);
        IDSMAP.put(9, R.string.bz_permanent_transactions);
        IDSMAP.put(10, R.string.bz_permanent_types);
        IDSMAP.put(11, R.string.widget_settings);
        IDSMAP.put(12, R.string.bz_projects);
        IDSMAP.put(13, R.string.bz_sms_tunes);
        IDSMAP.put(14, R.string.bz_transactions);
        IDSMAP.put(15, R.string.bz_units);
        IDSMAP.put(16, R.string.bz_actions);
        IDSMAP.put(17, R.string.bz_envelopes);
        IDSMAP.put(18, R.string.bz_nodes);
        IDSMAP.put(19, R.string.bz_scopes);
        IDSMAP.put(20, R.string.tab_planfact_days);
        IDSMAP.put(21, R.string.tab_planfact_weeks);
        IDSMAP.put(22, R.string.tab_planfact_months);
        IDSMAP.put(23, R.string.tab_planfact_quarters);
        IDSMAP.put(24, R.string.tab_planfact_six_months);
        IDSMAP.put(25, R.string.tab_planfact_years);
        IDSMAP.put(26, R.string.bz_locations);
    }

    /**
     * A key that is not in the map, for example 27 or 0, gives 0.
     */
    public static int getResourceId(int id) {
        return IDSMAP.containsKey(id) ? IDSMAP.get(id) : 0;
    }

    //По текущему ID возвращает "зафиксированный ID"
    public static int getStableId(int currentId) {
        // Linear scan over the 26 entries. A resource with no entry in the static block yields 0.
        for (Map.Entry<Integer, Integer> pair : IDSMAP.entrySet()) {
            //Можно использовать == т.к. значение распаковывается в int
            if (pair.getValue() == currentId) {
                return pair.getKey();
            }
        }
        return 0;
    }
}
