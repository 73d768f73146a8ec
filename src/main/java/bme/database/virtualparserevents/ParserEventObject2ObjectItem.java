/*
 * Chip that links one object to another. It shows the source object, an arrow, and the target
 * object, each with its icon.
 */
package bme.database.virtualparserevents;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;

import bme.database.sqlbase.BZNamedObject;

public class ParserEventObject2ObjectItem extends ParserEventBaseObjectItem{
    private final BZNamedObject mTargetObject;

    public ParserEventObject2ObjectItem(String source, BZNamedObject obj, BZNamedObject targetObject) {
        super(source, obj);
        mTargetObject = targetObject;
    }

    @Override
    protected CharSequence getChipText(Context context) {
        Spannable arrowSpannable = getArrowSpannable(context);
        // The source string given to the constructor is not shown; the label is made only from the
        // two objects.
        return TextUtils.concat(formatIconText(context, mObject), arrowSpannable, formatIconText(context, mTargetObject));
    }
}
