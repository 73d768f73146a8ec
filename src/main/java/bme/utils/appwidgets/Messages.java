/*
 * Sends app-wide broadcasts: refresh intents for the report and view screens, and widget update
 * requests for three widget provider classes. The DatabaseHelper overloads only take its context
 * and delegate to the Context versions.
 */
package bme.utils.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import bme.activity.activities.BaseReportActivity;
import bme.activity.activities.BaseViewsActivity;
import bme.database.adapters.DatabaseHelper;
import bme.service.widget.Actual1CellWidgetProvider;
import bme.service.widget.Actual2CellWidgetProvider;
import bme.service.widget.WidgetProvider;

public class Messages
{
	public static void sendNewObjectAdded(Context context)
	{
	}

	public static void sendReportsRefresh(DatabaseHelper db)
	{
		sendReportsRefresh(db.getContext());
	}

	public static void sendReportsRefresh(Context context)
	{
		context.sendBroadcast(new Intent(BaseReportActivity.INTENT_REFRESH));
	}

	public static void sendViewsRefresh(Context context)
	{
		context.sendBroadcast(new Intent(BaseViewsActivity.INTENT_REFRESH));
	}

	public static void sendWidgetsUpdate(DatabaseHelper db)
	{
		sendWidgetsUpdate(db.getContext());
	}

	/**
	 * Returns at once; the widget ID queries and broadcasts run on a new background thread, so the
	 * caller gets no signal of when or whether they finish.
	 */
	public static void sendWidgetsUpdate(final Context context)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				sendWidgetsUpdateInternal(context);
			}
		}).start();
	}

	private static void sendWidgetsUpdateInternal(Context context)
	{
		Class[] widgetProviders = { WidgetProvider.class, Actual2CellWidgetProvider.class, Actual1CellWidgetProvider.class };
		for (Class widgetProvider : widgetProviders)
		{
			Intent myIntent = new Intent(context, widgetProvider);
			myIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(new ComponentName(context, widgetProvider));
			// A provider with no placed widgets gets no broadcast, so updates go only to providers
			// that have instances on screen.
			if (appWidgetIds.length > 0)
			{
				myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
				context.sendBroadcast(myIntent);
			}
		}
	}
}
