/*
 * Base parser-event item that turns a source string into either a Chip or a plain TextView.
 * Subclasses change the text, whether a chip is used, whether it is shown selected, and its click
 * handlers through the protected hooks. It also makes padded single-glyph spannables used as icons
 * and arrows.
 */
package bme.database.virtualparserevents;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import bme.database.sqlbase.BZObject;
import bme.ui.chipgroup.ParserEventChip;
import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

import com.google.android.material.chip.Chip;

public class ParserEventSimpleItem {
    private String mSource;
    public ParserEventSimpleItem(String source) { mSource = source; }

    protected CharSequence getChipText(Context context) {
        return mSource;
    }

    public View getView(Context context, BZObject selectedObject) {
        // hasChip picks the kind of view; only the error item overrides it to false.
        return hasChip() ? getChip(context, selectedObject) : getTextView(context, selectedObject);
    }

    public View getTextView(Context context, BZObject selectedObject) {
        TextView tv = new TextView(context);
        tv.setText(getChipText(context));
        return tv;
    }

    public Chip getChip(Context context, BZObject selectedObject) {
        Chip chip = new ParserEventChip(context);
        chip.setText(getChipText(context));
        // The chip is only ever switched to selected here, never cleared, because each call makes
        // a new chip.
        if (isChecked(selectedObject))
            chip.setSelected(true);
        // setupChip runs after the text and selection are set, so a subclass can add handlers to
        // the finished chip.
        setupChip(context, chip);
        return chip;
    }

    protected void setupChip(Context context, Chip chip) { }

    protected boolean hasChip () { return true;}
    protected boolean isChecked(BZObject selectedObject) { return false; }

    /**
     * Only the character at index 1 gets the icon font and the secondary color. So code is
     * expected to be padding, glyph, padding, as in the arrow strings below.
     */
    protected Spannable getIconSpannable(Context context, String code) {
        Typeface font = BZAssetManager.createTypeface(context, "fonts/fontawesome-webfont.ttf");
        Spannable spannable = new SpannableString(code);
        spannable.setSpan (new BZTypefaceSpan(font), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan (new ForegroundColorSpan(BZAppColors.SECONDARY_TEXT_COLOR), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    protected Spannable getArrowSpannable(Context context) {
        return getIconSpannable(context, " \uf178 ");
    }

    protected Spannable getBackArrowSpannable(Context context) {
        return getIconSpannable(context, " \uf177 ");
    }
}
