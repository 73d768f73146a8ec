/*
 * Exercises the multi-select action modes of the reference lists. A long press checks rows and
 * starts a mode, menu items then edit, find-and-replace, delete, export or share the checked
 * records, and SQL run through EditorRobot checks the database afterwards. tap reads the running
 * ActionMode from the callback's private mActionMode field by reflection and calls
 * onActionItemClicked itself, then waits for the work to finish. saveTransaction inserts a
 * transaction so there are references to move or export. setUp runs before each test.
 */
package bme.activity.actions;

import static biz.velrilix.budgetlib.EditorRobot.number;
import static biz.velrilix.budgetlib.EditorRobot.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.EditorRobot;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;
import biz.velrilix.budgetlib.TransactionsActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import bme.activity.adapters.ObjectEditorView;
import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.viewslist.ExpandablePagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Unit;
import bme.utils.io.BZFiles;
import bme.utils.io.BZRoutes;

@RunWith(RobolectricTestRunner.class)
public class ListActionModesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // as on a device with its storage mounted and the export permission granted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The permission is granted on the application's shadow, so permission checks made by the
        // list screens pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static long itemId(String name, long budgetTypeId) {
        // The lookup filters by budget type as well as name, so only the row of that type is read;
        // every call here passes type 2.
        return number("SELECT BudgetItems_ID FROM BudgetItems WHERE BudgetItems_Name = ? AND BudgetTypes_ID = ?", name, budgetTypeId);
    }

    private long saveTransaction(long budgetItemId, double value) {
        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
        Account account = new Account();
        // Only the account and budget item are loaded from the database with selectID. Project,
        // contractor, unit and location just get ID 1, which is enough for the saved row to
        // reference them.
        account.selectID(databaseHelper, 1);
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
        // The transaction is dated now and carries the given value.
        Transaction transaction = new Transaction(Calendar.getInstance(), account, budgetItem, project, contractor, unit, location, value, false, "");
        transaction.save(databaseHelper);
        // The ID is read after save, and tests use it to query this Transactions row.
        return transaction.getID();
    }

    private RangedReferenceActivity open(Class<?> listClass) throws Exception {
        Intent intent = new Intent(mContext, RangedReferenceActivity.class);
        // RangedReferenceActivity picks the list to show from the "className" extra, which holds
        // the list class's full name.
        intent.putExtra("className", listClass.getName());
        return EditorRobot.start(RangedReferenceActivity.class, intent);
    }

    private static ActionMode mode(Object callback) throws Exception {
        // getDeclaredField looks only at the callback's own class, so mActionMode must be declared
        // there. field() further down walks the superclasses instead.
        Field field = callback.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(callback);
    }

    /** Taps an item of the running action mode as the action bar does. */
    private static void tap(ActionMode.Callback callback, int itemId) throws Exception {
        ActionMode mode = mode(callback);
        MenuItem item = mode.getMenu().findItem(itemId);
        // The test fails at once if the mode's menu has no item with this ID; menu items are
        // identified by their string resource IDs.
        assertNotNull(item);
        callback.onActionItemClicked(mode, item);
        // EditorRobot.idle(1500) gives dialogs and any background work started by the item time to
        // finish.
        EditorRobot.idle(1500);
    }

    @Test
    public void longPressStartsTheModeAndMassEditChangesOnlyTheCheckedRecords() throws Exception {
        RangedReferenceActivity list = open(BudgetItems.class);
        RecyclerView rows = EditorRobot.list(list);
        // Two long presses check two rows; the second adds to the selection of the mode that the
        // first started.
        row(rows, "Clothing").performLongClick();
        row(rows, "Entertainment").performLongClick();
        EditorRobot.idle(300);
        // The mode is the pager view's checked action mode, and the same instance is asserted on
        // before and after the edit.
        ExpandedListActionMode mode = ((ExpandablePagerView) list.getCurrentView()).getCheckedActionMode();
        assertTrue(mode.isRunning());

        tap(mode, R.string.menu_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager pager = dialog.findViewById(R.id.pager);
        // Page 0 of the edit dialog's pager is an ObjectEditorView, and its fields view for
        // mIsHidden is a checkable button.
        ObjectEditorView page = (ObjectEditorView) ((ViewsPageAdapter) pager.getAdapter()).getView(0);
        ((CompoundButton) page.getAdapter().getFieldsView("mIsHidden")).setChecked(true);
        // Confirming applies the edit to the checked records and ends the mode.
        dialog.findViewById(R.id.dialog_action).performClick();
        EditorRobot.idle(500);

        assertFalse(mode.isRunning());
        long clothing = itemId("Clothing", 2);
        // Hidden items are concatenated in name order, leaving out 'None', so the two checked
        // items must be hidden and no other item may be.
        assertEquals("Clothing,Entertainment", EditorRobot.value("SELECT GROUP_CONCAT(BudgetItems_Name) FROM (SELECT BudgetItems_Name FROM BudgetItems WHERE BudgetItems_IsHidden = 1 AND BudgetItems_Name <> 'None' ORDER BY BudgetItems_Name)"));
        // fields left alone in the dialog keep their values
        assertEquals("0|1|2", EditorRobot.value("SELECT BudgetItems_IsIncome || '|' || BudgetItems_IsOutcome || '|' || BudgetTypes_ID FROM BudgetItems WHERE BudgetItems_ID = ?", clothing));
    }

    @Test
    public void findReplaceMovesTheReferencesAndDeleteRemovesTheCheckedRecord() throws Exception {
        long food = itemId("Food", 2);
        long health = itemId("Health", 2);
        // A transaction in Food gives find-and-replace a reference to move.
        long transaction = saveTransaction(food, 10);
        RangedReferenceActivity list = open(BudgetItems.class);
        // The mode is fetched before any long press, and that one object serves both the replace
        // and the delete below.
        ExpandedListActionMode mode = ((ExpandablePagerView) list.getCurrentView()).getCheckedActionMode();

        row(EditorRobot.list(list), "Food").performLongClick();
        EditorRobot.idle(300);
        tap(mode, R.string.menu_find_replace);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Opening the target spinner shows its choices in a popup window, which is found as the
        // application's latest popup.
        dialog.findViewById(R.id.spinnerTargetObject).performClick();
        EditorRobot.idle(800);
        PopupWindow targets = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView targetRows = EditorRobot.find(targets.getContentView(), RecyclerView.class);
        EditorRobot.layout(targetRows);
        row(targetRows, "Health").performClick();
        EditorRobot.idle(300);
        ((ViewGroup) dialog.findViewById(R.id.dialog_actions)).getChildAt(0).performClick();
        EditorRobot.idle(300);
        // The first action button asks for confirmation; only after EditorRobot.yes accepts it is
        // the transaction expected to move from Food to Health.
        EditorRobot.yes();
        EditorRobot.idle(500);
        assertEquals(health, number("SELECT BudgetItems_ID FROM Transactions WHERE Transactions_ID = ?", transaction));
        // Once the dialog is dismissed, the mode must no longer be running.
        dialog.dismiss();
        EditorRobot.idle(300);
        assertFalse(mode.isRunning());

        // A new long press starts the mode again for the delete.
        row(EditorRobot.list(list), "Entertainment").performLongClick();
        EditorRobot.idle(300);
        tap(mode, R.string.menu_delete);
        EditorRobot.confirmDelete(ShadowDialog.getLatestDialog());
        assertEquals(0, number("SELECT COUNT(*) FROM BudgetItems WHERE BudgetItems_Name = 'Entertainment'"));
        // Food, whose reference has moved away, must still exist after Entertainment is deleted.
        assertEquals(1, number("SELECT COUNT(*) FROM BudgetItems WHERE BudgetItems_ID = ?", food));
    }

    @Test
    public void selectAllExportsEveryRecordToCsvAndShareQueuesThem() throws Exception {
        RangedReferenceActivity list = open(BudgetItems.class);
        ExpandedListActionMode mode = ((ExpandablePagerView) list.getCurrentView()).getCheckedActionMode();
        row(EditorRobot.list(list), "Clothing").performLongClick();
        EditorRobot.idle(300);
        // Select all checks every row, so the export and share below must cover every budget item
        // of every type.
        tap(mode, R.string.menu_objects_actions_select_all);

        tap(mode, R.string.menu_objects_export_to_csv);
        // The export dialog's text view shows the path of the written CSV, which is read back as
        // UTF-8.
        TextView path = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text);
        String csv = new String(Files.readAllBytes(new File(path.getText().toString()).toPath()), StandardCharsets.UTF_8);
        // one line per budget item, all three budget types
        assertEquals(number("SELECT COUNT(*) FROM BudgetItems"), csv.trim().split("\n").length);
        // The CSV is passed as the failure message; names appear double-quoted and followed by a
        // semicolon separator.
        assertTrue(csv, csv.contains("\"Wages\";") && csv.contains("\"Clothing\";"));

        // Actions are counted before sharing, because sharing must add exactly one row per budget
        // item.
        long queued = number("SELECT COUNT(*) FROM Actions");
        tap(mode, R.string.menu_objects_actions_share);
        assertEquals(queued + number("SELECT COUNT(*) FROM BudgetItems"), number("SELECT COUNT(*) FROM Actions"));
        // Sharing ends the mode.
        assertFalse(mode.isRunning());
    }

    @Test
    public void flatListDeletesTheCheckedRecord() throws Exception {
        RangedReferenceActivity list = open(Currencies.class);
        // Currencies form a flat list whose rows are labelled with the code and the name.
        row(EditorRobot.list(list), "JPY, Japanese Yen").performLongClick();
        EditorRobot.idle(300);
        // A flat list keeps its mode in mCheckedActionMode, read through field() so that a field
        // declared on a superclass of the view is still found.
        ListActionMode mode = (ListActionMode) field(list.getCurrentView(), "mCheckedActionMode");
        assertTrue(mode.isRunning());

        tap(mode, R.string.menu_delete);
        EditorRobot.confirmDelete(ShadowDialog.getLatestDialog());
        assertEquals(0, number("SELECT COUNT(*) FROM Currencies WHERE Currencies_Code = 'JPY'"));
        // USD must survive, so only the checked currency is deleted.
        assertEquals(1, number("SELECT COUNT(*) FROM Currencies WHERE Currencies_Code = 'USD'"));
    }

    private static Object field(Object view, String name) throws Exception {
        Class<?> cls = view.getClass();
        // Starts at the object's class and climbs one superclass at a time until a class declares
        // the field, then returns its value regardless of access modifiers.
        while (true) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(view);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }
        }
    }

    @Test
    public void checkedTransactionIsExportedToOfx() throws Exception {
        // A Salary transaction of 1500, which must appear in the export as TRNAMT 1500.0.
        long transaction = saveTransaction(itemId("Salary", 2), 1500);
        Intent intent = new Intent(mContext, TransactionsActivity.class);
        intent.putExtra("className", Transactions.class.getName());
        TransactionsActivity list = EditorRobot.start(TransactionsActivity.class, intent);
        // The USD row is tapped first, and the transaction's row is searched for only after the
        // wait.
        row(EditorRobot.list(list), "USD").performClick();
        EditorRobot.idle(800);
        // the row of the transaction: its time and account
        View row = EditorRobot.findEnding(EditorRobot.list(list), ", Card");
        // The text ending in ", Card" sits inside the row; climbing to the first ancestor with a
        // click listener reaches the view that takes the long press.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        EditorRobot.idle(300);
        ExpandedListActionMode mode = ((ExpandablePagerView) list.getCurrentView()).getCheckedActionMode();

        tap(mode, R.string.menu_export_ofx);
        // Exactly one .ofx file must end up in the export directory on external storage.
        File[] files = new File(BZFiles.getExternalStorageDirectory(mContext), BZRoutes.getExportDirectoryFullPath())
                .listFiles((dir, name) -> name.endsWith(".ofx"));
        assertEquals(1, files.length);
        String ofx = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The OFX must carry the amount as a double, the account name as ACCTID and the
        // transaction's UUID as FITID.
        assertTrue(ofx, ofx.contains("<TRNAMT>1500.0</TRNAMT>") && ofx.contains("<ACCTID>Card</ACCTID>")
                && ofx.contains("<FITID>" + EditorRobot.value("SELECT Transactions_UUID FROM Transactions WHERE Transactions_ID = ?", transaction) + "</FITID>"));
        assertFalse(mode.isRunning());
    }
}
