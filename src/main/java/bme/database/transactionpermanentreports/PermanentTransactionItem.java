/*
 * Represents one detail row of a permanent transaction, read from PermanentTransactionDetails and
 * shown as a child row under a PermanentType group. Binding fills the nested ViewHolder from the
 * SQL query attached to it, with column positions tied to the annotated fields. It then scales the
 * row's bar against the maximum held in the parent group's totals, so every row under one type
 * shares that scale. Tapping the row does not edit the detail itself; it looks up the owning
 * permanent transaction, opens it in an editor dialog and saves it from the dialog's listener.
 */
package bme.database.transactionpermanentreports;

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
import bme.database.sqlobjects.PermanentTransaction;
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

public class PermanentTransactionItem extends BasePermanentTransaction<BZNamedObjects>
{
    public PermanentTransactionItem()
    {
        super();
        // The base class reads and writes this object through the details table, so the id from
        // getID() is a PermanentTransactionDetails id.
        setTableName("PermanentTransactionDetails");
    }

    @Override
protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> dbReadOnlyFieldsMap)
    {
        super.initDBReadOnlyFieldsMap(dbReadOnlyFieldsMap);
}

    @Override
    protected BZNamedObjects instaniateChildren()
    {
        return new BZNamedObjects();
    }

    // Looks up the permanent transaction this detail row belongs to, -1 if not found
    private long getTransactionsId(DatabaseHelper dbHelper)
    {
        // getID() is a long, so concatenating it into the SQL gives a plain numeric literal and no
        // bind arguments are needed. If no row matches, moveToFirst fails and the -1 default is
        // returned.
        Cursor cursor = getCursor(dbHelper,
                "SELECT PTD.PermanentTransactions_ID " +
                "  FROM PermanentTransactionDetails PTD " +
                " WHERE PTD.PermanentTransactionDetails_ID = " + getID(), new String[0]);

        long id = -1;
        if(cursor != null)
        {
            if(cursor.moveToFirst())
                id = cursor.getLong(0);
            cursor.close();
            // The database is closed only when a cursor was obtained, so the cursor and the
            // database are released together.
            closeDatabase(dbHelper);
        }
        return id;
    }

    @Override
    public boolean onClick(Activity activity, View view, DatabaseHelper dbHelper, BZFilters filter)
    {
        // The editor works on the parent PermanentTransaction, so the detail id is first mapped to
        // its owning transaction id.
        long tRId = getTransactionsId(dbHelper);

            final PermanentTransaction pr = new PermanentTransaction();

                pr.selectID(dbHelper, tRId);

                BZFieldPreferences fPrefs = new BZFieldPreferences();
                // Field preferences saved for PermanentTransaction are reused when they can be
                // read; otherwise new ones are built from the loaded object.
                if(!fPrefs.readFromPreferences( activity, pr ) )
                    fPrefs.setObject( activity, pr );

                ObjectEditorDialog dlg = new ObjectEditorDialog(activity);
                // The dialog also gets this detail's id, alongside the parent object and the
                // "transfer" key.
                dlg.show(pr,
                        filter,
                        fPrefs,
                        "transfer",
                        getID(), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The parent transaction is written back only when the dialog
                                // invokes this listener; closing the dialog without it leaves the
                                // database unchanged.
                                pr.save(dbHelper, false);
                            }
                        });
        // Returning true marks the click as handled, so the adapter does no further default
        // handling.
        return true;
    }

    @Override
    public boolean onLongClick(Activity activity, View view, DatabaseHelper dbHelper, BZFilters filter)
    {
        // A long press is consumed but does nothing, so no selection or context action starts from
        // a detail row.
        return true;
    }


    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, final FlexibleAdapter adapter)
    {
        // The content view is prepared before the holder is built, because the ViewHolder
        // constructor looks up child views inside it.
        setupContentView( view, adapter );

        return new ViewHolder(view, adapter);
    }
    @Override
    public void bindViewHolder(final FlexibleAdapter adapter,
                               final RecyclerView.ViewHolder _holder,
                               final int position,
                               final List payloads)
    {
        super.bindViewHolder(adapter, _holder, position, payloads);

        // The cast assumes this item is always shown by a BZFlexibleExpandableAdapter, which
        // supplies the context, the database helper and the parent lookup.
        BZFlexibleExpandableAdapter exAdapter = (BZFlexibleExpandableAdapter) adapter;

        boolean isGroupsVisible = BZAppPreferences.getIsGroupsVisibleForTransactions( exAdapter.getContext() );

        BZSQLBindableViewHolder holder = ((BZSQLBindableViewHolder)_holder);
        // The holder runs the annotated query for this item and spreads the resulting columns over
        // its annotated fields; the groups-visible preference is passed along.
        holder.bindFromQuery(exAdapter.getDatabaseHelper(), this, isGroupsVisible );

        // The parent must be a PermanentType, because its accumulated mTotals supplies the bar's
        // maximum.
        PermanentType pt = (PermanentType)exAdapter.getExpandableParent(this);
        ViewHolder viewHolder = ((ViewHolder)_holder);
        viewHolder.mBarsLayout.setBarMaxValue(pt.mTotals.mMaximum);
    }

    @Override
    protected void toggleActivation(FlexibleAdapter adapter, BZNamedViewHolder holder, int position)
    {
    }

    @Override
    public boolean isCheckable()
    {
        return false;
    }

