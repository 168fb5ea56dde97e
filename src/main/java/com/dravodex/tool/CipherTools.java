package com.dravodex.tool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tools AES 加解密<br/>
 * The key text of any length becomes a 256-bit key (SHA-256 of its UTF-8 bytes). The output is a
 * random 12-byte IV followed by the AES/GCM cipher text, so a wrong key fails to decrypt.
 */
public class CipherTools {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	private static final int IV_LENGTH = 12;

	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] AESEncrypt(String key, byte[] data) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on every call, since GCM must never reuse an IV with the same key.
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(data);
		// The output is the 12-byte IV, then the cipher text, then the 16-byte tag. For example, 5
		// data bytes give 12 + 5 + 16 = 33 bytes.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	public static byte[] AESDecrypt(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The first 12 bytes of data are read as the IV, so input shorter than that fails before
		// any decryption.
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(128, data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, "AES");
	}
}
