/*
 * ChipGroup base that holds an optional background tint, a root parent view supplied by the
 * caller, and the same keyboard and root-context helpers as BaseChip. Its two-argument constructor
 * uses the spinner style attribute from the androidx.preference resources as the default style.
 */
package bme.ui.chipgroup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.R;

import bme.ui.TintCompat.TintInfo;
import bme.ui.TintCompat.TintManager;

import com.google.android.material.chip.ChipGroup;

public class BaseChipGroup  extends ChipGroup {

    private TintManager mTintManager;

    private TintInfo mBackgroundTint;
    private TintInfo mInternalBackgroundTint;

    private View mRootParent;

    public BaseChipGroup(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.spinnerStyle);
    }

    public BaseChipGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing without a background drawable; otherwise mBackgroundTint takes priority over
     * mInternalBackgroundTint, and with neither set the background is left as is.
     */
    private void applySupportBackgroundTint() {
        if (getBackground() != null) {
            if (mBackgroundTint != null) {
                TintManager.tintViewBackground(this, mBackgroundTint);
            } else if (mInternalBackgroundTint != null) {
                TintManager.tintViewBackground(this, mInternalBackgroundTint);
            }
        }
    }

    /**
     * Applies a tint to the background drawable.
     *
     * @param tint the tint to apply, may be {@code null} to clear tint
     */
    private void setInternalBackgroundTint(ColorStateList tint) {
        // A non-null list reuses the existing TintInfo or creates one, then marks it as having a
        // tint list; null drops the internal tint. Either way the background is re-tinted right
        // away.
        if (tint != null) {
            if (mInternalBackgroundTint == null) {
                mInternalBackgroundTint = new TintInfo();
            }
            mInternalBackgroundTint.mTintList = tint;
            mInternalBackgroundTint.mHasTintList = true;
        } else {
            mInternalBackgroundTint = null;
        }
        applySupportBackgroundTint();
    }

    protected void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected Context getRootContext() {
        return getRootView().getContext();
    }

    /**
     * Only stores the view; getRootParent is the only reader in this class.
     */
    public void setRootParent(View rootParent) {
        mRootParent = rootParent;
    }

    public View getRootParent() {
        return mRootParent;
    }

    /* ---------------------------------------------------------------------- */

    private static final int TINT_ATTRS[] = {
            android.R.attr.background,
            android.R.attr.popupBackground
    };

}
