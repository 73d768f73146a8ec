/*
 * Non-checkable chip with no chip icon or close icon, set the same way by all three constructors,
 * whose label can begin with an icon glyph drawn in a chosen font asset.
 */
package bme.ui.chipgroup;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import biz.velrilix.budgetlib.R;

import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

public class PopupChip extends BaseChip {

    public PopupChip(@NonNull Context context) {
        super(context);
        setCheckable(false);
        setChipIconVisible(false);
        setCloseIconVisible(false);
    }

    public PopupChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, R.attr.chipStyle);
        setCheckable(false);
        setChipIconVisible(false);
        setCloseIconVisible(false);
    }

    public PopupChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCheckable(false);
        setChipIconVisible(false);
        setCloseIconVisible(false);
    }

    /**
     * A null or blank icon shows only the display name. Otherwise the label is the trimmed icon, a
     * space and the name. A typeface loaded from font, or from the default icon font when font is
     * null, is spanned over the icon's characters only, together with the icon colour; colour 0
     * falls back to the secondary text colour. For example, icon "ab" and name "Rent" give "ab
     * Rent" with both spans on 0 to 2.
     */
    public void setIconText(String icon, int iconColor, int nodeImage, String displayName, String font) {

        if (icon != null) {
            icon = icon.trim();
        }

        if (icon == null || icon.isEmpty()) {
            this.setText( displayName );
            return;
        }

        String fontFile;

        if (font == null)
            fontFile = "fonts/fontawesome-webfont.ttf";
        else
            fontFile = font;

        Typeface typeface = BZAssetManager.createTypeface(getContext(), fontFile);

        String chipText;

        if (displayName.isEmpty())
            chipText = icon;
        else
            chipText = icon.concat(" ").concat(displayName);

        int iconOffset = icon.length();

        if (iconColor == 0)
            iconColor = BZAppColors.SECONDARY_TEXT_COLOR;

        Spannable spannableString = new SpannableString(chipText);
        spannableString.setSpan(new BZTypefaceSpan(typeface), 0, iconOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(iconColor), 0, iconOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.setText( spannableString );
    }

}
