package bme.ui.chipgroup;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import biz.velrilix.budgetlib.R;

public class FilterChip extends BaseChip {

    /**
     * Only chips created in code are checkable and hide their icons. XML-inflated chips keep their
     * style defaults.
     */
    public FilterChip(@NonNull Context context) {
        super(context);
        setCheckable(true);
        setChipIconVisible(false);
        setCloseIconVisible(false);
    }

    public FilterChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, R.style.Widget_MaterialComponents_Chip_Filter);
    }

    public FilterChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
