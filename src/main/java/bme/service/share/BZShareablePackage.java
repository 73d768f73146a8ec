/*
 * Bundles a set of shareable objects with a creation time and the device's country details,
 * serializes the bundle to XML with Simple XML, and uploads it over HTTP. Subclasses supply the
 * objects through getShareableObjects. The base version returns null, so save2HTTP does nothing
 * here and getObjects stays null. Uploading needs the database twice: once to load the objects and
 * once to name the file after the local node's code.
 */
package bme.service.share;

import android.content.Context;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.CalendarTransform;
import bme.utils.io.BZByteArrayOutputStream;
import bme.utils.io.BZHTTP;

import java.io.IOException;
import java.util.Calendar;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class BZShareablePackage {
	static String WEB_ADDRESS = "http://app.example/incoming/smstunes";

	@Element(required=false)
	private BZObjects mObjects;
	@Element(required=false)
	private Calendar mDate;
	@Element(required=false)
	private BZCountry mCountry;
	
	/**
	 * This field is not annotated, so it is left out of the XML.
	 */
	private Context mContext;
	
	public BZShareablePackage(Context context) {
		mContext = context;
		mDate = Calendar.getInstance();
		mCountry =  new BZCountry(mContext);
	};
	
	/**
	 * Example: a local node with the code "abc" produces the upload name "abc.xml".
	 */
	public void save2HTTP() {
		DatabaseHelper database = new DatabaseHelper(mContext); 
		
		mObjects = getShareableObjects();
		if (mObjects != null) {
			mObjects.getObjects(database);
			String filename = getShareableName(database);
			filename += ".xml";
			
			save2HTTP(filename);
		}
	}
	
	public BZObjects getObjects() {
		if (mObjects == null) {
			mObjects = getShareableObjects();
		}
		return mObjects;
	}
	
	/**
	 * Loads the objects from the database without uploading them.
	 */
	public void selectObjects() {
		DatabaseHelper database = new DatabaseHelper(mContext); 
		
		getObjects();
		if (mObjects != null) {
			mObjects.getObjects(database);
		}
	}
	
	public BZByteArrayOutputStream toMemoryXML() {
		// Routes Calendar and its subclasses to CalendarTransform, so the date field is written in
		// that transform's format.
		Matcher matcher = new Matcher() {
			CalendarTransform calendarTransfrom = new CalendarTransform();
			@Override
			public Transform<?> match(Class type) throws Exception {
				if (Calendar.class.isAssignableFrom(type)) {
					return calendarTransfrom;
				} else {
					return null;
				}
			}
		};		
		
		Serializer serializer = new Persister(matcher);
		BZByteArrayOutputStream buffer = new BZByteArrayOutputStream();
		try {
			serializer.write(this, buffer);
		} catch (Exception e) {
			e.printStackTrace();
			// A null result tells save2HTTP to skip the upload.
			buffer = null;
		}
		
		return buffer;
	};
	
	private String getShareableName(DatabaseHelper database) {
		Node node = new Node();
		// The node marked as local is the one that supplies the file name.
		node.findByCondition(database, "Nodes_IsLocal = 1");
		return node.getCode();
	};
	
	private void save2HTTP(String filename) {
		BZByteArrayOutputStream stream = toMemoryXML();
		if (stream != null) {
			try {
				BZHTTP.saveAsFile(WEB_ADDRESS, filename, stream.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			};
		}
	};
	
	protected BZObjects getShareableObjects() {
		return null;
	}
}
