/*
 * Tests that the raw and array resources shipped with the app parse with the readers the app uses
 * for them. The initial category rows must be three semicolon-separated fields: two integers and
 * the name of a string resource. Each bundled rate file is read by its own reader, and sample
 * rates, including base currencies and a nominal, are checked. The changes list must yield one
 * version per header.
 */
package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import bme.database.virtualobjects.Version;
import bme.database.virtualobjects.Versions;
import bme.service.currency.BZCurrency;
import bme.service.currency.BaseRatesReader;
import bme.service.currency.RatesReaderBitpayBTC;
import bme.service.currency.RatesReaderPMR;
import bme.service.currency.RatesReaderRu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * The bundled files must be in the form their readers parse: a bad row is skipped or ends the read
 * without an error, so the first run would quietly miss budget items, rates or the changes list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BundledResourcesTest {
    /**
     * A plain Application context, enough for resources and readers without an activity.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void everyInitialCategoryRowParsesAndNamesAString() {
        Resources resources = mContext.getResources();
        for (int arrayId : new int[] {R.array.initial_category_not_specified, R.array.initial_category_personal,
                R.array.initial_category_small_business}) {
            String[] rows = resources.getStringArray(arrayId);
            assertTrue(rows.length > 0);
            for (String row : rows) {
                // Each row must split into exactly three fields. The two parseInt calls throw on a
                // non-integer field, which fails the test.
                String[] fields = row.split(";");
                assertEquals(row, 3, fields.length);
                Integer.parseInt(fields[0]);
                Integer.parseInt(fields[1]);
                // getIdentifier returns 0 when no string resource has that name.
                assertTrue(row, resources.getIdentifier(fields[2], "string", mContext.getPackageName()) > 0);
            }
        }
    }

    /**
     * Fails with the currency code when the reader did not produce it; otherwise returns that
     * currency's rate.
     */
    private static double rate(BaseRatesReader reader, String code) {
        Map<String, BZCurrency> rates = reader.getExchangeRates();
        assertTrue(code, rates.containsKey(code));
        return rates.get(code).getRate();
    }

    @Test
    public void initialRatesReadWithTheirReaders() throws Exception {
        BaseRatesReader bitpay = new RatesReaderBitpayBTC(null);
        bitpay.readExhangeRatesFromResource(mContext, R.raw.initial_currency_rates_bitpay);
        // USD comes out as 1/42000 and BTC exactly 1, so these rates are relative to BTC.
        assertEquals(1.0 / 42000.0, rate(bitpay, "USD"), 1e-12);
        assertEquals(1.0, rate(bitpay, "BTC"), 0);

        // Decimal commas and nominals: 100 yen cost 63,2280.
        BaseRatesReader cbr = new RatesReaderRu(null);
        cbr.readExhangeRatesFromResource(mContext, R.raw.initial_currency_rates_cbr);
        assertEquals(89.6883, rate(cbr, "USD"), 1e-9);
        // The nominal is divided out: 63.2280 for 100 yen gives 0.632280 per yen. RUR, the base,
        // is 1.
        assertEquals(0.632280, rate(cbr, "JPY"), 1e-9);
        assertEquals(1.0, rate(cbr, "RUR"), 0);

        BaseRatesReader pmr = new RatesReaderPMR(null);
        pmr.readExhangeRatesFromResource(mContext, R.raw.initial_currency_rates_cbpmr);
        assertEquals(0.1795, rate(pmr, "RUB"), 1e-9);
        // The bundled file must yield exactly six currencies.
        assertEquals(6, pmr.getExchangeRates().size());
    }

    @Test
    public void changesListHasAVersionPerHeader() {
        Versions versions = new Versions();
        versions.loadFromResource(mContext, R.raw.changes);

        // Three headers in the changes file give three versions; the first header read is object
        // 0.
        assertEquals(3, versions.getCount());
        assertEquals("Version 8.1.5", ((Version) versions.getObject(0)).getCode());
    }
}
