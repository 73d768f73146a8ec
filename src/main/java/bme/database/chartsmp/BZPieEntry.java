/*
 * Pie slice that keeps a double copy of its value and can be linked to a report item.
 */
package bme.database.chartsmp;

import bme.database.basereports.ExpandableReportItem;

import com.github.mikephil.charting.data.PieEntry;

public class BZPieEntry extends PieEntry
{
	/**
	 * This constructor leaves the report item null, so getExpandableReportItem returns null for
	 * slices built this way.
	 */
	public BZPieEntry(double val, String label, Object data)
	{
		// The library stores only a float. mDoubleValue keeps the full-precision amount that
		// getDoubleValue returns.
		super((float)val, label, data);
		mDoubleValue=val;

	}

	private double mDoubleValue;
	private ExpandableReportItem mExpandableReportItem;
	
	public BZPieEntry(double val, String label, Object data, ExpandableReportItem item)
	{
		super((float) val, label, data);
		mExpandableReportItem = item;
		mDoubleValue = val;
	}



	@Override
	public double getDoubleValue()
	{
		return mDoubleValue;
	}

	public ExpandableReportItem getExpandableReportItem()
	{
		return mExpandableReportItem;
	}

}
