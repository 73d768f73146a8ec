/*
 * Bar chart entry that keeps double values next to the float values the chart library stores. The
 * two-value constructor holds one double. The array constructor holds a stack of doubles and
 * copies them into floats for the library. Both truncate x into a range id. The entry also carries
 * an id and a linked report item.
 */
package bme.database.chartsmp;

import bme.database.basereports.ExpandableReportItem;

import com.github.mikephil.charting.data.BarEntry;

public class BZBarEntry extends BarEntry
{

	public BZBarEntry(float x, float y)
	{
		super(x, y);
	
	}

	public BZBarEntry(float x, double val, Object data)
	{
		super(x, (float)val, data);
		// The cast truncates, so x = 3.7 gives range id 3.
		mRangeID=(int)x;
		mDoubleValue=val;
	}


	private double mDoubleValue;
	private double[] mDoubleValues;
	private int mRangeID;
	private long mID;
	private ExpandableReportItem mExpandableReportItem;

	private static float[] toFloatArray(double[] values)
	{
		float[] result=new float[values.length];
		
		for (int i=0;i<values.length;i++)
			result[i]=(float)values[i];
			
		return result;
	}
	
	
	public BZBarEntry(double x, double[] values, String name)
	{
		// The static helper must turn the values into floats before super runs, because the
		// library stores floats while mDoubleValues keeps full precision.
		super((float)x, toFloatArray(values), name);
		mRangeID=(int)x;
		mDoubleValues=values;
	}

	public void setID(long value)
	{
		mID=value;
	}

	public long getID()
	{
		return mID;
	}

	/**
	 * Reads x back as a long, so a fractional x loses its fraction.
	 */
	public long getPeriodStart()
	{
		return (long)getX();
	}

	public int getRangeID()
	{
		return mRangeID;
	}


	@Override
	public double getDoubleValue()
	{
		return mDoubleValue;
	}

	@Override
	public double getAverageValue()
	{
		if  (mDoubleValues!=null&&mDoubleValues.length>0)
		{
			double result=0;
			for (double value: mDoubleValues)
			{
				result+=value;
			}
			return result;
		}
		else
			return mDoubleValue;
	}

	public double[] getDoubleValues()
	{
		return mDoubleValues;
	}
	
	@Override
	public void beforeFormatFalue(float currentYpos, int pos)
	{
		mDoubleValue=mDoubleValues[pos];
	}

	public ExpandableReportItem getExpandableReportItem()
	{
		return mExpandableReportItem;
	}

	public void setExpandableReportItem(ExpandableReportItem item)
	{
		mExpandableReportItem=item;
	}

	
}
