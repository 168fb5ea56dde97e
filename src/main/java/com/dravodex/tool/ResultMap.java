package com.dravodex.tool;

import java.util.LinkedHashMap;

/**
 * A result row: keys keep the column order.
 */
public class ResultMap<K, V> extends LinkedHashMap<K, V> {

	/**
	 * LinkedHashMap is Serializable, so this subclass fixes its own id.
	 */
	private static final long serialVersionUID = 1L;
}
