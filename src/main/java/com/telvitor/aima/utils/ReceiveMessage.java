/*
 * Parses one frame received from the vehicle and turns it into field values, stored settings,
 * spoken announcements and fault records. The caller builds an instance around a single byte array
 * and then calls the parser that fits the frame: setDetailData for 9-byte 0xC4 frames, isTireSize
 * for 4-byte 0x43 frames, or voiceBroadcast for 3-byte 0xC3/0xC5 frames. The getters and
 * isStartAlarm only read the fields those parsers fill, so they return zeros or defaults until the
 * matching parser has accepted a frame. voiceBroadcast also passes fault codes on to
 * LocationUtils, or to BrokenHistoryUploadDao when there is no network.
 */
package com.telvitor.aima.utils;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.telvitor.aima.R;
import com.telvitor.aima.db.dao.BrokenHistoryDao;
import com.telvitor.aima.db.dao.BrokenHistoryUploadDao;
import com.telvitor.aima.stack.StackInteger;
import com.telvitor.aima.stack.StackReader;

import java.util.Arrays;

/**
 * 接受数据的解析
 */
public class ReceiveMessage {

	private final String TAG = "ReceiveMessage";
	/**
	 * The one frame that every parser reads; it is fixed at construction, so an instance handles
	 * exactly one frame, and its length (9, 4 or 3) decides which parser can accept it.
	 */
	private byte[] mReceiveData;

	/**
	 * Filled only by setDetailData or isTireSize; each stays 0 until one of them accepts a frame.
	 */
	private int mTireSize;
	private int mVoltage;
	private int mEnergy;
	private int mTemperature;
	private int mSpeed;
	private int mState;
	private int mCalibration;

	private Context mContext;

	/**
	 * The context serves resources, shared preferences, the DAOs and the network check; address
	 * and activity are used only when voiceBroadcast uploads fault codes.
	 */
	public ReceiveMessage(byte[] ReceiveData,Context context, String address, Activity activity) {
		this.mReceiveData = ReceiveData;
		this.mContext = context;
		this.activity = activity;
		this.address = address;
	}

	/**
	 * Only 48, 60, 72 and 84 pass through; any other value, including 0 before isTireSize has run,
	 * reads as 60.
	 */
	public int getmVoltage() {

		if (mVoltage == 48 || mVoltage == 60 || mVoltage == 72 || mVoltage == 84) {
			return mVoltage;
		}
		return 60;
	}

	/**
	 * Only 16 or 10 pass through; every other value reads as 16, including the 14 that isTireSize
	 * stores when the frame carries 0.
	 */
	public int getmTireSize() {
		if (mTireSize == 16 || mTireSize == 10) {
			return mTireSize;
		}
		return 16;
	}

	public int getMenergy() {
		return mEnergy;
	}

	public int getTemperature() {
		return mTemperature;

	}

	public int getSpeed() {

		return mSpeed;
	}

	//0x5F 锁车    0x0F 启动
	public int getmState() {
		return mState;
	} 
	//灵敏度校准
	public int getmCalibration() {
		return mCalibration;
	}

	/**
	 * 获取详细数据，共 9 个字节
	 */
	public boolean setDetailData() {

		// Layout is a 1-byte header, three 2-byte big-endian values and a 1-byte state, which is 8
		// bytes, so the ninth byte is never read.
		if (mReceiveData.length != 9) {
			Log.e(TAG, "");
			return false;
		}
		// The cursor starts at offset 0, and each read gets both its value and the cursor itself,
		// so the reads below must stay in frame order.
		StackInteger integer = new StackInteger(0);
		// 获取帧头
		byte head = (byte) StackReader.ReadUint8(mReceiveData, integer.getValue(), integer);
		// Both sides are compared as signed bytes, so a read value of 196 cast to byte matches
		// (byte) 0xC4.
		if (head != (byte) 0xC4) {
			Log.e(TAG, head + "");
			return false;
		}

		// The fields change only after the header check passes; a rejected frame leaves earlier
		// values in place.
		mEnergy = StackReader.ReadBig2Uint16(mReceiveData, integer.getValue(), integer);
		mTemperature = StackReader.ReadBig2Uint16(mReceiveData, integer.getValue(), integer);
		mSpeed = StackReader.ReadBig2Uint16(mReceiveData, integer.getValue(), integer);
		mState = StackReader.ReadUint8(mReceiveData, integer.getValue(), integer);
		return true;
	}

