/*
 * Finds or creates Account records for imported transactions. parse looks an account up by number,
 * then by name, and caches hits per parser instance. When event logging is on, it logs failed
 * lookups as events. createAccount builds an account from the budget with the given ID, using
 * default project, budget item, contractor, unit and SMS tune records, each looked up or created
 * on demand, and then saves it.
 */
package bme.formats.csv;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.Unit;

import java.util.HashMap;

public class AccountParser {

    private DatabaseHelper mDatabaseHelper;
	/**
	 * Per-instance cache from the text passed to parse to the loaded account; only successful
	 * lookups are stored.
	 */
	private HashMap<String, Account> mAccounts;
	/**
	 * When false, writeEvent drops its messages.
	 */
	private boolean mUseEventsLog; 
    
	public AccountParser(DatabaseHelper databaseHelper, boolean useEventsLog){
		mUseEventsLog = useEventsLog;
		mDatabaseHelper = databaseHelper;
		mAccounts = new HashMap<String, Account>();
	}

	/**
	 * Returns the matching account, or null when no account or more than one account matches;
	 * obj_ID only tags the event written on failure.
	 */
	public Account parse(String accountName, long obj_ID) {
		Account account = mAccounts.get(accountName);

		if (account == null){
			Accounts accounts = new Accounts();
			// First pass: only accounts with a non-empty number, whose number is compared
			// case-insensitively with accountName.
			accounts.getSimpleObjects(mDatabaseHelper, "A.Accounts_Number <> ''");
			account = accounts.findByNumberIgnoreCase(accountName, null);
			if (account == null){ 
				// quotes in the name are doubled to keep the SQL literal intact
				accounts.getSimpleObjects(mDatabaseHelper, "A.Accounts_Name = '" + accountName.replace("'", "''") + "'");
				// A name match counts only when it is unique; two accounts with this name give
				// null, with a different event text than no match at all.
				if (accounts.getCount() == 1){
					account = (Account) accounts.getObject(0);
				}
				else if (accounts.getCount() > 1) {
					writeEvent(mDatabaseHelper, mDatabaseHelper.getContext().getText(R.string.events_more_than_one_account).toString() + " (" + accountName + ")", obj_ID);					
				}
				else {
					writeEvent(mDatabaseHelper, mDatabaseHelper.getContext().getText(R.string.events_new_transaction_fail_no_account).toString() + " (" + accountName + ")", obj_ID);
				}
			}
			if (account != null){
				// Reloads the record by its ID before caching it, so the cached account holds what
				// selectID loads rather than the list row.
				account.selectID(mDatabaseHelper,  account.getID());
				// Failed lookups are not cached, so each repeat of an unknown name queries the
				// database and logs again.
				mAccounts.put(accountName, account);
			}
		}
		
		return account;
	}
	
	private void writeEvent(DatabaseHelper databaseHelper, String description, long obj_ID){
		if (mUseEventsLog)
			Event.write(databaseHelper, description, obj_ID);
	}
	
    /**
     * Looks up the SMS tune named by init_none and creates it when missing; unlike the other
     * defaults, it has no fallback to ID 1.
     */
    private SMSTune getDefaultSMSTune(){
    	String defaultSMSTuneName = mDatabaseHelper.getContext().getString(R.string.init_none);
    	SMSTune result = new SMSTune();
    	result.findByName(mDatabaseHelper, defaultSMSTuneName);
    	// A negative ID after findByName means no row was found.
    	if (result.getID() < 0){
    		result.setName(defaultSMSTuneName);
    		result.save(mDatabaseHelper);
    	}
    	return result;
    }

	/**
	 * Default unit: the one found by name, else the row with ID 1, else a new unit under the given
	 * budget type.
	 */
	private Unit getDefaultUnit(BudgetType budgetType) {
		String defaultUnitName = mDatabaseHelper.getContext().getString(R.string.init_unit_none);
    	Unit result = new Unit();
    	result.findByName(mDatabaseHelper, defaultUnitName);
    	if (result.getID() < 0){
    		result.selectID(mDatabaseHelper, 1L);
    		if (result.getID() < 0) {
    			result.setName(defaultUnitName);
    			result.getBudgetType().setID(budgetType.getID());
    			result.save(mDatabaseHelper);
    		}
    	}
    	return result;    
	}

	/**
	 * Same order as getDefaultUnit (by name, then ID 1, then create), applied to projects.
	 */
	private Project getDefaultProject(BudgetType budgetType){
    	String defaultProjectName = mDatabaseHelper.getContext().getString(R.string.init_project_none);
    	Project result = new Project();
    	result.findByName(mDatabaseHelper, defaultProjectName);
    	if (result.getID() < 0){
    		result.selectID(mDatabaseHelper, 1L);
    		if (result.getID() < 0) { 
	    		result.setName(defaultProjectName);
	    		result.getBudgetType().setID(budgetType.getID());
	    		result.save(mDatabaseHelper);
    		}
    	}    	
    	return result;    	
    }

