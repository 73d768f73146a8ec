/*
 * Writes a parsed OFX document to the database in the background, then refreshes widgets and
 * reports, restores reminder alarms and tells the progress handler it is done.
 */
package bme.service.imports;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.activity.views.ImportFileSettingsView;
import bme.database.sqlobjects.Reminders;
import bme.formats.ofx.OFXDocument;
import bme.utils.appwidgets.Messages;

public class OFXWriterThread extends ProgressThread {

	private OFXDocument mOFXDocument;
	private ImportFileSettingsView.ImportOptions mImportOptions;
	public OFXWriterThread(Context context, ProgressDialogHandler handler, OFXDocument ofx) {
		super(context, handler);
		mOFXDocument = ofx;
	}

	/**
	 * Required before start, because run dereferences these options for the events-log flag and
	 * the save settings.
	 */
	public void setImportOptions(ImportFileSettingsView.ImportOptions options)
	{
		mImportOptions = options;
	}
	
	@Override
	public void run() {
		// Unlike the CSV path, the handler is passed into the save call rather than set on the
		// data beforehand.
		mOFXDocument.saveToDatabase(getContext(), getHandler(), mImportOptions.getUseEventsLog(), mImportOptions);
		Messages.sendWidgetsUpdate(getContext());
		Messages.sendReportsRefresh(getContext());
		Reminders.restoreAlarmsInThread(getContext());
		getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_REFRESH, null).sendToTarget();
		getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_END, 0).sendToTarget();		
	}
}
