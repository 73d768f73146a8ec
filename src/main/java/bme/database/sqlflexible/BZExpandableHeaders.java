/*
 * A collection of coded objects that remembers which items were expanded. Before a select it
 * writes expanded flags into its own map, and after each object is loaded it applies the stored
 * flag again. Sections are skipped, tree objects are always included, and other objects are
 * included only when they have no expandable parent. It also reports whether any header with
 * children is expanded or collapsed, and the collapsed check descends into nested header
 * collections.
 */
package bme.database.sqlflexible;

import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZTreeObject;

import java.util.HashMap;

public class BZExpandableHeaders extends BZCodedObjects {

    /**
     * Keyed by object ID and kept for the life of this collection, so flags saved before one
     * select are still there when its objects are restored.
     */
    private HashMap<Long, Boolean> mExpandedState = new HashMap<Long, Boolean>();

    public BZExpandableHeaders() {
        super();
    }

    public BZExpandableHeaders(String aSQLWhereClause) {
        super(aSQLWhereClause);
    }

    @Override
    protected void saveObjectsExpandedMode(HashMap<Long, Boolean> aExpandedState) {
        for (BZObject obj : mObjects)
            if (!BZSection.class.isAssignableFrom(obj.getClass()))
                if (BZTreeObject.class.isAssignableFrom(obj.getClass()))
                    obj.saveObjectStatesBeforeSelect(aExpandedState);
                else if (obj.getExpandableParent() == null)
                    obj.saveObjectStatesBeforeSelect(aExpandedState);
    }

    @Override
    protected void saveObjectsStatesBeforeSelect() {
        saveObjectsExpandedMode(mExpandedState);
    }

    @Override
    protected void restoreObjectsExpandedMode(BZObject obj, HashMap<Long, Boolean> aExpandedState, BZObjects aObjects) {
        if (!BZSection.class.isAssignableFrom(obj.getClass()))
            if (BZTreeObject.class.isAssignableFrom(obj.getClass()))
                obj.restoreObjectStatesAfterSelect(aExpandedState, aObjects);
            else if (obj.getExpandableParent() == null)
                obj.restoreObjectStatesAfterSelect(aExpandedState, aObjects);
    }

    @Override
    protected void restoreObjectStatesAfterSelect(BZObject obj) {
        super.restoreObjectStatesAfterSelect(obj);
        // The base restore runs first, and then the expanded flag is applied. This collection is
        // passed as the source of the initial expanded default for IDs missing from the map.
        restoreObjectsExpandedMode(obj, mExpandedState, this);
    }

    /**
     * Stops at the first header that has expandable children and is expanded. Headers without
     * children never count, so an empty collection or one made only of leaf headers gives false.
     */
    public boolean isAnyExpanded() {
        boolean result = false;
        for (BZObject o : mObjects)
            if (BZExpandableHeader.class.isAssignableFrom(o.getClass())) {
                BZExpandableHeader d = (BZExpandableHeader) o;
                if ((d.getExpandableChildrenCount() > 0) && d.isExpanded()){
                    result = true;
                    break;
                }
            }
        return result;
    }

    public boolean isAnyCollapsed() {
        boolean result = false;
        for (BZObject o : mObjects)
            if (BZExpandableHeader.class.isAssignableFrom(o.getClass())) {
                BZExpandableHeader d = (BZExpandableHeader) o;
                if (d.getExpandableChildrenCount() > 0) {
                    // A collapsed header with children settles the answer at once. An expanded one
                    // is searched further only when it is an expandable item whose children form
                    // another header collection. A collapsed header found anywhere down that chain
                    // gives true.
                    if (!d.isExpanded()){
                        result = true;
                        break;
                    } else
                    if (BZExpandableItem.class.isAssignableFrom(o.getClass())) {
                        BZExpandableItem ei = (BZExpandableItem) d;
                        if (BZExpandableHeaders.class.isAssignableFrom(ei.getChildren().getClass())){
                            BZExpandableHeaders eis = (BZExpandableHeaders) ei.getChildren();
                            // The nested answer overwrites result. A false here lets the loop go
                            // on to later headers, so one expanded branch does not hide a
                            // collapsed sibling.
                            result = eis.isAnyCollapsed();
                            if (result)
                                break;
                        }
                    }
                }
            }
        return result;
    }

}
