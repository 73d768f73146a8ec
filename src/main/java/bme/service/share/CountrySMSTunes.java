/*
 * Holds a list of per-country tune groups built from a shared SMS tunes document, which can be
 * read from a web address, a file or a raw resource. convertToCountrySMSTunes spreads each tune
 * over every country it names, and convertToShareableSMSTunes folds the groups back into one
 * collection. synchronize compares every group with the local database and splits the results into
 * updated, new and existing lists, each again grouped by country. The class also fills the
 * empty-list views with chips for opening settings, retrying the load and emailing the developers.
 */
package bme.service.share;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.SettingsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.SMSTunes;
import bme.database.xmlbase.CalendarTransform;
import bme.ui.chipgroup.ActionChip;
import bme.ui.menu.MenuHelp;
import bme.utils.android.BZTheme;
import bme.utils.io.BZHTTP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class CountrySMSTunes extends BZExpandableItems {
	
	/**
	 * Set through setCountrySMSTunesListener; the retry chip does nothing while this is null.
	 */
	private CountrySMSTunesListener mCountrySMSTunesListener;
	
	public static String SHAREABLE_FILENAME = "smstunes.xml";
	public static String SHAREABLE_SHARE_ADDRESS = "http://app.example/share";
	
	/**
	 * Returns the in-memory list, since the groups are built by convertToCountrySMSTunes rather
	 * than queried.
	 */
	@Override
	public List<BZObject> getSimpleObjects(DatabaseHelper database, BZEditable filterObject, String queryName, String condition) {
		// for this class implementation no separation between the requests for simple objects and expandable
		return mObjects;
	};
	
	private static ShareableSMSTunes loadSMSTunesFromWebAddress(String web_address, String uuid) {
		ShareableSMSTunes shareable_tunes = null;
		
		ByteArrayOutputStream stream = null;
		try {
			// A failed load leaves stream null, and the method then returns null instead of
			// throwing.
			stream = BZHTTP.load(web_address, uuid);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (stream != null) {
			ByteArrayInputStream buffer = new ByteArrayInputStream(stream.toByteArray());
			// Only the exact Calendar class gets CalendarTransform here, unlike the assignable
			// check used when writing a package.
			Matcher matcher = new Matcher() {
				@Override
				public Transform<?> match(Class type) throws Exception {
					if (type == Calendar.class) {
						return new CalendarTransform(); 
					} else {
						return null;
					}
				}
			};
			
			Persister persister = new Persister(matcher);
			try {
				// The false argument turns off strict mode, so XML elements with no matching field
				// are ignored instead of failing the read.
				shareable_tunes = persister.read(ShareableSMSTunes.class, buffer, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		return shareable_tunes;
	};
	
	public static ShareableSMSTunes loadSMSTunesFromFile(File dir, String filename) {
		File file = new File(dir, filename);
		ShareableSMSTunes shareable_tunes = null;
		
		// A missing file yields null without any attempt to read it.
		if (file.exists()) {
			Matcher matcher = new Matcher() {
				@Override
				public Transform<?> match(Class type) throws Exception {
					if (type == Calendar.class) {
						return new CalendarTransform(); 
					} else {
						return null;
					}
				}
			};
			
			Persister persister = new Persister(matcher);
			try {
				shareable_tunes = persister.read(ShareableSMSTunes.class, file, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		return shareable_tunes;
	};
	
	public static ShareableSMSTunes loadFromRawResource(Context context, int id) {
		ShareableSMSTunes shareable_tunes = null;
		
		InputStream stream = null;
		Resources resources = context.getResources(); 
		stream = resources.openRawResource(id);
		
		if (stream != null) {
			Matcher matcher = new Matcher() {
				@Override
				public Transform<?> match(Class type) throws Exception {
					if (type == Calendar.class) {
						return new CalendarTransform(); 
					} else {
						return null;
					}
				}
			};
			
			Persister persister = new Persister(matcher);
			try {
				shareable_tunes = persister.read(ShareableSMSTunes.class, stream, false);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The resource stream is closed whether or not parsing succeeds.
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		return shareable_tunes;
	};
	
	public static CountrySMSTunes loadFromWebAddress(String web_address, String uuid) {
		return convertToCountrySMSTunes(loadSMSTunesFromWebAddress(web_address, uuid));
	};
	
	public static CountrySMSTunes loadFromFile(File dir, String filename) {
		return convertToCountrySMSTunes(loadSMSTunesFromFile(dir, filename));
	};
	
	/**
	 * A null input gives an empty result. Example: a tune listing "US" and "CA" is added to two
	 * groups. The first new group gets ID 1000000, because the count is taken before it is added,
	 * and the next gets 1000001.
	 */
	public static CountrySMSTunes convertToCountrySMSTunes(ShareableSMSTunes tunes) {
		CountrySMSTunes result = new CountrySMSTunes();
		
		if (tunes != null) {
			for (BZObject object: tunes.getObjects()) {
				ShareableSMSTune tune = (ShareableSMSTune) object;
				ArrayList<String> country_codes = tune.getCountryCodes();
				
				if (country_codes != null) {
					for (String country_code: country_codes) {
						CountrySMSTune country_tune = result.getObjectByCountryCode(country_code);
						
						if (country_tune == null) {
							country_tune = new CountrySMSTune(country_code);
							country_tune.setID(result.getCount() + 1000000);
							result.add(country_tune);
						}
						
						country_tune.add(tune);
					};
				};
			};
		}
		
		return result;
	};
	
	/**
	 * With checkedNodes set, groups go through addUniqueAndChecked, after prepareForBackup when
	 * fillNames is also set; otherwise they go through addUnique. fillNames has no effect without
	 * checkedNodes.
	 */
	public ShareableSMSTunes convertToShareableSMSTunes(boolean checkedNodes, boolean fillNames) {
		ShareableSMSTunes result = new ShareableSMSTunes();
		
		for (BZObject object: getObjects()) {
			CountrySMSTune tune = (CountrySMSTune) object;
			if (checkedNodes) {
				if (fillNames) {
					tune.prepareForBackup(checkedNodes);
				}
				result.addUniqueAndChecked(tune.getChildren());
			} else {			
				result.addUnique(tune.getChildren());
			}
		}
		
		return result;
	};
	
	/**
	 * Scans the groups in order and returns the first whose code equals countryCode exactly, or
	 * null; the comparison is case-sensitive.
	 */
	public CountrySMSTune getObjectByCountryCode(String countryCode) {
		CountrySMSTune object = null;
		
		for (BZObject tune_object: getObjects()) {
			CountrySMSTune tune = (CountrySMSTune) tune_object;
			if (tune.getCountryCode().equals(countryCode)) {
				object = tune;
				break;
			}
		};
		
		return object;
	};
	
	/**
	 * Loads the local shareable package once and shares it, together with one DatabaseHelper and
	 * one SMSTunes, across all groups. For each group, three fresh groups with the same code
	 * collect the sorted tunes, and only the non-empty ones are added to the output lists.
	 */
	public void synchronize(Context context, CountrySMSTunes updated, CountrySMSTunes news, CountrySMSTunes existing) {
		ShareablePackageSMSTunes shareable_package = new ShareablePackageSMSTunes(context);
		shareable_package.selectObjects();
		
		DatabaseHelper database = new DatabaseHelper(context);
		SMSTunes SMSTunes = new SMSTunes();
		
		for (BZObject tune_object: getObjects()) {
			CountrySMSTune tune = (CountrySMSTune) tune_object;

			CountrySMSTune update = new CountrySMSTune(tune.getCountryCode());
			CountrySMSTune news2 = new CountrySMSTune(tune.getCountryCode());
			CountrySMSTune existing2 = new CountrySMSTune(tune.getCountryCode());
			
			tune.synchronize(shareable_package, database, SMSTunes, update, news2, existing2);
			
			if (update.getChildren().getCount() > 0) {
				updated.add(update);
				// The ID is set after adding, so the first group in each output list gets 1000001
				// and the second gets 1000002.
				update.setID(updated.getCount()+1000000);
			}
			
			if (news2.getChildren().getCount() > 0) {
				news.add(news2);
				news2.setID(news.getCount()+1000000);
			}
			
			if (existing2.getChildren().getCount() > 0) {
				existing.add(existing2);
				existing2.setID(existing.getCount()+1000000);
			}
		};
	};
	
	/**
	 * Saves the checked tunes of every group with one shared DatabaseHelper.
	 */
	public void saveChecked(Context context) {
		DatabaseHelper database = new DatabaseHelper(context);
		for (BZObject object: getObjects()) {
			((CountrySMSTune) object).getChildren().saveChecked(database);
		}
	};
	
	public void setCountrySMSTunesListener(CountrySMSTunesListener listener) {
		mCountrySMSTunesListener = listener;
	};

	@Override
	public boolean setupEmptyView(final Context context, View emptyView) {
		// The settings chip opens SettingsActivity with the title and preferences screen passed as
		// extras.
		ActionChip settings = (ActionChip) emptyView.findViewById(R.id.action_settings);
		settings.setChipIconResource(BZTheme.getResourceId(context, 
				R.attr.ic_action_action_settings, R.drawable.ic_action_action_settings));
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, SettingsActivity.class);
				intent.putExtra("titleId", 
						R.string.widget_settings);
				intent.putExtra("preferencesResourceId", 
						R.xml.preferences_main_notification_rules_exchange);
				context.startActivity(intent);
			}
		});
		
		ActionChip retry = (ActionChip) emptyView.findViewById(R.id.action_retry_again);
		retry.setChipIconResource(BZTheme.getResourceId(context, 
				R.attr.ic_action_action_get_app, R.drawable.ic_action_action_get_app));
		// Retrying is left to the listener, so the owner of this list decides how to reload it.
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCountrySMSTunesListener != null) {
					mCountrySMSTunesListener.onActionRetryContent();
				}
			}
		});
		
		return true;
	}
	
	@Override
	public void setupEmptyFilterView(final Context context, View emptyView) {
		ActionChip create = (ActionChip) emptyView.findViewById(R.id.action_developer_send);
		create.setChipIconResource(BZTheme.getResourceId(context, 
				R.attr.ic_action_content_create, R.drawable.ic_action_content_create));
		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The two line breaks leave empty lines above the quoted request text in the email
				// body.
				String separator = System.getProperty("line.separator");
				String message = separator + separator +
						"> " +
						context.getString(R.string.content_dialog_import_sms_tunes_request);
				MenuHelp.createEmailToDeveloper(context, R.string.menu_contacts_developers_send, message);
			}
		});
	};
	
	/**
	 * Implemented by whatever should reload the list when the retry chip is tapped.
	 */
	public interface CountrySMSTunesListener {
		public void onActionRetryContent();
	};

	@Override
	public int getEmptyFilterResourceId() {
		return R.layout.flex_empty_filter_view_countrysmstune;
	}
	
	@Override
	public int getEmptyResourceId() {
		return R.layout.flex_empty_view_countrysmstune;
	}
}
