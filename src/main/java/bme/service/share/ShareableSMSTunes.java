/*
 * Holds ShareableSMSTune items in memory and writes them to XML with the Simple framework. Batch
 * helpers set the extern flag, or run backup preparation on every item or only on checked ones.
 */
package bme.service.share;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.SMSTunes;
import bme.database.xmlbase.CalendarTransform;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class ShareableSMSTunes extends SMSTunes {
	
	//Используем списки --------------------------------------------------------------
	@Override
	public List<BZObject> getSimpleObjects(DatabaseHelper databaseHelper,
			BZEditable filterObject, String queryName, String conditionSQLWhere) {
		// Ignores all arguments and returns the list it already holds, so loading through this
		// collection does not query the database.
		return mObjects;
	}
	//-----------------------------------------------------------------------------

	//Сохранение в xml файл.
	public void saveToXMLFile(File path, String filename){
		//форматы даты и т.д. в стандартном формате, удобном для чтения вручную.
		Matcher matcher = new Matcher() {
			
			@SuppressWarnings("rawtypes")
			@Override
			public Transform<?> match(Class type) throws Exception {
				// Calendar fields use CalendarTransform; returning null leaves every other type to
				// the framework's default conversion.
				if (type == Calendar.class){
					return new CalendarTransform();
				}
				return null;
			}
		};
			
		Serializer serializer = new Persister(matcher);
		try {
			serializer.write(this, new File(path, filename));
		} catch (Exception e) {
			// Write failures are only printed, so the caller gets no signal.
			e.printStackTrace();
		} 
	}

	public void setExtern(boolean isExtern) {
		for(BZObject object: mObjects){
			((ShareableSMSTune)object).setExtern(isExtern);
		}
	}
	
	public void prepareForBackup(boolean checkedOnly){
		for(BZObject object:getObjects()){
			ShareableSMSTune tune = (ShareableSMSTune)object; 
			if (checkedOnly){
				if (tune.getChecked()){
					tune.prepareForBackup();
				}
			}
			else {
				tune.prepareForBackup();
			}
		}
	}

}
