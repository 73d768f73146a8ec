/*
 * Chip linking a parser trigger to an account or category: the source text, an arrow, then the
 * object with its icon.
 */
package bme.database.virtualparserevents;

import android.content.Context;
import android.text.TextUtils;

import bme.database.sqlbase.BZNamedObject;

public class ParserEventObjectItem extends ParserEventBaseObjectItem{
    public ParserEventObjectItem(String source, BZNamedObject obj) {
        super(source, obj);
    }

    @Override
    protected CharSequence getChipText(Context context) {
        CharSequence text = super.getChipText(context);
        return TextUtils.concat(text, getArrowSpannable(context), formatIconText(context, mObject));
    }
}
