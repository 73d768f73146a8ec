/*
 * Stores a chosen app language in private shared preferences, applies it to the resource
 * configuration, and offers the choice through a language submenu. Each menu item id is the item's
 * index in AVAILABLE_LOCALES plus MENU_SHIFT, so onOptionsItemSelected subtracts that offset to
 * get the index back. When a choice changes the configuration, refreshActvity restarts the
 * activity so its views pick up the new strings. setLocale(Context) reapplies the saved choice and
 * reports whether anything changed.
 */
package bme.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.R;

import bme.ui.help.HelpContacts;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

public class MenuLocale {
	/**
	 * The preferences file and the key inside it share one name; reading back an empty string
	 * means no language was saved.
	 */
	private static String PREFERENCES_NAME = "language";
	private static String PREFERENCES_LANG = "language";
	private static Locale mLocale;

	/**
	 * Index 0 must stay "system", because selecting id MENU_SHIFT removes the saved language
	 * instead of setting one. The other entries are a language code or a language-country pair
	 * such as "pt-br".
	 */
	public static String[] AVAILABLE_LOCALES = {"system", "de", "en", "es", "fr", "hu", "pt-br", "ru", "tr"};
	// Offset between a locale index and its menu item id
	private static final int MENU_SHIFT = 10;

	private static String getLanguage(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCES_LANG, "");
	}

	private static void saveLanguage(Context context, String lang) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCES_LANG, lang);
		// commit writes synchronously, so the value is stored before the caller restarts the
		// activity.
		editor.commit();
	}

	private static void removeLanguage(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(PREFERENCES_LANG);
		editor.commit();
	}

	public static boolean setLocale(Context context) {
		String language = getLanguage(context);
		if (!language.isEmpty()) {
			return setLocale(context, language, false);
		}
		return false;
	}

	/**
	 * "pt-br" splits into language "pt" and country "br"; a string without exactly one hyphen is
	 * used whole as the language. The result is also kept in mLocale.
	 */
	private static Locale getLocale(String locale) {
		String lang = locale;
		String country = null;
		String[] separated = locale.split("-"); // NON-NLS
		if (separated.length == 2) {
			lang = separated[0];
			country = separated[1];
		}
		if (country != null) {
			mLocale = new Locale(lang, country); // NON-NLS
		} else {
			mLocale = new Locale(lang);
		}
		return mLocale;
	}

	/**
	 * Deletes the saved preference and restores the system language in the configuration. Returns
	 * true only if one existed, so the caller knows whether to restart.
	 */
	public static boolean removeLocale(Context context) {
		boolean needChangeActivityLanguage = false;

		if (!getLanguage(context).isEmpty()) {
			removeLanguage(context);
			Resources resources = context.getResources();
			Configuration configuration = resources.getConfiguration();
			// Copies the system-wide configuration's locale back, undoing any earlier override in
			// this app's resources.
			configuration.locale = Resources.getSystem().getConfiguration().locale;
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			needChangeActivityLanguage = true;
		}

		return needChangeActivityLanguage;
	}

	public static boolean setLocale(Context context, String locale, boolean needSave) {
		boolean needChangeActivityLanguage = false;
		Locale locale1 = getLocale(locale);

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		Configuration configuration = resources.getConfiguration();
		// The current language is compared with the whole code, so "pt-br" never equals "pt" and
		// always triggers the update, while "de" is skipped when German is already set.
		if (!configuration.locale.getLanguage().equals(locale)) {
			configuration.locale = locale1;
			resources.updateConfiguration(configuration, metrics);

			if (needSave) {
				saveLanguage(context, locale);
			}

			needChangeActivityLanguage = true;
		}

		return needChangeActivityLanguage;
	}

	/**
	 * Starts a fresh instance of the same activity class and finishes this one, so the new
	 * instance inflates with the updated configuration.
	 */
	public static void refreshActvity(Activity activity) {
		Intent refresh = new Intent(activity, activity.getClass());
		activity.startActivity(refresh);
		activity.finish();
	}

	public static void onCreateOptionsMenu(Context context, Menu menu, int menuItemId) {
		SubMenu sub = menu.addSubMenu(0, 0, menuItemId, R.string.menu_group_language);
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		MenuHelper.setSubmenuIcon(context, sub);

		// Each label is the language's name in that language, so "de" shows the German name of
		// German, and "pt-br" adds the country in parentheses. "system" shows "System" with the
		// default locale's language code.
		for (int i = 0; i < AVAILABLE_LOCALES.length; i++) {
			String value = "";
			if (AVAILABLE_LOCALES[i].equals("system")) {
				Locale systemLocale = Locale.getDefault();
				value = "System" + " (" + systemLocale.getLanguage() + ")";
			} else {
				String localeStr = AVAILABLE_LOCALES[i];
				String[] parts = localeStr.split("-");
				if (parts.length == 1) {
					Locale locale = new Locale(parts[0]);
					value = locale.getDisplayLanguage(locale);
				} else if (parts.length == 2) {
					Locale locale = new Locale(parts[0], parts[1]);
					value = locale.getDisplayLanguage(locale) + " (" + locale.getDisplayCountry(locale) + ")";
				} else {
					Locale locale = new Locale(localeStr);
					value = locale.getDisplayLanguage(locale);
				}
			}
			sub.add(0, i + MENU_SHIFT, i, value).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		// The translate entry keeps its string resource id and takes an order equal to the locale
		// count, which places it after every language.
		sub.add(0, R.string.menu_translate, AVAILABLE_LOCALES.length, R.string.menu_translate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	public static boolean onOptionsItemSelected(final Activity activity, MenuItem item) {
		boolean retValue = false;

		// With nine entries, ids 10 to 18 map to indexes 0 to 8; the submenu's own id 0 maps to
		// -10 and matches no branch.
		final int itemId = item.getItemId() - MENU_SHIFT;

		if (itemId == 0) {
			boolean needChangeActivityLanguage = removeLocale(activity);
			if (needChangeActivityLanguage) {
				refreshActvity(activity);
			}
			retValue = true;
		} else if (itemId + MENU_SHIFT == R.string.menu_translate) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(HelpContacts.SITE_TRANSLATE));
			activity.startActivity(intent);
			retValue = true;
		} else if (itemId > 0 && itemId < AVAILABLE_LOCALES.length) {
			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
			builder.setTitle(R.string.dialog_confirm);
			builder.setMessage(R.string.message_language_change);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					boolean needChangeActivityLanguage = setLocale(activity, AVAILABLE_LOCALES[itemId], true);
					if (needChangeActivityLanguage) {
						refreshActvity(activity);
					}
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			AlertDialog dlg = builder.create();
			dlg.show();

			retValue = true;
		}

		return retValue;
	}
}
