/*
 * Parses an XML OFX document with Simple XML, converting every Date field through
 * OFXDateTransform. Parse and file failures are printed and return null instead of throwing, so
 * callers must check the result.
 */
package bme.formats.ofx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class OFXReader {

	public static OFXDocument fromXML(InputStream inputStream) {
		Matcher matcher = new Matcher() {
			@Override
			public Transform<?> match(final Class c) throws Exception {
				if (c == Date.class) {
					return new OFXDateTransform();
				}
				return null;
			}
		};
		
		Serializer serializer = new Persister(matcher);

		OFXDocument ofx = null;

		try {
			// A non-strict read (false) skips XML elements that have no mapped field instead of
			// failing the parse.
			ofx = serializer.read(OFXDocument.class, inputStream, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ofx;
	}

	public OFXDocument read(File file) {
		OFXDocument ofx = null;
		FileInputStream inputStream = null;
		try {
			// A missing file is printed and returns null, the same as a parse failure, and the
			// finally block closes any stream that was opened.
			inputStream = new FileInputStream(file);
			ofx = fromXML(inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ofx;
	}

}
