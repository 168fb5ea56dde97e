/*
 * Runs the console in JDBC mode inside a temporary home folder and checks the text it prints. Most
 * tests first write config/DataSource.properties, then pipe SQL and Console.* commands to standard
 * input, one command per line. Assertions look for connection messages, result grids, row counts,
 * errors with their SQL state, generated DDL and CSV files on disk. Values in the grids are
 * right-aligned to ten characters, so the value 1 prints as nine spaces and a 1. Console.sleep
 * often follows a query or an export whose output a later step or assertion reads.
 */
package com.dravodex.jsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dravodex.TestSupport;
import com.dravodex.cache.AbsCacheApi;

class JdbcConsoleTest {

	/**
	 * JUnit gives each test method a new folder, so every run starts with no config, data or
	 * export files left over.
	 */
	@TempDir
	Path home;

	/** A cache back-end named by Console.setCacheApi. */
	public static class TestCacheApi extends AbsCacheApi {
		/**
		 * Only passes the flag on; the test only checks that Console.setCacheApi switches to this
		 * class by its name.
		 */
		public TestCacheApi(Boolean enabled) {
			super(enabled);
		}
	}

	/**
	 * Writes a data source for a database named after name, then joins the lines with newlines and
	 * appends SELECT 'end' AS marker. Its value prints as "       end", seven spaces and the word,
	 * which is the output the run is expected to reach last. The printed output is returned.
	 */
	String jdbc(String name, String... lines) throws Exception {
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/DataSource.properties"), TestSupport.dataSource(name));
		return TestSupport.runConsole(home, String.join("\n", lines) + "\nSELECT 'end' AS marker;\n", "\n       end\n",
				"-Env", "JDBC");
	}

	@Test
	void connectsFromTheFileThePromptsOrTheCommandLine() throws Exception {
		// The first way to connect reads the file; the output must report AutoCommit=false and
		// show 1 in a ten-wide column.
		String file = jdbc("fromFile", "SELECT 1 AS one;");
		assertTrue(file.contains("Connected (AutoCommit=false)") && TestSupport.withoutPrompts(file).contains("\n         1\n"), file);

		// The folder bare has no config, so the first five input lines answer the driver jar,
		// driver, URL, user and password prompts, in that order.
		Path bare = home.resolve("bare");
		String prompts = TestSupport.runConsole(bare, String.join("\n", TestSupport.h2Jar(), "org.h2.Driver",
				TestSupport.url("prompted"), "sa", "sa", "SELECT 2 AS two;", "CLOSE;", "OPEN;", "ABORT;", "SELECT 'end' AS marker;", ""),
				"\n       end\n", "-Env", "JDBC");
		// All five prompts are expected in this order, one after the other on a single line.
		assertTrue(prompts.contains("DriverJar? Driver? Url? Username? Password? "), prompts);
		assertTrue(TestSupport.withoutPrompts(prompts).contains("\n         2\n"), prompts);
		assertTrue(prompts.contains("Closed connection") && prompts.contains("Aborted connection"), prompts);

		// The third way passes the same five values as options, so no prompt is needed and the
		// expected output is just the value 3.
		String options = TestSupport.runConsole(bare, "SELECT 3 AS three;\n", "\n         3\n", "-Env", "JDBC", "-DriverJar",
				TestSupport.h2Jar(), "-Driver", "org.h2.Driver", "-Url", TestSupport.url("options"), "-Username", "sa",
				"-Password", "sa");
		assertTrue(TestSupport.withoutPrompts(options).contains("\n         3\n"), options);
	}

