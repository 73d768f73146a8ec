/*
 * Base for rows shown by PlainListAdapter: each item keeps its own checked flag, names the layout
 * its row uses and fills that row. Totals support is optional, and by default an item creates no
 * totals, adds nothing to them and reports an id of 0.
 */
package bme.activity.viewsplainlist;

import android.view.View;
import android.view.ViewGroup;

import bme.database.reporttotals.ExpandableReportTotals;

public abstract class PlainListItem {
    private boolean mChecked;

    public void setChecked(boolean aChecked) {
        mChecked = aChecked;
    }

    public boolean getChecked() {
        return mChecked;
    }

    abstract public int getViewItemResource();

    public void accumulateinTotals(ExpandableReportTotals aTotals) {
    }

    public ExpandableReportTotals instaniateTotals() {
        return null;
    }

    public abstract void setupView(PlainListAdapter aAdapter, int aPosition,
                                   PlainListItem aPrevious, ExpandableReportTotals aTotals,
                                   View aConvertView, ViewGroup aParent);

    public long getID() {
        return 0;
    }
}
