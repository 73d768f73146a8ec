/*
 * Expandable group of parser events. Its children are a ParserEvents collection, and its display
 * name puts the code in front of the name when a code is set.
 */
package bme.database.virtualparserevents;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZExpandableGroup;
import bme.database.sqlbase.BZNamedObjects;

public class ParserEventGroup extends BZExpandableGroup {
    public ParserEventGroup() {
        super("ParserEventGroup");
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
        return new ParserEvents();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.flex_item_simple;
    }

    @Override
    public String getLongName(Context context) {
        String code = getCode();
        if (code != null && !code.isEmpty())
            return code+" "+mName;
        return mName;
    }
}
