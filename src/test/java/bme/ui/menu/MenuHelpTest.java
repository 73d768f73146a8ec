/*
 * Tests the dashboard's help menu items and the extra page it shows when no account is open. Both
 * tests start the dashboard through Launcher.start. The click helper taps a menu item, idles the
 * main looper and takes the next started activity. That call removes the intent from the shadow's
 * queue, so each click reads only its own intent. The second test archives every account before
 * the dashboard starts, then taps each button on the getting-started page and checks the intent it
 * starts.
 */
package bme.ui.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.Launcher;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;
import biz.velrilix.budgetlib.SettingsActivity;
import biz.velrilix.budgetlib.WelcomeActivity;

import bme.activity.dialogs.BaseBottomSheetDialog;
import bme.activity.views.GettingStartedView;
import bme.database.sqlobjectsgroups.BudgetGroups;
import bme.ui.help.HelpContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 26: the help submenu and the getting-started page of the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuHelpTest {

    @Test
    public void helpItemsOpenTheirScreensAndPages() throws Exception {
        Activity dashboard = Launcher.start();

        assertEquals(WelcomeActivity.class.getName(), click(dashboard, R.string.context_menu_getting_started).getComponent().getClassName());
        // Manual and support items start intents whose data is the link held in the matching
        // string resource.
        assertEquals(dashboard.getString(R.string.helplink_manual), click(dashboard, R.string.context_menu_manual).getDataString());
        assertEquals(dashboard.getString(R.string.helplink_qa), click(dashboard, R.string.context_menu_support).getDataString());
        // The started intent carries the actual mail intent in its EXTRA_INTENT extra.
        Intent mail = click(dashboard, R.string.menu_contacts_developers_question).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Exactly one recipient, the developer address.
        assertArrayEquals(new String[] {HelpContacts.DEVELOPER_EMAIL}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // What's new opens a bottom sheet dialog, not an activity, so the menu is clicked directly
        // and the latest dialog is checked instead.
        shadowOf(dashboard).clickMenuItem(R.string.context_menu_whats_new);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BaseBottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gettingStartedPageShowsWhenNoAccountIsOpen() throws Exception {
        // With null selection, the update through the content provider sets Accounts_Archived to 1
        // on every Accounts row. This happens before the dashboard starts, so it loads with no
        // open account.
        ContentValues archived = new ContentValues();
        archived.put("Accounts_Archived", 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Accounts"), archived, null, null);
        BudgetActivity dashboard = (BudgetActivity) Launcher.start();

        ViewPager pager = dashboard.findViewById(R.id.pager);
        // The dashboard then has exactly two pages, with getting-started at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(dashboard.getString(R.string.context_menu_getting_started), pager.getAdapter().getPageTitle(1).toString());
        pager.setCurrentItem(1);
        GettingStartedView page = (GettingStartedView) dashboard.getCurrentView();

        page.getContentView().findViewById(R.id.buttonSettings).performClick();
        Intent settings = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The preferencesResourceId extra must name the main preferences screen. The default of 0
        // catches a missing extra.
        assertEquals(R.xml.preferences_main, settings.getIntExtra("preferencesResourceId", 0));
        page.getContentView().findViewById(R.id.buttonBudgets).performClick();
        Intent budgets = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(RangedReferenceActivity.class.getName(), budgets.getComponent().getClassName());
        // The className extra tells RangedReferenceActivity which list to show, here BudgetGroups.
        assertEquals(BudgetGroups.class.getName(), budgets.getStringExtra("className"));
        page.getContentView().findViewById(R.id.buttonHelp).performClick();
        assertEquals(dashboard.getString(R.string.helplink_manual), shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    private static Intent click(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
