/*
 * Builds the byte frames the app sends to the vehicle. Fixed commands are shared static arrays
 * filled in static initializers; the others are built per call with StackWriter, which returns the
 * next offset. learnMacAddress and verifyMacAddress read the phone's Bluetooth address through
 * MyApp and convert it with address2Byte.
 */
package com.telvitor.aima.utils;

import com.telvitor.aima.app.MyApp;
import com.telvitor.aima.stack.StackWriter;

/**
 * 发送给小车的数据
 */

public class SendMessage {

	/**
	 * Ends up as {0xC3, 0x01, 0x00}. The arrays are public, static and not final, so a write by
	 * any caller changes the frame for everyone.
	 */
	public static byte[] closeReaction = new byte[3];
	static{
		closeReaction[0] = (byte) 0xc3;
		closeReaction[1] = (byte) 0x01;
	}
	
	/**
	 * lock, unlock, findCar and start all have the form {0xC3, 0x00, n}, with n = 1, 2, 3 and 4.
	 */
	public static byte[] lock = new byte[3];
	static{
		lock[0] = (byte) 0xc3;
		lock[2] = (byte) 0x01;
	}
	
	public static byte[] unlock = new byte[3];
	static{
		unlock[0] = (byte) 0xc3;
		unlock[2] = (byte) 0x02;
	}
	
	public static byte[] findCar = new byte[3];
	static{
		findCar[0] = (byte) 0xc3;
		findCar[2] = (byte) 0x03;
	}
	
	public static byte[] start = new byte[3];
	static{
		start[0] = (byte) 0xc3;
		start[2] = (byte) 0x04;
	}
	
	public static byte[]  reaction= new byte[2];
	
	

	/*
	 * 发送 学习车辆: 0x33 + MAC地址(6个字节)
	 */
	public static byte[] learnMacAddress() {
		// A seven-byte frame: the prefix 0x33 followed by six bytes taken from the start of the
		// address2Byte result.
		byte[] write = new byte[7];
		byte[] bytes = new byte[] { (byte) 0x33 };

		System.arraycopy(bytes, 0, write, 0, bytes.length);
		String mac = MyApp.getBluetoothAdapter().getAddress();
		bytes = address2Byte(mac);
		System.arraycopy(bytes, 0, write, 1, 6);
		return write;
	}

	/*
	 * 发送 验证车辆
	 */
	public static byte[] verifyMacAddress() {
		// Same construction as learnMacAddress, but with the prefix 0x23.
		byte[] write = new byte[7];
		byte[] bytes = new byte[] { (byte) 0x23 };
		System.arraycopy(bytes, 0, write, 0, bytes.length);
		String mac = MyApp.getBluetoothAdapter().getAddress();
		// 根据mac地址转字节数组
		bytes = address2Byte(mac);
		System.arraycopy(bytes, 0, write, 1, 6);
		return write;
	}

	/**
	 * MAC 地址字符串转 8 字节数组，第 2 个字节和最后一个字节为 0
	 */
	public static byte[] address2Byte(String mac) {
		// For example, "AA:BB:CC:DD:EE:FF" gives {0xAA, 0, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0}. A
		// null input returns null, which makes the callers' arraycopy throw NullPointerException.
		// Fewer than 12 hex digits throw StringIndexOutOfBoundsException.
		byte[] macByte = null;
		if (mac != null) {
			mac = mac.replace(":", "");
			byte b1 = (byte) Integer.parseInt(mac.substring(0, 2), 16);
			byte b2 = (byte) Integer.parseInt(mac.substring(2, 4), 16);
			byte b3 = (byte) Integer.parseInt(mac.substring(4, 6), 16);
			byte b4 = (byte) Integer.parseInt(mac.substring(6, 8), 16);
			byte b5 = (byte) Integer.parseInt(mac.substring(8, 10), 16);
			byte b6 = (byte) Integer.parseInt(mac.substring(10, 12), 16);

			macByte = new byte[] { b1, 0, b2, b3, b4, b5, b6, 0 };
		}
		return macByte;
	}

