/*
 * Parses an OFX file off the UI thread and delivers the resulting document to the progress handler
 * as a refresh message, followed by an end message.
 */
package bme.service.imports;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.formats.ofx.OFXDocument;
import bme.formats.ofx.OFXReader;

import java.io.File;

public class OFXReaderThread extends ProgressThread {

	private final File mFile;
	public OFXReaderThread(Context context, ProgressDialogHandler handler, File file) {
		super(context, handler);
		mFile = file;
	}

	@Override
	public void run() {
		OFXReader reader = new OFXReader();
		OFXDocument document = reader.read(mFile);
		getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_REFRESH, document).sendToTarget();
		getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_END, 0).sendToTarget();
	}
}
