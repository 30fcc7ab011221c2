/*
 * Streams the file through an MD5 digest in 8192-byte chunks, so memory use does not grow with
 * file size, then hex-encodes the 16-byte result.
 */
package com.obretia.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file as 32 lower-case hex digits.
 */
public class MD5Util {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String getFileMD5String(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this checked exception is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				// A read may fill only part of the buffer, so only the first len bytes are
				// digested.
				md.update(buf, 0, len);
			}
		} finally {
			in.close();
		}
		byte[] digest = md.digest();
		char[] hex = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			// The mask clears sign extension from the shift; byte 0xAB (-85) >> 4 is -6, masked to
			// 10, giving 'a', then 0xAB & 0x0f gives 'b'.
			hex[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
			hex[i * 2 + 1] = HEX[digest[i] & 0x0f];
		}
		return new String(hex);
	}
}
