/*
 * Configures the logger from a properties file named by the APP_LOGGER system property. The test
 * then checks that records at or above INFO reach a rolling file and an H2 table, and that ERROR
 * records reach an alert class. The file rolls over to app.1.log once it passes its 200-byte
 * limit. Checks wait by polling, because the file is written on a 100 ms timer and the database
 * rows are checked only after waiting.
 */
package com.dravodex.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dravodex.TestSupport;

class LoggerTest {

	/**
	 * Alert only appends here; the list is synchronized and shared by every Alert instance and the
	 * assertion that reads it.
	 */
	static final List<Map<String, Object>> ALERTS = Collections.synchronizedList(new ArrayList<>());

	/**
	 * It is named in the config as AlertMessage.class, with AlertMessage.level=ERROR.
	 */
	public static class Alert implements AlertMessage {
		@Override
		public void push(Map<String, Object> record) {
			ALERTS.add(record);
		}
	}

	@Test
	void recordsGoToFileDatabaseAndAlert(@TempDir Path dir) throws Exception {
		File dataSource = TestSupport.dataSourceFile(dir, "logdb");
		Path logs = dir.resolve("logs");
		Path config = dir.resolve("Logger.properties");
		// The message format ":level :message" gives lines such as "INFO shown 2". The insert and
		// the config query use named parameters, and the config query is set to refresh every 0
		// ms.
		Files.writeString(config, String.join("\n", "Level=INFO", "FileOut=true", "FileOutFolder=" + logs,
				"FileNameFormat=app.log", "FileOutMaxFileSize=200b", "OutLogTimer=100ms", "MessageFormat=:level :message",
				"DatabaseOut=true", "DatabaseOutDataSource=" + dataSource,
				"DatabaseOutInsertExecute=INSERT INTO log_record (level, message) VALUES (:level, :message)",
				"DatabaseOutConfigFrom=SELECT * FROM log_config WHERE hostname = :hostname", "DatabaseOutRerefreshConfigTimer=0ms",
				"AlertMessage.class=" + Alert.class.getName(), "AlertMessage.level=ERROR", ""));
		Connection db = DriverManager.getConnection(TestSupport.url("logdb"), "sa", "sa");
		db.createStatement().execute("CREATE TABLE log_record (level VARCHAR(10), message VARCHAR(200))");
		db.createStatement().execute("CREATE TABLE log_config (hostname VARCHAR(100), level VARCHAR(10))");
		// The property is set before the first getLogger call in this test.
		System.setProperty("APP_LOGGER", config.toString());

		Logger log = LoggerFactory.getLogger(LoggerTest.class);
		log.debug("hidden {}", 1);
		log.info("shown {}", 2);
		log.error("failed {}", 3);
		// Level=INFO enables info and error and turns debug off.
		assertTrue(log.isInfoEnabled() && log.isErrorEnabled() && !log.isDebugEnabled());
		Path logFile = logs.resolve("app.log");
		TestSupport.waitFor(() -> read(logFile).contains("ERROR failed 3"));
		String text = read(logFile);
		assertTrue(text.contains("INFO shown 2"), text);
		assertFalse(text.contains("hidden"), text);
		// Alerts from other tests are filtered out by the message pattern, and only "failed 3" may
		// be left.
		assertEquals(List.of("failed 3"), ALERTS.stream().map(a -> (String) a.get("message"))
				.filter(m -> m.matches("(hidden|shown|failed) \\d")).toList());
		// "shown 2" and "failed 3" give 2 rows in the table; "hidden 1" never reaches it.
		TestSupport.waitFor(() -> count(db) == 2);

		// Each line is about 44 characters with its "INFO " prefix, so 20 lines pass the 200-byte
		// limit and force app.1.log.
		for (int i = 0; i < 20; i++) {
			log.info("line {} of a file that passes its size", i);
			Thread.sleep(20);
		}
		TestSupport.waitFor(() -> Files.exists(logs.resolve("app.1.log")));
	}

	/**
	 * Any failure returns -1, which never equals the expected count.
	 */
	private static int count(Connection db) {
		try (ResultSet rs = db.createStatement().executeQuery(
				"SELECT count(*) FROM log_record WHERE message IN ('hidden 1', 'shown 2', 'failed 3')")) {
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * A missing file or a read error gives "", so checks on its contents simply fail.
	 */
	private static String read(Path file) {
		try {
			return Files.exists(file) ? Files.readString(file) : "";
		} catch (Exception e) {
			return "";
		}
	}
}
