package com.telvitor.aima.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * The MD5 of the string's UTF-8 bytes, as 32 lowercase hex characters.
	 */
	public static String GetMD5Code(String str) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(str.getBytes(Charset.forName("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		char[] out = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[digest[i] & 0x0f];
		}
		return new String(out);
	}
}
