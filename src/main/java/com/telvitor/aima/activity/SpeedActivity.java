/*
 * Shows a live speed gauge with battery and motor temperature readouts, fed by raw frames that
 * arrive in receSrcData. ReceiveMessage parses each frame. When it yields detail data, a Data
 * object is posted to the handler, which converts the raw temperature and voltage through
 * SpeedAndTempertura and then updates the pointer, battery and temperature views. The pointer is a
 * RotateAnimation that starts from wherever the previous one had reached, tracked through
 * oldDegree, lastDegress and the animation start time. The back key and button, Bluetooth off,
 * disconnection and some voice broadcasts all close the screen through finishSpeedActivity with
 * distinct result codes, and a full wake lock is held between onResume and onPause.
 */
package com.telvitor.aima.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.aima.R;
import com.telvitor.aima.entity.Data;
import com.telvitor.aima.utils.Parameter;
import com.telvitor.aima.utils.ReceiveMessage;
import com.telvitor.aima.utils.SpeedAndTempertura;

import java.util.Arrays;

/**
 * 速度测量
 */
public class SpeedActivity extends BaseActivity {

	private String TAG = "SpeedActivity";
	private RotateAnimation animation;
	/**
	 * Target angle of the most recently started pointer animation; setPointer combines it with
	 * oldDegree to estimate where an interrupted animation had reached.
	 */
	private double lastDegress;// 最后的真是角度
	/**
	 * Set by setPointer before a replacement animation and cleared when an animation starts, so
	 * the onAnimationEnd of a superseded animation does not overwrite oldDegree.
	 */
	private boolean isStopAnimation = false;
	/**
	 * Wall-clock time the last pointer animation started; 0 means none has run yet, which
	 * setPointer treats as the first call and skips the catch-up calculation.
	 */
	private long mStartAnimationTime;
	private long mEndAnimationTime;
	/**
	 * Becomes true about one second after onResume; until then finishSpeedActivity ignores exit
	 * requests and onKeyDown returns false for every key.
	 */
	private boolean isNormal = false;
	/**
	 * Angle the pointer is taken to be at, used as the start angle of the next rotation.
	 */
	private double oldDegree = 0;

	private static final int DATA = 1;
	private static final int STATE_OFF = BluetoothAdapter.STATE_OFF; // 蓝牙开关状态
	private static final int STATE_ON = BluetoothAdapter.STATE_ON; // 蓝牙开关状态

	private Button mBackButton;
	private ImageView mPointerImageView;// 指针
	private ImageView mEnergyImageView;// 电池
	private TextView mEnergyTextView;// 电池电量语言文字
	private ImageView mTemperatureImageView;// 温度
	private TextView mTemperatureTextView;// 温度温度文字
	private PowerManager powerManager = null;
	private WakeLock wakeLock = null;

	@Override
	public void receSrcData(byte[] srcData) {
		Parameter.d(TAG, "speedActivity", srcData);
		String address = Parameter.getToShareStr(mContext, "address");
		ReceiveMessage receiveMessage = new ReceiveMessage(srcData, this,
				address, this);
		
		// Parsed values are packed into a Data object and posted to handler, so the view updates
		// happen in handleMessage rather than in this callback.
		if (receiveMessage.setDetailData()) {
			Data data = new Data();
			data.setmTemperature(receiveMessage.getTemperature());
			data.setmEnergy(receiveMessage.getMenergy());
			data.setmSpeed(receiveMessage.getSpeed());
			data.setmState(receiveMessage.getmState());
			Message msg = handler.obtainMessage(DATA, data);
			msg.sendToTarget();
		}
		// When voiceBroadcast reports true, the screen closes with result code 4, except for two
		// specific three-byte frames compared byte for byte.
		if (receiveMessage.voiceBroadcast(false, false)) {
			if(!Arrays.equals(srcData, new byte[]{(byte) 0xC3,0x01, 0x0C})&&!Arrays.equals(srcData, new byte[]{(byte) 0xC3,0x01, 0x0D})  )
			finishSpeedActivity(4);
		}
	}

