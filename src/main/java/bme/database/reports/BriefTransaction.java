/*
 * Builds one report row per currency. It reads that currency's turnover totals from the query
 * columns mapped in initDBReadOnlyFieldsMap. It loads the child Transactions, limited to the
 * currency by getChildrenCondition, and draws the figures into the summary layout in
 * bindViewHolder. Each value getter hands a stored column total to
 * getChildren().getCheckedTurnovers, together with a direction code, a category code and a planned
 * flag, so the shown figure is worked out by the child collection. putToOFXDocument and
 * connectTransactions walk the same children with the same rule for picking rows.
 */
package bme.database.reports;

import android.content.Context;
import android.database.Cursor;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.ConnectedTransaction;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Transactions;
import bme.formats.ofx.OFXDocument;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.math.BZMath;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

public class BriefTransaction extends BZExpandableItem<Transactions>{

	/**
	 * Filled from Transactions_IncomeValue and Transactions_OutcomeValue through the read-only
	 * field map; these are the actual turnover totals of this currency.
	 */
	private double mIncomeValue;
	private double mOutcomeValue;
	/**
	 * Mapped from Transactions_MaxValue and returned as it is by getMaxValue.
	 */
	private double mMaxValue;
	private double mMaxEliminableValue;
	/**
	 * The "Excluded" pair is filled from the Eliminable columns, not from columns named Excluded.
	 */
	private double mIncomeExcludedValue;
	private double mOutcomeExcludedValue;
	private double mIncomeConnectedValue;
	private double mOutcomeConnectedValue;
	private double mIncomeForeignValue;
	private double mOutcomeForeignValue;
	private double mIncomePlannedValue;
	private double mOutcomePlannedValue;
	/**
	 * Currency rate from Currencies_Rate; it stays 0 until a result row is mapped onto the object.
	 */
	private double mRate;

