/*
 * Redraws all three widget variants when a broadcast arrives. Each updater is started on its own
 * thread so that onReceive returns at once; the three runs are concurrent and their order is not
 * fixed.
 */
package bme.service.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bme.service.widget.WidgetUpdater;
import bme.service.widget.WidgetUpdater1Cell;
import bme.service.widget.WidgetUpdater2Cell;

public class PackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startThread(new WidgetUpdater(context));
        startThread(new WidgetUpdater1Cell(context));
        startThread(new WidgetUpdater2Cell(context));
    }

    private void startThread(WidgetUpdater widgetUpdaterRunnable) {
        new Thread(widgetUpdaterRunnable).start();

    }

}
