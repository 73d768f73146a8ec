/*
 * Drives the OFX import screen the way a user would. The test writes a one-transaction OFX file to
 * external storage and opens ImportFilesActivity for the OFX format. It picks the file from the
 * dialog that the file spinner opens, then moves to the next step. Finally it searches the
 * window's view tree for the transaction's NAME text. The helpers idle and find let posted work
 * run and locate visible text.
 */
package bme.formats.ofx;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.velrilix.budgetlib.ImportFilesActivity;
import biz.velrilix.budgetlib.R;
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

@RunWith(RobolectricTestRunner.class)
public class OFXPreviewTransactionTest {

    /**
     * Runs the main looper's queued tasks over and over, sleeping 20 ms between passes, until at
     * least millis of wall time have passed. This lets results posted from background threads be
     * handled. The do-while makes at least one pass even when millis is 0.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Depth-first search that returns the first TextView whose own visibility is VISIBLE and whose
     * text equals text, or null if there is none. Children are searched in index order.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void previewRowShowsTheStatementLinesName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Mounted storage and the write permission let BZFiles give a usable directory that the
        // import screen can list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = BZFiles.getExternalStorageDirectory(context);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bank.ofx"))) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<OFX><BANKMSGSRSV1><STMTTRNRS><STMTRS><CURDEF>USD</CURDEF>"
                    + "<BANKACCTFROM><ACCTID>40817810</ACCTID></BANKACCTFROM><BANKTRANLIST>"
                    + "<STMTTRN><TRNTYPE>DEBIT</TRNTYPE><DTPOSTED>20240305</DTPOSTED><TRNAMT>-25.40</TRNAMT>"
                    + "<FITID>F1</FITID><NAME>Coffee House</NAME></STMTTRN>"
                    + "</BANKTRANLIST></STMTRS></STMTTRNRS></BANKMSGSRSV1></OFX>\n").getBytes(StandardCharsets.UTF_8));
        }

        // The "fileFormat" extra picks which format the import screen works with.
        Intent intent = new Intent(context, ImportFilesActivity.class).putExtra("fileFormat", "OFX");
        ImportFilesActivity activity = Robolectric.buildActivity(ImportFilesActivity.class, intent).setup().get();
        idle(200);
        activity.findViewById(R.id.spinnerFile).performClick();
        idle(200);
        // Clicking the spinner opens a dialog, and its file list is searched through the dialog's
        // decor view.
        Dialog sheet = ShadowDialog.getLatestDialog();
        View file = find(sheet.getWindow().getDecorView(), "bank.ofx");
        // The matched TextView may not carry the click handler itself, so the search climbs
        // through its parents to the first view that does.
        while (!file.hasOnClickListeners()) {
            file = (View) file.getParent();
        }
        file.performClick();
        idle(200);
        activity.findViewById(R.id.bn_next_step).performClick();
        // A longer wait, because this step reads and parses the file before the preview rows
        // appear.
        idle(1500);

        // NAME is the line's own text; the preview row shows it
        assertNotNull(find(activity.getWindow().getDecorView(), "Coffee House"));
    }
}
