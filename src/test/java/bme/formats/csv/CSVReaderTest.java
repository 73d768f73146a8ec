/*
 * Tests CSV import on text given inline. Each test passes a string to read, which feeds it to
 * CSVReader as UTF-8 bytes. The test then checks how many CSVTransaction rows came back and what
 * fields they hold.
 */
package bme.formats.csv;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CSVReaderTest {

    /**
     * The text is encoded as UTF-8 and the reader is told the same charset name, so the BOM and
     * any non-ASCII characters reach it byte for byte.
     */
    private static CSVTransactions read(String text) {
        return new CSVReader().read(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", true);
    }

    @Test
    public void separatorIsGuessedAndColumnsMatchedByTheirNames() {
        // A BOM, a title line before the header, header names in any case and their aliases,
        // a quoted separator, and a row without an amount, which is not a transaction.
        CSVTransactions rows = read("\uFEFFStatement, March\n"
                + "Payer,Amount,Account,Note\n"
                + "\"Smith, J.\",-12.50,Cash,bread\n"
                + "Bakery,,Cash,no amount\n"
                + "Employer,1000,Card,\"salary, March\"\n");

        // The input has three data lines after the header, but the line with an empty Amount is
        // dropped, which leaves 2.
        assertEquals(2, rows.getCount());
        CSVTransaction first = (CSVTransaction) rows.getObject(0);
        // The quotes keep the comma inside "Smith, J." from splitting the field, so the next
        // column still lands in Amount.
        assertEquals("Smith, J.", first.mContractor);
        assertEquals(-12.5, first.mValue, 0.001);
        assertEquals("Cash", first.mAccount);
        assertEquals("bread", first.mNote);
        CSVTransaction second = (CSVTransaction) rows.getObject(1);
        assertEquals(1000, second.mValue, 0.001);
        assertEquals("salary, March", second.mNote);
    }

    @Test
    public void pipeSeparatedHeaderIsSplitAtThePipe() {
        CSVTransactions rows = read("Account|Amount|Note\nCash|12|bread\n");

        // With no comma in the text, only splitting at the pipe yields the Note value "bread" for
        // the single data row.
        assertEquals(1, rows.getCount());
        assertEquals("bread", ((CSVTransaction) rows.getObject(0)).mNote);
    }
}
