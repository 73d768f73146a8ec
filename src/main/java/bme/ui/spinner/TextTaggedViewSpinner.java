/*
 * Base class for popup spinners. It is a TaggedTextView that defaults to the spinner style, with a
 * helper that hides the soft keyboard and a one-shot permission callback that subclasses set and
 * the host fills in by relaying permission results.
 */
package bme.ui.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import bme.ui.view.TaggedTextView;

import eu.davidea.flipview.R;

/***
 * Popup spinner base class.
 */
public class TextTaggedViewSpinner extends TaggedTextView {
    /**
     * Set by a subclass when an action must wait for a permission result; cleared after one use.
     */
    protected PermissionListener mPermissionListener;

    public TextTaggedViewSpinner(final Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.spinnerStyle);
    }

    public TextTaggedViewSpinner(final Context context, AttributeSet attrs, int attrsStyle) {
        super(context, attrs, attrsStyle);
    }

    /**
     * Does nothing if no input method manager is available.
     */
    protected void hideKeyboard(final Context context, final View parent) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
        }
    }

    /***
     * Propagate onRequest Permission event.
     * @param requestCode Expected parameter.
     * @param permissions Expected parameter.
     * @param grantResults Expected parameter.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending callback fires once and is then cleared, so a later result does not repeat
        // it; with none pending the call does nothing.
        if (mPermissionListener != null) {
            mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);

            mPermissionListener = null;
        }
    }
}
