/*
 * Adds spinner-like background tinting and a keyboard-hiding helper on top of the editable tag
 * view. The two-argument constructor goes through the three-argument one with the spinner style
 * attribute. That constructor reads the background attribute and, when TintManager.SHOULD_BE_USED,
 * applies its tint list; the one-argument constructor skips this step.
 */
package bme.ui.tagview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.R;

import bme.ui.TintCompat.TintInfo;
import bme.ui.TintCompat.TintManager;
import bme.ui.TintCompat.TintTypedArray;

public class TagsViewSpinnerStyled extends EditableTagsView {
    private static final int[] TINT_ATTRS = {
            android.R.attr.background,
            android.R.attr.popupBackground
    };

    private TintInfo mInternalBackgroundTint;
    private TintInfo mBackgroundTint;
    private View mRootParent;

    public TagsViewSpinnerStyled(Context context) {
        super(context);
    }

    public TagsViewSpinnerStyled(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.spinnerStyle);
    }

    public TagsViewSpinnerStyled(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (TintManager.SHOULD_BE_USED) {
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(getContext(),
                    attrs, TINT_ATTRS, defStyleAttr, 0);
            // Index 0 is android.R.attr.background, the first entry of TINT_ATTRS; the typed array
            // is recycled once it has been read.
            if (a.hasValue(0)) {
                final ColorStateList tintList = a.getTintManager()
                        .getTintList(context, a.getResourceId(0, -1));
                if (tintList != null)
                    setInternalBackgroundTint(tintList);
            }
            a.recycle();
        }
    }

    private void applySupportBackgroundTint() {
        if (getBackground() != null) {
            // A tint in mBackgroundTint takes precedence over the one from the style, and nothing
            // is tinted when there is no background drawable.
            if (mBackgroundTint != null)
                TintManager.tintViewBackground(this, mBackgroundTint);
            else if (mInternalBackgroundTint != null)
                TintManager.tintViewBackground(this, mInternalBackgroundTint);
        }
    }

    private void setInternalBackgroundTint(ColorStateList tintList) {
        // Only create a tint info if we have a tint to apply
        if (tintList != null) {
            if (mInternalBackgroundTint == null)
                mInternalBackgroundTint = new TintInfo();
            mInternalBackgroundTint.mTintList = tintList;
            mInternalBackgroundTint.mHasTintList = true;
        } else
            mInternalBackgroundTint = null;

        applySupportBackgroundTint();
    }

    protected void hideKeyboard(Context context, View view){
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // getSystemService can return null, in which case nothing happens; otherwise the keyboard
        // is closed for the window that holds the given view.
        if(imm!=null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
