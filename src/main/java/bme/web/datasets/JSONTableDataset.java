/*
 * Describes table columns for a webix datatable instead of a flat JSON object, and carries a
 * master record id for subclasses. fillFieldsMap writes one column object per field. Each object
 * holds an id, a header that shows the description inside a tooltip span, and optional content,
 * sortData, css and format properties that come from overridable hooks.
 */
package bme.web.datasets;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class to get overriding table resultset for json packages,
 * used for webix
 */

public class JSONTableDataset extends JSONDataset {

    /**
     * Stored by setMasterId and, in this class, only read back through getMasterId.
     */
    private long mMasterId;

    public JSONTableDataset() {
        super();
    }

    public void setMasterId(long Id) {
        mMasterId = Id;
    }

    public long getMasterId() {
        return mMasterId;
    }

    /**
     * Hook returning a property value for a column; null, the default, leaves the property out.
     */
    protected String getColumnPropertyValue(String columnName, String propertyName) {
        return null;
    }

    protected boolean getColumnIsStringValue(String columnName, String propertyName) {
        // format values are written unquoted, as raw code; every other property is quoted.
        return !(propertyName.equals("format"));
    }

    private void addColumnProperty(StringBuilder result, String columnName, String propertyName, boolean isObject) {
        String value = getColumnPropertyValue(columnName, propertyName);
        boolean isStringValue = getColumnIsStringValue(columnName, propertyName);

        if (value != null) {
            // Each property starts with a comma because it always follows an earlier member. With
            // isObject it is wrapped in braces, so a content value v gives ,{content: "v"} inside
            // the header array.
            result.append(",");

            if (isObject == true) {
                result.append("{");
            }

            result.append(propertyName);
            result.append(": ");

            if (isStringValue == true) {
                result.append("\"");
            }

            result.append(value);

            if (isStringValue == true) {
                result.append("\"");
            }

            if (isObject == true) {
                result.append("}");
            }

            result.append("\r\n");
        }
    }

    protected void fillFieldsMap(StringBuilder result, LinkedHashMap<String, String> fields) {
        result.append("[ ");
        int index = 0;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (index > 0) {
                result.append(", ");
            }
            result.append("{ id: ");
            result.append("\"");
            result.append(entry.getKey());
            result.append("\"");
            result.append(", header: [");
            result.append("\"");
            String htmlDescription = entry.getValue();
            // The description is used as given, both for the span's title attribute and for its
            // text.
            result.append("<span title='" + htmlDescription + "'>" + htmlDescription + "</span>");
            result.append("\"");
            // content goes inside the header array before the array is closed; the other
            // properties go on the column object.
            addColumnProperty(result, entry.getKey(), "content", true);
            result.append("]");
            addColumnProperty(result, entry.getKey(), "sortData", false);
            addColumnProperty(result, entry.getKey(), "css", false);
            addColumnProperty(result, entry.getKey(), "format", false);
            result.append("} ");
            index++;
        }
        result.append(" ]");
    }

}
