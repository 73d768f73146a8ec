/*
 * Provides helpers over the app's bundled assets: checking and listing asset folders, copying an
 * asset into a folder on external storage, writing an asset between header and footer text into an
 * open stream, and loading fonts through the BZTypeface cache. saveAssetFromDirTo lists a folder
 * with getDirAssets and hands each entry to saveAssetTo. saveAssetTo opens "<dir>/<name>", creates
 * the target folder under BZFiles.getExternalStorageDirectory when needed, and copies with
 * BZFiles.copyFile. saveAssetTo logs its failures through Event.write instead of throwing them,
 * while addAssetToStream passes IOException on to its caller.
 */
package bme.utils.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Environment;

import biz.velrilix.budgetlib.R;

import bme.database.sqlobjects.Event;
import bme.database.virtualobjects.EventTypes;
import bme.utils.io.BZFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class BZAssetManager {
	
	/**
	 * Paths are relative to the assets root and are meant for createTypeface.
	 */
	public static String AWESOME_FONT = "fonts/fontawesome-webfont.ttf";
    public static String MATH_FONT = "fonts/DejaVuSans.ttf";
	
	/**
	 * Only checks the root asset folder, so a nested path such as "fonts/x.ttf" returns false. A
	 * listing error also returns false.
	 * A folder is also found by listing it, as the root listing under Robolectric gives the paths of
	 * nested files rather than their folders' names.
	 */
	public static boolean isAssetExists(Context context, String name){
		AssetManager manager = context.getAssets();
		boolean result = false;
		try{
			List<String> collection = Arrays.asList(manager.list(""));
			result = collection.contains(name) || manager.list(name).length > 0;
		}
		catch (IOException ignored) {	}
		return result;
	}

    /**
     * Returns null, not an empty array, when listing fails, so callers must check for null as
     * saveAssetFromDirTo does.
     */
    public static String[] getDirAssets(Context context,String dir) {
        AssetManager manager = context.getAssets();
        String[] result = null;
        try {
            result = manager.list(dir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void saveAssetFromDirTo(Context context, String dirName, String dirTo) {
        String assets[] = getDirAssets(context, dirName);
        if(assets!=null) {
            for (String clip : assets) {
                // Each listed entry is opened as a file; a failure for one entry is logged by
                // saveAssetTo and the loop goes on with the rest.
                saveAssetTo(context, dirName, clip, dirTo);
            }
        }
    }

	/**
	 * Writes the header as UTF-8, then the asset bytes, then the footer; an empty header or footer
	 * is skipped, and a null stream makes the call do nothing. The output stream stays open for
	 * the caller.
	 */
	public static void addAssetToStream(Context context, FileOutputStream outputStream, String filename, String header, String footer) throws IOException {
		AssetManager manager = context.getAssets();
		if(outputStream!=null) {
			if (!header.isEmpty())
				outputStream.write(header.getBytes("UTF-8"));
			InputStream inputStream = manager.open(filename);

			BZFiles.copyFile(inputStream, outputStream);

			if (!footer.isEmpty())
				outputStream.write(footer.getBytes("UTF-8"));
		}
	}

    public static boolean saveAssetTo(Context context, String dirName, String filename, String dirTo){
	    // Without external storage, the current media state is logged and false is returned.
	    if (BZFiles.IsSDCardPresent()) {
            AssetManager manager = context.getAssets();
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                inputStream = manager.open(dirName + "/" + filename);

                File path = new File(BZFiles.getExternalStorageDirectory(context),dirTo);

                if (!path.exists()){
                    // A failed mkdirs is only logged; the copy still goes ahead, fails when the
                    // output stream opens, and that IOException is caught below.
                    if(!path.mkdirs()){
                        Event.write(context, R.string.events_create_file_fail, path.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                    }
                }

                File targetFile = new File(path, filename);

                // An existing file with the same name is overwritten.
                outputStream = new FileOutputStream(targetFile);

                BZFiles.copyFile(inputStream, outputStream);

                // True is returned only after a full copy; the finally block still closes both
                // streams before the method returns.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Event.write(context, e);
            }
            finally {
                // Always closes both streams, whether the copy succeeded or failed.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Event.write(context, e);
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Event.write(context, e);
                    }
                }
            }
        }
        else {
            Event.write(context, "Media state: " + Environment.getExternalStorageState(), EventTypes.EVENTTYPE_MEDIA);
        }
        // Reached after any caught IOException or when no card is present.
        return false;
    }

    public static boolean saveAsset(Context context, String dirName, String filename){
		// Copies into a fixed folder name under external storage.
		return saveAssetTo(context, dirName, filename, "BlitzBudget");
	}
	
	public static Typeface createTypeface(Context context, String assetPath){
		// Goes through the shared cache, so repeated calls with one path return the same Typeface,
		// or null if loading failed.
		return BZTypeface.get(context, assetPath);
	}
}
