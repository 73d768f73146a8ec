/*
 * Turns the rate maps read by BaseRatesReader subclasses into Currency rows. Each rate is divided
 * by the rate of a reference currency taken from the same reader, so stored values become relative
 * to that reference. writeRates(reader, profile) updates existing rows and needs the
 * DatabaseHelper constructor. writeRates(db, reader) inserts missing currencies, and addRates
 * inserts missing ones and can refresh the full names of existing ones. These last two take an
 * SQLiteDatabase and work with either constructor.
 */
package bme.service.currency;

import android.database.sqlite.SQLiteDatabase;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Profile;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ExchangeRatesWriter {
    private DatabaseHelper mDatabaseHelper;
    /**
     * Holds the IDs of currencies saved by this writer. updateCurrency skips them, so once a
     * currency is updated, later calls on the same writer leave it alone. The list grows for the
     * writer's lifetime and is never cleared.
     */
    private ArrayList<Long> updatedIDs;

    public ExchangeRatesWriter(DatabaseHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
        updatedIDs = new ArrayList<Long>();
    };

    /**
     * Leaves both the helper and updatedIDs null, so only the methods that take an SQLiteDatabase
     * may be called on this instance.
     */
    public ExchangeRatesWriter() {
        mDatabaseHelper = null;
        updatedIDs = null;
    }

    /**
     * The divisor is the reader's rate for the profile currency code. When that rate is zero, it
     * falls back to the profile currency's stored rate against the reader's base currency. If the
     * fallback is also zero, the three-argument writeRates writes nothing.
     */
    public void writeRates(BaseRatesReader ratesReader,
                           Profile profile) {

        Currency profileCurrency = profile.getCurrency();
        String currencyCode = profileCurrency.getCode();

        double profileRate = ratesReader.getCurrencyRate(currencyCode);
        if (profileRate == 0d)
            profileRate = profileCurrency.getRate(mDatabaseHelper, ratesReader.getBaseCurrencyCode());

        writeRates(ratesReader, currencyCode, profileRate);
    }

    /**
     * Builds a WHERE fragment that matches rows whose upper-cased name equals the given name, or
     * whose code holds it as a space-separated token. Single quotes are doubled so the name stays
     * inside the SQL literal. Example: the code 'EUR €' becomes ' EUR € ', which also matches '%
     * EUR %'.
     */
    private String getSameCurrenciesCondition(String currencyName) {
        // search for same currencies and with codes with spaces at beginning and at end:
        // ' EUR ' LIKE '% EUR %'
        String escapedName = currencyName.replace("'", "''");
        return "UPPER(Currencies_Name) = '" + escapedName + "' " +
                "OR ' ' || Currencies_Code || ' ' LIKE '% " + escapedName + " %'";
    }

    /**
     * Sets rate, date and source on every row matching the name, saves only the listed properties,
     * and records each ID so that this writer never updates a row twice.
     */
    private void updateCurrency(Currencies currencies,
                                ArrayList<String> propertyNames,
                                String currencyName,
                                double currencyRate,
                                long source) {
        currencies.getObjects(mDatabaseHelper, getSameCurrenciesCondition(currencyName));
        for (BZObject currencyObject : currencies.getObjects()) {
            if (updatedIDs.contains(currencyObject.getID()))
                continue;

            Currency currency = (Currency) currencyObject;
            currency.setRate(currencyRate);
            currency.setDate(new Date());
            currency.setExchangeRatesSourceId(source);
            currency.save(mDatabaseHelper, propertyNames);
            updatedIDs.add(currencyObject.getID());
        }
    }

    /**
     * Example: if baseCurrencyRate is 4 and the reader lists X at 2, X is stored with rate 0.5 and
     * the current time. A zero base rate skips everything, which avoids dividing by zero. Keys are
     * upper-cased with the default locale before matching.
     */
    public void writeRates(BaseRatesReader ratesReader,
                           String baseCurrencyCode,
                           double baseCurrencyRate){
        if(baseCurrencyRate != 0d){

            long rateSource = ratesReader.getExchangeSourceId();
            ArrayList<String> propertyNames = new ArrayList<String>();
            propertyNames.add("mRate");
            propertyNames.add("mDateTime");

            Currencies existedCurrencies = new Currencies();
            for (Map.Entry<String, BZCurrency> exchangeRate : ratesReader.getExchangeRates().entrySet()) {
                String currencyName = exchangeRate.getKey().toUpperCase(Locale.getDefault());
                double newRate = exchangeRate.getValue().getRate();

                updateCurrency(existedCurrencies, propertyNames, currencyName, newRate / baseCurrencyRate, rateSource);
            }
        }
    }

    /**
     * Inserts the reader entries not yet stored, dividing each rate by the reader's rate for the
     * default currency code, or by 1 when the reader has none. The returned Currency has its ID
     * set only if the default currency was inserted in this call; otherwise it is a fresh, unsaved
     * Currency.
     */
    public Currency writeRates(SQLiteDatabase db, BaseRatesReader ratesReader) {
        String baseCurrencyCode = BZCurrencyUtil.getDefaultCurrencyCode();
        double currencyRate = ratesReader.getCurrencyRate(baseCurrencyCode);
        if (currencyRate == 0d)
            currencyRate = 1d;

        Date date = new Date();
        Currency defaultCurrency = new Currency();
        // One instance is reused for every insert, so each field is reassigned before each save,
        // including the ID of -1.
        Currency newCurrency = new Currency();
        for (Map.Entry<String, BZCurrency> bzCurrency : ratesReader.getExchangeRates().entrySet()) {
            BZCurrency bzc = bzCurrency.getValue();

            String key = bzCurrency.getKey().toUpperCase(Locale.getDefault());
            double bzcRate = bzc.getRate();

            boolean existed = newCurrency.isExist(db, key);
            if (!existed) {
                newCurrency.setID(-1);
                newCurrency.setName(key);
                newCurrency.setCode(BZCurrencyUtil.getCode(key));
                newCurrency.setPresentation(BZCurrencyUtil.getSign(key));
                newCurrency.setRate(bzcRate / currencyRate);
                newCurrency.setDate(date);
                newCurrency.setFullName(bzc.getFullName());
                newCurrency.setExchangeRatesSourceId(ratesReader.getExchangeSourceId());
                newCurrency.setSystemFractionDigits();

                newCurrency.save(db);

                if(baseCurrencyCode.equals(key))
                    defaultCurrency.setID(newCurrency.getID());
            }
        }

        return defaultCurrency;
    }

    /**
     * Reloads the profile currency from the database first, since addRatesFromAppResource sets
     * only its ID. Entries with no matching currency are inserted at bzcRate / profileRate.
     * Matching ones get their full name and source refreshed when overriceFullName is true;
     * otherwise they are left untouched. Example: profileRate 2 and an entry rate of 10 give a
     * stored rate of 5.
     */
    public void addRates(SQLiteDatabase db,
                         BaseRatesReader ratesReader,
                         Profile profile,
                         boolean overriceFullName) {

        Currency profileCurrency = profile.getCurrency();
        profileCurrency.selectID(db, profileCurrency.getID());

        String currencyCode = profileCurrency.getCode();

        double profileRate = ratesReader.getCurrencyRate(currencyCode);
        if (profileRate == 0d)
            profileRate = profileCurrency.getRate(db, ratesReader.getBaseCurrencyCode());

        Date date = new Date();
        Currency newCurrency = new Currency();
        ArrayList<String> propertyNames = new ArrayList<String>();
        // Existing rows are saved with this property list, which names only mFullName.
        propertyNames.add("mFullName");
        Currencies existedCurrencies = new Currencies();
        for (Map.Entry<String, BZCurrency> bzCurrency : ratesReader.getExchangeRates().entrySet()) {
            BZCurrency bzc = bzCurrency.getValue();

            String key = bzCurrency.getKey().toUpperCase(Locale.getDefault());
            double bzcRate = bzc.getRate();

            existedCurrencies.getObjects(db, getSameCurrenciesCondition(key));

            // No currency matches by name or code, so a new row is inserted unless the profile rate is zero.
            if (existedCurrencies.getCount() == 0) {
                if (profileRate == 0d)
                    continue;
                newCurrency.setID(-1);
                newCurrency.setName(key);
                newCurrency.setCode(BZCurrencyUtil.getCode(key));
                newCurrency.setPresentation(BZCurrencyUtil.getSign(key));
                newCurrency.setRate(bzcRate / profileRate);
                newCurrency.setDate(date);
                newCurrency.setFullName(bzc.getFullName());
                newCurrency.setExchangeRatesSourceId(ratesReader.getExchangeSourceId());
                newCurrency.setSystemFractionDigits();

                newCurrency.save(db);
            } else if(overriceFullName){
                // Every row that matched by name or code receives the same full name, so a code
                // shared by several rows updates all of them.
                for (BZObject existedCurrency : existedCurrencies.getObjects()) {
                    Currency currency = (Currency) existedCurrency;
                    currency.setFullName(bzc.getFullName());
                    currency.setExchangeRatesSourceId(ratesReader.getExchangeSourceId());
                    currency.save(db, propertyNames);
                }
            }
        }
    }
}
