/*
 * Expandable group collection over Sections that turns off range selection.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableGroups;

public class ListViewSettingsGroups extends BZExpandableGroups {

    public ListViewSettingsGroups() {
        super("Sections");
    }

    @Override
    public boolean isRangeSelectionSupported() {
        return false;
    }
}
