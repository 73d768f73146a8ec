/*
 * On devices older than Lollipop, replaces a submenu's icon with a glyph from a bundled icon font
 * placed before the title; newer versions are left untouched.
 */
package bme.ui.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.annotation.ColorInt;

import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

public class MenuHelper {
	public static void setSubmenuIcon(Context context, SubMenu sub) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			MenuItem item = sub.getItem();
			if (item != null) {
				Typeface typeface = BZAssetManager.createTypeface(context, "fonts/fontawesome-webfont.ttf");
				// A title "Help" becomes the glyph, two spaces and "Help"; an empty title leaves
				// only the glyph.
				String title = item.getTitle().toString();
				String newTitle = "\uf105"; //NON-NLS
				if (!title.isEmpty()) {
					newTitle += "  " + title; //NON-NLS
				}
				@ColorInt int textColor = BZAppColors.PRIMARY_TEXT_COLOR;
				SpannableString spannable = new SpannableString(newTitle);
				// Both spans cover only index 0 to 1, so the font and PRIMARY_TEXT_COLOR apply to
				// the glyph while the title keeps the default style.
				spannable.setSpan(new BZTypefaceSpan(typeface), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new ForegroundColorSpan(textColor), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				item.setTitle(spannable);
				item.setIcon((Drawable) null);
			}
		}
	}
}
