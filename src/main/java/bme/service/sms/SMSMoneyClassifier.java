/*
 * Decides which money amounts in a parsed message are the account balance and which one is a
 * commission. classifyMoneyItems records the amount and currency at msgBodyIndex. getBalanceIndex
 * picks the account-currency item closest to balanceValue plus msgType times that amount.
 * getCommissionIndex picks the remaining positive item that best covers the gap between that value
 * and the chosen balance. Results go into the package-private fields mBalanceIndex and
 * mCommissionIndex, which start at -1.
 */
package bme.service.sms;

import android.util.SparseArray;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Currency;
import bme.formats.csv.BZMoneyItems;

public class SMSMoneyClassifier {

    /**
     * Set by classifyMoneyItems from the item at msgBodyIndex; both index searches read them.
     */
    Currency mCurrency;
    double mCurrencyValue;
    /**
     * -1 means no match. A call that returns early leaves these fields as they were.
     */
    int mBalanceIndex = -1;
    int mCommissionIndex = -1;

    private DatabaseHelper mDatabaseHelper;

    public SMSMoneyClassifier(DatabaseHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    // returns rate of items currency relative to currency of account
    private double getCurrencyRateRelativelyToAccountCurrency(Currency currency, Account account) {
        // For example, an item rate of 90 against an account rate of 1 gives 90. The same
        // currency, a null item currency or an account rate of 0 gives 1.
        Currency accountCur = account.getCurrency(mDatabaseHelper);
        if (currency != null && !currency.equals(accountCur)) {
            double currencyRate = currency.getRate();
            double accountCurRate = accountCur.getRate();
            if (accountCurRate != 0) {
                return currencyRate / accountCurRate;
            }
        }

        return 1;
    }

    private int getBalanceIndex(final BZMoneyItems msgItems, int msgBodyIndex, int startBalanceIndex,
                                Account account, int msgType, double balanceValue) {
        // Starting point for the minimum search. If no difference is smaller, startBalanceIndex is
        // returned unchanged, which also happens when no item is in the account currency.
        double minDifference = 10_000_000;
        int balanceIndex = startBalanceIndex;

        int msgItemsCount = msgItems.size();
        double currencyRate = getCurrencyRateRelativelyToAccountCurrency(mCurrency, account);
        SparseArray<Double> differences = new SparseArray<>();

        for (int i = 0; i < msgItemsCount; i++) {
            if (i != msgBodyIndex) {
                Currency currency = msgItems.get(i).getCurrency();
                // An item without a currency is treated as being in the account's currency.
                if (currency == null) currency = account.getCurrency(mDatabaseHelper);

                if (currency.equals(account.getCurrency(mDatabaseHelper))) {
                    double value = msgItems.get(i).getValue();

                    // For example, with balanceValue 1000, msgType -1, an amount of 200 and a rate
                    // of 1, the target is 800. Items 800 and 5000 differ by 0 and 4200, so the 800
                    // item wins.
                    differences.put(i,Math.abs(balanceValue + msgType * mCurrencyValue * currencyRate - value));
                }
            }
        }

        // SparseArray iterates keys in ascending order and the comparison is strict, so on a tie
        // the lowest index wins.
        for (int i=0; i < differences.size(); i++) {
            if (minDifference > differences.valueAt(i)) {
                minDifference = differences.valueAt(i);
                balanceIndex = differences.keyAt(i);
            }
        }

        return balanceIndex;
    }

    private int getCommissionIndex(final BZMoneyItems msgItems, int msgBodyIndex, int balanceIndex,
                                Account account, int msgType, double balanceValue) {
        double minDifference = 10_000_000;
        // If no item qualifies, -1 is returned.
        int commissionIndex = -1;

        int msgItemsCount = msgItems.size();
        // balanceIndex is always within range here, because it is either the checked
        // startBalanceIndex or a key taken from the items.
        double balance = msgItems.get(balanceIndex).getValue();

        double currencyRate = getCurrencyRateRelativelyToAccountCurrency(mCurrency, account);
        SparseArray<Double> differences = new SparseArray<>();

        for (int i = 0; i < msgItemsCount; i++) {
            if (i != msgBodyIndex  && i != balanceIndex) {

                double itemValue = msgItems.get(i).getValue();
                if (itemValue > 0) {

                    Currency currency = msgItems.get(i).getCurrency();
                    if (currency == null) currency = account.getCurrency(mDatabaseHelper);
                    double currencyRateLocal = getCurrencyRateRelativelyToAccountCurrency(currency, account);

                    // For example, with balanceValue 1000, msgType -1, an amount of 200, a balance
                    // item of 790 and an item of 10, the difference is 1000 - 200 - 10 - 790 = 0.
                    // An item of 50 would give -40.
                    double difference = balanceValue + msgType * mCurrencyValue * currencyRate -
                                        itemValue * currencyRateLocal - balance;

                    // In the account currency a negative gap is rejected, so the -40 case above is
                    // skipped. In another currency the absolute gap is used, so overshooting is
                    // allowed.
                    if (currency.equals(account.getCurrency(mDatabaseHelper))) {
                        if (difference >= 0) 
                            differences.put(i, difference);
                    } else {
                        differences.put(i, Math.abs(difference));
                    }
                }
            }
        }

        for (int i=0; i < differences.size(); i++) {
            if (minDifference > differences.valueAt(i)) {
                minDifference = differences.valueAt(i);
                commissionIndex = differences.keyAt(i);
            }
        }

        return commissionIndex;
    }

    public void classifyMoneyItems(final BZMoneyItems msgItems, int msgBodyIndex, int startBalanceIndex,
                                   int msgType, Account account, double balanceValue) {

        int msgItemsCount = msgItems.size();
        // Without an account or a valid body index, nothing is set.
        if (account == null || msgBodyIndex < 0 || msgBodyIndex >= msgItemsCount) {
            return;
        }
        mCurrencyValue = msgItems.get(msgBodyIndex).getValue();
        mCurrency = msgItems.get(msgBodyIndex).getCurrency();

        // A single item, an out-of-range start index, or a zero balanceValue on an account without
        // actual transactions stops here, after the amount and currency have been recorded.
        if (msgItemsCount <= 1 || startBalanceIndex < 0 || startBalanceIndex >= msgItemsCount ||
                (balanceValue == 0 && !account.hasActualTransactions(mDatabaseHelper))) {
            return;
        }

        int balanceIndex = getBalanceIndex(msgItems, msgBodyIndex, startBalanceIndex,
                account, msgType, balanceValue);
        mBalanceIndex = balanceIndex;

        // A commission needs a third item besides the body and the balance.
        if (msgItemsCount <= 2) {
            return;
        }

        mCommissionIndex = getCommissionIndex(msgItems, msgBodyIndex, balanceIndex,
                account, msgType, balanceValue);
    }
}
