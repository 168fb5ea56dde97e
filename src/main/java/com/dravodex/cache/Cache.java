package com.dravodex.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存缓存<br/>
 * A static in-memory store whose entries expire after the given seconds.
 */
public class Cache {

	private static final Map<String, Object[]> STORE = new ConcurrentHashMap<String, Object[]>();

	/**
	 * @return the value, or null when absent or expired
	 */
	public static Object get(String key) {
		Object[] entry = STORE.get(key);
		if (entry == null) {
			return null;
		}
		// Expired entries are dropped only when read. The two-argument remove deletes just this
		// exact entry, so a value set again for the key meanwhile survives.
		if ((Long) entry[1] <= System.currentTimeMillis()) {
			STORE.remove(key, entry);
			return null;
		}
		return entry[0];
	}

	/**
	 * @param seconds time to live; null keeps the entry until it is removed
	 */
	public static void set(String key, Object value, Integer seconds) {
		// The seconds are widened to long before multiplying, so 3000000 seconds gives 3000000000
		// ms without int overflow.
		long expiresAt = seconds == null ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000L;
		STORE.put(key, new Object[] { value, expiresAt });
	}

	public static void remove(String key) {
		STORE.remove(key);
	}
}
