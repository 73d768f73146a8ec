/*
 * A named object shared as the base type for parser events.
 */
package bme.database.virtualparserevents;

import bme.database.sqlbase.BZNamedObject;

public class BaseParserEvent extends BZNamedObject{
	public BaseParserEvent() {
		super();
	}

	public BaseParserEvent(String name) {
		super(name);
	}

}
