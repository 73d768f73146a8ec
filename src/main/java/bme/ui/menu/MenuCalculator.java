package bme.ui.menu;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;

import bme.ui.preferences.AppPreferences;
import bme.ui.spinner.DecimalSpinner;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

/**
 * Menu item opening the app's calculator, the keypad of DecimalSpinner, on its own. The item
 * handles its click itself, so activities need not route it.
 */
public class MenuCalculator {
	/**
	 * The calculator glyph of the icon font, shown as the item's title.
	 */
	private static final String CALCULATOR_ICON = "\uf1ec";

	public static void onCreateOptionsMenu(final Context context, Menu menu, int order) {
		SpannableString title = new SpannableString(CALCULATOR_ICON);
		title.setSpan(new BZTypefaceSpan(BZAssetManager.createTypeface(context, BZAssetManager.AWESOME_FONT)),
				0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		MenuItem item = menu.add(0, Menu.NONE, order, title);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				showCalculator(context);
				return true;
			}
		});
	}

	/**
	 * A spinner outside any layout, starting at zero, opens its keypad at once. Its result stays
	 * in the keypad, where it can be copied.
	 */
	private static void showCalculator(Context context) {
		DecimalSpinner spinner = new DecimalSpinner(context, null);
		spinner.setDouble(0);
		spinner.setVibration(AppPreferences.getCalculatorVibration(context));
		spinner.setDecimalSpinnerFocusListener(new DecimalSpinner.DecimalSpinnerFocusListener() {
			@Override
			public boolean hasParentFocus() {
				return false;
			}
		});
		spinner.performClick();
	}
}
