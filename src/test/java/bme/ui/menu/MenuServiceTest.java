/*
 * Tests the dashboard's service menu. The statistics item opens a RangedReferenceActivity for
 * TableStatistics that lists table names. Shrink and reindex each run only after a confirmation
 * dialog and report success by toast. The test fills the Events table with large rows and deletes
 * half of them, so shrinking must reduce the database's page count. runConfirmed drives the
 * confirm-and-toast sequence, pageCount reads the page count and collectTexts gathers every text
 * shown on screen.
 */
package bme.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.Launcher;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlstatistics.TableStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuServiceTest {

    @Test
    public void statisticsListTablesAndShrinkAndReindexRunOnTheDatabaseAfterConfirmation() throws Exception {
        BudgetActivity activity = (BudgetActivity) Launcher.start();

        shadowOf(activity).clickMenuItem(R.string.menu_service_statistics);
        Intent statistics = shadowOf(activity).getNextStartedActivity();
        assertEquals(TableStatistics.class.getName(), statistics.getStringExtra("className"));
        // The statistics intent is replayed into a new activity because Robolectric records
        // started activities but does not launch them.
        RangedReferenceActivity list = Robolectric.buildActivity(RangedReferenceActivity.class, statistics).setup().get();
        idle();
        StringBuilder texts = new StringBuilder();
        collectTexts(list.getWindow().getDecorView(), texts);
        // Each text is wrapped in bars, so "|Currencies|" matches only a view whose whole text is
        // Currencies. The collected texts are the failure message.
        assertTrue(texts.toString(), texts.indexOf("|Currencies|") >= 0 && texts.indexOf("|ExchangeRatesSources|") >= 0);

        // rows deleted here and there leave half-empty pages that only a VACUUM packs together
        SQLiteDatabase db = new DatabaseHelper(activity).getWritableDatabase();
        // A recursive CTE inserts 3000 rows, each with a 300-character hex name made from 150
        // random bytes, so the table spans many pages.
        db.execSQL("INSERT INTO Events (Events_Name, Events_Time, EventTypes_ID, EventLevels_ID)"
                + " WITH RECURSIVE N(I) AS (SELECT 1 UNION ALL SELECT I + 1 FROM N WHERE I < 3000)"
                + " SELECT hex(randomblob(150)), 20240101000000, 1, 1 FROM N");
        // Deletes every row with an even id, which leaves gaps on most of those pages.
        db.execSQL("DELETE FROM Events WHERE Events_ID % 2 = 0");
        long pages = pageCount(db);

        runConfirmed(activity, R.string.menu_service_shrink_database);
        // Requires the shrink to free more than 50 pages. The message shows the count after and
        // before.
        assertTrue(pageCount(db) + " of " + pages, pageCount(db) < pages - 50);
        // Reindex leaves the page count alone, so only its success toast is checked.
        runConfirmed(activity, R.string.menu_service_reindex_database);
    }

    /**
     * Resets toasts so an earlier one cannot pass the check. It then opens the confirmation,
     * presses its positive button and polls up to 100 rounds until a toast appears. That toast
     * must read successfully_done.
     */
    private static void runConfirmed(BudgetActivity activity, int itemId) throws InterruptedException {
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(itemId);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }
        assertEquals(activity.getString(R.string.successfully_done), ShadowToast.getTextOfLatestToast());
    }

    private static long pageCount(SQLiteDatabase db) {
        return DatabaseUtils.longForQuery(db, "PRAGMA page_count", null);
    }

    /**
     * Walks the view tree depth first. TextView subclasses such as buttons are included. Views
     * that are neither a TextView nor a group add nothing.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append('|').append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
