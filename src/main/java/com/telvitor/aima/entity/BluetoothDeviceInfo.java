package com.telvitor.aima.entity;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的蓝牙设备：设备、固件版本、是否正在连接
 */
public class BluetoothDeviceInfo {
	private BluetoothDevice bluetoothDevice;
	private int version;
	private boolean connecting;

	public BluetoothDeviceInfo(BluetoothDevice bluetoothDevice, int version) {
		this.bluetoothDevice = bluetoothDevice;
		this.version = version;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public int getVersion() {
		return version;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void setConnecting(boolean connecting) {
		this.connecting = connecting;
	}
}
