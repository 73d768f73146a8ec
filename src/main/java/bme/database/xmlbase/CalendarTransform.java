/*
 * Converts Calendar values to and from text for Simple XML using one fixed pattern, so read
 * accepts the form that write produces.
 */
package bme.database.xmlbase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.simpleframework.xml.transform.Transform;

/**
 * 
 * Date transform
 *
 */
public class CalendarTransform implements Transform<Calendar> {

	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);

	@Override
	public Calendar read(String value) throws Exception {
		// The parsed instant is put into a calendar of the default time zone and locale; the
		// offset in the text only fixes the instant.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateFormat.parse(value));
		return cal;
	}

	@Override
	public String write(Calendar value) throws Exception {
		return dateFormat.format(value.getTime());
	}
}
