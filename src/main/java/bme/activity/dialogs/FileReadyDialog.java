/*
 * Static helpers that show a bottom sheet reporting the result of producing a file. With a file it
 * shows the path and three actions, open, share and delete, each served to other apps through a
 * content URI from the app's file provider. With a null file it shows a failure message and a
 * button leading to the event log instead of the actions. An optional subtitle appears only when a
 * positive string resource id is given.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.FilesProvider;
import biz.velrilix.budgetlib.R;

import bme.database.sqlobjectsgroups.EventDays;
import bme.ui.menu.MenuDirectories;
import bme.utils.android.BZTheme;
import bme.utils.io.BZFileNames;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.net.URLConnection;

public class FileReadyDialog {

    public static void showAtBottom(final Context context, final File file, int resourceTitleId) {
        // -1 means no subtitle, so the subtitle row is hidden.
        showAtBottom(context, file, resourceTitleId, -1);
    }

    public static void showAtBottom(final Context context, final File file, int resourceTitleId, int resourceSubtitleId) {

        final BottomSheetDialog dialog = new BottomSheetDialog(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogContainer = inflater.inflate(R.layout.dialog_file_ready, null, false);

        TextView textViewTitle = dialogContainer.findViewById(R.id.dialog_title);
        textViewTitle.setText(resourceTitleId);

        TextView textViewSubitle = dialogContainer.findViewById(R.id.dialog_subtitle);
        // Zero and negative ids both hide the subtitle instead of showing an empty line.
        if (resourceSubtitleId > 0) {
            textViewSubitle.setText(resourceSubtitleId);
            textViewSubitle.setVisibility(View.VISIBLE);
        }
        else {
            textViewSubitle.setVisibility(View.GONE);
        }

        TextView textViewPath = dialogContainer.findViewById(R.id.dialog_text);

        View viewEventLog = dialogContainer.findViewById(R.id.buttonEventLog);

        LinearLayout layoutFileButtons = dialogContainer.findViewById(R.id.buttonFileActions);

        // A null file marks a failed operation, so the two branches toggle opposite views: the
        // path and file buttons here, the failure text and event log button in the else branch.
        if (file != null) {

            textViewPath.setText(file.getAbsolutePath());
            viewEventLog.setVisibility(View.GONE);
            layoutFileButtons.setVisibility(View.VISIBLE);

            // показать

            ImageButton imageButtonShow = (ImageButton)dialogContainer.findViewById(R.id.button_open);
            BZTheme.setImage(imageButtonShow, context, R.attr.ic_action_search, R.drawable.ic_action_search);
            imageButtonShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_VIEW with a content URI lets another app open the file; the read
                    // grant flag gives that app access to the URI, and the chooser lets the user
                    // pick which app.
                    Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                    notificationIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    notificationIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
                    // The MIME type is guessed from the file name only, for example "report.pdf"
                    // gives application/pdf; an unknown extension gives null.
                    String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                    notificationIntent.setDataAndType(FilesProvider.getUriForFile(context,
                            "biz.velrilix.providers.files.pro", file),
                            mimeType);
                    context.startActivity(Intent.createChooser(notificationIntent, file.getName()));
                }
            });

            // поделиться

            ImageButton imageButtonShare = (ImageButton)dialogContainer.findViewById(R.id.button_share);
            BZTheme.setImage(imageButtonShare, context, R.attr.ic_action_social_share, R.drawable.ic_action_social_share);
            imageButtonShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_SEND passes the file as EXTRA_STREAM instead of as the data URI,
                    // which is how share targets expect to receive a file.
                    Intent notificationIntent = new Intent(Intent.ACTION_SEND);
                    notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    notificationIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
                    String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                    // When the name gives no type, files whose extension is "2pro" get a custom
                    // application type so share targets still receive a type.
                    if (mimeType == null) {
                        if (BZFileNames.getExtension(file.getAbsolutePath()).equals("2pro") == true) {
                            mimeType = "application/2pro";
                        }
                    }
                    notificationIntent.setType(mimeType);

                    notificationIntent.putExtra(Intent.EXTRA_STREAM,
                            FilesProvider.getUriForFile(context,
                                    "biz.velrilix.providers.files.pro", file));
                    context.startActivity(Intent.createChooser(notificationIntent, file.getName()));
                }
            });

            // удалить

            ImageButton imageButtonDelete = (ImageButton)dialogContainer.findViewById(R.id.button_delete);
            BZTheme.setImage(imageButtonDelete, context, R.attr.ic_action_delete, R.drawable.ic_action_delete);
            imageButtonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder confirmDeleteDialogBuilder = new MaterialAlertDialogBuilder(context);
                    confirmDeleteDialogBuilder.setTitle(R.string.dialog_confirm);
                    // The confirmation message includes the file name, so the user sees exactly
                    // which file will be removed.
                    String message = context.getString(R.string.dialog_confirm_delete_item, file.getName());
                    confirmDeleteDialogBuilder.setMessage(message);
                    confirmDeleteDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface confirmDialog, int which) {

                            // Deletes only if the file still exists, then closes the result sheet,
                            // since its open and share buttons would no longer work.
                            if (file.exists()) {
                                file.delete();
                            }

                            dialog.cancel();
                        }
                    });
                    // "No" closes only the confirmation; the result sheet and file stay as they
                    // were.
                    confirmDeleteDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog confirmDeleteDialog = confirmDeleteDialogBuilder.create();
                    confirmDeleteDialog.show();
                }
            });
        }
        else {
            textViewPath.setText(R.string.message_action_not_done);
            viewEventLog.setVisibility(View.VISIBLE);
            layoutFileButtons.setVisibility(View.GONE);

            // The event log button is wired only on failure, when it is the one action left for
            // finding out what went wrong.
            MenuDirectories.setupButton(context, dialogContainer, R.id.buttonEventLog, EventDays.class);

        }

        dialog.setCancelable(true);
        dialog.setContentView(dialogContainer);
        dialog.show();
    }

}
