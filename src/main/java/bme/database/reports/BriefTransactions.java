/*
 * Builds a per-currency summary of transactions and lets the user export it to OFX or connect
 * transactions. One grouped SQL query adds up detail amounts, each multiplied by its transaction's
 * currency rate. It sorts them into income and outcome buckets: actual, excludable unconnected,
 * excludable connected, other-budget-type and planned. It returns one row per account currency.
 * setupGroupViewItem fills each group view from a BriefTransaction, and shows transfer and
 * excluded amounts only when the matching preference is on. The action-mode menu sends export and
 * connect requests down to each checked BriefTransaction, so every object in mObjects must be of
 * that type for the casts to hold.
 */
package bme.database.reports;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import androidx.appcompat.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import biz.velrilix.budgetlib.ProActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.Event;
import bme.database.virtualobjects.EventTypes;
import bme.formats.ofx.OFXDocument;
import bme.formats.ofx.OFXWriter;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.io.BZFiles;
import bme.utils.io.BZProfiles;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BriefTransactions extends BZExpandableItems
{	
	/**
	 * Each result row of the query is keyed by a currency, which matches the table name set here.
	 */
	public BriefTransactions(){super(); setTableName("Currencies");}
	
	@Override
	public String getVirtualField(String pFieldDescription, String pFieldName) {
		String vFieldName = pFieldName;
		
		if (pFieldDescription.equals("mNote")){
			vFieldName = "Transactions_Note || CASE WHEN TD.TransactionDetails_Note <> '' THEN ' ' || TD.TransactionDetails_Note ELSE '' END";
		}
		
		return vFieldName;
	}

	@Override
	protected String getTableAliasForField(String pFieldName) {
		String vTableAlias = "T";
		if (pFieldName.equals("BudgetItems_ID") 
			||pFieldName.equals("Projects_ID")
			||pFieldName.equals("Units_ID"))
		{
			vTableAlias = "TD";
		}
		return vTableAlias;
	}

	@Override
	protected String getSelectQuery(DatabaseHelper pDbHelper, BZEditable pObjectToEdit, String pOrderBy, String pFilter) {
		// A null or empty filter adds no WHERE clause. Otherwise the text is inserted verbatim
		// after the joins and before GROUP BY, so it may use any alias in the query (T, TD, A, C,
		// B, P, BI, U, BTBI, CS, CTS).
		String vFilter = 
				(pFilter != null && !pFilter.isEmpty()
				?" WHERE " + pFilter
				:"") ;
		
		// Every bucket works on the same converted amount, TransactionDetails_CurrencyValue times
		// Transactions_CurrencyRate, and its sign picks income or outcome. For example, a detail
		// value of -50 at rate 2 gives -100. That amount lands in OutcomeValue if it is unplanned,
		// its budget item is not eliminable, and either the item's budget type equals the account
		// budget's type or that type does not mark shared transactions. It lands in
		// OutcomeForeignValue when the types differ and marking is 1. Because BI is a LEFT JOIN, a
		// detail without a budget item has NULL BI columns, and the unplanned tests are then not
		// true. The planned buckets do not test BI, and MaxValue holds the largest absolute amount
		// over all details.
		String vReturn = "SELECT " + 
				   " C.Currencies_ID, C.Currencies_Presentation, "  
				+ " C.Currencies_Name, "
				+ " C.Currencies_Rate, " 
				+ " SUM( \tCASE "
				+ "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0 "
				+ "             AND T.Transactions_Planned = 0 "
				+ "             AND BI.BudgetItems_Eliminable = 0 " 
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " 
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) "
				+ "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\t\tELSE 0 "
				+ "\tEND "  
				+ " ) AS Transactions_IncomeValue, " 
				+ " SUM( \tCASE "
				+ "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0 "
				+ "             AND T.Transactions_Planned = 0 "
				+ "             AND BI.BudgetItems_Eliminable = 0 " 
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " 
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) "
				+ "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\t\tELSE 0 "
				+ "\tEND " 
				+ " ) AS Transactions_OutcomeValue, " 
				+ " MAX( \tCASE "
				+ "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0 "
				+ "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\t\tELSE - TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\tEND "  
				+ " ) AS Transactions_MaxValue, " 
				+ " SUM( \tCASE "
				+ "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0 "
				+ "             AND T.Transactions_Planned = 0 "
				+ "             AND CTS.ConnectedTransactions_ID IS NULL "
				+ "             AND BI.BudgetItems_Eliminable = 1 "
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " 
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) "
				+ "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\t\tELSE 0 "
				+ "\tEND "  
				+ " ) AS Transactions_IncomeEliminableValue, " 
				+ " SUM( \tCASE "
				+ "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0 "
				+ "             AND T.Transactions_Planned = 0 "
				+ "             AND CTS.ConnectedTransactions_ID IS NULL "
				+ "             AND BI.BudgetItems_Eliminable = 1 "
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " 
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) "
				+ "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\t\tELSE 0 "
				+ "\tEND " 
				+ " ) AS Transactions_OutcomeEliminableValue, " 
				+ " SUM( \tCASE "
				+ "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0 "
				+ "             AND T.Transactions_Planned = 0 "
				+ "             AND CTS.ConnectedTransactions_ID IS NOT NULL "
				+ "             AND BI.BudgetItems_Eliminable = 1 "
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " 
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) "
				+ "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\t\tELSE 0 "
				+ "\tEND " 
				+ " ) AS Transactions_IncomeConnectedValue, " 
				+ " SUM( \tCASE "
				+ "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0 "
				+ "             AND T.Transactions_Planned = 0 "
				+ "             AND CTS.ConnectedTransactions_ID IS NOT NULL "
				+ "             AND BI.BudgetItems_Eliminable = 1 "
				+ "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " 
				+ "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) "
				+ "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\t\tELSE 0 "
				+ "\tEND " 
				+ " ) AS Transactions_OutcomeConnectedValue, " 
				+ " SUM( \tCASE "
				+ "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0 "
				+ "             AND T.Transactions_Planned = 0 "
				+ "             AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID "
				+ "                 AND BTBI.BudgetTypes_MarkSharedTransactions = 1) "
				+ "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\t\tELSE 0 "
				+ "\tEND "  
				+ " ) AS Transactions_IncomeForeignValue, " 
				+ " SUM( \tCASE "
				+ "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0 "
				+ "             AND T.Transactions_Planned = 0 "
				+ "             AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID "
				+ "                 AND BTBI.BudgetTypes_MarkSharedTransactions = 1) "
				+ "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\t\tELSE 0 "
				+ "\tEND "  
				+ " ) AS Transactions_OutcomeForeignValue, " 
				+ " SUM( \tCASE "
				+ "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0 "
				+ "             AND T.Transactions_Planned = 1 "
				+ "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\t\tELSE 0 "
				+ "\tEND " 
				+ " ) AS Transactions_IncomePlannedValue, " 
				+ " SUM( \tCASE "
				+ "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0 "
				+ "             AND T.Transactions_Planned = 1 "
				+ "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate "
				+ "\t\tELSE 0 "
				+ "\tEND " 
				+ " ) AS Transactions_OutcomePlannedValue "
				+ " FROM Transactions T "
				+ " JOIN Accounts A "
				+ "  ON (A.Accounts_ID = T.Accounts_ID)"
				+ " JOIN Currencies C ON (C.Currencies_ID = A.Currencies_ID)"
				+ " JOIN Budgets B "
				+ "\t  ON (B.Budgets_ID = A.Budgets_ID)"
				+ " JOIN TransactionDetails TD "
				+ "\tON (TD.Transactions_ID = T.Transactions_ID)"
				+ " LEFT JOIN Projects P "
				+ "\tON (P.Projects_ID = TD.Projects_ID)"
				+ " LEFT JOIN BudgetItems BI "
				+ "\tON (BI.BudgetItems_ID = TD.BudgetItems_ID)"
				+ " LEFT JOIN Units U "
				+ "\tON (U.Units_ID = TD.Units_ID)"
				+ "\tLEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)"
				+ " LEFT JOIN Contractors CS"
				+ "\tON (CS.Contractors_ID = T.Contractors_ID)"
				+ "LEFT JOIN ConnectedTransactions CTS "
				+ "   ON (CTS.StartTransactions_ID = T.Transactions_ID "
				+ "      OR CTS.EndTransactions_ID = T.Transactions_ID)"
				+ vFilter;
		// Grouping by every selected currency column gives one row per currency. A bucket with no
		// matching details sums to 0, because each CASE falls back to 0.
		vReturn += " GROUP BY "
				+ " C.Currencies_ID, C.Currencies_Presentation, "  
				+ " C.Currencies_Name, "
				+ " C.Currencies_Rate ";
				
		vReturn += " ORDER BY C.Currencies_Name";
		return vReturn;
	}

	
	@Override
	public void setupGroupViewItem(BZExpandableListAdapter pAdapter, int pGroupPosition, View pView, BZNamedObject pObject,
			int pChildIndex) {
		super.setupGroupViewItem(pAdapter, pGroupPosition, pView, pObject, pChildIndex);
		
		DecimalFormat vCurrencyFormat = pAdapter.getCurrencyFormat();
		DecimalFormat vPriceFormat = pAdapter.getMoneyFormat();
		
		BriefTransaction vBriefTransaction = (BriefTransaction)pObject;
		
		TextView vTextViewCurrencyRate = (TextView)pView.findViewById(R.id.item_desc);
		//Для базовой валюты скрываем вывод курса
		if (getProfileCurrencyId(pAdapter.getDatabaseHelper()) == vBriefTransaction.getID()){
			vTextViewCurrencyRate.setVisibility(View.GONE);
		}
		else{
			vTextViewCurrencyRate.setVisibility(View.VISIBLE);
			vTextViewCurrencyRate.setText(vCurrencyFormat.format(vBriefTransaction.getRate()));
			vTextViewCurrencyRate.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
		}

		//Balance
		ViewsHelper.setText(pView, R.id.textViewBalance, 
				vBriefTransaction.getTotalValue(), 
				vPriceFormat, 
				BZAppColors.NEGATIVE_AMOUNT_COLOR, 
				BZAppColors.POSITIVE_AMOUNT_COLOR);
		
		//Available balance
		ViewsHelper.setTextOrGoneLayoutIfEqual(pView, 
				R.id.layout_available_balance, R.id.textViewAvailableBalance, 
				0.0, 
				0.0, 
				vPriceFormat, 
				BZAppColors.NEGATIVE_AMOUNT_COLOR, 
				BZAppColors.POSITIVE_AMOUNT_COLOR);
		
		//Всего повороты
		ViewsHelper.setTwoColumnsLayoutOrGone(pView, 
				R.id.layout_turnovers_actual, 
				R.id.textViewOutcomeValue, 
				vBriefTransaction.getOutcomeValue(),
				BZAppColors.OUTCOME_TEXT_COLOR, 
				R.id.textViewIncomeValue, 
				vBriefTransaction.getIncomeValue(),
				BZAppColors.INCOME_TEXT_COLOR, 
				vPriceFormat);
		
		// When the transfers preference is off, zeros are passed instead of the row's connected
		// amounts.
		double vConnectedOutcomeValue = 0;
		double vConnectedIncomeValue = 0;
		if (BZAppPreferences.getReportSummaryTransfersVisible(pAdapter.getContext())){
			vConnectedOutcomeValue = vBriefTransaction.getConnectedOutcomeValue();
			vConnectedIncomeValue = vBriefTransaction.getConnectedIncomeValue();
		}
		// Connected transactions
		ViewsHelper.setTwoColumnsLayoutOrGone(pView, 
				R.id.layout_connected_transactions, 
				R.id.textViewConnectedOutcomeValue, 
				vConnectedOutcomeValue,
				BZAppColors.OUTCOME_TEXT_COLOR, 
				R.id.textViewConnectedIncomeValue, 
				vConnectedIncomeValue,
				BZAppColors.INCOME_TEXT_COLOR, 
				vPriceFormat);
		
		// Likewise, when the excluded preference is off, zeros are passed instead of the row's
		// excluded amounts.
		double vExcludedOutcomeValue = 0;
		double vExcludedIncomeValue = 0;
		if (BZAppPreferences.getReportSummaryExcludedVisible(pAdapter.getContext())){
            vExcludedOutcomeValue = vBriefTransaction.getExcludedOutcomeValue();
            vExcludedIncomeValue = vBriefTransaction.getExcludedIncomeValue();
		}
		// Excluded transactions
		ViewsHelper.setTwoColumnsLayoutOrGone(pView, 
				R.id.layout_excluded_transactions, 
				R.id.textViewExcludedOutcomeValue, 
				vExcludedOutcomeValue,
				BZAppColors.OUTCOME_TEXT_COLOR, 
				R.id.textViewExcludedIncomeValue, 
				vExcludedIncomeValue,
				BZAppColors.INCOME_TEXT_COLOR, 
				vPriceFormat);

		//Всего отмеченных повороты
		ViewsHelper.setTwoColumnsLayoutOrGone(pView, 
				R.id.layout_foreign_transactions, 
				R.id.textViewForeignOutcomeValue, 
				vBriefTransaction.getForeignOutcomeValue(),
				BZAppColors.OUTCOME_TEXT_COLOR, 
				R.id.textViewForeignIncomeValue, 
				vBriefTransaction.getForeignIncomeValue(),
				BZAppColors.INCOME_TEXT_COLOR, 
				vPriceFormat);

		//Ожидаемые повороты
		ViewsHelper.setTwoColumnsLayoutOrGone(pView, 
				R.id.layout_turnovers_plan_future, 
				R.id.textViewFutureOutcomeValue, 
				vBriefTransaction.getPlannedOutcomeValue(),
				BZAppColors.OUTCOME_TEXT_COLOR, 
				R.id.textViewFutureIncomeValue, 
				vBriefTransaction.getPlannedIncomeValue(),
				BZAppColors.INCOME_TEXT_COLOR, 
				vPriceFormat);
		
		//Доступный остаток
		ViewsHelper.setTextOrGoneIfEqual(pView, R.id.textViewFutureAvailableBalance, 
				0.0,
				0.0,
				vPriceFormat, 
				BZAppColors.NEGATIVE_AMOUNT_COLOR, 
				BZAppColors.POSITIVE_AMOUNT_COLOR);
		
		//Ожидаемый Баланс
		ViewsHelper.setTextOrGoneIfEqual(pView, R.id.textViewFutureBalance, 
				vBriefTransaction.getTotalPlannedValue(),
				0,
				vPriceFormat, 
				BZAppColors.NEGATIVE_AMOUNT_COLOR, 
				BZAppColors.POSITIVE_AMOUNT_COLOR);
	}
	
	protected boolean saveToOFXFile(Context pActivity, boolean pShowSelectedOnly)
	{
		boolean vResult = false;
		boolean vSDCardPresent = BZFiles.IsSDCardPresent();
		if(vSDCardPresent)
		{
            // Used for nested objects. It maps only the named-object fields, and only when the
            // object is a BZNamedObject subclass. Its onMapNested does nothing, so references
            // inside a nested object are not loaded.
            BZObjectMappingListener vNestedObjectListener  = new BZObjectMappingListener() {
				@Override
				public void onMapNested(BZObject pObject, DatabaseHelper pDbHelper, String pProperty, BZObject pNestedObject, 
						long pNestedID, boolean pMapAsSecondaryObject) {
				}
				
				@Override
				public void onMap(BZObject pObject, Cursor pCursor, DatabaseHelper pDbHelper, boolean pMapAsSecondaryObject)
				{
					if(BZNamedObject.class.isAssignableFrom(pObject.getClass()))
						((BZNamedObject)pObject).setAsNamedObjectFromResultSet(pCursor, pDbHelper);
			   }
			};
			
			// Maps each exported object fully. For each nested reference it loads the object by ID
			// with the lighter listener above, so the lookup stops one level deep.
			BZObjectMappingListener vListener  = new BZObjectMappingListener() {
                @Override
                public void onMapNested(BZObject pObject, DatabaseHelper pDbHelper, String pProperty, BZObject pNestedObject,
                                        long pNestedID, boolean pMapAsSecondaryObject) {
                    pNestedObject.setObjectMappingListener(vNestedObjectListener);
                    pNestedObject.selectID(pDbHelper, pNestedID, false);
                }

                @Override
                public void onMap(BZObject pObject, Cursor pCursor, DatabaseHelper pDbHelper, boolean pMapAsSecondaryObject)
                {
                    pObject.setAsObjectFromResultSet(pCursor, pDbHelper, pMapAsSecondaryObject);
                }
			};
			
			DatabaseHelper vDbHelper = new DatabaseHelper(pActivity);
			OFXDocument vOfxDoc = new OFXDocument();
			
			// With pShowSelectedOnly true, only rows that are checked themselves or have a checked
			// child are exported. With it false, every row is exported. The flag is also passed on
			// to putToOFXDocument.
			for (BZObject vOutObject : mObjects) {
				if(!pShowSelectedOnly || vOutObject.getCheckedOrChildrenChecked() || !pShowSelectedOnly)
					((BriefTransaction)vOutObject).putToOFXDocument(vOfxDoc, vDbHelper, vListener, pShowSelectedOnly);
			}
			
	    	OFXWriter vOfxWriter =  new OFXWriter();
	    	
	    	// Locale.US keeps the timestamp digits ASCII whatever the device locale is. The name
	    	// comes out as "Transactions-", then 14 digits of year, month, day, hour, minute and
	    	// second, then ".ofx".
	    	SimpleDateFormat vFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	    	String vFileName = getExportStableFileName() + "-" + vFormat.format(new Date());
	    	vFileName += ".ofx";
	    	vResult = vOfxWriter.writeToFile(pActivity, vOfxDoc, BZFiles.getExportFile(pActivity, vFileName));
		}
		else {
			Event.write(pActivity, "Media state: " + Environment.getExternalStorageState(), EventTypes.EVENTTYPE_MEDIA);
		}
			
		return vResult;
	}

	@Override
	public void onCreateActionMode(Context context, ActionMode mode, Menu menu)
	{
		//
		// Сохранить отчет в OFX
		//
        menu.add(0, R.string.menu_export_ofx, 
                 501, R.string.menu_export_ofx).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        //
		// Соединить транзакции
		//
        menu.add(0, R.string.menu_connect_transactions, 
        		510, R.string.menu_connect_transactions).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public void onActionItemClicked(Context context, ActionMode mode, MenuItem item, final int menuItemId)
	{
		//
		// Сохранить в OFX
		//
		if (menuItemId == R.string.menu_export_ofx)
        {
            saveToOFX(context);
        }
        //
		// Соединить транзакции
		//
        else if (menuItemId == R.string.menu_connect_transactions)
        {
        	connectTransactions(context);
        }
	}
	
	private void saveToOFX(Context pContext)
	{
		int vPackageId = BZProfiles.getPackageId(pContext);
		if (vPackageId == 1){
			ProActivity.show(pContext);
		}
		else{
			saveToOFXFileFromMenu(pContext, true);
		}
	}
	
	private void connectTransactions(Context pContext)
	{
        connectTransactions(pContext, true);
	}

	/**
	 * Runs the export and shows a long toast in the centre of the screen, with a done message on
	 * success or a not-done message on failure.
	 */
	public void saveToOFXFileFromMenu(Context pContext, boolean pShowSelectedOnly) {
		boolean vFileSaved = saveToOFXFile(pContext, pShowSelectedOnly);
		Toast vToast;
		if (vFileSaved){
			vToast = Toast.makeText(pContext, R.string.message_export_done, Toast.LENGTH_LONG);
		    vToast.setGravity(Gravity.CENTER, 0, 0);
		    vToast.show();
		}
		else{
			vToast = Toast.makeText(pContext, R.string.message_file_action_not_done, Toast.LENGTH_LONG);
		    vToast.setGravity(Gravity.CENTER, 0, 0);
		    vToast.show();
		}
	}

	/**
	 * Adds up the connection counts returned by each row. With pShowSelectedOnly true, rows with
	 * neither themselves nor any child checked are skipped and add 0. For example, two selected
	 * rows returning 3 and 2 give a toast showing 5.
	 */
	public void connectTransactions(Context pContext, boolean pShowSelectedOnly) {
        DatabaseHelper vDbHelper = new DatabaseHelper(pContext);
        int vTransactionsConnected = 0;
        
        // По всем транзакциям
        for (BZObject vBZObject : mObjects) {
        	// The count is reset for each row, so a skipped row adds 0 to the running total.
        	int vConnectedCount = 0;
        	// Отфильтровываем только нужное
			if(pShowSelectedOnly){
				if(vBZObject.getCheckedOrChildrenChecked() || !pShowSelectedOnly)
					// Соединим у нужной транзакции
					vConnectedCount = ((BriefTransaction)vBZObject).connectTransactions(vDbHelper, pShowSelectedOnly);
			}
			else{
				// Соединим у всех транзакции
				vConnectedCount = ((BriefTransaction)vBZObject).connectTransactions(vDbHelper, pShowSelectedOnly);
			}

        	vTransactionsConnected += vConnectedCount;
        }
        
        Toast vToast = Toast.makeText(pContext, 
        		pContext.getString(R.string.message_transactions_connected, vTransactionsConnected), Toast.LENGTH_LONG);
	    vToast.setGravity(Gravity.CENTER, 0, 0);
	    vToast.show();
	}
	
	@Override
	protected String getExportStableFileName() {
		return "Transactions";
	}

	@Override
	public int getGroupViewItemResource() {
		return R.layout.report_summaries_group;
	}
}
