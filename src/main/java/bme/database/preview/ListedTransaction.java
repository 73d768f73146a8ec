/*
 * Holds the display strings of one transaction row read from a cursor, using the column positions
 * in TransactionIndexes; a negative index marks a column the query did not return. Optional names
 * go through getHidableValue or getValue, which yield null when the item is hidden or its id is
 * not above 1.
 */
package bme.database.preview;

import android.database.Cursor;

import bme.database.cursor.TransactionIndexes;

public class ListedTransaction {
    private String mAccount;
    private String mAccountsIcon;
    private int mAccountsIconColor;
    private String mCurrency;

    private String mBudgetItem;
    private String mContractor;
    private String mProject;
    private String mUnit;
    private String mNode;

    private long mTransactionDetailsId;

    /**
     * The details id stays 0 when its column is absent. Account name, icon, icon color and
     * currency are read without an index check, so those columns must be present.
     */
    public ListedTransaction(Cursor cursor, TransactionIndexes i) {
        if (i.TransactionDetailsId >= 0) {
            mTransactionDetailsId = cursor.getLong(i.TransactionDetailsId);
        }

        mBudgetItem = getHidableValue(cursor, i.BudgetItemName, i.BudgetItem, i.BudgetItemIsHidden);
        mContractor = getHidableValue(cursor, i.ContractorName, i.Contractor, i.ContractorIsHidden);
        mProject = getHidableValue(cursor, i.ProjectName, i.Project, i.ProjectIsHidden);
        mUnit = getHidableValue(cursor, i.UnitName, i.Unit, i.UnitIsHidden);
        mAccount = cursor.getString(i.AccountName);

        mAccountsIcon = cursor.getString(i.AccountIcon);
        mAccountsIconColor = cursor.getInt(i.AccountIconColor);

        mCurrency = cursor.getString(i.CurrencyName);
        mNode = getValue(cursor, i.NodeName, i.Node);
    }

    /**
     * When there is a hidden-flag column, the name is returned only if the flag is 0; otherwise
     * the id rule of getValue decides. For example, flag 1 gives null even for a valid id.
     */
    public String getHidableValue(Cursor aCursor, int aName, int aID, int aIsHidden) {
        if (aIsHidden >= 0)
            return (aCursor.getInt(aIsHidden) == 0) ? aCursor.getString(aName) : null;
        else
            return getValue(aCursor, aName, aID);
    }

    /**
     * Returns the name only when the id column exists and its value is above 1: id 0 or 1 gives
     * null, id 5 gives the name.
     */
    public String getValue(Cursor aCursor, int aName, int aID) {
        return aID >= 0 && aCursor.getLong(aID) > 1 ? aCursor.getString(aName) : null;
    }


    public String getBudgetItem() {
        return mBudgetItem;
    }

    public void setBudgetItem(String aBudgetItem) {
        mBudgetItem = aBudgetItem;
    }

    public String getContractor() {
        return mContractor;
    }

    public void setContractor(String aContractor) {
        mContractor = aContractor;
    }

    public String getProject() {
        return mProject;
    }

    public void setProject(String aProject) {
        mProject = aProject;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String aUnit) {
        mUnit = aUnit;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String aCurrency) {
        mCurrency = aCurrency;
    }

    public String getAccountsIcon() {
        return mAccountsIcon;
    }

    public void setAccountsIcon(String mAccountsIcon) {
        this.mAccountsIcon = mAccountsIcon;
    }

    public int getAccountsIconColor() {
        return mAccountsIconColor;
    }

    public void setAccountsIconColor(int mAccountsIconColor) {
        this.mAccountsIconColor = mAccountsIconColor;
    }

    public long getTransactionDetailsId() {
        return mTransactionDetailsId;
    }

    public String getNode() {
        return mNode;
    }

    public String getAccount() {
        return mAccount;
    }
}
