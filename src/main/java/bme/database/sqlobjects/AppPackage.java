/*
 * A single named row of the read-only AppPackages table, holding a package name that notifications
 * reference; both constructors bind it to that table.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;

public class AppPackage extends BZNamedObject {

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public  AppPackage(){
        super();
        setTableName("AppPackages");
    }

    public  AppPackage(String name){
        super(name);
        setTableName("AppPackages");
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_app_package;
    }
}
