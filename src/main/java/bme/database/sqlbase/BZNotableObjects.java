/*
 * Adds nothing to BZTreeObjects and inherits all of its behaviour unchanged.
 */
package bme.database.sqlbase;

public class BZNotableObjects extends BZTreeObjects {
}
