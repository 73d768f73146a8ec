/*
 * When arrows are enabled, draws a left and a right arrow glyph from a bundled icon font at the
 * two side edges of a view, sized to the view's height.
 */
package bme.ui.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import bme.ui.view.BZAppColors;
import bme.utils.android.BZAssetManager;

public class ViewPagerDraw extends OnDrawListenner {
    private Paint mPaint;
    private boolean mDrawArrows = true;
    private int mAlpha = 0x89;

    static String LEFT_ARROW = "\uF104";
    static String RIGHT_ARROW = "\uF105";

    public ViewPagerDraw(Context context) {
        super(context);

        Typeface defFont = BZAssetManager.createTypeface(context, "fonts/fontawesome-webfont.ttf");
        mPaint = new Paint(0);
        mPaint.setTypeface(defFont);
        mPaint.setColor(BZAppColors.SECONDARY_TEXT_COLOR);
    }

    @Override
    public void draw(Canvas canvas, View v) {
        if (mDrawArrows) {
            int width = v.getWidth();
            int height = v.getHeight();
            // Glyphs are 60% of the view height. Ascent is negative, so subtracting half of
            // descent plus ascent lowers the baseline enough to centre the glyph vertically.
            mPaint.setTextSize((int) (height * 0.6));
            int yPos = (int) (((height / 2) - ((mPaint.descent() + mPaint.ascent()) / 2))) ;
            canvas.drawText(LEFT_ARROW, 0+5, yPos, mPaint);
            // The right arrow is measured so that it ends 10 pixels from the right edge; the left
            // arrow starts 5 pixels from the left.
            canvas.drawText(RIGHT_ARROW, width - 10 - mPaint.measureText(RIGHT_ARROW), yPos, mPaint);
        }
    }

    public void setDrawArrows(boolean drawArrows) {
        mDrawArrows = drawArrows;
    }

    public boolean getDrawArrows() {
        return mDrawArrows;
    }
}
