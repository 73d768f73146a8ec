/*
 * Root of the index hierarchy: an initialized flag, false until setInitialized changes it.
 */
package bme.database.cursor;

public class BZCursorColumnsIndexes {
	
	protected boolean mInitialized = false;

	public void setInitialized(boolean initialized) {
		mInitialized = initialized;
	}
	
	public boolean getInitialized() {
		return mInitialized;
	}

}
