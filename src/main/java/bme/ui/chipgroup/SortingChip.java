/*
 * Sorting chip whose programmatic constructor shows both the chip icon and the close icon without
 * making the chip checkable; the XML constructor applies the FilterChip theme overlay before
 * styling.
 */
package bme.ui.chipgroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import biz.velrilix.budgetlib.R;

public class SortingChip extends BaseChip {

    public SortingChip(@NonNull Context context) {
        super(context);
        setCheckable(false);
        setChipIconVisible(true);
        setCloseIconVisible(true);
    }

    public SortingChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.ThemeOverlay_FilterChip), attrs, R.attr.chipStyle);
    }

    public SortingChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