	/**
	 * 获取轮胎规格
	 */
	public boolean isTireSize() {
		// Four one-byte fields in order: header, voltage, tire size, calibration. This is the same
		// layout SendMessage.tireAndEnergy writes.
		if (mReceiveData.length != 4) {
			return false;
		}
		StackInteger integer = new StackInteger(0);
		// 获取帧头
		long head = StackReader.ReadUint8ForLong(mReceiveData, integer.getValue(), integer);
		// The header is read as a long and must equal 0x43 (67).
		if (head != 0x43) {
			Log.e(TAG, "不是轮胎信息");
			Log.e(TAG, "head:" + head);
			Log.e(TAG, "");
			return false;
		}

		mVoltage = StackReader.ReadUint8(mReceiveData, integer.getValue(), integer);

		mTireSize = StackReader.ReadUint8(mReceiveData, integer.getValue(), integer);
		mCalibration = StackReader.ReadUint8(mReceiveData, integer.getValue(), integer);
		// A zero byte is treated as unset and replaced: tire size becomes 14, voltage 48 and
		// calibration 11.
		if (mTireSize == 0) {
			mTireSize = 14;
		}
		if (mVoltage == 0) {
			mVoltage = 48;
		}
		if (mCalibration == 0) {
			// 默认
			mCalibration = 11;
		}
		// The order of the two clamps matters: 35 first becomes 40 and is then left alone by the
		// second rule, whereas the reverse order would give 30. Net effect: 1–20 stay as they are,
		// 21–29 become 30 and 31 or more become 40.
		if(mCalibration > 30&&mCalibration!=40){
			mCalibration = 40;
		}
		if(mCalibration > 20&&mCalibration!=30&&mCalibration<40){
			mCalibration = 30;
		}
		// Written on every accepted frame. For example, tire 16 is stored as "16" followed by the
		// cun string, voltage 48 as "48V", and calibration as an int.
		Parameter.savaToSharedStr(mContext, "tire",
				mTireSize + mContext.getResources().getString(R.string.cun));
		Parameter.savaToSharedStr(mContext, "carVoltage", mVoltage + "V");
		Parameter.savaToSharedInt(mContext, "calibrationseekBar", mCalibration);
		return true;
	}

