/*
 * Root of the XML object forms: it holds the class name attribute and, when Simple XML calls
 * resolve after reading, turns the element into a BZObject instance.
 */
package bme.database.xmlbase;

import bme.database.sqlbase.BZObject;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.core.Resolve;

public class XMLMetadata {
	
	@Attribute
	private String mClass;
	
	/**
	 * XML metadata object. 
	 */
	public XMLMetadata() {
	}

	/**
	 * Returns xml matadata object from class name. 
	 */
	public XMLMetadata(String className) {
		mClass = className;
	}
	
	@Resolve
	public BZObject resolve() {
		BZObject obj = BZObject.getInstance(mClass);
		// When getInstance gives null, nothing is filled in and null is returned.
		if (obj != null){
		    this.resolveObjectFromXMLObject(obj);
		}		
		return obj;
	}
	
	/**
	 * Subclasses override this, each calling super first, to copy their attributes onto obj; it is
	 * empty here.
	 */
	protected void resolveObjectFromXMLObject(BZObject obj){
		
	}
}
