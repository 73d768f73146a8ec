package bme.ui.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its characters in their own colour on a rounded background. The margins add empty space
 * outside the background, the padding adds space inside it on both sides. All sizes are pixels.
 * The calculator uses the margins to space out operators, digit groups and range delimiters.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    private final int mBackgroundColor;
    private final int mTextColor;
    private final int mLeftMargin;
    private final int mRightMargin;
    private final int mPadding;
    private final int mCornerRadius;

    public RoundedBackgroundSpan(int backgroundColor, int textColor, int leftMargin, int rightMargin,
                                 int padding, int cornerRadius) {
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
        mLeftMargin = leftMargin;
        mRightMargin = rightMargin;
        mPadding = padding;
        mCornerRadius = cornerRadius;
    }

    /**
     * Text width plus both margins and the padding on each side. The line metrics stay those of
     * the paint, so the span does not change the line height.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end)) + mLeftMargin + mRightMargin + 2 * mPadding;
    }

    /**
     * The background spans the line from top to bottom between the margins. The paint's colour is
     * restored afterwards, so following text keeps its own colour.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        int oldColor = paint.getColor();
        float textWidth = paint.measureText(text, start, end);
        float left = x + mLeftMargin;
        RectF rect = new RectF(left, top, left + textWidth + 2 * mPadding, bottom);

        paint.setColor(mBackgroundColor);
        canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, paint);

        paint.setColor(mTextColor);
        canvas.drawText(text, start, end, left + mPadding, y, paint);

        paint.setColor(oldColor);
    }
}
