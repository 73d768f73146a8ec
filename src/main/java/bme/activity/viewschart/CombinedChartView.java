/*
 * Draws each report series as a bar data set, grouped side by side when there are several, with an
 * average line per series on the left axis and a smoothed line of per-x totals over each bar set.
 * setEntries colors the bar sets, then sizes and groups them. It then derives the total lines from
 * the grouped bar entries through getTotalEntries and installs everything as one CombinedData. The
 * legend is replaced by a custom list with one square per series.
 */
package bme.activity.viewschart;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.basecharts.BZSeries;
import bme.database.chartsmp.BZBarEntry;
import bme.database.chartsmp.BZHideableEntry;
import bme.database.colors.MaterialColors;
import bme.ui.view.BZAppColors;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CombinedChartView extends BarChartView {
    public CombinedChartView(Context context) {
        super(context);
    }

    /**
     * Builds one total point per bar entry at the same x, keeping the entry's data and range ID.
     * Its y is the sum of the stacked values, or the plain y for an unstacked entry. Every entry
     * is cast to BZBarEntry without a check.
     */
    private List<Entry> getTotalEntries(IBarDataSet setXAttrs) {
        List<Entry> entries = new ArrayList();
        int count = setXAttrs.getEntryCount();

        for(int i = 0; i < count; ++i) {
            BZBarEntry entry = (BZBarEntry)setXAttrs.getEntryForIndex(i);
            BZHideableEntry totalEntry = new BZHideableEntry();
            totalEntry.setData(entry.getData());
            totalEntry.setRangeID(entry.getRangeID());
            totalEntry.setX(entry.getX());
            double[] entryValues = entry.getDoubleValues();
            double totalValue = 0.0D;
            // maxTotalPart ends as the smallest share of the total left after removing any one
            // part. Example: parts 95 and 5 give a total of 100 and shares 0.05 and 0.95, so 0.05
            // and the point is hidden; parts 60 and 40 give 0.4 and it is shown.
            double maxTotalPart = 1.0D;
            if (entryValues != null) {
                for (double value : entryValues) {
                    totalValue += value;
                }

                // A zero sum skips the division, so maxTotalPart stays 1.0 and the total is shown,
                // e.g. for parts 50 and -50.
                if (totalValue != 0.0D) {
                    for (double value : entryValues) {
                        maxTotalPart = Math.min(maxTotalPart, Math.abs((totalValue - value) / totalValue));
                    }
                }
            } else {
                totalValue = entry.getY();
                // This makes the total of an unstacked entry always hidden.
                maxTotalPart = 0.0D;
            }

            totalEntry.setDoubleValue(totalValue);
            // Hide the total when there are no parts or a single part makes up almost the whole sum
            if (Math.abs(maxTotalPart) < 0.1D) {
                totalEntry.setVisible(false);
            } else {
                totalEntry.setVisible(true);
            }

            entries.add(totalEntry);
        }

        return entries;
    }

    @Override
    protected void setEntries(Chart<?> chart, List<BZSeries> entries) {
        List<LegendEntry> customLegend = new ArrayList();
        CombinedChart mBarChart = (CombinedChart)chart;
        YAxis leftAxis = mBarChart.getAxisLeft();
        // One limit line is added per series on every call, so clearing first keeps averages from
        // earlier data off the axis.
        leftAxis.removeAllLimitLines();
        if (entries.size() > 0) {
            EntryXComparator comparator = new EntryXComparator();
            ArrayList<IBarDataSet> dataSets = new ArrayList();
            ArrayList<ILineDataSet> totalDataSets = new ArrayList();

            for (BZSeries series : entries) {
                List entriesXAttrs = series.getEntries();
                // Sorts the series' own list in place, because the chart library expects entries
                // in ascending x order.
                Collections.sort(entriesXAttrs, comparator);
                BarDataSet barDataSetXAttrs = new BarDataSet(entriesXAttrs, series.getName());
                // One color per stacked part, chosen by the series' position counting from 1; the
                // first color also tints the average line and the legend square.
                int[] colors = MaterialColors.getColors(dataSets.size() + 1, barDataSetXAttrs.getStackSize());
                int color0 = colors[0];
                barDataSetXAttrs.setColors(colors);
                barDataSetXAttrs.setValueTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
                barDataSetXAttrs.setValueFormatter(this.mValueFormatter);
                barDataSetXAttrs.setValueTextSize(12.0F);
                barDataSetXAttrs.setStackLabels(new String[barDataSetXAttrs.getStackSize()]);
                dataSets.add(barDataSetXAttrs);
                double average = series.getAverage();
                LimitLine averageLine = new LimitLine((float)average, this.mValueFormatter.getFormattedValue(average, leftAxis));
                averageLine.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
                averageLine.setLineWidth(1.0F);
                averageLine.setTextSize(12.0F);
                // A factor of 1.0 means no change, so lightening is skipped; only the average line
                // and legend use the lightened color, the bars keep the original.
                if (BZAppColors.LIGHT_FACTOR_FOR_DYNAMIC_COLORS != 1.0F) {
                    color0 = BZAppColors.getLighterColor(color0, BZAppColors.LIGHT_FACTOR_FOR_DYNAMIC_COLORS);
                }

                averageLine.setLineColor(color0);
                leftAxis.addLimitLine(averageLine);
                customLegend.add(new LegendEntry(series.getName(), Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null, color0));
            }

            CombinedData data = new CombinedData();
            BarData barData = new BarData(dataSets);
            data.setData(barData);
            // With n series the gaps shrink as n grows. Example for n = 2: space 0.05 and bar
            // width 0.395 - 0.05 = 0.345, so a group spans 2 × (0.345 + 0.01) + 0.05 = 0.76 of an
            // x unit.
            if (entries.size() > 1) {
                float spaceForBar = 0.1F / (float)dataSets.size();
                float barWidth = 0.79F / (float)dataSets.size() - spaceForBar;
                barData.setBarWidth(barWidth);
                barData.groupBars(data.getXMin(), spaceForBar, 0.01F);
            } else {
                barData.setBarWidth(0.8F);
            }

            // Totals are built after grouping, so each point copies the bar entry's x as groupBars
            // left it and lines up with its bar. Each pass replaces the line data with one holding
            // every total set so far, so the last pass leaves one line per bar set.
            for (IBarDataSet barDataSet : dataSets) {
                LineDataSet totalDataSet = new LineDataSet(this.getTotalEntries(barDataSet), barDataSet.getLabel());
                totalDataSet.setColor(BZAppColors.getLighterColor(barDataSet.getColor(0), 0.5F));
                totalDataSet.setValueTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
                totalDataSet.setValueTextSize(12.0F);
                totalDataSet.setValueFormatter(this.mValueFormatter);
                totalDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                totalDataSets.add(totalDataSet);
                data.setData(new LineData(totalDataSets));
            }

            mBarChart.setData(data);
            // Highlighting is off for the total lines, so selection lands only on bars.
            LineData lineData = mBarChart.getLineData();
            if (lineData != null) {
                lineData.setHighlightEnabled(false);
            }
        } else {
            // Null data puts the chart in its no-data state, and the legend below becomes an empty
            // custom list.
            mBarChart.setData(null);
        }

        chart.getLegend().setCustom(customLegend);
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.chart_mp_view_date_range_periodical_combined;
    }
}
