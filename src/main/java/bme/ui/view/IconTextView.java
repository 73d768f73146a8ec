/*
 * Text view that can put an icon string, drawn in its own typeface and color, in front of its
 * text, and can collapse to a set number of lines or expand to all of them. Icon spans always
 * start at index 0 and cover exactly the trimmed icon string. Any following text keeps the view's
 * own typeface and color. A typeface asset set with setIconTypefaceName is used by later icon
 * calls; until then the default font asset path is used. Two fields hold the collapse state, which
 * applyExpanded turns into a max-lines limit, and an optional square mode makes height follow
 * width.
 */
package bme.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import bme.utils.android.BZAssetManager;

public class IconTextView extends AppCompatTextView {

    private boolean mExpanded;
    /**
     * Collapsed line limit; it stays 0 until setCollapsedLines is called, so collapsing before
     * that call limits the view to zero lines.
     */
    private int mMaxLines;
    private boolean mIsSquare;
    private Context mContext;
    /**
     * Asset path for the icon typeface; when it is null, each icon method falls back to the
     * default font asset path.
     */
    private String mIconTypefaceName;

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
    }

    public IconTextView(Context context) {
        super(context);
        mContext = context;
        setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
    }

    public void setIconText(String iconText, int color, int iconFontSize, int textStringResource) {
        // A resource id of 0 or less gives empty text, so only the icon is shown.
        setIconText(iconText, color, iconFontSize, textStringResource > 0 ? mContext.getString(textStringResource) : "");
    }

    public void setIconTypefaceName(String iconTypefaceName) {
        mIconTypefaceName = iconTypefaceName;
    }

    /**
     * Example: icon "ab" with text "Cash" gives "ab Cash", with typeface and color spans over [0,
     * 2). A color of 0 means the secondary text color. Text must be non-null when an icon is
     * given, because isEmpty is called on it.
     */
    public void setIconText(String iconText, int colorIcon, int iconFontSize, String text) {
        if (iconText != null) {
            iconText = iconText.trim();
        }
        if (iconText != null && !iconText.isEmpty()) {
            String iconPath = mIconTypefaceName == null ? "fonts/fontawesome-webfont.ttf" : mIconTypefaceName;
            Typeface fontawesomeFont = BZAssetManager.createTypeface(mContext, iconPath);

            String resultText = text.isEmpty() ? iconText : iconText + " " + text;
            int iconLength = iconText.length();

            if (colorIcon == 0) {
                colorIcon = BZAppColors.SECONDARY_TEXT_COLOR;
            }

            // icon
            Spannable s = new SpannableString(resultText);
            s.setSpan(new BZTypefaceSpan(fontawesomeFont), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(colorIcon), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(s);
        } else {
            // A null or blank icon shows the plain text with no spans.
            setText(text);
        }
    }

    public void addIcon(String iconText, int colorIcon, int iconFontSize) {
        if (iconText != null) {
            iconText = iconText.trim();
        }
        if (iconText != null && !iconText.isEmpty()) {
            String iconPath = mIconTypefaceName == null ? "fonts/fontawesome-webfont.ttf" : mIconTypefaceName;
            Typeface fontawesomeFont = BZAssetManager.createTypeface(mContext, iconPath);

            // toString drops the spans of the current text, so an icon added earlier loses its
            // typeface and color and stays as plain characters after the new icon.
            String existingText = getText().toString();
            String resultText = existingText.isEmpty() ? iconText : iconText + " " + existingText;

            if (colorIcon == 0) {
                colorIcon = BZAppColors.SECONDARY_TEXT_COLOR;
            }

            int iconLength = iconText.length();

            // icon
            Spannable s = new SpannableString(resultText);
            s.setSpan(new BZTypefaceSpan(fontawesomeFont), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(colorIcon), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(s);
        }
    }

    /**
     * Replaces the whole text with the icon alone; a null or blank icon clears the view.
     */
    public void setIcon(String iconText, int colorIcon, int iconFontSize) {
        if (iconText != null) {
            iconText = iconText.trim();
        }
        if (iconText != null && !iconText.isEmpty()) {
            String iconPath = mIconTypefaceName == null ? "fonts/fontawesome-webfont.ttf" : mIconTypefaceName;
            Typeface fontawesomeFont = BZAssetManager.createTypeface(mContext, iconPath);

            if (colorIcon == 0) {
                colorIcon = BZAppColors.SECONDARY_TEXT_COLOR;
            }

            int iconLength = iconText.length();

            // icon
            Spannable s = new SpannableString(iconText);
            s.setSpan(new BZTypefaceSpan(fontawesomeFont), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(colorIcon), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(s);
        } else {
            setText("");
        }
    }

    public void setIconForegroundColor(int colorIcon) {
        if (colorIcon == 0) {
            colorIcon = BZAppColors.SECONDARY_TEXT_COLOR;
        }

        // Copies the current text with its spans and adds a color span over the first character
        // only, so a multi-character icon gets the new color on its first character only. Empty
        // text is left untouched.
        Spannable s = new SpannableString(getText());
        if (s.length() > 0) {
            s.setSpan(new ForegroundColorSpan(colorIcon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(s);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mIsSquare) {
            // Passing the width spec as the height spec measures both sides under the same
            // constraint. For example, an exact width of 48px also gives a height of 48px.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setIsSquare(boolean isSquare) {
        mIsSquare = isSquare;
    }

    public boolean setIsSquare() {
        return mIsSquare;
    }

    protected Context getRootContext() {
        View rootView = getRootView();
        return rootView.getContext();
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            // Exceptions from the superclass attach step are printed and not rethrown.
            super.onAttachedToWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCollapsedLines(int maxLines) {
        mMaxLines = maxLines;

        // While the view is expanded, only the stored limit changes; applyExpanded uses it when
        // the view collapses again.
        if (!mExpanded)
            setMaxLines(maxLines);
    }

    private void applyExpanded() {
        if (mExpanded) {
            setMaxLines(Integer.MAX_VALUE);
        } else {
            setMaxLines(mMaxLines);
        }
    }

    public boolean changeExpanded() {
        mExpanded = !mExpanded;
        applyExpanded();
        return mExpanded;
    }

    public void setExpanded(boolean show) {
        mExpanded = show;
        applyExpanded();
    }

    public boolean getExpanded() {
        return mExpanded;
    }

    public boolean getExpandable() {
        // Depends on the current layout: getLineCount reports 0 before the text is laid out, so
        // this returns false until then.
        return getLineCount() > mMaxLines;
    }
}
