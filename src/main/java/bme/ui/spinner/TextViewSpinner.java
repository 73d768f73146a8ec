/*
 * A text-view based spinner base that can tint its background from the style's background
 * attribute and forces the primary text color. The constructor reads the tint once and stores it
 * as the internal tint, and applySupportBackgroundTint applies it only while the view has a
 * background drawable. Subclasses use hideKeyboard and getRootContext when they open their
 * pickers, and callers may attach an extra root view through setRootParent.
 */
package bme.ui.spinner;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.preference.R;

import bme.ui.TintCompat.TintInfo;
import bme.ui.TintCompat.TintManager;
import bme.ui.TintCompat.TintTypedArray;
import bme.ui.view.BZAppColors;

public class TextViewSpinner extends AppCompatTextView {
    /**
     * Index 0 is the background attribute, which the constructor checks. Index 1, the popup
     * background, is requested but not read here.
     */
    private static final int[] TINT_ATTRS = {
            android.R.attr.background,
            android.R.attr.popupBackground
    };

    private View mRootParent;
    private TintManager mTintManager;
    private TintInfo mInternalBackgroundTint;
    private TintInfo mBackgroundTint;

    public TextViewSpinner(Context context, AttributeSet attrs) {
        // Uses spinnerStyle as the default style attribute, so a theme's spinner look applies
        // unless the layout overrides it.
        this(context, attrs, R.attr.spinnerStyle);
    }

    public TextViewSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (TintManager.SHOULD_BE_USED) {
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(getContext(),
                    attrs, TINT_ATTRS, defStyleAttr, 0);
            // Only a background set in the style or layout is looked up for a tint list; with no
            // background attribute no internal tint is stored.
            if (a.hasValue(0)) {
                final ColorStateList tint = a.getTintManager().getTintList(context,
                        a.getResourceId(0, -1));
                if (tint != null) {
                    setInternalBackgroundTint(tint);
                }
            }
            mTintManager = a.getTintManager();
            // The typed array is recycled only after the tint manager has been taken from it, so
            // the reference stays usable afterwards.
            a.recycle();
        }

        // Runs whether or not tinting is enabled, so the app's primary text color replaces any
        // color from the style.
        setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
    }

    /**
     * An explicit background tint takes precedence over the internal one. Nothing happens when the
     * view has no background drawable.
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
     * A null list drops the internal tint. A non-null list reuses the existing TintInfo and then
     * reapplies tinting right away.
     */
    private void setInternalBackgroundTint(ColorStateList tint) {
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
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected Context getRootContext() {
        // Takes the context of the top view of this view's hierarchy instead of this view's own
        // context, and the subclasses use it to build dialogs and format text.
        return getRootView().getContext();
    }

    public void setRootParent(View rootParent) {
        mRootParent = rootParent;
    }

    public View getRootParent() {
        return mRootParent;
    }
}
