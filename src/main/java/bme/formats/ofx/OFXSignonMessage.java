/*
 * Maps the OFX signon message, whose required SONRS element holds the signon response built for
 * writing.
 */
package bme.formats.ofx;

import org.simpleframework.xml.Element;

public class OFXSignonMessage {
	
	@Element(name="SONRS")
	OFXSignonResponse mSignonResponse;
	
	public OFXSignonMessage() {
		
	}
	
	public OFXSignonMessage(int code, String severity, String language) {
		this.mSignonResponse = new OFXSignonResponse(code, severity, language);
	}
}
