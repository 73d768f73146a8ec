/*
 * ActionChip that carries a double value beside its text; setValue only stores the number and does
 * not change what the chip displays.
 */
package bme.ui.chipgroup;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NumericChip extends ActionChip {

    double mValue;

    public NumericChip(@NonNull Context context) {
        super(context);
    }

    public NumericChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NumericChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setValue(double value) {
        mValue = value;
    }

    public double getValue() {
        return mValue;
    }

}
