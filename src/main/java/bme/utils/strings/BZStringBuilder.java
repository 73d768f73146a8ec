package bme.utils.strings;

public class BZStringBuilder {

    public static final String DELIMITER = ", ";

    /**
     * Appends the text, preceded by ", " when the builder already holds something. Null or empty
     * text adds nothing.
     */
    public static void add(StringBuilder builder, String text) {
        if (text == null || text.isEmpty()) return;
        if (builder.length() > 0) builder.append(DELIMITER);
        builder.append(text);
    }
}
