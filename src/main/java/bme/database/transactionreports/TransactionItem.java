/*
 * Shows one transaction detail row from the TransactionDetails table in an expandable report list,
 * and opens its parent transaction for editing when the row is tapped. The nested ViewHolder
 * carries a SQL query whose result columns are mapped by index onto its views through field
 * annotations. bindViewHolder runs that query for saved rows and scales the row's bar against the
 * root currency node's maximum. onClick first resolves the parent transaction ID with a separate
 * query, then loads that Transaction, prepares field preferences and shows an editor dialog that
 * saves the transaction when confirmed.
 */
package bme.database.transactionreports;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.ObjectEditorDialog;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.binding.BindableSQLQuery;
import bme.database.binding.ViewHolderSQLField;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Transaction;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.flexibleadapter.BZSQLBindableViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;
import java.util.List;

public class TransactionItem extends BaseTransaction<BZNamedObjects> {
    public TransactionItem() {
        // Bound to the detail table, so getID() throughout this class is a TransactionDetails ID,
        // not a transaction ID.
        setTableName("TransactionDetails");
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> pMap) {
        super.initDBReadOnlyFieldsMap(pMap);
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
        return new BZNamedObjects();
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        setupContentView(view, adapter);
        return new TransactionItem.ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        // Only rows with a positive ID are bound from the database; an ID of zero or less has no
        // TransactionDetails row to query, so the query-bound views are hidden instead.
        if (getID() > 0) {
            // The casts assume the item sits in a BZFlexibleExpandableAdapter whose root parent is
            // a CurrencyTransaction; any other adapter or root throws ClassCastException.
            BZFlexibleExpandableAdapter vAdapter = (BZFlexibleExpandableAdapter) adapter;
            // The groups-visibility preference is read again on every bind and passed on to the
            // query binding.
            boolean vShowGroups = BZAppPreferences.getIsGroupsVisibleForTransactions(vAdapter.getContext());
            ((BZSQLBindableViewHolder) holder).bindFromQuery(vAdapter.getDatabaseHelper(), this, vShowGroups);
            // bar scale is relative to the maximum of the root currency node
            CurrencyTransaction vRootParent = (CurrencyTransaction) vAdapter.getRootParent(this);
            ((TransactionItem.ViewHolder) holder).mBarsLayout.setBarMaxValue(vRootParent.mTotals.mMaximum);
        } else {
            ((BZSQLBindableViewHolder) holder).hideQueryAnnotated();
        }
    }

    @Override
    public boolean isCheckable() {
        // Detail rows cannot be checked, and toggleActivation below is overridden with an empty
        // body, so activation has no effect on them.
        return false;
    }

    @Override
    protected void toggleActivation(FlexibleAdapter adapter, BZNamedViewHolder holder, int position) {

    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_transactions_item;
    }

    @Override
    protected int getFlexChildLayoutResource() {
        return R.layout.flex_item_child_small;
    }

    @Override
    public int getCustomLeftGapSteps() {
        // Indents detail rows by one extra gap step.
        return 1;
    }

    /**
     * Column order is fixed by the field indices: 0 note, 1 value, 2 icon, 3 eliminable, 4–6
     * names, 7 planned, 8 percent, 9–11 IDs. The icon is one of four glyphs chosen by the
     * income/outcome flags, with a second glyph appended for summary items. Hidden items, projects
     * and units give empty names. The percent is the detail value over the transaction value times
     * 100, e.g. 25 of 100 gives 25, and a zero transaction value gives 0. The text ends at
     * "TransactionDetails_ID = ", so the detail's ID must be appended before it runs.
     */
    @BindableSQLQuery(query = "Select  TD.TransactionDetails_Note, TD.TransactionDetails_CurrencyValue," +
            "\tCASE \t\tWHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1\t\tTHEN '\uf10c'\t\tWHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0\t\tTHEN '\uf0ad'\t\tWHEN BI.BudgetItems_IsIncome = 1 \t\tTHEN '\uf055'\t\tWHEN BI.BudgetItems_IsOutcome = 1\t\tTHEN '\uf056'\tEND " +
            "   ||\tCASE \t\tWHEN BI.BudgetItems_IsSummary = 1\t\tTHEN ' ' || '\uf012'\t\tELSE '' \tEND " +
            "   AS BudgetItems_Icon, " +
            " BI.BudgetItems_Eliminable, " +
            " CASE\tWHEN BI.BudgetItems_IsHidden = 1\tTHEN '' \tELSE BI.BudgetItems_Name END AS BudgetItems_Name," +
            " CASE\tWHEN P.Projects_IsHidden = 1\tTHEN '' \tELSE P.Projects_Name END AS Projects_Name," +
            " CASE\tWHEN U.Units_IsHidden = 1\tTHEN '' \tELSE U.Units_Name END AS Units_Name," +
            " T.Transactions_Planned," +
            " CASE\tWHEN T.Transactions_CurrencyValue <> 0\tTHEN TD.TransactionDetails_CurrencyValue / T.Transactions_CurrencyValue * 100\tELSE 0 END AS DetailsValuePercent," +
            " BI.BudgetItems_ID, P.Projects_ID, U.Units_ID" +
            " FROM TransactionDetails TD " +
            "\tJOIN Transactions T\t\tON (T.Transactions_ID \t= TD.Transactions_ID) " +
            "\tLEFT JOIN Projects P \t\tON (P.Projects_ID \t\t= TD.Projects_ID) " +
            "\tLEFT JOIN BudgetItems BI \tON (BI.BudgetItems_ID \t= TD.BudgetItems_ID) " +
            "\tLEFT JOIN Units U \t\t\tON (U.Units_ID \t\t\t= TD.Units_ID) " +
            "WHERE TD.TransactionDetails_ID = ")
    static class ViewHolder extends BZExpandableViewHolder {

