package com.telvitor.aima.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.telvitor.aima.app.MyApp;
import com.telvitor.aima.utils.Parameter;

import java.util.UUID;

/**
 * 蓝牙连接服务：连接控制器，收发数据，状态和数据通过广播发出
 */
public class BluetoothService extends Service {
	/** 串口服务和特征值，收发共用 */
	public static final UUID UUID_SERVICE = UUID
			.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_CHARACTERISTIC = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/** 通知开关描述符 */
	public static final UUID UUID_CLIENT_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mCharacteristic;
	/** 连接状态，取 BluetoothProfile.STATE_DISCONNECTED、STATE_CONNECTING、STATE_CONNECTED */
	private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

	public class LocalBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = BluetoothProfile.STATE_CONNECTED;
				Parameter.sendBroadCast(Parameter.BROADCAST_STATE, Parameter.CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				gatt.close();
				if (gatt == mBluetoothGatt) {
					mBluetoothGatt = null;
					mCharacteristic = null;
				}
				Parameter.sendBroadCast(Parameter.BROADCAST_STATE, Parameter.DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID_SERVICE);
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				return;
			}
			BluetoothGattCharacteristic characteristic = service
					.getCharacteristic(UUID_CHARACTERISTIC);
			if (characteristic == null) {
				return;
			}
			// 打开通知，控制器的数据从这里上来
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID_CLIENT_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			mCharacteristic = characteristic;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Parameter.sendBroadCast(Parameter.BROADCAST_DATA,
					characteristic.getValue());
		}
	};

	/**
	 * 初始化，没有蓝牙返回false
	 */
	public boolean initialize() {
		mBluetoothAdapter = MyApp.getBluetoothAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * 连接设备，先关掉旧的连接
	 */
	public synchronized boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		close();
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address)
				.connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect() {
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public void close() {
		BluetoothGatt gatt = mBluetoothGatt;
		mBluetoothGatt = null;
		mCharacteristic = null;
		mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		if (gatt != null) {
			gatt.close();
		}
	}

	public int getConnectedState() {
		return mConnectionState;
	}

	public void setmConnectionState(int state) {
		mConnectionState = state;
	}

	/**
	 * 发数据给控制器，没连好时不发
	 */
	public synchronized void sendMessage(byte[] data, boolean withResponse) {
		BluetoothGatt gatt = mBluetoothGatt;
		BluetoothGattCharacteristic characteristic = mCharacteristic;
		if (gatt == null || characteristic == null || mConnectionState != BluetoothProfile.STATE_CONNECTED) {
			return;
		}
		characteristic.setWriteType(withResponse
				? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
				: BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		characteristic.setValue(data);
		gatt.writeCharacteristic(characteristic);
	}
}
