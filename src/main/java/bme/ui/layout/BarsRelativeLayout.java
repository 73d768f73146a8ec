/*
 * Draws a right-anchored value bar and a thin left-edge marker behind a RelativeLayout's children;
 * both are on by default. It can also draw an oval at the right end. onDraw rebuilds the shapes
 * from stored parameters on each pass, and they share one RectF and one Paint.
 */
package bme.ui.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import bme.database.colors.HumanReadableColors;

public class BarsRelativeLayout extends RelativeLayout {
	
	private RectF mBarRect;
	private Paint mBubblePaint;
	private RectF mBubbleRect;
	private float mBubblePadding;
	private boolean mBubble;
	private boolean mBar;
	private int mBarColor;
	private int mBarAlpha;
	private int mMarkerColor;
	private double mBarMinWidthRatio;
	private double mBarMaxWidthRatio;
	private double mWidthRatio;
	private double mBarHeightRatio;
	private boolean mSideMarker;
	private int mMarkerBarWidth;
    private int mMarkerBarPadding;
	
	public BarsRelativeLayout(Context context) {
		super(context);
		initialize(context);
	}

	public BarsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public BarsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

    public BarsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

	private void initialize(Context context) {
		// A ViewGroup skips onDraw by default, so this call is needed for anything to be drawn.
		setWillNotDraw(false);
		mBubble = false;
		mBar = true;
		mSideMarker = true;
		mBarColor = HumanReadableColors.getColor(0L);
		mBarAlpha = 255;
		mBubblePadding = 2;
		mBubblePaint = new Paint(0);
		mBubblePaint.setStyle(Paint.Style.FILL);
		mBubblePaint.setColor(mBarColor);
		mBubblePaint.setAlpha(mBarAlpha);
		mBarRect = new RectF();
		mMarkerBarPadding = 2;
		mMarkerBarWidth = 4;
		mBarHeightRatio = 0.9;
		mBarMaxWidthRatio = 0.4;
		mBarMinWidthRatio = 0.1;
		mWidthRatio = 1;
	}

	private void setBubbleRect(int w, int h, int left, int top) {
		if (mBubbleRect == null) {
			mBubbleRect = new RectF();
		}
		
		// A square inset by the padding and flush right, so the oval is a circle. On a 40 px row
		// it is 36 px across and ends 2 px from the right.
		mBubbleRect.left = w - (h - mBubblePadding);
		mBubbleRect.top = mBubblePadding;
		mBubbleRect.right = w - mBubblePadding;
		mBubbleRect.bottom = h - mBubblePadding;
	}
	
	private void setValueBarRect(int w, int h) {
		// The minimum share is always added, so a zero ratio still shows a bar a tenth of the
		// width, and ratios above 1 are not capped. Width 400 at ratio 0.5 gives (0.1 + 0.2) * 400
		// = 120 px, starting at 280.
		double barRatio = mBarMinWidthRatio + mBarMaxWidthRatio*mWidthRatio;
		float barWidth = (float)(barRatio * w);
		float barHeight = (float)mBarHeightRatio * h;
		mBarRect.left = w - barWidth;
		mBarRect.top = (h - barHeight) / 2;
		mBarRect.right = w + 15; // to avoid round ends
		mBarRect.bottom = (h + barHeight) / 2;
	}
	
	private void setMarkerBarRect(int w, int h) {
		mBarRect.left = mMarkerBarPadding;
		mBarRect.top = 0;
		mBarRect.right = mMarkerBarPadding + mMarkerBarWidth;
		mBarRect.bottom = h;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The oval is drawn first, so the bar and marker paint over it, and it uses whatever color
		// the paint holds from the previous pass.
		if (mBubble) {
			canvas.drawOval(mBubbleRect, mBubblePaint);
		}

		int w = getWidth();
		int h = getHeight();
		
		if (mBar) {
			// Color and alpha are restored on each pass because the marker below leaves the shared
			// paint at the marker color and full opacity.
			mBubblePaint.setColor(mBarColor);
			mBubblePaint.setAlpha(mBarAlpha);
			setValueBarRect(w, h);
			canvas.drawRoundRect(mBarRect, 10, 20, mBubblePaint);
		}

		if (mSideMarker) {
			mBubblePaint.setColor(mMarkerColor);
			mBubblePaint.setAlpha(255);
			setMarkerBarRect(w, h);
			canvas.drawRect(mBarRect, mBubblePaint);
		}

	}
	
	public int getBarColor() {
		return mBarColor;
	}

	public void setBarColor(int barColor) {
		mBarColor = barColor;
		mBubblePaint.setColor(barColor);
		mBubblePaint.setAlpha(mBarAlpha);
	}
	
	public void setMarkerColor(int markerColor) {
		mMarkerColor = markerColor;
	}
	
	public void setBarMaxWidthRatio(double barWidthRatio) {
		mBarMaxWidthRatio = barWidthRatio;
	}

	public void setBarWidthRatio(double widthRatio) {
		mWidthRatio = widthRatio;
	}

	public void setBarWidthRatio(double value, double maxValue) {
		// A zero max gives ratio 0, which leaves only the minimum-width bar.
		if(maxValue != 0) {
			mWidthRatio = value/maxValue;
		} else {
			mWidthRatio = 0;
		}
	}
	
	public void setBarVisible(boolean v) {
		mBar = v;
	}

	public void setSideMarker(boolean sideMarker) {
		mSideMarker = sideMarker;
	}
	
	public void setBarAlpha(int alpha) {
		mBarAlpha = alpha;
	}
}
