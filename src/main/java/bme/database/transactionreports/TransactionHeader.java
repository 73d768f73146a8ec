/*
 * Represents one transaction as a row in an expandable transaction report. It renders the row from
 * an annotated SQL query plus a date and linked-account caption, and scales its bar against the
 * maximum of its currency group. It keeps the checked totals of its currency and day groups in
 * step with its check state. Bulk actions (OFX and text export, linking, unlinking, rate fixing)
 * each build a fresh Transaction carrying this row's ID, delegate the database work to it, and run
 * only when the row is checked or onlyChecked is false.
 */
package bme.database.transactionreports;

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
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.binding.BindableSQLQuery;
import bme.database.binding.ViewHolderSQLField;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.ConnectedTransaction;
import bme.database.sqlobjects.Transaction;
import bme.formats.ofx.OFXDocument;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.flexibleadapter.BZSQLBindableViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.ui.view.ViewsHelper;
import bme.utils.math.BZMath;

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

/**
 * A transaction header whose children are TransactionItems rows, listed flat directly beneath it
 * in the adapter.
 */
public class TransactionHeader extends BaseTransaction<TransactionItems>
{
	public TransactionHeader()
	{
		super();
		// The base class uses this table name when it builds queries for this object.
		setTableName("Transactions");
	}