	@Test
	void aFailedOpenEndsTheProgram() throws Exception {
		Files.createDirectories(home.resolve("config"));
		// The URL gets a scheme that no driver accepts.
		Files.writeString(home.resolve("config/DataSource.properties"),
				TestSupport.dataSource("x").replace("jdbc:h2:mem:x", "jdbc:nothing:x"));
		// The expected text is null because the process should end by itself before it reads the
		// SELECT.
		String out = TestSupport.runConsole(home, "SELECT 1;\n", null, "-Env", "JDBC");
		// A connection that cannot open must print Disconnected, and the output must end with
		// exit=1.
		assertTrue(out.contains("Disconnected") && out.endsWith("exit=1"), out);
		Files.writeString(home.resolve("config/DataSource.properties"),
				TestSupport.dataSource("x").replace(TestSupport.h2Jar(), home.resolve("missing.jar").toString()));
		out = TestSupport.runConsole(home, "SELECT 1;\n", null, "-Env", "JDBC");
		assertTrue(out.contains("Disconnected") && out.endsWith("exit=1"), out);
	}

	@Test
	void statementsPrintTheirResults() throws Exception {
		// The script builds a path of states. Rows 1 and 2 are committed and row 3 is rolled back,
		// so the first SELECT shows two rows. BAD STATEMENT gives SQL state 42001. The two CALL
		// lines are expected to print true and then 7, and only the second runs after
		// CallStoredProcedureFun changes. With setAutoCommit(true), row 4 survives its ROLLBACK.
		String out = jdbc("sql", "CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20));",
				"INSERT INTO item VALUES (1, 'one');", "INSERT INTO item VALUES (2, 'two');", "COMMIT;",
				"INSERT INTO item VALUES (3, 'three');", "ROLLBACK;", "SELECT * FROM item ORDER BY id;", "Console.sleep(1s);",
				"BAD STATEMENT;", "Console.QueryMaxRows=1;", "Console.ShowResultHeader=false;", "Console.ColumnWidth=5;",
				"SELECT name FROM item ORDER BY id;", "Console.sleep(1s);", "CALL abs(-5);",
				"Console.CallStoredProcedureFun=callAndReturnRows;", "CALL abs(-7);", "Console.setAutoCommit(true);",
				"INSERT INTO item VALUES (4, 'four');", "ROLLBACK;", "Console.QueryMaxRows=10;", "Console.ShowResultHeader=true;", "Console.ColumnWidth=10;",
				"SELECT count(*) AS c FROM item;", "Console.sleep(1s);");
		String rows = TestSupport.withoutPrompts(out);
		// The header and each row are tab-separated ten-wide cells, and two empty lines come
		// before the row count.
		assertTrue(rows.contains("        id\t      name\n         1\t       one\n         2\t       two\n\n\n2 rows selected"), out);
		assertTrue(out.contains("1 row executed") && out.contains("Commit completed") && out.contains("Rollback completed"), out);
		assertTrue(out.contains("ERROR: (42001) Syntax error"), out);
		// With ColumnWidth=5 and no header, "one" is padded to "  one". QueryMaxRows=1 cuts the
		// result to one row.
		assertTrue(rows.contains("\n  one\n\n\n1 rows selected") && out.contains("Current QueryMaxRows=1"), out);
		assertTrue(out.contains("jdbc> true\n") && out.contains("jdbc> 7\n"), out);
		// The count is 3: rows 1 and 2 were committed, and row 4 was kept by autocommit.
		assertTrue(rows.contains("         c\n         3\n"), out);
	}

	@Test
	void schemaIsShownAndGenerated() throws Exception {
		Path sql = home.resolve("tables.sql");
		// desc, showTables, showColumnTypes and showColumnClasses print metadata about item.
		// genCreateTable prints its DDL, and genCreateTables writes DDL for every table in schema
		// public to tables.sql.
		String out = jdbc("schema", "CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20));", "Console.desc(item);",
				"Console.showTables(public);", "Console.showColumnTypes(item);", "Console.showColumnClasses(item);",
				"Console.genCreateTable(item);", "Console.genCreateTables(public," + sql + ");");
		// The desc row for id shows a Y flag and the type INTEGER, in ten-wide tab-separated
		// cells.
		assertTrue(out.contains("        id\t         Y\t   INTEGER"), out);
		assertTrue(out.contains("    public\t      item"), out);
		assertTrue(out.contains("CHARACTER VARYING") && out.contains("java.lang.String"), out);
		// The generated DDL keeps INT NOT NULL for the key column and writes the primary key as
		// its own clause.
		assertTrue(out.contains("CREATE TABLE item\n(\nid INT NOT NULL,\nname VARCHAR(20),\nPRIMARY KEY (id)\n);"), out);
		assertTrue(Files.readString(sql).contains("CREATE TABLE item") && Files.readString(sql).contains("PRIMARY KEY (id)"), out);
	}

