/*
 * Refreshes stored currency rates from the configured rate sources, and seeds or extends the
 * currency table from rate files bundled as app resources. The source's address picks a reader
 * subclass by substring match. The reader fetches or parses the rates, and an ExchangeRatesWriter
 * turns them into saved Currency rows. updateRates is the network path: it loads the active
 * profile, lists the profile's chosen source followed by the secondary sources, and feeds each
 * reader to one shared writer while reporting progress and errors through an optional handler and
 * Event log entries. The resource methods skip the handler and write straight to a given
 * SQLiteDatabase.
 */
package bme.service.currency;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZObjectsSQLQueryListener;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.ExchangeRatesSource;
import bme.database.sqlobjects.ExchangeRatesSources;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.EventTypes;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

public class ExchangeRatesUpdater {

    /**
     * Posts the string resource id as a toast message to the progress handler. It does nothing
     * when no handler was passed, so updateRates also works without a dialog.
     */
    private void showToast(ProgressDialogHandler progressHandler,
                           int id) {
        if (progressHandler != null)
            progressHandler.obtainMessage(ProgressDialogHandler.PROGRESS_TOAST, id).sendToTarget();
    }

    private BaseRatesReader getRatesReaderInstance(ExchangeRatesSource exchangeRatesSource) {
        String address = exchangeRatesSource.getAddress();
        // Checks run in order and the first matching address substring wins, so a broader pattern
        // placed earlier would shadow a later one. An address that matches none of them yields
        // null, which updateRates reports as an unknown source.
        if (address.contains("www.ecb.int"))
            return new RatesReaderEur(exchangeRatesSource);
        else if (address.contains("www.cbr.ru/scripts/XML_daily"))
            return new RatesReaderRu(exchangeRatesSource);
        else if (address.contains("http://www.cbr.ru/scripts/xml_metall.asp"))
            return new MetallRatesReaderRu(exchangeRatesSource);
        else if (address.contains("www.nbrb.by"))
            return new RatesReaderBY(exchangeRatesSource);
        else if (address.contains("www.bank.lv"))
            return new RatesReaderLV(exchangeRatesSource);
        else if (address.contains("www.nationalbank.kz"))
            return new RatesReaderKZ(exchangeRatesSource);
        else if (address.contains("www.boi.org.il"))
            return new RatesReaderIL(exchangeRatesSource);
        else if (address.contains("www.bankofcanada.ca"))
            return new RatesReaderCA(exchangeRatesSource);
        else if (address.contains("bitpay.com"))
            return new RatesReaderBitpayBTC(exchangeRatesSource);
        else if (address.contains("btc-e"))
            return new RatesReaderRUBTCE(exchangeRatesSource);
        else if (address.contains("poloniex"))
            return new RatesReaderPoloniex(exchangeRatesSource);
        else if (address.contains("binance")) {
            return new RatesReaderBinance(exchangeRatesSource);
        } else if (address.contains("bank.gov.ua"))
            return new RatesReaderUA(exchangeRatesSource);
        else if (address.contains("cbpmr.net"))
            return new RatesReaderPMR(exchangeRatesSource);

        return null;
    }