        @ViewHolderSQLField(errorTextId = R.string.bz_node_code_error_message, index = 0)
        public TextView mNote;
        @ViewHolderSQLField(index = 1, isMoney = true)
        public TextView mCurrencyValue;
        @ViewHolderSQLField(index = 8, isPercent = true)
        public TextView mPercent;
        // Reads the same column as the value text, so the bar length follows the detail amount,
        // measured against the maximum set in bindViewHolder.
        @ViewHolderSQLField(index = 1, isScale = true)
        public BarsLinearLayout mBarsLayout;

        // Takes its name from column 4, its parent row ID from column 9 in BudgetItems and its
        // icon from column 2, so the icon varies per item while project and unit use fixed icons.
        @ViewHolderSQLField(index = 4, parentsTable = "BudgetItems", childIdIndex = 9, icon = 2)
        public IconTextView mBudgetItem;
        @ViewHolderSQLField(index = 5, parentsTable = "Projects", childIdIndex = 10, fixedIcon = "\uf097")
        public IconTextView mProject;
        // Bound to the Units table, with its name in column 6 and its ID in column 11.
        @ViewHolderSQLField(index = 6, parentsTable = "Units", childIdIndex = 11, fixedIcon = "\uf2c0")
        public IconTextView mPerson;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            mBarsLayout = view.findViewById(R.id.bars_layout);
            mBarsLayout.setBar(true);
            mBarsLayout.setBarAlpha(BZAppColors.BACKGROUND_BAR_AlPHA);

            mNote = view.findViewById(R.id.item_note);
            mBudgetItem = view.findViewById(R.id.item_budgetitem);
            mProject = view.findViewById(R.id.item_project);
            mPerson = view.findViewById(R.id.item_person);
            mCurrencyValue = view.findViewById(R.id.item_value);
            mPercent = view.findViewById(R.id.item_percent);
        }

        // column 3 is the eliminable flag of the budget item
        @Override
        protected int getScaleColor(Cursor cursor, BZObject object, double pCurrencyValue) {
            // The eliminable flag wins over the sign, so an eliminable detail gets the eliminable
            // color even when negative. Otherwise a value below ViewsHelper.ZERO, e.g. -50, gets
            // the outcome color, and anything else, zero included, gets the income color.
            if (cursor.getInt(3) == 1) {
                return BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE;
            } else {
                if (pCurrencyValue < ViewsHelper.ZERO)
                    return BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME;
                else
                    return BZAppColors.BACKGROUND_BAR_COLOR_INCOME;
            }
        }

        // column 3 is the eliminable flag, column 7 the planned flag
        @Override
        protected int getTextMainColor(Cursor cursor, BZObject object) {
            int pIsEliminable = cursor.getInt(3);
            int pPlanned = cursor.getInt(7);
            // The planned flag picks the plan color pair, and a non-zero eliminable flag picks the
            // secondary color within that pair; e.g. planned 1 and eliminable 1 gives
            // SECONDARY_PLAN_TEXT_COLOR. A planned value other than 1 falls to the plain text
            // pair.
            if (pPlanned == 1) {
                if (pIsEliminable == 0) {
                    return BZAppColors.PRIMARY_PLAN_TEXT_COLOR;
                } else {
                    return BZAppColors.SECONDARY_PLAN_TEXT_COLOR;
                }
            } else {
                if (pIsEliminable == 0) {
                    return BZAppColors.PRIMARY_TEXT_COLOR;
                } else {
                    return BZAppColors.SECONDARY_TEXT_COLOR;
                }
            }
        }
    }

    /**
     * Looks up the parent transaction of this detail; returns -1 when no cursor is obtained or the
     * cursor has no row.
     */
    private long getTransactionsId(DatabaseHelper pDatabaseHelper) {
        String pSQLQuery = "" +
                "SELECT TD.Transactions_ID   " +
                "FROM TransactionDetails TD " +
                " WHERE TD.TransactionDetails_ID = " + getID();

        long vResult = -1;
        Cursor cursor = getCursor(pDatabaseHelper, pSQLQuery, new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                vResult = cursor.getLong(0);
            }
            cursor.close();
            // The database is closed only when a cursor was obtained.
            closeDatabase(pDatabaseHelper);
        }
        return vResult;
    }

    @Override
    public boolean onClick(final Activity pActivity, View pView, final DatabaseHelper pDatabaseHelper, BZFilters pFilterBlock) {
        // A failed lookup yields -1, which is passed to selectID as is.
        final long vTransactionsID = getTransactionsId(pDatabaseHelper);
        final Transaction pTransaction = new Transaction();
        pTransaction.selectID(pDatabaseHelper, vTransactionsID);

        BZFieldPreferences pFieldPreferences = new BZFieldPreferences();
        // Stored field preferences for the Transaction are used when they can be read; otherwise
        // they are set up from the object itself.
        if (!pFieldPreferences.readFromPreferences(pActivity, pTransaction)) {
            pFieldPreferences.setObject(pActivity, pTransaction);
        }

        ObjectEditorDialog pDialog = new ObjectEditorDialog(pActivity);
        // The dialog edits the whole parent transaction, and this detail's ID is passed along with
        // the "transfer" argument. The transaction is saved only when the dialog calls the
        // listener.
        pDialog.show(pTransaction, pFilterBlock, pFieldPreferences, "transfer", getID(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                pTransaction.save(pDatabaseHelper, false);
            }
        });
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public boolean onLongClick(Activity pActivity, View pView, DatabaseHelper pDatabaseHelper, BZFilters pFilterBlock) {
        // Long clicks are consumed without any action.
        return true;
    }
}