	@Test
	void tablesGoOutToCsvAndComeBackUnchanged() throws Exception {
		// The same round trip runs twice, first with no JdbcCipherAesKey set and then with a
		// 16-character key. Folder and database names take the key length, so the two passes never
		// share data.
		for (String key : new String[] { "", "0123456789abcdef" }) {
			Path folder = home.resolve("csv" + key.length());
			// The columns cover a comma, quotes, a backslash and a newline in text, plus a
			// decimal, a date, a CLOB and a BLOB. They also cover an empty string, a time and a
			// timestamp with milliseconds. Row 2 sets every column to NULL, so NULL and the empty
			// string in tail must come back as different values.
			String create = "CREATE TABLE %s (id INT PRIMARY KEY, txt VARCHAR(100), num NUMERIC(10,2), born DATE, "
					+ "doc CHARACTER LARGE OBJECT, bin BINARY LARGE OBJECT, tail VARCHAR(5), at TIME, stamp TIMESTAMP(3))";
			// exportTables uses {sch}, the variable set just before it to s, and writes into
			// folder/s. The table is then dropped and recreated empty before importTables reads
			// those files back.
			String out = jdbc("csv" + key.length(), "Console.JdbcCipherAesKey=" + key + ";", "CREATE SCHEMA s;",
					String.format(create, "s.src") + ";",
					"INSERT INTO s.src VALUES (1, 'a,b \"q\" back\\slash' || CHAR(10) || 'line', 12.5, DATE '2024-02-29', 'clob text', X'00FF10', '', TIME '15:04:05', TIMESTAMP '2024-02-29 15:04:05.123');",
					"INSERT INTO s.src VALUES (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL);", "COMMIT;", "Console.sch=s;",
					"Console.exportTables({sch}," + folder + ");", "Console.sleep(3s);", "DROP TABLE s.src;", String.format(create, "s.src") + ";",
					"Console.importTables(s," + folder.resolve("s") + ");", "COMMIT;",
					"SELECT id, txt = 'a,b \"q\" back\\slash' || CHAR(10) || 'line' AND num = 12.5 AND born = DATE '2024-02-29' AND doc = 'clob text' AND bin = X'00FF10' AND tail = '' AND at = TIME '15:04:05' AND stamp = TIMESTAMP '2024-02-29 15:04:05.123' AS same FROM s.src WHERE id = 1;",
					"SELECT count(*) AS nulls FROM s.src WHERE id = 2 AND txt IS NULL AND num IS NULL AND born IS NULL AND doc IS NULL AND bin IS NULL AND tail IS NULL AND at IS NULL;",
					"Console.sleep(1s);");
			// The import reports both rows.
			assertTrue(out.contains("Table src 2 rows inserted"), out);
			String rows = TestSupport.withoutPrompts(out);
			// Row 1 must print 1 for id and 1 for the combined comparison, so every value compared
			// equal after the round trip.
			assertTrue(rows.contains("\n         1\t         1\n"), out);
			// Row 2 is counted only if each column it checks came back NULL, so the count must be
			// 1.
			assertTrue(rows.contains("     nulls\n         1\n"), out);
			// The first export file of table src is named src.000000000.csv.
			String csv = Files.readString(folder.resolve("s/src.000000000.csv"));
			// Without a key, the file must show the text, dates with dots between their parts, and
			// times with three fraction digits. With the key, none of these may appear, so the
			// assertion equals key.isEmpty().
			assertEquals(key.isEmpty(), csv.contains("slash") && csv.contains(",2024.02.29,")
					&& csv.contains(",15:04:05.000,2024.02.29 15:04:05.123\n"), csv);
		}
	}

