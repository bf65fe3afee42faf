/*
 * Runs the app's main screen: a radio-button bar switches among five fragments, and the activity
 * binds to BluetoothService to connect to a device, receive its data and send it commands. Each
 * incoming packet is parsed on its own thread through ReceiveMessage, and the results are
 * forwarded to fragments, start or stop an alarm, or switch tabs through a Handler on the UI
 * thread. Connection state lives in static Parameter flags that the quit dialog, the reconnect
 * logic and the service callbacks all read and write. Three timers run: a repeating alarm, a
 * repeating auto-reconnect and a one-shot 5 s no-data watchdog. Fragment commands come back
 * through sendMessage, which tells them apart by byte length.
 */
package com.telvitor.aima.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telvitor.aima.R;
import com.telvitor.aima.app.MyApp;
import com.telvitor.aima.interfaces.OnFragmentListener;
import com.telvitor.aima.interfaces.OnMainListener;
import com.telvitor.aima.service.BluetoothService;
import com.telvitor.aima.utils.MusicPlayer;
import com.telvitor.aima.utils.Parameter;
import com.telvitor.aima.utils.ReceiveMessage;
import com.telvitor.aima.utils.SendMessage;
import com.telvitor.aima.utils.VibratorUtil;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 程序的主活动
 */

public class MainActivity extends BaseActivity implements OnFragmentListener {
	/** 打印在logcat */
	private String TAG = "MainActivity";
	/** 是否绑定服务 */
	private boolean isBind = false;
	/** 按钮是否是点击(防止重复点击) */
	private boolean isClick = false;
	/** 是否已跳转到退出界面 */
	private boolean isJumpQuit = false;
	/** 退出界面 */
	private RadioButton mQuitButton;
	/** 设置界面 */
	private RadioButton mSettingButton;
	/** 关于我们界面 */
	private RadioButton mAboutUsButton;
	/** 断线提示界面 */
	private RadioButton mBrokenTipsButton;
	/** 操作界面 */
	private RadioButton mMainButton;
	/** 请求码和消息类型 */
	private final int REQUEST_ENABLE_BT = 1;
	/**
	 * NOT_CONNECTED is both the request code for SpeedActivity and a Handler message type, and
	 * NOT_CONNECTED and BROKEN_TIPS are also compared against SpeedActivity's result codes.
	 */
	private final int NOT_CONNECTED = 2;
	private final int MAIN = 3;
	private final int BROKEN_TIPS = 4;
	private final int ERROR_CODE = 5;
	/** 按钮 */
	private RadioButton[] radioButtons;
	/** fragment数组 */
	private Fragment fragments[] = { new QuitFragment(), new SettingFragment(),
			new AboutFragment(), new BrokenTipsFragment(), new MainFragment() };
	/** 当前fragment */
	private int currentFragment = 0;
	/** 按钮组 */
	private RadioGroup mFragmentRadioGroup;
	/** 蓝牙服务 */
	public static BluetoothService mBluetoothService;
	/** 闹钟 */
	private Timer mAlarmTimer;
	/** 蓝牙断线后自动查找连接的定时器 */
	private Timer mAutoTimer;
	/** 数据超过5s没有发来，断线的定时器 */
	private Timer mDisConnectedTimer;
	/** 是从那个fragment过来的 */
	private int from;
	/** 蓝牙关闭和蓝牙打开 */
	private static final int STATE_OFF = BluetoothAdapter.STATE_OFF;
	/**
	 * These mirror the BluetoothAdapter constants so bluetoothState can use them as switch cases.
	 */
	private static final int STATE_ON = BluetoothAdapter.STATE_ON;
	/** 音乐播放器 */
	private MusicPlayer musicPlayer;

