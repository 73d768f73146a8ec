/*
 * Links two existing transactions into one connected pair, stored as a start transaction ID and an
 * end transaction ID. Loading a row fills in only those two IDs. The date, currency, value and
 * rate shown for the pair are all read from the start transaction through the DatabaseHelper when
 * needed. In edit mode both transactions become form fields, and improveParentFilters narrows the
 * end-transaction choices to match the start. Display code builds an account caption from a join
 * query, and save writes only once both IDs are set.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ConnectedTransactionIndexes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObjects;
import bme.database.xmlbase.XMLNamedObject;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Element;

@SuppressWarnings("WeakerAccess")
public class ConnectedTransaction extends BZNamedObject {
    /**
     * Both sides are required when the object goes through XML and are serialized as named
     * objects. Here they hold only an ID until a getter on Transaction loads more.
     */
    @Element(required = true, type = XMLNamedObject.class)
    private Transaction mStartTransaction;
    @Element(required = true, type = XMLNamedObject.class)
    private Transaction mEndTransaction;

    /**
     * Both transactions start out as fresh Transaction objects, so getters never see null. Their
     * IDs stay unset until the two-argument constructor or a cursor load assigns them.
     */
    public ConnectedTransaction() {
        super();
        setTableName("ConnectedTransactions");
        mStartTransaction = new Transaction(false);
        mEndTransaction = new Transaction(false);
    }

    public ConnectedTransaction(long startTransactionId, long endTransactionId) {
        this();
        mStartTransaction.setID(startTransactionId);
        mEndTransaction.setID(endTransactionId);
    }

    @Override
    protected void initFields(Context context, String mode, LinkedHashMap<String, String> fields) {
        fields.clear();
        if(mode.equals("edit")) {
            fields.put("mStartTransaction", context.getString(R.string.bz_transaction));
            fields.put("mEndTransaction", context.getString(R.string.bz_transaction));
        }
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> mDBFields) {
        super.initDBFieldsMap(mDBFields);

        mDBFields.remove("mName");
        mDBFields.put("mStartTransaction", "StartTransactions_ID");
        mDBFields.put("mEndTransaction", "EndTransactions_ID");
    }

    @Override
    protected String getSelectQuery(long id){
        String result = null;
        if(!mTableName.isEmpty()){
            result = "SELECT CT.ConnectedTransactions_ID," +
                    "       CT.ConnectedTransactions_UUID," +
                    "       CT.StartTransactions_ID," +
                    "       CT.EndTransactions_ID" +
                    " FROM ConnectedTransactions CT" +
                    " WHERE CT.ConnectedTransactions_ID = " + id;
        }

        return result;
    }

    @Override
    protected BZFilters improveParentFilters(DatabaseHelper dbHelper, String key, BZFilters mainObjectFilter) {
        BZFilters result = new BZFilters();

        // filter for new connected transactions
        long valueId = -1;
        double currencyValue = 0;
        if(key.equals("mEndTransaction")){
            valueId = mStartTransaction.getID();
            currencyValue = -mStartTransaction.getCurrencyValue(dbHelper);
        }
        if(valueId > 0) {
            result.addFilter("#Virtual_TransactionsCurrencyValue", "",
                    "Transactions_CurrencyValue", "T",
                    true, BZConditions.EQUAL, currencyValue);
        }
        result.addFilter("#Virtual_TransactionsPlanned", "",
                "Transactions_Planned", "T",
                true, BZConditions.EQUAL, 0);

        return(result);
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance(){
        return(new ConnectedTransactionIndexes());
    }

    @Override
    public void setCacheForColumnsIndexes(Cursor rs, BZCursorColumnsIndexes cursorColumnsIndexes){
        super.setCacheForColumnsIndexes(rs, cursorColumnsIndexes);
        if(!cursorColumnsIndexes.getInitialized()) {
            ConnectedTransactionIndexes coi = (ConnectedTransactionIndexes) cursorColumnsIndexes;
            coi.StartTransaction = rs.getColumnIndex("StartTransactions_ID");
            coi.EndTransaction = rs.getColumnIndex("EndTransactions_ID");
        }
    }

    @Override
    public void setObjectFromResultSet(Cursor rs, DatabaseHelper dbHelper, Boolean isNested) {
        // Only positive indexes are read. A column that getColumnIndex reports as missing (-1)
        // therefore leaves the current ID untouched.
        super.setObjectFromResultSet(rs, dbHelper, isNested);

        ConnectedTransactionIndexes coi = (ConnectedTransactionIndexes)getCursorColumnsIndexes();

        if(coi.StartTransaction > 0) mStartTransaction.setID(rs.getLong(coi.StartTransaction));
        if(coi.EndTransaction > 0) mEndTransaction.setID(rs.getLong(coi.EndTransaction));
    }

    /**
     * Returns the start transaction's date, time, year and short weekday in numeric form, or an
     * empty string when the start has no date.
     */
    public String getSummary(DatabaseHelper dbHelper){
        String result = "";

        Date dateStart = mStartTransaction.getDateTime(dbHelper);
        if(dateStart != null) {
            result = DateUtils.formatDateTime(dbHelper.getContext(), dateStart.getTime(),
                    DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_ABBREV_WEEKDAY
                            | DateUtils.FORMAT_NUMERIC_DATE);
        }
        return(result);
    }

    public String getCurrency(DatabaseHelper dbHelper){
        return(mStartTransaction.getCurrency(dbHelper));
    }

    /**
     * The sign is dropped so the pair shows a single amount. A start value of -250.00 is shown as
     * 250.00.
     */
    public double getValue(DatabaseHelper dbHelper){
        return(Math.abs(mStartTransaction.getCurrencyValue(dbHelper)));
    }

    public double getCurrencyRate(DatabaseHelper dbHelper){
        return(mStartTransaction.getCurrencyRate(dbHelper));
    }

    public long getCurrencyID(DatabaseHelper dbHelper){
        return(mStartTransaction.getCurrencyID(dbHelper));
    }

    @Override
    public void save(DatabaseHelper dbHelper, boolean validateLogic) {
        // check that start & end transaction has been setup
        if(mStartTransaction.getID() > 0 && mEndTransaction.getID() > 0) {
            super.save(dbHelper, validateLogic);
        }
    }

    /**
     * Returns true when at least one connection joins the two accounts in either direction and its
     * start transaction's time lies within the range. The millisecond bounds are turned into
     * yyyyMMddHHmmss numbers by SimpleDateFormat to compare with Transactions_Time. The cursor and
     * database are closed only when a cursor was returned.
     */
    public boolean existTransactions(DatabaseHelper dbHelper, long dateTimeStart, long dateTimeEnd, Account accountIDStart, Account accountIDEnd){
        boolean result = false;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        String query = "SELECT CT.ConnectedTransactions_ID" +
                "  FROM ConnectedTransactions CT" +
                "   JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID" +
                "   JOIN Transactions TE ON CT.EndTransactions_ID \t= TE.Transactions_ID" +
                "   JOIN Accounts ACS ON TS.Accounts_ID = ACS.Accounts_ID" +
                "   JOIN Accounts ACE ON TE.Accounts_ID = ACE.Accounts_ID" +
                " WHERE ((TS.Accounts_ID = " + accountIDStart.getID() +  " \t\t AND TE.Accounts_ID = " + accountIDEnd.getID() + "\t\t)" +
                " \t\tOR (TE.Accounts_ID = " + accountIDStart.getID() +  " \t\t AND TS.Accounts_ID = " + accountIDEnd.getID() + "\t\t))" +
                "   \tAND TS.Transactions_Time BETWEEN " + formatter.format(dateTimeStart) + " AND " + formatter.format(dateTimeEnd);
        Cursor rs = getCursor(dbHelper, query, null);
        if(rs != null) {
            result = rs.moveToFirst();
            rs.close();
            closeDatabase(dbHelper);
        }

        return(result);
    }

    @Override
    public String getFirstLetterOfName(Context context, String fieldName) {
        // Names shorter than two characters, including the empty name, are returned whole;
        // otherwise only the first character is returned.
        if(getName().length() < 2) return(getName());

        return(getName().substring(0, 1));
    }

    @Override
    public String getLongName(Context context){
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        Date startDate = mStartTransaction.getDateTime(dbHelper);
        String result = (startDate != null ? DateUtils.formatDateTime(context, startDate.getTime(), DateUtils.FORMAT_SHOW_TIME) : "")
                .concat(" ")
                .concat(getName());
        return(result);
    }

    private CharSequence getConnectedAccountsCaption(DatabaseHelper dbHelper){
        // The first account shown belongs to the start transaction when its value is negative, and
        // to the end transaction otherwise. Returns null when the join finds no row, for example
        // when a linked transaction or account row is absent.
        CharSequence result = null;

        String query = "SELECT " +
                "\tCASE   " +
                "\tWHEN TS.Transactions_CurrencyValue < 0        " +
                "THEN ACS.Accounts_Name       " +
                "ELSE ACE.Accounts_Name   " +
                "END AS Start_Name," +
                "\tCASE   " +
                "\tWHEN TS.Transactions_CurrencyValue < 0        " +
                "THEN ACE.Accounts_Name       " +
                "ELSE ACS.Accounts_Name   " +
                "END AS End_Name" +
                "  FROM ConnectedTransactions CT" +
                "   JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID" +
                "   JOIN Transactions TE ON CT.EndTransactions_ID = TE.Transactions_ID" +
                "   JOIN Accounts ACS ON TS.Accounts_ID = ACS.Accounts_ID" +
                "   JOIN Accounts ACE ON TE.Accounts_ID = ACE.Accounts_ID" +
                " WHERE CT.ConnectedTransactions_ID = " + this.getID();
        Cursor rs = getCursor(dbHelper, query, null);
        if(rs != null){
            if(rs.moveToFirst()){
                // An icon span from ViewsHelper is placed between the two account names.
                Spannable spannable = ViewsHelper.getIconSpannable(dbHelper.getContext(), "\uf178");
                result = TextUtils.concat(rs.getString(0)," ", spannable, " ",rs.getString(1));
            }
            rs.close();
            closeDatabase(dbHelper);
        }

        return(result);
    }

    @Override
    public CharSequence getExtendedLongName(Context context){
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        Date startDate = mStartTransaction.getDateTime(dbHelper);
        String startDateTime = startDate != null ? DateUtils.formatDateTime(context, startDate.getTime(), DateUtils.FORMAT_SHOW_TIME) : "";
        CharSequence connectedAccounts = getConnectedAccountsCaption(dbHelper);

        if(connectedAccounts == null) {
            return (startDateTime.concat(", ").concat(getLongName(context)));
        } else {
            return(TextUtils.concat(startDateTime, ", ", connectedAccounts));
        }
    }

    @Override
    public boolean fieldHasDefaultValue(String fieldName){
        boolean result = false;

        return(result);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter _adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        super.bindViewHolder(_adapter, holder, position, payloads);
        BZFlexibleAdapter adapter = (BZFlexibleAdapter)_adapter;
        DatabaseHelper dbHelper = adapter.getDatabaseHelper();
        View baseView = ((BZNamedViewHolder)holder).getContentView();

        DecimalFormat decimalFormat = adapter.getMoneyFormat();
        String currency = null;
        if(adapter.getProfileCurrencyId(dbHelper) != getCurrencyID(dbHelper)){
            double currencyRate = getCurrencyRate(dbHelper);
            currency = getCurrency(dbHelper);
            if(currency != null) {
                currency = currency.concat(" (").concat(decimalFormat.format(currencyRate)).concat(")");
            }
        }
        ViewsHelper.setTextOrGone(baseView, R.id.item_currency, currency, BZAppColors.PRIMARY_TEXT_COLOR);

        TextView text = (TextView)baseView.findViewById(R.id.item_value);
        text.setText(decimalFormat.format(getValue(dbHelper)));
    }

    @Override
    public boolean setupAdditionalFilter(Context context, BZFilter filter, BZFilters mainFilters, BZObjects mainObjects){
        boolean result = true;

        String fn = filter.getKey();
        if (fn.equals("mDateTime") || fn.equals("mDateTime_01")) {
            filter.setFieldName("Transactions_Time");
            filter.setTableAlias("TS");
        }

        return(result);
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_connected_transactions;
    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_connected_transactions;
    }
}
