/*
 * Extends the named-object index set with int slots for a transaction's account, time, amounts and
 * currency, its linked entities, details, planning links and an eliminable flag.
 */
package bme.database.cursor;

public class TransactionIndexes extends BZNamedObjectIndexes {
	public int Account;
	public int AccountName;
	public int AccountCurrencyName;
	public int AccountIcon;
	public int AccountIconColor;
	
	public int Time;
	
	public int Value;
	public int Total;
	public int IsForeign;
	public int CurrencyValue;
	public int CurrencyName;
	public int CurrencyRate;
	
	/**
	 * Contractor, project, unit and budget item each get a base slot, a name slot and a
	 * hidden-flag slot; node has no flag.
	 */
	public int Contractor;
	public int ContractorName;
	public int ContractorIsHidden;

	public int Project;
	public int ProjectName;
	public int ProjectIsHidden;

	public int Node;
	public int NodeName;
	
	public int Unit;
	public int UnitName;
	public int UnitIsHidden;

	public int BudgetItem;
	public int BudgetItemName;
	public int BudgetItemIsHidden;

	public int TransactionDetailsId;
	public int Note;
	
	public int Planned;
	public int PermanentTransactionsId;
	public int ConnectedTransactionsId;
	
	public int Eliminable;
}