    /**
     * Parses rates from a bundled resource and inserts the currencies not yet stored. It returns
     * the Currency that writeRates(db, reader) reports for the default currency code. It returns
     * null when reading throws a JSON, IO or SAX exception; other exceptions are not caught here.
     */
    public Currency loadRatesFromAppResource(SQLiteDatabase db,
                                             Context context,
                                             BaseRatesReader ratesReader,
                                             int resId) {
        boolean isReaded = false;
        try {
            ratesReader.readExhangeRatesFromResource(context, resId);
            isReaded = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        Currency resultCurrency = null;
        // Nothing is written unless the whole resource was parsed, so a failed read leaves the
        // database unchanged.
        if (isReaded) {
            ExchangeRatesWriter writer = new ExchangeRatesWriter();
            resultCurrency = writer.writeRates(db, ratesReader);
        }

        return resultCurrency;
    }

    /**
     * Builds the reader on the source row whose address contains the pattern. The reader is
     * returned whatever findByCondition reports.
     */
    public BaseRatesReader instaniateBitpayReader(SQLiteDatabase db){
            ExchangeRatesSource bitpayRates = new ExchangeRatesSource();
            bitpayRates.findByCondition(db, "ExchangeRatesSources_Address LIKE '%bitpay.com%'");

            return new RatesReaderBitpayBTC(bitpayRates);
    }

    /**
     * Same lookup pattern as instaniateBitpayReader, matching the address with LIKE and ignoring
     * the findByCondition result.
     */
    public BaseRatesReader instaniatePMRReader(SQLiteDatabase db){
        ExchangeRatesSource source = new ExchangeRatesSource();
        source.findByCondition(db, "ExchangeRatesSources_Address LIKE '%www.cbpmr.net%'");

        return new RatesReaderPMR(source);
    }

    /**
     * Unlike the two readers above, this one matches the full address with equality rather than
     * LIKE, so the stored address must match exactly.
     */
    public BaseRatesReader instaniateCBRReader(SQLiteDatabase db){
        ExchangeRatesSource cbrDailyXml = new ExchangeRatesSource();
        cbrDailyXml.findByCondition(db, "ExchangeRatesSources_Address = 'http://www.cbr.ru/scripts/XML_daily.asp'");

        return new RatesReaderRu(cbrDailyXml);
    }

    /**
     * Delegates with overriceFullName set to true, so full names of currencies already stored are
     * refreshed from the resource.
     */
    public void addRatesFromAppResource(SQLiteDatabase db,
                                        Context context,
                                        BaseRatesReader ratesReader,
                                        int resId){
        addRatesFromAppResource(db, context, ratesReader, resId, true);
    }

    /**
     * Reads a bundled rate resource and adds only the currencies missing from the table, priced
     * against the active profile's currency. Nothing happens if the read fails or if no profile
     * has Profiles_Active = 1.
     */
    public void addRatesFromAppResource(final SQLiteDatabase db,
                                        Context context,
                                        BaseRatesReader ratesReader,
                                        int resId,
                                        boolean overriceFullName) {
        boolean isReaded = false;
        try {
            ratesReader.readExhangeRatesFromResource(context, resId);
            isReaded = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        if (isReaded) {
            final Profile profile = new Profile();
            if (profile.findByCondition(db, "Profiles_Active = 1")) {
                // While mapping, the listener copies the Currencies_ID column into
                // profile.getCurrency(). It must be set before selectID below, because addRates
                // reloads the profile currency by that ID. If the column is absent, the ID is left
                // unchanged.
                profile.setObjectMappingListener(new BZObjectMappingListener() {
                    @Override
                    public void onMap(BZObject mappedObject, Cursor cursor,
                                      DatabaseHelper databaseHelper, boolean isNested) {
                        int idIndex = cursor.getColumnIndex("Currencies_ID");
                        if (idIndex >= 0)
                            profile.getCurrency().setID(cursor.getLong(idIndex));
                    }

                    @Override
                    public void onMapNested(BZObject parentObject,
                                            DatabaseHelper databaseHelper, String prefixName,
                                            BZObject nestedObject, long curId, boolean isNested) {

                    }
                });

                // Reloads the profile by its own ID so that the listener above runs on the fresh
                // cursor.
                profile.selectID(db, profile.getID());

                ExchangeRatesWriter writer = new ExchangeRatesWriter();
                writer.addRates(db, ratesReader, profile, overriceFullName);
            }
        }
    }

    /**
     * Downloads rates from the active profile's source and every secondary source, and writes them
     * into existing currencies through one DatabaseHelper. progressHandler may be null. Nothing
     * happens when no active profile is found.
     */
    public void updateRates(Context context,
                            ProgressDialogHandler progressHandler) {
        String application = context.getPackageName();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        final Profile profile = new Profile(); // used in createSelectQuery
        // This lookup must succeed before the query listener runs, because the query reads the
        // profile's exchange rates source ID.
        if (profile.findByCondition(databaseHelper, "Profiles_Active = 1")) {

            ExchangeRatesSources exchangeRatesSources = new ExchangeRatesSources();
            // The custom query puts the profile's own source first (the ORDER BY CASE gives it 0),
            // then the secondary sources by name. The order matters because the shared writer
            // skips currencies it has already updated in this run, so the first source that
            // supplies a currency sets its rate. Example: with profile source ID 5 and secondary
            // sources A and B, source 5 is read before A and B.
            exchangeRatesSources.setSQLQueryListener(new BZObjectsSQLQueryListener() {
                @Override
                public String createSelectQuery(BZObjects bzObjects, String condition) {
                    // first will be active source and secondary, after secondary only
                    String query = "SELECT " +
                            " \tE.ExchangeRatesSources_ID, " +
                            " \tE.ExchangeRatesSources_Name, " +
                            " \tE.ExchangeRatesSources_Address,  " +
                            " E.ExchangeRatesSources_IsSecondary" +
                            " FROM ExchangeRatesSources E" +
                            " WHERE" +
                            " \tE.ExchangeRatesSources_IsSecondary = 1" +
                            "\tOR E.ExchangeRatesSources_ID = " +
                            profile.getExchangeRatesSource().getID();

                    if (condition != null && !condition.isEmpty()) {
                        query += " WHERE (" + condition + ")";
                    }

                    query += " ORDER BY " +
                            " CASE WHEN " +
                            "E.ExchangeRatesSources_ID" +
                            " = " + profile.getExchangeRatesSource().getID() +
                            " \tTHEN 0 " +
                            " \tELSE 1 " +
                            " END, " +
                            " E.ExchangeRatesSources_Name";

                    return query;

                }
            });
            exchangeRatesSources.getObjects(databaseHelper);

            String reading = (String) context.getText(R.string.message_rates_reading);
            // One writer serves every source, so its list of updated currency IDs spans the whole
            // loop.
            ExchangeRatesWriter ratesWriter = new ExchangeRatesWriter(databaseHelper);

            for (int i = 0; i < exchangeRatesSources.getCount(); i++) {
                ExchangeRatesSource exchangeRatesSource = (ExchangeRatesSource) exchangeRatesSources.getObject(i);

                if (progressHandler != null)
                    progressHandler.obtainMessage(ProgressDialogHandler.PROGRESS_MESSAGE, reading.concat(" ").concat(exchangeRatesSource.getName())).sendToTarget();

                // When getSelectedFromDB is false, the full row is selected by ID before its
                // address is used to choose a reader.
                if(!exchangeRatesSource.getSelectedFromDB())
                    exchangeRatesSource.selectID(databaseHelper, exchangeRatesSource.getID());

                BaseRatesReader ratesReader = getRatesReaderInstance(exchangeRatesSource);
                if (ratesReader != null) {
                    boolean isReaded = false;

                    // The start event is logged before the read, so the log shows which source was
                    // being read if the read fails.
                    Event.write(databaseHelper, R.string.events_start_reading, exchangeRatesSource.getName(), EventTypes.EVENTTYPE_RATES_READER);

                    // Each failure type shows its own toast and is logged as an event. The final
                    // Exception branch treats any other error as an unknown format, so a failing
                    // source does not stop the loop.
                    try {
                        ratesReader.readExhangeRates();
                        isReaded = true;
                    } catch (MalformedURLException e) {
                        showToast(progressHandler, R.string.message_rates_source_mailformed);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    } catch (SAXException e) {
                        showToast(progressHandler, R.string.message_rates_source_format_unknown);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    } catch (IOException e) {
                        showToast(progressHandler, R.string.message_rates_source_unavailable);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    } catch (JSONException e) {
                        showToast(progressHandler, R.string.message_rates_source_format_unknown);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    } catch (DOMException e) {
                        showToast(progressHandler, R.string.message_rates_source_format_unknown);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    }catch (Exception e) {
                        showToast(progressHandler, R.string.message_rates_source_format_unknown);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    }

                    // Rates are written only after a complete read and are priced against the
                    // profile currency; start and success events bracket the write.
                    if (isReaded) {
                        Event.write(databaseHelper, R.string.events_start_writing, exchangeRatesSource.getName(), EventTypes.EVENTTYPE_RATES_READER);
                        ratesWriter.writeRates(ratesReader, profile);
                        Event.write(databaseHelper, R.string.successfully_done, exchangeRatesSource.getName(), EventTypes.EVENTTYPE_RATES_READER);
                    }

                    // For this one package name, the loop stops after the first source that had a
                    // reader. Given the query order, that is the profile's own source when a
                    // reader matches it.
                    if (application.equals("biz.velrilix.budgetfree"))
                        break;
                } else {
                    // A source with no matching reader is reported and logged, and the loop goes
                    // on to the next source.
                    showToast(progressHandler, R.string.message_rates_source_unknown);
                    Event.write(databaseHelper, R.string.message_rates_source_unknown, exchangeRatesSource.getName(), EventTypes.EVENTTYPE_RATES_READER);
                }
            }
        }
    }
}