	@Override
	protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> fieldsMap)
	{
		// Adds no fields of its own, so the read-only map is exactly the one the base class
		// builds.
		super.initDBReadOnlyFieldsMap(fieldsMap);
	}

	@Override
	protected TransactionItems instaniateChildren() {return new TransactionItems();}

    @Override
    public boolean getIsFlatChildAdmitted(Cursor crs, boolean isLeaf) {
        // A child row is admitted only when column 17 of the supplied cursor holds a positive
        // value; zero or a negative value excludes it.
        return crs.getInt(17) > 0;
    }

	@Override
	protected CharSequence getExtendedLongName(Context context, DatabaseHelper database, BZExpandableItems topLevelItems, int topLevelIndex, BZPeriodFormatter periodFormat)
	{
        // FORMAT_SHOW_TIME puts the time of day into the caption, taken from the stored
        // transaction time.
        String displayDate = DateUtils.formatDateTime(context, getDateTime(database).getTime(), DateUtils.FORMAT_SHOW_TIME);
        CharSequence connectedAccounts = getConnectedAccountsCaption(database);

        // Without a linked transaction the caption is "time, long name"; with one, the account
        // caption replaces the name, and TextUtils.concat keeps the icon span in it.
        return (connectedAccounts == null) ? displayDate.concat(", ").concat(getLongName(context)) : TextUtils.concat(displayDate, ", ", connectedAccounts);
	}

	@Override
	public String getFirstLetterOfName(Context context, String name)
	{
		// Ignores the passed name and always uses this object's own name.
		return super.getFirstLetterOfName(context, getName());
	}

	/**
	 * Reads Transactions_Time for this ID and parses it with the database's date-time format. The
	 * result is never null: a null cursor, a missing row or a ParseException all fall back to the
	 * current time.
	 */
	public Date getDateTime(DatabaseHelper db)
	{
		Date result = null;

		final String SQL_DATETIME =
						"SELECT T.Transactions_Time " +
							"FROM Transactions T  " +
							"WHERE T.Transactions_ID = " + getID();

		Cursor crs = getCursor(db, SQL_DATETIME, new String[0]);

		if (crs!=null)
		{
			if (crs.moveToFirst())
			{
				String datetimeString = crs.getString(0);
				try
				{
					result = db.getDatabaseDateTimeFormat().parse(datetimeString);
				}
				catch(ParseException  ex)
				{
					ex.printStackTrace();
					// A malformed stored time still yields a usable date, so the caption is built
					// and the bind does not stop.
					result = new Date();
				}
			}

			crs.close();

			// The database is closed only when a cursor was obtained.
			closeDatabase(db);
		}

		if (result == null)
		{
			result = new Date();
		}

		return result;
	}

    /**
     * Finds the link row in which this transaction is either the start or the end. Column 1 is
     * this transaction's account name, column 2 the other side's, and column 3 this transaction's
     * currency value. Only the first row is used, and null means no link or no cursor. Example:
     * this transaction is the start, with -50 in "Cash", linked to "Card": the caption is "Cash",
     * the negative-value icon, then "Card".
     */
    private CharSequence getConnectedAccountsCaption(DatabaseHelper database)
    {
        final String SQL_CONNECTED_ACCOUNTS = "SELECT \n" +
                "\tCASE\n" +
                "\tWHEN TS.Transactions_CurrencyValue < 0 AND TS.Transactions_ID = " + getID() + "\n" +
                "       THEN ACS.Accounts_Name || '‣' || ACE.Accounts_Name\n" +
                "       WHEN TS.Transactions_CurrencyValue > 0 AND TS.Transactions_ID = " + getID() + "\n" +
                "       THEN ACS.Accounts_Name || '◀' || ACE.Accounts_Name\n" +
                "       WHEN TE.Transactions_CurrencyValue < 0 AND TE.Transactions_ID = " + getID() + "\n" +
                "       THEN ACE.Accounts_Name || '‣' || ACS.Accounts_Name\n" +
                "       ELSE ACE.Accounts_Name || '◀' || ACS.Accounts_Name\n" +
                "   END AS ConnectedTransactions_Name,\n" +
                "\tCASE\n" +
                "   \tWHEN TS.Transactions_ID = " + getID() + "\n" +
                "       THEN ACS.Accounts_Name\n" +
                "       ELSE ACE.Accounts_Name\n" +
                "   END AS Start_Name,\n" +
                "\tCASE\n" +
                "   \tWHEN TS.Transactions_ID = " + getID() + "\n" +
                "       THEN ACE.Accounts_Name\n" +
                "       ELSE ACS.Accounts_Name\n" +
                "   END AS End_Name,\n" +
                "\tCASE\n" +
                "   \tWHEN TS.Transactions_ID = " + getID() + "\n" +
                "       THEN TS.Transactions_CurrencyValue\n" +
                "       ELSE TE.Transactions_CurrencyValue\n" +
                "   END AS Value\n" +
                " FROM ConnectedTransactions CT" +
                "   JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID\n" +
                "   JOIN Transactions TE ON CT.EndTransactions_ID = TE.Transactions_ID\n" +
                "   JOIN Accounts ACS ON TS.Accounts_ID = ACS.Accounts_ID\n" +
                "   JOIN Accounts ACE ON TE.Accounts_ID = ACE.Accounts_ID" +
                " WHERE CT.StartTransactions_ID = " + getID() +
                " 		OR CT.EndTransactions_ID = " + getID();

        CharSequence result = null;
        Cursor cursor = getCursor(database, SQL_CONNECTED_ACCOUNTS, new String[0]);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                Context context = database.getContext();
                // A negative value selects the first icon; zero or a positive value selects the
                // second.
                Spannable arrow = (cursor.getDouble(3) < 0.0) ? ViewsHelper.getIconSpannable(context, "\uf178") : ViewsHelper.getIconSpannable(context, "\uf177");

                result  = TextUtils.concat(cursor.getString(1), " ", arrow, " ", cursor.getString(2));
            }

            cursor.close();

            closeDatabase(database);
        }

        return result;
    }

    @Override
	public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {

		// The content view is prepared before the holder is created, so the holder's findViewById
		// lookups see the prepared layout.
		setupContentView(view, adapter);

		return new TransactionHeader.ViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {


		// The cast requires this item to be shown by a BZFlexibleExpandableAdapter.
		BZFlexibleExpandableAdapter flexibleAdapter = (BZFlexibleExpandableAdapter)adapter;

		// The groups-visibility preference is passed to the binder along with this item, so the
		// query's field values are bound for this row.
		boolean isGroupsVisible = BZAppPreferences.getIsGroupsVisibleForTransactions(flexibleAdapter.getContext());

		((BZSQLBindableViewHolder)holder).bindFromQuery(flexibleAdapter.getDatabaseHelper(), this, isGroupsVisible);

		// The base bind runs after the SQL bind and before the bar maximum is set.
		super.bindViewHolder(adapter, holder, position, payloads);

        // The root parent must be a CurrencyTransaction. Its maximum becomes the bar scale, so
        // bars of all rows in one currency share one scale.
        CurrencyTransaction currencyGroup = (CurrencyTransaction) flexibleAdapter.getRootParent(this);

        ((ViewHolder)holder).mBarsLayout.setBarMaxValue(currencyGroup.mTotals.mMaximum);
	}

  @Override
  protected void itemCheckChanged(BZFlexibleAdapter adapter) {

      // Keeps the checked totals of both the currency root group and the direct day parent in step
      // with this header, using the IDs of its flat children.
      BZFlexibleExpandableAdapter expandableAdapter = (BZFlexibleExpandableAdapter) adapter;
      CurrencyTransaction currencyGroup = (CurrencyTransaction) expandableAdapter.getRootParent(this);
      // The direct expandable parent must be a DayTransaction.
      DayTransaction dayGroup = (DayTransaction) getExpandableParent();

      ArrayList<Long> children = getFlatChildrenIds();

      if (getChecked())
      {
          currencyGroup.mCheckedTotals.addSelection(children);
          dayGroup.mCheckedTotals.addSelection(children);
      }
      else
      {
          currencyGroup.mCheckedTotals.removeSelection(children);
          dayGroup.mCheckedTotals.removeSelection(children);
      }

  	// Выделение транзакций

      boolean isChanged = false;
      // Flat children sit directly after the header, so child k is expected at the header's global
      // position plus k+1. Example: a header at 10 with children [5, 7] checks positions 11 and
      // 12.
      int index = expandableAdapter.getGlobalPositionOf(this);

      for (long id:children)
      {
          index++;
          BZNamedObject nextObject = (BZNamedObject) expandableAdapter.getItem(index);
          // A position is toggled only when it really holds the expected child ID and its
          // selection differs from the header's check state. A missing item or a different ID is
          // skipped.
          if (nextObject != null && nextObject.getID() == id
                  && expandableAdapter.isSelected(index) != getChecked()) {
              expandableAdapter.toggleSelection(index);
              isChanged = true;
          }
      }

      // Bound holders refresh their activation state only when at least one selection actually
      // changed.
      if (isChanged)
      {
          for (FlexibleViewHolder holder : expandableAdapter.getAllBoundViewHolders()) {
              holder.toggleActivation();
          }
      }
    }

  @Override
	public void putToCheckedObjects(ArrayList<BZObject> checked)
	{
		// Only the ID is set; consumers of the checked list identify rows by ID.
		Transaction transaction = new Transaction();
		transaction.setID(getID());
		checked.add(transaction);
	}

	@Override
	public void putToOFXDocument(OFXDocument ofxDocument, DatabaseHelper database, BZObjectMappingListener mappingListener, boolean onlyChecked)
	{
		// Both the transaction and its account are prepared through the mapping listener before
		// the transaction is added to the document.
		if (getChecked() || !onlyChecked)
		{
			Transaction transaction = new Transaction();
			transaction.setID(getID());
			transaction.prepareForSavingToFile(database, mappingListener);
			transaction.getAccount().prepareForSavingToFile(database, mappingListener);
			ofxDocument.putTransaction(transaction);
		}
	}

	@Override
	public int connectTransactions(DatabaseHelper database, boolean onlyChecked)
	{
		// The return value is 1 when a link was saved and 0 otherwise, so callers can sum the
		// results over all rows.
		if (getChecked() || !onlyChecked)
		{
			Transaction transaction = new Transaction();
			transaction.setID(getID());
			// The transaction's date and time are loaded before the search for an unconnected
			// counterpart.
			transaction.setDateTime(database);

			long searchedID = transaction.findConnectedTransactionsIdForUnconnected(database);

			if (searchedID > 0)
			{
				ConnectedTransaction connection;
			    // A positive currency value makes the found transaction the start and this one the
			    // end; zero or a negative value makes this one the start. Example: -100 gives
			    // ConnectedTransaction(this ID, found ID).
			    if (transaction.getCurrencyValue() > 0) {
					connection = new ConnectedTransaction(searchedID, transaction.getID());
			    } else {
					connection = new ConnectedTransaction(transaction.getID(), searchedID);
			    }

				connection.save(database);
				return 1;
			}
		}

		return 0;
	}

	@Override
	public int disconnectTransactions(DatabaseHelper database, boolean onlyChecked)
	{
		int result = 0;

		if (getChecked() || !onlyChecked)
		{
			Transaction transaction = new Transaction();
			transaction.setID(getID());

			// A positive ID means a link record exists. Only that record is deleted; both
			// transactions remain.
			long connectionID = transaction.getConnectedTransactionId(database);

			if (connectionID > 0)
			{
				ConnectedTransaction connectedTransaction = new ConnectedTransaction();
				connectedTransaction.setID(connectionID);
				connectedTransaction.delete(database);
				result = 1;
			}
		}

		return result;
	}

	@Override
	public void saveHeaderToFile(Context context, DatabaseHelper database, PrintWriter fileStream, ArrayList<BZObject> orderedList)
	{
		// The column header comes from a Transaction built with false, so it matches the row
		// format Transaction itself writes.
		new Transaction(false).saveHeaderToFile(context, database, fileStream, orderedList);
	}

	@Override
	public void saveToFile(Context context,
			DatabaseHelper database,
			BZObjectMappingListener mappingListener,
			PrintWriter fileStream,
			SimpleDateFormat dateFormat,
			boolean onlyChecked,
			DecimalFormat decimalFormat,
			ArrayList<BZObject> orderedList)
	{
		// When the header has flat children, one Transaction object is reused and written once per
		// child ID with detail selection on. Otherwise the header transaction itself is written
		// once.
		if (getChecked() || !onlyChecked)
		{
			Transaction transaction = new Transaction();
			ArrayList<Long> children = getFlatChildrenIds();

			if (children.size() > 0)
			{
				transaction.setSelectDetail(true);

				for (long id:children)
				{
					transaction.setID(id);
					transaction.saveToFile(context, database, mappingListener, fileStream, false, decimalFormat, orderedList);
				}
			}
			else
			{
				transaction.setID(getID());
				transaction.saveToFile(context, database, mappingListener, fileStream, false, decimalFormat, orderedList);
			}
		}
	}

	@Override
	public void fixTransaction(DatabaseHelper database)
	{
		Transaction transaction = new Transaction();
		transaction.selectID(database, getID());

	  // фиксируем курс

		if (transaction.getCurrencyValue() != 0)
		{
			// Fixes the rate as value divided by currency value, rounded to the configured
			// significant digits. Example: 7500 / 100 gives 75. A zero currency value leaves the
			// rate unchanged and avoids dividing by zero.
			transaction.setCurrencyRate(BZMath.roundToSignificantDigits(transaction.getValue()/transaction.getCurrencyValue(), BZAppPreferences.CURRENCY_RATE_SIGNIFICANT_DIGITS));
		}

		// Marking every field modified, plus mCurrencyValue explicitly, makes save write the full
		// record and not only changed fields.
		transaction.setAllFieldsModified();
		transaction.addModifiedField("mCurrencyValue");

		transaction.save(database);
	}

	@Override
	public int getFlexLayoutResource() {
		return R.layout.flex_transactions_header;
	}

	@Override
	public boolean getIsChildrensFlat() {
		// itemCheckChanged's position arithmetic depends on these children being flat.
		return true;
	}

	@Override
	public boolean isCheckable() {
		return true;
	}

	/**
	 * The query ends at "WHERE T.Transactions_ID = " so the binder can append the row's ID. Its
	 * column order is fixed by the field indexes and cursor reads below: 0 note, 1 contractor, 2
	 * value, 3 currency name, 4 rate, 5 currency value, 6 currency difference, 7 node, 8 icon, 9
	 * to 11 item, project and unit names, 12 ShowDimensions, 13 planned, 14 eliminable, 15 shared
	 * flag, 16 to 19 and 21 IDs, 20 location, 22 permanent type. Hidden references yield empty
	 * names. ShowDimensions is 1 only for exactly one detail row.
	 */
	@BindableSQLQuery(query =
            "Select " +
			" T.Transactions_Note, " +
                    "CASE\n" +
                    "\tWHEN CS.Contractors_IsHidden = 1\n" +
                    "\tTHEN ''" +
                    " \tELSE CS.Contractors_Name END AS Contractors_Name, " +
			" T.Transactions_Value, " +
			" C.Currencies_Name, " +
			" T.Transactions_CurrencyRate, " +
			" T.Transactions_CurrencyValue, " +
			" A.Currencies_ID - C.Currencies_ID AS IsForeignCurrency, " +
			" NDO.Nodes_Name," +
                    "\tCASE \n" +
                    "\t\tWHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1\n" +
                    "\t\tTHEN '\uf10c'\n" +
                    "\t\tWHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0\n" +
                    "\t\tTHEN '\uf0ad'\n" +
                    "\t\tWHEN BI.BudgetItems_IsIncome = 1 \n" +
                    "\t\tTHEN '\uf055'\n" +
                    "\t\tWHEN BI.BudgetItems_IsOutcome = 1\n" +
                    "\t\tTHEN '\uf056'\n" +
                    "\tEND " +
                    "   ||\n" +
                    "\tCASE \n" +
                    "\t\tWHEN BI.BudgetItems_IsSummary = 1\n" +
                    "\t\tTHEN ' ' || '\uf012'\n" +
                    "\t\tELSE '' \n" +
                    "\tEND " +
                    "   AS BudgetItems_Icon, " +
                    "CASE\n" +
                    "\tWHEN BI.BudgetItems_IsHidden = 1\n" +
                    "\tTHEN ''" +
                    " \tELSE BI.BudgetItems_Name END AS BudgetItems_Name, " +
                    "CASE\n" +
                    "\tWHEN P.Projects_IsHidden = 1\n" +
                    "\tTHEN ''" +
                    " \tELSE P.Projects_Name END AS Projects_Name, " +
                    "CASE\n" +
                    "\tWHEN U.Units_IsHidden = 1\n" +
                    "\tTHEN ''" +
                    " \tELSE U.Units_Name END AS Units_Name, " +
                    "CASE \n" +
                    "\tWHEN (SELECT COUNT(TD.TransactionDetails_ID) " +
                    "   FROM TransactionDetails TD " +
                    "   WHERE TD.Transactions_ID = T.Transactions_ID) <> 1\n" +
                    "\tTHEN 0\n" +
                    "\tELSE 1 END AS ShowDimensions, "+
                    " T.Transactions_Planned, " +
                    " BI.BudgetItems_Eliminable, " +
                    " (BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                    "   AND BTBI.BudgetTypes_MarkSharedTransactions = 1) AS IsForeighn, " +
			" BI.BudgetItems_ID, CS.Contractors_ID, P.Projects_ID, U.Units_ID, " +
                    "CASE\n" +
                    "\tWHEN L.Locations_IsHidden = 1\n" +
                    "\tTHEN ''" +
                    " \tELSE L.Locations_Name END AS Locations_Name, " +
			" L.Locations_ID, PTS.PermanentTypes_Name " +
		"FROM Transactions T " +
			"	JOIN Accounts A " +
            "   ON (A.Accounts_ID = T.Accounts_ID) " +
			"   JOIN Budgets B " +
            "	  ON (B.Budgets_ID = A.Budgets_ID) " +
            "   JOIN Currencies C ON (C.Currencies_ID = T.Currencies_ID) " +
			"	LEFT JOIN Contractors CS ON (CS.Contractors_ID = T.Contractors_ID) " +
			"	LEFT JOIN Projects P " +
			"		ON (P.Projects_ID " +
			"		= T.Projects_ID) " +
			"	LEFT JOIN BudgetItems BI " +
            "	ON (BI.BudgetItems_ID " +
            "	= T.BudgetItems_ID) " +
			"	LEFT JOIN Units U " +
			"			ON (U.Units_ID " +
			"			= T.Units_ID) " +
			"	LEFT JOIN Locations L " +
			"		ON (L.Locations_ID " +
			"		= T.Locations_ID) " +
			"	LEFT JOIN PermanentTransactions PT" +
			"	ON (PT.PermanentTransactions_ID = T.PermanentTransactions_ID) " +
			"	LEFT JOIN PermanentTypes PTS" +
			"		ON (PTS.PermanentTypes_ID = PT.PermanentTypes_ID)" +
		" LEFT JOIN Nodes NDO " +
			"	ON (T.Nodes_ID = NDO.Nodes_ID " +
			"		AND COALESCE(NDO.Nodes_IsLocal, 0) = 0 " +
            "    ) " +
		" LEFT JOIN BudgetTypes BTBI" +
		" ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID) " +
		"WHERE T.Transactions_ID = ")
	static class ViewHolder extends BZExpandableViewHolder
	{
		public ViewHolder(View view, FlexibleAdapter adapter)
		{
			// The bar layout is switched to bar mode with the background alpha before any bind
			// sets its maximum.
			super(view, adapter, true);

			mBarsLayout = view.findViewById(R.id.bars_layout);
			mBarsLayout.setBar(true);
			mBarsLayout.setBarAlpha(BZAppColors.BACKGROUND_BAR_AlPHA);

			mNote = view.findViewById(R.id.item_note);
			mContractor = view.findViewById(R.id.item_contractor);
			mBudgetItem = view.findViewById(R.id.item_budgetitem);
			mProject = view.findViewById(R.id.item_project);
			mPerson = view.findViewById(R.id.item_person);
			mLocation = view.findViewById(R.id.item_location);
			mPermanentType = view.findViewById(R.id.item_permanent_type);
			mNode = view.findViewById(R.id.item_node);
			mValue = view.findViewById(R.id.item_value);
			mCurrency = view.findViewById(R.id.item_currency);
			mTotal = view.findViewById(R.id.item_total);
		}

		// Bar length comes from the transaction value in column 2; bindViewHolder supplies the
		// maximum.
		@ViewHolderSQLField (index = 2, isScale = true)
		public BarsLinearLayout mBarsLayout;

		@ViewHolderSQLField (index = 0)
		public TextView mNote;

		// Column 17, Contractors_ID, identifies the contractor parent record.
		@ViewHolderSQLField (index = 1, parentsTable = "Contractors", childIdIndex = 17)
		public IconTextView mContractor;

		@ViewHolderSQLField (index = 2, isMoney = true)
		public TextView mValue;

		// Column 6 is zero when the account currency equals the transaction currency. isComplex
		// routes the text through formatComplexValue.
		@ViewHolderSQLField (index = 5, emptyIndex = 6, isMoney = true, isComplex = true)
		public TextView mCurrency;

		// Column 9 holds the name, column 8 the icon, column 16 the ID, and emptyIndex points at
		// ShowDimensions.
		@ViewHolderSQLField (
            index = 9, parentsTable =
                    "BudgetItems",
                    icon = 8,
                    childIdIndex = 16,
                    emptyIndex = 12)
		public IconTextView mBudgetItem;

		@ViewHolderSQLField (
            index = 10,
                    parentsTable = "Projects",
                    fixedIcon = "\uf097",
                    childIdIndex = 18,
                    emptyIndex = 12)
		public IconTextView mProject;

		@ViewHolderSQLField (
            index = 11,
                    parentsTable = "Units",
                    fixedIcon = "\uf2c0",
                    childIdIndex = 19,
                    emptyIndex = 12)
		public IconTextView mPerson;

		@ViewHolderSQLField (
            index = 20,
                    parentsTable = "Locations",
                    fixedIcon = "\uf041",
                    childIdIndex = 21)
		public IconTextView mLocation;

		@ViewHolderSQLField (index = 22, fixedIcon = "\uf08d")
		public IconTextView mPermanentType;

		@ViewHolderSQLField(index = 7, fixedIcon = "\uf1d9")
		public IconTextView mNode;

		// Gives the running balance: the sum of values in the same account up to this
		// transaction's time. It counts only actual transactions at or before now and planned ones
		// after now, so an overdue planned transaction is excluded. Comparing Transactions_Time
		// with now as an integer yyyyMMddHHmmss requires the times to be stored in that sortable
		// form.
		@ViewHolderSQLField (
				isBalance = true,
				isMoney = true,
				query = " SELECT SUM(T2.Transactions_Value)"+
					"	FROM Transactions T2  " +
					"		JOIN " +
					"		( SELECT " +
					"		  	CAST ( strftime( \'%Y%m%d%H%M%S\', \'now\', \'localtime\' )  AS INTEGER) AS CurrentTime " +
					"			) AS Dates ON (1 = 1)   " +
					"      JOIN Transactions T " +
					"			ON T2.Accounts_ID = T.Accounts_ID " +
					"			AND T2.Transactions_Time <= T.Transactions_Time" +
					"			AND T2.Transactions_Planned = " +
					"				CASE WHEN T2.Transactions_Time <= Dates.CurrentTime" +
					"					THEN 0 " +
					"					ELSE 1 " +
					"				END" +
					" WHERE T.Transactions_ID = "
		)
		public TextView mTotal;

        @Override
        protected int getTextMainColor(Cursor crs, BZObject item) {

        	// The shared flag in column 15 overrides everything else. Otherwise planned (column
        	// 13) and eliminable (column 14) select one of four colours. Example: planned and
        	// eliminable gives the secondary plan colour.
        	int isEliminable = crs.getInt(14);

        	boolean isForeighn = crs.getInt(15) != 0;

        	if (!isForeighn) {
				boolean isPlanned = crs.getInt(13) == 1;
				if (isPlanned) {
					return (isEliminable == 0) ? BZAppColors.PRIMARY_PLAN_TEXT_COLOR : BZAppColors.SECONDARY_PLAN_TEXT_COLOR;
				} else {
					return (isEliminable == 0) ? BZAppColors.PRIMARY_TEXT_COLOR : BZAppColors.SECONDARY_TEXT_COLOR;
				}
			} else {
        		return BZAppColors.FOREIGN_TEXT_COLOR;
			}
        }

		@Override
		protected int getScaleColor(Cursor crs, BZObject item, double value) {

            // Eliminable rows take their own bar colour regardless of sign. Other rows are
            // compared with ViewsHelper.ZERO, below which they count as outcome.
            int isEliminable = crs.getInt(14);

            if (isEliminable == 1)
            {
                return  BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE;
            }
            else if (value < ViewsHelper.ZERO)
            {
                return BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME;
            }
            else
            {
                return BZAppColors.BACKGROUND_BAR_COLOR_INCOME;
            }
		}

		@Override
		protected String formatComplexValue(DatabaseHelper db, Cursor cursor, String value) {

			// печатаем мульти валютные транзакции так, чтобы было понятно

			DecimalFormat format = db.getMoneyFormat();
			// Builds "value currency (rate)" from the currency name in column 3 and the rate in
			// column 4, formatted with the database money format.
			String currency = cursor.getString(3);
			String displayCurrencyValue = format.format(cursor.getDouble(4));
			String result = value.concat(" ").concat(currency).concat(" (").concat(displayCurrencyValue).concat(")");

			return result;
		}
	}
}
