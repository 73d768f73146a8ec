/*
 * Shows periodical turnovers as a bar chart, with one data set per series and a limit line at each
 * series' average, and lets the user drill into bars. Tapping a bar that has children replaces the
 * chart with its detail series and remembers that item, and onBackPressed walks back up through
 * getExpandableParent. Tapping a leaf, or long-pressing, goes to the ChartTurnovers of the item's
 * parent level. Two radio buttons and a switch drive the amount filter: mMode picks the sign
 * condition and mAmountSwitchChecked the active flag, and updateSettings reads both back from the
 * filters. The currency-value filter takes precedence over the plain value filter.
 */
package bme.activity.viewschart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.velrilix.budgetlib.R;

import bme.activity.viewschartbase.PeriodicalChartPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZCombinedChart;
import bme.database.basecharts.BZSeries;
import bme.database.basecharts.BarAxisPeriodicalValueFormatter;
import bme.database.basecharts.BarValueFormatter;
import bme.database.basereports.ExpandableReportItem;
import bme.database.basereports.ExpandableReportItems;
import bme.database.chartsmp.BZBarEntry;
import bme.database.chartsreports.BarChartTurnovers;
import bme.database.chartsreports.ChartTurnover;
import bme.database.chartsreports.ChartTurnovers;
import bme.database.colors.MaterialColors;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.Sortings;
import bme.ui.view.BZAppColors;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.EntryXComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class BarChartView extends PeriodicalChartPagerView {

    /**
     * Mode codes stored in mMode; its default of 0 matches neither, so updateModeButtons then
     * leaves both radios unchecked.
     */
    private static int MODE_INCOME = 1;
    public static int MODE_OUTCOME = 2;

    /**
     * Item whose detail series is on screen, or null at the top level; onBackPressed moves it up
     * one level at a time.
     */
    private BZExpandableItem mExpandedReportItem;
    protected BarValueFormatter mValueFormatter = new BarValueFormatter();
    private int mMode;
    /**
     * Wanted switch state, kept apart from the widget because the switch is null until
     * createChartView runs; updateAmountSwitch copies it across.
     */
    private boolean mAmountSwitchChecked;

    private RadioButton mIncomeRadio;
    private RadioButton mOutcomeRadio;
    private SwitchCompat mAmountSwitch;

    public BarChartView(Context context) {
        super(context);
    }

    @Override
    protected ExpandableReportItems createReportItems() {
        // The report is set to two tree levels, with currency values active and folders shown;
        // mode and children mode are given as string resource ids.
        ChartTurnovers items = new BarChartTurnovers();
        ((ChartTurnovers) items).setMode(R.string.tab_planfact_months);
        ((ChartTurnovers) items).setChildrensMode(R.string.bz_budgets);
        ((ChartTurnovers) items).setCurrencyActive(true);
        ((ChartTurnovers) items).setTreeLevels(2);
        ((ChartTurnovers) items).setShowFolders(true);
        return items;
    }

    @Override
    public void loadSettings(DatabaseHelper genericDbHelper, ListViewSetting localSetting, BZFilters filters, JSONObject tableSettings, Sortings settingSorting) {
        super.loadSettings(genericDbHelper, localSetting, filters, tableSettings, settingSorting);
        // Runs after the base load, so the filters passed in set the radio and switch state.
        updateSettings(filters);
    }

    @Override
    public void applyInitialFilters(boolean forward) {
        super.applyInitialFilters(forward);
        // Mode and switch are read again because the filters may have just been replaced.
        updateSettings(getFilters());
    }

    /**
     * Derives mMode from the main filter's condition: greater or greater-or-equal gives income,
     * less or less-or-equal gives outcome, and any other condition leaves mMode as it was. The
     * switch follows the main filter's active flag, which counts as false when neither filter
     * exists.
     */
    private void updateSettings(BZFilters filters) {
        if (filters != null) {
            BZFilter mainFilter;
            String mode = null;

            BZFilter valueFilter = filters.getFilter("mValue");
            BZFilter currencyFilter = filters.getFilter("mCurrencyValue");

            boolean isActive = false;

            if (currencyFilter == null) {
                mainFilter = valueFilter;
            } else {
                mainFilter = currencyFilter;
            }
            if (mainFilter != null) {
                mode = mainFilter.getCondition();
                isActive = mainFilter.getActive();
            }

            if (mode != null) {
                if (mode.equals(BZConditions.GREATER) || mode.equals(BZConditions.GREATER_OR_EQUAL)) {
                    mMode = MODE_INCOME;
                } else if (mode.equals(BZConditions.LESS) || mode.equals(BZConditions.LESS_OR_EQUAL)) {
                    mMode = MODE_OUTCOME;
                }
                // Radios are refreshed only when a condition was found; the switch and the radios'
                // enabled state are refreshed every time.
                updateModeButtons();
            }

            setAmountSwitchChecked(isActive);

            updateAmountSwitch();
            updateModeButtonsState();
        }
    }

    @Override
    protected void loadEntries(Chart<?> chartView, List seriesList) {
        setEntries(chartView, (List<BZSeries>) seriesList);
    }

    /**
     * Rebuilds the chart data from scratch. Limit lines are cleared first, so drilling in or out
     * never leaves old averages behind. Each series then becomes one BarDataSet plus a limit line
     * at its average. An empty list sets null data, which makes the chart show its no-data text.
     */
    protected void setEntries(Chart<?> chartView, List<BZSeries> seriesList) {

        BarChart barView = (BarChart) chartView;

        YAxis leftAxis = barView.getAxisLeft();
        leftAxis.removeAllLimitLines();

        if (seriesList.size() > 0) {
            // MPAndroidChart looks entries up by x, for example in getEntryForXValue, so each
            // series' own list is sorted in place in ascending x order.
            EntryXComparator comparator = new EntryXComparator();
            List<IBarDataSet> dataSets = new ArrayList<>();
            for (BZSeries series : seriesList) {
                List entries = series.getEntries();
                // Sort by X-values
                Collections.sort(entries, comparator);
                BarDataSet dataSet = new BarDataSet(entries, series.getName());
                // Colours depend on the series' position (the first series passes 1) and on its
                // stack size; the first colour is kept for the limit line.
                int[] colors = MaterialColors.getColors(dataSets.size() + 1, dataSet.getStackSize());
                int savedColor = colors[0];
                dataSet.setColors(colors);
                dataSet.setValueTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
                dataSet.setValueFormatter(mValueFormatter);
                dataSet.setValueTextSize(12f);
                dataSet.setStackLabels(new String[dataSet.getStackSize()]);
                dataSets.add(dataSet);

                // Add the limit line
                double avg = series.getAverage();
                LimitLine limitLine = new LimitLine((float) avg, mValueFormatter.getFormattedValue(avg, leftAxis));
                limitLine.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
                limitLine.setLineWidth(1f);
                limitLine.setTextSize(12f);
                // With a factor of 1 the limit line keeps the bar colour; any other factor draws
                // it lighter.
                if (BZAppColors.LIGHT_FACTOR_FOR_DYNAMIC_COLORS != 1) {
                    savedColor = BZAppColors.getLighterColor(savedColor, BZAppColors.LIGHT_FACTOR_FOR_DYNAMIC_COLORS);
                }
                limitLine.setLineColor(savedColor);
                leftAxis.addLimitLine(limitLine);
            }
            BarData data = new BarData(dataSets);
            barView.setData(data);
            // Several series are drawn as grouped bars around each x. With 2 series, groupSpace is
            // 0.05 and the bar width is 0.79 / 2 - 0.05 = 0.345. groupBars starts at the smallest
            // x with 0.01 between bars, so each group spans 2 × (0.345 + 0.01) + 0.05 = 0.76.
            if (seriesList.size() > 1) {
                float groupSpace = 0.1f / dataSets.size();
                data.setBarWidth(0.79f / dataSets.size() - groupSpace);
                barView.groupBars(data.getXMin(), groupSpace, 0.01f);
            } else {
                // A single series is not grouped and uses a fixed width of 0.8 per x unit.
                data.setBarWidth(0.8f);
            }
        } else {
            barView.setData(null);
        }
    }

    @Override
    protected Chart<?> createChartView(final View contentView) {

        // The base class creates the chart; this override assumes it is a BarLineChartBase and
        // adds bar-specific setup and listeners.
        final BarLineChartBase chart = (BarLineChartBase) super.createChartView(contentView);

        // Only a SwipeRefreshLayout parent is handled. Disabling it also blocks pull-to-refresh
        // until enableScroll is called, and other parent types are ignored.
        chart.setChartScrollListener(new Chart.ChartScrollListener() {
            @Override
            public void enableScroll(ViewParent parent) {
                Class<?> recyclerClass = parent.getClass();
                if (SwipeRefreshLayout.class.isAssignableFrom(recyclerClass)) {
                    ((SwipeRefreshLayout) parent).setEnabled(true);
                }
            }

            @Override
            public void disableScroll(ViewParent parent) {
                Class<?> recyclerClass = parent.getClass();
                if (SwipeRefreshLayout.class.isAssignableFrom(recyclerClass)) {
                    ((SwipeRefreshLayout) parent).setEnabled(false);
                }
            }
        });

        chart.setNoDataText(getContext().getResources().getText(R.string.report_is_empty).toString());
        chart.setDescription(null);
        // Bars are fitted only when the base created one of these two bar-capable types; any other
        // type skips it.
        if (BZCombinedChart.class.isAssignableFrom(chart.getClass())) {
            ((BZCombinedChart) chart).setFitBars(true); // make the x-axis fit exactly all bars
        } else if (BarChart.class.isAssignableFrom(chart.getClass())) {
            ((BarChart) chart).setFitBars(true); // make the x-axis fit exactly all bars
        }

        chart.setAutoScaleMinMaxEnabled(false);

        XAxis xAxis = chart.getXAxis();
        // Granularity 1 stops axis labels from appearing between whole x values when zoomed in, so
        // each label stands for one period.
        xAxis.setGranularity(1);
        xAxis.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setValueFormatter(new BarAxisPeriodicalValueFormatter(getContext(), getExpandableReportItems()));

        chart.getAxisLeft().setTextColor(BZAppColors.PRIMARY_TEXT_COLOR); // left y-axis

        chart.getAxisRight().setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);

        Legend legend = chart.getLegend();
        legend.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        legend.setWordWrapEnabled(true);

        // Dragging does not move the highlight, so a selection comes only from a tap.
        chart.setHighlightPerDragEnabled(false);

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            // A bar with children is drilled into; a leaf opens its transactions with a sign taken
            // from the tapped segment or value. The highlight is cleared afterwards in every case,
            // so no bar stays highlighted.
            @Override
            public void onValueSelected(Entry entry, Highlight highlight) {

                ExpandableReportItems items = getExpandableReportItems();

                // Entries are assumed to be BZBarEntry; a null report item does nothing beyond
                // clearing the highlight.
                ExpandableReportItem expandableBZItem = ((BZBarEntry) entry).getExpandableReportItem();
                if (expandableBZItem != null) {
                    if (expandableBZItem.hasChildren()) {
                        List<BZSeries> entries = ((ChartTurnovers) expandableBZItem.getChildren()).getDetailChartSeries(getContext(), expandableBZItem);
                        // If there are no detail series, the chart and mExpandedReportItem are
                        // left unchanged.
                        if (entries != null) {
                            mExpandedReportItem = expandableBZItem;
                            setEntries(chart, entries);
                            invalidateChart(Easing.EasingOption.EaseOutCirc);
                        }
                    } else {
                        if (highlight != null) {
                            // Sign of the selected value: -1, 0 or 1 for stacked bars
                            int sign = 1;
                            boolean isStackHighlight = highlight.getStackIndex() >= 0;

                            // This path casts the chart to BZCombinedChart. For a stacked segment
                            // the sign comes from its range: a range of -50..0 gives -1, 0..30
                            // gives 1, and 0..0 gives 0.
                            if (isStackHighlight) {
                                BarEntry barEntry = ((BZCombinedChart) chart).getBarData().getDataSetByIndex(highlight.getDataSetIndex()).getEntryForXValue(highlight.getX(), highlight.getY());
                                Range range = barEntry.getRanges()[highlight.getStackIndex()];
                                if (range.from < 0) {
                                    sign = -1;
                                } else if (!(range.to > 0)) {
                                    sign = 0;
                                }
                            } else {
                                // Without a stack, the sign of y is used: 120.9 becomes 1 and
                                // -0.4 becomes -1.
                                sign = (int) Math.signum(highlight.getY());
                            }

                            ChartTurnovers folderChildrens;

                            // Transactions are shown by the ChartTurnovers of the parent level, or
                            // by the top-level items when the item has no parent.
                            BZExpandableItem parent = expandableBZItem.getExpandableParentOfLevel();
                            if (parent == null) {
                                folderChildrens = (ChartTurnovers) getExpandableReportItems();
                            } else {
                                folderChildrens = (ChartTurnovers) parent.getChildren();
                            }
                            BZFilters filters = getFilters();

                            folderChildrens.showTransactions((Activity) getContext(), null, filters, items, parent, expandableBZItem, sign);
                        }
                    }
                }
                clearHighlight(chart);
            }

            @Override
            public void onNothingSelected() {

            }
        });

        chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            // Opens the item's popup at the touch point, through the same parent-level
            // ChartTurnovers as a tap. Any NullPointerException from the lookups is caught and
            // only printed.
            @Override
            public void onChartLongPressed(MotionEvent me) {
                try {

                    ExpandableReportItems items = getExpandableReportItems();
                    BZFilters filters = getFilters();
                    String customCondition = getCustomCondition();
                    Highlight highlight = chart.getHighlightByTouchPoint(me.getX(), me.getY());
                    Entry entry = chart.getEntryForHighlight(highlight);
                    if (highlight != null) {
                        ExpandableReportItem expandableBZItem = ((BZBarEntry) entry).getExpandableReportItem();

                        ChartTurnovers folderChildrens;

                        BZExpandableItem parent = expandableBZItem.getExpandableParentOfLevel();
                        if (parent == null) {
                            folderChildrens = (ChartTurnovers) items;
                        } else {
                            folderChildrens = (ChartTurnovers) parent.getChildren();
                        }

                        // Invisible anchor view at the touch point for the popup menu
                        View anchor = new View(getContext());
                        anchor.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
                        anchor.setBackgroundColor(Color.TRANSPARENT);
                        ((ViewGroup) getContentView()).addView(anchor);
                        anchor.setX(me.getX());
                        anchor.setY(me.getY());

                        // The anchor stays attached only while this call runs and is removed right
                        // after it; the content view must be a ViewGroup.
                        folderChildrens.onChildLongClick((Activity) getContext(), anchor, filters, customCondition, items, parent, expandableBZItem);

                        ((ViewGroup) getContentView()).removeView(anchor);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }
        });


        // The radios are enabled only while the switch is on (see updateModeButtonsState). Each
        // tap changes the mode and reloads at once, using the bottom-sheet progress bar.
        mIncomeRadio = contentView.findViewById(R.id.radio_set_income_filter);
        mIncomeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(MODE_INCOME);
                ProgressBar progressBar = contentView.findViewById(R.id.bottom_sheet_progress_bar);
                refreshDataAsync(progressBar);
            }
        });
        mOutcomeRadio = contentView.findViewById(R.id.radio_set_outcome_filter);
        mOutcomeRadio
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setMode(MODE_OUTCOME);
                        ProgressBar progressBar = contentView.findViewById(R.id.bottom_sheet_progress_bar);
                        refreshDataAsync(progressBar);
                    }
                });

        mAmountSwitch = contentView.findViewById(R.id.switch_set_amount_filter);
        mAmountSwitch
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The field is updated before the filters, so updateModeButtonsState
                        // enables or disables the radios to match the new switch state.
                        mAmountSwitchChecked = mAmountSwitch.isChecked();
                        setAmountFilter(mAmountSwitch.isChecked());
                        updateModeButtonsState();
                        ProgressBar progressBar = contentView.findViewById(R.id.bottom_sheet_progress_bar);
                        refreshDataAsync(progressBar);
                    }
                });

        // Applies the stored switch state to the filters and the new widgets, since
        // mAmountSwitchChecked can be set while the widgets are still null.
        setAmountFilter(mAmountSwitchChecked);
        updateAmountSwitch();

        updateModeButtons();

        updateModeButtonsState();

        return chart;
    }

    /**
     * Turns the main amount filter on or off. When the currency filter is the main one, the plain
     * value filter is always made inactive here. getFilters must not return null.
     */
    public void setAmountFilter(boolean isFiltered) {

        BZFilters filters = getFilters();

        BZFilter mainFilter;

        BZFilter valueFilter = filters.getFilter("mValue");
        BZFilter currencyFilter = filters.getFilter("mCurrencyValue");

        boolean useMainFilter = false;

        if (currencyFilter == null) {
            mainFilter = valueFilter;
        } else {
            mainFilter = currencyFilter;
            useMainFilter = true;
        }

        if (mainFilter != null) {
            mainFilter.setActive(isFiltered);
        }
        if (useMainFilter && (valueFilter != null)) {
            valueFilter.setActive(false);
        }
    }

    /**
     * Acts only on a real change, and rewrites filters only while the switch is on. Income makes
     * the main filter greater than 0 and outcome less than 0, and it is activated. For example,
     * switching to outcome when the currency filter exists makes it active as less than 0 and
     * deactivates mValue. Any other mode value is just stored.
     */
    public void setMode(int newMode) {
        if (mMode != newMode) {
            mMode = newMode;
            if (mAmountSwitchChecked) {
                BZFilters filters = getFilters();
                String condition = null;
                if (mMode == MODE_INCOME) {
                    condition = BZConditions.GREATER;
                } else if (mMode == MODE_OUTCOME) {
                    condition = BZConditions.LESS;
                }
                if (condition != null) {
                    BZFilter valueFilter = filters.getFilter("mValue");
                    BZFilter currencyFilter = filters.getFilter("mCurrencyValue");

                    BZFilter mainFilter;
                    boolean useMainFilter = false;

                    if (currencyFilter == null) {
                        mainFilter = valueFilter;
                    } else {
                        mainFilter = currencyFilter;
                        useMainFilter = true;
                    }

                    if (mainFilter != null) {
                        mainFilter.setActive(true);
                        mainFilter.setCondition(condition);
                        mainFilter.setValue(0);
                    }
                    if (useMainFilter && (valueFilter != null)) {
                        valueFilter.setActive(false);
                    }

                }
            }
        }
    }

    /**
     * The widgets are null until createChartView runs, so this helper and the two below do nothing
     * before then.
     */
    private void updateAmountSwitch() {
        if (mAmountSwitch != null) {
            mAmountSwitch.setChecked(mAmountSwitchChecked);
        }
    }

    public void setAmountSwitchChecked(boolean mAmountSwitchChecked) {
        this.mAmountSwitchChecked = mAmountSwitchChecked;
    }

    private void updateModeButtonsState() {
        if (mIncomeRadio != null) {
            mIncomeRadio.setEnabled(mAmountSwitchChecked);
        }
        if (mOutcomeRadio != null) {
            mOutcomeRadio.setEnabled(mAmountSwitchChecked);
        }
    }

    private void updateModeButtons() {

        if (mIncomeRadio != null) {
            mIncomeRadio.setChecked(mMode == MODE_INCOME);
        }

        if (mOutcomeRadio != null) {
            mOutcomeRadio.setChecked(mMode == MODE_OUTCOME);
        }

    }

    /**
     * Steps the drill-down up one level. At the top level, or when the parent is not a folder, the
     * full series are restored; otherwise the parent's detail series are shown.
     * mExpandedReportItem moves up even if no series come back. Returns false when the chart was
     * redrawn, and true when there was nothing to undo or no series were found.
     */
    @Override
    public boolean onBackPressed() {
        List<BZSeries> entries = null;
        if (mExpandedReportItem != null) {
            mExpandedReportItem = mExpandedReportItem.getExpandableParent();
            if (mExpandedReportItem == null) {
                entries = ((ChartTurnovers) getExpandableReportItems()).getChartSeries(getContext());
            } else {
                if (mExpandedReportItem.getIsParent()) {
                    entries = ((ChartTurnovers) mExpandedReportItem.getChildren()).getDetailChartSeries(getContext(), (ChartTurnover) mExpandedReportItem);
                } else {
                    entries = ((ChartTurnovers) getExpandableReportItems()).getChartSeries(getContext());
                }
            }
            if (entries != null) {
                // The chart is found by R.id.chart in the content view, so the layout must contain
                // it.
                setEntries((Chart<?>) getContentView().findViewById(R.id.chart), entries);
                invalidateChart(Easing.EasingOption.EaseOutCirc);
                return false;
            }
        }
        return true;
    }

    @Override
    protected int getContentResource(Context context) {
        // This layout must also provide the two radio buttons, the switch and the bottom-sheet
        // progress bar that are looked up above.
        return R.layout.chart_mp_view_date_range_periodical_bar;
    }
}
