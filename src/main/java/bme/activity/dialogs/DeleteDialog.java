/*
 * A delete dialog built on FindReplaceDialog that lets the user either pick a replacement for the
 * object's references or, when the reference list is empty, delete the object outright. The
 * overridden hooks retitle the dialog and the target label, fill the empty view with a Delete
 * chip, and choose whether that chip is offered. Pressing the chip opens a yes/no confirmation; on
 * yes the object's own deleteObjects runs, and the outcome decides whether the listener is told,
 * which toast is shown and whether the dialog closes.
 */
package bme.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZDeleteResult;
import bme.database.sqlbase.BZNamedObject;
import bme.ui.chipgroup.ActionChip;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DeleteDialog extends FindReplaceDialog {

    /**
     * Optional; when null, a successful delete still shows its toast and closes the dialog.
     */
    DeleteDialogListener mDeleteDialogListener;

    public DeleteDialog(BZNamedObject object) {
        super(object);
    }

    @Override
    protected void setupDialog(Context context, Dialog dialog) {
        super.setupDialog(context, dialog);
        dialog.setTitle(R.string.menu_delete);
    }

    @Override
    protected void setupContentView(Context context, View view) {
        super.setupContentView(context, view);
        IconTextView textViewTarget = view.findViewById(R.id.textViewTargetObject);
        textViewTarget.setText(R.string.dialog_delete_replace);
    }

    @Override
    protected void updateEmptyView(Context context, View dialogContent, int objectsCount) {
        IconTextView textViewEmpty = dialogContent.findViewById(R.id.textViewEmpty);
        ChipGroup group = dialogContent.findViewById(R.id.dialog_empty_actions);

        // An object with no id list and no positive id is treated as having nothing to delete, so
        // the "no references" text is shown and the Delete chip is hidden; for example an object
        // with ID 0 and no IDs hides the actions, while ID 5 shows them.
        if (getObject().hasIDs() == false && getObject().getID() <= 0) {
            textViewEmpty.setText(R.string.dialog_find_replace_no_references);
            group.setVisibility(View.GONE);
        }
        else {
            textViewEmpty.setText(R.string.dialog_delete_no_references);
            group.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupEmptyView(Context context, View dialogContent) {

        // Held in a local so the nested click listeners below can reach the context after this
        // method returns.
        final Context finalContext = context;

        IconTextView textViewEmpty = (IconTextView)dialogContent.findViewById(R.id.textViewEmpty);
        textViewEmpty.setText(R.string.dialog_delete_no_references);

        ChipGroup group = dialogContent.findViewById(R.id.dialog_empty_actions);
        // The chip is added once, when the empty view is set up; updateEmptyView only toggles the
        // visibility of its group.
        final Chip chipDelete = new ActionChip(context);
        chipDelete.setText(R.string.menu_delete);
        chipDelete.setChipIconResource(BZTheme.getResourceId(context, R.attr.ic_action_delete, R.drawable.ic_action_delete));
        chipDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder confirmDialogBuilder = new MaterialAlertDialogBuilder(finalContext);
                confirmDialogBuilder.setTitle(R.string.dialog_confirm);
                confirmDialogBuilder.setMessage(R.string.dialog_confirm_service_short);
                confirmDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // deleteObjects works on the object held by the parent dialog, so the same
                        // object whose references were counted is the one deleted.
                        BZDeleteResult deleteResult = getObject().deleteObjects(finalContext);
                        // The listener runs before the toast and before the dismiss, so it sees
                        // the result while the dialog is still open.
                        if (deleteResult.mResult == true) {
                            if (mDeleteDialogListener != null) {
                                mDeleteDialogListener.afterDelete(deleteResult);
                            }

                            Toast toastMessage = Toast.makeText(finalContext, R.string.successfully_done, Toast.LENGTH_LONG);
                            toastMessage.setGravity(Gravity.CENTER, 0, 0);
                            toastMessage.show();

                            getDialog().dismiss();

                        }
                        else {
                            // On failure nothing is reported to the listener and the dialog stays
                            // open, so the user can try another action.
                            Toast toastMessage = Toast.makeText(finalContext, R.string.message_action_not_done, Toast.LENGTH_LONG);
                            toastMessage.setGravity(Gravity.CENTER, 0, 0);
                            toastMessage.show();
                        }
                    }
                });
                // "No" only closes the confirmation; the delete dialog under it stays as it was.
                confirmDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog confirmDialog = confirmDialogBuilder.create();
                confirmDialog.show();
            }
        });
        group.addView(chipDelete);
    }

    public void setDeleteDialogListener(DeleteDialogListener listener) {
        mDeleteDialogListener = listener;
    }

    public interface DeleteDialogListener {
        void afterDelete(BZDeleteResult deleteResult);
    }

}
