/*
 * Adds full name, presentation, fraction digits, date and rate slots to coded indexes.
 */
package bme.database.cursor;

public class CurrencyIndexes extends BZCodedObjectIndexes {
	public int FullName;
	public int Presentation;
	public int FractionDigits;
	public int Date;
	public int Rate;
}
