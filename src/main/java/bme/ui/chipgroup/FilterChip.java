/*
 * Checkable chip for filters: the XML constructor wraps the context in the FilterChip theme
 * overlay before styling, and the programmatic one turns checking on and hides both the chip icon
 * and the close icon.
 */
package bme.ui.chipgroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import biz.velrilix.budgetlib.R;

public class FilterChip extends BaseChip {

    public FilterChip(@NonNull Context context) {
        super(context);
        setCheckable(true);
        setChipIconVisible(false);
        setCloseIconVisible(false);
    }

    public FilterChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.ThemeOverlay_FilterChip), attrs, R.attr.chipStyle);
    }

    public FilterChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
