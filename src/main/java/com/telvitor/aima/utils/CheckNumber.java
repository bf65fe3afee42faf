package com.telvitor.aima.utils;

import java.util.regex.Pattern;

public class CheckNumber {

	private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");

	/**
	 * 是否手机号: 11 digits, starting with 1 and a second digit of 3 to 9.
	 */
	public static boolean isMobileNO(String mobile) {
		return MOBILE.matcher(mobile).matches();
	}
}
