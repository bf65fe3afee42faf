package com.telvitor.aima.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The current date and time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getCurrentDate() {
		return getCurrentDate(DEFAULT_PATTERN);
	}

	/**
	 * The current date and time formatted with pattern; an empty pattern means "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getCurrentDate(String pattern) {
		if (pattern == null || pattern.length() == 0) {
			pattern = DEFAULT_PATTERN;
		}
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
}
