/*
 * Lists four transaction kinds: normal, transfer, commission and correction.
 */
package bme.service.sms;

public enum TransactionTypes {
    Normal, Transfer, Commission, Correction
}
