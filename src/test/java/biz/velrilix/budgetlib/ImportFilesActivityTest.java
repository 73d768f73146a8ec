/*
 * Drives ImportFilesActivity end to end for CSV and OFX files. importFile writes the file into the
 * program's external storage folder and opens the screen with a fileFormat extra. It then picks
 * the file in the file sheet, moves to the preview and presses Import. Each test reads the
 * resulting Transactions rows joined to their accounts and contractors. find locates a view by its
 * shown text, and click walks up to the first view that reacts to clicks; ImportSMSActivityTest
 * reuses both. Because the screen's work arrives through posted and background tasks, idle keeps
 * pumping the main looper for wall-clock time instead of once.
 */
package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bme.database.adapters.DatabaseHelper;
import bme.utils.io.BZFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A bank file is imported as a user does it: the screen opened as BudgetActivity opens it, the file
 * picked in the file sheet, Next, then Import on the checked preview rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportFilesActivityTest {
    /**
     * The database and the storage folder are reached through this application context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper repeatedly for at least millis milliseconds, sleeping 20 ms between
     * passes so work done on other threads can post its results. The do-while makes at least one
     * pass even for 0; 200 gives about ten passes.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Depth-first, returns the first TextView, Buttons included, whose text equals text exactly,
     * or null.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A matched label often sits inside a row whose parent holds the click listener. The view or
     * one of its ancestors must have a listener for the walk to end.
     */
    static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Storage is marked mounted and write permission granted before the file is written and before
     * the screen lists the folder.
     */
    private void importFile(String format, String name, String text) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same folder the screen's file sheet lists, so name appears there as a row.
        File dir = BZFiles.getExternalStorageDirectory(mContext);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }

        Intent intent = new Intent(mContext, ImportFilesActivity.class).putExtra("fileFormat", format);
        // The waits after each step let the screen load the folder, open the sheet, parse the file
        // and write the rows before the next step looks for views.
        ImportFilesActivity activity = Robolectric.buildActivity(ImportFilesActivity.class, intent).setup().get();
        idle(200);
        activity.findViewById(R.id.spinnerFile).performClick();
        idle(200);
        // The file sheet is a dialog, so the latest dialog holds the file rows.
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(find(sheet.getWindow().getDecorView(), name));
        idle(200);
        activity.findViewById(R.id.bn_next_step).performClick();
        // The longer wait covers parsing the file into preview rows.
        idle(1500);
        // Import is found by its label text, so a different menu_import string still matches.
        click(find(activity.getWindow().getDecorView(), activity.getString(R.string.menu_import)));
        idle(2000);
    }

    /**
     * Flattens any result into one line per row with columns joined by "|". A SQL NULL comes back
     * from getString as null, which StringBuilder appends as "null".
     */
    private String rows(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor cursor = new DatabaseHelper(mContext).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    sb.append(i > 0 ? "|" : "").append(cursor.getString(i));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Ordering by time fixes the row order for the string comparison. Inner joins leave out any
     * transaction without an account or contractor.
     */
    private static final String TRANSACTIONS = "SELECT T.Transactions_Time, A.Accounts_Name, A.Accounts_Number,"
            + " T.Transactions_CurrencyValue, C.Contractors_Name, T.Transactions_Note, T.Transactions_ExternID"
            + " FROM Transactions T JOIN Accounts A ON A.Accounts_ID = T.Accounts_ID"
            + " JOIN Contractors C ON C.Contractors_ID = T.Contractors_ID ORDER BY T.Transactions_Time";

    @Test
    public void csvFileIsImported() throws Exception {
        // Fields are separated by semicolons and dates are day.month.year. 05.03.2024 is expected
        // back as 20240305000000, -12.50 as -12.5, the account number as an empty column, and the
        // extern id as NULL, printed "null".
        importFile("CSV", "bank.csv", "Date;Account;Amount;Payee;Notes\n"
                + "05.03.2024;Cash;-12.50;Grocer;milk and bread\n"
                + "06.03.2024;Savings;1000;Employer;salary\n");

        // Savings is new: the checked Accounts and Contractors boxes create it and the payees.
        assertEquals("20240305000000|Cash||-12.5|Grocer|milk and bread|null\n"
                + "20240306000000|Savings||1000|Employer|salary|null\n", rows(TRANSACTIONS));
    }

    @Test
    public void ofxFileIsImported() throws Exception {
        // A header-only XML prolog, then one statement for account 40817810 with two transactions
        // that carry FITIDs F1 and F2.
        importFile("OFX", "bank.ofx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<?OFX OFXHEADER=\"200\" VERSION=\"220\" SECURITY=\"NONE\" OLDFILEUID=\"NONE\" NEWFILEUID=\"NONE\"?>\n"
                + "<OFX><SIGNONMSGSRSV1><SONRS><STATUS><CODE>0</CODE><SEVERITY>INFO</SEVERITY></STATUS>"
                + "<DTSERVER>20240310120000</DTSERVER><LANGUAGE>ENG</LANGUAGE></SONRS></SIGNONMSGSRSV1>"
                + "<BANKMSGSRSV1><STMTTRNRS><TRNUID>1</TRNUID><STATUS><CODE>0</CODE><SEVERITY>INFO</SEVERITY></STATUS>"
                + "<STMTRS><CURDEF>USD</CURDEF><BANKACCTFROM><BANKID>123</BANKID><ACCTID>40817810</ACCTID>"
                + "<ACCTTYPE>CHECKING</ACCTTYPE></BANKACCTFROM><BANKTRANLIST><DTSTART>20240301</DTSTART><DTEND>20240310</DTEND>"
                + "<STMTTRN><TRNTYPE>DEBIT</TRNTYPE><DTPOSTED>20240305</DTPOSTED><TRNAMT>-25.40</TRNAMT><FITID>F1</FITID>"
                + "<NAME>Coffee House</NAME><EXTDNAME>latte</EXTDNAME><MEMO>card payment</MEMO></STMTTRN>"
                + "<STMTTRN><TRNTYPE>CREDIT</TRNTYPE><DTPOSTED>20240306</DTPOSTED><TRNAMT>500.00</TRNAMT><FITID>F2</FITID>"
                + "<PAYEE><NAME>Employer</NAME></PAYEE></STMTTRN>"
                + "</BANKTRANLIST><LEDGERBAL><BALAMT>474.60</BALAMT><DTASOF>20240310</DTASOF></LEDGERBAL></STMTRS>"
                + "</STMTTRNRS></BANKMSGSRSV1></OFX>\n");

        // The statement's ACCTID names the new account; FITID becomes the extern id.
        String none = mContext.getString(R.string.init_contractor_none);
        // The first transaction has no PAYEE, so it gets the none contractor, and its EXTDNAME
        // becomes the note while MEMO does not. The second has no extended name, so its note is
        // NULL, and 500.00 is stored as 500.
        assertEquals("20240305000000|40817810|40817810|-25.4|" + none + "|latte|F1\n"
                + "20240306000000|40817810|40817810|500|Employer|null|F2\n", rows(TRANSACTIONS));
    }
}
