/*
 * An image button that keeps its own checked flag. It swaps between a ticked-box image and an
 * empty-box image whenever that flag changes, and a click toggles the flag.
 */
package bme.ui.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

import biz.velrilix.budgetlib.R;

import bme.utils.android.BZTheme;

public class CheckableImageButton extends AppCompatImageButton implements Checkable {

    public CheckableImageButton(Context context) {
        super(context);

        initialize();
    }

    public CheckableImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public CheckableImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    /**
     * Every constructor calls this, so the button shows the unchecked image as soon as it is
     * built.
     */
    private void initialize() {
        setCheckDrawable();
    }

    /**
     * The field initializer runs after the super constructor and before initialize(), so the first
     * image drawn is the unchecked one.
     */
    private boolean mChecked = false;

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        setCheckDrawable();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        mChecked = !mChecked;
        setCheckDrawable();
    }

    /**
     * The image comes from BZTheme.setImage, given a theme attribute and a drawable resource for
     * the current state.
     */
    private void setCheckDrawable() {
        if (mChecked) {
            BZTheme.setImage(
                    this,
                    getContext(),
                    R.attr.ic_action_check_box,
                    R.drawable.ic_action_check_box);
        } else {
            BZTheme.setImage(
                    this,
                    getContext(),
                    R.attr.ic_action_check_box_outline_blank,
                    R.drawable.ic_action_check_box_outline_blank);
        }
    }

    @Override
    public boolean performClick() {
        // The flag is toggled before super.performClick(), so click listeners already see the new
        // checked state.
        toggle();
        return super.performClick();
    }
}
