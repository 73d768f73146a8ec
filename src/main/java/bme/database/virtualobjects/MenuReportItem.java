/*
 * A MenuItem subtype that adds no behaviour of its own.
 */
package bme.database.virtualobjects;

public class MenuReportItem extends MenuItem {
    public MenuReportItem(long id, String name) {
        super(id, name);
    }
}
