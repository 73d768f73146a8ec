/*
 * Saves already parsed CSV transactions to the database in the background. It then asks widgets
 * and reports to refresh, restores reminder alarms, and signals the progress handler with an empty
 * refresh and an end message.
 */
package bme.service.imports;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.activity.views.ImportFileSettingsView;
import bme.database.sqlobjects.Reminders;
import bme.formats.csv.CSVTransactions;
import bme.utils.appwidgets.Messages;

public class CSVWriterThread extends ProgressThread {

	private CSVTransactions mTransactions;
	private ImportFileSettingsView.ImportOptions mImportOptions;
	public CSVWriterThread(Context context, ProgressDialogHandler handler, CSVTransactions transactions) {
		super(context, handler);
		mTransactions = transactions;
	}

	/**
	 * Must be called before the thread starts, because run reads the events-log flag from these
	 * options and passes them straight to the save.
	 */
	public void setImportOptions(ImportFileSettingsView.ImportOptions options)
	{
		mImportOptions = options;
	}
	
	@Override
	public void run() {
		mTransactions.setHandler(getHandler());
		mTransactions.saveToDatabase(getContext(), mImportOptions.getUseEventsLog(), mImportOptions);
		Messages.sendWidgetsUpdate(getContext());
		Messages.sendReportsRefresh(getContext());
		Reminders.restoreAlarmsInThread(getContext());
		getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_REFRESH, null).sendToTarget();
		getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_END, 0).sendToTarget();
	}
}