	/**
	 * The checked-change listener ignores the quit button, so quitting is started here, on every
	 * tap, even when the button is already checked.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.quitButton:
				quit();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Button ids map to fragment indexes 4 main, 3 broken tips, 2 about, 1 settings.
	 * changeFragment runs before currentFragment is updated because it needs the old index to
	 * hide. from remembers the last non-quit tab so quit's cancel button can return to it.
	 */
	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.mainButton:
				changeFragment(currentFragment, 4);
				from = 4;
				currentFragment = 4;
				break;
			case R.id.brokenTipsButton:
				changeFragment(currentFragment, 3);
				from = 3;
				currentFragment = 3;
				break;
			case R.id.aboutUsButton:
				changeFragment(currentFragment, 2);
				from = 2;
				currentFragment = 2;
				break;
			case R.id.settingButton:
				changeFragment(currentFragment, 1);
				// The settings fragment is told to refresh each time it is shown.
				sendMessage2Fragment(1, "refresh");
				from = 1;
				currentFragment = 1;
				break;
			case R.id.quitButton:
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		Intent gattServiceIntent = new Intent(this, BluetoothService.class);
		// Binding completes asynchronously, so mBluetoothService stays null until
		// onServiceConnected runs; that is why later code checks it for null.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		getDisplayMetris();
		// The views are built only when a Bluetooth adapter exists; without one initView never
		// runs and radioButtons stays null.
		openBluetooth();
	}

	@Override
	protected void onDestroy() {
		if (musicPlayer != null) {
			musicPlayer.stop();
			musicPlayer = null;
		}
		if (mAlarmTimer != null) {
			mAlarmTimer.cancel();
			mAlarmTimer = null;
		}
		if (mAutoTimer != null) {
			mAutoTimer.cancel();
			mAutoTimer = null;
		}
		stopDisConnectedTimer();
		if (isBind) {
			unbindService(mServiceConnection);
			isBind = false;
		}
		super.onDestroy();
		// The process is killed after teardown, which also ends every thread and timer the
		// activity started.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 1. 打开蓝牙
	 */
	private void openBluetooth() {
		if (MyApp.getBluetoothAdapter() == null) {
			Parameter.isBluetoothOpen = false;
			showToast(R.string.bluetooth_is_not_available);
		} else {
			// 蓝牙未打开时请求打开
			if (!MyApp.getBluetoothAdapter().isEnabled()) {
				Parameter.isBluetoothOpen = false;
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The user's answer arrives in onActivityResult under REQUEST_ENABLE_BT; initView
				// below runs without waiting for it.
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				Parameter.isBluetoothOpen = true;
			}
			initView();
		}
	}

	/**
	 * 2. 处理打开蓝牙和速度界面的返回结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code NOT_CONNECTED (2) belongs to SpeedActivity, launched by the "landscape"
		// command. Result code 2 or 5 returns to the quit tab, and 4 selects broken tips.
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == RESULT_OK) {
				Parameter.isBluetoothOpen = true;
			} else {
				Parameter.isBluetoothOpen = false;
				showToast(R.string.bluetooth_is_close);
			}
			break;
		case NOT_CONNECTED:
			switch (resultCode) {
			case NOT_CONNECTED:
			case 5:
				// Checking the quit button triggers no fragment change in the listener, so the
				// switch to fragment 0 is done explicitly.
				changeRadioButton(R.id.quitButton);
				changeFragment(currentFragment, 0);
				currentFragment = 0;
				from = 0;
				break;
			case BROKEN_TIPS:
				// Checking this button fires onCheckedChanged, which switches the fragment and
				// updates from and currentFragment itself.
				changeRadioButton(R.id.brokenTipsButton);
				break;

			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 3. 初始化界面
	 */
	private void initView() {
		// All five fragments are added and hidden in one transaction, then fragment 0 is shown, so
		// the app starts on the quit screen with currentFragment 0.
		FragmentTransaction mTransaction = getFragmentManager()
				.beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			mTransaction.add(R.id.realtabcontent, fragments[i]);
			mTransaction.hide(fragments[i]);
		}
		mTransaction.show(fragments[0]);
		mTransaction.commitAllowingStateLoss();
		mFragmentRadioGroup = (RadioGroup) findViewById(R.id.fragmentButton);
		mFragmentRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
		mQuitButton = (RadioButton) findViewById(R.id.quitButton);
		mSettingButton = (RadioButton) findViewById(R.id.settingButton);
		mAboutUsButton = (RadioButton) findViewById(R.id.aboutUsButton);
		mBrokenTipsButton = (RadioButton) findViewById(R.id.brokenTipsButton);
		mMainButton = (RadioButton) findViewById(R.id.mainButton);
		radioButtons = new RadioButton[] { mQuitButton, mSettingButton,
				mAboutUsButton, mBrokenTipsButton, mMainButton };
		// Checking the quit button fires the listener, whose quit case does nothing;
		// currentFragment is already 0.
		mQuitButton.setChecked(true);
		mQuitButton.setOnClickListener(onClickListener);
	}

	/**
	 * 4. 退出界面
	 */
	private void quit() {
		// isClick blocks a second dialog while one is open; both dialog buttons and the
		// no-connection branch reset it.
		if (isClick) {
			return;
		}
		isClick = true;
		// A confirmation is asked only while connected or auto-reconnecting, and the message names
		// whichever applies.
		if (Parameter.isConnected || Parameter.isAutoConnected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getResources().getString(R.string.tips));
			if (Parameter.isConnected) {
				builder.setMessage(getResources().getString(
						R.string.not_connected));
			} else {
				builder.setMessage(getResources().getString(
						R.string.cancel_auto_connected));
			}
			builder.setPositiveButton(
					getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							isClick = false;
							if (mBluetoothService != null) {
								// These flags are set before disconnecting so the resulting
								// DISCONNECTED handling in receStateData sees a user-initiated
								// disconnect and does not start auto-reconnect.
								Parameter.isInitiativeNotConnected = true;
								Parameter.isAutoConnected = false;
								Parameter.isClickConnect = false;
								Parameter.isBackgroundRun = true;
								sendMessage2Fragment(0, "2");
								// The two disconnect calls, 300 ms apart, run on a worker thread
								// so the sleep does not block the UI.
								new Thread() {

									@Override
									public void run() {
										mBluetoothService.disconnect();
										try {
											Thread.sleep(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										mBluetoothService.disconnect();
									}

								}.start();
							}
							Parameter.isAutoConnected = false;
							Parameter.isConnected = false;
							// With the saved address cleared, AutoConnectTimerTask cancels its
							// timer the next time it runs.
							Parameter.savaToSharedStr(MainActivity.this,
									"address", "");
							Parameter.savaToSharedStr(MainActivity.this,
									"password", "");
							changeFragment(currentFragment, 0);
							currentFragment = 0;
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							isClick = false;
							// Re-checking the tab shown before quit was pressed fires
							// onCheckedChanged, which switches back; with from at 0 no button is
							// changed.
							switch (from) {
							case 1:
								changeRadioButton(R.id.settingButton);
								break;
							case 2:
								changeRadioButton(R.id.aboutUsButton);
								break;
							case 3:
								changeRadioButton(R.id.brokenTipsButton);
								break;
							case 4:
								changeRadioButton(R.id.mainButton);
								break;
							}
						}
					});
			builder.show();
		} else {
			isClick = false;
			changeFragment(currentFragment, 0);
			currentFragment = 0;
		}
	}

	/**
	 * Checks the matching button and unchecks the rest. It needs initView to have run, since
	 * radioButtons is set there.
	 */
	public void changeRadioButton(int buttonId) {
		for (int i = 0; i < radioButtons.length; i++) {
			if (buttonId == radioButtons[i].getId()) {
				radioButtons[i].setChecked(true);
			} else {
				radioButtons[i].setChecked(false);
			}
		}
	}

	/**
	 * 切换fragment界面,隐藏当前,显示目标 from : 当前 to : 目标
	 */
	public void changeFragment(int from, int to) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		if (from != to) {
			if (!fragments[to].isAdded()) {
				transaction.add(R.id.realtabcontent, fragments[to]);
				if (from == 0) {
					transaction.remove(fragments[0]);
				} else {
					transaction.hide(fragments[from]);
				}
				// isAdded reflects committed state, so this loop hides fragments already attached;
				// the target queued by add() above is made visible by the show() that follows.
				for (int i = 0; i < fragments.length; i++) {
					if (fragments[i].isAdded()) {
						transaction.hide(fragments[i]);
					}
				}
				transaction.show(fragments[to]);
				transaction.commitAllowingStateLoss();
			} else {
				for (int i = 0; i < fragments.length; i++) {
					if (fragments[i].isAdded()) {
						transaction.hide(fragments[i]);
					}
				}
				if (from == 0) {
					transaction.remove(fragments[0]);
				} else {
					transaction.hide(fragments[from]);
				}
				transaction.show(fragments[to]);
				transaction.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirm dialog; confirming calls onDestroy directly, which tears everything
		// down and kills the process.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.tips));
			builder.setMessage(getResources().getString(R.string.is_exit));
			builder.setPositiveButton(
					getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onDestroy();
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.cancel), null);
			builder.show();
			// The dialog decides: the key is not handed on to the default back handling.
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 开始断线定时
	 */
	private synchronized void startDisConnectedTimer() {
		// Each call replaces any pending timer, so the 5000 ms countdown restarts on every packet
		// in operation mode and fires only after 5 s without data.
		if (mDisConnectedTimer != null) {
			mDisConnectedTimer.cancel();
			mDisConnectedTimer = null;
		}
		mDisConnectedTimer = new Timer();
		mDisConnectedTimer.schedule(new DisConnectedTimerTask(), 5000);
	}

	/**
	 * 停止断线定时
	 */
	private synchronized void stopDisConnectedTimer() {
		if (mDisConnectedTimer != null) {
			mDisConnectedTimer.cancel();
			mDisConnectedTimer = null;
		}
	}

	/**
	 * 断线定时任务
	 */
	class DisConnectedTimerTask extends TimerTask {

		@Override
		public void run() {
			// Disconnects only when the service is bound and the adapter is on.
			if (mBluetoothService != null
					&& MyApp.getBluetoothAdapter().isEnabled()) {
				Log.e(TAG, "超过五秒断线");
				mBluetoothService.disconnect();
			}
		}
	}

	/**
	 * 自动连接
	 */
	class AutoConnectTimerTask extends TimerTask {

		@Override
		public void run() {
			// The saved address is re-read on every tick; a null or empty value cancels the timer.
			final String address = Parameter.getToShareStr(MyApp.getmContext(),
					"address");
			if (address != null && !"".equals(address)) {
				if (mBluetoothService != null
						&& MyApp.getBluetoothAdapter().isEnabled()) {
					// Setting isAutoConnected on each tick makes quit() show the
					// cancel-auto-connect message.
					Parameter.isAutoConnected = true;
					// A connected service ends the retries; a missing saved address ends them
					// as well.
					if (mBluetoothService.getConnectedState() == BluetoothProfile.STATE_CONNECTED) {
						if (mAutoTimer != null) {
							mAutoTimer.cancel();
							mAutoTimer = null;
						}
					} else {
						// Each tick that finds the service not connected starts a new thread to
						// connect to the saved address.
						new Thread() {

							@Override
							public void run() {
								mBluetoothService.connect(address);
							}

						}.start();
					}
				}
			} else {
				if (mAutoTimer != null) {
					mAutoTimer.cancel();
					mAutoTimer = null;
				}
			}
		}
	}

	/**
	 * 数据处理
	 */
	@Override
	public void receSrcData(final byte[] srcData) {
		// Each packet is handled on its own thread; tab changes go through the Handler.
		new Thread() {
			@Override
			public void run() {
				// isOperation turns true when the "operation" command is accepted in sendMessage.
				// Before that, packets are only checked, and a voice or detail result sends
				// "operation" to enter operation mode.
				if (Parameter.isOperation) {
					startDisConnectedTimer();
					String address = Parameter.getToShareStr(mContext,
							"address");
					ReceiveMessage receiveMessage = new ReceiveMessage(srcData,
							MainActivity.this, address, MainActivity.this);
					// A clear packet disconnects, closes, wipes the saved address and runs the
					// DISCONNECTED path directly. isInitiativeNotConnected keeps auto-reconnect
					// from starting, and the return skips any forwarding.
					if (receiveMessage.isClear()) {
						if (mBluetoothService != null) {
							Parameter.isInitiativeNotConnected = true;
							mBluetoothService.disconnect();
							mBluetoothService.close();
							Parameter.savaToSharedStr(MainActivity.this,
									"address", "");
							receStateData(Parameter.DISCONNECTED);
						}
						return;
					}
					if (receiveMessage.voiceBroadcast(true, true)) {
						sendMessage2Fragment(4, srcData);
						// These two exact 3-byte packets still reach the main fragment but do not
						// switch to the broken tips tab.
						if (Arrays.equals(srcData, new byte[] { (byte) 0xc3,
								(byte) 0x01, (byte) 0x0c })
								|| Arrays.equals(srcData, new byte[] {
										(byte) 0xc3, (byte) 0x01, (byte) 0x0d })) {
							// Nothing
						} else {
							Message message = handler.obtainMessage(BROKEN_TIPS);
							message.sendToTarget();
						}
					}

					if (receiveMessage.setDetailData()
							&& fragments[4].isVisible()) {
						sendMessage2Fragment(4, srcData);
					}
					if (receiveMessage.isStartAlarm()) {
						// A mobileAlarm setting of "true", empty or null lets the alarm ring; any
						// other value only records isAlarm.
						String isCloseAlarm = Parameter.getToShareStr(
								MainActivity.this, "mobileAlarm");
						Parameter.isAlarm = true;
						if (("true".equals(isCloseAlarm)
								|| "".equals(isCloseAlarm) || isCloseAlarm == null)) {
							// This locks the same monitor as the synchronized watchdog methods, so
							// packets arriving together create only one alarm timer.
							synchronized (MainActivity.this) {
								if (mAlarmTimer == null) {
									mAlarmTimer = new Timer();
									// The alarm task runs at once and then every 3000 ms until a
									// stop-alarm packet, a disconnect, or the "stopAlarm" command
									// cancels it.
									mAlarmTimer
											.schedule(new AlarmTimerTask(), 0, 3000);
								}
							}
						}
					}
					if (receiveMessage.isStopAlarm()) {
						Parameter.isAlarm = false;
						if (mAlarmTimer != null) {
							mAlarmTimer.cancel();
							mAlarmTimer = null;
						}
						if (musicPlayer != null) {
							musicPlayer.stop();
							musicPlayer = null;
						}
					}
					if (receiveMessage.isLock() || receiveMessage.isUnlock()
							|| receiveMessage.isStart()) {
						sendMessage2Fragment(4, srcData);
					}
					// The 100 ms pause delays only this packet's thread, including the forwarding
					// below.
					SystemClock.sleep(100);
				} else {
					String address = Parameter.getToShareStr(mContext,
							"address");
					ReceiveMessage receiveMessage = new ReceiveMessage(srcData,
							MainActivity.this, address, MainActivity.this);

					boolean isVoice = false;
					// Voice output is allowed only when the quit screen is not showing.
					if (currentFragment != 0) {
						isVoice = true;
					}
					if (receiveMessage.voiceBroadcast(isVoice, false)
							|| receiveMessage.setDetailData()) {
						// "operation" is 9 bytes long, so it goes through the length-9 branch of
						// sendMessage.
						sendMessage("operation".getBytes());
					}
				}

				// While connected, the current fragment gets the raw packet unless it is the main
				// fragment; while disconnected it always gets it. Example: connected on settings
				// (1) forwards here, but connected on main (4) does not.
				if (currentFragment != 4
						&& Parameter.isConnected) {
					sendMessage2Fragment(currentFragment, srcData);
				}
				if (!Parameter.isConnected) {
					sendMessage2Fragment(currentFragment, srcData);
				}
			}
		}.start();

	}

	/**
	 * 连接状态变化
	 */
	@Override
	public void receStateData(int state) {
		switch (state) {
		case Parameter.DISCONNECTED:
			// Leaving operation mode and stopping the alarm, sound and watchdog resets the state
			// kept while connected.
			Parameter.isOperation = false;
			Parameter.isAutoConnected = false;
			if (mAlarmTimer != null) {
				mAlarmTimer.cancel();
				mAlarmTimer = null;
			}
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer = null;
			}
			stopDisConnectedTimer();
			Parameter.isConnected = false;
			sendMessage2Fragment(4, "disConnected");
			sendMessage2Fragment(1, "disConnected");
			// The Handler switches to the quit tab once until a MAIN message resets isJumpQuit.
			Message message = handler.obtainMessage(NOT_CONNECTED);
			message.sendToTarget();
			// Reconnecting starts only when the user did not choose to disconnect and Bluetooth is
			// on.
			if ((!Parameter.isInitiativeNotConnected && Parameter.isBluetoothOpen)) {
				if (!Parameter.isAutoConnected && !Parameter.isClickConnect
						&& !Parameter.isBackgroundRun) {
					new Thread() {

						@Override
						public void run() {
							SystemClock.sleep(500);
							sendMessage2Fragment(0, "4");
						}
					}.start();
				}
				if (mAutoTimer == null) {
					mAutoTimer = new Timer();
					Parameter.isAutoConnected = true;
					// The first attempt comes after 3000 ms and then every 2500 ms; the null check
					// keeps a second timer from starting.
					mAutoTimer.schedule(new AutoConnectTimerTask(), 3000, 2500);
				}
			}
			break;
		case Parameter.CONNECTED:
			new Thread() {

				@Override
				public void run() {
					// After 1 s the connection is counted only if the service still reports it
					// connected.
					SystemClock.sleep(1000);
					// After 1 s the link counts as connected only if the service still reports
					// STATE_CONNECTED.
					if (mBluetoothService != null
							&& mBluetoothService.getConnectedState() == BluetoothProfile.STATE_CONNECTED) {
						Parameter.isConnected = true;
						sendMessage2Fragment(4, "connect");
					}
				}
			}.start();
			break;
		}
	}

	/**
	 * Both overloads look up the fragment by index (0–4) and pass it the bytes; the string form
	 * converts with the default charset. A bad index or a fragment lacking OnMainListener is
	 * rethrown as ClassCastException.
	 */
	private void sendMessage2Fragment(int currentFragment, String data) {
		OnMainListener mainListener;
		try {
			Fragment fragment = fragments[currentFragment];
			mainListener = (OnMainListener) fragment;
		} catch (Exception e) {
			throw new ClassCastException(toString()
					+ " must implementOnMainListener");
		}
		if (mainListener != null) {
			mainListener.recvData(data.getBytes());
		}
	}

	private void sendMessage2Fragment(int currentFragment, byte[] data) {
		OnMainListener mainListener;
		try {
			Fragment fragment = fragments[currentFragment];
			mainListener = (OnMainListener) fragment;
		} catch (Exception e) {
			throw new ClassCastException(toString()
					+ " must implementOnMainListener");
		}
		if (mainListener != null) {
			mainListener.recvData(data);
		}
	}

	/**
	 * 分辨率赋值
	 */
	private void getDisplayMetris() {
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		// Only the screen height in pixels is stored, in Parameter.HEIGHT.
		Parameter.HEIGHT = mDisplayMetrics.heightPixels;
	}

	/**
	 * handler处理消息更新ui
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created with the activity on the main thread, so worker threads post
			// NOT_CONNECTED, BROKEN_TIPS and MAIN here to change tabs.
			switch (msg.what) {
			case NOT_CONNECTED:
				// isJumpQuit makes the jump to the quit tab happen only once per disconnection;
				// MAIN clears it.
				if (!isJumpQuit) {
					isJumpQuit = true;
					changeRadioButton(R.id.quitButton);
					changeFragment(currentFragment, 0);
					currentFragment = 0;
					from = 0;
				}
				break;
			case BROKEN_TIPS:
				changeRadioButton(R.id.brokenTipsButton);
				break;
			case MAIN:
				changeRadioButton(R.id.mainButton);
				isJumpQuit = false;
				break;
			case ERROR_CODE:
				// ERROR_CODE carries an Integer in obj, which is formatted into the error_code
				// string.
				int code=(Integer) msg.obj;
				String str = getString(R.string.error_code,code);
				showToast(str);
				break;
			}
		};
	};

	/**
	 * 服务连接
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothService = ((BluetoothService.LocalBinder) service)
					.getService();
			// The bound service is put in the foreground with notification id 1.
			mBluetoothService.startForeground(1, new Notification());
			isBind = true;
			// If the service fails to initialize, the activity finishes, and onDestroy then
			// unbinds and ends the process.
			if (!mBluetoothService.initialize()) {
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothService = null;
		}
	};

	/**
	 * 发数据
	 */
	@Override
	public void sendMessage(byte[] message) {
		// Commands are told apart by byte length: 9 for "operation", "landscape" or "stopAlarm",
		// 10 for "startAlarm", 12 for "disconnected", 17 for an address string such as a Bluetooth
		// MAC. Any other length goes straight to the device, while a 9-byte array matching none of
		// these words is not sent.
		if (mBluetoothService != null) {

			// 按命令长度区分命令
			switch (message.length) {
			case 9:
				final String data = new String(message);
				// "operation" is accepted only while connected: it posts MAIN, enters operation
				// mode and clears every reconnect flag.
				if ("operation".equals(data)
						&& Parameter.isConnected) {
					Message message2 = handler.obtainMessage(MAIN);
					message2.sendToTarget();
					Parameter.isOperation = true;
					Parameter.isAutoConnected = false;
					Parameter.isClickConnect = false;
					Parameter.isBackgroundRun = false;
					Parameter.isInitiativeNotConnected = false;
					final String reaction = Parameter.getToShareStr(this,
							"reaction");
					// When reaction is "true" or empty, openReaction is sent with the saved
					// seekBar level, and an unset level (-1) becomes 4. Otherwise closeReaction is
					// sent. Either command is repeated 5 times, 50 ms apart, on a worker thread.
					if ("true".equals(reaction) || "".equals(reaction)) {
						int currentProgress = Parameter.getToShareInt(this,
								"seekBar");
						if (currentProgress == -1) {
							currentProgress = 4;
						}
						final int progress = currentProgress;
						new Thread() {

							@Override
							public void run() {
								for (int i = 0; i < 5; i++) {
									mBluetoothService.sendMessage(
											SendMessage.openReaction(progress),
											true);
									SystemClock.sleep(50);
								}
							}

						}.start();

					} else {
						new Thread() {

							@Override
							public void run() {
								for (int i = 0; i < 5; i++) {
									mBluetoothService
											.sendMessage(
													SendMessage.closeReaction,
													true);
									SystemClock.sleep(50);
								}
							}

						}.start();
					}
				}
				if ("landscape".equals(data)) {
					Intent intent = new Intent(this, SpeedActivity.class);
					// The result comes back to onActivityResult under request code NOT_CONNECTED.
					startActivityForResult(intent, NOT_CONNECTED);
				}
				if ("stopAlarm".equals(data)) {
					if (mAlarmTimer != null) {
						mAlarmTimer.cancel();
						mAlarmTimer = null;
					}
					if (musicPlayer != null) {
						musicPlayer.stop();
						musicPlayer = null;
					}
				}
				break;
			case 10:
				String data2 = new String(message);

				if ("startAlarm".equals(data2)) {
					// The alarm restarts only while a device alarm is active; isAlarm is set in
					// receSrcData.
					if (Parameter.isAlarm) {
						if (mAlarmTimer == null) {
							mAlarmTimer = new Timer();
							mAlarmTimer.schedule(new AlarmTimerTask(), 0, 3000);
						}
					}
				}
				break;
			case 12:
				final String data3 = new String(message);
				new Thread() {

					@Override
					public void run() {
						if ("disconnected".equals(data3)) {
							mBluetoothService.disconnect();
						}
					}

				}.start();
				break;
			case 17:
				// Connecting is attempted only while the adapter is on, on a worker thread.
				if (MyApp.getBluetoothAdapter().isEnabled()) {
					final String address = new String(message);
					new Thread() {

						@Override
						public void run() {
							mBluetoothService.connect(address);
						}

					}.start();
				}
				break;
			default:
				Log.e(TAG, "发送数据给底层");
				mBluetoothService.sendMessage(message, true);
				break;
			}
		}
	}

	/**
	 * 闹钟定时任务
	 * 
	 */
	class AlarmTimerTask extends TimerTask {

		@Override
		public void run() {
			// Each tick vibrates and starts the alarm sound only when the previous playback has
			// ended, so 3 s ticks do not overlap. Storing the player in musicPlayer lets the stop
			// paths stop it.
			VibratorUtil.Vibrate(MainActivity.this, new long[] { 300, 600, 300,
					600 }, false);
			MusicPlayer player = musicPlayer = MusicPlayer.getInstance(MainActivity.this);
			if (player.isEnd()) {
				player.play(R.raw.alarm);
			}
		}
	}

	/**
	 * 监听蓝牙打开关闭
	 */
	@Override
	public void bluetoothState(int bluetoothState) {
		// When Bluetooth turns off, the link is marked disconnected and closed on a worker thread,
		// auto-reconnect is cancelled, and the quit fragment gets "5". When it turns on,
		// reconnecting restarts after 5000 ms and repeats every 2500 ms, unless the user had
		// disconnected.
		switch (bluetoothState) {
		case STATE_OFF:
			Parameter.isBluetoothOpen = false;
			Log.e(TAG, "蓝牙关闭了");
			mBluetoothService
					.setmConnectionState(BluetoothProfile.STATE_DISCONNECTED);
			Parameter.isBluetoothOpen = false;
			new Thread() {
				@Override
				public void run() {
					try {
						mBluetoothService.disconnect();
						mBluetoothService.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			if (mAutoTimer != null) {
				mAutoTimer.cancel();
				mAutoTimer = null;
			}
			sendMessage2Fragment(0, "5");
			break;
		case STATE_ON:
			Parameter.isBluetoothOpen = true;
			Log.e(TAG, "蓝牙打开了");
			if (mAutoTimer != null) {
				mAutoTimer.cancel();
				mAutoTimer = null;
			}
			if (!Parameter.isInitiativeNotConnected) {
				mAutoTimer = new Timer();
				mAutoTimer.schedule(new AutoConnectTimerTask(), 5000, 2500);
			}
			break;
		}
	}

}
