/*
 * Holds a directory listing as FileItem entries and remembers the directory it was loaded from.
 * Selecting an entry loads either that subdirectory or, for "..", the parent of the current
 * directory. FileItem reads getDirectory to show the current path on its ".." row.
 */
package bme.database.virtualobjects;

import android.content.Context;

import bme.utils.io.BZFiles;

import java.io.File;
import java.util.ArrayList;

public class FileItems extends BZVirualNamedObjects
{
	private File mDirectory;

	public void loadFiles(Context context, File currentDirectory, String pattern)
	{
		// Set before the list is rebuilt, so getDirectory and ".." navigation refer to this
		// directory.
		mDirectory = currentDirectory;
		ArrayList<File> files = BZFiles.getFileList(context, currentDirectory, pattern);
		// Clears old entries so the list only ever shows one directory's files.
		clear();
		for(File file : files)
			add(new FileItem(file));
	}

	/**
	 * Plain files are ignored. The ".." case needs an earlier load to have set mDirectory.
	 */
	public void loadFiles(Context context, FileItem item, String pattern)
	{
		File file = item.getFile();
		if(file.isDirectory())
			loadFiles(context, file.getName().equals("..") ? mDirectory.getParentFile() : file, pattern);
	}

	public File getDirectory()
	{
		return mDirectory;
	}
}
