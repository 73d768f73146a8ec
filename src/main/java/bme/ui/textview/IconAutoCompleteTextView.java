/*
 * Shows text in an auto-complete field with an optional leading icon, where the icon is a string
 * drawn in a font loaded from assets and tinted through spans. setIconText, addIcon and setIcon
 * each build a SpannableString whose first value.length() characters get the typeface and colour
 * spans, then hand it to setText. mContext supplies the typeface and string resources, while
 * mKeyBoardWasVisible links the down and up events of one back press in onKeyPreIme.
 */
package bme.ui.textview;

import android.content.Context;
import android.graphics.Typeface;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;

import bme.ui.spinner.PopupWindowHelper;
import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

import java.lang.reflect.Field;

/**
 * A custom AutoCompleteTextView, that shows an icon and text
 */
public class IconAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * When true, onMeasure passes the width spec for both dimensions, so the view is measured as a
     * square.
     */
    private boolean mIsSquare;
    private Context mContext;
    /**
     * Set when a back ACTION_DOWN hid the keyboard, so that the matching ACTION_UP is consumed
     * too; any other key clears it.
     */
    private boolean mKeyBoardWasVisible = false;

    public IconAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public IconAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public IconAutoCompleteTextView(Context context) {
        super(context);
        mContext = context;
    }

    private void setPopupBackground(Context context)
    {
        // Changing its color
        Field popupField = null;
        try {
            popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
        } catch (NoSuchFieldException e) {
        }

        if (popupField != null) {
            popupField.setAccessible(true);
            PopupWindow popup = null;
            try {
                popup = (PopupWindow) popupField.get(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (popup != null) {
                // Set a background for the popup window
                PopupWindowHelper.setBackground(context, popup);
            }
        }
    }

    /**
     * Setting an icon text
     * @param value A value
     * @param color An icon color
     * @param backgroundColor A background color
     */
    public void setIconText(String value, int color, int backgroundColor, int text) {
        // A resource id of zero or less means no text, so only the icon is shown.
        setIconText(value, color, backgroundColor, text > 0 ? mContext.getString(text) : "");
    }

    /**
     * Setting an icon text
     * @param value A value
     * @param color An icon color
     * @param backgroundColor A background color
     */
    public void setIconText(String value, int color, int backgroundColor, String text) {
        // Joins icon and text with one space; for example, icon " X " is trimmed to "X", and with
        // text "Food" the result is "X Food", with both spans over index 0 to 1.
        boolean hasIcon = false;

        if (value != null)
            value = value.trim();

        if (value != null && !value.isEmpty()) {
            hasIcon = true;
        }

        if (hasIcon) {

            // Obtaining a font typeface
            Typeface typefaceFW = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");
            boolean hasText = !text.isEmpty();

            // Joining the icon and the text
            String textExt = value;
            if (hasText)
                textExt = textExt.concat(" ").concat(text);

            // The spans cover only the icon characters, so the text after the space keeps the
            // view's normal font and colour.
            int valueLength = value.length();
            // Creating a color for the "icon"
            int colorFW = color == 0 ? BZAppColors.SECONDARY_TEXT_COLOR : color;
            Spannable str = new SpannableString(textExt);
            str.setSpan(new BZTypefaceSpan(typefaceFW), 0, valueLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(colorFW), 0, valueLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(str);
        }

        // A null or blank icon falls back to plain text with no spans.
        if (!hasIcon)
            setText(text);
    }

    /**
     * Prepends the icon to the current text, which is taken through toString, so any spans already
     * on that text are not kept; a blank icon leaves the text unchanged.
     */
    public void addIcon(String value, int color, int backgroundColor)
    {
        boolean hasIcon = false;

        if (value != null)
            value = value.trim();

        if (value != null && !value.isEmpty()) {
            hasIcon = true;
        }

        if (hasIcon) {

            // Obtaining a font typeface
            Typeface typefaceFW = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");

            // Joining the icon and the current text
            String textExt = getText().toString();
            // Empty ?
            if (textExt.isEmpty())
                textExt = value;
            else
                // The original text exists
                textExt = value.concat(" ").concat(textExt);

            // Creating a color for the "icon"
            int colorFW = color == 0 ? BZAppColors.SECONDARY_TEXT_COLOR : color;
            int iconLength = value.length();

            Spannable str = new SpannableString(textExt);
            str.setSpan(new BZTypefaceSpan(typefaceFW), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(colorFW), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(str);
        }
    }

    /**
     * Replaces the whole text with the icon alone, and a blank icon clears the text.
     */
    public void setIcon(String value, int color, int backgroundColor)
    {
        boolean hasIcon = false;

        if (value != null)
            value = value.trim();

        if (value != null && !value.isEmpty()) {
            hasIcon = true;
        }

        if (!hasIcon)
            setText("");
        else {

            // Obtaining a font typeface
            Typeface typefaceFW = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");

            // Creating a color for the "icon"
            int colorFW = color == 0 ? BZAppColors.SECONDARY_TEXT_COLOR : color;

            int valueLength = value.length();
            Spannable str = new SpannableString(value);
            str.setSpan(new BZTypefaceSpan(typefaceFW), 0, valueLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(colorFW), 0, valueLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(str);
        }
    }

    /**
     * Recolours only the first character, which fits a one-character icon; colour 0 maps to the
     * secondary text colour, and empty text is left untouched.
     */
    public void setIconForegroundColor(int color) {
        // Creating a color for the "icon"
        int colorFW = color == 0 ? BZAppColors.SECONDARY_TEXT_COLOR : color;
        Spannable str = new SpannableString(getText());
        if (str.length() > 0) {
            str.setSpan(new ForegroundColorSpan(colorFW), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(str);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Using the width spec twice makes the height follow the width.
        if (mIsSquare) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setIsSquare(boolean isSquare) {
        this.mIsSquare = isSquare;
    }

    public boolean setIsSquare() {
        return mIsSquare;
    }

    /**
     * The root view's context is used so that AutoCompleteObjectView can start activities and
     * build adapters from it.
     */
    protected Context getRootContext()
    {
        return getRootView().getContext();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // While the popup is showing, a back press that hides the keyboard is consumed here
        boolean handled = false;
        // The back key is handled here only while the drop-down is showing; otherwise the flag is
        // reset and the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Consume the key only if the keyboard was actually hidden
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // hideSoftInputFromWindow returns true only when a keyboard was shown and is now
                // hidden, so the first back press closes the keyboard and is consumed, and the
                // popup stays open.
                if (imm.hideSoftInputFromWindow(getWindowToken(), 0)) {
                    mKeyBoardWasVisible = true;
                    handled = true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && mKeyBoardWasVisible) {
                mKeyBoardWasVisible = false;
                handled = true;
            }
        }
        else
            mKeyBoardWasVisible = false;

        // A press that was not consumed above, such as a back press with no keyboard, is passed on
        // to the default handling.
        if (!handled)
            handled = super.onKeyPreIme(keyCode, event);
        return handled;
    }

    @Override
    protected void onAttachedToWindow() {
        // Exceptions thrown while attaching are printed and swallowed, so attaching the view does
        // not crash the layout.
        try {
            super.onAttachedToWindow();
        } catch (Exception e) {
            // Log it and go on
            e.printStackTrace();
        }
    }
}
