package com.dravodex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helpers: H2 in-process, reached the way a user reaches any database (its jar as
 * DriverJar), and waiting for background work.
 */
public final class TestSupport {

	/**
	 * This is the jar, or class folder, that loaded org.h2.Driver, which the settings pass as
	 * DriverJar.
	 */
	public static String h2Jar() throws Exception {
		return new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getAbsolutePath();
	}

	public static String url(String name) {
		// DB_CLOSE_DELAY=-1 keeps a named in-memory database for the life of the JVM, so later
		// connections in the same JVM see tables made earlier. Another JVM gets its own empty
		// database.
		return "jdbc:h2:mem:" + name + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
	}

	/**
	 * @return the settings of a DataSource.properties file for an in-memory database
	 */
	public static String dataSource(String name) throws Exception {
		// The final "" ends the text with a newline, so appended lines such as "MaxPoolSize=5\n"
		// start a line of their own.
		return String.join("\n", "DriverJar=" + h2Jar(), "Driver=org.h2.Driver", "Url=" + url(name), "Username=sa",
				"Password=sa", "");
	}

	public static File dataSourceFile(Path dir, String name, String... extraLines) throws Exception {
		File file = dir.resolve(name + ".properties").toFile();
		Files.writeString(file.toPath(), dataSource(name) + String.join("\n", extraLines) + "\n");
		return file;
	}

	/**
	 * Waits up to 10 s for the condition.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 tries of 50 ms make the 10 s. The assert checks once more, so a condition met at the
		// last moment passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Creates the shipped file store and IdentityCard tables in the in-memory database.
	 */
	public static void createFileStoreTables(String name) throws Exception {
		String schema = new String(TestSupport.class.getResourceAsStream("/sql/file-store.sql").readAllBytes(),
				StandardCharsets.UTF_8);
		try (java.sql.Connection db = java.sql.DriverManager.getConnection(url(name), "sa", "sa")) {
			// Whole-line "--" comments are removed before splitting on ';', so a semicolon inside
			// a comment does not cut a statement.
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.isBlank()) {
					db.createStatement().execute(sql);
				}
			}
		}
	}

	/**
	 * Starts the console (com.dravodex.jsplus.Main) in its own JVM, with JS_PLUS_PATH = home and
	 * standard error joined to standard output.
	 */
	public static Process startConsole(Path home, String... args) throws Exception {
		return start(home, "com.dravodex.jsplus.Main", Map.of(), args);
	}

	/**
	 * Starts a program of the jar's classes in its own JVM, with JS_PLUS_PATH = home, the given
	 * environment variables and standard error joined to standard output.
	 */
	public static Process start(Path home, String mainClass, Map<String, String> env, String... args) throws Exception {
		// The child reuses this JVM's java binary and class path, so it runs the classes under
		// test.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-DJS_PLUS_PATH=" + home, "-DAPP_DATASOURCE="
						+ home.resolve("config/DataSource.properties"), mainClass));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// The given variables are added to the inherited environment and replace ones of the same
		// name.
		builder.environment().putAll(env);
		return builder.start();
	}

	/**
	 * Runs the console with the input lines, then waits until its output holds the text until
	 * (at most 125 s, so that a schedule has its next minute) and stops it; with until null it waits for the console to end and adds
	 * "exit=<status>" to the output.
	 */
	public static String runConsole(Path home, String input, String until, String... args) throws Exception {
		return run(startConsole(home, args), input, until);
	}

	/**
	 * @return the output without the JDBC prompts, which the input loop may print between the lines
	 *         of a result that the result filter prints on its own thread
	 */
	public static String withoutPrompts(String output) {
		return output.replace("jdbc> ", "");
	}

	/**
	 * Writes the input to the started program and reads its output as runConsole does.
	 */
	public static String run(Process console, String input, String until) throws Exception {
		// A StringBuffer is used because the reader thread appends while this thread reads it.
		StringBuffer output = new StringBuffer();
		Thread reader = new Thread(() -> {
			try (InputStream in = console.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				output.append(e);
			}
		});
		reader.start();
		console.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing standard input gives the console end of input after the given lines.
		console.getOutputStream().close();
		long end = System.currentTimeMillis() + 125000;
		while (System.currentTimeMillis() < end && console.isAlive() && (until == null || !withoutPrompts(output.toString()).contains(until))) {
			Thread.sleep(100);
		}
		// The console is killed even if it ended by itself, and waitFor makes exitValue available
		// below.
		console.destroyForcibly().waitFor();
		// Output still unread after 5 s is not waited for.
		reader.join(5000);
		return until == null ? output + "exit=" + console.exitValue() : output.toString();
	}
}
