package com.dravodex.tool;

/**
 * Tools 代码转义, the same single-line escape as EscapeTools.
 */
public class CodeEscape {

	public static String escapeToSingleLineForCsv(String text) {
		// Delegates unchanged, so both classes always give the same result.
		return EscapeTools.escapeToSingleLineForCsv(text);
	}
}
