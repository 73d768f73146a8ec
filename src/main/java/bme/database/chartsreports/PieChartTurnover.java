/*
 * Pie-chart turnover whose children are built as PieChartTurnovers.
 */
package bme.database.chartsreports;

public class PieChartTurnover extends ChartTurnover {
    @Override
    protected PieChartTurnovers instaniateChildren() {
        return new PieChartTurnovers();
    }
}