    /**
     * Same order; a newly created default budget item is marked for both income and outcome.
     */
    private BudgetItem getDefaultBudgetItem(BudgetType budgetType){
    	String defaultBudgetItemName = mDatabaseHelper.getContext().getString(R.string.init_budget_name);
    	BudgetItem result = new BudgetItem();
    	result.findByName(mDatabaseHelper, defaultBudgetItemName);
    	if (result.getID() < 0){
    		result.selectID(mDatabaseHelper, 1L);
    		if (result.getID() < 0) {
	    		result.setName(defaultBudgetItemName);
	    		result.getBudgetType().setID(budgetType.getID());
	    		result.setIsIncome(true);
	    		result.setIsOutcome(true);
	    		result.save(mDatabaseHelper);
    		}
    	} 
    	return result;    	
    }

    /**
     * Same order; a new default contractor points its default project, both budget items and both
     * units at the defaults passed in or at the default unit.
     */
    private Contractor getDefaultContractor(BudgetType budgetType, BudgetItem budgetItem, Project project){
    	String defaultContractorName = mDatabaseHelper.getContext().getString(R.string.init_contractor_none);
    	Contractor result = new Contractor();
    	result.findByName(mDatabaseHelper, defaultContractorName);
    	if (result.getID() < 0){
    		result.selectID(mDatabaseHelper, 1L);
    		if (result.getID() < 0) { 
    			// Loaded only when creating, since only the new contractor needs the unit ID.
    			Unit unitNone = getDefaultUnit(budgetType);
	    		result.setName(defaultContractorName);
	    		result.getBudgetType().setID(budgetType.getID());
	    		result.getDefaultProject().setID(project.getID());
	    		result.getDefaultIncomeBudgetItem().setID(budgetItem.getID());
	    		result.getDefaultOutcomeBudgetItem().setID(budgetItem.getID());
	    		result.getDefaultIncomeUnit().setID(unitNone.getID());
	    		result.getDefaultOutcomeUnit().setID(unitNone.getID());
	    		result.save(mDatabaseHelper);
    		}
    	}
    	return result;    	
    }
    
    /**
     * Builds an unsaved account, though the defaults it pulls in may be saved to the database on
     * first use.
     */
    private Account createAccountInMemory(String accountName, long budget_ID){
    	
		Budget budget = new Budget();
		budget.selectID(mDatabaseHelper, budget_ID);

		// Project and budget item are fetched before the contractor because a new contractor needs
		// their IDs.
		Project project = getDefaultProject(budget.getBudgetType());
		BudgetItem budgetItem = getDefaultBudgetItem(budget.getBudgetType());
		Contractor contractor = getDefaultContractor(budget.getBudgetType(), budgetItem, project);

		Unit unit = getDefaultUnit(budget.getBudgetType()); 
		SMSTune defaultSMSTune = getDefaultSMSTune();
    	
		// The currency is taken from the budget; createAccount with a currency name may replace
		// its ID.
		Account account = new Account(accountName, "", budget, budget.getCurrency(), defaultSMSTune, 
				project, budgetItem, contractor, unit);
		
		return account;
    	
    }
	
	/**
	 * The currency name goes through SimpleMoneyParser with databaseHelper, while the account is
	 * saved with the parser's own helper.
	 */
	public Account createAccount(DatabaseHelper databaseHelper, boolean strictCurrencies, String accountName, String number, String currencyName,
			long budget_ID) {
		Account account = createAccountInMemory(accountName, budget_ID);
		account.setNumber(number);

		// A null or empty currencyName keeps the budget's currency.
		if ((currencyName != null) && (!currencyName.isEmpty())){
			SimpleMoneyParser moneyParser = new SimpleMoneyParser(databaseHelper, strictCurrencies, false, false);
    		Currency currency = moneyParser.parseCurrency(currencyName);
    		// Only a parsed currency with a positive ID replaces the budget's currency ID.
    		if ((currency != null) && (currency.getID() > 0)){
    			account.getCurrency().setID(currency.getID()) ;
    		}
		}
		
		account.save(mDatabaseHelper);
		return account;
	}
	
	/**
	 * Creates and saves an account without calling setNumber, keeping the budget's currency.
	 */
	public Account createAccount(String accountName, long budget_ID) {
		Account account = createAccountInMemory(accountName, budget_ID);
				
		account.save(mDatabaseHelper);
		return account;
	}
}
