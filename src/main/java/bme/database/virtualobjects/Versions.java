/*
 * Fills a read-only collection of Version entries by reading a plain-text raw resource line by
 * line. A header line opens a new entry, and each non-blank line after it is added to that entry's
 * name.
 */
package bme.database.virtualobjects;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class Versions extends BZVirualNamedObjects {
	public Versions() {
		super();
		setTableName("Versions");
	}
	
	private boolean isNewVersiom(String line) {
		return line.startsWith("Версия") || line.startsWith("Version");
		
	}

	/**
	 * Clears the collection before reading, so each call replaces what was loaded earlier. The
	 * reader is closed in the finally block even when reading fails.
	 */
	public void loadFromResource(Context context, int rcId) {
		InputStream inputStream = context.getResources().openRawResource(rcId);

		InputStreamReader inputreader = null;
		try {
			// Decodes the resource as UTF-8. If that charset is reported unsupported, the platform
			// default charset is used instead.
			inputreader = new InputStreamReader(inputStream, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			inputreader = new InputStreamReader(inputStream);
		}
		BufferedReader buffreader = new BufferedReader(inputreader);

		String line;
		Version o = null;
		clear();
		try {
			while (( line = buffreader.readLine()) != null) {
				if(!line.isEmpty()) {
					// Each Version is added to the collection only when the next header arrives.
					// So "Version 2", "fix a", "fix b" becomes one entry with code "Version 2" and
					// name "fix a" + separator + "fix b".
					if (isNewVersiom(line)) {
						if (o != null)
							add(o);
						o = new Version();
						o.setCode(line);
					} else {
						o.addName(line);
					 }
				}
			}
			// the last version has no following header to flush it
			if (o != null)
				add(o);
		} catch (IOException e) {
        } finally {
			try {
				buffreader.close();
			} catch (IOException e) {
			}
		}
	}

}
