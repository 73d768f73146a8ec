/*
 * Drives the object editor under Robolectric to pin a home-screen shortcut for a saved
 * transaction, then checks what the shortcut opens. A transaction with value 42 and note "coffee"
 * is saved and pinned through the menu item and the name dialog. The shortcut's intent then opens
 * an editor that saves a second matching row. Pinning the same record again must change the label
 * rather than add another shortcut. EditorRobot supplies editor launches, field input, idle waits
 * and SQL reads.
 */
package bme.database.sqlbase;

import static biz.velrilix.budgetlib.EditorRobot.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.EditorRobot;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bme.database.sqlobjects.Transaction;

@RunWith(RobolectricTestRunner.class)
public class BZNamedObjectShortcutTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** In the editor of the record: the shortcut menu item, then OK in the name dialog. */
    private void pinFromEditor(long id, String name) throws Exception {
        // Opens the editor on the already saved record with this ID.
        ObjectEditorActivity editor = EditorRobot.editor(EditorRobot.editIntent(Transaction.class, id)).get();
        shadowOf(editor).clickMenuItem(R.string.menu_create_shortcut);
        // Lets queued work run so the name dialog exists before the latest dialog is read.
        EditorRobot.idle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The typed text becomes the shortcut's short label, as the assertions check.
        EditorRobot.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorRobot.idle(300);
    }

    @Test
    public void transactionShortcutOpensItAsTemplateForANewOne() throws Exception {
        // An ID of -1 opens the editor for a new transaction.
        Intent create = EditorRobot.editIntent(Transaction.class, -1);
        ObjectEditorActivity editor = EditorRobot.editor(create).get();
        EditorRobot.calculate(EditorRobot.page(editor), "mCurrencyValue", "42");
        ((EditText) EditorRobot.page(editor).getFieldsView("mNote")).setText("coffee");
        shadowOf(editor).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);
        // The unique note finds the row just saved, and its ID is the one pinned.
        long id = number("SELECT Transactions_ID FROM Transactions WHERE Transactions_Note = 'coffee'");

        pinFromEditor(id, "Coffee");
        ShortcutManager manager = mContext.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Coffee", pinned.get(0).getShortLabel().toString());
        Intent shortcut = pinned.get(0).getIntent();
        // The shortcut intent targets the object editor itself.
        assertEquals(ObjectEditorActivity.class.getName(), shortcut.getComponent().getClassName());

        // started from the home screen: a new transaction filled from the pinned one
        ObjectEditorActivity template = EditorRobot.editor(shortcut).get();
        assertEquals(1, template.getCurrentView().getAdapter().getMasterAdapter().getCount());
        // An ID of 0 or less marks an unsaved object, so applying inserts a new row and leaves the
        // pinned one unchanged.
        assertTrue(EditorRobot.page(template).getObject().getID() <= 0);
        shadowOf(template).clickMenuItem(R.string.menu_apply);
        EditorRobot.idle(300);
        // Two rows now match: the original and the one created from the template.
        assertEquals(2, number("SELECT COUNT(*) FROM Transactions WHERE Transactions_Note = 'coffee' AND Transactions_Value = 42"));

        // the same record pinned again updates its shortcut instead of adding one
        pinFromEditor(id, "Coffee to go");
        pinned = manager.getPinnedShortcuts();
        // Still one pinned shortcut, now carrying the new label.
        assertEquals(1, pinned.size());
        assertEquals("Coffee to go", pinned.get(0).getShortLabel().toString());
    }
}
