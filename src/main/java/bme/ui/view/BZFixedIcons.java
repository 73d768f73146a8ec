/*
 * Holds three icon-font glyph strings as public static fields.
 */
package bme.ui.view;

public class BZFixedIcons {
    public static String Projects = "\uf097";
    public static String Locations = "\uf041";
    public static String Units = "\uf2c0";
}
