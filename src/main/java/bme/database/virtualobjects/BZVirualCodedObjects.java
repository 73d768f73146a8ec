/*
 * Base for coded-object lists built in memory: they are read-only and support quick-search
 * filtering while data loads.
 */
package bme.database.virtualobjects;

import bme.database.sqlbase.BZCodedObjects;

public class BZVirualCodedObjects extends BZCodedObjects {

    @Override
    public boolean isQuickSearchFilterOnDataLoadingSupported() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

}
