/*
 * Drives DriverExecutor on pooled connections from DriverDataSource files in a temp folder: named
 * and positional batches, paged finds, commit and rollback, metadata lookups and stored calls,
 * then SQL logging and writing through to a SyncDataSource. Expected values show rows returned as
 * column-name maps, CLOB and BLOB values as byte arrays, and ignored statements reported as -1.
 */
package com.dravodex.datasource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dravodex.TestSupport;

public class DriverExecutorJobsTest {

	/** A table function for H2's CALL. */
	public static ResultSet numbers(int count) {
		// Builds a one-column result holding 1 to count; numbers(3) gives rows 1, 2, 3.
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("n", Types.INTEGER, 10, 0);
		for (int i = 1; i <= count; i++) {
			rs.addRow(i);
		}
		return rs;
	}

	@Test
	void queriesStatementsCallsTransactionsAndMetadata(@TempDir Path dir) throws Exception {
		// SqlExecuteIgnored[0] is a case-insensitive pattern; the DROP at the end matches it.
		DriverDataSource ds = new DriverDataSource(TestSupport.dataSourceFile(dir, "jobs",
				"SqlExecuteIgnored[0]=(?i)DROP .*"));
		Connection conn = ds.getConnection();
		conn.setAutoCommit(false);
		DriverExecutor ex = new DriverExecutor(conn);
		ex.execute("CREATE TABLE doc (id INT PRIMARY KEY, title VARCHAR(20), body CHARACTER LARGE OBJECT, data BINARY LARGE OBJECT)");
		// Each map binds the named :parameters of one row; two maps give a total count of 2.
		assertEquals(2, ex.executeBatch("INSERT INTO doc (id, title, body, data) VALUES (:id, :title, :body, :data)",
				List.of(Map.of("id", 1, "title", "a", "body", "text one", "data", new byte[] { 1, 2 }),
						Map.of("id", 2, "title", "b", "body", "text two", "data", new byte[] { 3 }))));
		// Arrays.asList is used because it allows the null title, which List.of rejects.
		assertEquals(2, ex.executeBatchList("INSERT INTO doc (id, title) VALUES (?, ?)",
				List.of(Arrays.asList(3, "c"), Arrays.asList(4, null))));
		Map<String, Object> first = ex.first("SELECT * FROM doc WHERE id = ?", Arrays.asList(1));
		// The CLOB body is read back as its UTF-8 bytes rather than a String.
		assertArrayEquals("text one".getBytes(StandardCharsets.UTF_8), (byte[]) first.get("body"));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) first.get("data"));
		// With ids 1 to 4 stored, find(1, 3, ...) must return only ids 2 and 3.
		assertEquals(List.of(Map.of("id", 2), Map.of("id", 3)), ex.find(1, 3, "SELECT id FROM doc ORDER BY id"));
		ex.commit();
		// The commit made the four inserts permanent, so DELETE reports 4 and the rollback brings
		// them back; count(*) comes back as a Long.
		assertEquals(4, ex.execute("DELETE FROM doc"));
		ex.rollback();
		assertEquals(4L, ex.first("SELECT count(*) AS c FROM doc").get("c"));
		// The ignored DROP reports -1 and leaves the table in place for the metadata checks below.
		assertEquals(-1, ex.execute("DROP TABLE doc"));

		assertEquals(List.of(Map.of("TABLE_SCHEMA", "public", "TABLE_NAME", "doc")), ex.getAllTables("public"));
		assertEquals(List.of("id"), ex.getPrimaryKeys("doc"));
		// A schema-qualified name gives the same keys as the bare table name.
		assertEquals(List.of("id"), ex.getPrimaryKeys("public.doc"));
		assertEquals("Y", ex.desc("doc").get(0).get("PRIMARY_KEY"));
		assertEquals("N", ex.desc("doc").get(0).get("ALLOW_NULLABLE"));
		assertEquals("CHARACTER VARYING", ex.getColumnTypes("doc").get("title"));
		// Column classes come back as class-name strings, the BLOB column as java.sql.Blob.
		assertEquals("java.sql.Blob", ex.getColumnClasses("doc").get("data"));

		assertTrue(ex.callAndReturnBoolean("call abs(-5)"));
		// Here callAndReturnRows yields the call's value, 5 and 7, not a row count.
		assertEquals(5, ex.callAndReturnRows("call abs(-5)"));
		assertEquals(7, ex.callAndReturnRows("call abs(?)", Arrays.asList(-7)));
		// Registers the static numbers method above as an H2 alias, so CALL can return its rows.
		ex.execute("CREATE ALIAS numbers FOR \"" + getClass().getName() + ".numbers\"");
		// Over rows 1 to 3, callAndReturnList(1, 0, ...) must give 2 and 3, so one row is skipped
		// and a 0 cuts off nothing.
		assertEquals(List.of(Map.of("n", 2), Map.of("n", 3)), ex.callAndReturnList(1, 0, "call numbers(3)"));
		ex.close();
	}

	@Test
	void statementsAreWrittenToTheSqlLog(@TempDir Path dir) throws Exception {
		Path logFolder = dir.resolve("sqllog");
		// Logging writes into a folder under the temp dir, which the wait at the end lists.
		DriverDataSource ds = new DriverDataSource(TestSupport.dataSourceFile(dir, "sqllog", "SqlLogEnable=true",
				"SqlLogFolder=" + logFolder, "SqlLogTimer=100"));
		DriverExecutor ex = new DriverExecutor(ds.getConnection());
		ex.execute("CREATE TABLE logged (id INT)");
		// The log must show this statement with :id turned into ?, as it is sent to the driver.
		ex.execute("INSERT INTO logged (id) VALUES (:id)", Map.of("id", 42));
		ex.close();
		// This source logs only CALLs matching SqlLogAllowed, with SqlLogOverspend=20ms, and it
		// names no folder; still, one file in the first folder must hold both statements.
		DriverExecutor slow = new DriverExecutor(new DriverDataSource(TestSupport.dataSourceFile(dir, "sqllogslow",
				"SqlLogEnable=true", "SqlLogAllowed[0]=(?i)CALL .*", "SqlLogOverspend=20ms")).getConnection());
		// Thread.sleep exposed as an alias gives a call that takes a known 50 ms, over the 20 ms
		// limit.
		slow.execute("CREATE ALIAS pause FOR \"java.lang.Thread.sleep\"");
		slow.execute("CALL pause(50)");
		slow.close();
		// Any IO failure while listing or reading counts as not yet written, so polling goes on.
		TestSupport.waitFor(() -> {
			try (java.util.stream.Stream<Path> files = java.nio.file.Files.list(logFolder)) {
				return files.anyMatch(f -> {
					try {
						String log = java.nio.file.Files.readString(f);
						return log.contains("INSERT INTO logged (id) VALUES (?)") && log.contains("CALL pause(50)");
					} catch (java.io.IOException e) {
						return false;
					}
				});
			} catch (java.io.IOException e) {
				return false;
			}
		});
	}

	@Test
	void statementsAreWrittenThroughToTheSyncDataSource(@TempDir Path dir) throws Exception {
		java.io.File syncFile = TestSupport.dataSourceFile(dir, "syncTarget");
		// SyncDataSource[0] names a second data-source file that writes through this source are
		// repeated on.
		DriverDataSource ds = new DriverDataSource(TestSupport.dataSourceFile(dir, "syncMaster",
				"SyncDataSource[0]=" + syncFile.getAbsolutePath()));
		DriverExecutor ex = new DriverExecutor(ds.getConnection());
		ex.execute("CREATE TABLE mirrored (id INT)");
		ex.execute("INSERT INTO mirrored (id) VALUES (:id)", Map.of("id", 1));
		// With Types.VARCHAR first, the call's value comes back as the string "ABC".
		assertEquals("ABC", ex.callAndReturnRows(Types.VARCHAR, "call upper('abc')", List.of()));
		ex.getConnection().setAutoCommit(false);
		// This insert is rolled back; the target later holds only id 1, so rolled-back work is not
		// repeated there.
		ex.execute("INSERT INTO mirrored (id) VALUES (3)");
		ex.rollback();
		ex.close();
		DriverExecutor target = new DriverExecutor(new DriverDataSource(syncFile).getConnection());
		assertEquals(List.of(Map.of("id", 1)), target.find("SELECT id FROM mirrored"));
		// A row inserted straight into the target makes it differ from the source.
		target.execute("INSERT INTO mirrored (id) VALUES (2)");
		target.close();

		DriverExecutor again = new DriverExecutor(ds.getConnection());
		// Once the target differs, the next DELETE through the source must fail with error code
		// 99906.
		java.sql.SQLException diff = org.junit.jupiter.api.Assertions.assertThrows(java.sql.SQLException.class,
				() -> again.execute("DELETE FROM mirrored"));
		assertEquals(99906, diff.getErrorCode());
		again.close();
	}
}
