/*
 * Chart entry that keeps a double copy of its y value next to the library's float.
 */
package bme.database.chartsmp;

import com.github.mikephil.charting.data.Entry;

public class BZDoubleEntry extends Entry
{

	double mDoubleValue;
	
	public BZDoubleEntry()
	{
	}

	public BZDoubleEntry(float x, double val, Object data)
	{
		super(x, (float)val, data);
		mDoubleValue=val;
	}

	@Override
	public double getDoubleValue()
	{
		return mDoubleValue;
	}

	/**
	 * Also sets y, so the double value and the plotted float stay in step.
	 */
	public void setDoubleValue(double value)
	{
		mDoubleValue=value;
		setY((float)value);
	}
}
