/*
 * Captures the device's locale and its SIM and network operator details once, at construction,
 * into optional XML elements, so that a serialized package carries where it came from.
 */
package bme.service.share;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.simpleframework.xml.Element;

public class BZCountry {
	
	@Element(required=false)
	private String mLocaleCountryName;
	@Element(required=false)
	private String mLocaleCountryCode;
	@Element(required=false)
	private String mLocaleLanguageCode;
	
	@Element(required=false)
	private String mSimOperatorName;
	@Element(required=false)
	private String mSimCountryCode;
	@Element(required=false)
	private String mNetworkOperatorName;
	@Element(required=false)
	private String mNetworkCountryCode;

	/**
	 * Each lookup that can throw is guarded on its own, so a single failure leaves only that field
	 * null while the other fields are still filled.
	 */
	public BZCountry(Context context) {
		Locale locale = Locale.getDefault();
		if (locale != null) {
			mLocaleCountryName = locale.getDisplayCountry();
			try {
				mLocaleCountryCode = locale.getISO3Country();
			} catch (Exception e) {
				// ignore
			}
			try {
				mLocaleLanguageCode = locale.getISO3Language();
			} catch (Exception e) {
				// ignore
			}
		}
		
		// The telephony service may be absent, in which case all four operator fields stay null.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			mSimOperatorName = manager.getSimOperatorName();
			try {
				mSimCountryCode = manager.getSimCountryIso();
			} catch (Exception e) {
				// ignore
			}
			try {
				mNetworkOperatorName = manager.getNetworkOperatorName();
			} catch (Exception e) {
				// ignore
			}
			try {
				mNetworkCountryCode = manager.getNetworkCountryIso();
			} catch (Exception e) {
				// ignore
			}
		}
	};
}
