package bme.utils.strings;

public class Html {

    private static final String HTML_SYMBOLS = "<>&\"\\";

    /**
     * Drops the characters that would break a value written between double quotes into the web
     * datasets or rendered as markup: &lt; &gt; &amp; " and the backslash. Null stays null.
     */
    public static String removeHtmlSymbols(String text) {
        if (text == null) return null;
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (HTML_SYMBOLS.indexOf(c) < 0) result.append(c);
        }
        return result.toString();
    }
}
