/*
 * Base CSV record type, holding an id field bound to the "id" column.
 */
package bme.formats.csvbase;

import bme.formats.csv.CSVAvailableColumns;

public class CSVObject {

    @CSVAvailableColumns(names = "id")
    String mID;

}