	/**
	 * Created with the activity, so it runs on the main looper; DATA messages carry raw readings
	 * that are converted here before the three displays are updated.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA:
				Data data = (Data) msg.obj;
				int receSpeed = data.getmSpeed();
				int receTemperTurnAd = data.getmTemperature(); // 电机温度
				int receVoltage = data.getmEnergy();
				// 转化后的温度
				int temperTurnInteger = (int) SpeedAndTempertura
						.getTemperrature(receTemperTurnAd);
				// The raw energy reading becomes a voltage, then a percentage in steps of 10
				// through setVoltagePercent.
				double voltage = SpeedAndTempertura.getEnergy(receVoltage);
				int voltagePercent = setVoltagePercent(voltage);

				setSpeed(receSpeed);
				setEnergy(voltagePercent);
				setTemperature(temperTurnInteger);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置窗口全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 去除应用程序的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window flags and the no-title feature are applied before the content view, because
		// requestWindowFeature is rejected once content has been added.
		setContentView(R.layout.activity_speed);

		mBackButton = (Button) findViewById(R.id.backButton_speed);
		mPointerImageView = (ImageView) findViewById(R.id.pointer_speed);// 指针
		mEnergyImageView = (ImageView) findViewById(R.id.energy_speed);
		mEnergyTextView = (TextView) findViewById(R.id.energyText_speed);
		mTemperatureImageView = (ImageView) findViewById(R.id.tempterature_speed);
		mTemperatureTextView = (TextView) findViewById(R.id.tempteratureText_speed);
		// When Parameter.HEIGHT is below 1000, a smaller pointer drawable replaces the layout
		// default.
		if (Parameter.HEIGHT < 1000) {
			// 根据屏幕的大小，改变指针的ICON
			mPointerImageView.setImageResource(R.drawable.zhizhenios_800);
		}

		mBackButton.setOnClickListener(onClickListener);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock keeps the screen on while visible; acquire in onResume and release in onPause
		// must stay paired.
		wakeLock = this.powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.backButton_speed:
				finishSpeedActivity(3);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		// Landscape is forced again on each resume.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
        // isNormal is set one second later on a background thread and is never set back to false,
        // so only the first second after creation blocks exits.
        new Thread() {
			
			@Override
			public void run() {
				SystemClock.sleep(1000);
				isNormal = true;
			}
		}.start();
		super.onResume();
		wakeLock.acquire();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finishSpeedActivity(3);
			break;
		default:
			break;
		}
		
		// Before isNormal is set, keys skip the default handling, so early back presses are
		// ignored; afterwards the back key both calls finishSpeedActivity(3) and reaches super.
		if(isNormal){
			return super.onKeyDown(keyCode,event);
		}else{
			return false;
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}

	// 蓝牙开关工作状态
	@Override
	public void bluetoothState(int bluetoothState) {
		switch (bluetoothState) {
		case STATE_OFF:// 蓝牙已经断开
			Parameter.isBluetoothOpen = false;
			Log.e(TAG, "蓝牙关闭了");
			// Result code 5 tells the caller Bluetooth was switched off.
			finishSpeedActivity(5);
			break;
		case STATE_ON:// 蓝牙打开了
			Parameter.isBluetoothOpen = true;
			Log.e(TAG, "蓝牙打开了");
			break;

		default:
			break;
		}
	}

	@Override
	public void receStateData(int state) {
		switch (state) {
		case Parameter.DISCONNECTED:
			// Result code 2 tells the caller the connection dropped.
			finishSpeedActivity(2);
			break;

		default:
			break;
		}
	}

	/**
	 * 关闭速度界面
	 * 
	 * @param type
	 *            作为结果码返回，如 3退出 5蓝牙断开
	 */
	private void finishSpeedActivity(int type) {
		// Codes in use: 2 disconnect, 3 user exit, 4 voice broadcast, 5 Bluetooth off. Requests
		// made before isNormal is set are dropped, not deferred.
		if(isNormal){
			Intent intent = new Intent();
			setResult(type, intent);
			Parameter.isLandscape = false;
			finish();
		}

	}

