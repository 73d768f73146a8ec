/*
 * Extends the expandable list action mode with transaction actions: after the superclass handles a
 * click, OFX export and connect-transactions are chosen by item id. Both actions fetch the
 * adapter's expandable items and cast them to BriefTransactions, so the adapter must hold that
 * type. A null adapter or null items makes either action do nothing.
 */
package bme.activity.actions;

import androidx.appcompat.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.ProActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.IExpandableAdapter;
import bme.database.reports.BriefTransactions;
import bme.database.sqlbase.BZExpandableItems;
import bme.utils.io.BZProfiles;

public class TransactionsActionMode extends ExpandedListActionMode {

	public TransactionsActionMode(PermissionableActivity activity) {
		super(activity);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// The superclass sees every click first, so its own items still work; this method then
		// checks for the two transaction ids and returns false either way.
		super.onActionItemClicked(mode, item);

		int itemID = item.getItemId();
		if (itemID == R.string.menu_export_ofx) {
			saveToOFX();
		} else if (itemID == R.string.menu_connect_transactions) {
			connectTransactions();
		}
		return false;
	}

	private void saveToOFX() {
        // When getPackageId returns 1, ProActivity.show is called instead of exporting.
        if (BZProfiles.getPackageId(getActivity()) == 1) {
        	ProActivity.show(getActivity());
        } else {
			IExpandableAdapter adapter = getAdapter();
			if (adapter != null) {
		        BZExpandableItems transactions =
		        		adapter.getExpandableItems();
		        if (transactions != null) {
		        	((BriefTransactions)transactions).saveToOFXFileFromMenu(getActivity(), true);
		        }
			}
        }			
	}

	/**
	 * Uses the adapter's own context for the connect call rather than the activity.
	 */
	private void connectTransactions() {
		IExpandableAdapter adapter = getAdapter();
		if (adapter != null) {
	        BZExpandableItems transactions =
	        		adapter.getExpandableItems();
	        if (transactions != null) {
	        	((BriefTransactions)transactions).connectTransactions(adapter.getContext(), true);
	        }
		}
	}
}
