/*
 * Inserts a ListViewSettings row straight into the table, then loads it with selectAsNamedObject.
 * The test checks that this load, which goes by ID and name, still fills the name and the list
 * view ID 7.
 */
package bme.database.sqlobjects;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bme.database.adapters.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ListViewSettingTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void settingLoadedByIdAndNameKeepsItsReportView() {
        // The Filters, Extras and Sortings columns get empty JSON lists or objects, so the row is
        // complete without real settings.
        ContentValues values = new ContentValues();
        values.put("ListViewSettings_Name", "My turnovers");
        values.put("ListViews_ID", 7);
        values.put("Periods_ID", 1);
        values.put("ListViewSettings_Filters", "[]");
        values.put("ListViewSettings_Extras", "{}");
        values.put("ListViewSettings_Sortings", "[]");
        DatabaseHelper helper = new DatabaseHelper(mContext);
        // insert returns the new row ID, which selectAsNamedObject then loads.
        long id = helper.getWritableDatabase().insert("ListViewSettings", null, values);

        // an editor spinner (a reminder's report setting) loads the value by its id and name only
        ListViewSetting alone = new ListViewSetting();
        alone.selectAsNamedObject(helper, id);
        assertEquals("My turnovers", alone.getName());
        // The list view ID 7 comes back from ListViews_ID, so this load also reads that column.
        assertEquals(7, alone.getListView().getID());
    }
}
