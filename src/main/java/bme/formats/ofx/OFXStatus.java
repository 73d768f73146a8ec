/*
 * Maps an OFX STATUS element: a required numeric CODE and a SEVERITY, set together when writing.
 */
package bme.formats.ofx;

import org.simpleframework.xml.Element;

public class OFXStatus {
	@Element(name="CODE")
	int mCode;
			
	@Element(name="SEVERITY")
	String mSeverity;
	
	public OFXStatus() {
		
	}
	public OFXStatus(int code, String severity) {
		this.mCode = code;
		this.mSeverity = severity;
	}
}
