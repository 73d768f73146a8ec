/*
 * Groups shareable SMS tunes under a single country code. Once each child tune is synchronized
 * with the local database, it is sorted into new, updated or already present.
 */
package bme.service.share;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.SMSTunes;

import java.util.Locale;

public class CountrySMSTune extends BZExpandableItem<ShareableSMSTunes> {
	
	private String mCountryCode;
	
	public CountrySMSTune(String countryCode) {
		super();
		
		mCountryCode = countryCode;
		
		// Country specific formatting for the name
		Locale locale = new Locale("", mCountryCode);
		// An empty language means only the country part is shown, in the default locale's
		// language; for example, the code "DE" shows as "Germany" under an English locale.
		mName = locale.getDisplayCountry();
	};
	
	public String getCountryCode() {
		return mCountryCode;
	}
	
	/**
	 * Returns null, because children are added directly with add rather than queried.
	 */
	@Override
	protected String getChildrenCondition(BZExpandableItems parent, String condition) {
		// for this class implementation this function is not used
		return null;
	};
	
	@Override
	protected ShareableSMSTunes instaniateChildren() {
		return new ShareableSMSTunes();
	};
	
	public void synchronize(ShareablePackageSMSTunes shareablePackage, DatabaseHelper database, SMSTunes SMSTunes, 
			CountrySMSTune updated, CountrySMSTune news, CountrySMSTune existing) {
		ShareableSMSTunes tunes = getChildren();
		
		if (tunes != null) {
			for (BZObject object: tunes.getObjects()) {
				ShareableSMSTune tune = (ShareableSMSTune) object;
				tune.synchronize(shareablePackage, database, SMSTunes);
				
				// A tune with no local match after synchronizing counts as new; otherwise
				// isUpdated decides between updated and existing.
				if (tune.getLocalSMSTune() == null) {
					news.add(tune);
				} else {
					if (tune.isUpdated()) {
						updated.add(tune);
					} else {
						existing.add(tune);
					};
				}
			}
		}
	};
	
	public void prepareForBackup(boolean checkedNodes) {
		ShareableSMSTunes tunes = getChildren();
		
		if (tunes != null) {
			tunes.prepareForBackup(checkedNodes);
		}
	};
}
