/*
 * Shows the object list content in a bottom sheet dialog instead of a popup window: the layout
 * from getContentResource is inflated and prepared by the inherited setupContentView, the sheet is
 * forced to expanded when shown, and its single button closes it. Subclasses can hook in through
 * setupDialog, before the content is set and before showing, and through afterDialogShown, after
 * showing.
 */
package bme.ui.objectview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.BaseBottomSheetDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class ObjectsDialog extends ObjectsPopupWindow {
    /**
     * Null until showDialog runs; each call builds a new dialog and replaces this reference.
     */
    Dialog mDialog;

    private Dialog createDialog(final Context context) {
        final BaseBottomSheetDialog dialog = new BaseBottomSheetDialog(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the bottom sheet layout
        View contentView = inflater.inflate(getContentResource(), null, false);
        setupContentView(context, contentView);
        // Without this the sheet could open partly collapsed; it is expanded as soon as it
        // appears.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Expand the bottom sheet
                ((BaseBottomSheetDialog) dialogInterface).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setButtonText(R.string.dialog_changes_close_button);
        dialog.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Runs before the content view is set and before the dialog is shown.
        setupDialog(context, dialog);
        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        return dialog;
    }

    public void showDialog(final Context context) {
        mDialog = createDialog(context);
        // Open dialog
        mDialog.show();
        // Called only after show, so overrides can work on a visible dialog.
        afterDialogShown(context, mDialog);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    protected void afterDialogShown(Context context, Dialog dialog) {
    }

    protected void setupDialog(Context context, Dialog dialog) {

    }

}
