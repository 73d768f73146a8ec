/*
 * Chip bound to a named object, with a visible close icon when built in code, whose label can
 * start with an icon glyph drawn in a bundled font.
 */
package bme.ui.chipgroup;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

public class ObjectChip extends BaseChip {

    private BZNamedObject mObject;

    public ObjectChip(@NonNull Context context) {
        super(context);
        setCheckable(false);
        setChipIconVisible(false);
        setCloseIconVisible(true);
    }

    public ObjectChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, R.attr.chipStyle);
    }

    public ObjectChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setObject(BZNamedObject object) {
        mObject = object;
    }

    /**
     * A null or blank icon falls back to plain text. Otherwise the trimmed icon is placed before
     * the name with a space, and the font and colour spans cover only the icon's characters. For
     * example, icon " ab " and name "Food" give "ab Food" with spans over 0 to 2, and an empty
     * name gives just "ab". Colour 0 means the secondary text colour.
     */
    public void setIconText(String icon, int iconColor, int nodeImage, String displayName) {

        if (icon != null) {
            icon = icon.trim();
        }

        if (icon == null || icon.isEmpty()) {
            setText( displayName );
            return;
        }

        Typeface typeface = BZAssetManager.createTypeface(getContext(), "fonts/fontawesome-webfont.ttf");

        String chipText;

        if (displayName.isEmpty())
            chipText = icon;
        else
            chipText = icon.concat(" ").concat(displayName);

        int iconOffset = icon.length();

        if (iconColor == 0)
            iconColor = BZAppColors.SECONDARY_TEXT_COLOR;

        Spannable spannableString = new SpannableString(chipText);
        spannableString.setSpan(new BZTypefaceSpan(typeface), 0, iconOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(iconColor), 0, iconOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.setText( spannableString );
    }

    /**
     * Returns the object given to setObject, or null if none was set.
     */
    public BZObject getObject()
    {
        return mObject;
    }

}
