package bme.utils.strings;

import org.json.JSONArray;
import org.json.JSONException;

public class BZJson {

    /**
     * Joins the elements of a JSON array into one string, e.g. [" ", ","] gives " ,". Text that is
     * not a JSON array is returned as it is.
     */
    public static String toPlainString(String jsonArray) {
        try {
            JSONArray array = new JSONArray(jsonArray);
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                if (!array.isNull(i)) result.append(array.get(i).toString());
            }
            return result.toString();
        } catch (JSONException e) {
            return jsonArray;
        }
    }
}
