package bme.database.xmlbase;

import bme.database.sqlbase.BZObject;

import org.simpleframework.xml.Attribute;

public class XMLObject extends XMLMetadata {

	@Attribute
	private long mID;

	/**
	 * XML object. 
	 */
	public XMLObject() {
		super();
	}
	
	/**
	 * Returns xml object from class name and ID. 
	 */
	public XMLObject(String className, long ID) {
		super(className);
		mID = ID;
	}
	
	@Override
	protected void resolveObjectFromXMLObject(BZObject obj){
		super.resolveObjectFromXMLObject(obj);
		// Copies the ID from the XML onto the new object before any subclass sets its own fields.
		obj.setID(mID);
	}
}
