package com.dravodex.cache;

/**
 * A cache back-end, named by class in the console's setCacheApi and handed to StoredCache.
 */
public abstract class AbsCacheApi {

	/**
	 * A subclass passes its enabled flag here; being a Boolean, it may be null.
	 */
	public AbsCacheApi(Boolean enabled) {
	}
}
