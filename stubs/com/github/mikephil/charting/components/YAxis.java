// Stand-in for MPAndroidChart's YAxis: only what this app calls.
package com.github.mikephil.charting.components;

/**
 * A vertical axis on the left or right. Its range always includes 0 (bars start there) and gets
 * 10 % room beyond the data on the side(s) away from 0.
 */
public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT,
        RIGHT
    }

    private final AxisDependency mDependency;

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        float min = Math.min(dataMin, 0f);
        float max = Math.max(dataMax, 0f);
        float space = (max - min == 0f ? 1f : max - min) * 0.1f;
        super.calculate(min < 0f ? min - space : min, max > 0f || min == 0f ? max + space : max);
    }
}
