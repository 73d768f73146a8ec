/*
 * Material chip for one-shot actions: the programmatic constructor makes it non-checkable, with a
 * visible icon at the chip_icon_size dimension and no close icon, while the XML constructors leave
 * these settings to attributes and style.
 */
package bme.ui.chipgroup;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import biz.velrilix.budgetlib.R;

public class ActionChip extends BaseChip {

    public ActionChip(@NonNull Context context) {
        super(context);
        setCheckable(false);
        setChipIconVisible(true);
        setChipIconSizeResource(R.dimen.chip_icon_size);
        setCloseIconVisible(false);
    }

    public ActionChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, R.style.Widget_MaterialComponents_Chip_Action);
    }

    public ActionChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
