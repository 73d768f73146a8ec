/*
 * Double-valued entry that adds a visibility flag and a range id. Both start as false and 0 until
 * they are set.
 */
package bme.database.chartsmp;

public class BZHideableEntry extends BZDoubleEntry
{

	
	public BZHideableEntry()
	{
		super();
	}

	public BZHideableEntry(float x, double val, Object data)
	{
		super(x, val, data);
	}

	private boolean mVisible;
	
	private int mRangeID;
	public void   setVisible(boolean visible)
	{
		mVisible=visible;
	}
	
	public boolean getVisible()
	{
		return mVisible;
	}

	public void setRangeID(int rangeID)
	{
		mRangeID=rangeID;
		
	}
	
	public int getRangeID()
	{
		return mRangeID;
	}
	
}
