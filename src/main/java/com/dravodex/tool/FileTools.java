/*
 * Reads and writes whole text files as UTF-8 through java.nio; write first creates any missing
 * parent folders, then either appends to the file or replaces its content.
 */
package com.dravodex.tool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Tools 文件读写 (UTF-8)
 */
public class FileTools {

	public static String text(String path) throws IOException {
		return text(new File(path));
	}

	public static String text(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Writes the text, creating missing parent folders.
	 */
	public static void write(File file, String text, boolean append) throws IOException {
		// getAbsoluteFile gives a bare relative name such as out.txt a parent folder; the null
		// check covers a file at the root.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// CREATE makes an absent file; TRUNCATE_EXISTING replaces the old content, while APPEND
		// adds to its end.
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
	}

	/**
	 * @return size in bytes, 0 when the file is missing
	 */
	public static long size(File file) {
		// File.length returns 0 for a missing file instead of throwing.
		return file.length();
	}
}
