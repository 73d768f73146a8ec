/*
 * Adds a name attribute to the exchangeable XML form. On resolve, it sets the name after ID and
 * UUID, and the object must be a BZNamedObject.
 */
package bme.database.xmlbase;

import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;

import org.simpleframework.xml.Attribute;

public class XMLNamedObject extends XMLExchangeable {

	@Attribute
	public String mName;
	
	/**
	 * XML object. 
	 */
	public XMLNamedObject() {
		super();
	}
	
	/**
	 * 
	 * XML object. 
	 */
	public XMLNamedObject(String className, long ID, String uUID, String name) {
		super(className, ID, uUID);
		mName = name;
	}
	
	@Override
	protected void resolveObjectFromXMLObject(BZObject obj){
		super.resolveObjectFromXMLObject(obj);
		((BZNamedObject)obj).setName(mName);
	}	
}
