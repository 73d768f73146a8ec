package bme.utils.strings;

public class BZArray {

    /**
     * True when an element equals the value; null elements match a null value. A null array
     * contains nothing.
     */
    public static boolean contains(String[] array, String value) {
        if (array != null) {
            for (String item : array) {
                if (item == null ? value == null : item.equals(value)) return true;
            }
        }
        return false;
    }
}
