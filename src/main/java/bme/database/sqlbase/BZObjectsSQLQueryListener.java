/*
 * Callback that returns a select query string built from a BZObjects collection and an SQL
 * condition.
 */
package bme.database.sqlbase;

public interface BZObjectsSQLQueryListener {
	String createSelectQuery(BZObjects bzObjects, String sqlCondition);
}
