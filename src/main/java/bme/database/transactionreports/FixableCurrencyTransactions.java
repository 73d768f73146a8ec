/*
 * Currency report list whose floating action button runs fixTransactions after a yes/no
 * confirmation. With no rows it skips the dialog and only shows a centered no-errors toast. After
 * a confirmed run it shows a centered success toast.
 */
package bme.database.transactionreports;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FixableCurrencyTransactions extends CurrencyTransactions {

    @Override
    public void setupActionButton(Context context, FloatingActionButton actionButton) {
        actionButton.setImageResource(R.drawable.ic_action_build_dark);
    }

    /**
     * Empty, so nothing runs before the click handler.
     */
    @Override
    public void beforeActionButtonClick(Context context, DatabaseHelper dbHelper, BZFilters filters){}

    @Override
    public void actionButtonClick(final Context context, final DatabaseHelper databaseHelper, BZFilters filters) {

        // An empty list means nothing to fix, so the dialog is never shown.
        if (this.getCount() > 0) {

            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(context);

            alert.setTitle(R.string.dialog_confirm);
            alert.setMessage(R.string.dialog_confirm_service_short);

            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // The success toast is shown only after fixTransactions returns, on the same
                    // thread.
                    fixTransactions(databaseHelper);

                    Toast toast = Toast.makeText(context, R.string.successfully_done, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });

            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                // Choosing no closes the dialog without changing anything.
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.create().show();
        } else {
            Toast toast = Toast.makeText(context, R.string.no_errors, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }


    }

}
