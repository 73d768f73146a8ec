/*
 * Builds a transaction draft from the clipboard and hands it to the SMS processing job.
 * parseSettingFromClipboard reads the clipboard text and picks an account, first by matching
 * stored account numbers and codes against the text, else from the caller's account filter. It
 * takes the date and time found in the text, or the current moment. parseTransaction packs these
 * values into an intent, so it needs parseSettingFromClipboard to have run first, as it reads
 * mDateTime and mAccount without null checks.
 */
package bme.database.nosqlobjects;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.JobIntentService;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.formats.csv.SimpleDateParser;
import bme.service.sms.SmsMessageReceiverJobIntentService;
import bme.utils.android.BZClipboard;
import bme.utils.strings.BZRegExp;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

public class PasteFromClipboardSetting extends BZObject {

    private Account mAccount;
    private Calendar mDateTime;
    private String mClipboardText = "";

    @Override
    protected void initFields(Context context, String readFieldsType, LinkedHashMap<String, String> sUserFields) {
        sUserFields.clear();

        sUserFields.put("mDateTime", context.getString(R.string.datetime));
        sUserFields.put("mAccount", context.getString(R.string.bz_account));
        sUserFields.put("mClipboardText", context.getString(R.string.dialog_paste_from_clipboard_transaction_text));
    }

    public void parseSettingFromClipboard(Context context, BZFilters filters) {

        mClipboardText = BZClipboard.getTextFromClipboard(context);
        // A null clipboard becomes an empty string, so setAccountFromText returns early and the
        // date parser gets text rather than null.
        if (mClipboardText == null)
            mClipboardText = "";

        setAccountFromText(context);
        // No account matched the text, so a new Account(false) is created and given only the id
        // from the caller's account filter, if there is one.
        if (mAccount == null) {
            mAccount = new Account(false);
            setAccountFromFilters(filters);
        }

        SimpleDateParser dp = new SimpleDateParser();
        mDateTime = dp.parseDateTimeFromTextAsCalendar(mClipboardText);
        // No date or time was found in the text, so the transaction is dated now.
        if(mDateTime == null)
            mDateTime = Calendar.getInstance();
    }

    /**
     * Loads only accounts with a non-empty number and lets Accounts match them against the
     * lowercased text. With one match, that account is taken. With several, the first one whose
     * code is absent from the text is taken, falling back to the first match when every code
     * occurs. With none, mAccount is left as it was.
     */
    private void setAccountFromText(Context context) {
        if (mClipboardText == null || mClipboardText.isEmpty())
            return;

        DatabaseHelper dbHelper = new DatabaseHelper(context);

        String textAccount = mClipboardText.toLowerCase();

        Accounts tmpAccounts = new Accounts();
        // Each row is mapped straight onto its Account; nested objects are not filled, because
        // onMapNested does nothing.
        tmpAccounts.setObjectMappingListener(new BZObjectMappingListener() {
            @Override
            public void onMap(BZObject aSimpleObject, Cursor aCursor, DatabaseHelper aDBHelper, boolean aReflected) {
                aSimpleObject.setAsObjectFromResultSet(aCursor, aDBHelper, aReflected);
            }

            @Override
            public void onMapNested(BZObject aDestination, DatabaseHelper aDBHelper, String aColumn, BZObject aObjectToFill, long aID, boolean aReflected) {

            }
        });
        tmpAccounts.getSimpleObjects(dbHelper,
                "A.Accounts_Number <> ''");

        Accounts result = new Accounts();
        tmpAccounts.findMatchedByNumber(textAccount, "[,;]", true, result, null);

        // Several matches: take the first account whose code does not occur in the text
        if (result.getCount() > 1) {
            for (Iterator<BZObject> iter = result.getObjects().iterator(); iter.hasNext();) {
                BZObject object = iter.next();
                Account cArgs = (Account) object;

                String cCode = cArgs.getCode();
                if (!textContainsCode(textAccount, cCode, dbHelper)) {
                    mAccount = cArgs;
                    break;
                }
            }
        }

        if (mAccount == null && result.getCount() > 0) {
            mAccount = (Account) result.getObject(0);
        }
    }

