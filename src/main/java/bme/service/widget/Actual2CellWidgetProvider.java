/*
 * Widget provider for the two-cell widget. On update it logs, starts WidgetUpdater2Cell on a new
 * thread and logs again without waiting for that thread, so the second log entry does not mean
 * that drawing has finished.
 */
package bme.service.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class Actual2CellWidgetProvider extends BZActualWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        beforeUpdate(context, appWidgetIds);

        WidgetUpdater2Cell widgetUpdaterRunnable = new WidgetUpdater2Cell(context);
        new Thread(widgetUpdaterRunnable).start();
        afterUpdate(context, appWidgetIds);
    }

}
