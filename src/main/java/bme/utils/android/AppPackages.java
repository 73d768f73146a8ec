/*
 * Keeps a list of installed applications sorted by display label, plus a map from each package
 * name to its position in that list. Either loadPackages overload fills the list and then calls
 * preparePackages, which sorts the list and rebuilds the map. Because of this, a position returned
 * by getId matches the index used by getName(int) and getPackages. A load call must come first:
 * until then the list is null, while getId simply returns -1 from the empty map.
 */
package bme.utils.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppPackages {
	
	private PackageManager mPackageManager;
	private List<ApplicationInfo> mPackages;
	private HashMap<String, Integer> mPackageIDs;

	public AppPackages(Context context){
        mPackageManager = context.getPackageManager();
        mPackageIDs = new HashMap<>();
	}

	/**
	 * Takes comma-separated package names. A name the package manager doesn't know is skipped
	 * after printing its stack trace, so the list can be shorter than the input. Names are not
	 * trimmed, so "a, b" looks up " b". A name given twice is added twice, and the map keeps the
	 * later index.
	 */
	public void loadPackages(String packages){
		if(mPackages == null){
			mPackages = new ArrayList<>();
		}
		else{
			mPackages.clear();
		}

		String[] lstPackages = packages.split(",");
		for (String package1 : lstPackages) {
			try {
				ApplicationInfo pckApp = mPackageManager.getApplicationInfo(package1, 0);
				mPackages.add(pckApp);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        }
		preparePackages();
	}

    public void loadPackages(){
	    // Replaces the list with every installed application, so a list built by the other
	    // overload is dropped rather than cleared.
	    mPackages = mPackageManager.getInstalledApplications(0);
		preparePackages();
	}

	private void preparePackages(){
        // Labels are reloaded on every comparison and compared with String.compareTo, so the order
        // is case-sensitive.
        Collections.sort(mPackages, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo p1, ApplicationInfo p2) {
                return p1.loadLabel(mPackageManager).toString().compareTo(p2.loadLabel(mPackageManager).toString());
            }
        });

        // The map is rebuilt after sorting so each value is the entry's index in the sorted list;
        // for example, labels "Maps" and "Calc" give Calc=0 and Maps=1.
        mPackageIDs.clear();
        int index=0;
        for (ApplicationInfo package1 : mPackages) {
            mPackageIDs.put(package1.packageName, index++);
        }
    }

	public HashMap<String, Integer> getPackageIds() {
		return mPackageIDs;
	}

	public List<ApplicationInfo> getPackages(){
		return mPackages;
	}

	public int getId(String packageName){
	    Integer index = mPackageIDs.get(packageName);
		if (index == null){
		    return -1;
        }
        return index;
	}

	public String getName(ApplicationInfo package1){
		return package1.loadLabel(mPackageManager).toString();
	}

	public String getName(int i){
		return getName(mPackages.get(i));
	}

	public int size(){
		return mPackages.size();
	}
	
	/**
	 * Returns false, leaving the view unchanged, when the package isn't installed.
	 */
	public boolean setupIcon(ImageView view, String packageName){
		try {
			view.setImageDrawable(mPackageManager.getApplicationIcon(packageName));
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
}
