package bme.utils.strings;

public class BZStringsUtil {

    /**
     * How many times the symbol occurs in the text; 0 for null text.
     */
    public static int getSymbolsCount(String text, char symbol) {
        int count = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == symbol) count++;
            }
        }
        return count;
    }
}
