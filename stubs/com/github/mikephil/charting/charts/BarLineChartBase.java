// Stand-in for MPAndroidChart's BarLineChartBase: only what this app calls, with simple drawing of axes, bars and lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Collections;
import java.util.List;

/**
 * A chart on x and y axes. Draws x labels (every granularity step, thinned so they do not
 * overlap), left-axis labels with grid lines, the left axis' limit lines and the data. Values are
 * mapped linearly: x over the x axis range, y over its axis' range.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean mAutoScaleMinMaxEnabled;
    private final RectF mContent = new RectF();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Kept as a setting; the whole data range is always shown.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    public boolean isAutoScaleMinMaxEnabled() {
        return mAutoScaleMinMaxEnabled;
    }

    @Override
    protected void calcMinMax() {
        if (mData == null) {
            return;
        }
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
    }

    /**
     * The parts of the data that can be selected, in data index order.
     */
    protected List<ChartData<?>> getHighlightParts() {
        return Collections.<ChartData<?>>singletonList(mData);
    }

    /**
     * Draws the data inside the content area (mapped by pixelX / pixelY).
     */
    protected abstract void drawValues(Canvas canvas);

    protected float pixelX(float x) {
        float range = mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum();
        return mContent.left + (x - mXAxis.getAxisMinimum()) / range * mContent.width();
    }

    protected float pixelY(float y, YAxis.AxisDependency axis) {
        YAxis yAxis = axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
        float range = yAxis.getAxisMaximum() - yAxis.getAxisMinimum();
        return mContent.bottom - (y - yAxis.getAxisMinimum()) / range * mContent.height();
    }

    private float valueX(float px) {
        return mXAxis.getAxisMinimum() + (px - mContent.left) / mContent.width()
                * (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum());
    }

    private float valueY(float py, YAxis.AxisDependency axis) {
        YAxis yAxis = axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
        return yAxis.getAxisMinimum() + (mContent.bottom - py) / mContent.height()
                * (yAxis.getAxisMaximum() - yAxis.getAxisMinimum());
    }

    /**
     * About five round steps (1, 2 or 5 times a power of ten) over the range.
     */
    private static float tickStep(float range) {
        double raw = range / 5.0;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        return (float) ((normalized < 1.5 ? 1 : normalized < 3.5 ? 2 : normalized < 7.5 ? 5 : 10) * magnitude);
    }

    @Override
    protected void drawData(Canvas canvas, float legendHeight) {
        float gap = dp(4);
        setTextPaint(mAxisLeft.getTextColor(), mAxisLeft.getTextSize(), Paint.Align.RIGHT);
        float yStep = tickStep(mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum());
        float firstTick = (float) Math.ceil(mAxisLeft.getAxisMinimum() / yStep) * yStep;
        float labelWidth = 0f;
        if (mAxisLeft.isEnabled()) {
            for (float v = firstTick; v <= mAxisLeft.getAxisMaximum(); v += yStep) {
                labelWidth = Math.max(labelWidth, mPaint.measureText(mAxisLeft.getFormattedLabel(v)));
            }
        }
        float xTextHeight = dp(mXAxis.getTextSize()) * 1.3f;
        boolean xTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        mContent.set(labelWidth + 2 * gap, gap + (mXAxis.isEnabled() && xTop ? xTextHeight : 0),
                getWidth() - 3 * gap, getHeight() - legendHeight - gap - (mXAxis.isEnabled() && !xTop ? xTextHeight : 0));
        mViewPortHandler.getContentRect().set(mContent);
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }

        // left axis labels and grid
        if (mAxisLeft.isEnabled()) {
            for (float v = firstTick; v <= mAxisLeft.getAxisMaximum(); v += yStep) {
                float y = pixelY(v, YAxis.AxisDependency.LEFT);
                mPaint.setColor(Color.argb(40, 128, 128, 128));
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
                mPaint.setColor(mAxisLeft.getTextColor());
                canvas.drawText(mAxisLeft.getFormattedLabel(v), mContent.left - gap, y + mPaint.getTextSize() / 3f, mPaint);
            }
        }

        // x labels
        if (mXAxis.isEnabled()) {
            setTextPaint(mXAxis.getTextColor(), mXAxis.getTextSize(), Paint.Align.CENTER);
            float granularity = mXAxis.getGranularity() > 0 ? mXAxis.getGranularity() : 1f;
            float first = (float) Math.ceil(mXAxis.getAxisMinimum() / granularity) * granularity;
            int count = (int) ((mXAxis.getAxisMaximum() - first) / granularity) + 1;
            if (count > 0 && count < 10000) {
                float widest = 0f;
                for (int i = 0; i < count; i++) {
                    widest = Math.max(widest, mPaint.measureText(mXAxis.getFormattedLabel(first + i * granularity)));
                }
                int every = Math.max(1, (int) Math.ceil((widest + gap) * count / mContent.width()));
                float baseline = xTop ? mContent.top - gap : mContent.bottom + xTextHeight - gap;
                for (int i = 0; i < count; i += every) {
                    float v = first + i * granularity;
                    canvas.drawText(mXAxis.getFormattedLabel(v), pixelX(v), baseline, mPaint);
                }
            }
        }

        canvas.save();
        canvas.clipRect(mContent.left, 0, mContent.right, getHeight());
        drawValues(canvas);
        canvas.restore();

        for (LimitLine limitLine : mAxisLeft.getLimitLines()) {
            if (!limitLine.isEnabled()) {
                continue;
            }
            float y = pixelY(limitLine.getLimit(), YAxis.AxisDependency.LEFT);
            mPaint.setColor(limitLine.getLineColor());
            mPaint.setStrokeWidth(dp(limitLine.getLineWidth()));
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            mPaint.setStrokeWidth(0f);
            if (limitLine.getLabel() != null) {
                setTextPaint(limitLine.getTextColor(), limitLine.getTextSize(), Paint.Align.RIGHT);
                canvas.drawText(limitLine.getLabel(), mContent.right - gap, y - gap, mPaint);
            }
        }
    }

    /**
     * Bars of data (data index dataIndex): stacked entries segment by segment in the set's colours
     * by segment, plain entries in the colours by entry; selected ones darkened; values inside
     * stack segments or beyond the bar's end.
     */
    protected void drawBars(Canvas canvas, BarData data, int dataIndex) {
        float halfWidth = data.getBarWidth() / 2f;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            IValueFormatter formatter = set.getValueFormatter();
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                YAxis.AxisDependency axis = set.getAxisDependency();
                float left = pixelX(entry.getX() - halfWidth);
                float right = pixelX(entry.getX() + halfWidth);
                Range[] ranges = entry.getRanges();
                int parts = ranges == null ? 1 : ranges.length;
                for (int k = 0; k < parts; k++) {
                    float from = ranges == null ? Math.min(entry.getY(), 0f) : ranges[k].from;
                    float to = ranges == null ? Math.max(entry.getY(), 0f) : ranges[k].to;
                    float top = pixelY(to * mPhaseY, axis);
                    float bottom = pixelY(from * mPhaseY, axis);
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getColor(ranges == null ? j : k));
                    canvas.drawRect(left, top, right, bottom, mPaint);
                    if (isHighlighted(dataIndex, i, entry, ranges == null ? -1 : k)) {
                        mPaint.setColor(Color.argb(70, 0, 0, 0));
                        canvas.drawRect(left, top, right, bottom, mPaint);
                    }
                    if (set.isDrawValuesEnabled()) {
                        setTextPaint(set.getValueTextColor(), set.getValueTextSize(), Paint.Align.CENTER);
                        String text;
                        float y;
                        if (ranges == null) {
                            y = entry.getY() >= 0 ? top - dp(3) : bottom + mPaint.getTextSize();
                            text = formatter.getFormattedValue(entry.getY(), entry, i, mViewPortHandler);
                        } else {
                            y = (top + bottom) / 2f + mPaint.getTextSize() / 3f;
                            entry.beforeFormatFalue(y, k);
                            text = formatter.getFormattedValue(entry.getYVals()[k], entry, i, mViewPortHandler);
                        }
                        if (text != null && !text.isEmpty()) {
                            canvas.drawText(text, (left + right) / 2f, y, mPaint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lines of data (data index dataIndex) through the entries in order (straight or smoothed),
     * with a dot on each entry (larger when selected) and its value above it.
     */
    protected void drawLines(Canvas canvas, LineData data, int dataIndex) {
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            int count = set.getEntryCount();
            Path path = new Path();
            float prevX = 0f;
            float prevY = 0f;
            for (int j = 0; j < count; j++) {
                Entry entry = set.getEntryForIndex(j);
                float x = pixelX(entry.getX());
                float y = pixelY(entry.getY() * mPhaseY, set.getAxisDependency());
                if (j == 0) {
                    path.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    float midX = (prevX + x) / 2f;
                    path.cubicTo(midX, prevY, midX, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
            }
            mPaint.setColor(set.getColor());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1.5f));
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(0f);
            for (int j = 0; j < count; j++) {
                Entry entry = set.getEntryForIndex(j);
                float x = pixelX(entry.getX());
                float y = pixelY(entry.getY() * mPhaseY, set.getAxisDependency());
                mPaint.setColor(set.getColor());
                canvas.drawCircle(x, y, dp(isHighlighted(dataIndex, i, entry, -1) ? 5f : 3f), mPaint);
                if (set.isDrawValuesEnabled()) {
                    String text = set.getValueFormatter().getFormattedValue(entry.getY(), entry, i, mViewPortHandler);
                    if (text != null && !text.isEmpty()) {
                        setTextPaint(set.getValueTextColor(), set.getValueTextSize(), Paint.Align.CENTER);
                        canvas.drawText(text, x, y - dp(6), mPaint);
                    }
                }
            }
        }
    }

    /**
     * The entry nearest the touch in x, within half a bar (bars) or half a step (lines), over the
     * sets with highlighting on; for a stacked bar with the segment under the touch (or the
     * nearest one).
     */
    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mContent.width() <= 0 || mContent.height() <= 0) {
            return null;
        }
        float xValue = valueX(x);
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        List<ChartData<?>> parts = getHighlightParts();
        for (int d = 0; d < parts.size(); d++) {
            ChartData<?> part = parts.get(d);
            if (part == null) {
                continue;
            }
            float tolerance = part instanceof BarData ? ((BarData) part).getBarWidth() / 2f : 0.5f;
            for (int i = 0; i < part.getDataSetCount(); i++) {
                IDataSet<? extends Entry> set = part.getDataSetByIndex(i);
                if (!set.isHighlightEnabled() || set.getEntryCount() == 0) {
                    continue;
                }
                float yValue = valueY(y, set.getAxisDependency());
                Entry entry = set.getEntryForXValue(xValue, yValue);
                float distance = Math.abs(entry.getX() - xValue);
                if (distance > tolerance || distance >= bestDistance) {
                    continue;
                }
                int stackIndex = -1;
                if (entry instanceof BarEntry && ((BarEntry) entry).getRanges() != null) {
                    Range[] ranges = ((BarEntry) entry).getRanges();
                    float nearest = Float.MAX_VALUE;
                    for (int k = 0; k < ranges.length; k++) {
                        float off = ranges[k].contains(yValue) ? 0f
                                : Math.min(Math.abs(ranges[k].from - yValue), Math.abs(ranges[k].to - yValue));
                        if (off < nearest) {
                            nearest = off;
                            stackIndex = k;
                        }
                    }
                }
                best = new Highlight(entry.getX(), entry.getY(), i, stackIndex);
                best.setDataIndex(d);
                bestDistance = distance;
            }
        }
        return best;
    }
}
