/*
 * Chip for a choice the parser made: the source text, a back arrow, then the chosen object with
 * its icon.
 */
package bme.database.virtualparserevents;

import android.content.Context;
import android.text.TextUtils;

import bme.database.sqlbase.BZNamedObject;

public class ParserEventChoiceItem extends ParserEventBaseObjectItem{
    public ParserEventChoiceItem(String source, BZNamedObject obj) {
        super(source, obj);
    }

    @Override
    protected CharSequence getChipText(Context context) {
        CharSequence text = super.getChipText(context);
        return TextUtils.concat(text, getBackArrowSpannable(context), formatIconText(context, mObject));
    }
}
