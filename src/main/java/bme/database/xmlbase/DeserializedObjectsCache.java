/*
 * Keeps one process-wide map from UUID to resolved BZObject, created lazily on first use. Repeated
 * lookups of a UUID return the same object until clearCache empties the map.
 */
package bme.database.xmlbase;

import bme.database.sqlbase.BZObject;

import java.util.HashMap;

public class DeserializedObjectsCache {
	private static HashMap<String, BZObject> mCache;

	private static void instaniateCache() {
		if (mCache == null)
			mCache = new HashMap<String, BZObject>();
	}

	public static BZObject getObject(String uuid) {
		instaniateCache();
		return mCache.get(uuid);
	}

	public static void putObject(String uuid, BZObject retrieved) {
		instaniateCache();
		mCache.put(uuid, retrieved);
	}

	public static void clearCache() {
		instaniateCache();
		mCache.clear();
	}
}
