/*
 * Lists SMS messages, or text files, that can be imported for one account over a date range, and
 * lets the user check some and trigger the import. applyFilters turns the account's number list
 * into a custom query condition plus a per-row filter. The date range spinner feeds mRangeStart
 * and mRangeEnd, which both that condition and the text-file modification-time check read.
 * setAccount and applyRange both reapply the filters, so changing either one refilters using the
 * current value of the other. For an account without actual transactions, all loaded rows start
 * out checked.
 */
package bme.activity.views;

import android.content.Context;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.ListActionMode;
import bme.activity.viewslist.RangedListPagerView;
import bme.database.adapters.IListAdapter;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ShortMessageIndexes;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.ISQLQueryCustomFilterListener;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.virtualobjects.TextFiles;
import bme.ui.calendar.BaseDatesRangeSpinner;
import bme.utils.strings.BZParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("ConstantConditions")
public class ImportSMSMessagesView extends RangedListPagerView {
    private ImportSMSMessagesViewListener mImportSMSMessagesViewListener;
    private Account mAccount;
    /**
     * Range bounds from the spinner. A null bound leaves that side open.
     */
    private Calendar mRangeStart;
    private Calendar mRangeEnd;

    public ImportSMSMessagesView(Context context) {
        super(context);
    }

    @Override
    public IListAdapter instantiateAdapter(BZNamedObjects namedObjects, BZFilters filters, String databaseTableName, String databaseOrderColumn) {
        IListAdapter adapter = super.instantiateAdapter(namedObjects, filters, databaseTableName, databaseOrderColumn);

        final BZObjects objects = adapter.getObjects();
        Class<TextFiles> textFiles = TextFiles.class;

        // Only a TextFiles collection gets this file filter. Message collections are narrowed in
        // applyFilters instead.
        if(textFiles.isAssignableFrom(objects.getClass())) {
            ((TextFiles)objects).setTextFilesListener(new TextFiles.TextFilesListener() {
                @Override
                public boolean beforeAddFile(File file) {
                    boolean result = true;

                    if(mRangeStart != null) {
                        // Both bounds are exclusive here, so a file modified exactly at the start
                        // or end instant is skipped. The message condition uses inclusive >= and
                        // <= instead.
                        result = file.lastModified() > mRangeStart.getTimeInMillis();
                    }

                    if(mRangeEnd != null) {
                        result = result && file.lastModified() < mRangeEnd.getTimeInMillis();
                    }

                    return result;
                }
            });
        }

        return adapter;
    }

    private String createAccountCondition (String accountRegExpString, String separator, Calendar rangeStart, Calendar rangeEnd) {
        StringBuilder result = new StringBuilder();

        // An empty number list gives "(1 = 0)", which matches no row, so an account without
        // numbers shows nothing. Otherwise only date bounds are produced, e.g. start 1000 and end
        // 2000 give " date >= 1000 AND date <= 2000". With no range, the condition is empty.
        if(accountRegExpString.isEmpty()) {
            result.append("(");
            result.append("1 = 0");
            result.append(")");
        } else {
            if(rangeStart != null) {
                result.append(" date >= ");
                result.append(rangeStart.getTimeInMillis());
            }

            if(rangeEnd != null) {
                if(result.length() > 0) {
                    result.append(" AND");
                }

                result.append(" date <= ");
                result.append(rangeEnd.getTimeInMillis());
            }
        }

        return result.toString();
    }

