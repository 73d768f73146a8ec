/*
 * Turnover collection that turns on tree minifying and chooses which objects to collapse when the
 * tree is shrunk.
 */
package bme.database.chartsreports;

import bme.database.adapters.DatabaseHelper;
import bme.database.reports.Turnovers;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.utils.math.BZMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChartTurnovers extends Turnovers
{
	/**
	 * Down-pointing triangle that subclasses put before the names of nodes with children.
	 */
	protected static String FOLDER_ICON="\u25BC";

	@Override
	protected boolean minifyTree()
	{
		return true;
	}


	protected int getMinimizedGroupAmount()
	{
		return 7;
	}

	@Override
	protected ArrayList<BZObject> getMinimizedObjects(DatabaseHelper dh,final BZObject parent, List<BZObject> objects)
	{
		final double total;
		if (parent!=null)
		{
			total=Math.abs(((ChartTurnover)parent).getDeviationValue());
		}
		else
		{
			total=Math.abs(getDeviationValue(objects));
		}

		// descending by absolute deviation
		Collections.sort(objects, new Comparator<BZObject>()
			{
				@Override
				public int compare(BZObject object1, BZObject object2)
				{
					double val1=Math.abs(((ChartTurnover)object1).getDeviationValue());
					double val2=Math.abs(((ChartTurnover)object2).getDeviationValue());
					return BZMath.compare(val2, val1);
				}
			});




		final int groupAmount= getMinimizedGroupAmount();

		
		return getFilteredObjects(objects,new BZObjects.IFilterListener()
				{
					@Override
					public boolean apply(BZObject object, int i, int size)
					{

						ChartTurnover t=(ChartTurnover)object;

						if (i>=groupAmount||(total!=0?Math.abs(t.getDeviationValue())/total:1)<0.1)
							return true;
						else
							return false;
							

					}
				});
	}

}
