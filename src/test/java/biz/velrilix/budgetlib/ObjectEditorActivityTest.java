/*
 * Exercises ObjectEditorActivity through its menu as a user would. The tests create, edit, copy
 * and delete a transaction, split one into details, and create a budget item from a spinner that
 * returns to the transaction as an activity result. They also run the same cycle on records from
 * RangedReferenceActivity's lists. Robolectric only records started activities, so each test takes
 * the started intent from the shadow, builds the next activity itself, and hands results back with
 * receiveResult between pause and resume. Repeated steps and database reads come from
 * EditorRobot's static helpers.
 */
package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.EditorRobot.amount;
import static biz.velrilix.budgetlib.EditorRobot.calculate;
import static biz.velrilix.budgetlib.EditorRobot.editIntent;
import static biz.velrilix.budgetlib.EditorRobot.editor;
import static biz.velrilix.budgetlib.EditorRobot.number;
import static biz.velrilix.budgetlib.EditorRobot.page;
import static biz.velrilix.budgetlib.EditorRobot.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import bme.activity.adapters.DetailsEditorPageAdapter;
import bme.database.adapters.BZObjectAdapter;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjectsgroups.AccountGroups;

@RunWith(RobolectricTestRunner.class)
public class ObjectEditorActivityTest {
    /**
     * RangedReferenceActivity intents are built against this application context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The editor intent the dashboard's add-transaction action starts. */
    private Intent newTransactionIntent() {
        // Builds the dashboard and asks it to add a transaction. Started intents are drained until
        // one targets ObjectEditorActivity, so any other activity started earlier is skipped.
        BudgetActivity budget = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        budget.addTransaction();
        Intent next;
        while ((next = shadowOf(budget).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(ObjectEditorActivity.class.getName())) {
                return next;
            }
        }
        // Reached when the queue runs out without an editor intent.
        throw new AssertionError("the dashboard started no editor");
    }

