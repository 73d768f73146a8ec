/*
 * Maps the SONRS signon response, with status, server date and language all required. The writing
 * constructor stamps the server date with the current time.
 */
package bme.formats.ofx;

import java.util.Date;

import org.simpleframework.xml.Element;

public class OFXSignonResponse {

	@Element(name="STATUS")
	OFXStatus mStatus;
	
	@Element(name="DTSERVER")
	Date mServerDate;
	
	@Element(name="LANGUAGE")
	String mLanguage;
	
	public OFXSignonResponse() {
	}
	
	public OFXSignonResponse(int code, String severity, String language) {
		this.mStatus = new OFXStatus(code, severity);
		this.mServerDate = new Date();
		this.mLanguage = language;
	}
}
