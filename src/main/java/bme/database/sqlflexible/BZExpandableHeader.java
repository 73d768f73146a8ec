/*
 * A list header that can be expanded or collapsed. It keeps its expanded flag across a reload by
 * writing the flag into a map keyed by its ID before the select and reading it back afterwards. It
 * reports expansion level 0 and no sub-items of its own.
 */
package bme.database.sqlflexible;

import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZObjects;

import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IHeader;

import java.util.HashMap;
import java.util.List;

public class BZExpandableHeader extends BZCodedObject implements IExpandable, IHeader {

    /**
     * Headers start expanded unless a restore sets the flag otherwise.
     */
    private boolean mExpanded = true;

    public BZExpandableHeader() {
        super();
    }

    public BZExpandableHeader(String aCode) {
        super(aCode);
    }

    @Override
    public boolean isExpanded() {
        return mExpanded;
    }

    @Override
    public void setExpanded(boolean aExpanded) {
        mExpanded = aExpanded;
    }

    @Override
    protected void saveObjectStatesBeforeSelect(HashMap<Long, Boolean> aExpandedState) {
        aExpandedState.put(getID(), isExpanded());
    }

    @Override
    public void restoreObjectStatesAfterSelect(HashMap<Long, Boolean> aExpandedState, BZObjects aObjects) {
        Boolean state = aExpandedState.get(getID());
        // With no entry for this ID, for example an object that was not in the list when states
        // were saved, the collection's initial expanded setting is used.
        if (state == null)
            setExpanded(aObjects.getInitialExpanded());
        else
            setExpanded(state);
    }

    @Override
    public int getExpansionLevel() {
        return 0;
    }

    @Override
    public List getSubItems() {
        return null;
    }

}