	/**
	 * 设置电池余量显示
	 * 
	 * @param voltage
	 *            接收到电池电压的数值
	 */
	private int setVoltagePercent(double voltage) {
		int percent = 0;
		double shengyuDianliang = 0;
		double feidianDianya = 0;

		// Only the first two characters are kept, so "60V" becomes 60. A missing or empty value
		// falls back to "60V", and an unparsable one to 60.
		String comVoltage = Parameter.getToShareStr(this, "carVoltage");
		if (comVoltage == null || "".equals(comVoltage)) {
			comVoltage = "60V";
		}
		comVoltage = comVoltage.substring(0, 2);
		int carVol = 0;
		try {
			carVol = Integer.parseInt(comVoltage);
		} catch (Exception e) {
			e.printStackTrace();
			carVol = 60;
		}
		// Each nominal voltage picks a step size and a base voltage; unknown values use the 60 V
		// pair.
		switch (carVol) {
		case 48:
			shengyuDianliang = 0.75;
			feidianDianya = 42;
			break;
		case 60:
			shengyuDianliang = 0.75;
			feidianDianya = 52;
			break;
		case 72:
			shengyuDianliang = 1.125;
			feidianDianya = 63;
			break;
		case 84:
			shengyuDianliang = 1.25;
			feidianDianya = 74;
			break;

		default:
			shengyuDianliang = 0.75;
			feidianDianya = 52;
			break;
		}

		// 以馈电电压为基准，每一档间隔一个 shengyuDianliang，对应 10%
		if (voltage <= (feidianDianya - shengyuDianliang - shengyuDianliang)) {
			// Example for 60 V (base 52, step 0.75): 50.5 or below gives 0, up to 51.25 gives 10,
			// up to 52 gives 20, each further 0.75 adds 10, and anything above 57.25 gives 100.
			percent = 0;
		} else if (voltage <= (feidianDianya - shengyuDianliang)) {
			percent = 10;
		} else if (voltage <= feidianDianya) {
			percent = 20;
		} else if (voltage <= (feidianDianya + shengyuDianliang)) {
			percent = 30;
		} else if (voltage <= (feidianDianya + shengyuDianliang
				+ shengyuDianliang)) {
			percent = 40;
		} else if (voltage <= (feidianDianya + shengyuDianliang
				+ shengyuDianliang + shengyuDianliang)) {
			percent = 50;
		} else if (voltage <= (feidianDianya + shengyuDianliang + shengyuDianliang
				+ shengyuDianliang + shengyuDianliang)) {
			percent = 60;
		} else if (voltage <= (feidianDianya + shengyuDianliang + shengyuDianliang + 
				shengyuDianliang + shengyuDianliang + shengyuDianliang)) {
			percent = 70;
		} else if (voltage <= (feidianDianya + shengyuDianliang + shengyuDianliang
				+ shengyuDianliang + shengyuDianliang + shengyuDianliang + shengyuDianliang)) {
			percent = 80;
		} else if (voltage <=(feidianDianya + shengyuDianliang + shengyuDianliang
				+ shengyuDianliang + shengyuDianliang + shengyuDianliang+shengyuDianliang + shengyuDianliang)) {
			percent = 90;
		} else {
			percent = 100;
		}

		return percent;
	}

	/**
	 * 设置温度显示
	 * 
	 * @param mTemperTurn
	 */
	private void setTemperature(int mTemperTurn) {
		// 根据返回的温度状态来显示不同的温度字体颜色和温度图片
		if (mTemperTurn > -35 && mTemperTurn <= 0) {// 温度较低
			mTemperatureTextView.setTextColor(Color.RED);
			mTemperatureImageView.setImageResource(R.drawable.thermometer03);
		} else if (mTemperTurn > 0 && mTemperTurn <= 25) {// 温度较低
			mTemperatureTextView.setTextColor(Color.GREEN);
			mTemperatureImageView.setImageResource(R.drawable.thermometer02);
		} else if (mTemperTurn > 25 && mTemperTurn <= 40) {// 温度较高
			mTemperatureTextView.setTextColor(Color.GREEN);
			mTemperatureImageView.setImageResource(R.drawable.thermometer01);
		} else if (mTemperTurn > 40 && mTemperTurn <= 85) {// 温度较高
			mTemperatureTextView.setTextColor(Color.RED);
			mTemperatureImageView.setImageResource(R.drawable.thermometer04);
		}
		// Readings at or below -35 or above 85 still update the text, but the colour and
		// thermometer image stay as they were.
		mTemperatureTextView.setText(mTemperTurn + "°C");
	}

	/**
	 * 设置电池显示
	 * 
	 * @param voltagePercent
	 *            电池余量
	 */
	private void setEnergy(int voltagePercent) {
		// Clamping to 0–100 makes every value map to exactly one of the eleven battery drawables.
		if (voltagePercent > 100) {
			voltagePercent = 100;
		}
		if (voltagePercent < 0) {
			voltagePercent = 0;
		}

		if (voltagePercent < 10) {
			mEnergyImageView.setImageResource(R.drawable.energy2_0);
		} else if (voltagePercent < 20) {
			mEnergyImageView.setImageResource(R.drawable.energy2_10);
		} else if (voltagePercent < 30) {
			mEnergyImageView.setImageResource(R.drawable.energy2_20);
		} else if (voltagePercent < 40) {
			mEnergyImageView.setImageResource(R.drawable.energy2_30);
		} else if (voltagePercent < 50) {
			mEnergyImageView.setImageResource(R.drawable.energy2_40);
		} else if (voltagePercent < 60) {
			mEnergyImageView.setImageResource(R.drawable.energy2_50);
		} else if (voltagePercent < 70) {
			mEnergyImageView.setImageResource(R.drawable.energy2_60);
		} else if (voltagePercent < 80) {
			mEnergyImageView.setImageResource(R.drawable.energy2_70);
		} else if (voltagePercent < 90) {
			mEnergyImageView.setImageResource(R.drawable.energy2_80);
		} else if (voltagePercent < 100) {
			mEnergyImageView.setImageResource(R.drawable.energy2_90);
		} else {
			mEnergyImageView.setImageResource(R.drawable.energy2_100);
		}
		// 根据电量来决定其显示为什么颜色，大于%20为绿色，小于%20为红色
		if (voltagePercent < 20) {
			mEnergyTextView.setTextColor(Color.RED);
		} else {
			mEnergyTextView.setTextColor(Color.GREEN);
		}
		mEnergyTextView.setText(voltagePercent + "%");
	}