	/**
	 * 清空历史帧
	 */
	public boolean isClear() {
		if (mReceiveData.length != 3) {
			return false;
		}
		byte[] type = new byte[] {  };
		if (Arrays.equals(mReceiveData, type)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断验证车辆成功
	 */
	public boolean isVerify() {
		if (mReceiveData.length == 3 && Arrays.equals(mReceiveData,new byte[] { })) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * 判断验证车辆失败
	 */
	public boolean isNoVerify() {
		if (mReceiveData.length == 3 && Arrays.equals(mReceiveData,new byte[] { })) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * 车辆绑定成功
	 */
	public boolean isLearn() {
		if (mReceiveData.length != 3) {
			return false;
		}
		byte[] type = new byte[] { };
		if (Arrays.equals(mReceiveData, type)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 车辆已经绑定
	 */
	public boolean isLearned() {
		if (mReceiveData.length != 3) {
			return false;
		}
		byte[] type = new byte[] {  };
		if (Arrays.equals(mReceiveData, type)) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * Passed on only to LocationUtils when fault codes are uploaded.
	 */
	private Activity activity;
	private String address;

	/**
	 * Set only when announcements are enabled; while it is null, every branch below stays silent.
	 */
	private MusicPlayer musicPlayer = null;
	
	/**
	 * Created only when isSaveDb is true. While it is null, nothing is logged and causeCode stays
	 * empty, so nothing is uploaded either.
	 */
	private BrokenHistoryDao historyDao = null;
	
	/**
	 * 启动防盗
	 */
	public boolean isStartAlarm() {
		// Depends on mState from the last accepted setDetailData frame; before that mState is 0,
		// so this returns false.
		return mState == 0x0F;
	}

	/**
	 * 锁车
	 */
	public boolean isLock() {
		if (mReceiveData.length != 3) {
			return false;
		}
		byte[] type = new byte[] { };
		if (Arrays.equals(mReceiveData, type)) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * 解锁
	 */
	public boolean isUnlock() {
		if (mReceiveData.length != 3) {
			return false;
		}
		byte[] type = new byte[] { };
		if (Arrays.equals(mReceiveData, type)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 发动车辆成功
	 */
	public boolean isStart() {
		if (mReceiveData.length != 3) {
			return false;
		}
		byte[] type = new byte[] { };
		if (Arrays.equals(mReceiveData, type)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 关闭防盗
	 */
	public boolean isStopAlarm() {
		if (mReceiveData.length != 3) {
			return false;
		}
		byte[] type = new byte[] {};
		if (Arrays.equals(mReceiveData, type)) {
			return true;
		} else {
			return false;
		}
	}

	/** 故障代码，多个原因以逗号分隔，上传服务器
	 *  2 制动器故障<br>
		3 车速传感器故障<br>
		4 数据综合故障<br>
		5 控制器故障<br>
		6 欠压保护<br>
		7 电机电缆<br>
		8 蓄电池<br>
		9 关闭电源<br>
		10 转把故障
		 */
	public boolean voiceBroadcast(boolean setting, boolean isSaveDb) {
		// Returns false for any frame that is not 3 bytes, for unknown headers, and for a 0xC5
		// frame with no recognised fault.
		if (mReceiveData.length != 3) {
			return false;
		}
		if(isSaveDb){
			historyDao = new BrokenHistoryDao(mContext);
		}
		// Only the exact stored string "false" overrides the caller; any other value, or no value
		// at all, keeps setting as passed.
		String speakTips = Parameter.getToShareStr(mContext, "speakTips");
		if("false".equals(speakTips)){
			setting=false;
		}
		
		// Stops any player this instance still holds before a new one may be taken.
		if (musicPlayer != null) {
			musicPlayer.stop();
			musicPlayer = null;
		}
		// Collects comma-separated fault codes. The 0xC3 branches exclude each other, so they add
		// at most one code; the 0xC5 branch can add several.
		String causeCode = "";
		if(setting){
			musicPlayer = MusicPlayer.getInstance(mContext);
		}
		long timeStamp = System.currentTimeMillis();
		// 当前时间
		String date = DateAndTimeFormat.milliseconds2Time(timeStamp, "yyyy-MM-dd HH:mm:ss");

		// Each 0xC3 0x01 frame is matched as a whole. The pattern is the same throughout: play at
		// once if the player is idle, otherwise queue the clip as the second music. Frames 0x01
		// and 0x0B are logged but add no cause code.
		if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x01 })) {
			if(historyDao != null){
				historyDao.addData(mContext.getResources().getString(R.string.start_app), date);
			}
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.start_app);
				}else{
					musicPlayer.setSecondMusic(R.raw.start_app);
				}
					
			}
		} else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x02 })) {//8
			// ACS system start
			if(historyDao != null){
				historyDao.addData(mContext.getResources().getString(R.string.start_ACS_system), date);
				if(causeCode.length()==0){
					causeCode = "8";
				}else{
					causeCode += ","+8;
				}
			}
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.start_acs_system);
				}else{
					musicPlayer.setSecondMusic(R.raw.start_acs_system);
				}
			}
		} else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x03 })) {//8
			// Battery low
			if(historyDao != null){
				historyDao.addData(mContext.getResources().getString(R.string.battery_low), date);
				// 故障原因代码
				if(causeCode.length()==0){
					causeCode = "8";
				}else{
					causeCode += ","+8;
				}
			}
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.battery_low);
				}else{
					musicPlayer.setSecondMusic(R.raw.battery_low);
				}
			}
		} else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x04 })) {//6
			// Electricize
			if(historyDao != null){
				historyDao.addData(mContext.getResources().getString(R.string.electricize), date);
				// 故障原因代码
				if(causeCode.length()==0){
					causeCode = "6";
				}else{
					causeCode += ","+6;
				}
			}
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.electricize);
				}else{
					musicPlayer.setSecondMusic(R.raw.electricize);
				}
			}
		} else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x05 })) {
			// Brake broken
			if(historyDao != null){
				historyDao.addData(mContext.getResources().getString(R.string.brake_broken), date);
				// 故障原因代码
				if(causeCode.length()==0){
					causeCode = "2";
				}else{
					causeCode += ","+2;
				}
			}
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.brake_broken);
				}else{
					musicPlayer.setSecondMusic(R.raw.brake_broken);
				}
			}
		} else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x06 })) {
			// Speed broken
			if(historyDao != null){
				historyDao.addData(mContext.getResources().getString(R.string.speed_broken), date);
				// 故障原因代码
				if(causeCode.length()==0){
					causeCode = "3";
				}else{
					causeCode += ","+3;
				}
			}
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.speed_broken);
				}else{
					musicPlayer.setSecondMusic(R.raw.speed_broken);
				}
			}
		} else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x08 })) {
			// Motor broken 7
			if(historyDao != null){
				historyDao.addData(mContext.getResources().getString(R.string.motor_broken), date);
				// 故障原因代码
				if(causeCode.length()==0){
					causeCode = "7";
				}else{
					causeCode += ","+7;
				}
			}
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.motor_broken);
				}else{
					musicPlayer.setSecondMusic(R.raw.motor_broken);
				}
			}
		} else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x09 })) {
			// Comprehensive broken 4
			if(historyDao != null){
				historyDao.addData(mContext.getResources().getString(R.string.comprehensive_broken), date);
				// 故障原因代码
				if(causeCode.length()==0){
					causeCode = "4";
				}else{
					causeCode += ","+4;
				}
			}
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.comprehensive_broken);
				}else{
					musicPlayer.setSecondMusic(R.raw.comprehensive_broken);
				}
			}
		} else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x0A })) {//9
			// Shut down
			if(historyDao != null){
				historyDao.addData(mContext.getResources().getString(R.string.shut_down), date);
				// 故障原因代码
				if(causeCode.length()==0){
					causeCode = "9";
				}else{
					causeCode += ","+9;
				}
			}
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.shut_down);
				}else{
					musicPlayer.setSecondMusic(R.raw.shut_down);
				}
			}
		}else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x0B })) {
			// Open power
			if(historyDao != null){
				historyDao.addData(mContext.getResources().getString(R.string.open_power), date);
			}
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.open_power);
				}else{
					musicPlayer.setSecondMusic(R.raw.open_power);
				}
			}
		}else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x0C })) {
			// Over far
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.over_far);
				}
			}
			
			
			
		}else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x0D })) {
			// Unlock
			if(musicPlayer != null){
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.unlock_speke);
				}
			}
			
			
		}else if (Arrays.equals(mReceiveData, new byte[] { (byte) 0xC3, 0x01, 0x0E })) {
			// Control broken  5
			if(historyDao != null){
				historyDao.addData(mContext.getResources().getString(R.string.control_broken)
						+ mContext.getResources().getString(R.string.delay), date);
				// 故障原因代码
				if(causeCode.length()==0){
					causeCode = "5";
				}else{
					causeCode += ","+5;
				}
			}
			// setSecondPlay(false) holds back queued clips. After 5000 ms the thread turns them
			// back on and plays the delay clip, but only if the player is idle by then.
			if(musicPlayer != null){
				//当前没有声音再播
				if(musicPlayer.isEnd()){
					musicPlayer.play(R.raw.control_broken);
					//当前动作播报未完成 第二动作不播报
					musicPlayer.setSecondPlay(false);
					new Thread(){
						@Override
						public void run() {
							SystemClock.sleep(5000);//5s
							musicPlayer.setSecondPlay(true);
							if(musicPlayer.isEnd()){
								musicPlayer.play(R.raw.delay);
							}
						}
					}.start();
				}else{
					musicPlayer.setSecondMusic(R.raw.control_broken);
					//当前动作播报未完成 第二动作不播报
					musicPlayer.setSecondPlay(false);
					new Thread(){
						@Override
						public void run() {
							SystemClock.sleep(5000);//5s
							musicPlayer.setSecondPlay(true);
							if(musicPlayer.isEnd()){
								musicPlayer.play(R.raw.delay);
							}
						}
					}.start();
				}
			}
		}else{//蓝牙透传 C5
			// Any header other than 197 (0xC5) ends here with false. That includes 0xC3 0x01
			// values with no branch of their own, such as 0x07.
			StackInteger integer = new StackInteger(0);
			int head = StackReader.ReadUint8(mReceiveData, integer.getValue(), integer);
			if(head!=197){
				return false;
			}
			boolean flag = false;
			// Bits 0x01, 0x08, 0x10, 0x20 and 0x40 map to codes 7, 6, 5, 10 and 7, checked
			// separately in that order. For example, s1 = 0x09 gives causeCode "7,6": the first
			// clip plays and the second is queued.
			int s1 =  StackReader.ReadUint8(mReceiveData, integer.getValue(), integer);
			int dianji_broken = s1&0x01;
			int low_protect = s1&0x08;
			int control_broken_2 = s1&0x010;
			int zhuanba_broken = s1&0x20;
			int huoer_broken = s1&0x40;
			
			if(dianji_broken==1){
				flag=true;
				//"电机故障"  7
				if(musicPlayer != null){
					if(musicPlayer.isEnd()){
						musicPlayer.play(R.raw.dianji);
					}else{
						musicPlayer.setSecondMusic(R.raw.dianji);
					}
				}
				if(historyDao != null){
					historyDao.addData(mContext.getResources().getString(R.string.dianji), date);
					// 故障原因代码
					if(causeCode.length()==0){
						causeCode = "7";
					}else{
						causeCode += ","+7;
					}
				}
			}
			if(low_protect==8){
				flag=true;
				//欠压保护 6
				if(musicPlayer != null){
					if(musicPlayer.isEnd()){
						musicPlayer.play(R.raw.low_protect);
					}else{
						musicPlayer.setSecondMusic(R.raw.low_protect);
					}
				}
				if(historyDao != null){
					historyDao.addData(mContext.getResources().getString(R.string.low_protect), date);
					// 故障原因代码
					if(causeCode.length()==0){
						causeCode = "6";
					}else{
						causeCode += ","+6;
					}
				}
			}
			if(control_broken_2==16){//'控制故障
				flag=true;
				//播报 5
				if(musicPlayer != null){
					if(musicPlayer.isEnd()){
						musicPlayer.play(R.raw.control_broken_2);
					}else{
						musicPlayer.setSecondMusic(R.raw.control_broken_2);
					}
				}
				if(historyDao != null){
					historyDao.addData(mContext.getResources().getString(R.string.control_broken_2), date);
					// 故障原因代码
					if(causeCode.length()==0){
						causeCode = "5";
					}else{
						causeCode += ","+5;
					}
				}
			}
			if(zhuanba_broken==32){//转把故障
				flag=true;
				//10
				if(musicPlayer != null){
					if(musicPlayer.isEnd()){
						musicPlayer.play(R.raw.zhuanba_broken);
					}else{
						musicPlayer.setSecondMusic(R.raw.zhuanba_broken);
					}
				}
				if(historyDao != null){
					historyDao.addData(mContext.getResources().getString(R.string.zhuanba_broken), date);
					// 故障原因代码
					if(causeCode.length()==0){
						causeCode = "10";
					}else{
						causeCode += ","+10;
					}
				}
			}
			if(huoer_broken==64){//霍尔故障 7
				flag=true;
				if(musicPlayer != null){
					if(musicPlayer.isEnd()){
						musicPlayer.play(R.raw.huoer_broken);
					}else{
						musicPlayer.setSecondMusic(R.raw.huoer_broken);
					}
				}
				if(historyDao != null){
					historyDao.addData(mContext.getResources().getString(R.string.huoer_broken), date);
					// 故障原因代码
					if(causeCode.length()==0){
						causeCode = "7";
					}else{
						causeCode += ","+7;
					}
				}
			}
			// The third byte is compared as a whole value, so 0x20 counts as a brake fault only
			// when no other bit is set.
			int s2 =  StackReader.ReadUint8(mReceiveData, integer.getValue(), integer);
			if(s2==32){// 刹车故障
				flag=true;
				if(musicPlayer != null){
					if(musicPlayer.isEnd()){
						musicPlayer.play(R.raw.brake_broken_2);
					}else{
						musicPlayer.setSecondMusic(R.raw.brake_broken_2);
					}
				}
				if(historyDao != null){
					historyDao.addData(mContext.getResources().getString(R.string.break_broken), date);
					// 故障原因代码
					if(causeCode.length()==0){
						causeCode = "2";
					}else{
						causeCode += ","+2;
					}
				}
			}
			// Reached when no bit of s1 matched and s2 is not 32; nothing is uploaded.
			if(!flag){
				return false;
			}
		}

		// 上传故障信息
		if (!TextUtils.isEmpty(causeCode)&&!TextUtils.isEmpty(address)) {
			if(Check.checkNetwork(mContext)){
				LocationUtils locationUtils = new LocationUtils(causeCode, address, activity);
				locationUtils.initLocationManagerProxy();
			}else{// 无网络时保存，待上传
				BrokenHistoryUploadDao brokenHistoryUploadDao = new BrokenHistoryUploadDao(mContext);
				String time = DateUtil.getCurrentDate("");
				brokenHistoryUploadDao.addData(causeCode, address, time);
			}
			
		}
		// Reached for every matched 0xC3 frame and for each 0xC5 frame with at least one fault.
		return true;

	}

}
