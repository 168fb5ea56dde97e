package com.dravodex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helpers: H2 in-process, reached the way a user reaches any database (its jar as
 * DriverJar), and waiting for background work.
 */
public final class TestSupport {

	public static String h2Jar() throws Exception {
		return new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getAbsolutePath();
	}

	public static String url(String name) {
		return "jdbc:h2:mem:" + name + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
	}

	/**
	 * @return the settings of a DataSource.properties file for an in-memory database
	 */
	public static String dataSource(String name) throws Exception {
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
				java.nio.charset.StandardCharsets.UTF_8);
		try (java.sql.Connection db = java.sql.DriverManager.getConnection(url(name), "sa", "sa")) {
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.isBlank()) {
					db.createStatement().execute(sql);
				}
			}
		}
	}
}
