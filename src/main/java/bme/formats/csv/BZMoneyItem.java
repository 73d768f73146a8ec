/*
 * A parsed money amount together with its currency and the source text it came from.
 */
package bme.formats.csv;

import bme.database.sqlobjects.Currency;

public class BZMoneyItem extends BZMatchedItem{
	private double mValue;
	private Currency mCurrency;
	/**
	 * False from the constructor until setIsDefaultCurrencyUsed changes it; the field is
	 * package-private, so code in the same package can read it directly.
	 */
	boolean mIsDefaultCurrencyUsed;
	
	public BZMoneyItem(String source, double value, Currency currency) {
		super(source);
		mValue = value;
		mCurrency = currency;
		mIsDefaultCurrencyUsed = false;
	}
	
	public double getValue() {
		return mValue;
	}
	
	public void setValue(double mValue) {
		this.mValue = mValue;
	}
	
	public Currency getCurrency() {
		return mCurrency;
	}
	
	public void setCurrency(Currency mCurrency) {
		this.mCurrency = mCurrency;
	}

	public void setIsDefaultCurrencyUsed(boolean isDefaultCurrencyUsed) {
		mIsDefaultCurrencyUsed = isDefaultCurrencyUsed;
	}

	public boolean getIsDefaultCurrencyUsed() {
		return mIsDefaultCurrencyUsed;
	}
	
}
