package com.dravodex.cache;

/**
 * Holds the cache back-end set by the console.
 */
public class StoredCache {

	/**
	 * One back-end for the whole program; the last setApi call wins.
	 */
	private static AbsCacheApi api = null;

	public static void setApi(AbsCacheApi api) {
		StoredCache.api = api;
	}
}
