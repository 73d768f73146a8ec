// Stand-in for MPAndroidChart's ChartTouchListener: only what this app calls.
package com.github.mikephil.charting.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Turns touches on a chart into gesture callbacks and selections: a tap selects the value under
 * it (a tap on the selected value or on no value clears the selection), a drag moves the
 * selection when the chart allows it.
 */
public class ChartTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    /**
     * MPAndroidChart also has X_ZOOM, Y_ZOOM, PINCH_ZOOM and ROTATE; this stub never zooms,
     * rotates or calls onChartScale.
     */
    public enum ChartGesture {
        NONE,
        DRAG,
        SINGLE_TAP,
        DOUBLE_TAP,
        LONG_PRESS,
        FLING
    }

    private final Chart<?> mChart;
    private final GestureDetector mDetector;
    private ChartGesture mLastGesture = ChartGesture.NONE;

    public ChartTouchListener(Chart<?> chart) {
        mChart = chart;
        mDetector = new GestureDetector(chart.getContext(), this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onChartGestureStart(event, mLastGesture);
        }
        mDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onChartGestureEnd(event, mLastGesture);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mLastGesture = ChartGesture.SINGLE_TAP;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartSingleTapped(e);
        }
        // Ignores isHighlightPerTapEnabled, which the library's bar/line listener checks first.
        Highlight h = mChart.getHighlightByTouchPoint(e.getX(), e.getY());
        Highlight[] current = mChart.getHighlighted();
        if (h != null && current != null && current.length > 0 && h.equalTo(current[0])) {
            h = null;
        }
        mChart.highlightValue(h, true);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Only notifies; the library also zooms in here when double-tap zoom is on.
        mLastGesture = ChartGesture.DOUBLE_TAP;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartDoubleTapped(e);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        mLastGesture = ChartGesture.LONG_PRESS;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartLongPressed(e);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mLastGesture = ChartGesture.DRAG;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            // Reports the drag without panning the chart, as the library does when dragging is
            // enabled.
            listener.onChartTranslate(e2, -distanceX, -distanceY);
        }
        if (mChart.isHighlightPerDragEnabled()) {
            Highlight h = mChart.getHighlightByTouchPoint(e2.getX(), e2.getY());
            Highlight[] current = mChart.getHighlighted();
            if (h != null && (current == null || current.length == 0 || !h.equalTo(current[0]))) {
                mChart.highlightValue(h, true);
            }
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mLastGesture = ChartGesture.FLING;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartFling(e1, e2, velocityX, velocityY);
        }
        return true;
    }
}
