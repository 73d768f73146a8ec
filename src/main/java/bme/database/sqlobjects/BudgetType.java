/*
 * Represents one budget type row with a name and two flags, sharing and marking shared
 * transactions. The flags map to the BudgetTypes_Share and BudgetTypes_MarkSharedTransactions
 * columns and are serialized as optional XML elements. Helper queries read related data: this id
 * plus the ids of the other shared types, whether any open account belongs to the type, and a
 * comma list of its budgets' names. That list also serves as the row summary in flexible lists.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class BudgetType extends BZNamedObject {
	// Конструктор
	public BudgetType() {
		super();
		
		setTableName("BudgetTypes");
		
		// Both constructors set the same table and start both flags at false, so a new type is
		// neither shared nor marking.
		mShare = false;
		mMarkSharedTransactions = false;
	}

	public BudgetType(String uuID) {
		super(uuID);

		setTableName("BudgetTypes");

		mShare = false;
		mMarkSharedTransactions = false;
	}

	/**
	 * required = false lets XML without this element still deserialize.
	 */
	@Element(required = false)
	Boolean mShare;
	@Element(required = false)
	Boolean mMarkSharedTransactions;

	@Override
	public int getTypeTitleId() {
		return R.string.bz_budget_type;
	}
	

	@Override
	protected void initDBFieldsMap( LinkedHashMap<String, String> databaseFields ){
		super.initDBFieldsMap( databaseFields );
		// Keys are Java field names and values are the column names used by the queries below.
		databaseFields.put("mShare", "BudgetTypes_Share");
		databaseFields.put("mMarkSharedTransactions", "BudgetTypes_MarkSharedTransactions");
	}
	
	@Override
	protected void initFields(Context context, String activity, LinkedHashMap<String, String> fieldsTranslations) {
		// The map is cleared first, so it holds only the fields for the given activity; any other activity
		// leaves it empty. "edit" also shows the name, while "editObjects" shows only the two
		// flags.
		fieldsTranslations.clear();
		if( activity.equals("edit") ){
			fieldsTranslations.put( "mName", context.getString( R.string.name ) );
			fieldsTranslations.put( "mShare", context.getString( R.string.bz_budget_types_share ) );
			fieldsTranslations.put( "mMarkSharedTransactions", context.getString( R.string.bz_budget_types_mark_foreign_transactions ) );
		}else if( activity.equals("editObjects") ){
			fieldsTranslations.put( "mShare", context.getString( R.string.bz_budget_types_share ) );
			fieldsTranslations.put( "mMarkSharedTransactions", context.getString( R.string.bz_budget_types_mark_foreign_transactions ) );
		}
	}
	
	@Override
	protected String getSelectQuery(long id){
    	if ( mTableName != "" ){
    		// Selects the same five columns as the list query in BudgetTypes, but for one id.
    		String query = "SELECT BudgetTypes_ID, " 
    				+ " BudgetTypes_UUID, " 
    				+ " BudgetTypes_Name, " 
    				+ " BudgetTypes_Share, " 
    				+ " BudgetTypes_MarkSharedTransactions " 
    				+ " FROM BudgetTypes BT"
    				+ " WHERE BudgetTypes_ID = " + String.valueOf(id);
    		
    		return query;
    	}
    	return null;
	}
	
	/**
	 * Returns this type's id followed by the id of every other shared type, comma separated. For
	 * example, id 3 with shared types 5 and 7 gives "3,5,7", and with no other shared types it is
	 * just "3".
	 */
	public String getIDAndSharedIDs(DatabaseHelper databaseHelper){
		StringBuilder listOfIDs = new StringBuilder();
		listOfIDs.append( getID() );
		
		// Excluding this id keeps it from appearing twice when this type is itself shared.
		Cursor cursor = getCursor(
				databaseHelper,
				  "SELECT BT.BudgetTypes_ID "
				+ " FROM BudgetTypes BT"
				+ " WHERE BT.BudgetTypes_Share = 1"
				+ "	      AND BT.BudgetTypes_ID <> " + String.valueOf( getID() ),
				new String[]{}
		);
		if(cursor != null){
			if(cursor.moveToFirst())
				do{
					// listOfIDs already holds getID(), so a comma goes before every fetched id.
					if( listOfIDs.length() > 0 ) listOfIDs.append(",");
					listOfIDs.append( cursor.getString(0) );
				}while( cursor.moveToNext() );
			cursor.close();
			closeDatabase( databaseHelper );
		}
		return listOfIDs.toString();
	}
	
	/**
	 * Counts accounts with Accounts_Closed = 0 across all budgets of this type. The result is true
	 * when the count is above zero, and stays false when no cursor comes back.
	 */
	public boolean hasActiveAccounts(DatabaseHelper databaseHelper){
		boolean hasActiveAccounts = false;
		String query = "SELECT COUNT(A.Accounts_ID) "
				+ " FROM BudgetTypes BT"
				+ " JOIN Budgets B ON B.BudgetTypes_ID = BT.BudgetTypes_ID"
				+ " JOIN Accounts A ON A.Budgets_ID = B.Budgets_ID"
				+ " WHERE A.Accounts_Closed = 0 "
				+ "		AND BT.BudgetTypes_ID = " + String.valueOf(getID());
		Cursor cursor = getCursor(databaseHelper, query, new String[]{});
		if(cursor != null){
			if(cursor.moveToFirst())
				hasActiveAccounts = cursor.getInt(0) > 0;

			cursor.close();
			closeDatabase(databaseHelper);
		}
		
		return hasActiveAccounts;
	}
	
	public void setShare(boolean share){
		mShare = share;
	}

	public void setMarkSharedTransactions(boolean markSharedTransactions){
		mMarkSharedTransactions = markSharedTransactions;
	}
	
	/**
	 * Joins the names of this type's budgets with ", ", for example "Home, Travel"; the result is
	 * empty when the type has none.
	 */
	public String getListOfBudgets(DatabaseHelper databaseHelper){
		StringBuilder listOfBudgets = new StringBuilder();
		String query = " SELECT B.Budgets_Name"
				+ "  FROM Budgets B" 
				+ "  WHERE B.BudgetTypes_ID = " + String.valueOf( getID() );
		Cursor cursor = getCursor(databaseHelper, query, new String[]{});
		if(cursor != null){
			if(cursor.moveToFirst())
				do{
					if(listOfBudgets.length() > 0) listOfBudgets.append(", ");
					listOfBudgets.append( cursor.getString(0) );
				}while(cursor.moveToNext());
			cursor.close();
			closeDatabase( databaseHelper );
		}
		return listOfBudgets.toString();
	}

	@Override
	protected String getFlexSummary( Context context, FlexibleAdapter flexibleAdapter ){
		// Casts to BZFlexibleListAdapter to reach its DatabaseHelper, so any other adapter type
		// throws ClassCastException.
		return getListOfBudgets( ( (BZFlexibleListAdapter) flexibleAdapter ).getDatabaseHelper() );
	}
}
