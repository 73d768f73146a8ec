/*
 * Holds a delete outcome: success flag, affected row count, IDs.
 */
package bme.database.sqlbase;

public class BZDeleteResult {
    public boolean mResult = false;
    public long mRowsAffected = 0;
    public String[] mIds;
}
