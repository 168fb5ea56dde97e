package com.dravodex.tool;

/**
 * Tools 转义<br/>
 * A CSV cell on one line: backslash, CR, LF, tab, comma and double quote become escapes, so the
 * text holds no line break, no raw ',' and no raw '"'; unescape gives the text back.
 */
public class EscapeTools {

	public static String escapeToSingleLineForCsv(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case ',':
				sb.append("\\u002C");
				break;
			case '"':
				sb.append("\\u0022");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unescape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\\' || i == text.length() - 1) {
				sb.append(c);
				continue;
			}
			char next = text.charAt(++i);
			if (next == 'r') {
				sb.append('\r');
			} else if (next == 'n') {
				sb.append('\n');
			} else if (next == 't') {
				sb.append('\t');
			} else if (next == 'u' && i + 4 < text.length()) {
				sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				sb.append(next);
			}
		}
		return sb.toString();
	}
}
