/*
 * Empty class with no fields or methods of its own.
 */
package bme.database.xmlbase;

public  class XMLTreeObject {
}