	@Override
	protected ExpandableReportTotals instaniateTotals() {
    	// Totals come from the child collection, so they follow whatever rows getChildren
    	// currently holds.
    	return getChildren().instaniateTotals();
	}

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> readOnlyFieldsMap) {
    	// The base mappings are added first and then extended. Each key is a field name of this
    	// class and each value is the result column it is read from.
    	super.initDBReadOnlyFieldsMap(readOnlyFieldsMap);
    	readOnlyFieldsMap.put("mRate", "Currencies_Rate");
    	readOnlyFieldsMap.put("mIncomeValue", "Transactions_IncomeValue");
    	readOnlyFieldsMap.put("mOutcomeValue", "Transactions_OutcomeValue");

    	readOnlyFieldsMap.put("mIncomeExcludedValue", "Transactions_IncomeEliminableValue");
    	readOnlyFieldsMap.put("mOutcomeExcludedValue", "Transactions_OutcomeEliminableValue");

    	readOnlyFieldsMap.put("mIncomeConnectedValue", "Transactions_IncomeConnectedValue");
    	readOnlyFieldsMap.put("mOutcomeConnectedValue", "Transactions_OutcomeConnectedValue");

    	readOnlyFieldsMap.put("mIncomeForeignValue", "Transactions_IncomeForeignValue");
    	readOnlyFieldsMap.put("mOutcomeForeignValue", "Transactions_OutcomeForeignValue");

    	readOnlyFieldsMap.put("mIncomePlannedValue", "Transactions_IncomePlannedValue");
    	readOnlyFieldsMap.put("mOutcomePlannedValue", "Transactions_OutcomePlannedValue");

    	readOnlyFieldsMap.put("mMaxValue", "Transactions_MaxValue");
	}

	public BriefTransaction() {
		super();
		// Rows of this object come from Currencies, so getID is the currency id that
		// getChildrenCondition and bindViewHolder compare against.
		setTableName("Currencies");
		mRate = 0;
	}

	public double getRate() {
		return mRate;
	}

	@Override
	protected Transactions instaniateChildren() {
		Transactions result = new Transactions();
		// onMapNested does nothing, so nested objects are not filled through this listener. onMap
		// fills each child with setAsListedObjectFromResultSet from the current cursor row.
		result.setObjectMappingListener(new BZObjectMappingListener() {
			@Override
			public void onMapNested(BZObject parent, DatabaseHelper helper,
					String fieldName, BZObject nestedObject, long nestedId,
					boolean nestedObjectValuesInited) {
			}

			@Override
			public void onMap(BZObject following, Cursor resultSet, DatabaseHelper helper, boolean nestedObjectValuesInited) {
				((Transaction)following).setAsListedObjectFromResultSet(resultSet);
			}
		});
		return result;
	}

	@Override
	public boolean setupAdditionalFilter(Context context, BZFilter filter,
			BZFilters filters, BZObjects objects) {
	    	// Four filter keys are recognised, and each sets a column, a table alias and a display
	    	// name. Any other key returns false and leaves the filter unchanged.
	    	if(filter.getKey().equals("mAccountsCurrency")) {
	    		filter.setFieldName("Currencies_ID");
	    		filter.setTableAlias("A");
		        filter.setName(context.getString(R.string.bz_currency));
	    	}
	    	else if(filter.getKey().equals("mBudget")) {
	    		filter.setFieldName("Budgets_ID");
	    		filter.setTableAlias("B");
		        filter.setName(context.getString(R.string.bz_budget));
	    	}
	    	else if(filter.getKey().equals("mBudgetType")) {
	    		filter.setFieldName("BudgetTypes_ID");
	    		filter.setTableAlias("B");
		        filter.setName(context.getString(R.string.bz_budget_type));
	    	}
	    	else if(filter.getKey().equals("mTransactionsType_virtual")) {
	    		// The transaction type is computed in SQL. With no masterBudgetTypeId default it
	    		// is BudgetItems_Eliminable + 1, so 0 gives 1 and 1 gives 2. With the default, a
	    		// shared item from another budget type gives 3 when the master id also differs
	    		// from B's type. When the master id equals B's type, the same item falls to the
	    		// second branch and gives 4.
	    		BZFilter profileIdFilter = filters.getDefaultValue("masterBudgetTypeId");
	    		String query = profileIdFilter == null 
	    				? "\tBI.BudgetItems_Eliminable + 1" 
	    				: " CASE"
	    				+ "    WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID"
	    				+ "         AND BTBI.BudgetTypes_MarkSharedTransactions = 1"
	    				+ "        AND " + profileIdFilter.getValue() + " <> B.BudgetTypes_ID"
	    				+ " \tTHEN 3 "
	    				+ "  WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID "
	    				+ "        AND BTBI.BudgetTypes_MarkSharedTransactions = 1 "
	    				+ "\tTHEN 4"
	    				+ "\tELSE BI.BudgetItems_Eliminable + 1 END";
	    		filter.setFieldName(query);
	    		// The alias is left empty because the field name is a whole expression, not a
	    		// single column.
	    		filter.setTableAlias("");
		        filter.setName(context.getString(R.string.bz_transaction_types));
	    	}
	    	else {
	    		return false;
	    	}
	    	return true;
	}

	@Override
	protected String getChildrenCondition(
			BZExpandableItems parent, String condition) {
        // A null or empty condition becomes just the currency clause, for example "A.Currencies_ID
        // = 5". Otherwise the clause is appended, as in "X AND A.Currencies_ID = 5".
        return condition == null || condition.equals("") ? 
        	"A.Currencies_ID = " + getID() : condition + " AND A.Currencies_ID = " + getID();
	}
	
	/**
	 * Across the getters, direction 1 goes with income fields, 2 with outcome fields and 3 with
	 * totals. The category codes 0, 1, 2 and 3 go with the actual, excluded, connected and foreign
	 * fields.
	 */
	public double getIncomeValue() {
		return getChildren().getCheckedTurnovers(1, 0, false, mIncomeValue);
	}
	
	public double getOutcomeValue() {
		return getChildren().getCheckedTurnovers(2, 0, false, mOutcomeValue);
	}
	
	/**
	 * Each of the eight stored totals is rounded to 2 decimals before summing, so the passed total
	 * is built from values already cut to cents.
	 */
	public double getTotalValue() {
		return getChildren().getCheckedTurnovers(3, 0, false, 
				BZMath.roundResult(mIncomeValue, 2) + 
				BZMath.roundResult(mOutcomeValue, 2) +
				BZMath.roundResult(mIncomeExcludedValue, 2) +
				BZMath.roundResult(mOutcomeExcludedValue, 2) +
				BZMath.roundResult(mIncomeConnectedValue, 2) +
				BZMath.roundResult(mOutcomeConnectedValue, 2) +
				BZMath.roundResult(mIncomeForeignValue, 2) +
				BZMath.roundResult(mOutcomeForeignValue, 2));
	}
	
	public double getExcludedIncomeValue() {
		return getChildren().getCheckedTurnovers(1, 1, false, mIncomeExcludedValue);
	}
	
	public double getExcludedOutcomeValue() {
		return getChildren().getCheckedTurnovers(2, 1, false, mOutcomeExcludedValue);
	}

	public double getConnectedIncomeValue() {
		return getChildren().getCheckedTurnovers(1, 2, false, mIncomeConnectedValue);
	}
	
	public double getConnectedOutcomeValue() {
		return getChildren().getCheckedTurnovers(2, 2, false, mOutcomeConnectedValue);
	}

	public double getForeignIncomeValue() {
		return getChildren().getCheckedTurnovers(1, 3, false, mIncomeForeignValue);
	}

	public double getForeignOutcomeValue() {
		return getChildren().getCheckedTurnovers(2, 3, false, mOutcomeForeignValue);
	}

	/**
	 * The planned getters reuse category 2 with the planned flag set to true; only the flag tells
	 * them apart from the connected getters.
	 */
	public double getPlannedIncomeValue() {
		return getChildren().getCheckedTurnovers(1, 2, true, mIncomePlannedValue);
	}
	
	public double getPlannedOutcomeValue() {
		return getChildren().getCheckedTurnovers(2, 2, true, mOutcomePlannedValue);
	}

	public double getTotalPlannedValue() {
		return getChildren().getCheckedTurnovers(3, 0, true, 
				BZMath.roundResult(mIncomePlannedValue, 2) + 
				BZMath.roundResult(mOutcomePlannedValue, 2));
	}

	
	public double getMaxValue() {
		return mMaxValue;
	}

	/**
	 * A row is exported when it is checked, when unchecked rows are not excluded, or when it has
	 * the same ID as the row just exported. With excludeUnchecked and rows 7 (checked), 7
	 * (unchecked), 8 (unchecked), both 7 rows go out and 8 is skipped.
	 */
	public void putToOFXDocument(OFXDocument doc, DatabaseHelper helper, BZObjectMappingListener helperListener, boolean excludeUnchecked) {
    	long lastTransactionId = -1;
    	Transactions child = getChildren();
    	for(BZObject obj:child.getObjects()) {
    		if(obj.getChecked() || !excludeUnchecked || lastTransactionId == obj.getID()) {
	    		obj.prepareForSavingToFile(helper, helperListener);
	    		Transaction transaction = (Transaction)obj;
	    		// The account is prepared as well as the transaction before putTransaction adds it
	    		// to the document.
	    		transaction.getAccount().prepareForSavingToFile(helper, helperListener);
	    		doc.putTransaction(transaction);
	    		lastTransactionId = obj.getID();
    		}
    	}
	}

	
	/**
	 * Returns how many connections were saved. Rows are picked with the same ID-following rule as
	 * putToOFXDocument.
	 */
	public int connectTransactions(DatabaseHelper databaseHelper, boolean excludeUnchecked) {
		int result = 0;
    	long lastTransactionId = -1;
    	Transactions child = getChildren();
    	for(BZObject obj:child.getObjects()) {
    		if(obj.getChecked() || !excludeUnchecked || lastTransactionId == obj.getID()) {
	    		Transaction transaction = (Transaction)obj;
	    		long connectedId = transaction.findConnectedTransactionsIdForUnconnected(databaseHelper);
	    		// The argument order depends on the sign of the currency value. With a value of
	    		// 100 and a found id of 42 it saves (42, own id); with -100 it saves (own id, 42).
	    		if(connectedId > 0) {
	    			ConnectedTransaction cTransaction = transaction.getCurrencyValue() > 0 ? 
							new ConnectedTransaction(connectedId, transaction.getID()) : 
								new ConnectedTransaction(transaction.getID(), connectedId);
					cTransaction.save(databaseHelper);
					result++;
	    		}
	    		lastTransactionId = obj.getID();
    		}
    	}
    	return result;
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
		super.bindViewHolder(adapter, holder, position, payloads);
		BZFlexibleExpandableAdapter myadapter = (BZFlexibleExpandableAdapter) adapter;
		View item = ((BZExpandableViewHolder) holder).getContentView();
		DecimalFormat currencyFormat = myadapter.getCurrencyFormat();
		DecimalFormat moneyFormat = myadapter.getMoneyFormat();
		TextView descTextView = (TextView) item.findViewById(R.id.item_desc);
		if(descTextView != null) {
			// The rate line is hidden for the profile's own currency and shown, formatted with the
			// currency format, for every other currency.
			long startCurrID = myadapter.getProfileCurrencyId(myadapter.getDatabaseHelper());
			if(startCurrID == this.getID())
				descTextView.setVisibility(View.GONE);
			else {
				descTextView.setVisibility(View.VISIBLE);
				descTextView.setText(currencyFormat.format(getRate()));
				descTextView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
			}
		}

		ViewsHelper.setText(item, R.id.textViewBalance, 
			getTotalValue(), 
			moneyFormat, 
			BZAppColors.NEGATIVE_AMOUNT_COLOR, 
			BZAppColors.POSITIVE_AMOUNT_COLOR
		);

		ViewsHelper.setTextOrGoneLayoutIfEqual(item, R.id.layout_available_balance, R.id.textViewAvailableBalance, 0d, 0d, moneyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);
		ViewsHelper.setTwoColumnsLayoutOrGone(
				item, 
				R.id.layout_turnovers_actual, 
				R.id.textViewOutcomeValue, 
				getOutcomeValue(), 
				BZAppColors.OUTCOME_TEXT_COLOR, 
				R.id.textViewIncomeValue, 
				getIncomeValue(), 
				BZAppColors.INCOME_TEXT_COLOR, 
				moneyFormat
		);

		// When the transfers preference is off, zeros are passed instead of the connected figures.
		double connectedOutcome = 0;
		double connectedIncome = 0;
		if(BZAppPreferences.getReportSummaryTransfersVisible(myadapter.getContext())) {
			connectedOutcome = getConnectedOutcomeValue();
			connectedIncome = getConnectedIncomeValue();
		}
		ViewsHelper.setTwoColumnsLayoutOrGone(
				item, 
				R.id.layout_connected_transactions, 
				R.id.textViewConnectedOutcomeValue, 
				connectedOutcome, 
				BZAppColors.OUTCOME_TEXT_COLOR, 
				R.id.textViewConnectedIncomeValue, 
				connectedIncome, 
				BZAppColors.INCOME_TEXT_COLOR, 
				moneyFormat
		);

		// Likewise, zeros stand in for the excluded figures when that preference is off.
		double excludedOutcome = 0;
		double excludedIncome = 0;
		if(BZAppPreferences.getReportSummaryExcludedVisible(myadapter.getContext())) {
			excludedOutcome = getExcludedOutcomeValue();
			excludedIncome = getExcludedIncomeValue();
		}
		ViewsHelper.setTwoColumnsLayoutOrGone(
				item, 
				R.id.layout_excluded_transactions, 
				R.id.textViewExcludedOutcomeValue, 
				excludedOutcome, 
				BZAppColors.OUTCOME_TEXT_COLOR, 
				R.id.textViewExcludedIncomeValue, 
				excludedIncome, 
				BZAppColors.INCOME_TEXT_COLOR, 
				moneyFormat
		);

		ViewsHelper.setTwoColumnsLayoutOrGone(
				item, 
				R.id.layout_foreign_transactions, 
				R.id.textViewForeignOutcomeValue, 
				getForeignOutcomeValue(), 
				BZAppColors.OUTCOME_TEXT_COLOR, 
				R.id.textViewForeignIncomeValue, 
				getForeignIncomeValue(), 
				BZAppColors.INCOME_TEXT_COLOR, 
				moneyFormat
		);

		ViewsHelper.setTwoColumnsLayoutOrGone(
				item, 
				R.id.layout_turnovers_plan_future, 
				R.id.textViewFutureOutcomeValue, 
				getPlannedOutcomeValue(), 
				BZAppColors.OUTCOME_TEXT_COLOR, 
				R.id.textViewFutureIncomeValue, 
				getPlannedIncomeValue(), 
				BZAppColors.INCOME_TEXT_COLOR, 
				moneyFormat
		);
		
		// The future available balance is given 0 both as its value and as the value it is
		// compared against.
		ViewsHelper.setTextOrGoneIfEqual(item, R.id.textViewFutureAvailableBalance, 0d, 0d, moneyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);
		// The planned total is compared against 0 before it is shown.
		ViewsHelper.setTextOrGoneIfEqual(item, R.id.textViewFutureBalance, getTotalPlannedValue(), 0d, moneyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);
	}

	@Override
	public int getGroupLayoutResource() {
		// The group row and the child rows both use the same summary layout.
		return R.layout.flex_report_summaries;
	}


	@Override
	public int getChildLayoutResource() {
		return R.layout.flex_report_summaries;
	}


}