/**
 * The query text ends at "= ", so the detail's id has to be appended before it runs. Column order
 * matters because the fields below and the color methods read by position: 0 note, 1 value, 2
 * icon, 3 eliminable flag, 4 budget item, 5 project, 6 unit, 7 planned flag, 8 percent, 9 to 11
 * ids. LEFT JOINs keep details that have no project, budget item or unit. Hidden entries show an
 * empty name, and a parent total of zero yields a percent of 0 instead of a division by zero.
 */
@BindableSQLQuery(query =
        "Select " +

        "  PTD.PermanentTransactionDetails_Note, " +

        "  PTD.PermanentTransactionDetails_CurrencyValue, " +

        "	CASE \n" +
        "		WHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1\n" +
        "		THEN '\uf10c'\n" +
        "		WHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0\n" +
        "		THEN '\uf0ad'\n" +
        "		WHEN BI.BudgetItems_IsIncome = 1 \n" +
        "		THEN '\uf055'\n" +
        "		WHEN BI.BudgetItems_IsOutcome = 1\n" +
        "		THEN '\uf056'\n" +
        "	END " +
        "   ||" +
        "	CASE \n" +
        "		WHEN BI.BudgetItems_IsSummary = 1\n" +
        "		THEN ' ' || '\uf012'\n" +
        "		ELSE '' \n" +
        "	END " +
        "   AS BudgetItems_Icon, " +

        "  BI.BudgetItems_Eliminable, " +

        "  CASE\n" +
        "	WHEN BI.BudgetItems_IsHidden = 1\n" +
        "	THEN '' \n" +
        "	ELSE BI.BudgetItems_Name END AS BudgetItems_Name, " +

        "  CASE\n" +
        "	WHEN P.Projects_IsHidden = 1\n" +
        "	THEN '' \n" +
        "	ELSE P.Projects_Name END AS Projects_Name, " +

        "  CASE\n" +
        "	WHEN U.Units_IsHidden = 1\n" +
        "	THEN '' \n" +
        "	ELSE U.Units_Name END AS Units_Name, " +


        "  PT.PermanentTransactions_Planned, " +

        "  CASE" +
        "	WHEN PT.PermanentTransactions_CurrencyValue <> 0" +
        "	THEN PTD.PermanentTransactionDetails_CurrencyValue / PT.PermanentTransactions_CurrencyValue * 100" +
        "	ELSE 0 END AS DetailsValuePercent, " +

        "  BI.BudgetItems_ID, " +
        "  P.Projects_ID, " +
        "  U.Units_ID " +
        "FROM PermanentTransactionDetails PTD " +
        "	JOIN PermanentTransactions PT" +
        "		ON (PT.PermanentTransactions_ID = PTD.PermanentTransactions_ID) " +
        "	LEFT JOIN Projects P " +
        "		ON (P.Projects_ID = PTD.Projects_ID) " +
        "	LEFT JOIN BudgetItems BI " +
        "	ON (BI.BudgetItems_ID = PTD.BudgetItems_ID) " +
        "	LEFT JOIN Units U " +
        "			ON (U.Units_ID = PTD.Units_ID) " +

        "WHERE PTD.PermanentTransactionDetails_ID = ")
    static class ViewHolder extends BZExpandableViewHolder
{
    @ViewHolderSQLField(index = 0)
    public TextView mNote;

