/*
 * Adds a code attribute to the named XML form; on resolve, it copies the code onto the object
 * after the base classes set ID, UUID and name.
 */
package bme.database.xmlbase;

import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZObject;

import org.simpleframework.xml.Attribute;

public class XMLCodedObject extends XMLNamedObject {

	@Attribute
	private String mCode;

	/**
	 * XML object. 
	 */
	public XMLCodedObject() {
		super();
	}
	
	/**
	 * 
	 * XML object. 
	 */
	public XMLCodedObject(String className, long ID, String uUID, String name, String code) {
		super(className, ID, uUID, name);
		mCode = code;
	}
	
	/**
	 * Calls super first, so fields are set from base to derived; the object must be a
	 * BZCodedObject or the cast throws ClassCastException.
	 */
	@Override
	protected void resolveObjectFromXMLObject(BZObject obj){
		super.resolveObjectFromXMLObject(obj);
		((BZCodedObject)obj).setCode(mCode);
	}
}
