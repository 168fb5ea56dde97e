package com.dravodex.tool;

import java.util.Base64;

/**
 * Tools Base64 (standard alphabet, no line breaks)
 */
public class Base64Tools {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String text) {
		// Throws IllegalArgumentException when text is not valid standard Base64.
		return Base64.getDecoder().decode(text);
	}
}
