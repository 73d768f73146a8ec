/*
 * Chip for an amount the parser found. It shows the source text, an arrow, then the amount
 * followed by the object's long name.
 */
package bme.database.virtualparserevents;

import android.content.Context;
import android.text.TextUtils;

import bme.database.sqlbase.BZNamedObject;

public class ParserEventMoneyItem extends ParserEventBaseObjectItem{
    double mValue;
    public ParserEventMoneyItem(String source, BZNamedObject obj, double value) {
        super(source, obj);
        mValue = value;
    }

    @Override
    protected CharSequence getChipText(Context context) {
        CharSequence text = super.getChipText(context);
        // The double is turned into text by default string conversion, so 100 shows as "100.0" and
        // the object name follows after a space.
        return TextUtils.concat(text, getArrowSpannable(context), mValue + " " + mObject.getLongName(context));
    }
}