	/**
	 * 计算出指针的角度和设置指针的角度
	 * 
	 * @param receSpeed
	 *            车速状态
	 */
	private void setSpeed(int receSpeed) {
		Log.e(TAG, "接收到的速度：" + receSpeed);
		// 根据接受到的速度的值计算指针的角度旋转
		int angle = SpeedAndTempertura.speed2Angle(this, receSpeed);
		// A negative angle from speed2Angle means no update, so the pointer stays where it is.
		if (angle >= 0) {
			setPointer(angle, 915L);// 设置指针
		}
	}

	/**
	 * 设置指针移动
	 * 
	 * @param degree
	 *            移动到角度
	 * @param timeInMs
	 *            移动时间
	 */
	private void setPointer(double degree, final long timeInMs) {
		// Angles are clamped to the 0–210 sweep of the dial.
		if (degree < 0) {
			degree = 0;
		} else if (degree > 210) {
			degree = 210;
		}
		// 210为指针指到最大限度
		final double speed = degree;
		// All pointer state is read and written inside this runnable on the UI thread, where the
		// animation listener callbacks also run.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isStopAnimation = true;
				mEndAnimationTime = System.currentTimeMillis();
				if (mStartAnimationTime != 0) {// 非第一次执行
					// Example: rotating from 0 toward 100 over 915 ms and interrupted after 300
					// ms, oldDegree becomes 0 + 300 * (100 / 915), about 32.8, a linear estimate
					// of the position.
					if (mEndAnimationTime - mStartAnimationTime < timeInMs) { // 说明上次转动时间没到，此时不能直接赋值oldDegree，不然会出现瞬移的现象
						// 本次时间内转动的距离 = 当前时间与上次开始时间差值 * 每毫秒的距离;
						// 每毫秒的距离 = 所要转动的距离 / 规定延迟时间;
						oldDegree += ((mEndAnimationTime - mStartAnimationTime) * ((lastDegress - oldDegree) / timeInMs));
					} else {
						// The previous animation had its full duration, so the pointer is taken to
						// be at that target.
						oldDegree = lastDegress;
					}
				}
				lastDegress = speed;// 将本次目标角度赋值给lastDegress

				// Cancelling the old animation may fire its onAnimationEnd; isStopAnimation, set
				// above, keeps that callback from overwriting oldDegree.
				if (animation != null) {
					animation.cancel();
					animation = null;
				}

				// 后面的参数设置旋转的中心点为指针图片的中心
				animation = new RotateAnimation((float) oldDegree, (float) speed,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);

				animation.setDuration(timeInMs);// 设置动画的执行时间
				animation.setFillAfter(true);// 动画执行完后是否停留在执行完的状态
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				animation.setAnimationListener(new MyAnimationListener(
						(float) speed));
				// 开始动画
				mPointerImageView.startAnimation(animation);

				// The next call measures elapsed time from this point.
				mStartAnimationTime = System.currentTimeMillis();
			}
		});
	}

	/**
	 * 动画监听类
	 * 
	 */
	class MyAnimationListener implements Animation.AnimationListener {
		private float targetDegrees;

		public MyAnimationListener(float targetDegrees) {
			this.targetDegrees = targetDegrees;
		}

		/**
		 * isStopAnimation is cleared on start and set again by setPointer, so only an animation
		 * with no newer request after it stores its target into oldDegree.
		 */
		public void onAnimationEnd(Animation animation) {
			if (!isStopAnimation) {// 未被快速执行的动画停止掉,isStopAnimation不变，才给OldDegree赋值
				oldDegree = targetDegrees;
			}
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {
			isStopAnimation = false;
		}

	}

}
