/*
 * A report collection of transaction headers over the Transactions table; its editor class is
 * Transaction, and clicking a child opens that child for editing.
 */
package bme.database.transactionreports;

import android.app.Activity;
import android.view.View;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.Transaction;

public class TransactionHeaders extends BaseTransactions
{
	public TransactionHeaders()
	{
		super();
		setTableName("Transactions");
	}

	@Override
	public String getEditorObjectClassName() {
		return Transaction.class.getName();
	}

	@Override
	public void onChildClick(Activity activity, View view, BZFilters filters, String filterKey, BZExpandableItems items, BZExpandableItem parent, BZExpandableItem child)
	{
		// The clicked child is edited, not the parent header.
		editObject(activity, filters, filterKey, child);
	}
}
