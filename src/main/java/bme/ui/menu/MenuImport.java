/*
 * Builds the import submenu and wires import buttons in a layout to the import screens. File and
 * SMS imports start their activities for a result under REQUEST_REFRESH_DATA, while the SMS tunes
 * import starts a progress dialog and then shows its own dialog. Every button action casts the
 * context to RetainActivity, so it first checks that the context is one.
 */
package bme.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;

import androidx.core.view.MenuItemCompat;

import biz.velrilix.budgetlib.ImportFilesActivity;
import biz.velrilix.budgetlib.ImportSMSActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.SMSTunesImportDialog;
import bme.database.contentobjects.ShortMessages;
import bme.utils.android.BZTheme;

public class MenuImport {
	/**
	 * packageName decides whether the extra import entry is offered; only the three listed package
	 * names get it.
	 */
	public static void onCreateOptionsMenu(Context context, Menu menu, int menuItemId, final String packageName) {
		SubMenu submenu = menu.addSubMenu(0, 0, menuItemId, R.string.menu_import);
		MenuItemCompat.setShowAsAction(submenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		BZTheme.setIcon(submenu, context, R.attr.ic_action_navigation_chevron_right, R.drawable.ic_action_navigation_chevron_right);
		// OFX and CSV share order 10, then come SMS at 80, text files at 85 and the conditional
		// entry at 90, which puts the conditional entry last.
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_import_ofx, 10, R.string.menu_import_ofx), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_import_csv, 10, R.string.menu_import_csv), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		if (packageName.equals("biz.velrilix.budget")
				|| packageName.equals("biz.velrilix.budgetpro")
				|| packageName.equals("biz.velrilix.budgetdemo")) {
			MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_import_free, 90, R.string.menu_import_free), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_sms_import, 80, R.string.menu_sms_import), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_text_files_import, 85, R.string.menu_text_files_import), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}

	public static void setupButton(final Context context, View layout, final int buttonId) {
		final Button button = (Button) layout.findViewById(buttonId);

		if (button == null) {
			return;
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unknown buttonId, or a context that is not a RetainActivity, makes the click
				// do nothing.
				if (RetainActivity.class.isAssignableFrom(context.getClass())) {
					if (buttonId == R.id.buttonCSVImport) {
						importFromFile(((RetainActivity) context), "CSV"); // NON-NLS
					} else if (buttonId == R.id.buttonOFXImport) {
						importFromFile(((RetainActivity) context), "OFX"); // NON-NLS
					} else if (buttonId == R.id.buttonSMSTunesImport) {
						importSMSTunes(((RetainActivity) context));
					} else if (buttonId == R.id.buttonSMSImport) {
						importTransactions(((RetainActivity) context), ShortMessages.class, R.string.menu_sms_import);
					}
				}
			}
		});
	}

	/**
	 * Passes the format as the "fileFormat" extra, "CSV" or "OFX" from the buttons above; the
	 * result comes back under REQUEST_REFRESH_DATA.
	 */
	public static void importFromFile(RetainActivity activity, String fileFormat) {
		Intent refresh = new Intent(activity, ImportFilesActivity.class);
		refresh.putExtra("fileFormat", fileFormat);
		activity.startActivityForResult(refresh, ActivityRequestCodes.REQUEST_REFRESH_DATA);
	}

	public static void importSMSTunes(RetainActivity activity) {
		// The activity's shared handler is pointed at this activity, set to an indeterminate
		// spinner with the reading message, and started before the dialog is built. The same
		// running handler is then handed to SMSTunesImportDialog.
		ProgressDialogHandler progressDialogHandler = activity.getProgressDialogHandler();
		progressDialogHandler.setActivity(activity);
		progressDialogHandler.setDialogIndeterminate(true);
		progressDialogHandler.setDialogMessage(activity.getString(R.string.message_sms_tunes_reading));
		progressDialogHandler.startProgressDialog();
		SMSTunesImportDialog dialog = new SMSTunesImportDialog(activity, progressDialogHandler);
		dialog.show(R.string.menu_sms_tunes_import);
	}

	/**
	 * Sends the class's fully qualified name in "className" and the title resource in
	 * "activityTitleId", so the same ImportSMSActivity screen can be opened for ShortMessages or
	 * another class.
	 */
	private static void importTransactions(RetainActivity activity, Class<?> cls, int activityTitleId) {
		Intent refresh = new Intent(activity, ImportSMSActivity.class);
		refresh.putExtra("className", cls.getName());
		refresh.putExtra("activityTitleId", activityTitleId);
		activity.startActivityForResult(refresh, ActivityRequestCodes.REQUEST_REFRESH_DATA);
	}
}
