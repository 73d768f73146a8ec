/*
 * Draws optional bars behind a LinearLayout's children. These are a value bar sized by a value
 * over a maximum, a thin marker at the left edge, and progress bars comparing a value with a
 * maximum, either stacked in the top and bottom halves or overlaid in one full-height band.
 * Setters only store parameters and do not request a redraw. onDraw rebuilds every enabled shape
 * on each pass, reusing one RectF and one Paint, so color and alpha are reset before each shape.
 */
package bme.ui.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import bme.database.colors.HumanReadableColors;

public class BarsLinearLayout extends LinearLayout {

	private RectF mBarRect;
	private Paint mBarPaint;
	private boolean mBar;
	private int mBarColor;
	private int mBarAlpha;
	private int mMarkerColor;
	private double mBarMaxWidthRatio;
	private double mWidthRatio;
	private double mBarHeightRatio;
	private boolean mLeftSide;
	private boolean mSideMarker;
	private int mMarkerBarWidth;
    private int mMarkerBarPadding;
	private boolean mTopProgressBar;
	private boolean mBottomProgressBar;
	private boolean mCenterProgressBar;
	private int mProgressBarPadding;
	private double mProgressBarValue;
	private double mMaxProgressBarValue;
	private double mValue;
	private double mMaxValue;
	
	public BarsLinearLayout(Context context) {
		super(context);
		initialize(context);
	}

	public BarsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public BarsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

    public BarsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

	private void initialize(Context context) {
		// A ViewGroup skips onDraw by default, so without this call no bar would appear.
		setWillNotDraw(false);
		mBarColor = HumanReadableColors.getColor(0L);
		mBarAlpha = 255;
		mBarPaint = new Paint(0);
		mBarPaint.setStyle(Paint.Style.FILL);
		mBarPaint.setColor(mBarColor);
		mBarPaint.setAlpha(mBarAlpha);
		mBarRect = new RectF();
		mMarkerBarPadding = 2;
		mMarkerBarWidth = 4;
		mBarHeightRatio = 0.9;
		mBarMaxWidthRatio = 0.4;
		mWidthRatio = 1;
		mSideMarker = false;
		mBar = false;
        mProgressBarPadding = 5;
        mTopProgressBar = false;
        mBottomProgressBar = false;
        mCenterProgressBar = false;
	}
	
	private void setValueBarRect(int width, int height) {
		double barRatio = mWidthRatio;
		// A stored ratio of exactly 0 or 1 is treated as unset and gives way to mValue over
		// mMaxValue.
		if(barRatio == 0 || barRatio == 1) {
			barRatio = getBarWidthRatio(mValue, mMaxValue);
		}
		float barWidth;
		// Ratios above 1 are capped at 1.2 times the maximum width share. With the default 0.4 on
		// a 500 px view, a ratio of 0.5 gives 100 px and any ratio over 1 gives 240 px.
		if(barRatio > 1) {
			barWidth = (float)(mBarMaxWidthRatio*1.2) * width;
		} else {
			barWidth = (float)(mBarMaxWidthRatio*barRatio) * width;
		}
		float barHeight = (float)mBarHeightRatio * height;
		// With mLeftSide set, the bar grows from the left edge; otherwise it grows from the right
		// edge.
		if(mLeftSide) {
			mBarRect.left = -15; // to avoid round ends
            mBarRect.right = barWidth;
        } else {
			mBarRect.left = width - barWidth;
			mBarRect.right = width + 15; // to avoid round ends
		}
	    // The bar is centred vertically. At the default 0.9 height ratio on a 40 px row, it spans
	    // 2 to 38.
	    mBarRect.top = (height - barHeight) / 2;
		mBarRect.bottom = (height + barHeight) / 2;
	}
	
	private void setMarkerBarRect(int width, int height) {
		// A fixed strip, 2 px in from the left, 4 px wide and full height; the width argument is
		// not used.
		mBarRect.left = mMarkerBarPadding;
		mBarRect.top = 0;
		mBarRect.right = mMarkerBarPadding + mMarkerBarWidth;
		mBarRect.bottom = height;
	}

	private void setMaxBarRect(int width, int height, int count, int position) {
        // Width is scaled by max over value and capped at full width, so this bar is the shorter
        // one when the value exceeds the max. For example, max 50 and value 100 on a 300 px view
        // give right 150 - 2 = 148. With a zero value, the bar is full width if there is any max,
        // and otherwise collapses to the padding.
        if(mProgressBarValue != 0) {
            float widthRatio = (float)(mMaxProgressBarValue / mProgressBarValue);
            if(widthRatio > 1) {
                mBarRect.right = width - mMarkerBarPadding;
            } else {
                mBarRect.right = width * widthRatio - mMarkerBarPadding;
            }
        } else if(mMaxProgressBarValue != 0) {
            mBarRect.right = width - mMarkerBarPadding;
        } else {
            mBarRect.right = mMarkerBarPadding;
        }
        mBarRect.left = mMarkerBarPadding;
        // The height is split into count equal bands, and the bar fills the band at position,
        // minus padding. Height 100, count 2 and position 1 give top 52 and bottom 98. Integer
        // division drops any remainder pixel.
        mBarRect.top = mMarkerBarPadding + position*height/count;
        mBarRect.bottom = height/count - mMarkerBarPadding + position*height/count;
    }

