/*
 * Keeps the inherited behaviour, updating with the full-size WidgetUpdater.
 */
package bme.service.widget;

public class WidgetProvider extends BZActualWidgetProvider {


}
