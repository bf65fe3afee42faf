/*
 * Gathers connection-state codes, process-wide flags, preference helpers, broadcast helpers and a
 * hex logger shared across the app. The static flags are plain mutable fields that any code can
 * read and write, with no synchronization. Values saved with the savaToShared methods live in the
 * private 'bodyguards' preferences file and are read back by the matching getToShare methods. The
 * broadcast helpers send through the application context from MyApp.
 */
package com.telvitor.aima.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telvitor.aima.app.MyApp;

/**
 * 定义用到的常量
 *
 */
public class Parameter {
	
	// 连接状态
	public final static int DISCONNECTED = 0x00;
	public final static int CONNECTED = 0x01;
	public final static int DISCONNECT = 0x02;
	public final static int BACK = 0x03;
	public final static int BROKEN_TIPS = 0x04;
	public final static int BLUETOOTH_DISABLE = 0x05;
	
	public static boolean isConnected = false;//是否已经连接
	public static boolean isBluetoothOpen = false;//蓝牙是否打开
	public static boolean isFirstAccess = true;//第一次访问此页面，每次打开都要为true
	public static boolean isAutoConnected = false;//广播以自动连接
	public static boolean isInitiativeNotConnected = false;//没有连接上设备来连接不上
	public static boolean isClickConnect = false;//点击连接按钮
	public static boolean isAlarm = false;//提醒
	public static boolean isStopSend = true;//是否停止发送
	public static boolean isOperation = false;//app是否在操作
	public static boolean isBackgroundRun = false;//app是否在后台运行
	public static boolean isLandscape = false;//是否横屏运行
	
	public static int START_SLEEP = 200;//开始延迟时间
	public static int STOP_SLEEP = 2000;//停止延迟时间
	public static int HEIGHT = 0;//测试页面 滑动
	
	public static void savaToSharedStr(Context ct,String key,String value){  
        SharedPreferences sp_wr = ct.getSharedPreferences("bodyguards", Context.MODE_PRIVATE);   
        SharedPreferences.Editor editor = sp_wr.edit();  
        editor.putString(key, value);  
        editor.commit(); 
	}  
	
	public static void savaToSharedInt(Context ct,String key,int value){  
        SharedPreferences sp_wr = ct.getSharedPreferences("bodyguards", Context.MODE_PRIVATE);   
        SharedPreferences.Editor editor = sp_wr.edit();  
        editor.putInt(key, value);  
        editor.commit(); 
	}  
    public static String getToShareStr(Context ct,String key){  
        SharedPreferences sp_rd = ct.getSharedPreferences("bodyguards", Context.MODE_PRIVATE);   
        return sp_rd.getString(key, "");  
    }
    
    public static int getToShareInt(Context ct,String key){  
        SharedPreferences sp_rd = ct.getSharedPreferences("bodyguards", Context.MODE_PRIVATE);   
        // A missing key returns -1, so a stored -1 cannot be told apart from no value at all.
        return sp_rd.getInt(key, -1);  
    }
    
    /**
	 * 广播数据
	 * @param action
	 * @param data
	 */
	public static void sendBroadCast(String action,byte[] data){
		Intent intent=new Intent();
		intent.setAction(action);
		// Receivers read the byte array under 'data'; the int overload below uses 'state' instead.
		intent.putExtra("data", data);
		MyApp.getmContext().sendBroadcast(intent);
		Log.e("aaaaa", "发出了数据广播");
	}
	
	public static void sendBroadCast(String action,int state){
		Intent intent=new Intent();
		intent.setAction(action);
		intent.putExtra("state", state);
		MyApp.getmContext().sendBroadcast(intent);
		Log.e("aaaaa", "发出了状态广播");
	}
    
	// 广播, 数据
	public final static String BROADCAST_DATA = "com.telvitor.bodyguards.connect.DATA";
	// 广播, 状态
	public final static String BROADCAST_STATE = "com.telvitor.bodyguards.connect.STATE";
	
	// 以十六进制输出字节数组
	public static void d(String tag, String prefix, byte[] pBytes) {
		if (pBytes != null) {
			StringBuffer d = new StringBuffer();
			for (int i = 0; i < pBytes.length; i++) {
				// Masking turns a signed byte into 0 to 255, and values up to 0x0F get a leading
				// zero, so the bytes 0x0A and -1 log as '0a ff '.
				int v = pBytes[i] & 0xFF;
				if (v <= 0x0F) {
					d.append("0");
				}
				d.append(Integer.toHexString(v));
				d.append(" ");
			}
			Log.i(tag, prefix + d.toString());
		} else {
			// A null array logs only the prefix, at debug level instead of info, and a null prefix
			// prints as 'null'.
			Log.d(tag, String.valueOf(prefix));
		}
	}
}
