/*
 * Declares no members; all behaviour comes from CurrencyTransaction unchanged.
 */
package bme.database.transactionreports;

public class FixableCurrencyTransaction extends CurrencyTransaction {

}
