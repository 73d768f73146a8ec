/*
 * Declares an empty controller class with no fields or methods.
 */
package bme.web.controllers;

public class BZController {
}
