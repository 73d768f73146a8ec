/*
 * Non-checkable chip for a parent entry, built in code by HintsChipGroup, whose label can start
 * with an icon glyph drawn in the bundled icon font.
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

public class ParentObjectChip extends BaseChip {

    public ParentObjectChip(@NonNull Context context) {
        super(context);
        setCheckable(false);
        setChipIconVisible(false);
        setChipIconSizeResource(R.dimen.chip_icon_size);
        setCloseIconVisible(false);
    }

    public ParentObjectChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, R.style.Widget_MaterialComponents_Chip_Action);
    }

    public ParentObjectChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds the label the same way as ObjectChip.setIconText. A null or blank icon leaves plain
     * text; otherwise the label is the trimmed icon, a space and the text. The font and colour
     * spans, with 0 meaning the secondary text colour, cover only the icon's characters, and an
     * empty text leaves the icon alone.
     */
    public void setIconText(String icon, int iconColor, String text) {

        if (icon != null) {
            icon = icon.trim();
        }

        if (icon == null || icon.isEmpty()) {
            this.setText( text );
            return;
        }

        Typeface typeface = BZAssetManager.createTypeface(getContext(), "fonts/fontawesome-webfont.ttf");

        String chipText;

        if (text.isEmpty())
            chipText = icon;
        else
            chipText = icon.concat(" ").concat(text);

        int iconOffset = icon.length();

        if (iconColor == 0)
            iconColor = BZAppColors.SECONDARY_TEXT_COLOR;

        Spannable spannableString = new SpannableString(chipText);
        spannableString.setSpan(new BZTypefaceSpan(typeface), 0, iconOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(iconColor), 0, iconOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.setText(spannableString);

    }
}