	/**
	 * 发送设置数据
	 * 
	 * @return 7个字节
	 */
	public static byte[] settingData(int intensity, int dredge, long time, int sensitivity) {
		byte[] write;
		int offset = 0;
		// Fields are 1 + 1 + 2 + 2 = 6 bytes, so byte 6 stays 0; the long time value is written
		// through the 16-bit writer.
		write = new byte[7];
		// 智能反应
		offset = StackWriter.WriteUint8(write, offset, intensity);
		//反应距离
		offset = StackWriter.WriteUint8(write, offset, dredge);
		// 震动时间
		offset = StackWriter.WriteUint16ToLittle(write, offset, time);
		// 灵敏度校准
		offset = StackWriter.WriteUint16ToLittle(write, offset, sensitivity);

		return write;
	}
	
	/**
	 * 发送开启智能反应
	 */
	public static byte[] openReaction(int open) {
		byte[] write;
		int offset = 0;
		write = new byte[3];
		byte[] frameHead = new byte[] { (byte) 0xC3,0X02};
		offset = StackWriter.WriteByteArray(write, offset, frameHead);
		// The value goes to the fixed index 2, right after the two header bytes.
		offset = StackWriter.WriteUint8(write, 2, open);
		return write;
	}

	/**
	 * 设置灵敏度
	 */
	public static byte[] setSensitivity(int sensitivity) {
		byte[] write;
		int offset = 0;
		write = new byte[3];
		byte[] frameHead = new byte[] { (byte) 0xC3,0X03};
		offset = StackWriter.WriteByteArray(write, offset, frameHead);
		offset = StackWriter.WriteUint8(write, 2, sensitivity);
		return write;
		
	}

	/**
	 * Uses the same header as setSensitivity; true writes 0 and false writes 1.
	 */
	public static byte[] setStart(boolean b) {
		byte[] write;
		int offset = 0;
		write = new byte[3];
		byte[] frameHead = new byte[] { (byte) 0xC3,0X03};
		offset = StackWriter.WriteByteArray(write, offset, frameHead);
		if (b) {
			offset = StackWriter.WriteUint8(write, 2, 0);
		} else {
			offset = StackWriter.WriteUint8(write, 2, 1);
		}
		
			return write;
	}
	
	/**
	 * 开启座椅保护
	 */
	public static byte[] seatCushion(boolean open) {
		byte[] write;
		if(open){
			write = new byte[]{};
		}else{
			// With false, seatCushion gives {0xC3, 0x06, 0x00} and mute gives {0xC3, 0x07, 0x00}.
			write = new byte[3];
			write[0] = (byte) 0xc3;
			write[1] = (byte) 0x06;
		}
		
		return write;
	}
	
	public static byte[] mute(boolean open) {
		byte[] write;
		if(open){
			write = new byte[]{};
		}else{
			write = new byte[3];
			write[0] = (byte) 0xc3;
			write[1] = (byte) 0x07;
		}
		
		return write;
	}
	
	
	/**
	 * 设置轮胎信息，帧头 0x43
	 */
	public static byte[] tireAndEnergy(int type, int motor, int fanxiangji) {
		byte[] write;
		int offset = 0;
		write = new byte[4];
		// 67 is the 0x43 header. The following order (motor, then type, then fanxiangji) matches
		// the voltage, tire size and calibration order that ReceiveMessage.isTireSize reads back.
		offset = StackWriter.WriteUint8(write, offset, 67);
		//电压
		offset = StackWriter.WriteUint8(write, offset, motor);
		//轮胎类型
		offset = StackWriter.WriteUint8(write, offset, type);
		//灵敏度校准
		offset = StackWriter.WriteUint8(write, offset, fanxiangji);
		return write;
	}

	
}
