/*
 * Runs the report or chart behind each reminder and shows a notification when the result has rows.
 * showReminders walks the reminders and calls run, which reloads the reminder's list view setting.
 * run then sends the setting's report class either to a chart view or to an expandable report
 * adapter and returns the filled BZExpandableItems. Events record each outcome: no result, row
 * count, reminder shown or report not found. showReminder builds the notification and its
 * PendingIntent from the reminder's ID.
 */
package bme.service.reports;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import biz.velrilix.budgetlib.ProActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.viewschart.CombinedChartView;
import bme.activity.viewschart.LineChartView;
import bme.activity.viewschart.PieChartView;
import bme.activity.viewschartbase.ChartPagerView;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.chartsreports.BarChartTurnovers;
import bme.database.chartsreports.LineChartTotalTurnovers;
import bme.database.chartsreports.PieChartTurnovers;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.Reminder;
import bme.database.sqlobjects.Reminders;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.EventTypes;
import bme.database.virtualobjects.ListViews;
import bme.utils.android.BZNotifications;
import bme.utils.io.BZProfiles;

import org.json.JSONObject;

public class ReportRunner {

	/**
	 * This overload opens its own DatabaseHelper and closes it in finally, even if a reminder
	 * throws.
	 */
	public static void showReminders(Context context, Reminders reminders, boolean checkServicePeriods) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        try {
            showReminders(databaseHelper, reminders, checkServicePeriods);
        }
        finally {
            databaseHelper.close();
        }
	}
	
	public static void showReminders(DatabaseHelper databaseHelper, Reminders reminders, boolean checkServicePeriods) {
		
        for (BZObject remBase : reminders.getObjects()) {

            BZExpandableItems reportResult = null;

        	if (checkServicePeriods) {
	            // With service-period checking on, reminders whose checked flag is false are
	            // skipped entirely, with no event written.
	            if (remBase.getChecked()) {

	            	// This reminder should run
	            	reportResult = run(databaseHelper, (Reminder)remBase);
	            }
	            else {
	            	continue;
	            }
        	}
        	else {
	            // This reminder should run
	            reportResult = run(databaseHelper, (Reminder)remBase);
        	}
            
            // If we've had any result?
            if (reportResult != null) {

                // Write event record with the number of records in the result
                Event.write(databaseHelper,
                        R.string.events_reminders_report_has_records,
                        ((Reminder)remBase).getName(),
                        reportResult.getCount(),
                        EventTypes.EVENTTYPE_REPORT_REMINDERS);

                // Show notification
                if (reportResult.getCount() > 0) {
                    // The notification is only attempted when getCount is positive, and
                    // showReminder then makes its own check on getChildrenCount.
                    showReminder(databaseHelper.getContext(), (Reminder)remBase, reportResult);
                }
            }
            else {
                // Write event record if there is no result for the reminder
                Event.write(databaseHelper,
                        R.string.events_reminders_report_has_no_result,
                        ((Reminder)remBase).getName(),
                        EventTypes.EVENTTYPE_REPORT_REMINDERS);
            }
        }
	}
	
	private static void showReminder(Context context, Reminder currentReminder, BZExpandableItems reportResult) {
		
		// Children rather than top-level items decide whether to notify; with zero children a
		// row-count event with 0 is written instead.
		int count = reportResult.getChildrenCount();
		
        if (count > 0) {
            String summary = reportResult.getNotificationSummary(context);

            // Intent is to start an activity that opens List fragment, related to the report
            Intent targetActivity;
            // Package ID 1 always opens ProActivity with no extra. Any other package opens the
            // activity class of the reminder's list view setting, passing that setting's ID as
            // "listViewSettingsID".
            if (BZProfiles.getPackageId(context) == 1) {
                targetActivity = new Intent(context, ProActivity.class);
            }
            else {
                targetActivity = new Intent(context, currentReminder.getListViewSetting().getActivityClass());
                targetActivity.putExtra("listViewSettingsID", currentReminder.getListViewSetting().getID());
            }

            // Wrap the activity intent into a pending intent
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    (int) currentReminder.getID(),
                    targetActivity,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Show notification
            BZNotifications.show(context
                    , BZNotifications.NOTIFY_REPORT + (int)currentReminder.getID()
                    , currentReminder.getName()
                    , summary
                    , R.drawable.ic_stat_alarm
                    , pendingIntent
                    , true
                    , null
                    , null
                    , BZNotifications.NOTIFY_REPORT);

            // Write event record if reminder has been shown
            Event.write(context,
                    R.string.events_reminders_reminder_shown,
                    currentReminder.getName(),
                    summary,
                    EventTypes.EVENTTYPE_REPORT_REMINDERS);
            }
        else {
            // Write event record if there is no records in the result
            Event.write(context,
                    R.string.events_reminders_report_has_records,
                    currentReminder.getName(),
                    count,
                    EventTypes.EVENTTYPE_REPORT_REMINDERS);
        }
	}
	
	private static BZExpandableItems run(DatabaseHelper databaseHelper, Reminder currentReminder) {
		
		// A reminder not yet loaded from the database is read first, so its list view setting is
		// filled in.
		if (!currentReminder.getSelectedFromDB()) {
			currentReminder.selectID(databaseHelper, currentReminder.getID());
		}
        ListViewSetting currentListViewSettings = currentReminder.getListViewSetting();
        // The setting is read again by its ID so that the filters and extras used below come from
        // the database.
        currentListViewSettings.selectID(databaseHelper, currentListViewSettings.getID());
        
        BZFilters filters = currentListViewSettings.getFilters();
        JSONObject extraData = currentListViewSettings.getExtras();

        long listViewID = currentListViewSettings.getListView().getID();

        // Get report's class
        if (listViewID > 0) {
	        Class<?> reportClass = ListViews.getListViewClass(listViewID);
	        // Only these three chart classes go to runChart; every other class goes to runReport.
	        if (reportClass == PieChartTurnovers.class || 
	        	reportClass == BarChartTurnovers.class ||
	        	reportClass == LineChartTotalTurnovers.class) {
	            // Select data for graph
	            return runChart(databaseHelper, reportClass, filters, extraData);
	        }
	        else {
				// Select data for report
				return runReport(databaseHelper, reportClass, filters, extraData);
	        }
        }
        else {
			// Write event record about not found report
            Event.write(databaseHelper,
                    R.string.events_reminders_report_not_found,
                    EventTypes.EVENTTYPE_REPORT_REMINDERS);
        }
        return null;
	}

	private static BZExpandableItems runChart(DatabaseHelper databaseHelper, Class<?> reportClass, BZFilters filters, JSONObject extraData) {
		
        Context context = databaseHelper.getContext();
        ChartPagerView chart;

        // Select data for graph
    	if (reportClass == PieChartTurnovers.class) {
    		chart = new PieChartView(context);
    	}
    	else
        if (reportClass == BarChartTurnovers.class) {
    		chart = new CombinedChartView(context);
    	}
    	else {
    		// Any class reaching this branch, which from run is only LineChartTotalTurnovers, gets
    		// a line chart.
    		chart = new LineChartView(context);
    	}
        chart.setFilters(filters);
        return chart.selectDataForReminder();
	}
	
	private static BZExpandableItems runReport(DatabaseHelper databaseHelper, Class<?> reportClass, BZFilters filters, JSONObject extraData) {
        // When no instance can be made for the class, a not-found event naming the class is
        // written and null is returned.
        BZExpandableItems report = (BZExpandableItems)BZObjects.getInstance(reportClass);
        if (report != null) {
            BZFlexibleExpandableAdapter expandableAdapter = new BZFlexibleExpandableAdapter(databaseHelper.getContext(), report, "", "");
            // Set parent filters
            expandableAdapter.setParentFilters(filters);
            // Set active mode for report groups
            int activeGroupID = BZStableIds.getResourceId(extraData.optInt("activeGroup"));
            if (activeGroupID > 0) {
                expandableAdapter.setModeNoRefresh(activeGroupID, false);
            }
            // Set active mode for report subgroups
            int activeSubgroup = BZStableIds.getResourceId(extraData.optInt("activeSubgroup"));
            if (activeSubgroup > 0) {
                expandableAdapter.setChildrensMode(activeSubgroup, false);
            }
            report.setSelectTreeAtOnce(true);
            // Refreshing through the adapter fills the report object itself, which is what this
            // method returns.
            expandableAdapter.refreshData();
            return report;
        }
        else {
			// Write event record about not found report
            Event.write(databaseHelper,
                    R.string.events_reminders_report_not_found,
                    reportClass.getName(),
                    EventTypes.EVENTTYPE_REPORT_REMINDERS);
        }
		return null;
	}

	/**
	 * Shows one reminder by its database ID. The reminder is returned in any case, and the code
	 * treats getID() > 0 as found. When it is not found, or the report gives no result, no
	 * notification or event is produced here.
	 */
	public static Reminder showReminder(Context context, long id) {

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Reminder reminder = new Reminder();
        try {
            reminder.selectID(databaseHelper, id);
            if (reminder.getID() > 0) {

                BZExpandableItems reportResult = run(databaseHelper, reminder);
                if (reportResult != null) {
                    showReminder(context, reminder, reportResult);
                }
            }
        }
        finally {
            databaseHelper.close();
        }
        return reminder;
	}
}
