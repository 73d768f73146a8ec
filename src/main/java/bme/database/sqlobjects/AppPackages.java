/*
 * A read-only list of the AppPackages rows, titled with its own string resource; the constructor
 * sets the table name.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObjects;

public class AppPackages extends BZNamedObjects {

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public AppPackages() {
        super();
        setTableName("AppPackages");
    }

    @Override
    public int getTitleId() {
        return R.string.bz_app_packages;
    }
}
