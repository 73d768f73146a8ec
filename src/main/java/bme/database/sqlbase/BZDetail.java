/*
 * A record that belongs to a master object and writes the master's ID as its foreign key.
 */
package bme.database.sqlbase;

import android.content.ContentValues;

import java.text.DecimalFormat;

public class BZDetail extends BZExchangeable {
    private BZObject mMasterObject;

    public BZObject getMasterObject() {
        return mMasterObject;
    }

    public void setMasterObject(BZObject masterObject) {
        mMasterObject = masterObject;
    }

    @Override
    protected void getContentValues(ContentValues values) {
        super.getContentValues(values);
        // The key column reuses the master's ID field name, so the link is only stored once a
        // master is set.
        if (mMasterObject != null)
            values.put(mMasterObject.getIdFieldName(), mMasterObject.getID());
    }

    @Override
    public boolean isReadOnly() {
        // Read-only status is inherited from the master.
        return mMasterObject.isReadOnly();
    }

    public String getName(BZObject masterObject, DecimalFormat decimalFormat) {
        return "";
    }

    /**
     * A hook for subclasses; it does nothing here.
     */
    public void setDefaultValuesForEmpty(BZObject masterObject) {

    }
}
