package bme.database.sqlbase;

public class BZExpandableReferenceGroups extends BZExpandableGroups {

    public BZExpandableReferenceGroups(String tableName) {
        super(tableName);
    }

    /**
     * Always lists every row instead of a period range.
     */
    public boolean isRangeSelectionSupported(){
        // В некоторых таблицах по ссылкам надо показывать только все, а не только за период.
        return false;
    }

    /**
     * Sections are allowed whatever the sort fields are.
     */
    public boolean isSectionsSupportedForFlexAdapter(String sortFields){
        return true;
    }


}
