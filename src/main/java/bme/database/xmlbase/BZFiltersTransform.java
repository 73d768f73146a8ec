/*
 * Converts BZFilters to and from an XML attribute string for Simple XML. Reading fills a new
 * BZFilters via fromString, and writing uses toString.
 */
package bme.database.xmlbase;

import bme.database.filter.BZFilters;

import org.simpleframework.xml.transform.Transform;

public class BZFiltersTransform implements Transform<BZFilters> {

	@Override
	public BZFilters read(String value) throws Exception {
		BZFilters result = new BZFilters();
		result.fromString(value);
		return result;
	}

	@Override
	public String write(BZFilters value) throws Exception {
		return value.toString();
	}

}
