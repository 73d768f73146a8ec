/*
 * Builds the help submenu of an options menu and sends each selection to its help action.
 * onCreateOptionsMenu uses string resource ids as item ids, and onOptionsItemSelected compares the
 * selected item's id against those same ids, so the two must stay in step. The actions open web
 * pages through ACTION_VIEW intents, start WelcomeActivity, show popups, or compose a developer
 * e-mail through a chooser. setupButton wires a layout button to the manual page outside the menu.
 */
package bme.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.WelcomeActivity;

import bme.activity.activities.BaseReportActivity;
import bme.activity.activities.RetainActivity;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewslist.ExpandablePagerView;
import bme.activity.viewsreportbase.ReportPagerView;
import bme.ui.changes.ChangesPopupWindow;
import bme.ui.help.HelpContacts;
import bme.ui.help.HelpPopupWindow;

/**
 * Menu item to help structure
 * Objects:
 *  - getting started
 *  - what's new
 *  - hint help popup
 *  - manual
 *  - faq
 *  - email to developers
 */
public class MenuHelp {

	/**
	 * menuItemId is the order of the whole submenu inside the parent menu, and the submenu item
	 * itself gets id 0. needHelpMenu decides whether the highlight-help entry, at order 30,
	 * appears between what's new and manual.
	 */
	public static void onCreateOptionsMenu(Context context, Menu menu, int menuItemId, boolean needHelpMenu) {
		SubMenu sub = menu.addSubMenu(0, 0, menuItemId, R.string.context_menu_group_help);
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		MenuHelper.setSubmenuIcon(context, sub);

		// Orders 10 through 60 fix each entry's position no matter in which order the entries are
		// added.
		sub.add(0, R.string.context_menu_getting_started, 10, R.string.context_menu_getting_started)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// What's new
		sub.add(0, R.string.context_menu_whats_new, 20, R.string.context_menu_whats_new)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Show help menu
		if (needHelpMenu) {
			sub.add(0, R.string.context_menu_help, 30, R.string.context_menu_help)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		// Show help
		sub.add(0, R.string.context_menu_manual, 40, R.string.context_menu_manual)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Show support
		sub.add(0, R.string.context_menu_support, 50, R.string.context_menu_support)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Question to developers
		sub.add(0, R.string.menu_contacts_developers_question, 60, R.string.menu_contacts_developers_question)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * Finds the view the help popup highlights when no explicit view id is given. Only a
	 * BaseReportActivity whose current view is a ReportPagerView or ExpandablePagerView yields
	 * one; any other activity or view type gets null.
	 */
	private static ViewGroup getFirstVisibleView(Activity activity) {
		if (BaseReportActivity.class.isAssignableFrom(activity.getClass())) {
			if (ReportPagerView.class.isAssignableFrom(((BaseReportActivity)activity).getCurrentView().getClass())) {
				return ((BaseReportActivity)activity).getCurrentView().getFirstVisibleView();
			} else if (ExpandablePagerView.class.isAssignableFrom(((BaseReportActivity)activity).getCurrentView().getClass())) {
				return ((BaseReportActivity)activity).getCurrentView().getFirstVisibleView();
			}
		}
		return null;
	}

	/**
	 * Returns true only when the item belongs to this submenu, so a caller can try other menu
	 * handlers when it gets false.
	 */
	public static boolean onOptionsItemSelected(Activity activity, int viewId, MenuItem item) {
		boolean retValue = false;
		if (item.getItemId() == R.string.context_menu_help) {
			// A positive viewId is looked up in the activity and cast to ViewGroup; zero or a
			// negative value falls back to getFirstVisibleView, which may return null.
			ViewGroup viewToHighlight = viewId > 0 ? (ViewGroup)activity.findViewById(viewId) : getFirstVisibleView(activity);
			HelpPopupWindow window = new HelpPopupWindow(activity);
			window.show(viewToHighlight);
			retValue = true;
		} else if (item.getItemId() == R.string.context_menu_manual) {
			showManual(activity);
			retValue = true;
		} else if (item.getItemId() == R.string.context_menu_support) {
			showSuport(activity);
			retValue = true;
		} else if (item.getItemId() == R.string.context_menu_getting_started) {
			showGettingStarted(activity);
			retValue = true;
		} else if (item.getItemId() == R.string.context_menu_whats_new) {
			showLastChanges(activity);
			retValue = true;
		} else if (item.getItemId() == R.string.menu_contacts_developers_question) {
			// The item id also serves as the string resource for the chooser title in
			// createEmailToDeveloper.
			createEmailToDeveloper(activity, item.getItemId());
			retValue = true;
		}

		return retValue;
	}

	/**
	 * Each link opener reads a URL from a string resource and hands it to whatever app handles
	 * ACTION_VIEW; an ActivityNotFoundException is not caught here.
	 */
	public static void showManualVersions(Context context) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(context.getString(R.string.helplink_manual_versions)));
		context.startActivity(intent);
	}

	private static void showManual(Context context) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(context.getString(R.string.helplink_manual)));
		context.startActivity(intent);
	}

	private static void showSuport(Context context) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(context.getString(R.string.helplink_qa)));
		context.startActivity(intent);
	}

	private static void showGettingStarted(Activity activity) {
		Intent intent = new Intent(activity, WelcomeActivity.class);
		activity.startActivity(intent);
	}

	private static void showLastChanges(Activity activity) {
		ChangesPopupWindow changesPopup = new ChangesPopupWindow(activity);
		changesPopup.showPopup();
	}

	/**
	 * Builds a send intent addressed to HelpContacts.DEVELOPER_EMAIL, with a subject made of the
	 * package name, a space and versionName.
	 */
	private static void createEmailToDeveloper(Context context, int itemId) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String versionCode = "";
		// If the package lookup throws, the stack trace is printed and the version stays empty, so
		// the subject is the package name followed by a trailing space.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		emailIntent.setType("plain/text");
		//NON-NLS
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { HelpContacts.DEVELOPER_EMAIL });
		//NON-NLS
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getPackageName() + " " + versionCode);
		context.startActivity(Intent.createChooser(emailIntent, context.getText(itemId)));
	}

	/**
	 * Builds the same message as the private overload and adds text as the body through
	 * EXTRA_TEXT.
	 */
	public static void createEmailToDeveloper(Context context, int itemId, String text) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String versionCode = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{HelpContacts.DEVELOPER_EMAIL});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getPackageName() + " " + versionCode);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(emailIntent, context.getText(itemId)));
	}

	/**
	 * Attaches a click listener to the button with buttonId in layout; if the layout has no such
	 * button, nothing is attached.
	 */
	public static void setupButton(final Context context, View layout, final int buttonId) {
		final Button button = (Button) layout.findViewById(buttonId);

		if (button == null) {
			return;
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click acts only when the context is a RetainActivity and the id is
				// R.id.buttonHelp; any other combination is ignored.
				if (RetainActivity.class.isAssignableFrom(context.getClass())) {
					if (buttonId == R.id.buttonHelp) {
						showManual(context);
					}
				}
			}
		});
	}
}
