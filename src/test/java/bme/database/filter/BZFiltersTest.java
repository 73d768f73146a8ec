package bme.database.filter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Parcel;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Contractors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 5 and 6: the filters of a list (filter chips, quick search on the name) become the WHERE
 * text its query runs with.
 */
@RunWith(RobolectricTestRunner.class)
public class BZFiltersTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final DatabaseHelper mHelper = new DatabaseHelper(mContext);

    private BZFilters contractorFilters() {
        return new BZFilters(mContext, new Contractor(), new Contractors(), null);
    }

    private int count(BZFilters filters) {
        return new Contractors().getObjects(mHelper, filters.getConditions(mContext, true)).size();
    }

    @Test
    public void namesWithQuotesAreFoundByLikeAndByEqual() {
        Contractor contractor = new Contractor();
        contractor.setName("Joe's \"Diner\"");
        // the list shows the contractors of a budget type
        ((BZObject) contractor.getFieldValue("mBudgetType")).setID(1);
        contractor.save(mHelper);

        // what the quick search sets: the lower-cased text, case variants joined by LIKE
        BZFilters filters = contractorFilters();
        filters.setFieldValueAndActivate("mName", "joe's \"diner");
        assertEquals(1, count(filters));

        filters.getFilter("mName").setCondition(BZConditions.EQUAL);
        filters.getFilter("mName").setValue("Joe's \"Diner\"");
        assertEquals(1, count(filters));
    }

    @Test
    public void parentNotInKeepsTheOtherConditions() {
        // a long press on the parent chip turns IN into NOT IN; rows without a parent then match
        // that filter, but still only together with the others
        BZFilters filters = contractorFilters();
        filters.setFieldValueAndActivate("mName", "no such contractor");
        Contractor parent = new Contractor();
        parent.setID(1);
        filters.addFilter("mParent", true, BZConditions.NOT_IN, parent);
        assertEquals(0, count(filters));
    }

    @Test
    public void aFilterWithoutValueKeepsTheNextOnesThroughAParcel() {
        // filters go to the next screen as a parcel; a default value may hold nothing
        BZFilters filters = contractorFilters();
        filters.addDefaultValue("selectedID", null);
        filters.addDefaultValue("mName", "Joe");
        Parcel parcel = Parcel.obtain();
        filters.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BZFilters copy = BZFilters.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("Joe", copy.getDefaultValue("mName").getValue());
    }
}
