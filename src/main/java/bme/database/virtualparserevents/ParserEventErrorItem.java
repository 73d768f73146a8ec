/*
 * Shows a parser error as plain text with a warning glyph in front, not as a chip.
 */
package bme.database.virtualparserevents;

import android.content.Context;
import android.text.TextUtils;

public class ParserEventErrorItem extends ParserEventSimpleItem{
    public ParserEventErrorItem(String source) {
        super(source);
    }

    @Override
    protected CharSequence getChipText(Context context) {
        CharSequence text = super.getChipText(context);
        // The glyph sits at index 1 of the padded string, where getIconSpannable applies its
        // spans.
        return TextUtils.concat(getIconSpannable(context, " \uf071 "), text);
    }

    @Override
    protected boolean hasChip () { return false; }
}
