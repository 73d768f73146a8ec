package bme.utils.strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BZParser {

    /**
     * Splits the text at every match of the delimiter regex, e.g. "a, b;;c" with "[,;]" gives
     * "a", "b", "c". Items are trimmed and empty ones dropped; a null or empty text gives an empty
     * list.
     */
    public static ArrayList<String> parseText(String text, String delimiterRegex) {
        ArrayList<String> result = new ArrayList<String>();
        if (text != null && !text.isEmpty()) {
            for (String item : text.split(delimiterRegex)) {
                item = item.trim();
                if (!item.isEmpty()) result.add(item);
            }
        }
        return result;
    }

    /**
     * True for text that parses as a JSON array or object.
     */
    public static boolean isJSON(String text) {
        if (text == null) return false;
        String trimmed = text.trim();
        try {
            if (trimmed.startsWith("[")) {
                new JSONArray(trimmed);
                return true;
            }
            if (trimmed.startsWith("{")) {
                new JSONObject(trimmed);
                return true;
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    /**
     * The upper-case letters of a name, used as a table alias: "BudgetItems" gives "BI".
     */
    public static String getUpperChars(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isUpperCase(c)) result.append(c);
        }
        return result.toString();
    }
}
