/*
 * Runs one SQL statement on a background progress thread and reports through the progress handler:
 * a success toast if it runs, or the exception message as an error snack if it fails, then an end
 * message once the database is closed.
 */
package bme.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.database.adapters.DatabaseHelper;

public class SQLCommandThread extends ProgressThread {

	private String mSqlCommand = "";
	
	public SQLCommandThread(Context context, ProgressDialogHandler handler, String sqlCommand) {
		super(context, handler);
		mSqlCommand = sqlCommand;
	}

	@Override	
	public void run() {		
		DatabaseHelper dbHelper = new DatabaseHelper(getContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		try {
			db.execSQL(mSqlCommand);
			
			getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_TOAST, R.string.successfully_done).sendToTarget();
		} catch (Exception e) {
			
			getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_SNACK_ERROR_MESSAGE, e.getMessage()).sendToTarget();
		} finally {
			db.close();
		}
		
		// Sent after the try block rather than inside it, so the dialog gets its end message both
		// after a success and after a caught failure.
		getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_END, 0)
		.sendToTarget();
	}
}
