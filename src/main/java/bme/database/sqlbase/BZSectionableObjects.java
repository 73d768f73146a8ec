/*
 * Builds lists of sectionable objects and inserts a BZSection header into the list being built the
 * first time each positive section id appears. mSections remembers the ids that already have a
 * header during one load. It is cleared in beforeGetObjectsFromResultSet, so each reload starts
 * with no headers emitted. addSection receives each object together with the list under
 * construction.
 */
package bme.database.sqlbase;

import android.content.Context;

import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZSectionableObjectIndexes;
import bme.database.sqlflexible.BZSection;

import java.util.ArrayList;

public class BZSectionableObjects extends BZIconObjects {
    /**
     * Holds the section ids already given a header in the current load. Because it is an
     * ArrayList, contains is a linear scan.
     */
    private ArrayList<Long> mSections;

    public BZSectionableObjects() {
        super();

        mSections = new ArrayList<Long>();
    }

    public BZSectionableObjects(String tableName) {
        super(tableName);

        mSections = new ArrayList<Long>();
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new BZSectionableObjectIndexes();
    }

    @Override
    protected void beforeGetObjectsFromResultSet() {
        super.beforeGetObjectsFromResultSet();

        // Without this clear, a second load would find every id already recorded and would emit no
        // headers.
        mSections.clear();
    }

    @Override
    protected void addSection(final Context context, final ArrayList<BZObject> objectsList, final BZObject object) {
        BZSectionableObject sectionableObject = (BZSectionableObject) object;
        long sectionId = sectionableObject.getSectionId();

        // An id of 0 or below means no section and gets no header. For objects arriving with
        // sections 5, 5, 7, 5, headers appear before the first 5 and before the 7 only, so the
        // grouping matches only when rows come ordered by section.
        if ((sectionId > 0) && !mSections.contains(sectionId)) {
            BZSection section = new BZSection();

            section.setName(sectionableObject.getSectionName(context));
            section.setID(sectionableObject.getSectionId());
            section.setIconColor(sectionableObject.getSectionColor());

            // The header goes at the current end of objectsList.
            objectsList.add(section);

            mSections.add(sectionId);
        }
    }
}
