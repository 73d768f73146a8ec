/*
 * Shows a bottom sheet listing a set of new values with a description and an OK button; OK runs an
 * optional callback and then closes the sheet.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.virtualnewvalues.NewValues;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class NewValuesDialog {

    public static void showAtBottom(final Context context, final NewValues newValues, @StringRes int descriptionId, final View.OnClickListener onClick) {

        // The adapter is built over the same `NewValues` object whose items are pushed into it
        // below.
        BZFlexibleListAdapter adapter = new BZFlexibleListAdapter(context, null, newValues, "", "");

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_apply_new_values, null, false);
        // Binds the adapter to the list view inside the inflated layout before any data is set.
        adapter.setupListView(dialogView, dialogView.findViewById(android.R.id.list), null,null);

        adapter.updateDataSet(newValues.getObjects(), false);

        TextView dialogText = dialogView.findViewById(R.id.dialog_text);
        dialogText.setText(descriptionId);

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        Button dialogAction = dialogView.findViewById(R.id.dialog_action);
        dialogAction.setText(android.R.string.ok);
        // The callback receives the whole dialog view, not the button, so it can read any view in
        // the sheet; with a null callback, OK just dismisses.
        dialogAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClick != null) {
                    onClick.onClick(dialogView);
                }
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.setContentView(dialogView);
        dialog.show();

    }
}
