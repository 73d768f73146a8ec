/*
 * Builds bar chart series from turnover trees. getChartSeries walks the top-level expandable
 * objects. For each one, addSeries adds one stacked bar per child at x equal to the parent id,
 * each holding income and outcome. Each child id gets its own series, reused across parents
 * through getSeries. addDefaultValues then fills the positions a series lacks with zero bars.
 */
package bme.database.chartsreports;

import android.content.Context;

import bme.database.basecharts.BZSeries;
import bme.database.basereports.ExpandableReportItem;
import bme.database.chartsmp.BZBarEntry;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public class BarChartTurnovers extends ChartTurnovers
{


	/**
	 * Returns false, so this collection does not use the grouping that ChartTurnovers turns on.
	 */
	@Override
	protected boolean minifyTree()
	{
		return false;
	}

	@Override
	public List<BZSeries>   getChartSeries(Context context)
	{
		List<BZSeries> result=new ArrayList<BZSeries>();
		// Objects that are not BZExpandableItem are skipped and add no series.
		for (BZObject object:getObjects())
		{
			if (BZExpandableItem.class.isAssignableFrom(object.getClass()))
				addSeries(context,result, object, ((BZExpandableItem)object).getChildren());
		}

		addDefaultValues(result, 0);

		return result;
	}

	@Override
	public List<BZSeries>   getDetailChartSeries(Context context, ExpandableReportItem container)
	{

		List<BZSeries> result=new ArrayList<BZSeries>();
		
		BZExpandableItem expandableContainer=container.getExpandableParentOfLevel();
		addSeries(context,result, expandableContainer!=null?expandableContainer:container, this);
		return result;
	}

	

	/**
	 * Every object must be a BarChartTurnover, or the cast throws ClassCastException. The stack
	 * order is income first, then outcome.
	 */
	private void addSeries(Context context,List<BZSeries> result, BZObject parent, BZObjects objects)
	{
		for (BZObject object:objects.getObjects())
		{
			BarChartTurnover t=(BarChartTurnover)object;
			
			long id=object.getID();
		
			double[] values=new double[]{t.getIncomeValue(),t.getOutcomeValue()};
		

			// The x position is the parent's id cast to float, so the children of one parent line
			// up at the same x.
			BZBarEntry barEntry=new BZBarEntry((float)parent.getID(),values,String.valueOf(id));
			barEntry.setID(id);
			barEntry.setExpandableReportItem(t);
			
			BZSeries series=getSeries(result,object.getID());
			if (series==null)
			{
				String name=((BZNamedObject)object).getFlexLongName(context);

				// Names of nodes with children start with the down-pointing folder marker.
				if (t.hasChildren())
					name=FOLDER_ICON+" "+t.getFlexLongName(context);
				else
					name=t.getFlexLongName(context);
				
				series=new BZSeries(object.getID(), name);
				result.add(series);
			}

			
			
			series.add(barEntry);
		}
	}
	

	
	private void addDefaultValues(List<BZSeries> result,int defaultValue)
	{
		for (BZSeries series:result)
		{
			series.addMissedValues(defaultValue, getPeriodFormatter(),new BZSeries.OnCreateEntry()
				{

					@Override
					public Entry createEntry(long id, float xPos, double value)
					{
						// Filler bars have the same two-slot layout as real ones, so
						// beforeFormatFalue can index them the same way.
						double[] defVals=new double[]{0,0};
						BZBarEntry barEntry=new BZBarEntry(xPos,defVals,String.valueOf(id));
						barEntry.setID(id);
						return barEntry;
					}
				
				}
				);
		}
	
	}

	
	/**
	 * Linear search that returns the first series whose mId matches, or null so the caller creates
	 * one.
	 */
	private BZSeries getSeries(List<BZSeries> result, long id)
	{
		for (BZSeries series:result)
		{
			if (series.mId==id)
				return series;
		}
		
		return null;
	}

}
