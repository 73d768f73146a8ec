/*
 * Shows one recurring transaction as a header row in an expandable, flexible adapter list, with
 * its flat children listed right below it. Binding fills a ViewHolder from one SQL row keyed by
 * the header ID. The bar scale is then set from the parent PermanentType's totals. Checking the
 * header pushes its children's IDs into the parent's checked totals and brings the adapter
 * selection of the rows that follow in line. Export writes either each child record or the
 * header's own record through PermanentTransaction.
 */
package bme.database.transactionpermanentreports;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.binding.BindableSQLQuery;
import bme.database.binding.ViewHolderSQLField;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.PermanentTransaction;
import bme.ui.calendar.BaseDatesRangeSpinner;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class PermanentTransactionHeader extends BasePermanentTransaction<PermanentTransactionItems>{


    @Override
    protected PermanentTransactionItems instaniateChildren() {
        return new PermanentTransactionItems();
    }

    @Override
    public boolean getIsFlatChildAdmitted(final Cursor cursorFill, boolean isFlat) {

        // The fill cursor admits a flat child only when its integer at column 17 is positive; zero
        // or a negative value leaves the child out.
        return  cursorFill.getInt(17) > 0;
    }

    @Override
    public String getFirstLetterOfName(Context context, String name) {
        // The name argument is ignored, so the first letter always comes from this object's own
        // getName().
        return super.getFirstLetterOfName(context, getName());
    }

    public PermanentTransactionHeader(){
        super();
        // Headers and their editor class both read the PermanentTransactions table.
        setTableName("PermanentTransactions");
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> notUpdatableFieldsMap) {
        super.initDBReadOnlyFieldsMap(notUpdatableFieldsMap);
    }

    @Override
    public String getLongName(Context context, DatabaseHelper databaseHelper, BZExpandableItems parents, int uniqueNodes, BZPeriodFormatter formatter) {
        // The date range goes first, then a comma, then the short long name, giving text such as
        // "<range>, <name>". The parents, uniqueNodes and formatter arguments play no part.
        return getFormattedRange(context, databaseHelper).concat(", ").concat(getLongName(context));
    }

    /**
     * Turns a stored date string into a Date with the database's own date format. Text that will
     * not parse gives the current date, so a bad value still produces a range rather than an
     * exception.
     */
    private Date parseDate(DatabaseHelper db, String stringDate){
        try {
            return db.getDatabaseDateFormat().parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * Reads the start and end dates of this header's row and turns them into range text. The
     * result stays "" when the cursor is null or no row matches the ID.
     */
    private String getFormattedRange(final Context context, final DatabaseHelper db) {
        String sql = "SELECT PT.PermanentTransactions_Date, " +
                "       PT.PermanentTransactions_EndDate " +
                " FROM PermanentTransactions PT " +
                " WHERE PT.PermanentTransactions_ID = " + getID();
        final Cursor cursor = getCursor(db, sql, new String[0]);
        String result = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String startDate = cursor.getString(0);
                String endDate = cursor.getString(1);
                // A missing or malformed date falls back to "now" in parseDate, so the range may
                // end, or start, at the current moment.
                result = BaseDatesRangeSpinner.getFormattedRange(context, parseDate(db, startDate), parseDate(db, endDate), 100L, true);
            }
            cursor.close();
            closeDatabase(db);
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        setupContentView(view, adapter);
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder vh, int position, List payloads) {
        BZFlexibleExpandableAdapter ba = (BZFlexibleExpandableAdapter) adapter;
        boolean useGeoLocation = BZAppPreferences.getIsGroupsVisibleForTransactions(ba.getContext());
        ViewHolder vhd = (ViewHolder) vh;
        // Fields are bound from the SQL row before super runs, so any work super does on the
        // holder sees values that are already filled in.
        vhd.bindFromQuery(ba.getDatabaseHelper(), this, useGeoLocation);
        super.bindViewHolder(adapter, vh, position, payloads);
        // The cast assumes every header sits under a PermanentType. Using the parent's maximum
        // gives all sibling bars one common scale.
        PermanentType parentCategory = (PermanentType) ba.getExpandableParent(this);
        vhd.mBarsLayout.setBarMaxValue(parentCategory.mTotals.mMaximum);
    }

    /**
     * Column order fixes the indexes used below: 0 note, 1 contractor, 2 value, 3 currency name, 4
     * rate, 5 currency value, 6 IsForeign, 7 node, 8 budget icon, 9 budget item, 10 project, 11
     * unit, 12 ShowDimensions, 13 planned, 14 eliminable, 15 to 18 budget item, contractor,
     * project and unit IDs, 19 location name, 20 location ID. The text stops at the ID comparison,
     * so it forms a full statement only once an ID value follows it.
     */
    @BindableSQLQuery(query = "Select " +
        " PT.PermanentTransactions_Note," +
        " CASE" +
        "\tWHEN CS.Contractors_IsHidden = 1" +
        "\tTHEN '' " +
        "\tELSE CS.Contractors_Name END AS Contractors_Name," +
        " PT.PermanentTransactions_Value," +
        " C.Currencies_Name," +
        " PT.PermanentTransactions_CurrencyRate," +

        " PT.PermanentTransactions_CurrencyValue," +
        " A.Currencies_ID - C.Currencies_ID AS IsForeign," +
        " NDO.Nodes_Name," +

        "\tCASE " +
        "\t\tWHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1" +
        "\t\tTHEN '\uf10c'" +
        "\t\tWHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0" +
        "\t\tTHEN '\uf0ad'" +
        "\t\tWHEN BI.BudgetItems_IsIncome = 1 " +
        "\t\tTHEN '\uf055'" +
        "\t\tWHEN BI.BudgetItems_IsOutcome = 1" +
        "\t\tTHEN '\uf056'" +
        "\tEND    ||" +
        "\tCASE " +
        "\t\tWHEN BI.BudgetItems_IsSummary = 1" +
        "\t\tTHEN ' ' || '\uf012'" +
        "\t\tELSE '' " +
        "\tEND    AS BudgetItems_Icon," +

        "  CASE" +
        "\tWHEN BI.BudgetItems_IsHidden = 1" +
        "\tTHEN '' " +
        "\tELSE BI.BudgetItems_Name END AS BudgetItems_Name," +
        " CASE" +
        "\tWHEN P.Projects_IsHidden = 1" +
        "\tTHEN '' " +
        "\tELSE P.Projects_Name END AS Projects_Name," +
        " CASE" +
        "\tWHEN U.Units_IsHidden = 1" +
        "\tTHEN '' " +
        "\tELSE U.Units_Name END AS Units_Name," +

        " CASE " +
        "\tWHEN (SELECT COUNT(PTD.PermanentTransactionDetails_ID) FROM PermanentTransactionDetails PTD WHERE PTD.PermanentTransactions_ID = PT.PermanentTransactions_ID) <> 1" +
        "\tTHEN 0" +
        "\tELSE 1 END AS ShowDimensions," +

        " PT.PermanentTransactions_Planned," +
        " BI.BudgetItems_Eliminable," +
        " BI.BudgetItems_ID," +
        " CS.Contractors_ID, P.Projects_ID, U.Units_ID," +
        " CASE" +
        "\tWHEN L.Locations_IsHidden = 1" +
        "\tTHEN '' " +
        "\tELSE L.Locations_Name END AS Locations_Name," +
        " L.Locations_ID" +

        " FROM PermanentTransactions PT " +
        "\tJOIN Accounts A   ON (A.Accounts_ID = PT.Accounts_ID)" +
        "   JOIN Currencies C ON (C.Currencies_ID = PT.Currencies_ID) " +
        "\tLEFT JOIN Contractors CS ON (CS.Contractors_ID = PT.Contractors_ID) " +
        "\tLEFT JOIN Projects P " +
        "\t\tON (P.Projects_ID \t\t= PT.Projects_ID) " +
        "\tLEFT JOIN BudgetItems BI " +
        "\tON (BI.BudgetItems_ID \t= PT.BudgetItems_ID) " +
        "\tLEFT JOIN Units U " +
        "\t\t\tON (U.Units_ID \t\t\t= PT.Units_ID) " +
        "\tLEFT JOIN Locations L " +
        "\t\tON (L.Locations_ID \t\t= PT.Locations_ID)" +
        " LEFT JOIN Nodes NDO " +
        "\tON (PT.Nodes_ID = NDO.Nodes_ID " +
        "\t\tAND COALESCE(NDO.Nodes_IsLocal, 0) = 0     ) " +
        "WHERE PT.PermanentTransactions_ID = ")
    static class ViewHolder extends BZExpandableViewHolder {

        // Annotation indexes refer to the query columns above. An index of -1 binds no column.
        @ViewHolderSQLField(index = 0)
        public TextView mNote;

        @ViewHolderSQLField(index = 1, parentsTable = "Contractors", childIdIndex = 16)
        public IconTextView mContractor;

        // The name comes from column 9, the icon from column 8 and the empty flag from column 12.
        // ShowDimensions is 1 only with exactly one detail row, so zero or two details both give
        // 0.
        @ViewHolderSQLField(index = 9, icon = 8, emptyIndex = 12, parentsTable = "BudgetItems", childIdIndex = 15)
        public IconTextView mBudgetItem;

        @ViewHolderSQLField(index = 10, emptyIndex = 12, fixedIcon = "\uf097", parentsTable = "Projects", childIdIndex = 17)
        public IconTextView mProject;

        @ViewHolderSQLField(index = 11, emptyIndex = 12, fixedIcon = "\uf2c0", parentsTable = "Units", childIdIndex = 18)
        public IconTextView mPerson;

        @ViewHolderSQLField(index = 19, fixedIcon = "\uf041", parentsTable = "Locations", childIdIndex = 20)
        public IconTextView mLocation;

        @ViewHolderSQLField(index = -1)
        public IconTextView mPermanentType;

        @ViewHolderSQLField(index = 7, fixedIcon = "\uf1d9")
        public IconTextView mNode;

        @ViewHolderSQLField(index = 2, isMoney = true)
        public TextView mValue;

        // IsForeign (column 6) is the account currency ID minus the transaction currency ID. It is
        // zero only when the two match.
        @ViewHolderSQLField(index = 5, isComplex = true, isMoney = true, emptyIndex = 6)
        public TextView mCurrency;

        @ViewHolderSQLField(index = -1)
        public TextView mTotal;

        @ViewHolderSQLField(index = 2, isScale = true)
        public BarsLinearLayout mBarsLayout;

        // Column 14 is BudgetItems_Eliminable. When it is 1, that colour wins whatever the sign;
        // otherwise a value below ViewsHelper.ZERO is drawn as outcome and anything else as
        // income.
        @Override
        protected int getScaleColor(Cursor cursor, BZObject object, double value) {
            int planeParent = cursor.getInt(14);
            if (planeParent == 1)
                return BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE;
            else
                if (value < ViewsHelper.ZERO)
                    return BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME;
                else
                    return BZAppColors.BACKGROUND_BAR_COLOR_INCOME;
        }

        // Column 13 (Planned) picks the plan or normal palette, and column 14 (Eliminable) picks
        // primary or secondary within it. For example, planned 1 with eliminable 0 gives
        // PRIMARY_PLAN_TEXT_COLOR.
        @Override
        protected int getTextMainColor(Cursor cursor, BZObject object) {
            int planeParent = cursor.getInt(14);
            int isFuture = cursor.getInt(13);
            if (isFuture == 1) {
                if (planeParent == 0)
                    return BZAppColors.PRIMARY_PLAN_TEXT_COLOR;
                else
                    return BZAppColors.SECONDARY_PLAN_TEXT_COLOR;
            }
            else{
                if (planeParent == 0)
                    return BZAppColors.PRIMARY_TEXT_COLOR;
                else
                    return BZAppColors.SECONDARY_TEXT_COLOR;
            }
        }

        @Override
        protected String formatComplexValue(DatabaseHelper helper, Cursor cursor, String text) {
            DecimalFormat df = helper.getMoneyFormat();
            String currencyName = cursor.getString(3);
            String currencyRate = df.format(cursor.getDouble(4));
            text = text
                    .concat(" ")
                    .concat(currencyName)
                    .concat(" (")
                    .concat(currencyRate)
                    .concat(")");
            return text;
        }

        public ViewHolder(View view, FlexibleAdapter adapter){
            super(view, adapter, true);
            this.mBarsLayout = (BarsLinearLayout) view.findViewById(R.id.bars_layout);
            // The bar layout must be set before the text views, and it shows the value from column
            // 2 as a scaled bar.
            mBarsLayout.setBar(true);
            mBarsLayout.setBarAlpha(BZAppColors.BACKGROUND_BAR_AlPHA);
            this.mNote = (TextView)view.findViewById(R.id.item_note);
            this.mContractor = (IconTextView) view.findViewById(R.id.item_contractor);
            this.mBudgetItem = (IconTextView) view.findViewById(R.id.item_budgetitem);
            this.mProject = (IconTextView) view.findViewById(R.id.item_project);
            this.mPerson = (IconTextView) view.findViewById(R.id.item_person);
            this.mLocation = (IconTextView) view.findViewById(R.id.item_location);
            this.mPermanentType = (IconTextView) view.findViewById(R.id.item_permanent_type);
            this.mNode = (IconTextView) view.findViewById(R.id.item_node);
            this.mValue = (TextView) view.findViewById(R.id.item_value);
            this.mCurrency = (TextView) view.findViewById(R.id.item_currency);
            this.mTotal = (TextView) view.findViewById(R.id.item_total);
        }
    }

    @Override
    protected void itemCheckChanged(BZFlexibleAdapter adapter) {
        BZFlexibleExpandableAdapter parentAdapter = (BZFlexibleExpandableAdapter) adapter;
        PermanentType parentCategory = (PermanentType) parentAdapter.getExpandableParent(this);
        // Adding or removing on the parent's checked totals keeps its selected sums in step with
        // this header's check state.
        ArrayList<Long> childrenIDs = getFlatChildrenIds();
        if (getChecked()){
            parentCategory.mCheckedTotals.addSelection(childrenIDs);
        } else {
            parentCategory.mCheckedTotals.removeSelection(childrenIDs);
        }
        boolean needUpdate = false;
        // The loop assumes the flat children follow the header directly and in ID order. With the
        // header at position 5 and children [11, 12], positions 6 and 7 are checked. A row is
        // toggled only if its ID matches and its selection differs from the header.
        int parentItemPosition = parentAdapter.getGlobalPositionOf(this);
        for (long childID: childrenIDs){
            parentItemPosition++;
            BZNamedObject flatChild = (BZNamedObject) parentAdapter.getItem(parentItemPosition);
            if (flatChild != null)
                if (flatChild.getID() == childID){
                    if (parentAdapter.isSelected(parentItemPosition) != getChecked()) {
                        parentAdapter.toggleSelection(parentItemPosition);
                        needUpdate = true;
                    }
                }
        }
        // Activation is refreshed on every bound holder only when at least one row's selection
        // changed.
        if (needUpdate)
            for (FlexibleViewHolder holder: parentAdapter.getAllBoundViewHolders())
                holder.toggleActivation();
    }

    @Override
    public void saveHeaderToFile(Context context, DatabaseHelper db, PrintWriter out, ArrayList<BZObject> objects) {
        // The column header line comes from a PermanentTransaction built with false, so the layout
        // matches the rows that saveToFile writes.
        PermanentTransaction headerTransaction = new PermanentTransaction(false);
        headerTransaction.saveHeaderToFile(context, db, out, objects);
    }

    @Override
    public void saveToFile(Context context, DatabaseHelper db, BZObjectMappingListener objectMappingListener, PrintWriter out, SimpleDateFormat dateFormat, boolean selectedOnly, DecimalFormat decimalFormat, ArrayList<BZObject> objects) {
        // Nothing is written when only selected items are wanted and this header is unchecked.
        if (getChecked() || !selectedOnly) {
            PermanentTransaction headerTransaction = new PermanentTransaction();
            ArrayList<Long> childrenIDs = getFlatChildrenIds();
            // With children, each child ID is exported in detail mode. Without any, the header's
            // own ID is exported. The inner call gets false for selectedOnly, since the selection
            // check has already been done here.
            if (childrenIDs.size() > 0) {
                headerTransaction.setSelectDetail(true);
                for (Long id : childrenIDs) {
                    headerTransaction.setID(id);
                    headerTransaction.saveToFile(context, db, objectMappingListener, out, false, decimalFormat, objects);
                }
            } else {
                headerTransaction.setID(getID());
                headerTransaction.saveToFile(context, db, objectMappingListener, out, false, decimalFormat, objects);
            }
        }
    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_transactions_header;
    }

    @Override
    public boolean getIsChildrensFlat() {
        // Returning true makes the children flat, which is what getFlatChildrenIds and the
        // position walk in itemCheckChanged rely on.
        return true;
    }

    @Override
    public boolean isCheckable() {
        return true;
    }

}
