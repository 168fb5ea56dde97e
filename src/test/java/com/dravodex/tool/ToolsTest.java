/*
 * Checks three utility classes on small inputs. XmlParser must read text, attributes, repeated
 * elements, empty elements and CDATA by dotted path. The CSV escape must turn text into one line
 * with no comma, quote, CR or LF, and unescape must return the original exactly. CipherTools must
 * return the plaintext only with the key used to encrypt it.
 */
package com.dravodex.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ToolsTest {

	@Test
	void xmlIsReadBackByPath() throws Exception {
		XmlParser xml = new XmlParser("<root><a><b id=\"7\">one</b><c/><c>two</c></a><d>x</d>"
				+ "<item>1</item><item>2</item><e><![CDATA[1 < 2]]></e></root>");
		assertEquals("root", xml.getRootName());
		// A dotted path reads the text of one element.
		assertEquals("one", xml.path("a.b"));
		// get with "@b" returns the attribute map of b.
		assertEquals("7", ((Map<?, ?>) xml.get("a", "@b")).get("id"));
		assertEquals(Arrays.asList("1", "2"), xml.pathList("item"));
		// The empty <c/> comes back as null, next to the text of the second c.
		assertEquals(Arrays.asList(null, "two"), xml.get("a", "c"));
		assertNull(xml.path("a.missing"));
		// a path through a leaf is not there, even when the root holds the next name
		assertNull(xml.path("d.item"));
		assertEquals(List.of(), xml.getList("d", "item"));
		// CDATA text comes back as written, with its "<".
		assertEquals("1 < 2", xml.path("e"));
	}

	@Test
	void csvEscapeIsOneLineAndComesBack() {
		// The text holds a comma, quotes, a backslash, CR LF, a tab and a literal backslash-n, so
		// the round trip must keep a real newline and the two characters \n apart.
		String text = "a,b \"q\" back\\slash\r\nline2\ttab \\n";
		String escaped = EscapeTools.escapeToSingleLineForCsv(text);
		assertFalse(escaped.contains(",") || escaped.contains("\"") || escaped.contains("\n")
				|| escaped.contains("\r"), escaped);
		assertEquals(text, EscapeTools.unescape(escaped));
		assertEquals(escaped, CodeEscape.escapeToSingleLineForCsv(text));
		// Null must stay null through both the escape and the unescape.
		assertNull(EscapeTools.unescape(EscapeTools.escapeToSingleLineForCsv(null)));
	}

	@Test
	void aesDecryptsOnlyWithItsKey() throws Exception {
		byte[] data = "secret text".getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = CipherTools.AESEncrypt("key of any length", data);
		assertArrayEquals(data, CipherTools.AESDecrypt("key of any length", encrypted));
		byte[] wrong;
		// A wrong key may throw or may return other bytes, and either way the plaintext must not
		// come back.
		try {
			wrong = CipherTools.AESDecrypt("another key", encrypted);
		} catch (Exception e) {
			wrong = null;
		}
		assertFalse(Arrays.equals(data, wrong));
	}
}
