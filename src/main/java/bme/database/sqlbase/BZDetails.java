/*
 * A detail list whose items all share one master object.
 */
package bme.database.sqlbase;

public class BZDetails extends BZExchangeables{
    public void setMasterObject(BZObject masterObject) {
        for (int i=0; i<getCount(); i++) {
            ((BZDetail)getObject(i)).setMasterObject(masterObject);
        }
    }

    /**
     * Creates the given number of new items and sets their master before filling their defaults,
     * because the defaults are derived from that master.
     */
    public void addEmptyObjects(int objectsCount, BZObject masterObject) {
        for (int i=0; i<objectsCount; i++) {
            BZDetail object = (BZDetail) createObject();
            object.setMasterObject(masterObject);
            object.setDefaultValuesForEmpty(masterObject);
            if (object != null)
                mObjects.add(object);
        }
    }
}
