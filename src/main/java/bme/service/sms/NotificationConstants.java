/*
 * Intent extra keys written by both notification listeners for
 * NotificationReceiverJobIntentService.
 */
package bme.service.sms;

public class NotificationConstants {
	public static String EXTRA_SOURCE = "source";
	public static String EXTRA_TIME = "timestampMillis";
	public static String EXTRA_PACKAGE_NAME = "packageName";
	public static String EXTRA_TEXT = "text";
	public static String EXTRA_TEXT_PARTS = "textParts";
}
