/*
 * A list item for one file or directory, used in lists built by FileItems. Directories get a
 * folder icon: one for the ".." entry and another for all others. The summary line depends on the
 * kind: ".." shows the absolute path of the directory being listed, other directories show
 * nothing, and files show date, time and size.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.text.format.DateUtils;

import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.sqlbase.BZNamedObject;
import bme.utils.io.BZFiles;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.io.File;

public class FileItem extends BZNamedObject
{
	private static String ICON_FOLDER_ClOSED = "\uf114";
	private static String ICON_FOLDER_OPENED = "\uf115";

	private File mFile;

	public FileItem(File file)
	{
		super(file.getName());
		mFile = file;
		// Only directories get an icon here; plain files keep whatever the base class sets.
		if(mFile.isDirectory())
		{
			if(mFile.getName().equals(".."))
				setIcon(ICON_FOLDER_OPENED);
			else
				setIcon(ICON_FOLDER_ClOSED);
		}
	}

	@Override
	protected String getFlexSummary(Context context, FlexibleAdapter adapter)
	{
		if(mFile.isDirectory())
		{
			if(mFile.getName().equals(".."))
			{
				// Assumes the adapter is a BZFlexibleListAdapter holding a FileItems; any other
				// adapter throws ClassCastException.
				FileItems fileItems = (FileItems) ((BZFlexibleListAdapter) adapter).getObjects();
				return fileItems.getDirectory().getAbsolutePath();
			}
			return "";
		}
		else
		{
				// Shows last-modified date and time in numeric form, then ", " and the size text
				// from BZFiles.
				return android.text.format.DateUtils.formatDateTime(context, mFile.lastModified(),
					(DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_NUMERIC_DATE))
					+ ", " + BZFiles.getReadableFileSize(mFile);
		}
	}

	public boolean isDirectory()
	{
		return mFile.isDirectory();
	}

	public File getFile()
	{
		return mFile;
	}

	@Override
	public boolean isCheckable()
	{
		return false;
	}
}
