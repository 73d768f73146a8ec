/*
 * Base widget provider. onUpdate writes a log entry, starts the full-size WidgetUpdater on a
 * background thread and writes another entry. Subclasses reuse beforeUpdate and afterUpdate and
 * only swap the updater.
 */
package bme.service.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Events;
import bme.database.virtualobjects.EventTypes;

import java.util.Arrays;

public class BZActualWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        beforeUpdate(context, appWidgetIds);

        WidgetUpdater widgetUpdaterRunnable = new WidgetUpdater(context);
        new Thread(widgetUpdaterRunnable).start();
        afterUpdate(context, appWidgetIds);
    }

    protected void beforeUpdate (Context context, int[] appWidgetIds) {
        // Logs only when the "log_details_appwidget" section is enabled; the IDs are formatted by
        // Arrays.toString, for example "[3, 7]".
        if (Events.getLogSection(context, "log_details_appwidget")) {
            Event.write(context, String.format(context.getString(R.string.events_widget_starting_service), Arrays.toString(appWidgetIds)),
                    EventTypes.EVENTTYPE_APPWIDGET);
        }
    }

    /**
     * Runs right after Thread.start, so the update may still be in progress when this entry is
     * written.
     */
    protected void afterUpdate (Context context, int[] appWidgetIds) {
        if (Events.getLogSection(context, "log_details_appwidget")) {
            Event.write(context, String.format(context.getString(R.string.events_widget_started_service), Arrays.toString(appWidgetIds)),
                    EventTypes.EVENTTYPE_APPWIDGET);
        }
    }

}
