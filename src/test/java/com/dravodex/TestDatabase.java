package com.dravodex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * H2 in-process, reached the way a user reaches any database: its jar as DriverJar.
 */
public final class TestDatabase {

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
}
