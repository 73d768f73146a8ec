package bme.database.chartsmp;

import bme.database.basecharts.BarBaseChartDataset;

/**
 * TurnoversBarDataset is used to show turnovers bar
 */
public class TurnoversBarDataset extends BarBaseChartDataset
{
}