	private void setProgressBarRect(int width, int height, int count, int position) {
        // Width is value over max, capped at full width. For example, max 200 and value 50 on a
        // 300 px view give right 73. With a zero max, any nonzero value gives full width.
        if(mMaxProgressBarValue != 0) {
            float widthRatio = (float)(mProgressBarValue / mMaxProgressBarValue);
            if(widthRatio > 1) {
                mBarRect.right = width - mMarkerBarPadding;
            } else {
                mBarRect.right = width * widthRatio - mMarkerBarPadding;
            }
        } else if(mProgressBarValue != 0) {
            mBarRect.right = width - mMarkerBarPadding;
        } else {
            mBarRect.right = mMarkerBarPadding;
        }
        mBarRect.left = mMarkerBarPadding;
        // Inset 5 px more than the max bar at top and bottom, so it sits inside that bar. In a 40
        // px band it spans 7 to 33.
        mBarRect.top = mProgressBarPadding + mMarkerBarPadding + position*height/count;
        mBarRect.bottom = height/count - mProgressBarPadding - mMarkerBarPadding + position*height/count;
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		
		if (mBar) {
			// Color and alpha are set again because the shared paint keeps whatever the previous
			// shape used, and setColor also replaces the alpha.
			mBarPaint.setColor(mBarColor);
			mBarPaint.setAlpha(mBarAlpha);
			setValueBarRect(w, h);
			canvas.drawRoundRect(mBarRect, 10, 20, mBarPaint);
		}

		if (mSideMarker) {
			mBarPaint.setColor(mMarkerColor);
			mBarPaint.setAlpha(255);
			setMarkerBarRect(w, h);
			canvas.drawRect(mBarRect, mBarPaint);
		}

        if (mTopProgressBar) {
            // Only the color is set here, so these bars take the alpha inside mBarColor itself,
            // not mBarAlpha.
            mBarPaint.setColor(mBarColor);
            setMaxBarRect(w, h, 2, 0);
            canvas.drawRoundRect(mBarRect, 10, 20, mBarPaint);
        }

        if (mBottomProgressBar) {
            mBarPaint.setColor(mBarColor);
            setMaxBarRect(w, h, 2, 1);
            canvas.drawRoundRect(mBarRect, 10, 20, mBarPaint);
        }

        if (mCenterProgressBar) {
            mBarPaint.setColor(mBarColor);
            setMaxBarRect(w, h, 1, 0);
            // The max band is drawn at half the bar alpha, and the progress bar is then drawn over
            // it at full bar alpha, so any part of the max band beyond the progress looks lighter.
            mBarPaint.setAlpha(mBarAlpha/2);
            canvas.drawRoundRect(mBarRect, 10, 20, mBarPaint);
            mBarPaint.setAlpha(mBarAlpha);
            setProgressBarRect(w, h, 1, 0);
            canvas.drawRoundRect(mBarRect, 10, 20, mBarPaint);
        }

	}
	
	public int getBarColor() {
		return mBarColor;
	}

	/**
	 * Alpha is reapplied because setColor also overwrites it.
	 */
	public void setBarColor(int barColor) {
		mBarColor = barColor;
		mBarPaint.setColor(barColor);
		mBarPaint.setAlpha(mBarAlpha);
	}
	
	public void setBarMaxWidthRatio(double barWidthRatio) {
		mBarMaxWidthRatio = barWidthRatio;
	}

	public void setBarValue(double value) {
		mValue = value;
	}

	public void setBarMaxValue(double maxValue) {
		mMaxValue = maxValue;
	}

	public void setBarWidthRatio(double widthRatio) {
		mWidthRatio = widthRatio;
	}

	/**
	 * A zero max gives ratio 0, which setValueBarRect then treats as unset.
	 */
	public void setBarWidthRatio(double value, double maxValue) {
		mWidthRatio = getBarWidthRatio(value, maxValue);
	}

	public void setLeftSide(boolean leftSide) {
		mLeftSide = leftSide;
	}
	
	public void setSideMarker(boolean sideMarker) {
		mSideMarker = sideMarker;
	}

	public void setBar(boolean bar) {
		mBar = bar;
	}

	public void setTopProgressBar(boolean topProgressBar) {
        mTopProgressBar = topProgressBar;
    }

    public void setBottomProgressBar(boolean bottomProgressBar) {
        mBottomProgressBar = bottomProgressBar;
    }

	public void setCenterProgressBar(boolean centerProgressBar) {
		mCenterProgressBar = centerProgressBar;
	}

	public void setProgressBarValues(double maxValue, double value) {
		mMaxProgressBarValue = maxValue;
		mProgressBarValue = value;
	}
	
	public void setMarkerColor(int markerColor) {
		mMarkerColor = markerColor;
	}
	
	private double getBarWidthRatio(double value, double maxValue) {
		double d =0;
		if (maxValue != 0) {
			d = value/maxValue;
		}
		return (d);
	}

	/**
	 * Takes effect on the next draw, since the paint only picks it up in onDraw or setBarColor.
	 */
	public void setBarAlpha(int alpha) {
		mBarAlpha = alpha;
	}
}
