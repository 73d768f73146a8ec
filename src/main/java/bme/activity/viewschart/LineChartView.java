/*
 * Shows report series as smoothed lines, one per series, inside a paged periodical chart view,
 * with a switch that turns plan values on or off. createReportItems sets up the
 * LineChartTotalTurnovers whose results arrive through loadEntries. The x-axis formatter reads the
 * same report items to label periods. The plan flag lives in those report items: loadSettings
 * restores it from saved JSON, the switch toggles it and starts an asynchronous reload, and
 * updateModeButtons makes the switch show it.
 */
package bme.activity.viewschart;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.velrilix.budgetlib.R;

import bme.activity.viewschartbase.PeriodicalChartPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZSeries;
import bme.database.basecharts.BarValueFormatter;
import bme.database.basecharts.LineAxisPeriodicalValueFormatter;
import bme.database.basereports.ExpandableReportItems;
import bme.database.chartsreports.LineChartTotalTurnovers;
import bme.database.colors.MaterialColors;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.Sortings;
import bme.ui.view.BZAppColors;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.EntryXComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class LineChartView extends PeriodicalChartPagerView {
    private SwitchCompat mPlanSwitch;
    private BarValueFormatter mValueFormatter = new BarValueFormatter();

    public LineChartView(Context context) {
        super(context);
    }

    @Override
    public void loadSettings(DatabaseHelper dBH, ListViewSetting listSettings, BZFilters filters, JSONObject jsonObject, Sortings sortings) {
        super.loadSettings(dBH, listSettings, filters, jsonObject, sortings);
        // Acts only when the saved JSON has a planVisibility key; otherwise the flag and the
        // switch keep their state. The cast assumes the report items came from createReportItems.
        if (jsonObject != null) {
            if (jsonObject.has("planVisibility")) {
                boolean isPlanVisible = jsonObject.optBoolean("planVisibility");
                ((LineChartTotalTurnovers) getExpandableReportItems()).setPlanVisible(isPlanVisible);
                updateModeButtons(isPlanVisible);
            }
        }
    }

    @Override
    protected ExpandableReportItems createReportItems() {
        // The mode and children mode are string resource IDs. The items also get currency on, two
        // tree levels and folders shown, and these settings shape the series that loadEntries
        // receives.
        LineChartTotalTurnovers reportItems = new LineChartTotalTurnovers();
        reportItems.setMode(R.string.tab_planfact_months);
        reportItems.setChildrensMode(R.string.bz_budgets);
        reportItems.setCurrencyActive(true);
        reportItems.setTreeLevels(2);
        reportItems.setShowFolders(true);
        return reportItems;
    }

    @Override
    protected void loadEntries(Chart<?> chart, List entries) {
        // The raw list is cast unchecked, so every element must be a BZSeries.
        setEntries(chart, (List<BZSeries>) entries);
    }

    /**
     * Each series is sorted by x in place and becomes one cubic line, colored by its position
     * counting from 1. An empty list sets null data, so the chart shows the report-is-empty text
     * set in createChartView.
     */
    private void setEntries(Chart<?> chart, List<BZSeries> entries) {
        LineChart mLineChart = (LineChart) chart;
        if (entries.size() > 0) {
            EntryXComparator comparator = new EntryXComparator();
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();

            for (BZSeries series : entries) {
                List entriesXAttr = series.getEntries();
                Collections.sort(entriesXAttr, comparator);
                LineDataSet lineDataSet = new LineDataSet(entriesXAttr, series.getName());
                int color = MaterialColors.getColor(dataSets.size() + 1);
                lineDataSet.setColor(color);

                lineDataSet.setValueTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
                lineDataSet.setValueTextSize(12f);
                lineDataSet.setValueFormatter(mValueFormatter);
                lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                dataSets.add(lineDataSet);
            }

            LineData lineData = new LineData(dataSets);
            mLineChart.setData(lineData);
        } else {
            mLineChart.setData(null);
        }
    }

    @Override
    protected Chart<?> createChartView(View contentView) {
        LineChart mLineChart = (LineChart) super.createChartView(contentView);
        // While the chart is dragged, a parent SwipeRefreshLayout or subclass is disabled so
        // pull-to-refresh does not take the gesture, and it is re-enabled in enableScroll; other
        // parent types are left alone.
        mLineChart.setChartScrollListener(new Chart.ChartScrollListener() {
            @Override
            public void disableScroll(ViewParent scrollNeedToDisable) {
                if (SwipeRefreshLayout.class.isAssignableFrom(scrollNeedToDisable.getClass()))
                    ((SwipeRefreshLayout) scrollNeedToDisable).setEnabled(false);
            }

            @Override
            public void enableScroll(ViewParent scrollNeedToEnable) {
                if (SwipeRefreshLayout.class.isAssignableFrom(scrollNeedToEnable.getClass()))
                    ((SwipeRefreshLayout) scrollNeedToEnable).setEnabled(true);
            }
        });
        mLineChart.setNoDataText(getContext().getResources().getText(R.string.report_is_empty).toString());
        mLineChart.setDescription(null);
        // With auto-scaling off, the y range covers all data rather than only the visible x range.
        mLineChart.setAutoScaleMinMaxEnabled(false);
        XAxis xAxis = mLineChart.getXAxis();
        // Granularity 1 keeps x labels at least one unit apart for the periodical formatter.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setValueFormatter(new LineAxisPeriodicalValueFormatter(getContext(), getExpandableReportItems()));
        mLineChart.getAxisLeft().setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        mLineChart.getAxisRight().setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        Legend legend = mLineChart.getLegend();
        legend.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        legend.setWordWrapEnabled(true);
        // Dragging does not move the highlight, and the listener below does nothing on select or
        // clear.
        mLineChart.setHighlightPerDragEnabled(false);
        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

            }

            @Override
            public void onNothingSelected() {

            }
        });

        // The layout must hold this switch and the bottom-sheet progress bar; a missing switch
        // fails at setOnClickListener.
        mPlanSwitch = (SwitchCompat) contentView.findViewById(R.id.switch_set_plan_filter);
        mPlanSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the reload, so the refreshed data uses the new plan
                // setting.
                setPlanMode();
                ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.bottom_sheet_progress_bar);
                refreshDataAsync(progressBar);
            }
        });
        // The switch starts checked, and a later loadSettings with a planVisibility key overrides
        // it.
        updateModeButtons(true);
        return mLineChart;
    }

    private void setPlanMode() {
        // Flips the stored flag rather than reading the switch's state.
        LineChartTotalTurnovers expandableReportItems = (LineChartTotalTurnovers)getExpandableReportItems();
        expandableReportItems.setPlanVisible(!expandableReportItems.getPlanVisible());
    }

    private void updateModeButtons(boolean checked) {
        // mPlanSwitch is null until createChartView assigns it, so earlier calls change nothing.
        if (mPlanSwitch != null) mPlanSwitch.setChecked(checked);
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.chart_mp_view_date_range_periodical_line;
    }
}
