/*
 * Imports a shared SMS rule through the Import menu item of the SMS rules list, with a local
 * com.sun.net.httpserver server standing in as the rules server, then checks what was saved in
 * SMSTunes. setUp starts the server on a free port, points the static
 * CountrySMSTunes.SHAREABLE_SHARE_ADDRESS at it, reports Wi-Fi as the active network and stores
 * today's time as the last save. tearDown restores the address and stops the server, because that
 * static field outlives the test. importRule waits for the bottom sheet, checks the rule and
 * presses OK, and rules() dumps the imported rows as one string for comparison.
 */
package bme.activity.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.SMSTunes;
import bme.service.share.CountrySMSTunes;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * SMS rules are imported as from the SMS rules list: its Import menu item loads the shared rules
 * from the rules server (here one on this machine), and OK saves the checked ones.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSTunesImportDialogTest {
    /**
     * One rule with ID 7 and version 3, income word deposit, outcome word purchase and source 900;
     * the tests expect these as its extern ID, version and words.
     */
    private static final String RULES = "<shareableSMSTunes><mObjects>"
            + "<BZObject class=\"bme.service.share.ShareableSMSTune\" mID=\"7\" mName=\"Test Bank\" mExternVersion=\"3\">"
            + "<mIncomeWords>deposit</mIncomeWords><mOutcomeWords>purchase</mOutcomeWords>"
            + "<mValuePosition>1</mValuePosition><mBalancePosition>0</mBalancePosition><mSources>900</mSources>"
            + "<mAddresses><string>900</string></mAddresses><mCountryCodes><string>US</string></mCountryCodes>"
            + "</BZObject></mObjects></shareableSMSTunes>";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The real address is kept here so tearDown can put it back.
     */
    private final String mAddress = CountrySMSTunes.SHAREABLE_SHARE_ADDRESS;
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the address is set
        // below.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the shareable file's path under /share is handled, and each request gets the rules
        // as UTF-8 with status 200 and their exact byte length.
        mServer.createContext("/share/" + CountrySMSTunes.SHAREABLE_FILENAME, exchange -> {
            byte[] body = RULES.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        // Overwriting the static address makes the import download from this server.
        CountrySMSTunes.SHAREABLE_SHARE_ADDRESS = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/share";
        // On Wi-Fi, over which the profile allows the rules exchange.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // The rules were shared today, so the background upload to the sharing server is skipped.
        mContext.getSharedPreferences("SMSTunesExchange", Context.MODE_PRIVATE).edit()
                .putLong("LastSave", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        CountrySMSTunes.SHAREABLE_SHARE_ADDRESS = mAddress;
        mServer.stop(0);
    }

    private static void idle(long millis) throws InterruptedException {
        // Keeps draining the main looper every 20 ms until the time is up, so work posted later
        // from background threads also runs; the do-while always makes at least one pass.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static View find(View view, String text) {
        // Matches any TextView, buttons included, by exact text, and returns the first hit in
        // depth-first order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /** Opens the import from the rules list, checks the shared rule on the given page and saves. */
    private void importRule(int pageCaption) throws Exception {
        Intent intent = new Intent(mContext, RangedReferenceActivity.class).putExtra("className", SMSTunes.class.getName());
        RangedReferenceActivity activity = Robolectric.buildActivity(RangedReferenceActivity.class, intent).setup().get();
        idle(300);
        shadowOf(activity).clickMenuItem(R.string.menu_sms_tunes_import);
        Dialog sheet = null;
        // Polls up to 100 times, 100 ms apart, until the latest dialog is the bottom sheet, since
        // the rules must first arrive over HTTP.
        for (int i = 0; i < 100 && !(sheet instanceof BaseBottomSheetDialog); i++) {
            idle(100);
            sheet = ShadowDialog.getLatestDialog();
        }
        View root = sheet.getWindow().getDecorView();
        // The caption resource is a format string taking a count; finding it filled with 1 shows
        // the rule was sorted onto the expected page.
        assertNotNull(find(root, String.format(mContext.getString(pageCaption), 1)));

        // The rule's avatar checks it.
        View row = find(root, "Test Bank");
        // The row is the nearest ancestor with a click listener, and its first child is taken as
        // the avatar whose click checks the rule.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        ((ViewGroup) row).getChildAt(0).performClick();
        idle(200);
        // OK is found by the platform's ok label, and pressing it saves the checked rules.
        find(root, mContext.getString(android.R.string.ok)).performClick();
        idle(500);
    }

    private String rules() {
        StringBuilder sb = new StringBuilder();
        // Each row becomes its six columns joined by '|' and ended by a newline, so one imported
        // rule gives exactly one line.
        try (Cursor cursor = new DatabaseHelper(mContext).getReadableDatabase().rawQuery(
                "SELECT SMSTunes_Name, SMSTunes_IncomeWords, SMSTunes_OutcomeWords, SMSTunes_Sources,"
                        + " SMSTunes_ExternID, SMSTunes_ExternVersion FROM SMSTunes WHERE SMSTunes_ExternID > 0", null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString returns numeric columns as text, so the extern ID and version read
                    // as 7 and 3.
                    sb.append(i > 0 ? "|" : "").append(cursor.getString(i));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    public void newRuleIsImported() throws Exception {
        importRule(R.string.dialog_smstunes_import_new);

        assertEquals("Test Bank|deposit|purchase|900|7|3\n", rules());
    }

    @Test
    public void newerVersionOfALocalRuleIsMergedIntoItAndBackedUp() throws Exception {
        // A local rule with the same extern ID 7 but version 1 makes the served version 3 an
        // update of it.
        new DatabaseHelper(mContext).getWritableDatabase().execSQL("INSERT INTO SMSTunes (SMSTunes_Name, SMSTunes_IncomeWords,"
                + " SMSTunes_OutcomeWords, SMSTunes_Sources, SMSTunes_ExternID, SMSTunes_ExternVersion)"
                + " VALUES ('My bank', 'refund', 'purchase', '900', 7, 1)");

        importRule(R.string.dialog_smstunes_import_updated);

        // The merged rule takes the served name and version. Its income words become deposit
        // followed by the local refund, while purchase, present on both sides, stays once.
        assertEquals("Test Bank|deposit,refund|purchase|900|7|3\n", rules());
        // The import also leaves a file named as the shareable file in the app's files directory.
        assertTrue(new File(mContext.getFilesDir(), CountrySMSTunes.SHAREABLE_FILENAME).exists());
    }
}
