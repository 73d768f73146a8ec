/*
 * Lists PermanentTransactions headers. Each one is edited through PermanentTransaction, and a
 * child click opens that editor for the clicked child.
 */
package bme.database.transactionpermanentreports;

import android.app.Activity;
import android.view.View;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.PermanentTransaction;

public class PermanentTransactionHeaders extends BasePermanentTransactions {
    public PermanentTransactionHeaders(){
        super();
        setTableName("PermanentTransactions");
    }

    @Override
    public String getEditorObjectClassName() {
        return PermanentTransaction.class.getName();
    }

    @Override
    public void onChildClick(Activity activity, View view, BZFilters filters, String filterKey, BZExpandableItems headers, BZExpandableItem parent, BZExpandableItem child) {
            // Only the clicked child is passed to the editor, along with the active filters and
            // key. The view, headers and parent are not used.
            editObject(activity, filters, filterKey, child);
    }

}
