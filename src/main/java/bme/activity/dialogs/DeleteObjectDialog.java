/*
 * Asks the user to confirm deleting a database object and shows how many rows in other tables
 * refer to it. The constructor collects the references once, leaving out the two
 * transaction-detail tables, and builds the list adapter. show() then builds an AlertDialog whose
 * message sums up the counts and whose body lists each referencing table with its count. Only the
 * Yes button reports back, through the DeleteObjectDialogResult listener; No just cancels the
 * dialog.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZReference;
import bme.database.sqlbase.BZReferences;
import bme.database.virtualobjects.BZTables;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;

public class DeleteObjectDialog {

	private Context mContext;
	private BZReferences mReferences;
	private AlertDialog mDialog;

    /**
     * Callback run when deletion is confirmed. It stays null until setDialogResultListenner is
     * called, and while it is null Yes only closes the dialog.
     */
    DeleteObjectDialogResult mDialogResult;

	public DeleteObjectDialog(Context aContext, BZObject aObject) {
		mContext = aContext;
		mReferences = new BZReferences(aObject);
		// The ignored tables are registered before the statistics are refreshed, so the refresh
		// runs with them already in place.
		mReferences.addIgnoredTable("TransactionDetails");
		mReferences.addIgnoredTable("PermanentTransactionDetails");
		mReferences.refreshStatistics(mContext);
		// The adapter is built here from the references as they stand after the refresh; show()
		// only attaches it to the list view.
		mAdapter = new ReferencesAdapter(R.layout.dialog_reference_item,
				mReferences);

	}

	public void show() {
		AlertDialog.Builder warningDialog = new AlertDialog.Builder(mContext);
		warningDialog.setTitle(R.string.dialog_confirm);

		// A null filter gives the overall figure, while the CASCADE and NO ACTION strings below
		// pick out references by their on-delete rule, the same string the adapter compares
		// against.
		long totalCount = mReferences.getCount(null);
		if (totalCount == 0) {
			warningDialog.setMessage(R.string.dialog_confirm_item_delete_ref_none);
        }
		else {
			// The format string gets three numbers in order: total, CASCADE count, NO ACTION
			// count. For example, five references split three and two give (5, 3, 2).
			warningDialog.setMessage(String.format(
					mContext.getString(R.string.dialog_confirm_item_delete_ref),
					totalCount, mReferences.getCount("CASCADE"),
					mReferences.getCount("NO ACTION")));
        }
		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the builder hosts the view; the layout must hold a
		// list with the id android.R.id.list.
		View dialogView = li.inflate(R.layout.dialog_listview, null, false);
		ListView listView = (ListView) dialogView.findViewById(android.R.id.list);
		listView.setAdapter(mAdapter);
		warningDialog.setView(dialogView);
		warningDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The listener runs before the dismiss, while the dialog is still on
						// screen.
						if (mDialogResult != null) {
                            mDialogResult.onDelete();
                        }
						dialog.dismiss();
					}
				});
		warningDialog.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		mDialog = warningDialog.create();
		mDialog.show();
	}

	/**
	 * Glyph shown beside every table name; only its colour changes between the two on-delete
	 * rules.
	 */
	private static String ICON_WARNING = "\uf071";

	/**
	 * Builds one row per reference, holding the localized table name with a coloured icon and the
	 * count of referencing rows. It reads mContext from the enclosing dialog, so it can only be
	 * created from a DeleteObjectDialog instance.
	 */
	public class ReferencesAdapter extends ArrayAdapter<BZReference> {

		int mResourceId;

		public ReferencesAdapter(int aResource, BZReferences aRefrences) {
			super(mContext, aResource, aRefrences.getReferences());
			mResourceId = aResource;
		}

		@Override
		public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
			// Rows are recycled, and a fresh one is inflated only when the list has none to reuse.
			// Every field below is rewritten either way, so no value from a previous reference
			// stays visible.
			if (aConvertView == null) {
				LayoutInflater li = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				aConvertView = li.inflate(mResourceId, null);
			}
			BZReference reference = getItem(aPosition);
			String tableName = reference.getTableName();
			String localizedTableName = BZTables.getLocalName(mContext,
					tableName);

			IconTextView name = ((IconTextView) aConvertView
					.findViewById(R.id.item_name));
			// Any rule other than exactly CASCADE, NO ACTION included, gets the no-action colour.
			if (reference.getOnDelete().equals("CASCADE")) {
				name.setIconText(ICON_WARNING,
						BZAppColors.LINK_WARNING_DELETE_CASCADE, 0,
						localizedTableName);
			} else {
				name.setIconText(ICON_WARNING,
						BZAppColors.LINK_WARNING_DELETE_NO_ACTION, 0,
						localizedTableName);
			}
			TextView value = ((TextView) aConvertView
					.findViewById(R.id.item_value));
			value.setText(String.valueOf(reference.getCount()));
			return aConvertView;
		}

	}

	ReferencesAdapter mAdapter;

    public void setDialogResultListenner(DeleteObjectDialogResult mDialogResult) {
        this.mDialogResult = mDialogResult;
    }

    /**
     * Implemented by the caller that performs the actual deletion; the dialog itself deletes
     * nothing.
     */
    static public interface DeleteObjectDialogResult {
        void onDelete();
    }
}
