/*
 * Base for icon views that act as spinners. It supplies spinnerStyle as the default style and a
 * helper that hides the soft keyboard before a popup opens.
 */
package bme.ui.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.R;

import bme.ui.view.IconTextView;

public class ColorViewSpinner extends IconTextView {

    public ColorViewSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.spinnerStyle);
    }

    public  ColorViewSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // When the input service is unavailable, hiding is skipped. The view's window token
        // selects the window whose input is closed.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
