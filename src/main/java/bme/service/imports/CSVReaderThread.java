/*
 * Parses a CSV file with the given encoding off the UI thread and passes the parsed transactions
 * to the progress handler.
 */
package bme.service.imports;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.formats.csv.CSVReader;
import bme.formats.csv.CSVTransactions;

import java.io.File;

public class CSVReaderThread extends ProgressThread {

	private final File mFile;
	private final String mEncoding;
	public CSVReaderThread(Context context, ProgressDialogHandler handler, File file, String encoding) {
		super(context, handler);
		mFile = file;
		mEncoding = encoding;
	}

	@Override
	public void run() {
		CSVReader reader = new CSVReader();
		reader.setHandler(getHandler());
		CSVTransactions transactions = reader.read(getContext(), mFile, mEncoding, true);
		// Both messages are queued from this thread in this order, so the receiver gets the
		// transactions as PROGRESS_REFRESH before the PROGRESS_END signal.
		getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_REFRESH, transactions).sendToTarget();
		getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_END, 0).sendToTarget();
	}
}
