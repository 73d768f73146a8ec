/*
 * Extends the named CSV record with a code field whose column annotation lists "code, keys".
 */
package bme.formats.csvbase;

import bme.formats.csv.CSVAvailableColumns;

public class CSVCodedObject extends CSVNamedObject {

    @CSVAvailableColumns(names = "code, keys")
    String mCode;

}
