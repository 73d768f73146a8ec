/*
 * Shows a dialog with a buy button that opens the version manual through MenuHelp and an OK button
 * that only dismisses it. show first passes a fixed UI event to trackEvent, then builds the dialog
 * with the Material builder and shows it at once. The given Context must be able to host a dialog.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.R;

import bme.ui.menu.MenuHelp;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ToProDialog {

    public static void show(final Context context){
        trackEvent(context, "UI", "To Pro dialog", "", null);
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.dialog_topro_title);
        builder.setMessage(R.string.dialog_topro_message);
        builder.setPositiveButton(R.string.dialog_topro_buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MenuHelp.showManualVersions(context);
            }
        });
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void trackEvent(
            final Context context,
            String category,
            String action,
            String label,
            Long value) {
    }
}
