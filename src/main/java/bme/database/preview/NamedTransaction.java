/*
 * Reads the currency and account currency names from a cursor; a field whose column index in
 * TransactionIndexes is negative stays null.
 */
package bme.database.preview;

import android.database.Cursor;

import bme.database.cursor.TransactionIndexes;

public class NamedTransaction {
    private String mAccountsCurrency;
    private String mCurrency;

    public NamedTransaction(Cursor aCursor, TransactionIndexes i) {

        if (i.CurrencyName >= 0) {
            mCurrency = aCursor.getString(i.CurrencyName);
        }

        if (i.AccountCurrencyName >= 0) {
            mAccountsCurrency = aCursor.getString(i.AccountCurrencyName);
        }
    }

    /**
     * Same rule as in ListedTransaction: the name only for an id above 1.
     */
    public String getValue(Cursor aCursor, int aName, int aID) {
        return aID >= 0 && aCursor.getLong(aID) > 1 ? aCursor.getString(aName) : null;
    }


    public String getCurrency() {
        return mCurrency;
    }

    public String getAccountsCurrency() {
        return mAccountsCurrency;
    }
}
