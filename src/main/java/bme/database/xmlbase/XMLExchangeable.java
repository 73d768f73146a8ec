/*
 * Adds a UUID attribute to the XML object form and resolves each UUID once. The first element with
 * a UUID builds its object and stores it in DeserializedObjectsCache, and later elements get that
 * same instance.
 */
package bme.database.xmlbase;

import bme.database.sqlbase.BZExchangeable;
import bme.database.sqlbase.BZObject;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.core.Resolve;

public class XMLExchangeable extends XMLObject {

	@Attribute
	private String mUUID;

	/**
	 * XML object. 
	 */
	public XMLExchangeable() {
		super();
	}
		
	/**
	 * 
	 * XML object. 
	 */
	public XMLExchangeable(String className, long ID, String uUID) {
		super(className, ID);
		mUUID = uUID;
	}
	
	@Override
	protected void resolveObjectFromXMLObject(BZObject obj){
		super.resolveObjectFromXMLObject(obj);
		((BZExchangeable)obj).setUUID(mUUID);
	}
	
	@Override 
	@Resolve 
	public BZObject resolve() {
		// A cache hit skips building, so the attributes of a later element with the same UUID are
		// not applied.
		BZObject retrieved =  DeserializedObjectsCache.getObject(mUUID);
		if (retrieved == null){
			retrieved = super.resolve();
			// A null result is stored too, but get returns null for it, so the next element with
			// this UUID is resolved again.
			DeserializedObjectsCache.putObject(mUUID, retrieved);
		}
		return retrieved;
	}
}
