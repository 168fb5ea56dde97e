package com.dravodex.cache;

import java.io.File;
import java.nio.file.Files;

import com.dravodex.tool.CipherTools;
import com.dravodex.tool.CommonTools;

/**
 * A blob kept in a file, AES-encrypted when a key is given.
 */
public class DataObject {

	private final String aesKey;

	private final File file;

	public DataObject(String aesKey, String path) {
		this.aesKey = aesKey;
		this.file = new File(path);
	}

	/**
	 * Writes the bytes to the file, creating its folder.
	 */
	public void setObject(byte[] data) throws Exception {
		// getAbsoluteFile is needed because a bare file name has no parent, and getParentFile
		// would then return null.
		file.getAbsoluteFile().getParentFile().mkdirs();
		// A blank key writes the bytes as given; reading back needs the same key, or a blank one
		// for plain data.
		Files.write(file.toPath(), CommonTools.isBlank(aesKey) ? data : CipherTools.AESEncrypt(aesKey, data));
	}

	/**
	 * @return the stored bytes
	 */
	public byte[] getData() throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		return CommonTools.isBlank(aesKey) ? data : CipherTools.AESDecrypt(aesKey, data);
	}
}