    /**
     * Creates a transaction through a fresh editor. The id returned is the highest in
     * Transactions, which relies on the new row getting the largest id.
     */
    private long createTransaction(String amount, String note) throws Exception {
        ObjectEditorActivity editor = editor(newTransactionIntent()).get();
        // The amount is typed into the calculator field, so amount may be an expression.
        calculate(page(editor), "mCurrencyValue", amount);
        ((TextView) page(editor).getFieldsView("mNote")).setText(note);
        // Apply saves the object and finishes the editor; the idle lets the save complete first.
        shadowOf(editor).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);
        assertTrue(editor.isFinishing());
        // a save returns the summed child results plus one
        assertEquals(1, shadowOf(editor).getResultCode());
        // MAX is read after the save, so it is the row just created.
        return number("SELECT MAX(Transactions_ID) FROM Transactions");
    }

    @Test
    public void transactionIsCreatedEditedCopiedAndDeleted() throws Exception {
        ObjectEditorActivity editor = editor(newTransactionIntent()).get();
        // The expression 100+25 is evaluated before saving and is checked below as 125.
        calculate(page(editor), "mCurrencyValue", "100+25");
        ((TextView) page(editor).getFieldsView("mNote")).setText("lunch");
        EditorRobot.pick(page(editor), "mBudgetItem", "Salary");
        shadowOf(editor).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);
        long id = number("SELECT Transactions_ID FROM Transactions WHERE Transactions_Note = 'lunch'");
        assertEquals(125, amount("SELECT Transactions_Value FROM Transactions WHERE Transactions_ID = ?", id), 0);
        assertEquals("Salary", value("SELECT BI.BudgetItems_Name FROM Transactions T JOIN BudgetItems BI ON BI.BudgetItems_ID = T.BudgetItems_ID WHERE T.Transactions_ID = ?", id));
        // No account was picked, so Card is the account the new transaction starts with.
        assertEquals("Card", value("SELECT A.Accounts_Name FROM Transactions T JOIN Accounts A ON A.Accounts_ID = T.Accounts_ID WHERE T.Transactions_ID = ?", id));

        // Reopening by id checks that the editor loads the saved row rather than a new object.
        editor = editor(editIntent(Transaction.class, id)).get();
        assertEquals(id, page(editor).getObject().getID());
        // Only the amount changes: both Value and CurrencyValue become 200, and the note is kept.
        calculate(page(editor), "mCurrencyValue", "200");
        shadowOf(editor).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);
        assertEquals(200, amount("SELECT Transactions_Value FROM Transactions WHERE Transactions_ID = ?", id), 0);
        assertEquals(200, amount("SELECT Transactions_CurrencyValue FROM Transactions WHERE Transactions_ID = ?", id), 0);
        assertEquals("lunch", value("SELECT Transactions_Note FROM Transactions WHERE Transactions_ID = ?", id));

        // Copy adds a page right after the current one holding an unsaved object with id -1; Apply
        // then inserts it as a second row.
        editor = editor(editIntent(Transaction.class, id)).get();
        ViewPager pager = editor.findViewById(R.id.pager);
        int source = pager.getCurrentItem();
        shadowOf(editor).clickMenuItem(R.string.menu_object_editor_copy);
        EditorRobot.idle(800);
        assertEquals(source + 1, pager.getCurrentItem());
        assertEquals(-1, page(editor).getObject().getID());
        shadowOf(editor).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);
        assertEquals(2, number("SELECT COUNT(*) FROM Transactions WHERE Transactions_Value = 200 AND Transactions_Note = 'lunch'"));
        // The copy was inserted last, so it has the highest id.
        long copy = number("SELECT MAX(Transactions_ID) FROM Transactions");

        editor = editor(editIntent(Transaction.class, copy)).get();
        shadowOf(editor).clickMenuItem(R.string.menu_delete);
        // The delete confirmation is a dialog that appears only after this wait, and confirmDelete
        // answers it.
        EditorRobot.idle(1500);
        EditorRobot.confirmDelete(ShadowDialog.getLatestDialog());
        assertEquals(0, number("SELECT COUNT(*) FROM Transactions WHERE Transactions_ID = ?", copy));
        assertEquals(1, number("SELECT COUNT(*) FROM Transactions WHERE Transactions_ID = ?", id));
        // The pager adapter reports -1 for the deleted id, so the copy no longer has a page.
        assertEquals(-1, editor.mPagerAdapter.getItemPosition(copy));
    }

    @Test
    public void splitKeepsTheFirstDetailAsTheBalanceAndDeleteTakesTheDetails() throws Exception {
        // A 200 transaction to split.
        long id = createTransaction("200", "shop");

        ObjectEditorActivity editor = editor(editIntent(Transaction.class, id)).get();
        // Split opens a dialog with its own pager of detail editors.
        shadowOf(editor).clickMenuItem(R.string.menu_object_editor_transaction_split);
        EditorRobot.idle(1000);
        android.app.Dialog split = ShadowDialog.getLatestDialog();
        ViewPager details = split.findViewById(R.id.pager);
        // the first detail's amount is derived; the user types the second one
        details.setCurrentItem(1);
        EditorRobot.idle(800);
        BZObjectAdapter second = ((DetailsEditorPageAdapter) details.getAdapter()).getObjectAdapter(1);
        // The second detail gets 50, and the first is derived as the remainder, 200 - 50 = 150,
        // which is checked below as "150,50".
        calculate(second, "mCurrencyValue", "50");
        split.findViewById(R.id.dialog_action).performClick();
        EditorRobot.idle(500);
        // Apply on the transaction saves the split; the dialog action alone does not.
        shadowOf(editor).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);

        // The transaction's total stays 200, and its details flag is set to 1.
        assertEquals(200, amount("SELECT Transactions_Value FROM Transactions WHERE Transactions_ID = ?", id), 0);
        assertEquals(1, number("SELECT Transactions_HasDetails FROM Transactions WHERE Transactions_ID = ?", id));
        // CAST drops the fraction so 150.0 prints as 150. The inner ORDER BY TransactionDetails_ID
        // puts the first detail first in GROUP_CONCAT.
        assertEquals("150,50", value("SELECT GROUP_CONCAT(CAST(TransactionDetails_CurrencyValue AS INTEGER)) FROM (SELECT TransactionDetails_CurrencyValue FROM TransactionDetails WHERE Transactions_ID = ? ORDER BY TransactionDetails_ID)", id));

        editor = editor(editIntent(Transaction.class, id)).get();
        shadowOf(editor).clickMenuItem(R.string.menu_delete);
        EditorRobot.idle(1500);
        EditorRobot.confirmDelete(ShadowDialog.getLatestDialog());
        // Deleting the transaction also leaves no detail rows behind.
        assertEquals(0, number("SELECT COUNT(*) FROM TransactionDetails WHERE Transactions_ID = ?", id));
    }

    @Test
    public void newBudgetItemFromTheSpinnerComesBackIntoTheTransaction() throws Exception {
        // The controller is kept so the editor can be paused and resumed around the returned
        // result.
        ActivityController<ObjectEditorActivity> controller = editor(newTransactionIntent());
        ObjectEditorActivity editor = controller.get();
        calculate(page(editor), "mCurrencyValue", "9");
        // The budget-item spinner's popup has a "new" button that starts an editor for a result.
        EditorRobot.openSpinner(page(editor), "mBudgetItem").getContentView().findViewById(R.id.bn_new).performClick();
        EditorRobot.idle(300);
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The child editor is asked to edit a BudgetItem.
        assertEquals(BudgetItem.class.getName(), request.getStringExtra("className"));

        ObjectEditorActivity child = editor(request).get();
        ((TextView) page(child).getFieldsView("mName")).setText("Books");
        shadowOf(child).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);
        long books = number("SELECT BudgetItems_ID FROM BudgetItems WHERE BudgetItems_Name = 'Books'");
        // The child returns the new record's id in the objectID extra.
        assertEquals(books, shadowOf(child).getResultIntent().getLongExtra("objectID", 0));

        // back in the transaction editor: the result is applied when it resumes
        controller.pause();
        // The result is delivered while the editor is paused, as when a child activity finishes,
        // and is applied on resume.
        shadowOf(editor).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controller.resume();
        EditorRobot.idle(300);
        // The page's object now refers to the Books item, before the transaction is saved.
        assertEquals(books, ((BZObject) page(editor).getObject().getFieldValue("mBudgetItem")).getID());
        shadowOf(editor).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);
        // After Apply the stored transaction, found by its value 9, points to Books.
        assertEquals(books, number("SELECT BudgetItems_ID FROM Transactions WHERE Transactions_Value = 9"));
    }

    @Test
    public void spinnerPopupOffersToEditTheChosenAccount() throws Exception {
        ObjectEditorActivity editor = editor(newTransactionIntent()).get();
        // Card is already chosen on a new transaction, so the popup shows its edit button.
        View popup = EditorRobot.openSpinner(page(editor), "mAccount").getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.bn_edit).getVisibility());
    }

    /** Creates, edits, copies and deletes one record of a reference list through its screen. */
    private void cycleThroughList(Class<?> listClass, String table, String group, Class<?> objectClass) throws Exception {
        // group is the row to expand before the record shows, or null for a flat list. table is
        // concatenated into the SQL, so it must name a table whose columns are table_ID and
        // table_Name.
        Intent listIntent = new Intent(mContext, RangedReferenceActivity.class);
        listIntent.putExtra("className", listClass.getName());
        ActivityController<RangedReferenceActivity> listController = Robolectric.buildActivity(RangedReferenceActivity.class, listIntent).setup();
        RangedReferenceActivity list = listController.get();
        EditorRobot.idle(1500);
        // Lays out the window so views exist and are measured before they are searched for and
        // clicked.
        EditorRobot.layout(list.getWindow().getDecorView());
        // The floating action button starts an editor for a new record of the list's object class.
        EditorRobot.find(list.getWindow().getDecorView(), com.google.android.material.floatingactionbutton.FloatingActionButton.class).performClick();
        EditorRobot.idle(300);
        Intent create = shadowOf(list).getNextStartedActivity();
        assertEquals(objectClass.getName(), create.getStringExtra("className"));

        ObjectEditorActivity editor = editor(create).get();
        ((TextView) page(editor).getFieldsView("mName")).setText("Savings");
        shadowOf(editor).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);
        long id = number("SELECT " + table + "_ID FROM " + table + " WHERE " + table + "_Name = 'Savings'");
        // The table name is the assertion message, so a failure shows which list broke.
        assertTrue(table, id > 0);

        // the list shows the new record; a tap on it opens it in the editor
        listController.pause();
        // Returning the editor's result makes the list reload with the new record.
        shadowOf(list).receiveResult(create, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        listController.resume();
        EditorRobot.idle(1500);
        // In grouped lists the record sits under a group that must be expanded first.
        if (group != null) {
            EditorRobot.row(EditorRobot.list(list), group).performClick();
            EditorRobot.idle(500);
        }
        EditorRobot.row(EditorRobot.list(list), "Savings").performClick();
        EditorRobot.idle(300);
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The tap opens the record by its id.
        assertEquals(id, edit.getLongExtra("objectID", 0));
        editor = editor(edit).get();
        assertEquals(id, page(editor).getObject().getID());
        ((TextView) page(editor).getFieldsView("mName")).setText("Deposit");
        shadowOf(editor).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);
        assertEquals("Deposit", value("SELECT " + table + "_Name FROM " + table + " WHERE " + table + "_ID = ?", id));

        // The edit intent is reused to reopen the same record for each later step.
        editor = editor(edit).get();
        shadowOf(editor).clickMenuItem(R.string.menu_object_editor_copy);
        EditorRobot.idle(800);
        shadowOf(editor).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);
        // The copy carries the name Deposit, so two rows now have it.
        assertEquals(2, number("SELECT COUNT(*) FROM " + table + " WHERE " + table + "_Name = 'Deposit'"));

        editor = editor(edit).get();
        shadowOf(editor).clickMenuItem(R.string.menu_delete);
        EditorRobot.idle(1500);
        EditorRobot.confirmDelete(ShadowDialog.getLatestDialog());
        assertEquals(0, number("SELECT COUNT(*) FROM " + table + " WHERE " + table + "_ID = ?", id));
        // Delete removes only the original id; the copy remains.
        assertEquals(1, number("SELECT COUNT(*) FROM " + table + " WHERE " + table + "_Name = 'Deposit'"));
    }

    @Test
    public void accountIsCreatedEditedCopiedAndDeletedFromItsList() throws Exception {
        // Accounts are grouped, and the new record appears under "Main budget".
        cycleThroughList(AccountGroups.class, "Accounts", "Main budget", Account.class);
    }

    @Test
    public void budgetItemIsCreatedEditedCopiedAndDeletedFromItsList() throws Exception {
        // Budget items are listed without groups.
        cycleThroughList(BudgetItems.class, "BudgetItems", null, BudgetItem.class);
    }

    @Test
    public void profilePreferenceOpensTheProfileByItsId() throws Exception {
        // A plain AppCompatActivity is enough to inflate the preference screen and start its
        // intent.
        android.app.Activity host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        PreferenceScreen screen = new PreferenceManager(host).inflateFromResource(host, R.xml.preferences_main, null);
        // The preference's intent comes from the XML and is recorded on the host.
        screen.findPreference("profile_editor").performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        // the XML extra is an int; the editor reads a long
        assertEquals(1L, intent.getLongExtra("objectID", -1));

        // The editor opens a Profile with id 1 from that intent.
        ObjectEditorActivity editor = editor(intent).get();
        assertEquals(Profile.class, page(editor).getObject().getClass());
        assertEquals(1, page(editor).getObject().getID());
    }
}
