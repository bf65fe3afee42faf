/*
 * Formats an epoch-milliseconds value as text in a caller-supplied SimpleDateFormat pattern, using
 * the device's default time zone and locale.
 */
package com.telvitor.aima.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间日期格式化工具类
 *
 */
public class DateAndTimeFormat {
	/**
	 * 由毫秒数得到指定格式的日期字符串
	 * @param milliseconds 毫秒数
	 * @param pattern 指定的日期时间格式
	 * 2013-05-21 14:35:45 / 2013-05-21
	 * @return 日期时间字符串
	 */
	@SuppressLint("SimpleDateFormat")
	public static String milliseconds2Time(long milliseconds, String pattern){
		Date date = new Date(milliseconds);
		// A new formatter per call keeps SimpleDateFormat state unshared between threads; an
		// invalid pattern throws IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		String strDate = sdf.format(date);
		return strDate;
	}
	

}
