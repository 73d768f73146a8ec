// Stand-in for MPAndroidChart's Chart: only what this app calls, a plain view that draws its data simply.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the charts: holds the data, the selection and the listeners, and draws the no-data
 * text, the legend (at the bottom) and the description. Subclasses draw the data. Text sizes are
 * in dp.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    /**
     * Told when a touch on the chart starts (disableScroll) and ends (enableScroll), once for each
     * ancestor, so a scrolling parent can leave the gesture to the chart.
     */
    public interface ChartScrollListener {
        void enableScroll(ViewParent parent);

        void disableScroll(ViewParent parent);
    }

    protected T mData;
    protected XAxis mXAxis = new XAxis();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Animation progress (0..1) applied to the values drawn. */
    protected float mPhaseY = 1f;
    protected Highlight[] mIndicesToHighlight;

    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private String mNoDataText = "No chart data available.";
    private boolean mHighlightPerDragEnabled = true;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private ChartScrollListener mScrollListener;
    private ChartTouchListener mTouchListener;
    private ValueAnimator mAnimator;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTouchListener = new ChartTouchListener(this);
    }

    /**
     * Replaces the data (null clears it) and drops the selection.
     */
    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /**
     * Recomputes the axes from the data and redraws.
     */
    public void notifyDataSetChanged() {
        calcMinMax();
        invalidate();
    }

    /**
     * Sets the axis ranges from mData (which may be null).
     */
    protected abstract void calcMinMax();

    /**
     * Draws mData (not null and not empty) into the area above legendHeight pixels.
     */
    protected abstract void drawData(Canvas canvas, float legendHeight);

    /**
     * The selection under the pixel, or null.
     */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    public Entry getEntryForHighlight(Highlight highlight) {
        return highlight == null || mData == null ? null : mData.getEntryForHighlight(highlight);
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    /**
     * Null draws no description.
     */
    public void setDescription(Description description) {
        mDescription = description;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    public void setChartScrollListener(ChartScrollListener listener) {
        mScrollListener = listener;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return mHighlightPerDragEnabled;
    }

    /**
     * Grows the values from 0 to their size over durationMillis.
     */
    public void animateY(int durationMillis, final Easing.EasingOption easing) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(durationMillis);
        mAnimator.setInterpolator(input -> easing == null ? input : easing.getInterpolation(input));
        mAnimator.addUpdateListener(animation -> {
            mPhaseY = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    /**
     * Marks these values as selected (null or empty: none) without telling the listener.
     */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    /**
     * Selects one value (null: none); with callListener the selection listener is told.
     */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry entry = getEntryForHighlight(high);
        if (entry == null) {
            mIndicesToHighlight = null;
            if (callListener && mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            mIndicesToHighlight = new Highlight[]{high};
            if (callListener && mSelectionListener != null) {
                mSelectionListener.onValueSelected(entry, high);
            }
        }
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    /**
     * Whether the value of entry (in data set dataSetIndex of data dataIndex; stack segment
     * stackIndex or -1) is selected.
     */
    protected boolean isHighlighted(int dataIndex, int dataSetIndex, Entry entry, int stackIndex) {
        if (mIndicesToHighlight != null) {
            for (Highlight h : mIndicesToHighlight) {
                if (h.getDataIndex() == dataIndex && h.getDataSetIndex() == dataSetIndex && h.getX() == entry.getX()
                        && (h.getStackIndex() < 0 || h.getStackIndex() == stackIndex)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (mScrollListener != null) {
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                if (action == MotionEvent.ACTION_DOWN) {
                    mScrollListener.disableScroll(parent);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mScrollListener.enableScroll(parent);
                }
            }
        }
        super.onTouchEvent(event);
        return mTouchListener.onTouch(this, event);
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(dp(12));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        calcMinMax();
        float legendHeight = drawLegend(canvas, false);
        drawData(canvas, legendHeight);
        drawLegend(canvas, true);
        if (mDescription != null && mDescription.isEnabled() && mDescription.getText() != null) {
            setTextPaint(mDescription.getTextColor(), mDescription.getTextSize(), Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - dp(4), getHeight() - legendHeight - dp(4), mPaint);
        }
    }

    protected void setTextPaint(int color, float sizeDp, Paint.Align align) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        mPaint.setTextSize(dp(sizeDp));
        mPaint.setTextAlign(align);
    }

    /**
     * The legend items: the custom ones, else one per data set with a label.
     */
    protected List<LegendEntry> getLegendEntries() {
        if (mLegend.getCustom() != null) {
            return mLegend.getCustom();
        }
        List<LegendEntry> entries = new ArrayList<>();
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                entries.add(new LegendEntry(set.getLabel(), Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null,
                        set.getColor(0)));
            }
        }
        return entries;
    }

    /**
     * Lays the legend out in rows at the bottom (wrapping only when word wrap is on) and returns
     * its height; draws it when draw is set.
     */
    private float drawLegend(Canvas canvas, boolean draw) {
        if (!mLegend.isEnabled()) {
            return 0f;
        }
        List<LegendEntry> entries = getLegendEntries();
        if (entries.isEmpty()) {
            return 0f;
        }
        setTextPaint(mLegend.getTextColor(), mLegend.getTextSize(), Paint.Align.LEFT);
        float form = dp(8);
        float gap = dp(4);
        float rowHeight = mPaint.getFontSpacing() + gap;
        float x = gap;
        int rows = 1;
        List<float[]> positions = new ArrayList<>();
        for (LegendEntry entry : entries) {
            String label = entry.label == null ? "" : entry.label;
            float width = form + gap + mPaint.measureText(label) + 3 * gap;
            if (x > gap && x + width > getWidth() && mLegend.isWordWrapEnabled()) {
                rows++;
                x = gap;
            }
            positions.add(new float[]{x, rows - 1});
            x += width;
        }
        float height = rows * rowHeight + gap;
        if (draw) {
            float top = getHeight() - height + gap;
            for (int i = 0; i < entries.size(); i++) {
                LegendEntry entry = entries.get(i);
                float left = positions.get(i)[0];
                float baseline = top + positions.get(i)[1] * rowHeight + mPaint.getFontSpacing() * 0.8f;
                if (entry.form != Legend.LegendForm.NONE && entry.form != Legend.LegendForm.EMPTY) {
                    mPaint.setColor(entry.formColor);
                    canvas.drawRect(left, baseline - form, left + form, baseline, mPaint);
                }
                mPaint.setColor(mLegend.getTextColor());
                canvas.drawText(entry.label == null ? "" : entry.label, left + form + gap, baseline, mPaint);
            }
        }
        return height;
    }
}
