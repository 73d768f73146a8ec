/*
 * A text field drawn in the theme's spinner style with an icon glyph before its text, plus a
 * helper that closes the soft keyboard.
 */
package bme.ui.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.R;

import bme.ui.view.IconTextView;

/**
 * Spinner field showing an icon glyph before its text; subclasses open their own popups.
 */
public class TextIconViewSpinner extends IconTextView {

    /**
     * Uses the theme's spinner style as the default style, so the field looks like a spinner
     * without its own style attribute.
     */
    public TextIconViewSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.spinnerStyle);
    }

    public TextIconViewSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Closes the soft keyboard shown for the window the given view belongs to.
     */
    protected void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null; then nothing is closed.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
