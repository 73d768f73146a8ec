/*
 * Draws two arrow glyphs at the left and right edges of a given view, sized to its height, in a
 * typeface loaded from an asset font; drawing can be switched off.
 */
package bme.ui.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import bme.ui.view.BZAppColors;
import bme.utils.android.BZAssetManager;

public class ViewPagerDraw extends OnDrawListenner {

    /**
     * True until setDrawArrows changes it; DatesRangeViewPager sets it on each setRange.
     */
    private boolean mDrawArrows = true;
    private Paint mPaint;
    private int mAlpha = (255 * 54) / 100;
    static String LEFT_ARROW = "\uf104";
    static String RIGHT_ARROW = "\uf105";

    public ViewPagerDraw(Context context) {
        super(context);

        Typeface mTypeface = BZAssetManager.createTypeface(context,"fonts/fontawesome-webfont.ttf");
        mPaint = new Paint(0);
        mPaint.setTypeface(mTypeface);
        mPaint.setColor(BZAppColors.SECONDARY_TEXT_COLOR);

    }

    public void draw(Canvas canvas, View view) {

        if (mDrawArrows) {

            int parentWidth = view.getWidth();
            int parentHeight = view.getHeight();

            // Text size is 60% of the view height, e.g. 60 for a 100-pixel view.
            mPaint.setTextSize((int) (parentHeight * 0.6));
            // Baseline centring the glyphs vertically: half the height minus the midpoint of
            // ascent, which is negative, and descent.
            int yPos = (int) ((parentHeight / 2) - ((mPaint.descent() + mPaint.ascent()) / 2));

            canvas.drawText(LEFT_ARROW, 5, yPos, mPaint);
            // Glyph ends 10 pixels left of the right edge.
            canvas.drawText(RIGHT_ARROW, parentWidth - 10 - mPaint.measureText(RIGHT_ARROW), yPos, mPaint);

        }
    }

    public void setDrawArrows(boolean value) {
        mDrawArrows = value;
    }

    public boolean getDrawArrows() {
        return mDrawArrows;
    }
}