    /**
     * Returns true as soon as the text holds a match for the pattern built from the account code,
     * which may list several entries split by ',' or ';'. When compilePattern returns null, the
     * result is false.
     */
    private boolean textContainsCode(String aText, String aCode, DatabaseHelper aDBHelper) {
        boolean result = false;

        String ePattern = getPattern(aCode, "[,;]", true, true);

        Pattern cPattern = compilePattern(aDBHelper, ePattern);
        if (cPattern != null) {
            Scanner scan = new Scanner(aText);
            scan.useLocale(Locale.US); /* Иначе при пустых локалях 12.02 будет разделено на два числа: 2.00, потому что автоматически используется запятая. */

            String cCom;
            do {
                // A horizon of 0 lets the search run to the end of the input; null means no
                // further match.
                cCom = scan.findWithinHorizon(cPattern, 0);
                if (cCom != null) {
                    result = true;
                }
            }
            while (cCom != null && !result);

            // close the scanner
            scan.close();
        }

        return result;
    }

    /**
     * Joins a delimited list into one alternation of groups, lowercased with Locale.US. For
     * example, "abc; ::x\d+" splits into "abc" and "::x\d+". The first goes through preparePattern
     * and addBoundaries; the second loses its prefix and is used as is, giving
     * "(...abc...)|(x\d+)". Entries that are empty after preparation are skipped, and a null or
     * empty list yields "".
     */
    private String getPattern(String aCommands,
                              String aStringDelimiter,
                              boolean aAddCommandDelimiters,
                              boolean aAddBoundaryDelimiters) {
        StringBuilder result = new StringBuilder();

        if (aCommands != null && !aCommands.isEmpty()) {
            String lCommandsDelimiters = aAddCommandDelimiters ? "\\b" : "";
            String lWordBoundariesDelimiters = aAddBoundaryDelimiters ? "\\b" : "";

            String lCommands = aCommands.toLowerCase(Locale.US);
            Scanner cScanner = new Scanner(lCommands);
            cScanner.useLocale(Locale.US);
            cScanner.useDelimiter(aStringDelimiter.isEmpty() ? "[,;]" : aStringDelimiter);
            while (cScanner.hasNext()) {
                String cCom = cScanner.next();
                cCom = cCom.trim();
                // Commands starting with "::" are taken as ready regular expressions
                boolean isFullRegexp = false;
                if (cCom.startsWith("::")) {
                    cCom = cCom.substring(2);
                    isFullRegexp = true;
                } else {
                    cCom = BZRegExp.preparePattern(cCom);
                }
                if (!cCom.isEmpty()) {
                    if (result.length() > 0)
                        result.append("|");

                    result.append("(");
                    if (isFullRegexp) {
                        result.append(cCom);
                    } else {
                        result.append(BZRegExp.addBoundaries(cCom, lCommandsDelimiters, lWordBoundariesDelimiters));
                    }
                    result.append(")");
                }
            }
            cScanner.close();
        }

        return result.toString();
    }

    private Pattern compilePattern(DatabaseHelper dbHelper, String ePattern) {
        return BZRegExp.compilePattern(ePattern, dbHelper, false);
    }

    /**
     * Copies only the first id of the filter's account value onto mAccount; other value types
     * leave mAccount as created.
     */
    private void setAccountFromFilters(BZFilters filters) {
        if (filters != null) {
            BZFilter filterAccount = filters.getFilter("mAccount");
            if (filterAccount != null) {
                Object value = filterAccount.getValue();
                if (Account.class.isAssignableFrom(value.getClass())) {
                    mAccount.setID(((Account) value).getFirstOfIDs());
                }
            }
        }
    }

    /**
     * Puts the time, the clipboard text as the message content, an empty sender address and the
     * account id into the intent, then queues it for SmsMessageReceiverJobIntentService under its
     * JOB_ID.
     */
    public void parseTransaction(Context context) {
        Intent mServiceIntent = new Intent(context, SmsMessageReceiverJobIntentService.class);

        mServiceIntent.putExtra("TimestampMillis", mDateTime.getTimeInMillis());
        mServiceIntent.putExtra("fromAddress", "");
        mServiceIntent.putExtra("smsContent", mClipboardText);
        mServiceIntent.putExtra("accountId", mAccount.getID());

        JobIntentService.enqueueWork(context, SmsMessageReceiverJobIntentService.class,
                SmsMessageReceiverJobIntentService.JOB_ID,
                mServiceIntent);
    }
}
