/*
 * Walks every entry of the dashboard's directories popup and checks what each one starts. Each
 * entry must start RangedReferenceActivity with a "className" extra naming the expected list
 * class. That activity is then launched from the captured intent and checked for its title and
 * content: either a given seeded row, or no rows at all. The nodes entry on the exchange menu is
 * checked the same way at the end.
 */
package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bme.database.contentobjects.ShortMessages;
import bme.database.sqlexchange.Nodes;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.ExchangeRatesSources;
import bme.database.sqlobjects.Locations;
import bme.database.sqlobjects.PermanentTypes;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.Reminders;
import bme.database.sqlobjects.SMSTunes;
import bme.database.sqlobjects.Units;
import bme.database.sqlobjectsgroups.AccountGroups;
import bme.database.sqlobjectsgroups.AppNotificationDays;
import bme.database.sqlobjectsgroups.BudgetGroups;
import bme.database.sqlobjectsgroups.ConnectedTransactionDays;
import bme.database.sqlobjectsgroups.EventDays;
import bme.database.sqlobjectsgroups.ListViewSettingsGroups;

@RunWith(RobolectricTestRunner.class)
public class RangedReferenceActivityTest {

    /** Opens the list the entry starts and checks its class, its title and a row it shows. */
    private void check(BudgetActivity budget, Intent started, int entry, Class<?> list, String seedRow) throws Exception {
        String title = budget.getString(entry);
        // A null intent means the menu click started nothing. The entry's title is used as the
        // failure message.
        assertNotNull(title, started);
        assertEquals(title, RangedReferenceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(title, list.getName(), started.getStringExtra("className"));

        RangedReferenceActivity screen = EditorRobot.start(RangedReferenceActivity.class, started);
        // the screen is titled as the menu entry that opened it
        assertEquals(title, screen.getTitle().toString());
        RecyclerView rows = EditorRobot.list(screen);
        // A null seedRow stands for a list that is expected to be empty on a fresh database.
        if (seedRow != null) {
            assertNotNull(title + ": " + seedRow, EditorRobot.findText(rows, seedRow));
        } else {
            assertEquals(title, 0, rows.getAdapter().getItemCount());
        }
    }

    @Test
    public void everyDirectoryOpensItsListWithTheSeedRows() throws Exception {
        BudgetActivity budget = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        EditorRobot.idle(300);
        // Each call removes one intent from the shadow's queue. Draining it here ensures that the
        // intent read after each menu click is the one that click started.
        while (shadowOf(budget).getNextStartedActivity() != null) {
            // the first-run welcome is not looked at here
        }
        // Each row holds the menu title resource, the list class the started intent must name, and
        // a row text expected in the list, or null when the list must be empty.
        Object[][] entries = {
                {R.string.bz_budget_types, BudgetTypes.class, "Family"},
                {R.string.bz_budgets, BudgetGroups.class, "Family"},
                {R.string.bz_accounts, AccountGroups.class, "Main budget"},
                {R.string.bz_contractors, Contractors.class, "No contractor"},
                {R.string.bz_budget_items, BudgetItems.class, "Salary"},
                {R.string.bz_projects, Projects.class, "No project"},
                {R.string.bz_units, Units.class, "No member"},
                {R.string.bz_locations, Locations.class, "None"},
                {R.string.bz_permanent_types, PermanentTypes.class, "Every month"},
                {R.string.bz_connected_transactions, ConnectedTransactionDays.class, null},
                {R.string.bz_currencies, Currencies.class, "USD, US Dollar"},
                {R.string.bz_exchange_rates_sources, ExchangeRatesSources.class, "European Central Bank"},
                {R.string.bz_sms_tunes, SMSTunes.class, "None"},
                {R.string.bz_sms_messages, ShortMessages.class, null},
                {R.string.bz_app_notifications, AppNotificationDays.class, null},
                {R.string.bz_listviewsettings, ListViewSettingsGroups.class, null},
                {R.string.bz_reminders, Reminders.class, null},
                {R.string.bz_events, EventDays.class, null},
        };
        for (Object[] entry : entries) {
            shadowOf(budget).clickMenuItem(R.string.menu_directories);
            EditorRobot.idle(300);
            // The directories menu shows as a popup, taken as the application's most recent one.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            RecyclerView menu = EditorRobot.find(popup.getContentView(), RecyclerView.class);
            // The menu's RecyclerView is laid out so its rows exist as views and can be found by
            // their text.
            EditorRobot.layout(menu);
            EditorRobot.row(menu, budget.getString((Integer) entry[0])).performClick();
            EditorRobot.idle(300);
            check(budget, shadowOf(budget).getNextStartedActivity(), (Integer) entry[0], (Class<?>) entry[1], (String) entry[2]);
            // The popup is dismissed before the next entry reopens the menu.
            popup.dismiss();
        }

        // the devices list is on the exchange menu; the device's own node is not listed
        shadowOf(budget).clickMenuItem(R.string.bz_nodes);
        check(budget, shadowOf(budget).getNextStartedActivity(), R.string.bz_nodes, Nodes.class, null);
        // Clicking nodes must start just the one activity checked above.
        assertNull(shadowOf(budget).getNextStartedActivity());
    }
}
