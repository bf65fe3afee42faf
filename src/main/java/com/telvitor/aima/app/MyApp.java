package com.telvitor.aima.app;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.telvitor.aima.utils.CrashHandler;

public class MyApp extends Application {

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		CrashHandler.getInstance().init(this);
	}

	/**
	 * The application context, set in onCreate.
	 */
	public static Context getmContext() {
		return mContext;
	}

	/**
	 * The phone's Bluetooth adapter, looked up on each call; null when the phone has no Bluetooth.
	 */
	public static BluetoothAdapter getBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}
}
