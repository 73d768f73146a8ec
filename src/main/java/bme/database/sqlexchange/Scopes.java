/*
 * Builds the link tables that tie a scope to accounts, budget items, contractors, projects and
 * units, plus the triggers that empty them when a scope is deleted. The same private builders run
 * for each of the five prefixes, so every table, column and trigger name derives from its prefix.
 */
package bme.database.sqlexchange;

import android.database.sqlite.SQLiteDatabase;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObjects;

public class Scopes extends BZNamedObjects
{
	public Scopes()
	{
		setTableName("Scopes");
	}

	private String getCreateTableQuery(String sFieldPrefix)
	{
		// For the prefix Accounts, this yields table AccountsScopes with AccountsScopes_ID,
		// Scopes_ID referencing Scopes, and Accounts_ID referencing Accounts. The prefix therefore
		// also has to name an existing table.
		return " CREATE" + " TABLE `"+ sFieldPrefix + "Scopes`(" 	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
				+ sFieldPrefix + "Scopes_ID  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " //$NON-NLS-1$
				+ " Scopes_ID   		INTEGER NOT NULL REFERENCES Scopes, " + //$NON-NLS-1$
				sFieldPrefix + "_ID" +" 	"+ "INTEGER NOT NULL REFERENCES "+ sFieldPrefix+" )"; 	//$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getCreateTableQuery_Accounts()
	{
		return getCreateTableQuery("Accounts");
	}
	
	public String getCreateTableQuery_BudgetItems()
	{
		return getCreateTableQuery("BudgetItems");
	}
	
	public String getCreateTableQuery_Contractors()
	{
		return getCreateTableQuery("Contractors");
	}
	
	public String getCreateTableQuery_Projects()
	{
		return getCreateTableQuery("Projects");
	}
	
	public String getCreateTableQuery_Units()
	{
		return getCreateTableQuery("Units");
	}
	
	private void createTriggers(SQLiteDatabase mDatabase, String sFieldPrefix)
	{
		String sTableName= sFieldPrefix+"Scopes";		
		// Creates one BEFORE DELETE trigger on Scopes per link table. For example,
		// AccountsScopesBeforeDelete_01 removes the deleted scope's rows from AccountsScopes.
		mDatabase.execSQL(
				" CREATE" + " TRIGGER "+sFieldPrefix+ "ScopesBeforeDelete_01" + " BEFORE DELETE" + " ON Scopes" +  	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				" BEGIN " +
				"		DELETE FROM "+sTableName + "\t\t WHERE Scopes_ID = OLD.Scopes_ID " +//$NON-NLS-1$ //$NON-NLS-2$
				";" +//$NON-NLS-1$
				" " + " END; " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		); 
	}

	private void dropTriggers(SQLiteDatabase db, String sFieldPrefix) 
	{
		// IF EXISTS keeps the drop from failing when the trigger is absent.
		db.execSQL(
				" DROP" + " TRIGGER IF EXISTS "+sFieldPrefix+ "ScopesBeforeDelete_01"  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		);
	}

	@Override
	public void createTriggers(SQLiteDatabase mDatabase)
	{
		// These five prefixes match the five public DDL builders and the ones in dropTriggers, so
		// every link table gets its trigger.
		createTriggers(mDatabase, "Accounts");
		createTriggers(mDatabase, "BudgetItems");
		createTriggers(mDatabase, "Contractors");
		createTriggers(mDatabase, "Projects");
		createTriggers(mDatabase, "Units");
	}

	@Override
	public void dropTriggers(SQLiteDatabase db)
	{
		dropTriggers(db, "Accounts");
		dropTriggers(db, "BudgetItems");
		dropTriggers(db, "Contractors");
		dropTriggers(db, "Projects");
		dropTriggers(db, "Units");
	}

	@Override
	protected String getTableAliasForField(String sFieldName)
	{
		// общий алиас для полей таблицы
		return("S");
	}

	@Override
	public int getTitleId()
	{
		return R.string.bz_scopes;
	}
}
