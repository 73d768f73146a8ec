/*
 * Runs a query through the app's content provider, passing the caller's string as the selection
 * and the same array as both the projection and the selection arguments.
 */
package bme.database.sqlhelpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import biz.velrilix.budgetlib.DatabaseProvider;

public class BaseSQLHelper {

    protected Cursor getCursor(Context pContext, String pWhere, String[] pSelectionArgs) {

        Uri createTableUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "");
        return pContext.getContentResolver()
                      .query(createTableUri, pSelectionArgs, pWhere, pSelectionArgs, ""); //$NON-NLS-1$

    }

}
