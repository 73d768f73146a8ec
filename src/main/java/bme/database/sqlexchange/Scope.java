/*
 * Describes one scope: a name plus five sets of accounts, budget items, contractors, projects and
 * units. Each set is held in a member object bound to an *_IDs column. The single-row select
 * builds each of those columns with GROUP_CONCAT over the matching link table. isMultiObjectField
 * reports the five members as multi-object fields, and initFields lists them after the name for
 * the edit form.
 */
package bme.database.sqlexchange;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Unit;

import java.util.LinkedHashMap;

public class Scope extends BZNamedObject
{
	private Account mAccount;
	private BudgetItem mBudgetItem;
	private Contractor mContractor;
	private Project mProject;
	private Unit mUnit;
	
	public Scope()
	{
		super(); 
		setTableName("Scopes");
		// Both constructors create the five member objects up front, so each getter has an object
		// to return right after construction.
		mAccount= new Account();
		mBudgetItem= new BudgetItem();
		mContractor= new Contractor();
		mProject= new Project();
		mUnit= new Unit();
	}
	
	public Scope(String cName)
	{
		super(cName);
		setTableName("Scopes");
		mAccount= new Account();
		mBudgetItem= new BudgetItem();
		mContractor= new Contractor();
		mProject= new Project();
		mUnit= new Unit();
	}	
	
	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> mapFields)
	{
		super.initDBFieldsMap(mapFields);
		// Keys are member names and values are query column aliases. Each alias here matches a
		// column that getSelectQuery produces.
		mapFields.put("mAccount", "Accounts_IDs");
		mapFields.put("mBudgetItem", "BudgetItems_IDs");
		mapFields.put("mContractor", "Contractors_IDs");
		mapFields.put("mProject", "Projects_IDs");
		mapFields.put("mUnit", "Units_IDs");
	}

	@Override
	protected void initFields(Context context, String sContext, LinkedHashMap<String, String> orderedFields)
	{
		// Clears the map first so only this context's fields remain. sContext must be non-null,
		// because equals is called on it.
		orderedFields.clear();
		if (sContext.equals("edit"))
		{
			orderedFields.put("mName", context.getString(R.string.name));
			orderedFields.put("mAccount", context.getString(R.string.bz_accounts));
			orderedFields.put("mBudgetItem", context.getString(R.string.bz_budget_items));
			orderedFields.put("mContractor", context.getString(R.string.bz_contractors));
			orderedFields.put("mProject", context.getString(R.string.bz_projects));
			orderedFields.put("mUnit", context.getString(R.string.bz_units));
		}
		else if (sContext.equals("editObjects"))
		{
		}
	}
	
	@Override
	public boolean isMultiObjectField(String sFieldName)
	{
		// Matches exactly the five set-valued members mapped in initDBFieldsMap. mName and any
		// other name return false.
		return (sFieldName.equals("mAccount") ||  	//$NON-NLS-1$ 
				sFieldName.equals("mBudgetItem") || 	//$NON-NLS-1$ 
				sFieldName.equals("mContractor") ||	//$NON-NLS-1$ 
				sFieldName.equals("mProject")||	//$NON-NLS-1$ 
				sFieldName.equals("mUnit"));	//$NON-NLS-1$ 
	}

	@Override
	protected String getSelectQuery(long nID)
	{
		// Each correlated subquery collapses one link table into a comma-separated id list. For
		// example, a scope linked to accounts 3 and 7 gets an Accounts_IDs value such as '3,7',
		// and a scope with no link rows gets NULL.
		String sQuery= " SELECT S.Scopes_ID,"+ 
				"    S.Scopes_Name,"+ 
		        " ( SELECT   GROUP_CONCAT(ACS.Accounts_ID) " +
		        	" FROM AccountsScopes ACS " +
					" WHERE ACS.Scopes_ID = S.Scopes_ID"+
				") AS Accounts_IDs, "+
				" ( SELECT   GROUP_CONCAT(BIS.BudgetItems_ID) " +
					" FROM BudgetItemsScopes BIS " +
					" WHERE BIS.Scopes_ID = S.Scopes_ID"+
				") AS BudgetItems_IDs, "+
				" ( SELECT   GROUP_CONCAT(CTS.Contractors_ID) " +
					" FROM ContractorsScopes CTS " +
					" WHERE CTS.Scopes_ID = S.Scopes_ID"+
				") AS Contractors_IDs, "+
				" ( SELECT   GROUP_CONCAT(PTS.Projects_ID) " +
					" FROM ProjectsScopes PTS " +
					" WHERE PTS.Scopes_ID = S.Scopes_ID"+
				") AS Projects_IDs, "+
				" ( SELECT   GROUP_CONCAT(UNS.Units_ID) " +
					" FROM UnitsScopes UNS " +
					" WHERE UNS.Scopes_ID = S.Scopes_ID"+
				") AS Units_IDs "+
				" FROM Scopes S ";
		if (mTableName!="") 
		{
			// nID is appended as a number, so only the matching scope row is returned.
			sQuery+= " WHERE S.Scopes_ID = " + nID; 
		}
		else
			sQuery= null;
		return sQuery;
	}
	
	public Account getAccount()
	{
		return mAccount;
	}
	
	public BudgetItem getBudgetItem()
	{
		return mBudgetItem;
	}
	
	public Contractor getContractor()
	{
		return mContractor;
	}
	
	public Project getProject()
	{
		return mProject;
	}
	
	public Unit getUnit()
	{
		return mUnit;
	}

	@Override
	public int getTypeTitleId()
	{
		return R.string.bz_scope;
	}	
}
