/*
 * A checkbox whose text can begin with an icon-font glyph. setIconText and setIcon trim the icon,
 * load the font from assets on each call, and span only the glyph with that typeface and a colour.
 * A colour of 0 falls back to BZAppColors.SECONDARY_TEXT_COLOR, which is zero until
 * loadThemeColors has run.
 */
package bme.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import bme.utils.android.BZAssetManager;

public class IconCheckBox extends AppCompatCheckBox {
    private Context mContext;

    public IconCheckBox(Context context) {
        super(context);
        mContext = context;
    }
    
    public IconCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public IconCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * A null or blank icon shows only the label; otherwise the text is the icon, a single space
     * and the label, or the icon alone when the label is empty. The label must be non-null
     * whenever an icon is given, because isEmpty is called on it.
     */
    public void setIconText(String icon, int color, int size, String label) {
        if (icon != null) {
            icon = icon.trim();
        }

        if (icon == null || icon.isEmpty()) {
            this.setText(label);
        } else {
            StringBuilder val = new StringBuilder();

            Typeface face = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");

            if (!label.isEmpty()) {
                val.append(icon);
                val.append(" ");
                val.append(label);
            } else {
                val.append(icon);
            }

            // Spans cover only [0, iconLen), so the space and label keep the checkbox's own font
            // and colour; for a one-character icon and label "Home", the text has length 6 and the
            // spans cover index 0 only.
            int iconLen = icon.length();

            // Zero is treated as "no colour given", so a fully transparent black cannot be
            // requested.
            int colorToUse = (color != 0) ? color : BZAppColors.SECONDARY_TEXT_COLOR;

            Spannable span = new SpannableString(val.toString());

            span.setSpan(new BZTypefaceSpan(face), 0, iconLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            span.setSpan(new ForegroundColorSpan(colorToUse), 0, iconLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            setText(span);
        }
    }

    /**
     * Same as setIconText without a label: a null or blank icon clears the text, and anything else
     * becomes the whole text, spanned.
     */
    public void setIcon(String icon, int color, int size) {
        if (icon != null) {
            icon = icon.trim();
        }


        if (icon == null || icon.isEmpty()) {
            setText("");
        } else {
            Typeface face = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");

            int colorToUse = (color != 0) ? color : BZAppColors.SECONDARY_TEXT_COLOR;

            int iconLen = icon.length();

            Spannable span = new SpannableString(icon);
            span.setSpan(new BZTypefaceSpan(face), 0, iconLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            span.setSpan(new ForegroundColorSpan(colorToUse), 0, iconLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

            setText(span);
        }
    }
}
