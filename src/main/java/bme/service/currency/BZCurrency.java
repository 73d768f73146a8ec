package bme.service.currency;

/**
 * One rate read from a rates source: the currency's code, its full name and its rate against the
 * source's base currency.
 */
public class BZCurrency {

    private final String mCode;
    private final String mFullName;
    private final double mRate;

    public BZCurrency(String code, String fullName, double rate) {
        mCode = code;
        mFullName = fullName;
        mRate = rate;
    }

    public double getRate() {
        return mRate;
    }

    public String getFullName() {
        return mFullName;
    }
}
