/*
 * Checks the create-shortcut flow of ExpandableReportActivity. Started with
 * ACTION_CREATE_SHORTCUT, it shows a dialog of saved views; choosing one pins a launcher shortcut
 * whose intent reopens that view. saveSetting inserts ListViewSettings rows directly, one for a
 * report list view and one that the dialog must not offer.
 */
package bme.activity.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import biz.velrilix.budgetlib.EditorRobot;
import biz.velrilix.budgetlib.ExpandableReportActivity;
import biz.velrilix.budgetlib.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bme.database.adapters.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ShortcutCreateDialogTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private long saveSetting(String name, long listViewId) {
        // a saved report view as the report screens store it
        ContentValues values = new ContentValues();
        values.put("ListViewSettings_Name", name);
        values.put("ListViews_ID", listViewId);
        values.put("Periods_ID", 1);
        values.put("ListViewSettings_Filters", "[]");
        values.put("ListViewSettings_Extras", "{}");
        values.put("ListViewSettings_Sortings", "[]");
        // insert returns the new row ID, and the shortcut's listViewSettingsID extra must equal
        // it.
        return new DatabaseHelper(mContext).getWritableDatabase().insert("ListViewSettings", null, values);
    }

    @Test
    public void launcherShortcutPinsTheCheckedReportViewAndOpensIt() throws Exception {
        // List view 7 is expected to open titled with the turnovers chart string, while the view
        // saved on 1001 must be left out of the dialog.
        long turnovers = saveSetting("My turnovers", 7);
        saveSetting("My pie", 1001);

        Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        request.setClass(mContext, ExpandableReportActivity.class);
        ExpandableReportActivity picker = EditorRobot.start(ExpandableReportActivity.class, request);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditorRobot.layout(dialog.getWindow().getDecorView());
        // only the report views are offered, not the chart ones
        assertEquals(null, EditorRobot.findText(dialog.getWindow().getDecorView(), "My pie"));
        EditorRobot.row(dialog.getWindow().getDecorView(), "My turnovers").performClick();
        // Confirming pins the shortcut and finishes the picker.
        dialog.findViewById(R.id.dialog_action).performClick();
        EditorRobot.idle(500);
        assertTrue(picker.isFinishing());

        // The pinned shortcuts are read back from the platform ShortcutManager.
        List<ShortcutInfo> pinned = mContext.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("My turnovers", pinned.get(0).getShortLabel().toString());
        Intent shortcut = pinned.get(0).getIntent();
        // The default of -1 cannot equal an inserted row ID, so a missing extra fails here.
        assertEquals(turnovers, shortcut.getLongExtra("listViewSettingsID", -1));

        // Starting the report from the pinned intent must open the saved view with its list view's
        // title.
        ExpandableReportActivity report = EditorRobot.start(ExpandableReportActivity.class, shortcut);
        assertEquals(mContext.getString(R.string.menu_charts_turnovers), report.getTitle().toString());
        assertTrue(!report.isFinishing() && report.getCurrentView() != null);
    }
}
