// Stand-in for MPAndroidChart's PieChart: only what this app calls, drawing one arc per entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * A pie with a hole and a centre text. Slice sizes follow the absolute values; slices start at the
 * rotation angle (degrees clockwise from 3 o'clock). Each slice shows its label and value; the
 * selected one is drawn opaque. A selection's x is the slice index.
 */
public class PieChart extends Chart<PieData> {
    private static final float HOLE_RADIUS = 0.5f;

    private CharSequence mCenterText = "";
    private float mCenterTextSize = 12f;
    private int mCenterTextColor = Color.BLACK;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;
    private int mHoleColor = Color.WHITE;
    private float mRotationAngle = 270f;
    private final RectF mOval = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        invalidate();
    }

    /** In dp. */
    public void setCenterTextSize(float size) {
        mCenterTextSize = size;
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    /** In dp. */
    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = size;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    /**
     * Empty in this stub, unlike MPAndroidChart's PieChart, which computes the slice angles here.
     * This stub works out each slice's sweep again on every draw and every touch.
     */
    @Override
    protected void calcMinMax() {
    }

    private static float total(PieDataSet set) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getValue());
        }
        return total;
    }

    @Override
    protected void drawData(Canvas canvas, float legendHeight) {
        float height = getHeight() - legendHeight;
        float radius = Math.min(getWidth(), height) / 2f - dp(8);
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = height / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        PieDataSet set = mData.getDataSet();
        float total = total(set);
        float angle = mRotationAngle;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount() && total > 0; i++) {
            float sweep = 360f * Math.abs(set.getEntryForIndex(i).getValue()) / total * mPhaseY;
            int color = set.getColor(i);
            // This stub marks a selected slice only by forcing its colour to full alpha.
            // MPAndroidChart's PieChart instead draws the selected slice with a larger radius,
            // pushed out by its selection shift.
            mPaint.setColor(isSliceHighlighted(i) ? color | 0xFF000000 : color);
            canvas.drawArc(mOval, angle, sweep, true, mPaint);
            angle += sweep;
        }
        mPaint.setColor(mHoleColor);
        canvas.drawCircle(cx, cy, radius * HOLE_RADIUS, mPaint);

        // slice labels and values, half way between hole and rim
        angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount() && total > 0; i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = 360f * Math.abs(entry.getValue()) / total * mPhaseY;
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) Math.cos(mid) * radius * (1f + HOLE_RADIUS) / 2f;
            float y = cy + (float) Math.sin(mid) * radius * (1f + HOLE_RADIUS) / 2f;
            if (entry.getLabel() != null) {
                setTextPaint(mEntryLabelColor, mEntryLabelTextSize, Paint.Align.CENTER);
                canvas.drawText(entry.getLabel(), x, y, mPaint);
            }
            if (set.isDrawValuesEnabled()) {
                String text = set.getValueFormatter().getFormattedValue(entry.getValue(), entry, 0, mViewPortHandler);
                if (text != null && !text.isEmpty()) {
                    setTextPaint(set.getValueTextColor(), set.getValueTextSize(), Paint.Align.CENTER);
                    canvas.drawText(text, x, y + mPaint.getFontSpacing(), mPaint);
                }
            }
            angle += sweep;
        }

        // centre text, line by line
        setTextPaint(mCenterTextColor, mCenterTextSize, Paint.Align.CENTER);
        String[] lines = mCenterText.toString().split("\n");
        float lineHeight = mPaint.getFontSpacing();
        float baseline = cy - lineHeight * (lines.length - 1) / 2f + mPaint.getTextSize() / 3f;
        for (String line : lines) {
            canvas.drawText(line, cx, baseline, mPaint);
            baseline += lineHeight;
        }
    }

    private boolean isSliceHighlighted(int index) {
        Highlight[] highlighted = getHighlighted();
        if (highlighted != null) {
            for (Highlight h : highlighted) {
                if ((int) h.getX() == index) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The slice under the pixel (inside the pie's circle), or null.
     */
    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mOval.width() <= 0) {
            return null;
        }
        float dx = x - mOval.centerX();
        float dy = y - mOval.centerY();
        if (Math.hypot(dx, dy) > mOval.width() / 2f) {
            return null;
        }
        PieDataSet set = mData.getDataSet();
        float total = total(set);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - mRotationAngle;
        angle = ((angle % 360f) + 360f) % 360f;
        float start = 0f;
        for (int i = 0; i < set.getEntryCount() && total > 0; i++) {
            start += 360f * Math.abs(set.getEntryForIndex(i).getValue()) / total;
            if (angle < start) {
                return new Highlight(i, set.getEntryForIndex(i).getValue(), 0);
            }
        }
        return null;
    }
}
