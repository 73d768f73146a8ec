/*
 * Extends the base CSV record with a name field bound to the "name" column.
 */
package bme.formats.csvbase;

import bme.formats.csv.CSVAvailableColumns;

public class CSVNamedObject extends CSVObject {
    @CSVAvailableColumns(names = "name")
    String mName;
}
