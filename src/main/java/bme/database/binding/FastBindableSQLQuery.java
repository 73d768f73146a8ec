/*
 * Wraps a BindableSQLQuery and caches its query value in the inherited element map on first read,
 * so later calls skip the annotation proxy.
 */
package bme.database.binding;

import bme.utils.annotations.FastAnnotation;

public  class FastBindableSQLQuery extends FastAnnotation<BindableSQLQuery>
{
	public FastBindableSQLQuery(BindableSQLQuery parent)
	{
		super(parent);
	}

	public  String query()
	{
		String res=(String)mAnnotationElements.get("query");
		if (res==null)
		{
			res=mAnnotation.query();
			mAnnotationElements.put("query", res);
		}

		return res;
	}


}
