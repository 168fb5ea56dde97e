/*
 * Starts older entry points of the program as separate processes and checks their output.
 * MainAgent gets two extra settings that pick which loaded classes to write into javaClasses, and
 * it runs a script console. DriverConsole is run for help and version, JavaScript on two engines,
 * SQL with options or a data source file, and an exit hook. In script mode, commands end with '/';
 * after switching to JDBC, SQL commands end with ';'.
 */
package com.dravodex.jsplus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dravodex.TestSupport;

class OlderProgramsTest {

	/**
	 * The entry point is passed by name to TestSupport.start, which returns the started Process.
	 */
	static final String DRIVER_CONSOLE = "com.dravodex.jsplus.DriverConsole";

	@TempDir
	Path home;

	@Test
	void mainAgentWritesLoadedClassesAndRunsTheConsole() throws Exception {
		// The settings match classes of the jsplus package and ask for an index. The console still
		// has to run the script and print 3.
		Process agent = TestSupport.start(home, "com.dravodex.jsplus.MainAgent",
				Map.of("MainAgentClassMatches", "com/dravodex/jsplus/.*", "MainAgentClassExportIndex", "true"), "-Env", "SCRIPT");
		String out = TestSupport.run(agent, "print(1+2)/\nprint('done')/\n", "nashorn> done");
		assertTrue(out.contains("nashorn> 3\n"), out);
		try (var classes = Files.list(home.resolve("javaClasses"))) {
			// A written class file must be named with digits, an underscore and the dotted class
			// name, for example a number followed by _com.dravodex.jsplus.ScriptConsole.class.
			assertTrue(classes.anyMatch(c -> c.getFileName().toString().matches("\\d+_com\\.dravodex\\.jsplus\\.ScriptConsole\\.class")));
		}
	}

	@Test
	void driverConsoleRunsJavaScriptAndSql() throws Exception {
		String help = TestSupport.run(TestSupport.start(home, DRIVER_CONSOLE, Map.of(), "--help"), "", null);
		assertTrue(help.contains("Usage,") && help.endsWith("exit=0"), help);
		String version = TestSupport.run(TestSupport.start(home, DRIVER_CONSOLE, Map.of(), "--version"), "", null);
		assertTrue(version.contains("25.1107.14 (Build 2025.11.07)") && version.endsWith("exit=0"), version);

		String nashorn = TestSupport.run(TestSupport.start(home, DRIVER_CONSOLE, Map.of(), "-Env", "java"),
				"print(1+2)/\nprint('done')/\n", "java> done");
		assertTrue(nashorn.contains("java> 3\n"), nashorn);
		// The same two commands must give the same result on the GraalVM.js engine.
		String graal = TestSupport.run(TestSupport.start(home, DRIVER_CONSOLE, Map.of(), "-Env", "java", "-ScriptEngine",
				"GraalVM.js"), "print(1+2)/\nprint('done')/\n", "java> done");
		assertTrue(graal.contains("java> 3\n"), graal);

		// The options leave out the password, so the console asks for it. The output must show
		// Password? directly followed by Connected.
		String options = TestSupport.run(TestSupport.start(home, DRIVER_CONSOLE, Map.of(), "-Env", "jdbc", "-DriverJar",
				TestSupport.h2Jar(), "-Driver", "org.h2.Driver", "-Url", TestSupport.url("olderOptions"), "-Username", "sa"),
				"\nsa\nSELECT 5 AS five;\n", "\n         5\n");
		assertTrue(options.contains("Password? Connected"), options);

		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/DataSource.properties"), TestSupport.dataSource("older"));
		Path csv = home.resolve("out/item.csv");
		// JDBC/ switches the java console to SQL. The rest round-trips a one-row table through
		// exportTo and importFrom, and the count after the import is 1.
		String sql = TestSupport.run(TestSupport.start(home, DRIVER_CONSOLE, Map.of(), "-Env", "java"), String.join("\n",
				"JDBC/", "CREATE TABLE item (id INT);", "INSERT INTO item VALUES (7);", "SELECT id FROM item;",
				"Console.exportTo(" + csv + ");", "Console.sleep(2s);", "DELETE FROM item;", "Console.sch=public;",
				"Console.importFrom({sch},item," + home.resolve("out/item.000000000.csv") + ");", "SELECT count(*) AS c FROM item;",
				"SELECT 'done' AS marker;", ""), "      done");
		assertTrue(sql.contains("         7\n") && TestSupport.withoutPrompts(sql).contains("         c\n         1\n"), sql);
		// The exported CSV starts with the header line id.
		assertTrue(Files.readString(home.resolve("out/item.000000000.csv")).startsWith("id\n"), sql);
	}

	@Test
	void defineRunnableRunsItsFunctionOnExit() throws Exception {
		Process console = TestSupport.start(home, DRIVER_CONSOLE, Map.of(), "-Env", "java");
		// An object created through DefineRunnable from a JavaScript object with a run function is
		// registered as an exit runnable.
		console.getOutputStream().write(("Console.addExitRunnable(new (Java.type('com.dravodex.jsplus.DefineRunnable'))(Console)"
				+ ".set({run: function() { print('bye from ' + 'define') }}).get())/\n").getBytes());
		console.getOutputStream().flush();
		// The three-second pause comes before the --exit run is started.
		Thread.sleep(3000);
		// A second process started with --exit has to end the first one. The first must then
		// finish within 20 seconds and print its exit message.
		TestSupport.run(TestSupport.start(home, DRIVER_CONSOLE, Map.of(), "--exit"), "", null);
		assertTrue(console.waitFor(20, TimeUnit.SECONDS));
		// The output is read only after the process has ended.
		String out = new String(console.getInputStream().readAllBytes());
		assertTrue(out.contains("bye from define"), out);
	}
}
