/*
 * Lists transaction detail rows from TransactionDetails, but names Transaction as the editor
 * class, so edits act on whole transactions rather than single details.
 */
package bme.database.transactionreports;

import android.app.Activity;
import android.view.View;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.Transaction;

public class TransactionItems extends BaseTransactions {

    public TransactionItems() {
        setTableName("TransactionDetails");
    }

    @Override
    public String getEditorObjectClassName() {
        return Transaction.class.getName();
    }

    @Override
    public void onChildClick(final Activity pActivity, View pView, final BZFilters pFilterBlock, final String parentTableName, final BZExpandableItems pExpandableItems, final BZExpandableItem pParent, final BZExpandableItem pChildNode) {
        // The tapped child node goes straight to editObject; the parent, item list and view
        // arguments are not used.
        editObject(pActivity, pFilterBlock, parentTableName, pChildNode);
    }
}
