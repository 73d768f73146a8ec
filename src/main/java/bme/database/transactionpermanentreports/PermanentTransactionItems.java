/*
 * Collection of permanent transaction detail rows whose editor class is PermanentTransaction. A
 * click on a child bypasses selection handling and goes straight to editObject with the filter,
 * its key and the clicked child.
 */
package bme.database.transactionpermanentreports;

import android.app.Activity;
import android.view.View;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.PermanentTransaction;

public class PermanentTransactionItems extends BasePermanentTransactions
{
    public PermanentTransactionItems()
    {
        super();
        setTableName("PermanentTransactionDetails");
    }
    @Override
    public String getEditorObjectClassName()
    {
        return PermanentTransaction.class.getName();
    }

    @Override
    public void onChildClick( Activity activity, View view, BZFilters filter, final String filterKey,
                              BZExpandableItems checked, BZExpandableItem group, BZExpandableItem child)
    {
        editObject(activity, filter, filterKey, child);
    }
}
