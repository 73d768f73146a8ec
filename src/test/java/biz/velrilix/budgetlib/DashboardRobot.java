package biz.velrilix.budgetlib;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bme.activity.viewslist.ExpandablePagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Unit;
import bme.database.transactionreports.TransactionHeader;

import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the report, chart, list and recurring tests do on the program: pick an entry of a toolbar
 * popup (Reports, Lists) as a tap does and bring up the screen it starts, and save transactions
 * through the program's own Transaction and read which of them a list shows.
 */
final class DashboardRobot {
    private DashboardRobot() {
    }

    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    static View findText(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Activity openFromPopup(Activity activity, int menuId, int entryId) throws Exception {
        return openFromPopup(activity, menuId, activity.getString(entryId));
    }

    /**
     * Taps the toolbar item menuId of activity, then the popup entry showing entryText, and starts
     * the activity that entry asks for.
     */
    static Activity openFromPopup(Activity activity, int menuId, String entryText) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.top_action_bar);
        MenuItem item = toolbar.getMenu().findItem(menuId);
        activity.onOptionsItemSelected(item);
        idle(300);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // laid out tall enough for every entry to be bound
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1080, 6000);
        View entry = findText(content, entryText);
        assertNotNull(entryText, entry);
        while (!entry.isClickable()) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
        idle(300);
        return startNext(activity);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T startNext(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", next);
        Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
        T started = Robolectric.buildActivity(cls, next).setup().get();
        idle(1500);
        return started;
    }

    /** Ids of the transactions a list page shows, below its currency and day groups. */
    static Set<Long> shownTransactions(ExpandablePagerView page) {
        Set<Long> result = new TreeSet<>();
        collect(page.getAdapter().getExpandableItems().getObjects(), result);
        return result;
    }

    private static void collect(List<BZObject> objects, Set<Long> result) {
        for (BZObject object : objects) {
            if (object instanceof TransactionHeader) {
                result.add(object.getID());
            } else if (object instanceof BZExpandableItem && ((BZExpandableItem) object).getChildren() != null) {
                collect(((BZObjects) ((BZExpandableItem) object).getChildren()).getObjects(), result);
            }
        }
    }

    /**
     * Ids of the seeded family budget type's (id 2) own items flagged as income or outcome
     * (flag "BudgetItems_IsIncome" or "BudgetItems_IsOutcome"), in id order.
     */
    static long[] budgetItems(DatabaseHelper databaseHelper, String flag) {
        try (Cursor c = databaseHelper.getReadableDatabase().rawQuery("SELECT BudgetItems_ID FROM BudgetItems"
                + " WHERE " + flag + " = 1 AND BudgetItems_Eliminable = 0 AND BudgetTypes_ID = 2 ORDER BY 1", null)) {
            long[] result = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                result[i] = c.getLong(0);
            }
            return result;
        }
    }

    /**
     * Saves a transaction with the seeded "none" project, contractor, unit and location (id 1),
     * as the account defaults give them.
     */
    static Transaction saveTransaction(DatabaseHelper databaseHelper, long accountId, long budgetItemId,
                                       double value, boolean planned, Calendar time) {
        Account account = new Account();
        account.selectID(databaseHelper, accountId);
        BudgetItem budgetItem = new BudgetItem();
        budgetItem.selectID(databaseHelper, budgetItemId);
        Project project = new Project();
        project.setID(1);
        Contractor contractor = new Contractor();
        contractor.setID(1);
        Unit unit = new Unit();
        unit.setID(1);
        Location location = new Location();
        location.setID(1);
        Transaction transaction = new Transaction(time, account, budgetItem, project, contractor, unit, location,
                value, planned, "");
        transaction.save(databaseHelper);
        return transaction;
    }
}
