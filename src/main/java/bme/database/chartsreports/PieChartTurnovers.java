/*
 * Maps each loaded turnover to one pie entry sized by the absolute deviation value, so negative
 * and positive deviations both give positive slices.
 */
package bme.database.chartsreports;

import android.content.Context;

import bme.database.chartsmp.BZPieEntry;
import bme.database.reports.Turnover;
import bme.database.sqlbase.BZObject;

import java.util.ArrayList;
import java.util.List;

public class PieChartTurnovers extends ChartTurnovers {
    @Override
    public List<BZPieEntry> getChartEntries(
            Context context
    ) {
        List<BZPieEntry> list = new ArrayList<>();

        for (BZObject object : getObjects()) {
            Turnover turnover = ((Turnover) object);
            // Turnovers that have children get FOLDER_ICON and a space before their name, which
            // sets them apart from leaf turnovers.
            String label = turnover.hasChildren() ?
                           FOLDER_ICON + " " + turnover.getFlexLongName(context)
                                                  : turnover.getFlexLongName(context);
            // A deviation of -250 gives a slice of 250; the ID and the turnover itself are carried
            // on the entry. Every object must be a Turnover, or the cast throws.
            BZPieEntry result = new BZPieEntry(Math.abs(turnover.getDeviationValue()), label, Long.valueOf(turnover.getID()), turnover);
            list.add(result);
        }

        return list;
    }
}
