/*
 * Checks ConfigProperties on values loaded from a reader and on an encrypted file. One test covers
 * durations, file sizes, indexed arrays, prefix maps, dates, ${...} placeholders and typed
 * getters. The other sets the static AUTO_LOAD_TIMER and Config_Cipher_AesKey, loads a file only
 * with the right key, and expects a changed file to replace all values and call the reload
 * callback once. That test also expects exactly one auto-load thread, a daemon.
 */
package com.dravodex.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dravodex.TestSupport;

class ConfigPropertiesTest {

	@Test
	void typedValuesAndPlaceholders() throws Exception {
		// The placeholder in home reads this system property.
		System.setProperty("CONFIG_TEST_HOME", "/srv/app");
		ConfigProperties cp = new ConfigProperties();
		cp.load(new StringReader(String.join("\n", "wait=10s", "poll=500ms", "size=10mb", "plain=30", "list[0]=a",
				"list[2]=c", "db.url=u", "db.pool.max=5", "day=2026-01-02 03:04:05.006", "home=${CONFIG_TEST_HOME}/data",
				"missing=${CONFIG_TEST_NOT_SET:fallback}", "on=true", "count=7")));
		// "10s" gives 10000 ms and 10 seconds, "500ms" gives 500, and "10mb" gives 10 * 1024 *
		// 1024 = 10485760 bytes.
		assertEquals(10000L, cp.getMilliSeconds("wait"));
		assertEquals(10L, cp.getSeconds("wait"));
		assertEquals(500L, cp.getMilliSeconds("poll"));
		assertEquals(10L * 1024 * 1024, cp.getFileSize("size", 0L));
		// "30" has no unit, and the default 99 is returned.
		assertEquals(99L, cp.getMilliSeconds("plain", 99L));
		// list[0] and list[2] give a three-element list, with null at index 1. A plain key k gives
		// a one-element list.
		assertEquals(Arrays.asList("a", null, "c"), cp.getArray("list"));
		assertEquals(List.of("x"), new ConfigProperties().putAndReturnSlef("k", "x").getArray("k"));
		// getMap("db") strips only the "db." prefix, so the deeper key stays "pool.max".
		assertEquals(Map.of("url", "u", "pool.max", "5"), cp.getMap("db"));
		assertEquals(new java.text.SimpleDateFormat(ConfigProperties.DATETIME_PATTERN).parse("2026-01-02 03:04:05.006"),
				cp.getDateTime("day"));
		assertEquals("/srv/app/data", cp.getString("home"));
		// When the variable is not set, ${NAME:fallback} uses the text after the colon.
		assertEquals("fallback", cp.getString("missing"));
		assertEquals(true, cp.getBoolean("on"));
		assertEquals(7, cp.getInteger("count"));
		// The copy constructor keeps the loaded values.
		assertEquals(7, new ConfigProperties(cp).getInteger("count"));
	}

	@Test
	void encryptedFileIsReadWithItsKeyAndReloadedWhenItChanges(@TempDir Path dir) throws Exception {
		File file = dir.resolve("app.properties").toFile();
		Files.write(file.toPath(), CipherTools.AESEncrypt("config key", "name=first\nold=gone\n".getBytes(StandardCharsets.UTF_8)));
		// Both fields are static, so they stay set for the rest of the process.
		ConfigProperties.AUTO_LOAD_TIMER = 100L;
		ConfigProperties.Config_Cipher_AesKey = "wrong key";
		// The wrong key must make load throw IOException.
		assertThrows(IOException.class, () -> new ConfigProperties().load(file));
		ConfigProperties.Config_Cipher_AesKey = "config key";
		ConfigProperties cp = new ConfigProperties();
		AtomicInteger reloaded = new AtomicInteger();
		cp.load(file, reloaded::incrementAndGet);
		assertEquals("first", cp.getString("name"));
		Files.write(file.toPath(), CipherTools.AESEncrypt("config key", "name=second\n".getBytes(StandardCharsets.UTF_8)));
		TestSupport.waitFor(() -> reloaded.get() == 1 && "second".equals(cp.getString("name")));
		// After the reload, "old" is gone, so a reload replaces all values and does not merge
		// them.
		assertEquals(null, cp.getString("old"));
		// Exactly one matching thread may exist, and it must be a daemon.
		assertEquals(List.of(true), Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("AutoLoad-")
				|| t.getName().equals("ConfigProperties.startAutoLoad")).map(Thread::isDaemon).toList());
	}
}
