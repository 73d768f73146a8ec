/*
 * Plain chip whose programmatic constructor makes it non-checkable, with the chip icon shown and
 * the close icon hidden; the XML constructors keep whatever the attributes and default style set.
 */
package bme.ui.chipgroup;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ParserEventChip extends BaseChip {

    public ParserEventChip(@NonNull Context context) {
        super(context);
        setCheckable(false);
        setChipIconVisible(true);
        setCloseIconVisible(false);
    }

    public ParserEventChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ParserEventChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