    @ViewHolderSQLField(index = 1, isMoney = true)
    public TextView mCurrencyValue;

    // The text comes from column 4 and the icon from column 2, the income/outcome and summary
    // glyphs. Column 9 gives the BudgetItems id used as the child id for the parent table.
    @ViewHolderSQLField(index = 4, icon = 2, parentsTable="BudgetItems", childIdIndex=9)
    public IconTextView mBudgetItem;

    // Unlike the budget item, this field always shows the same icon and takes its id from column
    // 10.
    @ViewHolderSQLField(index = 5, fixedIcon = "\uf097",
            parentsTable="Projects", childIdIndex=10)
    public IconTextView mProject;

    @ViewHolderSQLField(index=6, fixedIcon = "\uf2c0",
            parentsTable="Units", childIdIndex=11)
    public IconTextView mPerson;

    // The bar reuses the value column 1 as its scale value; the color comes from getScaleColor and
    // the maximum is set in bindViewHolder.
    @ViewHolderSQLField(index = 1, isScale = true)
    public BarsLinearLayout mBarsLayout;

    // Column 8 is the detail's share of the transaction total, for example 50 out of 200 gives 25.
    @ViewHolderSQLField(index = 8, isPercent = true)
    public TextView mPercent;

    public ViewHolder(View view, FlexibleAdapter adapter)
    {
        super(view, adapter, true);

        mBarsLayout = (BarsLinearLayout)view.findViewById(R.id.bars_layout);
        // The bar is set up once per holder, drawn in bar mode with a fixed background alpha.
        mBarsLayout.setBar(true);
        mBarsLayout.setBarAlpha( BZAppColors.BACKGROUND_BAR_AlPHA);


        mNote = (TextView)view.findViewById(R.id.item_note);

        mBudgetItem = (IconTextView)view.findViewById(R.id.item_budgetitem);
        mProject = (IconTextView)view.findViewById(R.id.item_project);
        mPerson = (IconTextView)view.findViewById(R.id.item_person);

        mCurrencyValue = (TextView) view.findViewById(R.id.item_value);
        mPercent = (TextView) view.findViewById(R.id.item_percent);

    }

    @Override
    protected int getTextMainColor(Cursor cursor, BZObject object)
    {
        // Column 3 is the eliminable flag and column 7 the planned flag. A planned row uses the
        // plan colors, and within each pair a zero flag picks the primary color and any other
        // value the secondary one.
        int eMode = cursor.getInt(3);

        if(cursor.getInt(7) == 1)
            return eMode == 0 ? BZAppColors.PRIMARY_PLAN_TEXT_COLOR : BZAppColors.SECONDARY_PLAN_TEXT_COLOR;
        else
            return eMode == 0 ? BZAppColors.PRIMARY_TEXT_COLOR : BZAppColors.SECONDARY_TEXT_COLOR;
    }

    @Override
    protected int getScaleColor(Cursor cursor, BZObject object, double value)
    {
        // An eliminable row (flag exactly 1) gets its own bar color whatever its sign. Otherwise a
        // value below ViewsHelper.ZERO, such as -50, takes the outcome color, and everything else
        // takes the income color.
        int eMode = cursor.getInt(3);

        if(eMode == 1)
            return BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE;
        else
            return (value < ViewsHelper.ZERO) ? BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME : BZAppColors.BACKGROUND_BAR_COLOR_INCOME;
    }
}

    @Override
    protected int getFlexChildLayoutResource()
    {
        // Child rows use the compact child layout, while the row itself uses the transactions item
        // layout below.
        return R.layout.flex_item_child_small;
    }

    @Override
    public int getFlexLayoutResource()
    {
        return R.layout.flex_transactions_item;
    }

    }
