/*
 * Holds the server endpoints and shared constants for the app's network code. Six of the seven
 * endpoint strings end with '&' so callers can append further query parameters, and the last three
 * constants give a three-way outcome: no network, success or failure.
 */
package com.telvitor.aima.utils;

public class CommonConfig {
	public static final String PRODUCT_KEY="YOUR_PRODUCT_KEY";
	//默认接口地址
		public static final String WEB_DEFAULT_ADDRESS = "http://api.vendor.example/index.php";
		//获取登录/注册短信
		public static final String WEB_DEFAULT_SMS = "http://api.vendor.example/index.php?g=Api&m=User&a=Captcha&";
		//注册
		public static final String WEB_DEFAULT_REGISTER="https://api.vendor.example/index.php?g=Api&m=User&a=Register&";
		//登录
		public static final String WEB_DEFAULT_LOGIN="https://api.vendor.example/index.php?g=Api&m=User&a=Login&";
		//修改密码
		public static final String WEB_DEFAULT_UPDATE_PASSWORD="https://api.vendor.example/index.php?g=Api&m=User&a=Changepass&";
		//找回密码
		public static final String WEB_DEFAULT_FINDPASSWORD="https://api.vendor.example/index.php?g=Api&m=User&a=Resetpass&";
		//抛锚提示
		public static final String WEB_DEFAULT_BROKEN="http://api.vendor.example/index.php?g=Api&m=User&a=Breakdowns&";
		public static final int NO_NET = 0;
		public static final int SUCCESS = 1;
		public static final int FAILED = -1;
}
