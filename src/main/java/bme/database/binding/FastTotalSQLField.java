/*
 * Wraps a TotalSQLField and caches its index in the inherited element map on first read, so later
 * calls return the boxed copy.
 */
package bme.database.binding;

import bme.utils.annotations.FastAnnotation;

public  class FastTotalSQLField extends FastAnnotation<TotalSQLField>
{
	public FastTotalSQLField(TotalSQLField parent)
	{
		super(parent);
	}

	public  int index()
	{
		Integer res=(Integer)mAnnotationElements.get("index");
		if (res==null)
		{
			res=mAnnotation.index();
			mAnnotationElements.put("index", res);
		}

		return res;
	}


}
