package com.dravodex.tool;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Tools 通用工具<br/>
 * LoggerFactory's static block calls this class, so it never logs through a Logger instance.
 */
public class CommonTools {

	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static String hostname = null;

	/**
	 * @param value
	 * @return null or blank text
	 */
	public static boolean isBlank(Object value) {
		return value == null || value.toString().isBlank();
	}

	/**
	 * @param length
	 * @return random letters and digits
	 */
	public static String generateId(int length) {
		StringBuilder id = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from 62 letters and digits. Length 0 gives an
			// empty string, and a negative length throws.
			id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
		}
		return id.toString();
	}

	/**
	 * @return host name, never null and without ';' (it is matched in ";host;" lists)
	 */
	public static synchronized String getHostname() {
		if (hostname == null) {
			String name = null;
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				// The environment variables are read only when the lookup throws: HOSTNAME first,
				// then COMPUTERNAME.
				name = System.getenv("HOSTNAME");
				if (isBlank(name)) {
					name = System.getenv("COMPUTERNAME");
				}
			}
			// Cached once per JVM, so a later host name change is not seen. Semicolons are
			// removed, so a;b becomes ab.
			hostname = isBlank(name) ? "localhost" : name.replace(";", "");
		}
		return hostname;
	}

	/**
	 * @param text
	 * @return md5 of the UTF-8 bytes, 32 hex chars
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each byte is printed as two lowercase hex digits, negative bytes included, so 16
				// digest bytes give 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The file named by the system property key, else by the environment variable key, else
	 * &lt;jar path&gt;/config/fileName.
	 *
	 * @return the file, or null when it does not exist
	 */
	public static File getSystemProperties(Class<?> anchor, String key, String fileName) {
		String path = System.getProperty(key);
		if (isBlank(path)) {
			path = System.getenv(key);
		}
		// The system property wins over an environment variable of the same name. The fallback
		// path is built with '/' separators.
		File file = isBlank(path) ? new File(String.format("%s/config/%s", getJarPath(anchor), fileName)) : new File(path);
		return file.exists() ? file : null;
	}

	/**
	 * @param clazz
	 * @return absolute folder of the jar or classes folder that holds the class, no trailing slash
	 */
	public static String getJarPath(Class<?> clazz) {
		try {
			File file = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (file.isFile()) {
				file = file.getParentFile();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			// Falls back to the working directory when the code source location cannot be turned
			// into a file.
			return new File("").getAbsolutePath();
		}
	}

	/**
	 * @param path a jar, or a folder of jars
	 * @return a class loader over the jars
	 */
	public static URLClassLoader loadJars(String path) throws Exception {
		File file = new File(path);
		if (!file.exists()) {
			throw new java.io.FileNotFoundException(path);
		}
		List<URL> urls = new ArrayList<URL>();
		// A folder contributes only its own files ending in .jar; subfolders are not searched.
		File[] jars = file.isDirectory() ? file.listFiles((dir, name) -> name.endsWith(".jar")) : new File[] { file };
		for (File jar : jars) {
			urls.add(jar.toURI().toURL());
		}
		// The jars load with this class's loader as parent, so classes already visible there take
		// precedence.
		return new URLClassLoader(urls.toArray(new URL[0]), CommonTools.class.getClassLoader());
	}

	/**
	 * @param source
	 * @param size
	 * @return consecutive parts of at most size items, order kept
	 */
	public static <T> List<List<T>> averageAssign(List<T> source, int size) {
		List<List<T>> parts = new ArrayList<List<T>>();
		// A size below 1 is treated as 1. For example, 5 items with size 2 give parts of 2, 2 and
		// 1.
		int step = Math.max(1, size);
		for (int i = 0; i < source.size(); i += step) {
			// Each part is copied, so later changes to source do not show in it.
			parts.add(new ArrayList<T>(source.subList(i, Math.min(source.size(), i + step))));
		}
		return parts;
	}
}