    private void applyFilters(Account account, Calendar rangeStart, Calendar rangeEnd) {
        // A null account leaves the adapter's condition and filters untouched.
        if(account != null) {
            IListAdapter adapter = getAdapter();
            BZObjects objects = adapter.getObjects();

            if(TextFiles.class.isAssignableFrom(getAdapter().getObjects().getClass())) {
                // For text files, the account's number text itself becomes the custom condition.
                adapter.setCustomCondition(account.getNumber());
            } else {
                // The adapter's own date filters are switched off because the custom condition
                // already carries the date range.
                adapter.getFilters().setActive("mDateTime", false);
                adapter.getFilters().setActive("mDateTime_01", false);

                adapter.setCustomCondition(createAccountCondition(
                    account.getNumber(),
                    "[,;]",
                    rangeStart,
                    rangeEnd
                ));

                new Accounts().add(account);

                // This regular expression is built from the account's number list and matched
                // against each sender name below.
                final String numberRegExp = account.getGroupedForRegexpItem(
                    account.getNumber(),
                    "[,;]",
                    true,
                    true
                );

                // Semicolons become commas, line breaks and tabs become spaces, then the text is
                // split on commas. Each piece is trimmed when compared, e.g. "900,\n1234" gives
                // "900" and "1234".
                final ArrayList<String> numbers = BZParser.parseText(
                    account.getNumber()
                        .replace(';', ',')
                        .replaceAll("(\\r\\n)+|\\n+|\\r+|\t+", " ")
                        .trim(),
                    ","
                );

                // Installed on the collection and called per row with the base filter's verdict. A
                // row already rejected stays rejected.
                objects.setSQLQueryCustomFilterListener(new ISQLQueryCustomFilterListener() {
                    @Override
                    public boolean filterRecord(Cursor cursor, BZCursorColumnsIndexes columnIndexes, boolean result) {
                        if(result) {
                            ShortMessageIndexes indexes = (ShortMessageIndexes)columnIndexes;

                            // keep messages whose sender name matches the account or whose address is one of its numbers
                            if(!numberRegExp.isEmpty()) {
                                // The name is lowercased with the US locale, with line breaks and
                                // tabs turned into spaces, before a whole-string match. The
                                // expression therefore has to match lowercase text.
                                if(cursor.getString(
                                    indexes.Name)
                                    .toLowerCase(Locale.US)
                                    .replaceAll("(\\r\\n)+|\\n+|\\r+|\t+", " ")
                                    .matches(numberRegExp)) {
                                    return result;
                                }

                                boolean equalNumber = false;
                                String address = cursor.getString(indexes.Address).toLowerCase(Locale.US);

                                // Matching ignores case and spaces around each piece, e.g. piece "
                                // 900" equals address "900".
                                for(String number : numbers) {
                                    if(number != null && number.trim().equalsIgnoreCase(address)) {
                                        equalNumber = true;

                                        break;
                                    }
                                }

                                if(equalNumber) {
                                    return result;
                                }
                            }

                            result = false;
                        }

                        return result;
                    }
                });
            }
        }
    }

    public void setAccount(Account account) {
        mAccount = account;
        applyFilters(mAccount, mRangeStart, mRangeEnd);

        // Filters are applied before the refresh so the reloaded rows already honor them.
        getAdapter().refreshData();

        // The account must be non-null here. If it has no actual transactions yet, every loaded
        // row is checked so all can be imported at once.
        if(!mAccount.hasActualTransactions(getAdapter().getDatabaseHelper())) {
            getAdapter().setObjectsChecked(true);
        }
    }

    //region date range filter
    @Override
    protected void applyRange(BaseDatesRangeSpinner dateRangeSpinner, IListAdapter adapter) {
        super.applyRange(dateRangeSpinner, adapter);

        // Stored so a later setAccount builds its condition with this range.
        mRangeStart = dateRangeSpinner.getRangeStart();
        mRangeEnd = dateRangeSpinner.getRangeEnd();

        applyFilters(mAccount, mRangeStart, mRangeEnd);
    }
    //endregion

    @Override
    protected void setupActionsMode(View contentView) {
        super.setupActionsMode(contentView);

        getCheckedActionMode().setActionModeListener(new ListActionMode.ActionModeListener() {
            @Override
            public void onCreateActionMode(ActionMode mode, Menu menu) {
                // The id is the string resource itself, which onActionItemClicked matches.
                MenuItem mi = menu.add(0, R.string.menu_import, 40, R.string.menu_import);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            @Override
            public void onActionItemClicked(ActionMode mode, MenuItem item) {
                int checkedID = item.getItemId();

                if(checkedID == R.string.menu_import && mImportSMSMessagesViewListener != null) {
                    mImportSMSMessagesViewListener.onImport(ImportSMSMessagesView.this);
                }
            }
        });
    }

    public ImportSMSMessagesViewListener getImportSMSMessagesViewListener() {
        return mImportSMSMessagesViewListener;
    }

    public void setImportSMSMessagesViewListener(ImportSMSMessagesViewListener importSMSMessagesViewListener) {
        this.mImportSMSMessagesViewListener = importSMSMessagesViewListener;
    }

    public int getCount() {
        // Counts rows without section headers, giving the number of actual items.
        return getAdapter().getObjects().getCountWithoutSections();
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.namedobjects_refresh_date_range_v2;
    }

    /**
     * Implemented by the host to import the checked rows when Import is tapped.
     */
    public interface ImportSMSMessagesViewListener {
        public abstract void onImport(ImportSMSMessagesView view);
    }
}
