/*
 * Base for named-object lists built in memory: it marks them read-only, allows quick-search
 * filtering during data loading and passes an optional table name on to BZNamedObjects.
 */
package bme.database.virtualobjects;

import bme.database.sqlbase.BZNamedObjects;

public class BZVirualNamedObjects extends BZNamedObjects {

    public BZVirualNamedObjects() {
        super();
    }

    public BZVirualNamedObjects(String tableName) {
        super(tableName);
    }

    @Override
    public boolean isQuickSearchFilterOnDataLoadingSupported() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

}
