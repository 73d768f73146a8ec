/*
 * Turns total-turnover report rows into line-chart series. The SQL fragment sums start, income,
 * outcome and final amounts twice: once over actual transactions and once over a plan-aware mix.
 * The chart methods then read the loaded objects back into BZSeries: each top-level item supplies
 * the x value (its ID), and each child turnover becomes a series keyed by its own ID. A second
 * plan series is added per child when mPlanVisible is set. addEntry and getSeries share one series
 * list and create a series on first use, and getChartSeries finally pads every series with zero
 * entries for missing periods.
 */
package bme.database.chartsreports;

import android.content.Context;
import android.content.res.Resources;

import biz.velrilix.budgetlib.R;

import bme.database.basecharts.BZSeries;
import bme.database.basereports.ExpandableReportItem;
import bme.database.chartsmp.BZDoubleEntry;
import bme.database.reports.TotalTurnovers;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public class LineChartTotalTurnovers extends TotalTurnovers  {
    /**
     * Read by addSeries on every build, so a change through setPlanVisible only shows up on the
     * next getChartSeries or getDetailChartSeries call; defaults to showing plan series.
     */
    private boolean mPlanVisible = true;

    /**
     * Returns eight comma-separated SUM columns. A row's amount is round(valueField,2) when it
     * differs from T.Transactions_Value by 0.02 or more either way, else T.Transactions_Value;
     * currenciesIdField is appended verbatim after each value expression. Start is that amount
     * minus the part dated inside Periods.RangeStart..RangeEnd, so with 100 before the range and
     * 30 inside it, Start = 100, Income = 30 and Final = 130. Income takes only positive and
     * Outcome only negative in-range values.
     */
    @Override
    protected String getSQLQueryAggregates(BZEditable parentFilters, String valueField, String currenciesIdField) {
        // The first four columns sum only actual rows (Transactions_Planned = 0); the four Planned
        // columns instead sum actual rows dated at or before RangeStart plus planned rows dated
        // after it, so after RangeStart only planned rows count there.
        return " SUM(  CASE WHEN T.Transactions_Planned = 0 THEN \t" +
                "CASE  \t\t" +
                "WHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02 " +
                "\t\tOR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02 " +
                "\t\tTHEN round(" + valueField + ",2)" + currenciesIdField + " " +
                "\t\tELSE T.Transactions_Value " + currenciesIdField + " \tEND " +
                " \t-  " +
                "\tCASE \t\t\t" +
                "WHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\t" +
                "THEN " + valueField + currenciesIdField +
                "\t\t\t" +
                "ELSE 0 " +
                "\t\tEND " +
                "\tELSE 0 \tEND ) AS Transactions_StartValue" +
                ", " +
                " SUM(  CASE WHEN T.Transactions_Planned = 0 THEN \t" +
                "CASE \t\t\t" +
                "WHEN " + valueField + currenciesIdField + " " +
                " > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\t" +
                "THEN " + valueField + currenciesIdField +
                "\t\t\t" +
                "ELSE 0 " +
                "\t\tEND " +
                "\tELSE 0 \tEND ) AS Transactions_IncomeValue" +
                ", " +
                " SUM( CASE WHEN T.Transactions_Planned = 0 THEN \t" +
                "CASE \t\t\t" +
                "WHEN " + valueField + currenciesIdField +
                "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\t" +
                "THEN " + valueField + currenciesIdField +
                "\t\t\t" +
                "ELSE 0 " +
                "\t\tEND " +
                "\tELSE 0 \tEND ) AS Transactions_OutcomeValue" +
                ", " +
                " SUM(  CASE WHEN T.Transactions_Planned = 0 THEN \t" +
                "CASE  \t\t" +
                "WHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02 " +
                "\t\t\tOR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02 " +
                "\t\tTHEN round(" + valueField + ",2)" + currenciesIdField + " " +
                "\t\tELSE T.Transactions_Value " + currenciesIdField + " " +
                "\tEND " +
                "\tELSE 0 \tEND ) AS Transactions_FinalValue" +
                ", " +
                " SUM(  CASE WHEN " +
                "(T.Transactions_Planned = 0 AND T.Transactions_Time <= Periods.RangeStart)" +
                "      \tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Periods.RangeStart) THEN \t" +
                "CASE  \t\t" +
                "WHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02 " +
                "\t\tOR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02 " +
                "\t\tTHEN round(" + valueField + ",2)" + currenciesIdField + " " +
                "\t\tELSE T.Transactions_Value " + currenciesIdField + " \tEND " +
                " \t-  " +
                "\tCASE \t\t\t" +
                "WHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\t" +
                "THEN " + valueField + currenciesIdField +
                "\t\t\t" +
                "ELSE 0 " +
                "\t\tEND " +
                "\tELSE 0 \tEND ) AS Transactions_PlannedStartValue" +
                ", " +
                " SUM(  CASE WHEN " +
                "(T.Transactions_Planned = 0 AND T.Transactions_Time <= Periods.RangeStart)" +
                "      \tOR " +
                "(T.Transactions_Planned = 1 AND T.Transactions_Time > Periods.RangeStart) THEN \t" +
                "CASE " +
                "\t\t\t" +
                "WHEN " + valueField + currenciesIdField + " " +
                " > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\t" +
                "THEN " + valueField + currenciesIdField +
                "\t\t\t" +
                "ELSE 0 " +
                "\t\tEND " +
                "\tELSE 0 \tEND ) AS Transactions_PlannedIncomeValue" +
                ", " +
                " SUM( CASE WHEN " +
                "(T.Transactions_Planned = 0 AND T.Transactions_Time <= Periods.RangeStart)" +
                "      \tOR " +
                "(T.Transactions_Planned = 1 AND T.Transactions_Time > Periods.RangeStart) THEN \t" +
                "CASE \t\t\t" +
                "WHEN " + valueField + currenciesIdField +
                "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\t" +
                "THEN " + valueField + currenciesIdField +
                "\t\t\t" +
                "ELSE 0 " +
                "\t\tEND " +
                "\tELSE 0 \tEND ) AS Transactions_PlannedOutcomeValue" +
                ", " +
                " SUM(  CASE WHEN " +
                "(T.Transactions_Planned = 0 AND T.Transactions_Time <= Periods.RangeStart)" +
                "      \tOR " +
                "(T.Transactions_Planned = 1 AND T.Transactions_Time > Periods.RangeStart) THEN " +
                "\tCASE  \t\t" +
                "WHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02 " +
                "\t\t\tOR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02 " +
                "\t\tTHEN round(" + valueField + ",2)" + currenciesIdField + " " +
                "\t\tELSE T.Transactions_Value " + currenciesIdField + " \tEND " +
                "\tELSE 0 \tEND ) AS Transactions_PlannedFinalValue" +
                " ";
    }

    /**
     * Only objects that are BZExpandableItem contribute; each one gives the x position for its
     * children's entries, one entry per child series. The zero padding runs once after all entries
     * exist, so it sees every series built here.
     */
    @Override
    public List<BZSeries> getChartSeries(Context context) {
        List<BZSeries> list = new ArrayList<>();

        for (BZObject object : getObjects()) {
            if (BZExpandableItem.class.isAssignableFrom(object.getClass())) {
                BZExpandableItem COItem = (BZExpandableItem) object;

                addSeries(context, list, COItem, COItem.getChildren());
            }
        }
        addDefaultValues(list, 0);

        return list;
    }
    /**
     * The single x position comes from the expandable parent returned by
     * getExpandableParentOfLevel, or from the item itself when that is null, and the series come
     * from this report's own objects; unlike getChartSeries, no zero padding is added.
     */
    @Override
    public List<BZSeries> getDetailChartSeries(Context context, ExpandableReportItem item) {
        List<BZSeries> list = new ArrayList<>();

        BZObject COItem = item.getExpandableParentOfLevel();
        if (COItem == null) {
            COItem = item;
        }
        addSeries(context, list, COItem, this);

        return list;
    }


    /**
     * Postfix for plan series names: "-" followed by the localized summary_plan string, or "-Plan"
     * when the context has no Resources.
     */
    private String getPlanName(Context context) {
        Resources res = context.getResources();
        return "-" + (res != null ? res.getString(R.string.summary_plan) : "Plan");
    }

    /**
     * x is the owning object's ID as a float, and the entry is tagged with the series id as text.
     * The series is found by id and created with seriesName on first use, so later calls with the
     * same id keep the first name.
     */
    private void addEntry(List<BZSeries> list, BZObject object, long seriesId, double value, String seriesName) {
        float x = object.getID();
        BZDoubleEntry currEntry = new BZDoubleEntry(x, value, String.valueOf(seriesId));

        BZSeries series = getSeries(list, seriesId);
        if (series == null) {
            series = new BZSeries(seriesId, seriesName);
            list.add(series);
        }
        series.add(currEntry);
    }

    /**
     * object supplies the x position and objects supplies the series. Every child must be both a
     * LineChartTotalTurnover and a BZNamedObject, or the casts throw ClassCastException. Actual
     * series take getFinalValue and plan series take getPlannedFinalValue.
     */
    private void addSeries(Context context, List<BZSeries> list,
                           BZObject object, BZObjects objects
    ) {
        String planPostfix = getPlanName(context);
        for (BZObject subObject : objects.getObjects()) {
            LineChartTotalTurnover turnover = (LineChartTotalTurnover) subObject;
            String name = ((BZNamedObject) subObject).getFlexLongName(context);
            addEntry(list, object, subObject.getID(), turnover.getFinalValue(), name);

            // Planned series ids are offset so they don't collide with the actual ones
            if (mPlanVisible) {
                // A child with ID 7 adds its planned final value to series 10007, named with the
                // plan postfix.
                addEntry(list, object, subObject.getID() + 1 * 10000l, turnover.getPlannedFinalValue(), name + planPostfix);
            }
        }
    }

    /**
     * Asks each series to fill its gaps using the period formatter; every entry created this way
     * has y = 0 and the series id as its tag.
     */
    private void addDefaultValues(List<BZSeries> list, int seriesIndex) {
        for (BZSeries series : list) {
            series.addMissedValues(seriesIndex, getPeriodFormatter(), new BZSeries.OnCreateEntry() {
                @Override
                public Entry createEntry(long seriesId, float x, double y) {
                    return new BZDoubleEntry(x, 0, String.valueOf(seriesId));
                }
            });
        }
    }

    /**
     * Linear search on mId; a null result tells addEntry to create the series.
     */
    private BZSeries getSeries(List<BZSeries> list, long seriesId) {
        for (BZSeries series : list) {
            if (series.mId == seriesId) {
                return series;
            }
        }
        return null;
    }

    public void setPlanVisible(boolean planVisible) {
        mPlanVisible = planVisible;
    }

    public boolean getPlanVisible() {
        return mPlanVisible;
    }
}
