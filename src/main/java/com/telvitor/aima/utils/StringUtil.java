package com.telvitor.aima.utils;

import java.util.Locale;

public class StringUtil {

	/**
	 * Turns the MD5 of a request into its sign: the same string in upper case.
	 */
	public static String stringChange(String str) {
		return str.toUpperCase(Locale.US);
	}
}
