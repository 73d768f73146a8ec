/*
 * Holds public static string constants for outside destinations: a store listing, a developer
 * contact address, two language variants of a special-offer page that carry tracking query
 * parameters, and a translation site.
 */
package bme.ui.help;

public class HelpContacts {
	public static String GOOGLE_PLAY_PRO = "https://play.google.com/store/apps/details?id=com.example.app";
	public static String DEVELOPER_EMAIL = "developer@example.com";
	public static String SITE_SPECIAL_OFFER_EN = "http://www.site.example/en/specialoffer.html?utm_source=app&utm_medium=special&utm_campaign=twoforone";
	public static String SITE_SPECIAL_OFFER_RU = "http://www.site.example/ru/specialoffer.html?utm_source=app&utm_medium=special&utm_campaign=twoforone";
	public static String SITE_TRANSLATE = "http://translate.site.example/";
}