	@Test
	void variablesBatchesAndTasksDriveTheConsole() throws Exception {
		// The batch file starts with a comment line. The assertion below expects the INSERT listed
		// as command 0, so the comment is not counted as a command.
		Path batch = Files.writeString(home.resolve("fill.sql"), "-- a comment\nINSERT INTO item VALUES (2, 'two');\nCOMMIT;\n");
		Path csv = home.resolve("out/item.csv");
		// The script walks through these steps in order. set and show handle a variable, and
		// into(rows) stores the last count, 1. when(rows,5,...) does not run the batch, because 1
		// != 5, while when(rows,1,...) runs it and adds row 2. The last SELECT is exported and
		// imported back, then cleared so the next export fails. Finally reset runs and the batch
		// is run again.
		String out = jdbc("flow", "CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20));", "INSERT INTO item VALUES (1, 'one');",
				"COMMIT;", "Console.Color=blue;", "Console.set(size,3);", "Console.show(size);", "Console.showAll();",
				"SELECT count(*) AS c FROM item;", "Console.sleep(1s);", "Console.into(rows);", "Console.show(rows);",
				"Console.when(rows,5," + batch + ");", "Console.when(rows,1," + batch + ");",
				"SELECT id, name FROM item ORDER BY id;", "Console.sleep(1s);", "Console.exportTo(" + csv + ");",
				"Console.sleep(2s);", "DELETE FROM item;", "Console.sch=public;",
				"Console.importFrom({sch},item," + home.resolve("out/item.000000000.csv") + ");",
				"COMMIT;", "Console.hostname();", "Console.clearLastSelectCommand();", "Console.exportTo(" + csv + ");",
				"Console.setCacheApi(" + TestCacheApi.class.getName() + ");", "Console.reset();", "Console.show(QueryMaxRows);",
				"Console.batch(" + batch + ");", "SELECT count(*) AS total FROM item;", "Console.sleep(1s);");
		assertTrue(out.contains("Successfully Console.Color=blue") && out.contains("Set size=3") && out.contains("Get size=3"), out);
		assertTrue(out.contains("Get Color=blue\n"), out);
		assertTrue(out.contains("Get rows=1"), out);
		// The mismatch message shows both compared values, stored count first.
		assertTrue(out.contains("No matched compare (1 != 5)") && out.contains("0) INSERT INTO item VALUES (2, 'two')"), out);
		assertTrue(out.contains("Table item 2 rows inserted"), out);
		assertTrue(out.contains("jdbc> " + com.dravodex.tool.CommonTools.getHostname() + "\n"), out);
		// Once the last select is cleared, exportTo has no query to run and reports a blank select
		// command.
		assertTrue(out.contains("Cleared last select command") && out.contains("ERROR: Invalid blank select command"), out);
		assertTrue(out.contains("Changed cache api to " + TestCacheApi.class.getName()), out);
		assertTrue(out.contains("Get QueryMaxRows=1000"), out);
		// The second batch run inserts id 2 again and fails with SQL state 23505, so the total
		// stays 2.
		assertTrue(out.contains("ERROR: (23505)") && TestSupport.withoutPrompts(out).contains("     total\n         2\n"), out);

		Files.writeString(home.resolve("tick.sql"), "SELECT 1 AS one;\nCOMMIT;\n");
		// The task output must show the QueryMaxRows line and then the file's SELECT listed as
		// command 0.
		String again = "Current QueryMaxRows=1000\n0) SELECT 1 AS one";
		// There is no input here: -Task names tick.sql and -TaskTimer sets 1s.
		String task = TestSupport.runConsole(home, "", again, "-Env", "JDBC", "-Task", "tick.sql", "-TaskTimer", "1s");
		assertTrue(task.contains(again), task);
	}
}
