/*
 * Extracts extensions, base names and first directories from slash-separated paths, and builds a
 * backup prefix from the last dot-separated part of the package name plus a dash.
 */
package bme.utils.io;

import android.content.Context;

public class BZFileNames
{
	public static String getExtension(String name)
	{
		String extension = "";
		int pos = name.lastIndexOf('.');
		if (pos >= 0)
			extension = name.substring(pos + 1);
		return extension;
	}

	public static String getFileName(String path)
	{
		String name = "";
		int posSlash = path.lastIndexOf('/');
		// A path without any slash gives an empty name; /a/report.csv gives report, and a dot
		// before the last slash is ignored.
		if (posSlash >= 0)
		{
			int posDot = path.lastIndexOf('.');
			if (posDot > posSlash)
				name = path.substring(posSlash + 1, posDot);
			else
				name = path.substring(posSlash + 1);
		}
		return name;
	}

	public static String getFirstDir(String path)
	{
		String dir = "";
		int posSlash = path.indexOf('/');
		if (posSlash >= 0)
		{
			int pos2Slash = path.indexOf('/', posSlash + 1);
			if (pos2Slash >= 0)
				dir = path.substring(posSlash + 1, pos2Slash);
			else
				dir = path.substring(posSlash + 1);
		}
		return dir;
	}

	public static String getBackupFilePrefix(Context context)
	{
		return getExtension(context.getPackageName()) + "-";
	}
}
