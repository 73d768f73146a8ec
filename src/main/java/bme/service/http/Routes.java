/*
 * Holds path prefixes; WEB_PATH is prepended to targets when opening assets.
 */
package bme.service.http;

public class Routes {

    public static String WEB_PATH = "web";

    public static String OFX_PATH = "tests/ofx";

}
