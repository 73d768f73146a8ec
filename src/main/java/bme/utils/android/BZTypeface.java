/*
 * Caches typefaces loaded from assets by path, so each font file is read once per process.
 */
package bme.utils.android;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class BZTypeface {

	private static final String TAG = "Typefaces";
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(Context c, String assetPath) {
		// The check, load and put run under one lock so concurrent callers never load the same
		// path twice. A failed load isn't cached and returns null, so the next call tries again.
		synchronized (cache) {
			if (!cache.containsKey(assetPath))
				try {
					Typeface t = Typeface.createFromAsset(c.getAssets(),assetPath);
					cache.put(assetPath, t);
				} catch (Exception e) {
					Log.e(TAG, "Could not get typeface '" + assetPath + "' because " + e.getMessage());
					return null;
				}
			return cache.get(assetPath);
		}
	}
}
