/*
 * Holds the source text from which a parsed value was matched.
 */
package bme.formats.csv;

public class BZMatchedItem {
	private String mSource;
	
	public BZMatchedItem(String source){
		mSource = source;
	}

	public String getSource() {
		return mSource;
	}

	public void setSource(String mSource) {
		this.mSource = mSource;
	}
	
}
