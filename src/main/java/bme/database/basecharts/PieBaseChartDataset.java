/*
 * Turns rows into pie slices and merges small ones into a single "other" slice. For period and
 * transaction modes, a slice's label comes from the period formatter using the row id; otherwise
 * it comes from the name column. Each groupEntries call appends one level to grouppedDatasets. The
 * merged slices become a detail list that the base class can drill into.
 */
package bme.database.basecharts;

import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.chartsmp.BZPieEntry;

import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

public class PieBaseChartDataset extends EntryBaseChartDataset<PieEntry> {

    @Override
    protected double getEntryValue(PieEntry e) {
        return e.getDoubleValue();
    }

    @Override
    protected PieEntry createEntry(Context context, Cursor cursor) {
        long idItem = cursor.getLong(getLongIdIndex());
        double value = cursor.getDouble(getFloatValueIndex());
        String name;
        int mode = getMode();
        // In these modes the id column holds a period index, which is turned into a readable name.
        if (mode == R.string.tab_planfact_days || mode == R.string.tab_planfact_weeks ||
                mode == R.string.tab_planfact_months || mode == R.string.tab_planfact_quarters ||
                mode == R.string.tab_planfact_six_months || mode == R.string.tab_planfact_years ||
                mode == R.string.bz_transactions) {
            name = getGlobalPeriodFormatter().getLongName(context, (int)idItem, mode);
        } else {
            name = cursor.getString(getStringNameIndex());
        }
        PieEntry e = new BZPieEntry(value, name, String.valueOf(idItem));
        return e;
    }

    @Override
    protected List<PieEntry> groupEntries(List<PieEntry> entries, String other, List<List<PieEntry>> grouppedDatasets, List<List<PieEntry>> detailDatasets) {
        double total = getEntriesTotal(entries);
        List<PieEntry> mainPie = new ArrayList<>();
        List<PieEntry> badPie = new ArrayList<>();
        double dOther = 0;
        String strId = "";
        for(PieEntry e : entries) {
            double y = getEntryValue(e);
            // A slice is merged when it is under 10% of the total or when 11 slices are already
            // kept, so input order decides which slices survive. With values 50, 30, 12, 5 and 3
            // (total 100), the last two merge into a slice of 8 whose data lists their two ids
            // joined by a comma. If the total is 0, the ratio is never below 0.1, so only the
            // count limit merges.
            if (y / total < 0.1 || mainPie.size() > 10) {
                badPie.add(new BZPieEntry(y, e.getLabel(), e.getData()));
                dOther += y;
                if (!strId.isEmpty())
                    strId = strId.concat(",");
                strId = strId.concat((String)e.getData());
            } else {
                mainPie.add(new BZPieEntry(y, e.getLabel(), e.getData()));
            }
        }
        // A single small slice stays as it is, and no detail list is added for it.
        if (badPie.size() > 1) {
            mainPie.add(new BZPieEntry(dOther, other, strId));
            detailDatasets.add(badPie);
        } else {
            mainPie.addAll(badPie);
        }
        grouppedDatasets.add(mainPie);
        return mainPie;
    }
}
