/*
 * Wraps a ViewHolderSQLField and puts a caching getter in front of each of its elements. Each
 * getter looks up the inherited mAnnotationElements map under the element's own name. A null
 * result counts as a miss: the value is then read from the annotation, boxed, stored and returned.
 * Since annotation elements can't be null, each element is read from the annotation at most once
 * per wrapper.
 */
package bme.database.binding;

import bme.utils.annotations.FastAnnotation;

public class FastViewHolderSQLField extends FastAnnotation<ViewHolderSQLField>
{

	public FastViewHolderSQLField(ViewHolderSQLField parent)
	{
		super(parent);
		
	}

	/**
	 * Unboxes the cached Integer. The key passed to get and put must be the same string, or every
	 * call misses and re-reads the annotation; a wrong cast type would throw ClassCastException.
	 */
	public int index()
	{
		Integer res=(Integer)mAnnotationElements.get("index");
		if (res==null)
		{
			res=mAnnotation.index();
			mAnnotationElements.put("index", res);
		}
		return res;
	}

	public boolean isMoney()
	{
		Boolean res=(Boolean)mAnnotationElements.get("isMoney");
		if (res==null)
		{
			res=mAnnotation.isMoney();
			mAnnotationElements.put("isMoney", res);
		}
		return res;
	}

	public boolean isBalance()
	{
		Boolean res=(Boolean)mAnnotationElements.get("isBalance");
		if (res==null)
		{
			res=mAnnotation.isBalance();
			mAnnotationElements.put("isBalance", res);
		}
		return res;
	}

	public boolean isPercent()
	{
		Boolean res=(Boolean)mAnnotationElements.get("isPercent");
		if (res==null)
		{
			res=mAnnotation.isPercent();
			mAnnotationElements.put("isPercent", res);
		}
		return res;
	}

	public boolean isScale()
	{
		Boolean res=(Boolean)mAnnotationElements.get("isScale");
		if (res==null)
		{
			res=mAnnotation.isScale();
			mAnnotationElements.put("isScale", res);
		}
		return res;
	}

	/**
	 * The annotation defaults this to true, unlike the other flags, so an unset element caches
	 * Boolean.TRUE.
	 */
	public boolean hideEmpty()
	{
		Boolean res=(Boolean)mAnnotationElements.get("hideEmpty");
		if (res==null)
		{
			res=mAnnotation.hideEmpty();
			mAnnotationElements.put("hideEmpty", res);
		}
		return res;
	}

	/**
	 * An unset element caches -1, the annotation's default.
	 */
	public int emptyIndex()
	{
		Integer res=(Integer)mAnnotationElements.get("emptyIndex");
		if (res==null)
		{
			res=mAnnotation.emptyIndex();
			mAnnotationElements.put("emptyIndex", res);
		}
		return res;
	}

	public String query()
	{
		String res=(String)mAnnotationElements.get("query");
		if (res==null)
		{
			res=mAnnotation.query();
			mAnnotationElements.put("query", res);
		}
		return res;
	}

	/**
	 * An unset element caches the empty string, which is non-null and so counts as a hit on later
	 * calls.
	 */
	public String fixedIcon()
	{
		String res=(String)mAnnotationElements.get("fixedIcon");
		if (res==null)
		{
			res=mAnnotation.fixedIcon();
			mAnnotationElements.put("fixedIcon", res);
		}
		return res;
	}
	
	/**
	 * An unset element caches -1.
	 */
	public int icon()
	{
		Integer res=(Integer)mAnnotationElements.get("icon");
		if (res==null)
		{
			res=mAnnotation.icon();
			mAnnotationElements.put("icon", res);
		}
		return res;
	}

	public boolean isComplex()
	{
		Boolean res=(Boolean)mAnnotationElements.get("isComplex");
		if (res==null)
		{
			res=mAnnotation.isComplex();
			mAnnotationElements.put("isComplex", res);
		}
		return res;
	}

	public String parentsTable()
	{
		String res=(String)mAnnotationElements.get("parentsTable");
		if (res==null)
		{
			res=mAnnotation.parentsTable();
			mAnnotationElements.put("parentsTable", res);
		}
		return res;
	}

	/**
	 * An unset element caches 0.
	 */
	public int childIdIndex()
	{
		Integer res=(Integer)mAnnotationElements.get("childIdIndex");
		if (res==null)
		{
			res=mAnnotation.childIdIndex();
			mAnnotationElements.put("childIdIndex", res);
		}
		return res;
	}

	/**
	 * An unset element caches -1, the same as emptyIndex and icon.
	 */
	public int errorTextId()
	{
		Integer res=(Integer)mAnnotationElements.get("errorTextId");
		if (res==null)
		{
			res=mAnnotation.errorTextId();
			mAnnotationElements.put("errorTextId", res);
		}
		return res;
	}


}
