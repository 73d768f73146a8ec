/*
 * Base for the app's chips: every constructor runs initColors, and two helpers give subclasses the
 * root view's context and a way to hide the soft keyboard.
 */
package bme.ui.chipgroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import biz.velrilix.budgetlib.R;

import bme.ui.menu.MenuView;
import bme.ui.view.BZAppColors;

import com.google.android.material.chip.Chip;

public class BaseChip extends Chip {

    public BaseChip(Context context) {
        super(context);
        initColors();
    }

    public BaseChip(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.chipStyle);
        initColors();
    }

    public BaseChip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors();
    }

    /**
     * Drops the extra padding Material adds to reach the minimum touch target, and switches the
     * background to the dark chip colour when the app theme is dark.
     */
    private void initColors() {
        setEnsureMinTouchTargetSize(false);

        if (BZAppColors.THEME == MenuView.THEME_DARK) {
            setChipBackgroundColorResource(R.color.mtrl_chip_background_color_dark);
        }
    }

    protected Context getRootContext() {
        return getRootView().getContext();
    }

    protected void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input method service can be null, in which case nothing is hidden.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
