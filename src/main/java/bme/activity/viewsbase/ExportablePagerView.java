/*
 * Base pager page that gates exporting. export calls the exportData hook only when
 * isExportSupported returns true, and otherwise shows a long toast in the screen centre saying
 * export is not supported. Here the flag is false and the hook is empty, so a subclass has to
 * override both for export to do anything.
 */
package bme.activity.viewsbase;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

public abstract class ExportablePagerView extends PagerView {
    public boolean isExportSupported() {
        return false;
    }

    // QUERY VIEW support
    public void export(Context context) {
        if (isExportSupported()) {
            exportData(context);
        } else {
            Toast toast = Toast.makeText(context, R.string.message_export_not_supported, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    protected void exportData(Context context) {
    }

    public ExportablePagerView(Context context) {
        super(context);
    }

    /**
     * Returns true unless a subclass overrides it; nothing in this class reads it.
     */
    public boolean canFinish() {
        return true;
    }
}
